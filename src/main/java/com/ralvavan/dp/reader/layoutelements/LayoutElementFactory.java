/*
 * Maps each description to the element that shows it and builds that element. elementClassName
 * first checks the special case of a frame that has tap actions. It then looks up the
 * description's class and its superclasses in ELEMENTS, and finally falls back to LEDefault.
 * LayoutElementCache turns the chosen name into a (Context) constructor. The factory calls that
 * constructor and then setLayoutElementDescription. Every failure in the lookup or the constructor
 * comes back as a RuntimeException.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEActionConcentratorDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEHighlightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESpotDifferencesDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESynopsisDescription;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the element that shows a description: its (Context) constructor, then
 * setLayoutElementDescription.
 */
public class LayoutElementFactory {

    /**
     * Prefix joined to each ELEMENTS entry and to the action frame's name to form a full class
     * name. The LEDefault fallback is the only name used without it.
     */
    private static final String PACKAGE = "com.ralvavan.dp.reader.layoutelements.";

    /**
     * The element class of each description class, by name (the elements stand on the engine, the
     * model does not), as LayoutElementCache finds them; a missing element class gives an LEDefault.
     * A description class not listed takes the element of its nearest listed superclass, and one
     * with none an LEDefault.
     */
    private static final Map<Class<?>, String> ELEMENTS = new HashMap<Class<?>, String>();

    static {
        // Entries are relative to PACKAGE. Several descriptions share one subpackage, for example
        // both draw entries and both quizz entries.
        ELEMENTS.put(LEActionConcentratorDescription.class, "actionconcentrator.LEActionConcentrator");
        ELEMENTS.put(LEAnimatedImageDescription.class, "animatedimage.LEAnimatedImage");
        ELEMENTS.put(LEAnimatedSliderDescription.class, "animatedslider.LEAnimatedSlider");
        ELEMENTS.put(LEBackgroundPDFDescription.class, "pdf.LEBackgroundPDF");
        ELEMENTS.put(LEColorPickerDescription.class, "draw.LEColorPicker");
        ELEMENTS.put(LEDrawDescription.class, "draw.LEDraw");
        ELEMENTS.put(LEElementQuizzDescription.class, "quizz.LEElementQuizz");
        ELEMENTS.put(LEFrameDescription.class, "frame.LEFrame");
        ELEMENTS.put(LEHideAndSeekDescription.class, "hideandseek.LEHideAndSeek");
        // Highlight descriptions are shown by an element in the karaoke subpackage, not in a
        // highlight subpackage of their own.
        ELEMENTS.put(LEHighlightDescription.class, "karaoke.LEHighlight");
        ELEMENTS.put(LEImageCollectionDescription.class, "imagescollection.LEImagesCollection");
        ELEMENTS.put(LEImageComparatorDescription.class, "imagecomparator.LEImageComparator");
        ELEMENTS.put(LEImageDescription.class, "image.LEImage");
        ELEMENTS.put(LEKaraokeDescription.class, "karaoke.LEKaraoke");
        // The key's description class lives in the model's map subpackage, but the element name is
        // built the same way as the others.
        ELEMENTS.put(LEMapDescription.class, "map.LEMap");
        ELEMENTS.put(LEMarkerDescription.class, "marker.LEMarker");
        ELEMENTS.put(LEMotionComposerDescription.class, "motioncomposer.LEMotionComposer");
        ELEMENTS.put(LEMultiTriggerDescription.class, "multitrigger.LEMultiTrigger");
        ELEMENTS.put(LEPDFDescription.class, "pdf.LEPDF");
        ELEMENTS.put(LEPhysicsLightDescription.class, "physicslight.LEPhysicsLight");
        ELEMENTS.put(LEQuizzDescription.class, "quizz.LEQuizz");
        ELEMENTS.put(LESliceDescription.class, "slice.LESlice");
        ELEMENTS.put(LESoundDescription.class, "sound.LESound");
        ELEMENTS.put(LESpotDifferencesDescription.class, "spotdifferences.LESpotDifferences");
        ELEMENTS.put(LESubLayoutDescription.class, "sublayout.LESubLayout");
        ELEMENTS.put(LESynopsisDescription.class, "synopsis.LESynopsis");
        ELEMENTS.put(LETextDescription.class, "text.LEText");
        ELEMENTS.put(LEToggleButtonDescription.class, "togglebutton.LEToggleButton");
        ELEMENTS.put(LEVideoDescription.class, "video.LEVideo");
        ELEMENTS.put(LEWebViewDescription.class, "webview.LEWebView");
    }

    /**
     * Same as createLayoutElement.
     */
    public static LayoutElement<?> create(LayoutElementDescription description, Context context) {
        return createLayoutElement(description, context);
    }

    /**
     * A null description throws, as setLayoutElementDescription does.
     */
    public static LayoutElement<?> createLayoutElement(LayoutElementDescription description, Context context) {
        LayoutElement<?> element;
        try {
            // The class name is worked out inside the try. A null description makes getClass
            // throw, and that is wrapped below like any other failure.
            element = LayoutElementCache.getConstructor(elementClassName(description)).newInstance(context);
        } catch (Exception e) {
            // This also wraps reflection failures and an exception thrown by the element's own
            // constructor, so callers only ever see a RuntimeException.
            throw new RuntimeException("Cannot build the element of " + description, e);
        }
        // The description is set only after construction, so an element's constructor cannot use
        // it.
        element.setLayoutElementDescription(description);
        return element;
    }

    /**
     * Returns a fully qualified class name. Resolving it and falling back for a missing class is
     * left to LayoutElementCache.
     */
    private static String elementClassName(LayoutElementDescription description) {
        // A frame with tap actions is an action zone: a transparent frame that runs them.
        if (description instanceof LEFrameDescription
                && !description.getAveActions(AveActionDescription.TriggerType.Click).isEmpty()) {
            // This check comes before the table and uses instanceof, so it wins over frame.LEFrame
            // for LEFrameDescription and for any subclass of it that has at least one Click
            // action.
            return PACKAGE + "actions.LEActionFrame";
        }
        // Walks from the description's class up towards Object. For example, an unlisted subclass
        // of LEImageDescription misses on its own class, hits on LEImageDescription and gives
        // image.LEImage.
        for (Class<?> c = description.getClass(); c != null; c = c.getSuperclass()) {
            String name = ELEMENTS.get(c);
            if (name != null) {
                return PACKAGE + name;
            }
        }
        // LEDefault's own full name without the prefix, which the cache resolves to itself.
        return LEDefault.class.getName();
    }
}
