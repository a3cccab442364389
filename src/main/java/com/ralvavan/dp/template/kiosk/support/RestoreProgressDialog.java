/*
 * Shows an alert dialog with a progress bar and two texts, a count and a percentage, from a custom
 * layout. Setters called before onCreate keep their values in pending fields, and onCreate builds
 * the views and replays those values; after that, setters go straight to the bar. Each change
 * posts message 0 to updateHandler, which redraws both texts from the bar's current progress and
 * max, so a burst of updates collapses into one redraw.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import net.grupovox.cbo.R;

public class RestoreProgressDialog extends AlertDialog {
	
	// //////////////////////////////////
	// FIELDS //
	// //////////////////////////////////
	
	private ProgressBar progressBar;
	private TextView progressNumberView;
	private TextView progressPercentView;
	/**
	 * Max set before onCreate; it is replayed only when positive.
	 */
	private int maxProgress;
	private String progressFormat;
	private NumberFormat percentFormat;
	private Handler updateHandler;
	
	// These fields hold progress information set before the dialog
	// is created (while its view fields are still null).
	private Drawable pendingIndeterminateDrawable;
	private Drawable pendingProgressDrawable;
	/**
	 * Increments made before onCreate add up here and are applied once, after the absolute
	 * progress.
	 */
	private int pendingIncrement;
	private int pendingMax;
	private int pendingProgress;
	private int pendingSecondaryProgress;
	private int pendingSecondaryIncrement;
	private CharSequence pendingMessage;
	private boolean pendingIndeterminate;
	
	public RestoreProgressDialog(Context context) {
		super(context);
		initFormats();
	}
	
	private void initFormats() {
		// %1d and %2d are minimum widths, so 5 of 120 shows "5/120" and 5 of 9 shows "5/ 9".
		progressFormat = "%1d/%2d";
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created here, so postProgressUpdate sends nothing before onCreate; the no-argument
		// Handler uses the looper of the thread running onCreate.
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				int progress = progressBar.getProgress();
				int max = progressBar.getMax();
				
				if (progressFormat != null) {
					String format = progressFormat;
					progressNumberView.setText(String.format(format, progress, max));
				}
				else {
					progressNumberView.setText("");
				}
				if (percentFormat != null) {
					// The ratio is formatted with no fraction digits; 45 of 120 is 0.375, which
					// shows as 38%.
					double percent = (double) progress / (double) max;
					SpannableString tmp = new SpannableString(percentFormat.format(percent));
					tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					progressPercentView.setText(tmp);
				}
				else {
					progressPercentView.setText("");
				}
			}
		};
		
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.afdptek_progress_dialog, null);
		progressBar = (ProgressBar) view.findViewById(R.id.afdptek_dialog_progress);
		progressNumberView = (TextView) view.findViewById(R.id.afdptek_dialog_progress_number);
		progressPercentView = (TextView) view.findViewById(R.id.afdptek_dialog_progress_percent);
		// Set before super.onCreate, where AlertDialog installs its content, so the custom layout
		// is included.
		setView(view);
		
		// Max is replayed first, so a pending progress above the bar's default max of 100 is not
		// clamped. Zero values are not replayed.
		if (maxProgress > 0) {
			setMax(maxProgress);
		}
		if (pendingProgress > 0) {
			setProgress(pendingProgress);
		}
		if (pendingSecondaryProgress > 0) {
			setSecondaryProgress(pendingSecondaryProgress);
		}
		if (pendingIncrement > 0) {
			incrementProgressBy(pendingIncrement);
		}
		if (pendingSecondaryIncrement > 0) {
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
		if (pendingProgressDrawable != null) {
			setProgressDrawable(pendingProgressDrawable);
		}
		if (pendingIndeterminateDrawable != null) {
			setIndeterminateDrawable(pendingIndeterminateDrawable);
		}
		if (pendingMessage != null) {
			setMessage(pendingMessage);
		}
		// Always applied, unlike the positive-only checks above, so the default false also reaches
		// the bar.
		setIndeterminate(pendingIndeterminate);
		postProgressUpdate();
		super.onCreate(savedInstanceState);
	}
	
	public void setProgress(int value) {
		// Gated on progressBar like the other setters. Before onCreate the value is buffered
		// and replayed there.
		if (progressBar != null) {
			progressBar.setProgress(value);
			postProgressUpdate();
		}
		else {
			pendingProgress = value;
		}
	}
	
	public void setSecondaryProgress(int secondaryProgress) {
		if (progressBar != null) {
			progressBar.setSecondaryProgress(secondaryProgress);
			postProgressUpdate();
		}
		else {
			pendingSecondaryProgress = secondaryProgress;
		}
	}
	
	public void setMax(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
			postProgressUpdate();
		}
		else {
			maxProgress = max;
		}
	}
	
	public void incrementProgressBy(int diff) {
		if (progressBar != null) {
			progressBar.incrementProgressBy(diff);
			postProgressUpdate();
		}
		else {
			pendingIncrement += diff;
		}
	}
	
	public void incrementSecondaryProgressBy(int diff) {
		if (progressBar != null) {
			progressBar.incrementSecondaryProgressBy(diff);
			postProgressUpdate();
		}
		else {
			pendingSecondaryIncrement += diff;
		}
	}
	
	public void setProgressDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setProgressDrawable(d);
		}
		else {
			pendingProgressDrawable = d;
		}
	}
	
	public void setIndeterminateDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setIndeterminateDrawable(d);
		}
		else {
			pendingIndeterminateDrawable = d;
		}
	}
	
	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		}
		else {
			pendingIndeterminate = indeterminate;
		}
	}
	
	@Override
	public void setMessage(CharSequence message) {
		// Buffered until the bar exists; the replay in onCreate runs after the bar is assigned, so
		// it then reaches the superclass.
		if (progressBar != null) {
			super.setMessage(message);
		}
		else {
			pendingMessage = message;
		}
	}
	
	/**
	 * A null format leaves the count text empty on the next redraw.
	 */
	public void setProgressFormat(String format) {
		progressFormat = format;
		postProgressUpdate();
	}
	
	
	private void postProgressUpdate() {
		// Nothing is sent when message 0 is already queued. The redraw reads the bar's values when
		// it is handled, so skipped posts lose no change.
		if (updateHandler != null && !updateHandler.hasMessages(0)) {
			updateHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Needs the views from onCreate; called earlier, the fields are still null and this throws
	 * NullPointerException.
	 */
	public void setViewsVisibility(int visibility) {
		progressBar.setVisibility(visibility);
		progressNumberView.setVisibility(visibility);
		progressPercentView.setVisibility(visibility);
	}
	
}
