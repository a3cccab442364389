/*
 * Routes every start to the right screen and finishes at once. When a main screen exists,
 * CLEAR_TOP with SINGLE_TOP brings that instance forward through its onNewIntent instead of
 * creating another. The tab is forwarded only if the incoming intent has one, and it is not passed
 * on in the splash path.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The application's entry (the launcher's icon, the notifications): a cold start goes through the
 * splash screen; while the main screen runs, it is brought back, on the "extra_tab" section when
 * the intent names one.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (KioskMainTabActivity.isRunning()) {
            intent = new Intent(this, KioskMainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (getIntent().hasExtra(KioskMainTabActivity.EXTRA_TAB)) {
                intent.putExtra(KioskMainTabActivity.EXTRA_TAB, getIntent().getIntExtra(KioskMainTabActivity.EXTRA_TAB, -1));
            }
        } else {
            intent = new Intent(this, SplashscreenActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
