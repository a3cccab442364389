/*
 * A Shot that adds display text and a hex colour string, "0" by default, which PageGroup turns
 * into a background colour.
 */
package com.ralvavan.cinematic.model;

public class TextShot extends Shot 
{
	private String text = "";
	private PageGroup group = null;
	private String color = "0";
	
	public TextShot() 
	{
		super();
	}
	public TextShot(Shot s, String color) {
		super(s);
		this.color = color;
	}

	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}
	public String getColor() {
		return color;
	}
	
}
