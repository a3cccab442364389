/*
 * Checks that LanguagesManager reads the allowed languages from an app settings file and forces
 * both the resources' locale and the JVM default locale to a permitted language, even on a German
 * or Spanish device. Loading ends through a listener callback, so the test pumps the main looper
 * until that callback sets a flag. The JVM default locale is restored after the test, since the
 * manager changes it.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class LanguagesManagerTest {

    /**
     * Captured when the test object is built, so restoreLocale can undo the manager's change to
     * Locale.getDefault() before later tests run.
     */
    private final Locale jvmLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(jvmLocale);
    }

    /**
     * The application's settings file allows English alone, the one language it has texts for: a
     * German device runs in English, and so does a Spanish one.
     */
    @Test
    public void appliesTheLanguagesOfTheSettingsFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanguagesManager manager = new LanguagesManager(context);
        final AtomicBoolean initialized = new AtomicBoolean();
        manager.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml",
                new LanguagesManager.LanguagesInitializationListener() {
                    @Override
                    public void onLanguagesInitialized() {
                        initialized.set(true);
                    }
                });
        // Polls for up to 30000 ms, idling the main looper on each pass so posted work can deliver
        // onLanguagesInitialized; fail ends the test when time runs out.
        long end = System.currentTimeMillis() + 30000;
        while (!initialized.get()) {
            if (System.currentTimeMillis() > end) {
                fail("not initialized");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("en", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());

        // Switches the device to Spanish and reapplies the language; English must still be chosen.
        RuntimeEnvironment.setQualifiers("es");
        manager.applyApprovedLanguage();
        assertEquals("en", context.getResources().getConfiguration().locale.getLanguage());
    }
}
