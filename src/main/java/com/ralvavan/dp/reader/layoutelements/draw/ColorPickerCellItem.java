/*
 * Renders one entry of the color list as a button that cannot be focused or clicked. Its
 * background has three stacked layers: a shadow drawable, a rounded fill and a rounded 3-pixel
 * ring. The constructor builds the button once. The adapter then calls updateModel, which recolors
 * the fill and ring in place from a ColorSwatch. bindColor finds those layers by the order that
 * buildButton sets.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFItem;

class ColorPickerCellItem extends AFItem {

	Button button;
		
	public void buildButton()
	{
		button = new Button(getContext());
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(5, 5, 5, 0);
		button.setLayoutParams(lParams);
		// Focus and clicks are turned off so touches reach the list row and its item-click
		// listener instead of being consumed by the button.
		button.setFocusable(false);
		button.setClickable(false);	
		float[] radii = new float[] { 10, 10, 10, 10, 10, 10, 10, 10 };
		Drawable drawable = getContext().getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_simpledraw_cellshadow);
		ShapeDrawable inside = new ShapeDrawable(new RoundRectShape(radii, null, null));
		inside.getPaint().setColor(Color.RED);
		// An inner rectangle of 3 on every side, with the same radii, cuts a hole in the shape and
		// leaves only a 3-pixel rounded ring to act as the selection border.
		ShapeDrawable border = new ShapeDrawable(new RoundRectShape(radii, new RectF(3, 3, 3, 3), radii));
		border.getPaint().setColor(Color.WHITE);
		Drawable[] pd = { drawable, inside, border };
		LayerDrawable layers = new LayerDrawable(pd);
		ViewUtils.setBackgroundDrawable(button, layers);
		addView(button);	
	}
		
	public void bindColor(ColorSwatch swatch)
	{			
		LayerDrawable layers = (LayerDrawable)button.getBackground();
		// Indexes 1 and 2 follow the order of pd (shadow, fill, border); reordering that array
		// would make these casts pick up the wrong layer.
		ShapeDrawable inside = (ShapeDrawable)layers.getDrawable(1);
		ShapeDrawable border = (ShapeDrawable)layers.getDrawable(2);
		inside.getPaint().setColor(swatch.getColor());		
		border.getPaint().setColor((swatch.isSelected())?Color.YELLOW:Color.WHITE);
		
		// Only paint colors changed, with no new drawable set, so the view has to be told to
		// redraw.
		invalidate();
	}	
	
	@Override
	public void updateModel(Object object) {
		bindColor((ColorSwatch)object);		
	}
	
	public ColorPickerCellItem(Context context) {
		super(context);			
		buildButton();
	}
	
	
}
