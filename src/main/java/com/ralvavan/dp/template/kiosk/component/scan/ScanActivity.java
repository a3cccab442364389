/*
 * Runs the scan screen: the camera fragment reports each decoded scan to onScanResult, which
 * unpacks the text with parseEncodedPath and builds a ReaderLocation from the resulting map with
 * getReaderLocationFromDecodedData. When the scan comes with a bitmap, the preview fragment is
 * swapped in and its read button comes back through onReadIssuePressed. Without a bitmap,
 * closeActivity is called at once. Either way the issue id and location go into the result intent
 * with RESULT_OK. Scans that yield no JSON object keep the camera up and show a dialog, and every
 * fragment swap goes through displayFragment, which clears the back stack first.
 */
package com.ralvavan.dp.template.kiosk.component.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.moodstocklibrary.ScanCameraFragment;
import com.ralvavan.moodstocklibrary.ScanPreviewFragment;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.Map;

import net.grupovox.cbo.R;

/**
 * Screen that hosts the scan camera fragment and, when a scan decodes, returns the issue id and
 * reader location to the caller as the activity result. A scanned picture is first shown in the
 * scan preview, whose read button returns them.
 */
public class ScanActivity extends KioskBaseActivity implements ScanCameraFragment.ScanCameraFragmentCallbacks,
        ScanPreviewFragment.ScanPreviewFragmentCallBacks {
    
    /**
     * Checked for null before each dismiss and reset to null afterwards, so a second dismiss is
     * skipped.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * Keys read from the map built from the decoded JSON; getReaderLocationFromDecodedData uses
     * the same strings as literals rather than these constants.
     */
    protected static final String PARSE_DATA_ID = "id";
    protected static final String PARSE_DATA_LOCATIONTYPE = "locationType";
    protected static final String PARSE_DATA_LOCATION = "location";
    /**
     * Extra keys under which closeActivity hands the issue id and reader location back to the
     * calling activity.
     */
    public static final String RESULT_EXTRA_ISSUEID = "RESULT_EXTRA_ISSUEID";
    public static final String RESULT_EXTRA_LOCATION = "RESULT_EXTRA_LOCATION";

    private AllIssuesController _allIssuesController;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the screen from turning off while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.scan));
        
        _allIssuesController = AllIssuesController.getInstance(this);
        _allIssuesController.initialize(this, null, null);
        
        setContentView(R.layout.activity_scan);
        
        // The camera is the first screen; displayFragment skips the replace if a fragment with
        // this tag is already attached.
        displayFragment(new ScanCameraFragment(), "ScanFragmentTag");
        
        KioskStatsTracker.getInstance(this).pageViewed(this, "scanView");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back from the preview goes back to the camera.
        ScanPreviewFragment preview = (ScanPreviewFragment) getSupportFragmentManager().findFragmentByTag(ScanPreviewFragment.SCAN_PREVIEW_FRAGMENT_TAG);
        if (preview != null && preview.onBackPressed()) {
            displayFragment(new ScanCameraFragment(), ScanCameraFragment.SCAN_FRAGMENT_TAG);
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any open progress dialog is dropped on a configuration change rather than carried over.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onScanResult(final Bitmap bitmapSent, final String decodedPath) {
        
        // A path that decodes to a JSON object is treated as a match and ends the activity (after
        // the preview, for a picked picture); otherwise the camera stays open and shows a message.
        Map<String, Object> dataToTreat = decodedPath != null ? parseEncodedPath(decodedPath) : null;
        // Null covers both a missing decodedPath and text that never produced a JSON object.
        if (dataToTreat != null) {
            // The object must hold the id, locationType and location keys.
            ReaderLocation location = getReaderLocationFromDecodedData(dataToTreat);
            if (bitmapSent != null) {
                // A picked picture is shown first; its read button returns the issue.
                Bundle arguments = new Bundle();
                arguments.putParcelable(ScanPreviewFragment.ARG_IMAGE_URI, bitmapSent);
                // The decoded id doubles as the preview's image name and comes back as the issue
                // id through onReadIssuePressed.
                arguments.putString(ScanPreviewFragment.ARG_IMAGE_NAME, (String) dataToTreat.get(PARSE_DATA_ID));
                arguments.putSerializable(ScanPreviewFragment.ARG_IMAGE_READERLOCATION, location);
                ScanPreviewFragment preview = new ScanPreviewFragment();
                preview.setArguments(arguments);
                displayFragment(preview, ScanPreviewFragment.SCAN_PREVIEW_FRAGMENT_TAG);
            } else {
                // With no bitmap there is no preview step, so the result is returned straight
                // away.
                closeActivity((String) dataToTreat.get(PARSE_DATA_ID), location);
            }
        } else {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);

            builder.setCancelable(true);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final TextView text = new TextView(this);

            // With a working connection the scan simply matched nothing, so the no-result text is
            // shown; without one the internet warning is shown instead.
            int resSubject = Internet.checkInternetConnection(this) ? R.string.scan_popup_no_result_found :
                    R.string.afdptek_warning_label_internet;

            text.setText(resSubject);
            text.setGravity(Gravity.CENTER_HORIZONTAL);

            builder.setView(text);
            builder.show();
        }
    }
    
    /**
     * Returns the decoded JSON object as a map, or null if none of up to ten passes parsed. Each
     * pass decodes the previous pass's output. For example, Base64 of Base64 of {"id":"a"} fails
     * to parse on pass one and succeeds on pass two. If Base64 decoding itself throws,
     * decodedPathResult is left unchanged, so the next pass retries the same input.
     */
    public Map<String, Object> parseEncodedPath(String decodedPath) {

        int compteur = 0;
        JsonObject jo = null;
        String decodedPathResult = decodedPath;

        // Base64-decode repeatedly until the result parses as a JSON object, at most 10 times
        while (decodedPathResult != null && (compteur < 10)) {
            try {
                String decodeResult = new String(Base64.decode(decodedPathResult.getBytes(), Base64.DEFAULT));

                decodedPathResult = decodeResult;
                JsonParser parser = new JsonParser();
                jo = parser.parse(decodeResult).getAsJsonObject();
                // Setting 10 plus the increment below gives 11, so the loop ends right after the
                // first successful parse.
                compteur = 10;
            } catch (Exception ex) {
                // Not a JSON object yet, decode once more
            }
            compteur++;
        }

        Map<String, Object> map = null;
        if (jo != null) {
            map = JSONUtils.createMapFromJsonObject(jo);
        }
        return map;
    }

    /**
     * Precondition: locationType is present as an Integer or BigInteger and location is a String.
     * The number chooses the ReaderLocation kind and the string sets its value.
     */
    public ReaderLocation getReaderLocationFromDecodedData(Map<String, Object> dataToTreat) {
        // BigInteger values are narrowed with intValue, which keeps only the low 32 bits for
        // values outside int range.
        int locationType = (dataToTreat.get("locationType") instanceof BigInteger) ?
                ((BigInteger) dataToTreat.get("locationType")).intValue() : (Integer) dataToTreat.get("locationType");
        ReaderLocation location = ReaderLocation.createReaderLocation(locationType);
        location.setLocation((String) dataToTreat.get("location"));
        return location;
    }
    
    /**
     * Clears the whole back stack, then replaces the content of main_scan_fragment unless a
     * fragment with this tag is already attached, so requesting the current fragment again does
     * nothing. Retained fragments survive configuration changes instead of being recreated.
     */
    private void displayFragment(final Fragment fragment, final String tag) {
        fragment.setRetainInstance(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Remove back stack
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Get the existing fragment
        Fragment currentFragment = fragmentManager.findFragmentByTag(tag);
        if (currentFragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.quick_fade_in, R.anim.quick_fade_out);
            ft.replace(R.id.main_scan_fragment, fragment, tag);
            ft.commit();
        }
    }
    
    @Override
    public void onReadIssuePressed(String imageName, ReaderLocation location) {
        closeActivity(imageName, location);
    }

    /**
     * Ends the activity with RESULT_OK; the caller reads id and readerLocation under the two
     * RESULT_EXTRA keys.
     */
    protected void closeActivity(String id, ReaderLocation readerLocation) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_EXTRA_ISSUEID, id);
        resultIntent.putExtra(RESULT_EXTRA_LOCATION, readerLocation);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
