/*
 * A Shot that also carries an image id, an integer position and an optional image view, created
 * either empty or by copying another shot's timing and region.
 */
package com.ralvavan.cinematic.model;

import android.widget.ImageView;

public class ImageShot extends Shot 
{
	private ImageView image = null;
	
	private String imageId = "";
	private int positionX = 0;
	private int positionY = 0;
	
	private PageGroup pageGroup = null;
	
	public ImageShot() 
	{
		super();
	}
	public ImageShot(Shot s, String imageId, int positionX, int positionY) {
		super(s);
		this.imageId = imageId;
		this.positionX = positionX;
		this.positionY = positionY;
	}
	
	public void setImage(ImageView image) {
		this.image = image;
	}
	public ImageView getImage() {
		return image;
	}

	
	public String getImageId() {
		return imageId;
	}
	
	
	
}
