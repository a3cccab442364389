/*
 * Builds, entirely in code, a white card describing a product: cover image, title, author, info, a
 * five-star rating row, selection text, size line, a price or type row with a buy button, a next
 * button, and library and close buttons. setSelection stores the product and text;
 * displaySelection then fills every view from them, starts a background cover download and picks
 * which buttons show from the host's currentPlayerMode. Every click handler casts the view's
 * context to MainPlayerGL. Before backToLibrary it sets a result code: 0 for library, 1 for buy
 * and 2 for next. Close only calls hideSelection. The view must therefore be created with a
 * MainPlayerGL context.
 */
package com.ralvavan.playeranime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.cinematic.model.ComicConstants;
import com.ralvavan.playeranime.localization.LocalizedStrings;
import com.ralvavan.utils.ResourceUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;

public class AFAveInPlayerSelection extends LinearLayout {

	public final boolean enabled = true;
	public LinearLayout rootLayout = null;
	
	// Front layout
	private ImageView coverImage;
	private TextView titleView;
	private TextView authorView;
	private TextView selectionView;
	private TextView infoView;
	private TextView sizeView;
	private TextView typeView;
	private TableRow starsRow;
	private TextView nextButton;
	private LinearLayout buttonRow;
	private TextView buyButton;
	private ImageView[] starViews;
	private TextView libraryButton;
	private TextView closeButton;
	
	
	// Storage
	private ProductInfo2 selection = null;
	/**
	 * The text defaults to empty until setSelection replaces it, so displaySelection never sets a
	 * null string from this field.
	 */
	private String selectionText = "";
	
	
	/**
	 * One shared listener colours a text button while the finger is down and restores white text
	 * on release.
	 */
	static public View.OnTouchListener textTouchListener = new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent event) {		
			
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) v).setTextColor( Color.parseColor("#FFB200") );
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					((TextView) v).setTextColor( 0xffFFFFFF );
				}
			
						
			// Returning false leaves the event unconsumed, so the buttons' click listeners still
			// fire.
			return false;
		}
	};
	
	static final public View.OnTouchListener highlightTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {		
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A translucent black SRC_ATOP filter darkens the button's background image while
				// pressed. The filter is cleared on up, outside or cancel. The filter sits on each
				// view's own background drawable, so one static listener serves several buttons.
				v.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				v.setBackgroundDrawable( v.getBackground() );
			}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setColorFilter(null);
				v.setBackgroundDrawable( v.getBackground() );
			}				
			return false;
		}
	};
	
	

	public AFAveInPlayerSelection(Context context) {		
		super(context);

		Log.d("PlayerAnime","Image InPlayerSelection instanciation.");
		
		// The card is an inner layout with 10 px margins on every side, added to this view at the
		// end of the constructor.
		rootLayout = new LinearLayout(context);
		MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		params.setMargins(10, 10, 10, 10);
		rootLayout.setLayoutParams(params);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(0xFFFFFFFF);
	
		// Information layout in front
		LinearLayout frontLayout = new LinearLayout(context);
		LayoutParams frontParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		frontLayout.setLayoutParams(frontParams);
		frontLayout.setOrientation(LinearLayout.HORIZONTAL);
		frontLayout.setGravity(Gravity.CENTER_VERTICAL);
		frontLayout.setPadding(10, 10, 10, 10);
		
			coverImage = new ImageView(context);
			coverImage.setLayoutParams(new LinearLayout.LayoutParams(130, 180));
			coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A bundled placeholder image shows until displaySelection loads a cover.
			coverImage.setImageDrawable(ResourceUtils.getDrawable(context, getClass(), "com/ralvavan/playeranime/ressources/wait133.png", 0.0f));
			coverImage.setPadding(5, 5, 0, 0);
			
			// MAIN DETAILS LAYOUT
			LinearLayout details = new LinearLayout(context);
			//create new layout param for row
			LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
			details.setLayoutParams(params2);
			details.setOrientation(LinearLayout.VERTICAL);
			details.setPadding(10, 0 , 0,0);
			
				// TITLE
				titleView = new TextView(context);
				// The title takes a layout weight of 1 inside the vertical details column.
				LayoutParams titleParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);
				titleView.setLayoutParams(titleParams);
				titleView.setTextColor(0xFF0D2E4A);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				titleView.setTypeface(Typeface.DEFAULT_BOLD);
				titleView.setGravity(Gravity.LEFT);
				
				
				// AUTHOR
				authorView = new TextView(context);
				authorView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				authorView.setTextColor(0xFF477EAD);
				authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				authorView.setGravity(Gravity.LEFT);
				
				// INFO
				infoView = new TextView(context);
				infoView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				infoView.setTextColor(0xFF000000);
				infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				infoView.setGravity(Gravity.LEFT);
				
				// STARS
				starsRow = new TableRow(context);
				// The star row is 128 px wide, which matches the largest total star width computed
				// further down.
				starsRow.setLayoutParams(new LinearLayout.LayoutParams(128, LayoutParams.WRAP_CONTENT));
				starsRow.setBackgroundColor(0x0);
				// SELECTION TEXT
				selectionView = new TextView(context);
				selectionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				selectionView.setTextColor(0xFF000000);
				selectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				selectionView.setGravity(Gravity.LEFT);
				
				sizeView = new TextView(context);
				sizeView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				sizeView.setTextColor(0xFF000000);
				sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				sizeView.setGravity(Gravity.LEFT);
				
				// Button row
				buttonRow = new LinearLayout(context);
				LayoutParams buttonRowParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				buttonRow.setLayoutParams(buttonRowParam);
				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				buttonRow.setGravity(Gravity.CENTER_VERTICAL);
				buttonRow.setPadding(5, 10, 5, 5);
				
					// TYPE
					typeView = new TextView(context);
					LayoutParams typeParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					typeParams.weight = 1;
					typeView.setLayoutParams(typeParams);
					typeView.setTextColor(0xFF477EAD);
					typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					typeView.setTypeface(Typeface.DEFAULT_BOLD);
					typeView.setGravity(Gravity.CENTER);
					
					// BUY BUTTON Elements
					buyButton = new TextView(context);
					buyButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					buyButton.setTextColor(0xFFFFFFFF);
					buyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					buyButton.setTypeface(Typeface.DEFAULT_BOLD);
					buyButton.setShadowLayer(1.2f, 1.2f, 1.2f, 0xFF000000);
					buyButton.setGravity(Gravity.CENTER);
					buyButton.setPadding(5, 3, 10, 3);
					// The buy and next buttons use the text-colour press effect; library and close
					// use the background-darkening one.
					buyButton.setOnTouchListener(textTouchListener);

					Bitmap buyBmp = ResourceUtils.getBitmap(context, getClass(), "com/ralvavan/playeranime/ressources/button_blue.png");
					buyButton.setBackgroundDrawable(new BitmapDrawable(buyBmp));
					buyButton.setText(LocalizedStrings.getInstance().getString("inSelection_buy_button"));

					buttonRow.addView(typeView);
					buttonRow.addView(buyButton);

					// NEXT Button
					nextButton = new TextView(context);
					nextButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					nextButton.setTextColor(0xFFFFFFFF);
					nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					nextButton.setTypeface(Typeface.DEFAULT_BOLD);
					nextButton.setShadowLayer(1.2f, 1.2f, 1.2f, 0xFF000000);
					nextButton.setGravity(Gravity.CENTER);
					nextButton.setPadding(3, 3, 3, 3);
					nextButton.setOnTouchListener(textTouchListener);
			
					nextButton.setText(LocalizedStrings.getInstance().getString("inSelection_display_next"));
					nextButton.setBackgroundDrawable(ResourceUtils.getDrawable(context, getClass(), "com/ralvavan/playeranime/ressources/button_blue.png", 0.0f));
					// The next button returns to the library with result code 2 and the id of the
					// following product.
					nextButton.setOnClickListener(new View.OnClickListener() {							
														@Override
														public void onClick(View v) {
														((MainPlayerGL)getContext()).setResult(2);
														((MainPlayerGL)getContext()).backToLibrary(selection.getNextProductId());
														}
												});
				
					
			details.addView(titleView);
			details.addView(authorView);
			details.addView(infoView);
			details.addView(starsRow);			
			details.addView(selectionView);
			details.addView(sizeView);
			details.addView(buttonRow);
			details.addView(nextButton);
			
			frontLayout.addView(coverImage);
			frontLayout.addView(details);
			
		// Library Back button layout
		LinearLayout backButtonLayout = new LinearLayout(context);
		frontParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		backButtonLayout.setLayoutParams(frontParams);
		backButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		backButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		backButtonLayout.setPadding(10, 10, 10, 10);
		
				// Library BACK button
				LocalizedStrings.getInstance().getString("inSelection_back_librairy");
				libraryButton = new TextView(context);
				libraryButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				libraryButton.setTextColor(0xFF0D2E4A);
				libraryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				libraryButton.setTypeface(Typeface.DEFAULT_BOLD);
				libraryButton.setGravity(Gravity.CENTER);
				libraryButton.setPadding(3, 3, 3, 3);
				libraryButton.setText(LocalizedStrings.getInstance().getString("inSelection_back_librairy"));
				libraryButton.setOnTouchListener(highlightTouchListener);
				Bitmap libraryBmp = ResourceUtils.getBitmap(context, getClass(), "com/ralvavan/playeranime/ressources/button_white.png");
				libraryButton.setBackgroundDrawable(new BitmapDrawable(libraryBmp));
				
				
				closeButton = new TextView(context);
				closeButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				closeButton.setTextColor(0xFF0D2E4A);
				closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				closeButton.setTypeface(Typeface.DEFAULT_BOLD);
				closeButton.setGravity(Gravity.CENTER);
				closeButton.setPadding(3, 3, 3, 3);
				closeButton.setText(LocalizedStrings.getInstance().getString("inSelection_close_window"));
				closeButton.setOnTouchListener(highlightTouchListener);
				Bitmap closeBmp = ResourceUtils.getBitmap(context, getClass(), "com/ralvavan/playeranime/ressources/button_white.png");
				closeButton.setBackgroundDrawable(new BitmapDrawable(closeBmp));
		
				backButtonLayout.addView(libraryButton);
				backButtonLayout.addView(closeButton);
		
		rootLayout.addView(frontLayout);
		rootLayout.addView(backButtonLayout);
		
		// Two spaces on each side widen the label over its button background.
		closeButton.setText("  "+closeButton.getText()+"  ");
		closeButton.setOnClickListener(new View.OnClickListener() {							
												@Override
												public void onClick(View v) {
													((MainPlayerGL)getContext()).hideSelection();
												}
										});
		libraryButton.setText("  "+libraryButton.getText()+"  ");
		// The library button returns with result code 0 and the current product id.
		libraryButton.setOnClickListener(new View.OnClickListener() {							
												@Override
												public void onClick(View v) {
													((MainPlayerGL)getContext()).setResult(0);
													((MainPlayerGL)getContext()).backToLibrary(selection.getProductId());
												}
										});
		
		// On screens narrower than 320 px the star row gets 33 px of bottom padding.
		if(ComicConstants.screenWidth<320) starsRow.setPadding(0, 0, 0, 33); // MARGE EN BAS POUR VOIR LES ETOILES
		
		starViews = new ImageView[5];		
		for(int i=0;i<5;i++) {
			starViews[i] = new ImageView(context);
			// Each star is a square of (int)(min(screenWidth, 320) × 0.4) / 5 px. For a 480-wide
			// screen: min is 320, × 0.4 = 128, / 5 = 25 px, so the five stars total 125 px. For a
			// 240-wide screen: 96 / 5 = 19 px.
			starViews[i].setLayoutParams(new TableRow.LayoutParams(((int)(Math.min(ComicConstants.screenWidth,320)*0.4f)/5), ((int)(Math.min(ComicConstants.screenWidth,320)*0.4f)/5)));
			starsRow.addView(starViews[i]);
		}

		this.addView(rootLayout);

	}
	
	
	
	/**
	 * Only stores the values; nothing is shown until displaySelection is called.
	 */
	public void setSelection(ProductInfo2 comic, String selectionText) {
		selection = comic;
		this.selectionText = selectionText;
	}

	/**
	 * Returns false without touching any view when no selection is set, and true once the views
	 * are filled.
	 */
	public boolean displaySelection() {
		if(selection==null) return false;

		buyButton.setTextColor(0xFFFFFFFF);
		
		// With no main product, the host is asked to hide the card, yet the remaining fields are
		// still filled.
		if(selection==null || selection.getMainProduct()==null) {
			Log.w("displaySelection", "comic :"+selection+", main product must be null...");
			
			// Best solution is to close the selection !
			((MainPlayerGL)rootLayout.getContext()).hideSelection();
		}
					
		
		rootLayout.setClickable(true);
		
		if(selection==null) {
			((MainPlayerGL)rootLayout.getContext()).hideSelection();			
			return false;
		}
		
		rootLayout.setClickable(true);
		buyButton.setClickable(true);
		
		
		// A cover URL triggers a background download into the cover view; without one, the
		// placeholder is restored so an earlier product's cover does not linger.
		if (selection.getCoverUrl()!=null ) {
			  CoverLoadTask coverLoader = new CoverLoadTask(coverImage);
			  // On a raw AsyncTask the String[] is passed as the varargs array itself, which is
			  // why doInBackground can cast params back to String[].
			  coverLoader.execute(new String[]{selection.getCoverUrl()});
		}
		else
			coverImage.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/wait133.png", 0.0f));
		
		float rating = selection.getRating();
				
		titleView.setText(selection.getTitle());
		selectionView.setText(selectionText);
		authorView.setText(selection.getAuthor());
		infoView.setText(selection.info);
		
		// SIZE
		String sizeMB = "";
		// Example: 48 pages and a size of 25,300,000 bytes. Dividing by 1,000,000 gives 25.3, so
		// the line reads "48 pages - 25.3Mo", formatted in the default locale. A size of 0 gives
		// just "48 pages", and if both values are 0 the line is empty.
		if(selection.getPageCount()>0) sizeMB = selection.getPageCount()+" "+LocalizedStrings.getInstance().getString("pages");
		if(selection.size>0) {			
			if(sizeMB.length()>0) sizeMB += " - ";
			NumberFormat nf = NumberFormat.getInstance();
			// The integer part of the megabyte figure is capped at three digits.
			nf.setMaximumIntegerDigits(3);
			sizeMB += nf.format(selection.size/1000000f)+"Mo";
		}
		sizeView.setText(sizeMB);
		
		
		// In player mode 1 the row shows the price and a buy button that returns with result code
		// 1. The next button is hidden in this mode.
		if(((MainPlayerGL)rootLayout.getContext()).currentPlayerMode==1 ) {
			typeView.setText(selection.price);
			buttonRow.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			buyButton.setOnClickListener(new View.OnClickListener() {							
												@Override
												public void onClick(View v) {
													((MainPlayerGL)getContext()).setResult(1);
													((MainPlayerGL)getContext()).backToLibrary(selection.getProductId());
												}
										});
			buyButton.setClickable(true);
		}
		else {
			buttonRow.setVisibility(View.GONE);			
			nextButton.setVisibility(View.GONE);
			// Otherwise the next button shows only when the next product id is non-null, non-empty
			// and not the literal text "null".
			if(selection.getNextProductId()!=null) {
				if(!selection.getNextProductId().equals("") && (!selection.getNextProductId().equals("null"))) {
					nextButton.setVisibility(View.VISIBLE);							
				}
			}
		}

		// Clears any touch handler on the star row, so the rating is display-only.
		starsRow.setOnTouchListener(null);
		
		// STARS
		for(int i=0;i<5;i++) {
			// Star i is lit when i + 1 ≤ rating, so fractions round down. For a rating of 3.5,
			// stars 0–2 pass (2 ≤ 2.5) and star 3 fails (3 ≤ 2.5 is false), giving three lit
			// stars. A rating of 0 lights none.
			if(i<=rating-1.f) {
				starViews[i].setImageDrawable(ResourceUtils.getDrawable(getContext(),getClass(), "com/ralvavan/playeranime/ressources/star_jaune_on.png",0.0f));
			}
			else {
				starViews[i].setImageDrawable(ResourceUtils.getDrawable(getContext(),getClass(), "com/ralvavan/playeranime/ressources/star_jaune_off.png",0.0f));
			}
		}

		return true;
		
	}

	
	/****************** THUMBNAIL DOWNLOAD ****************************/
	private class CoverLoadTask extends AsyncTask {

		/**
		 * The task holds the target ImageView it received at construction and writes the result
		 * there on the UI thread.
		 */
		ImageView coverView = null;
		
		  @Override
		  protected Object doInBackground( Object[] params ) {
		    // The download runs on the background thread; only the first URL in the array is used.
		    return downloadBitmap( (String[])params );
		  }

		  @Override
		  protected void onPostExecute( Object result ) {
		    showBitmap( (Bitmap)result );
		  }
		  
		  public CoverLoadTask(ImageView coverView) {
			 this.coverView = coverView; 
		  }

		  /**
		   * Opens the URL stream and decodes it directly. Any exception is logged and yields null.
		   */
		  protected Bitmap downloadBitmap( String... urls ) {
		    Bitmap bmp = null;
		    String path = urls[0];

		    try {		    	
			      URL url = new URL(path);			      
		      	  InputStream is = url.openStream();		      
		      	  bmp = BitmapFactory.decodeStream(is);
		    }
		    catch (Exception e) {
		      Log.e("Error",String.valueOf(e.getMessage()));
		      e.printStackTrace();
		    }

		    return bmp;
		  }

		  protected void showBitmap( Bitmap downloadedBitmap ) {
		    // A null result clears the cover view's image rather than restoring the placeholder.
		    coverView.setImageBitmap( downloadedBitmap );
		  }
		}
}
