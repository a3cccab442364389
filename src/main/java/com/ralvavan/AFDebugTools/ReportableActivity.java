package com.ralvavan.AFDebugTools;

import android.app.Activity;

/**
 * Base of the reader's full-screen activities.
 */
public class ReportableActivity extends Activity {
}
