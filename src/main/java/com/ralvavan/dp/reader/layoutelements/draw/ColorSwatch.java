/*
 * Holds one palette color plus a selection flag that the list cell reads to draw its highlight
 * border.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

class ColorSwatch
{
	private Integer color;
	private boolean selected =  false;;
	
	public ColorSwatch(Integer color)
	{
		this.color = color;
		this.selected = false;		
	}	
	
	public Integer getColor()
	{
		return color;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
