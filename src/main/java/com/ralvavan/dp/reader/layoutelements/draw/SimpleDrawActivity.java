/*
 * Hosts a full-screen drawing session for an AveActionSimpleDraw read from the launching intent.
 * It shows an LEDraw canvas inside an EventWellLayout beside a vertical list of color swatches.
 * onCreate must run buildColors, buildDescription and buildUI in that order, because the
 * description needs the first color and the UI needs both the swatch list and the description. The
 * canvas is started only after its first layout gives it real bounds. An optional model image
 * loads separately and, once valid, enables a button that shows it in a popup.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.media.BitmapWrapper.BitmapWrapperListener;
import com.ralvavan.utils.widgets.ArrowPopup;

import java.util.ArrayList;
import java.util.List;

public class SimpleDrawActivity extends ReportableActivity implements BitmapWrapperListener
{	
	private LEDraw _leDraw;
	private LEDrawDescription _leDescription;	
	private AveActionSimpleDraw _action;	
	private boolean _leStarted = false;	
	/**
	 * Width of the swatch column in dips; onCreate lowers it to 60 on phones before buildUI reads
	 * it.
	 */
	public static int PICKER_SIZE = 80;
	/**
	 * Channel id used both for the drawing description and for colors chosen from the swatch list.
	 */
	public static final int INTERNAL_CHANNEL = -1337;	
	public static final String EXTRA_ACTION = "leDescription";
	private LinearLayout _contents;
	private EventWellLayout _eventWell;
	private ImageView _showModel;
	private ArrowPopup _modelPopup;
	private ImageView _model;
	private ListView _colorPicker;
	private AFGenAdapter<ColorSwatch> _colorAdapter;
	private List<ColorSwatch> _colors;
	/**
	 * Index of the highlighted swatch; it starts at 0, matching the first palette color that
	 * buildDescription uses as the default.
	 */
	private int _curColor = 0;
	/**
	 * Stays null when the action has no model image, and onDestroy checks for that before
	 * destroying it.
	 */
	private BitmapWrapper _modelWrapper = null;
	
	private void buildColors()
	{
		// An empty palette is filled with seven defaults written back into the action, so later
		// lookups by position in buildDescription and the click handler find them.
		if (_action.getColors().isEmpty()) {
			_action.getColors().add(Color.WHITE);			 
			_action.getColors().add(Color.BLACK); 
			_action.getColors().add(Color.RED); 
			_action.getColors().add(Color.BLUE); 
			_action.getColors().add(Color.GREEN); 			
			_action.getColors().add(Color.YELLOW); 
			_action.getColors().add(Color.rgb(0xff, 0x7f, 0x0)); 
		}
		
		_colors = new ArrayList<ColorSwatch>();
		
		// Each action color gets one swatch in the same order, which keeps swatch positions
		// aligned with _action.getColors() indexes.
		for (Integer c : _action.getColors())		
			_colors.add(new ColorSwatch(c));	
	}
	
	private void buildUI()
	{
		_contents = new LinearLayout(this);
		_contents.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_contents.setBackgroundColor(Color.WHITE);		
		_eventWell = new EventWellLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the canvas take all the width left over after the fixed-width picker
		// column.
		lp.weight = 1f;
		_eventWell.setLayoutParams(lp);
		_leDraw = new LEDraw(this);
		_leDraw.setLayoutElementDescription(_leDescription);
		_leDraw.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// This listener fires on every layout pass. Bounds are refreshed each time, but the setup
		// and lifecycle sequence runs once, guarded by _leStarted, after the view has a real size.
		_leDraw.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout()
			{
				Constants.Rect r = _leDraw.getBounds();
				r.origin.x = _leDraw.getLeft();
				r.origin.y = _leDraw.getTop();
				r.size.width = _leDraw.getWidth();
				r.size.height = _leDraw.getHeight();
				
				if (!_leStarted) {
					_leDraw.setBrushImage(EngineResources.DrawableIds.afdpreaderengine_simpledraw_brush);
					_leDraw.onPreload();
					_leDraw.onLoad();
					_leDraw.onStart();
					_leStarted = true;
				}
			}
		});
		_eventWell.addReceiverFirst(_leDraw.getEventWellListener());			
		LinearLayout pickers = new LinearLayout(this);
		pickers.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(this, PICKER_SIZE), LayoutParams.MATCH_PARENT));
		pickers.setOrientation(LinearLayout.VERTICAL);
		
		_showModel = new ImageView(this);
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Pixels.convertDipsToPixels(this, 60));
		flp.gravity = Gravity.TOP | Gravity.RIGHT;
		flp.rightMargin = Pixels.convertDipsToPixels(this, 20);
		flp.topMargin = Pixels.convertDipsToPixels(this, 20);
		
		_showModel.setLayoutParams(flp);
		_showModel.setImageResource(EngineResources.DrawableIds.afdpreaderengine_simpledraw_showmodel);
		
		_model = new ImageView(this);
		_modelPopup = new ArrowPopup(this);
		_modelPopup.setContentView(_model);
		_colorPicker = new ListView(this);
		_colorPicker.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));	
		_colorAdapter = new AFGenAdapter<ColorSwatch>(this, _colors, ColorPickerCellItem.class);
		_colorPicker.setAdapter(_colorAdapter);
		// A transparent selector and no dividers leave the yellow ring drawn by
		// ColorPickerCellItem as the only selection cue.
		_colorPicker.setSelector(android.R.color.transparent);		
		_colorPicker.setDivider(null);
		_colorPicker.setDividerHeight(0);
		_colorPicker.setFadingEdgeLength(25);
		_colorPicker.setVerticalFadingEdgeEnabled(true);
		_colorPicker.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectColorPickerCell(position);
				// The position indexes both the swatch list and the action colors, which line up
				// because buildColors made one swatch per color in order.
				_leDraw.onColorPicked(INTERNAL_CHANNEL, _action.getColors().get(position));
			}
		});		
		_eventWell.addView(_leDraw);
		// Added after the canvas so the model button is drawn on top, pinned top-right with 20-dip
		// margins.
		_eventWell.addView(_showModel);
				
		pickers.addView(_colorPicker);		
		_contents.addView(_eventWell);
		_contents.addView(pickers);
		setContentView(_contents);
	}	
	
	private void buildDescription()
	{
		// The canvas starts on the brush tool with the first palette color as default and is
		// marked non-persistent.
		_leDescription = new LEDrawDescription(INTERNAL_CHANNEL, true, false, LEDrawDescription.Tool.BRUSH.getRawValue());
		_leDescription.setDefaultColor(_action.getColors().get(0));
		_leDescription.setPersistent(false);
		_leDescription.setUserInteractionEnable(true);
		
		if (_action.getOverlay() != null) {
			LEDrawDescription.Overlay overlay = _leDescription.new Overlay("__HI__", 50);			
			overlay.setImage(_action.getOverlay());
			_leDescription.addOverlay(overlay);
		}
				
		LEDrawDescription.Brush brush = _leDescription.new Brush();
		brush.setAngle(0);
		brush.setAngleScatter(0);
		brush.setAngleTracked(false);
		brush.setAssisted(false);
		brush.setOpacity(1f);
		brush.setOpacityScatter(0);
		brush.setScatteringRadius(0);
		// Every scatter value and the angle are zero, so stamps do not vary in size, opacity or
		// angle.
		brush.setSize(32);
		brush.setSizeScatter(0);
		brush.setStep(5);
		_leDescription.setBrush(brush);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);				
		
		if (DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE) {
			PICKER_SIZE = 60;
		}
						
		// The intent must carry the action as a Serializable under EXTRA_ACTION; getExtras() and
		// the cast assume it is there.
		_action = (AveActionSimpleDraw)getIntent().getExtras().getSerializable(EXTRA_ACTION);
		buildColors();
		buildDescription();
		buildUI();
		
		// _curColor is already 0, so this clears and then sets the same first swatch.
		selectColorPickerCell(0);
		
		if (_action.getModel() != null) {
			_modelWrapper = new BitmapWrapper(this, _action.getModel().getAbsoluteFilePath(), this);
			// Until the model loads, _showModel has no click listener and tapping it does nothing.
			_modelWrapper.load();
		}
	}
	
	@Override
	public void onDestroy()
	{				
		// The canvas is unloaded before it is destroyed.
		_leDraw.onUnload();
		_leDraw.onDestroy();
		if (_modelWrapper != null) {
			_modelWrapper.destroy();
		}
		super.onDestroy();		
	}
	
	private void selectColorPickerCell(int position)
	{
		((ColorSwatch)_colorAdapter.getItem(_curColor)).setSelected(false);
		((ColorSwatch)_colorAdapter.getItem(position)).setSelected(true);
		// The old swatch is cleared before the new one is marked, so one swatch stays selected.
		// notifyDataSetChanged makes the list rebind its cells so bindColor redraws the borders.
		_curColor = position;
		_colorAdapter.notifyDataSetChanged();
	}
	
	/**************************************************************************/
    // BitmapWrapperListener implementation
    /**************************************************************************/
	
	@Override
	public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
        _model.setImageBitmap(bitmap);
        // The popup becomes reachable only after a valid model bitmap is in place.
        _showModel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                _modelPopup.show(_showModel);
            }
        });
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable exception)
    {
        Log.d("SimpleDrawActivity", "Unable to load/unloaded model, showModel is disabled");
        _model.setImageResource(android.R.color.transparent);
        // Removing the listener disables the model popup when the model fails to load or is
        // unloaded.
        _showModel.setOnClickListener(null);
    }	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// After the normal back handling, the screen below appears with no enter animation while
		// this one fades out.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}
