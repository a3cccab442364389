/*
 * Shows a camera preview that recognises images through the scanner library, and also lets the
 * user pick a gallery image to recognise. Either outcome is reported to the host activity through
 * ScanCameraFragmentCallbacks. onCreateView starts a background thread that opens and syncs the
 * local image database and then publishes the volatile scanner field. The UI thread builds the
 * auto-scanner session in onResume once that field is set. Camera results arrive with no bitmap,
 * while gallery images are decoded off the UI thread, searched locally, then on the server when
 * online, and delivered with the bitmap.
 */
package com.ralvavan.moodstocklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralvavan.utils.Internet;
import com.moodstocks.android.AutoScannerSession;
import com.moodstocks.android.MoodstocksError;
import com.moodstocks.android.Result;
import com.moodstocks.android.Scanner;
import com.moodstocks.android.advanced.ApiSearcher;
import com.moodstocks.android.advanced.Image;

import java.io.IOException;
import java.io.InputStream;

public class ScanCameraFragment extends Fragment implements AutoScannerSession.Listener, Scanner.SyncListener {

	public final static String SCAN_FRAGMENT_TAG = "ScanFragmentTag";

	/**
	 * Target width and height for decoding gallery images. The chosen sample size keeps both
	 * decoded sides at or above this size when the source is larger.
	 */
	private static final int DEFAULT_BITMAP_SIZE = 800;
	/**
	 * Request code that links the gallery pick to onActivityResult.
	 */
	private static final int IMAGE_SELECT = 801;

	private ScanCameraFragmentCallbacks _callbacks;

	private View _inflatedView;
	private SurfaceView _previewView;

	private Animation _fadeOutAnimationAnim;

	private AutoScannerSession session = null;
	/**
	 * Written by the sync thread and read on the UI thread and in the search task, hence volatile.
	 * It is null until the database is open and again after onDestroy.
	 */
	private volatile Scanner scanner;
	// result types requested from the auto scanner session
	private static final int TYPES = -2147483642;


	/**
	 * Set from Scanner.isCompatible. When false the scanner is never opened, so no session is
	 * built and both searches return null.
	 */
	private boolean compatible = false;

    protected static final String DATABASE_DIR = "scanner.db";

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		buildInternalAnimations();
		
		// Init MoodStock Lib
		compatible = Scanner.isCompatible();
		// Opening and syncing the database run on a new thread so the UI is not blocked. That
		// thread is given a Looper before the sync calls.
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				syncMoodStockDataBase();
			}
		}).start();

		
		// Inflate layout
		_inflatedView = inflater.inflate(R.layout.fragment_scan, null);
		_previewView = (SurfaceView) _inflatedView.findViewById(R.id.scanPreview);

		// Configure Layout with animation
		final View helperButton = _inflatedView.findViewById(R.id.scanHelperButton);
		final View helperTitle = _inflatedView.findViewById(R.id.scanHelperTitle);

		// Both helper views share one animation, so they fade out together.
		helperButton.startAnimation(_fadeOutAnimationAnim);
		helperTitle.startAnimation(_fadeOutAnimationAnim);

		/*
		 * Gallery button picks an image to scan
		 */
		ImageView galleryButton = (ImageView) _inflatedView.findViewById(R.id.scanGalleryButton);

		galleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The picked image returns through onActivityResult tagged with IMAGE_SELECT.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, IMAGE_SELECT);
			}
		});

		return _inflatedView;
	}

	protected void buildInternalAnimations() {
		_fadeOutAnimationAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		// The fade lasts ten seconds, eased in and out. setFillAfter keeps the views at the faded
		// end state instead of snapping back.
		_fadeOutAnimationAnim.setDuration(10000);
		_fadeOutAnimationAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		_fadeOutAnimationAnim.setFillAfter(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at once when the host activity does not implement the callbacks, since every
			// result is delivered through them.
			_callbacks = (ScanCameraFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement ScanCameraFragmentCallbacks.");
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		try
        {
            // Any error from stopping is printed and swallowed, so the pause still completes.
            if (session != null)
            {
                session.stop();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        // The session is only built once the scanner is open; if the background thread has not
        // opened it yet, that thread starts the session once it has.
        if (session == null)
        {
            if (scanner != null)
            {
                session = new AutoScannerSession(getActivity(), scanner, this, _previewView);
                session.setResultTypes(TYPES);
            }
        }

        if (session != null)
        {
            session.start();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// scanner may still be null here if the sync thread failed or has not finished. The
		// resulting exception is caught and printed.
		if (compatible) {
            // Destroy scanner
            try {
                scanner.close();
                scanner.destroy();
                scanner = null;

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that returns no data, is ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_SELECT) {

			if (data != null) {
				Uri uri = data.getData();
				processCustomImage(uri);
			}
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (enter)
			return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		else
			return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

	}

	@Override
	public void onCameraOpenFailed(Exception e) {
		Log.v("onCameraOpenFailed","onCameraOpenFailed  : "+e);
	}

	@Override
	public void onResult(Result result) {
		// A null result passes a null value, and camera results always pass a null bitmap.
		String resultValue = null;

		if (result != null) {
			resultValue = result.getValue();
		}

		if (_callbacks != null) {
			_callbacks.onScanResult(null, resultValue);
		}
	}

	@Override
	public void onWarning(String warning) {
		Log.v("onCameraOpenFailed","onCameraOpenFailed  : "+warning);
	}

	/**
	 * Interface that must be implemented by the activity using the
	 * ScanCameraFragment
	 * 
	 * 
	 */
	public interface ScanCameraFragmentCallbacks {
		void onScanResult(Bitmap bitmap, String resultValue);
	}

	public void processCustomImage(Uri imageUri) {
		new AsyncTask<Uri, Integer, Result>() {

			// Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
			// the UI thread.
			Bitmap bmp = null;

			@Override
			protected Result doInBackground(Uri... uri) {
				Image img = null;
				// A decoding failure is printed and leaves img null. Both searches catch their own
				// errors and then return no result.
				try {
					bmp = ScanCameraFragment.imageFromUri(getActivity(), uri[0], DEFAULT_BITMAP_SIZE, DEFAULT_BITMAP_SIZE);
					img = new Image(bmp);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				Result res = searchImageOnLocal(img);
				// The server is asked only when the local database has no match and a connection
				// exists. Either result, or null, goes to the callback together with the bitmap.
				if (res == null && Internet.checkInternetConnection(getActivity())) {
					res = searchOnServer(img);
				}
				return res;

			}

			protected void onPostExecute(Result res) {
				super.onPostExecute(res);
				String resultValue = null;
				if (res != null) {
					resultValue = res.getValue();
				}

				if (_callbacks != null) {
					_callbacks.onScanResult(bmp, resultValue);
				}
			};
		}.execute(imageUri);
	}

	protected Result searchImageOnLocal(Image img) {
		Result res = null;
		try {
			if (scanner != null) {
				res = scanner.search(img, 0, 0);
				if (res != null) {
					Log.d("ScanActivity", "[Local search] Result found: " + res.getValue());
				}
				else {
					Log.d("ScanActivity", "[Local search] No result found");
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return res;
	}

	protected Result searchOnServer(Image img) {
		Result res = null;
		try
		{
		    if (scanner != null)
		    {
		        res = new ApiSearcher(scanner).search(img);
				if (res != null) {
					Log.d("ScanActivity", "[Server-side search] Result found: " + res.getValue());
				}
				else {
					Log.d("ScanActivity", "[Server-side search] No result found");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return res;
	}


	public static Bitmap imageFromUri(Context context, Uri imageUri, int intoWidth, int intoHeight) throws IOException {
		Bitmap img = null;
		InputStream in = context.getContentResolver().openInputStream(imageUri);
		BitmapFactory.Options baOptions = new BitmapFactory.Options();
		// The first pass reads only the dimensions, leaving outWidth and outHeight at -1 if the
		// stream cannot be decoded. The stream is then reopened for the real decode.
		baOptions.inJustDecodeBounds = true;
		baOptions.inDensity = 0;
		baOptions.inPurgeable = true;
		baOptions.inInputShareable = true;
		BitmapFactory.decodeStream(in, null, baOptions);
		in.close();

		if ((baOptions.outWidth != -1) && (baOptions.outHeight != -1)) {
			// A 3264 by 2448 photo decoded into 800 by 800 gives rates 4 and 3. The smaller rate,
			// 3, keeps both sides at least 800. BitmapFactory rounds the sample size down to a
			// power of two, and a rate of 0 acts as 1.
			int widthRate = (int) Math.floor(baOptions.outWidth / intoWidth);
			int heightRate = (int) Math.floor(baOptions.outHeight / intoHeight);

			// Create a BitmapFactory options for fetching the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDensity = 0;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = Math.min(widthRate, heightRate);

			in = context.getContentResolver().openInputStream(imageUri);
			img = BitmapFactory.decodeStream(in, null, options);
			in.close();
		}
		// Null when the bounds could not be read.
		return img;
	}

    public void syncMoodStockDataBase() {
        if( compatible ) {
            try {
                Scanner scanner = Scanner.get();

                String dbPath = Scanner.pathFromFilesDir(getActivity(), DATABASE_DIR);
                // The API key and secret come from string resources. getActivity and getResources
                // need the fragment to be attached when this thread runs; any failure is caught
                // below.
                scanner.open(dbPath, getResources().getString(R.string.scan_moodstock_api_key), getResources().getString(R.string.scan_moodstock_api_secret));
                // Only an open scanner is shown to the UI thread, which then starts the camera
                // session of a fragment resumed before the scanner was ready.
                this.scanner = scanner;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // isResumed avoids starting a session after the fragment has paused, and
                        // the null check avoids building a second session.
                        if (isResumed() && session == null) {
                            onResume();
                        }
                    }
                });

                scanner.setSyncListener(this);
                // Progress and the outcome of the sync arrive through the SyncListener methods
                // below, which only log.
                scanner.sync();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSyncStart() {
        Log.d("Moodstocks SDK", "Sync will start.");
    }

    @Override
    public void onSyncComplete() {
        try {
            Log.d("Moodstocks SDK", "Sync succeeded (" + scanner.count() + " images)");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncFailed(MoodstocksError error) {
        Log.d("Moodstocks SDK", "Sync error #" + error.getErrorCode() + ": " + error.getMessage());
    }

    @Override
    public void onSyncProgress(int total, int current) {
        // Gives a whole percentage, so 3 of 8 gives 37.
        Log.d("Moodstocks SDK", "Sync progressing: " + (int) ((float) current / total * 100) + "%");
    }
}
