/*
 * Turns a tag name into the parser that builds that kind of layout element. KINDS maps each tag to
 * a description class. The static create methods pick a dedicated subclass for the kinds with
 * special children and the generic parser for the rest. The generic parser builds its description
 * by reflection in create and places it on the page with prepare, which subclasses also call from
 * their own create. All other attributes and children are left to ModelObjectParser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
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
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.dp.reader.parser.ModelObjectParser;
import com.ralvavan.dp.reader.parser.ModelValues;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a layout element: its tag names its kind, its attributes and children are its
 * description's properties (see ModelObjectParser), among them id, typeID, groupsIDs, channel,
 * relativeFrame ("x y width height", 0..1 of the page), hidden, persistent,
 * userInteractionEnable, backgroundColor, statTag and animationDescription. Its &lt;action&gt;
 * children are its actions, each run on its trigger.
 */
public class LayoutElementParser extends ModelObjectParser {

    /**
     * Map from tag name to description class, kept in insertion order; each class appears under
     * one tag only, so the reverse search in create(Class) has a single answer.
     */
    private static final Map<String, Class<? extends LayoutElementDescription>> KINDS = new LinkedHashMap<String, Class<? extends LayoutElementDescription>>();

    static {
        KINDS.put("element", LayoutElementDescription.class);
        KINDS.put("image", LEImageDescription.class);
        KINDS.put("text", LETextDescription.class);
        KINDS.put("definition", LEDefinitionDescription.class);
        KINDS.put("sound", LESoundDescription.class);
        KINDS.put("video", LEVideoDescription.class);
        KINDS.put("animatedImage", LEAnimatedImageDescription.class);
        KINDS.put("imageCollection", LEImageCollectionDescription.class);
        KINDS.put("marker", LEMarkerDescription.class);
        KINDS.put("pdf", LEPDFDescription.class);
        KINDS.put("backgroundPDF", LEBackgroundPDFDescription.class);
        KINDS.put("subLayout", LESubLayoutDescription.class);
        KINDS.put("karaoke", LEKaraokeDescription.class);
        KINDS.put("frame", LEFrameDescription.class);
        KINDS.put("webView", LEWebViewDescription.class);
        KINDS.put("motionComposer", LEMotionComposerDescription.class);
        KINDS.put("actionConcentrator", LEActionConcentratorDescription.class);
        KINDS.put("animatedSlider", LEAnimatedSliderDescription.class);
        KINDS.put("colorPicker", LEColorPickerDescription.class);
        KINDS.put("elementQuizz", LEElementQuizzDescription.class);
        KINDS.put("quizz", LEQuizzDescription.class);
        KINDS.put("highlight", LEHighlightDescription.class);
        KINDS.put("imageComparator", LEImageComparatorDescription.class);
        KINDS.put("slice", LESliceDescription.class);
        KINDS.put("synopsis", LESynopsisDescription.class);
        KINDS.put("toggleButton", LEToggleButtonDescription.class);
        KINDS.put("draw", LEDrawDescription.class);
        KINDS.put("multiTrigger", LEMultiTriggerDescription.class);
        KINDS.put("hideAndSeek", LEHideAndSeekDescription.class);
        KINDS.put("spotDifferences", LESpotDifferencesDescription.class);
        KINDS.put("map", LEMapDescription.class);
        KINDS.put("physicsLight", LEPhysicsLightDescription.class);
    }

    /**
     * The class that create instantiates; unless a subclass overrides create, it needs a public
     * no-argument constructor.
     */
    private final Class<? extends LayoutElementDescription> kind;

    /**
     * @param page the page the element is on, or null
     */
    public LayoutElementParser(Class<? extends LayoutElementDescription> kind, ModelValues values, Page page) {
        // No object is handed to ModelObjectParser here; this parser's create supplies it from
        // kind.
        super(null, values, page);
        this.kind = kind;
    }

    /**
     * @return the parser of the element kind of that tag, or null when the tag names none.
     */
    public static ModelObjectParser create(String localName, ModelValues values, Page page) {
        // An unknown tag leaves kind null, so none of the checks below match and null is returned.
        Class<? extends LayoutElementDescription> kind = KINDS.get(localName);
        // Classes are compared by identity. The kinds with their own child tags get their own
        // parser, and both hidden-thing kinds share LEWithHiddenThingsParser, which passes kind on
        // so the inherited create builds the right description.
        if (kind == LEDrawDescription.class) {
            return new LEDrawParser(values, page);
        } else if (kind == LEMultiTriggerDescription.class) {
            return new LEMultiTriggerParser(values, page);
        } else if (kind == LEHideAndSeekDescription.class || kind == LESpotDifferencesDescription.class) {
            return new LEWithHiddenThingsParser(kind, values, page);
        } else if (kind == LEMapDescription.class) {
            return new LEMapParser(values, page);
        } else if (kind == LEPhysicsLightDescription.class) {
            return new LEPhysicsLightParser(values, page);
        }
        return kind != null ? new LayoutElementParser(kind, values, page) : null;
    }

    /**
     * @return the parser of an element of that kind (whatever its tag is named), or null.
     */
    public static ModelObjectParser create(Class<?> kind, ModelValues values, Page page) {
        // Linear search that matches by exact class identity, so a subclass or superclass of a
        // listed class gives null; the match goes through create(String) to keep the dedicated
        // parsers, so LEMapDescription.class finds "map" and yields an LEMapParser.
        for (Map.Entry<String, Class<? extends LayoutElementDescription>> entry : KINDS.entrySet()) {
            if (entry.getValue() == kind) {
                return create(entry.getKey(), values, page);
            }
        }
        return null;
    }

    public LayoutElementDescription getLayoutElementDescription() {
        // A plain cast of the object ModelObjectParser holds, which is the description create
        // built.
        return (LayoutElementDescription) object;
    }

    @Override
    protected Object create(String localName, Attributes attributes) throws SAXException {
        try {
            // getConstructor finds only a public no-argument constructor; a missing one, an
            // abstract class or a constructor that throws all end in a
            // ReflectiveOperationException, which is rethrown as a SAXException naming the class
            // with the original as its cause.
            return prepare(kind.getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new SAXException("Can't build a " + kind.getSimpleName(), e);
        }
    }

    /**
     * Places a new description on the page.
     */
    protected LayoutElementDescription prepare(LayoutElementDescription description) {
        // With no page, the parent page stays as the constructor set it; LEDrawParser calls this
        // too, so a drawing element is placed the same way.
        if (page != null) {
            description.setParentPage(page);
        }
        return description;
    }
}
