/*
 * Activity for reading one comic on screen. onCreate parses the comic's description from the
 * folder named by the intent, builds the player frame and applies the settings stored in the
 * "PlayerScreen" preferences. The options menu opens the pages view and toggles the mask and
 * keypad settings; each toggle is written to preferences and then pushed to the frame. Lifecycle
 * calls pause the frame and free its images, and Back leaves the pages view before it leaves the
 * activity.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralvavan.comics.ComicInfo;
import com.ralvavan.comics.ComicXmlHandler;
import com.ralvavan.utils.players.PlayerSettings;

import net.grupovox.cbo.R;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The screen comic player. Started with the comic's folder (extra "AvePath"); shows it in an
 * {@link AFPlayerMainFrame}, whose position the activity keeps across a rotation.
 */
public class PlayerScreenActivity extends Activity {

    /**
     * Item ids for the options menu; onPrepareOptionsMenu and onOptionsItemSelected find items by
     * them.
     */
    private static final int MENU_PAGES = 1;
    private static final int MENU_MASK = 2;
    private static final int MENU_KEYPAD = 3;

    private AFPlayerMainFrame mainFrame;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String avePath = getIntent().getStringExtra("AvePath");
        ComicInfo comic = loadComic(avePath);
        // A comic that can't be parsed ends the activity here, before mainFrame is made; that is
        // why the lifecycle methods below check mainFrame for null.
        if (comic == null) {
            Toast.makeText(this, R.string.playerscreen_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        preferences = getSharedPreferences("PlayerScreen", MODE_PRIVATE);
        mainFrame = new AFPlayerMainFrame(this);
        // The frame's state (page and scene) is saved and given back under this id.
        mainFrame.setId(R.id.playerscreen_main_frame);
        // The null page and scene let the frame choose its own starting point.
        mainFrame.setComic(comic, avePath, null, null);
        // Stored settings are applied before the frame is shown, so the first drawing already uses
        // them.
        mainFrame.onPlayerSettingsChanged(readSettings());
        setContentView(mainFrame);
        if (mainFrame.getCurrentComicTitle() != null) {
            setTitle(mainFrame.getCurrentComicTitle());
        }
    }

    /**
     * Reads comicInfo.proj, or else comicInfo.xml.
     *
     * @return null when neither can be read
     */
    static ComicInfo loadComic(String path) {
        // The .proj description takes precedence; comicInfo.xml is only read when there is no
        // .proj file, and neither one is checked for existence before parsing.
        File file = new File(path, "comicInfo.proj");
        if (!file.exists()) {
            file = new File(path, "comicInfo.xml");
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler reads local names, which only a namespace-aware parser gives.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            ComicXmlHandler handler = new ComicXmlHandler();
            reader.setContentHandler(handler);
            // Giving the file as a URI lets the parser open it and resolve any relative references
            // against it.
            reader.parse(new InputSource(file.toURI().toString()));
            return handler.getComicInfo();
        } catch (Exception e) {
            Log.e("PlayerScreenActivity", "parsing " + file + ": " + e);
            return null;
        }
    }

    private PlayerSettings readSettings() {
        // When nothing has been stored yet, the mask is on and the keypad is off.
        return new PlayerSettings(preferences.getBoolean("displayMask", true), preferences.getBoolean("keypad", false));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mainFrame != null) {
            // Lets the frame stop its work while the activity is not in front.
            mainFrame.pausePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        if (mainFrame != null) {
            // Frees the frame's images before the activity is torn down.
            mainFrame.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the page thumbnails to the player; only from the player does it
        // close the activity.
        if (mainFrame != null && mainFrame.isInPagesMode()) {
            mainFrame.showPlayer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_PAGES, 0, R.string.playerscreen_menu_pages);
        menu.add(0, MENU_MASK, 1, R.string.playerscreen_menu_mask).setCheckable(true);
        menu.add(0, MENU_KEYPAD, 2, R.string.playerscreen_menu_keypad).setCheckable(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checks are read from preferences each time the menu opens, so they always match what
        // was last stored.
        PlayerSettings settings = readSettings();
        menu.findItem(MENU_MASK).setChecked(settings.isDisplayMask());
        menu.findItem(MENU_KEYPAD).setChecked(settings.isKeypadActivated());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PlayerSettings settings = readSettings();
        switch (item.getItemId()) {
            case MENU_PAGES:
                // Opens the thumbnails with the page being read marked as current.
                mainFrame.showPages(mainFrame.getCurrentPageID());
                return true;
            case MENU_MASK:
                // Flips only the mask flag and keeps the keypad flag as stored.
                changeSettings(new PlayerSettings(!settings.isDisplayMask(), settings.isKeypadActivated()));
                return true;
            case MENU_KEYPAD:
                changeSettings(new PlayerSettings(settings.isDisplayMask(), !settings.isKeypadActivated()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeSettings(PlayerSettings settings) {
        // apply() writes asynchronously; the frame gets the new settings at once and does not wait
        // for the write.
        preferences.edit().putBoolean("displayMask", settings.isDisplayMask())
                .putBoolean("keypad", settings.isKeypadActivated()).apply();
        mainFrame.onPlayerSettingsChanged(settings);
    }
}
