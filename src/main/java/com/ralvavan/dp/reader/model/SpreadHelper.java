/*
 * Builds captions and side-by-side bitmaps for pages whose index and name fields hold several
 * semicolon-separated entries, as in a spread. The string helpers split those fields with
 * splitString and turn zero-based indices into one-based numbers joined by "-". The bitmap helpers
 * first read only the bounds of each file, opened through InputStreamFactory, to sum the widths
 * and keep the tallest height. They then pick a power-of-two sample size from a PreviewConstraint
 * and draw each decoded image left to right onto one RGB_565 canvas. Each stream is closed in a
 * finally block, and each decoded source bitmap is recycled right after it is drawn.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.ralvavan.utils.Debug;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SpreadHelper {

	private static final String LOG_TAG = "SpreadHelper";

	/**
	 * A null field gives an empty list. String.split drops trailing empty entries, so "3;4;" gives
	 * ["3","4"], while "" gives one empty entry.
	 */
	public static List<String> splitString(String pageIndex) {
		List<String> pagesArrayList = new ArrayList<String>();

		if (pageIndex != null) {
			String[] tmp_pages = pageIndex.split(";");
			for (int i = 0; i < tmp_pages.length; i++) {
				pagesArrayList.add(tmp_pages[i]);
			}
		}

		return pagesArrayList;
	}

	/**
	 * Falls back to the first entry when spreadPosition is past the end, and to 0 when there are
	 * no entries. For "4;5", position 1 gives 5 and position 3 gives 4. Entries must parse as
	 * integers, or parseInt throws NumberFormatException.
	 */
	public static int getPageIndex(Page page, int spreadPosition) {
		int pageIndex = 0;

		List<String> listIndex = splitString(page.getPageIndex());
		if (spreadPosition < listIndex.size()) {
			pageIndex = Integer.parseInt(listIndex.get(spreadPosition));
		} else if (listIndex.size() > 0) {
			pageIndex = Integer.parseInt(listIndex.get(0));
		}

		return pageIndex;
	}

    /**
     * @return list of pageIndex if page is a spread into string
     */
    public static String getPageIndexForDisplay(Page page) {
        // Converts each zero-based index to one-based, so "4;5" becomes "5-6".
        List<String> pages = splitString(page.getPageIndex());
        String pagesString = "";
        for (String p : pages) {
            pagesString += (Integer.parseInt(p) + 1) + "-";
        }
        // Drops the trailing dash; the length guard keeps substring from running on an empty
        // result.
        if (pagesString.length() != 0) {
            pagesString = pagesString.substring(0, pagesString.length() - 1);
        }
        return pagesString;
    }

    /**
     * @return List of caption of sub pages of this page
     */
    public static String getPageCaptionForDisplay(Page page) {
        String captionString = "";
        //verify preference
        if (page.getReaderSettings().getPageCaptionSummary() != null && page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
            // In PageIndex caption mode the captions are one-based page numbers; otherwise the
            // name field is split on ";" exactly like the index.
            List<String> pages = splitString(page.getPageIndex());
            for (String p : pages) {
                captionString += (Integer.parseInt(p) + 1) + "-";
            }
        } else {
            List<String> captions = splitString(page.getName());
            for (String p : captions) {
                captionString += p + "-";
            }
        }

        // Removes the dash after the last caption, for example "A-B-" becomes "A-B".
        if (captionString.length() != 0) {
            captionString = captionString.substring(0, captionString.length() - 1);
        }
        return captionString;
    }

    /**
     * @param page page should be page of a spread
     * @param index index of page of a spread
     * @return caption of a specific page of spread
     */
    public static String getPageCaptionForDisplay(Page page, int index) {
        String pageCaption = "";
        //verify preference
        if (page.getReaderSettings().getPageCaptionSummary() != null && page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
            // An index past the end leaves the caption empty instead of falling back to the first
            // entry, unlike getPageIndex.
            List<String> pageNumbers = splitString(page.getPageIndex());
            if (index < pageNumbers.size()) {
                pageCaption = Integer.toString(Integer.parseInt(pageNumbers.get(index)) + 1);
            }
        } else {
            List<String> pageNames = splitString(page.getName());
            if (index < pageNames.size()) {
                pageCaption = pageNames.get(index);
            }
        }
        return pageCaption;
    }

	/**
	 * Makes two passes over filePaths. The first reads only the bounds to size the canvas, and the
	 * second decodes at full resolution and draws.
	 */
	public static Bitmap concatBitmaps(List<String> filePaths) {
		InputStream fis = null;
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

		// With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight. The same
		// Options object is reused, so each decode overwrites the previous file's values.
		bitmapFactoryOptions.inJustDecodeBounds = true;

		int height = 0;
		int width = 0;
		for (String filePath : filePaths) {
			try {
				fis = InputStreamFactory.getInstance().createInputStream(filePath);
				BitmapFactory.decodeStream(fis, null, bitmapFactoryOptions);
				// Pages sit side by side: an 800x1200 page and a 700x1100 page give a 1500x1200
				// canvas.
				width += bitmapFactoryOptions.outWidth;
				height = height < bitmapFactoryOptions.outHeight ? bitmapFactoryOptions.outHeight : height;
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}

		// Bitmap.createBitmap rejects zero width or height, so an empty list or undecodable bounds
		// make this call throw.
		Bitmap retour = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas();
		canvas.setBitmap(retour);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The offset advances by each drawn width. A file that fails to decode is skipped, so
		// later pages shift left and the right edge stays unpainted.
		int currentOffset = 0;
		for (String filePath : filePaths) {
			try {
				fis = InputStreamFactory.getInstance().createFileInputStream(filePath);
				Bitmap b = BitmapFactory.decodeStream(fis);
				if (b != null) {
					canvas.drawBitmap(b, currentOffset, 0, paint);
					currentOffset += b.getWidth();
	
					// The canvas already holds the pixels, so the source bitmap's memory is freed
					// before the next file is decoded.
					b.recycle();
				}
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
		return retour;
   }

    /**
     * Runs the same bounds pass, sample-size choice and exact-size step as the two-argument
     * concatBitmaps, but returns only the resulting size without decoding pixels. It returns null
     * when the total width or height is 0.
     */
    public static Constants.Size getSizeOfConcatBitmaps(List<String> filePaths, PreviewConstraint previewConstraint) {
        Constants.Size scaledSize = null;
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

        bitmapFactoryOptions.inJustDecodeBounds = true;

        int height = 0;
        int width = 0;
        //need to compute width and height
        InputStream fis = null;
        for (String filePath : filePaths) {
            try {
                fis = InputStreamFactory.getInstance().createInputStream(filePath);
                BitmapFactory.decodeStream(fis, null, bitmapFactoryOptions);
                width += bitmapFactoryOptions.outWidth;
                height = height < bitmapFactoryOptions.outHeight ? bitmapFactoryOptions.outHeight : height;
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }

        float requestSize = 1;
        int sizeToUse = width;
        // Picks the dimension the constraint applies to: height, the larger of the two, or width
        // for any other orientation.
        if (previewConstraint != null) {
        	if(previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
        		sizeToUse = height;
        	} else if (previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT) {
        		sizeToUse = Math.max(width, height);
        	} else {
        		// Whatever the orientation, we use the width for the size
        		sizeToUse = width;
        	}
        	
            // Says how many times larger the chosen dimension is than the target. Width 3000 with
            // size 800 gives 3.75, and values below 1 are raised to 1, so images are never
            // enlarged here.
            requestSize = sizeToUse * (1.0f / previewConstraint.size);
            if (requestSize < 1) {
                requestSize = 1;
            }
        } else {
            //no constraint => can't scale.
            Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
        }

        // The loop keeps the largest power of two strictly below requestSize, with a minimum of 1.
        // For 3.75 it tries 2 and stops at 4, giving 2, so 3000x1200 becomes 1500x600. The result
        // never falls below the target, which leaves the exact step to shrink it.
        if (width != 0 && height != 0) {
            int sampleSize = 1;
            //define sample size
            boolean lock = (requestSize <= 1);
            int nextTic = 2;
            while (!lock) {
                if (requestSize <= nextTic) { // in this case, no need to have a higher samplesize.
                    lock = true;
                } else {
                    sampleSize = nextTic;
                    nextTic *= 2;
                }
            }

            float scale = 1.0f / sampleSize;
            int finalWidth = (int) (width * scale);
            int finalHeight = (int) (height * scale);
            //Apply constraint
            if (previewConstraint != null && previewConstraint.exactly) {
                // Scales so the constrained dimension matches size exactly, using height when the
                // chosen dimension equals the height. For 1500x600 and size 800 the ratio is
                // 0.533, giving 800x320 after rounding.
                float afterRatio = previewConstraint.size * 1.0f / (sizeToUse == height ? finalHeight : finalWidth);
                finalWidth = (int) (finalWidth * afterRatio + 0.5f);
                finalHeight = (int) (finalHeight * afterRatio + 0.5f);
            }

            scaledSize = new Constants.Size(finalWidth, finalHeight);
        }
        return scaledSize;
    }

    /**
     * Produces the bitmap whose size getSizeOfConcatBitmaps predicts. It returns null when the
     * total width or height is 0 instead of creating an empty bitmap.
     */
    public static Bitmap concatBitmaps(List<String> filePaths, PreviewConstraint previewConstraint) {
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		
	    bitmapFactoryOptions.inJustDecodeBounds = true;
	    
	    int height = 0;
	    int width = 0;
	    
	    //need to compute width and height
	    InputStream fis = null;
	    for (String filePath : filePaths) {
	    	try {
				fis = InputStreamFactory.getInstance().createInputStream(filePath);
				BitmapFactory.decodeStream(fis, null, bitmapFactoryOptions);
				width += bitmapFactoryOptions.outWidth;
				height = height < bitmapFactoryOptions.outHeight ? bitmapFactoryOptions.outHeight : height;
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}

        if (Debug.LOGENABLED) Log.v("concatBitmaps", width + "/" + height);
	    
	    float requestSize = 1;
	    int sizeToUse = width;
	    if (previewConstraint != null) {
	    	if(previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
	    		sizeToUse = height;
	    	} else if(previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH) {
	    		sizeToUse = width;
	    	} else if (previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT) {
	    		sizeToUse = Math.max(width, height);
	    	} 
	    	// Same ratio as above: 2400 wide with size 600 gives 4.0, which the loop below turns
	    	// into a sample size of 2, since it stays strictly below 4.
	    	requestSize = sizeToUse * (1.0f/previewConstraint.size);
	    	if(requestSize < 1)
	    		requestSize = 1;
	    } else {
	    	//no constraint => can't scale.
	    	Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
	    }
	    
	    Bitmap retour = null;
	    if(width != 0 && height != 0) {
		    int sampleSize = 1;
		    //define sample size
		    boolean lock = (requestSize <= 1);
		    int nextTic = 2;
		    while(!lock) {
		    	if(requestSize <= nextTic) { // in this case, no need to have a higher samplesize.
		    		lock = true;
		    	} else {
		    		sampleSize = nextTic;
		    		nextTic *= 2; 
		    	}
		    }
		    		     
		    // The canvas uses the summed bounds divided by the sample size, and each file below is
		    // decoded with that same inSampleSize.
		    retour = Bitmap.createBitmap(width / sampleSize,
		    		height / sampleSize, Bitmap.Config.RGB_565);
		
		    Canvas canvas = new Canvas();
		    canvas.setBitmap(retour);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    
		    int currentOffset = 0;
		    for (String filePath : filePaths) {
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	options.inSampleSize = sampleSize;		    	
			    options.inJustDecodeBounds = false;
			    // RGB_565 has no alpha channel and uses half the memory of ARGB_8888, matching the
			    // canvas format.
			    options.inPreferredConfig = Bitmap.Config.RGB_565;
			    try {
				    fis = InputStreamFactory.getInstance().createInputStream(filePath);
		
			    	Bitmap b = BitmapFactory.decodeStream(fis, null, options);
			    	if (b != null) {
						canvas.drawBitmap(b, currentOffset, 0, paint);
						currentOffset += b.getWidth();
						b.recycle();
				    }
				} finally {
					IOUtils.closeQuietly(fis);
				}
		    }
		    
		    //Apply constraint
		    if (previewConstraint != null && previewConstraint.exactly) {
		    	// Rescales from the height or width of the drawn canvas in the same way
		    	// getSizeOfConcatBitmaps does. createScaledBitmap filters the result, and the
		    	// unscaled canvas is recycled once the copy exists.
		    	int valToScaleFrom = sizeToUse == height ? retour.getHeight() : retour.getWidth();
		    	float afterRatio = previewConstraint.size * 1.0f / valToScaleFrom;
		    	Bitmap rescaled = Bitmap.createScaledBitmap(retour, (int) (retour.getWidth() * afterRatio + 0.5f),
		    			(int) (afterRatio * retour.getHeight() + 0.5f), true);
		    	retour.recycle();
		    	retour = rescaled;
		    }
	    }
	    
	    return retour;
   }

	/**
	 * Returns {total width, tallest height} from the bounds only; an empty list gives {0, 0}.
	 */
	public static int[] decodeSizeBitmaps(List<String> filePaths) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		InputStream inputStream = null;
		int currentOffset = 0;
		int height = 0;
		for (String filePath : filePaths) {
			try {
				inputStream = InputStreamFactory.getInstance().createInputStream(filePath);
				BitmapFactory.decodeStream(inputStream, null, options);
				currentOffset += options.outWidth;
				height = height < options.outHeight ? options.outHeight : height;
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}

		return new int[] {currentOffset, height};
   }
	
	/**
	 * The first element is always 0, not the width; only the height comes from the file.
	 */
	public static int[] decodeSizeBitmaps(String filePath) {
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			inputStream = InputStreamFactory.getInstance().createInputStream(filePath);
			BitmapFactory.decodeStream(inputStream, null, options);
			return new int[] {0, options.outHeight};
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
    /**
     * Each file gets its own sample size from getScale so that no single page exceeds
     * maxBitmapSize. The canvas is then sized from the reduced dimensions, and the preview sample
     * size multiplies the per-file one.
     */
    public static Bitmap concatBitmaps(List<String> filePaths, PreviewConstraint previewConstraint, Point maxBitmapSize) {
    	BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
    	
    	bitmapFactoryOptions.inJustDecodeBounds = true;
    	
    	BitmapFactory.Options bitmapFactoryFinalOptions = new BitmapFactory.Options();
    	
    	bitmapFactoryFinalOptions.inJustDecodeBounds = true;
    	
    	int height = 0;
    	int width = 0;
    	
    	// Holds one sample size per file in list order; the drawing loop reads it back by
    	// position, so both passes must walk filePaths in the same order.
    	int[] scaleSamplesBitmap = new int[filePaths.size()];
    	
		//need to compute width and height
		InputStream fis = null;
		int ite = 0;
		for (String filePath : filePaths) {
			try {
				fis = InputStreamFactory.getInstance().createInputStream(filePath);
				
				BitmapFactory.decodeStream(fis, null, bitmapFactoryOptions);
				
				scaleSamplesBitmap[ite++] = getScale(bitmapFactoryOptions, maxBitmapSize);
				
				// This second Options object also decodes bounds only, so outWidth and outHeight
				// report the dimensions after sampling at this file's scale.
				bitmapFactoryFinalOptions.inSampleSize = scaleSamplesBitmap[ite - 1];
				IOUtils.closeQuietly(fis);
				// The first bounds decode consumed the stream, so the file is opened again for the
				// scaled bounds.
				fis = InputStreamFactory.getInstance().createInputStream(filePath);
				
				BitmapFactory.decodeStream(fis, null, bitmapFactoryFinalOptions);
				
				width += bitmapFactoryFinalOptions.outWidth;
				if(height < bitmapFactoryFinalOptions.outHeight)
					height = bitmapFactoryFinalOptions.outHeight;
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
		
        if (Debug.LOGENABLED) Log.v("concatBitmaps", width + "/" + height);
	    
	    float requestSize = 1;
	    if (previewConstraint != null) {
	    	int sizeToUse = width;
	    	if(previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
	    		sizeToUse = height;
	    	} else if(previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH) {
	    		sizeToUse = width;
	    	} else if (previewConstraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT) {
	    		sizeToUse = Math.max(width, height);
	    	} 
	    	requestSize = sizeToUse * (1.0f/previewConstraint.size);
	    	if(requestSize < 1)
	    		requestSize = 1;
	    } else {
	    	//no constraint => can't scale.
	    	Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
	    }
	    
	    Bitmap retour = null;
	    if(width != 0 && height != 0) {
		    int sampleSize = 1;
		    //define sample size
		    boolean lock = (requestSize <= 1);
		    int nextTic = 2;
		    while(!lock) {
		    	if(requestSize <= nextTic) { // in this case, no need to have a higher samplesize.
		    		lock = true;
		    	} else {
		    		sampleSize = nextTic;
		    		nextTic *= 2; 
		    	}
		    }
		    		     
		    retour = Bitmap.createBitmap(width / sampleSize,
		    		height / sampleSize, Bitmap.Config.RGB_565);
		
		    Canvas canvas = new Canvas();
		    canvas.setBitmap(retour);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    
		    int ite1 = 0;
		    
		    int currentOffset = 0;
		    for (String filePath : filePaths) {
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	// Combines both factors, for example a per-file 2 with a preview 2 gives 4. A 0
		    	// from getScale makes the product 0, which BitmapFactory treats like 1.
		    	options.inSampleSize = scaleSamplesBitmap[ite1++] * sampleSize;
			    options.inJustDecodeBounds = false;
			    
			    try {
				    fis = InputStreamFactory.getInstance().createInputStream(filePath);
		
			    	Bitmap b = BitmapFactory.decodeStream(fis, null, options);
			    	if (b != null) {
						canvas.drawBitmap(b, currentOffset, 0, paint);
						currentOffset += b.getWidth();
						b.recycle();
				    }
				} finally {
					IOUtils.closeQuietly(fis);
				}
		    }
	    }
	    
	    return retour;
   }
   
    /**
     * When either dimension exceeds the limit, it rounds the height and width ratios separately
     * and keeps the smaller one. A 4000x3000 image against 2048x2048 gives 1 from the height and 2
     * from the width, so it returns 1. A 5000x100 image gives 0 from the height and returns 0.
     */
    public static int getScale(BitmapFactory.Options bitmapFactoryOptions, Point maxBitmapSize) {
    	int height = bitmapFactoryOptions.outHeight;
        int width = bitmapFactoryOptions.outWidth; 
        int inSampleSize = 1;

        if (height > maxBitmapSize.y || width > maxBitmapSize.x) {
            inSampleSize = Math.round((float)height / maxBitmapSize.y);


            final int inSampleSizeWidth = Math.round((float)width / maxBitmapSize.x);

             // keep the smaller of the two ratios
             if (inSampleSize >= inSampleSizeWidth) {
                 inSampleSize = inSampleSizeWidth;
             }
        }
        return inSampleSize;
    }

}
