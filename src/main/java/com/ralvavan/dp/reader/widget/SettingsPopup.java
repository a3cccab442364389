/*
 * Edits a ReaderSettings object in place from an arrow popup. It offers the page display mode
 * through five tagged image buttons, a snap toggle, a max-zoom seek bar and a read-menu detector
 * toggle. The constructor inflates the layout, wires the listeners and then copies the current
 * settings into the widgets. Each later change writes straight back to settings. Snap can be
 * edited only in smart display modes; in other modes its toggle is disabled and unchecked and its
 * label is grayed, while the stored snap value is kept.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.model.Constants.PageDisplay;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.utils.widgets.ArrowPopup;

public class SettingsPopup extends ArrowPopup implements View.OnClickListener,
        OnCheckedChangeListener, OnSeekBarChangeListener {

    private ReaderSettings settings;

    /**
     * Buttons
     */
    private ImageView defaultModeButton = null;
    private ImageView fillButton = null;
    private ImageView fitButton = null;
    private ImageView smartFitCenterButton = null;
    private ImageView smartFitButton = null;

    private TextView snapLabel = null;
    private ToggleButton snapToggle = null;

    private SeekBar zoomSeekBar = null;
    private ToggleButton rmDetectorToggle = null;

    public SettingsPopup(Context context, ReaderSettings readerSettings) {

        super(context, 500);

        // createView must run before refreshSettings because it fills in every widget field that
        // refreshSettings uses.
        _containerLayout.addView(createView());

        // settings must be assigned before refreshSettings, because setting the widget values
        // fires the listeners, and they write into settings.
        this.settings = readerSettings;


        refreshSettings();


    }

    private void refreshSettings() {
        updateSelection(settings.getPageDisplay());

        // Because onCheckedChanged stores the snap value only while the toggle is enabled, this
        // setChecked writes nothing back in a non-smart mode.
        snapToggle.setChecked(settings.isSnapActivated());

        // the data model zoomMax is [0f;8f]
        int zoomMax = (int) (settings.getZoomMax() * 100.0f + 0.5f);
        // Rounds to the nearest hundredth. For example, 2.503 gives 250.8, which truncates to 250.
        // setProgress then fires onProgressChanged, which stores 2.5 back into settings.
        zoomSeekBar.setProgress(zoomMax);

        rmDetectorToggle.setChecked(settings.isRMDetectorActivated());
    }

    private View createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scrollview = (ScrollView) inflater.inflate(AppResources.LayoutResources.afdpreader_settings_layout, null);

        defaultModeButton = (ImageView) scrollview.findViewById(AppResources.IdResources.afdpreaderContentModeDefaultButton);
        defaultModeButton.setOnClickListener(this);
        // The tag links each button to its mode, so onClick and updateSelection can read the mode
        // from the view instead of using a switch.
        defaultModeButton.setTag(PageDisplay.PageDisplayDefault);

        fillButton = (ImageView) scrollview.findViewById(AppResources.IdResources.afdpreaderFillButton);
        fillButton.setOnClickListener(this);
        fillButton.setTag(PageDisplay.PageDisplayFill);

        fitButton = (ImageView) scrollview.findViewById(AppResources.IdResources.afdpreaderFitButton);
        fitButton.setOnClickListener(this);
        fitButton.setTag(PageDisplay.PageDisplayFit);


        smartFitCenterButton = (ImageView) scrollview.findViewById(AppResources.IdResources.afdpreaderSmartFitCenterButton);
        smartFitCenterButton.setOnClickListener(this);
        smartFitCenterButton.setTag(PageDisplay.PageDisplaySmartFitCenter);

        smartFitButton = (ImageView) scrollview.findViewById(AppResources.IdResources.afdpreaderSmartFitButton);
        smartFitButton.setOnClickListener(this);
        smartFitButton.setTag(PageDisplay.PageDisplaySmartFit);


        snapLabel = (TextView) scrollview.findViewById(AppResources.IdResources.afdpreaderSnapTextView);
        snapToggle = (ToggleButton) scrollview.findViewById(AppResources.IdResources.afdpreaderSnapOnOff);
        snapToggle.setOnCheckedChangeListener(this);


        zoomSeekBar = (SeekBar) scrollview.findViewById(AppResources.IdResources.afdpreaderZoomMaxSeek);
        // With 800 steps of 0.01, the bar covers 0.00 to 8.00, which matches the division by 100
        // in onProgressChanged.
        zoomSeekBar.setMax(800);
        zoomSeekBar.setOnSeekBarChangeListener(this);

        rmDetectorToggle = (ToggleButton) scrollview.findViewById(AppResources.IdResources.afdpreaderShowReadMenuOnOff);
        rmDetectorToggle.setOnCheckedChangeListener(this);

        return scrollview;
    }

    @Override
    public void onClick(View v) {

        // Ignores any click from a view that has no PageDisplay tag.
        if (v instanceof ImageView && v.getTag() instanceof PageDisplay) {
            selectImageButton((ImageView) v);

            settings.setPageDisplay((PageDisplay) v.getTag());
        }
    }

    /**
     * Select the toggle button, and unselect the other.<br />
     * Check if needed to enable or disable the Snap
     *
     * @param imageButton the toggle button to select
     */
    private void selectImageButton(ImageView imageButton) {

        defaultModeButton.setSelected(imageButton == defaultModeButton);
        fillButton.setSelected(imageButton == fillButton);
        fitButton.setSelected(imageButton == fitButton);
        smartFitCenterButton.setSelected(imageButton == smartFitCenterButton);
        smartFitButton.setSelected(imageButton == smartFitButton);

        // The tag of the chosen button decides whether snap becomes editable.
        setSnapEnabled(PageDisplay.isSmart((PageDisplay) imageButton.getTag()));
    }

    private void updateSelection(PageDisplay pageDisplay) {

        // Each button is compared with its tag by reference, so at most the button tagged with
        // this exact value is selected; an unmatched value leaves all five buttons unselected.
        defaultModeButton.setSelected(pageDisplay == (PageDisplay) defaultModeButton.getTag());
        fillButton.setSelected(pageDisplay == (PageDisplay) fillButton.getTag());
        fitButton.setSelected(pageDisplay == (PageDisplay) fitButton.getTag());
        smartFitCenterButton.setSelected(pageDisplay == (PageDisplay) smartFitCenterButton.getTag());
        smartFitButton.setSelected(pageDisplay == (PageDisplay) smartFitButton.getTag());

        setSnapEnabled(PageDisplay.isSmart(pageDisplay));
    }

    private void setSnapEnabled(boolean enabled) {

        snapToggle.setEnabled(enabled);
        if (!enabled) {
            // The toggle is disabled before this line, so the listener skips storing false and the
            // saved snap preference survives leaving smart mode.
            snapToggle.setChecked(false);
        } else {
            // On re-enabling, the toggle shows the stored preference again instead of the forced
            // false.
            snapToggle.setChecked(settings.isSnapActivated());
        }
        // gray the text out when the snap is disabled
        int textColor = (enabled ? Color.WHITE : Color.rgb(55, 55, 55));
        snapLabel.setTextColor(textColor);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {

        if (buttonView == snapToggle) {
            if (snapToggle.isEnabled()) {
                settings.setSnapActivated(isChecked);
            }
        } else if (buttonView == rmDetectorToggle) {
            // The read-menu toggle is always enabled, so every change to it is stored.
            settings.setRMDetectorActivated(isChecked);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Runs for programmatic setProgress as well as for user drags, since fromUser is not
        // checked. For example, progress 150 stores 1.5f.
        settings.setZoomMax(progress * 1.0f / 100.0f);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
