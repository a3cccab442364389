/*
 * Builds colour-filtered StateListDrawables for the login edit text, the notifications toggle
 * button and the login checkbox, with colours read from resources, plus a single drawable tinted
 * with the FeatureFlags colour. A StateListDrawable shows the first added state set that matches
 * the view, so each builder adds its more specific sets first and an empty catch-all set last.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.ralvavan.utils.ColorUtils;

import net.grupovox.cbo.R;

public class StateDrawables {
    public static Drawable loginEditTextDrawable(Context context){
        int colorFocused = context.getResources().getColor(R.color.afdptek_public_login_edittext_focused_color);
        int colorNormal = context.getResources().getColor(R.color.afdptek_public_login_edittext_default_color);

        Drawable drawableOnStroke = ColorUtils.forceColorFilter(context, colorFocused, R.drawable.afdptek_login_textedit);
        // Both states come from the same resource and differ only in the focused versus the
        // default colour.
        Drawable drawableOffStroke = ColorUtils.forceColorFilter(context, colorNormal, R.drawable.afdptek_login_textedit);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_focused}, drawableOnStroke);
        // The empty set matches every state, so it must stay last or the focused entry would never
        // be reached.
        stateListDrawable.addState(new int[] {}, drawableOffStroke);
        return stateListDrawable;
    }

    public static Drawable toggleButtonDrawable(Context context){

        // One filter colour is applied to all four images; the states differ only in the
        // underlying resource.
        int colorId = context.getResources().getColor(R.color.afdptek_public_notifications_toggle_button_colorfilter);

        Drawable drawableChecked = ColorUtils.forceColorFilter(context, colorId, R.drawable.afdptek_toggle_button_on);
        Drawable drawableUnchecked = ColorUtils.forceColorFilter(context, colorId, R.drawable.afdptek_toggle_button_off);
        Drawable drawableCheckedPressed = ColorUtils.forceColorFilter(context, colorId, R.drawable.afdptek_toggle_button_on_pressed);
        Drawable drawableUncheckedPressed = ColorUtils.forceColorFilter(context, colorId, R.drawable.afdptek_toggle_button_off_pressed);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // Checked-and-pressed comes first; placed after the checked-only entry, a pressed checked
        // button would match that entry and never show the pressed image.
        stateListDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, drawableCheckedPressed);
        stateListDrawable.addState(new int[] {android.R.attr.state_checked}, drawableChecked);
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, drawableUncheckedPressed);
        stateListDrawable.addState(new int[] {}, drawableUnchecked);

        return stateListDrawable;
    }

    public static Drawable checkboxDrawable(Context context){
        int colorId = context.getResources().getColor(R.color.afdptek_public_login_links_color);

        Drawable drawableChecked = ColorUtils.forceColorFilter(context, colorId, R.drawable.afdptek_login_checkbox_checked);
        // The unchecked image keeps its own colours with no filter; mutate() gives it state not
        // shared with other drawables loaded from the same resource.
        Drawable drawableUnchecked = context.getResources().getDrawable(R.drawable.afdptek_login_checkbox_unchecked).mutate();

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_checked}, drawableChecked);
        stateListDrawable.addState(new int[] {}, drawableUnchecked);

        return stateListDrawable;
    }

    public static Drawable tintedDrawable(Context context, int drawableResId) {
        Drawable drawable = context.getResources().getDrawable(drawableResId);
        // MULTIPLY scales each colour channel by the tint, so white areas take the tint colour and
        // black stays black.
        drawable.setColorFilter(FeatureFlags.getTintColor(context), PorterDuff.Mode.MULTIPLY);
        return drawable;
    }
}
