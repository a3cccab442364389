/*
 * Gathers the shots of one page, or of several pages in order, into text shots and image shots,
 * and takes the group id from the first page. Any shot of neither kind is wrapped in a new
 * ImageShot that copies its timing and region and takes the page's image id and position,
 * truncated to int. The background colour comes from the first text shot found and is stored as a
 * signed ARGB value.
 */
package com.ralvavan.cinematic.model;

import java.util.Vector;

public class PageGroup{
	private Vector<TextShot> layers = null;
	private Vector<ImageShot> images = null;
	
	private String id = "";
	private String label = "";
	private String tag = "";
	
	/**
	 * Stays -1 until a colour is set. "FFFFFFFF" also parses to -1, so backgroundColorSet, not
	 * this value, tells whether a colour exists.
	 */
	private long backgroundColor = -1;
	private boolean backgroundColorSet = false;
	 
	/**
	 * The single-page constructor creates this vector, while the other constructor adopts the
	 * caller's vector.
	 */
	public Vector<Page3> pages = null;
	
	public PageGroup(Page3 page){
		pages = new Vector<Page3>();
		id = page.getId();
		Vector<TextShot> layersVector = new Vector<TextShot>();
		Vector<ImageShot> imagesVector = new Vector<ImageShot>();
		
		for(int i=0; i<page.getShotCount(); i++){
			if(((Shot)page.getShots().get(i)) instanceof TextShot){
				// Only the first TextShot with a colour sets the background; later text shots keep
				// it because a colour has already been set.
				if(!backgroundColorSet)
					setBackgroundColor(((TextShot)page.getShots().get(i)).getColor());
				layersVector.add(((TextShot)page.getShots().get(i)));
			}
			else if(((Shot)page.getShots().get(i)) instanceof ImageShot){
				imagesVector.add(((ImageShot)page.getShots().get(i)));
			}
			else{
				imagesVector.add(new ImageShot(((Shot)page.getShots().get(i)), page.getImageId(), (int)page.getPositionX(), (int)page.getPositionY()));
			}
		}
		setLayers(layersVector);
		setImages(imagesVector);
		pages.add(page);
	}
	
	public PageGroup(Vector<Page3> pages){
		// The vector is kept rather than copied, and it must not be empty, because the id is read
		// from element 0.
		this.pages = pages;
		id = pages.get(0).getId();
		Vector<TextShot> layersVector = new Vector<TextShot>();
		Vector<ImageShot> imagesVector = new Vector<ImageShot>();
		
		for(int j=0; j<pages.size(); j++){
			for(int i=0; i<pages.get(j).getShotCount(); i++){
				if(((Shot)pages.get(j).getShots().get(i)) instanceof TextShot){
					if(!backgroundColorSet)
						setBackgroundColor(((TextShot)pages.get(j).getShots().get(i)).getColor());
						// This add runs for every text shot, whatever the indentation suggests;
						// only the colour call depends on the flag.
						layersVector.add(((TextShot)pages.get(j).getShots().get(i)));
				}
				else if(((Shot)pages.get(j).getShots().get(i)) instanceof ImageShot){
					imagesVector.add(((ImageShot)pages.get(j).getShots().get(i)));
				}	
				else{
					imagesVector.add(new ImageShot(((Shot)pages.get(j).getShots().get(i)), pages.get(j).getImageId(), (int)pages.get(j).getPositionX(), (int)pages.get(j).getPositionY()));
				}
			}
		}
		setLayers(layersVector);
		setImages(imagesVector);
	}
	
	public void setLayers(Vector<TextShot> layers) {
		this.layers = layers;
	}
	public Vector<TextShot> getLayers() {
		return layers;
	}
	
	public void setImages(Vector<ImageShot> images) {
		this.images = images;
	}
	public Vector<ImageShot> getImages() {
		return images;
	}
	
	public String getId() {
		return id;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}

	public long getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColorHex) {
		// RGB values become opaque ARGB
		if(backgroundColorHex.length() == 6)
			backgroundColorHex = "FF"+backgroundColorHex;
		else if(backgroundColorHex.equals("0"))
			backgroundColorHex = "FF000000";
			
		// Parsing as a long accepts all eight hex digits, and intValue then wraps values above the
		// int range, so "FF000000" becomes -16777216. A string that is not hex throws
		// NumberFormatException.
		long bgc = Long.valueOf(backgroundColorHex, 16).intValue();
		this.backgroundColor = bgc;
		this.backgroundColorSet = true;
	}
	
}
