/*
 * Records the reading state of a document in the shared ReaderPersistenceStore: the last article
 * and page, the page reached in each article, freehand draws and game highscores. Page changes
 * arrive through onGoToPageInArticle and object events through onObjectEvent, once the constructor
 * has registered the manager with the reader view. Everything except the per-article pages lives
 * in the section ending in "ReaderPersistance", where draws and highscores are JSON strings keyed
 * by layout or page path. The methods only change in-memory sections; nothing here calls save.
 */
package com.ralvavan.dp.reader.persistence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ralvavan.dp.reader.engine.EngineListenerRegistry;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Highscore;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class in charge of saving the "state" of the current document: last article and page read, draws and highscores.
 */
public class ReaderStateManager implements EngineListenerRegistry.GoToPageListener, EngineListenerRegistry.ObjectEventListener {
    private ReaderPersistenceStore persistence; // Persistence of the whole store
    /**
     * The store the page of each article goes to: the document's own.
     */
    private ReaderPersistenceStore articlePersistence;
    // Persistence for article it-self
    private ReaderView readerView;
    /**
     * Set by the first getInstance call; later calls return it and ignore their arguments until
     * reset or setInstance replaces it.
     */
    private static ReaderStateManager instance;

    private Context               context;
    private AVEDocument           document;

    /**
     * Both start as true and take the document's flags only when the view has a context and a
     * document is given.
     */
    private boolean               articleSessionSaved = true;
    private boolean               lastPageReadSaved   = true;

    /**
     * Last article and page reported by onGoToPageInArticle; onObjectEvent copies them into the
     * store.
     */
    private int                   articleIndex        = 0;
    private int                   pageIndex           = 0;

    private ReaderStateManager(ReaderView view, AVEDocument document2) {
        this.readerView = view;
        // view must not be null, since its context is read before any check.
        this.context = view.getContext();
        // The shared store may still have no path, in which case nothing recorded through it
        // reaches disk.
        this.persistence = ReaderPersistenceStore.getInstance(context);
        this.articlePersistence = this.persistence;

        if (context != null) {
            // Listeners are registered only when a context exists; without one the manager
            // receives no page or object events.
            this.readerView.getGlobalListener().addGoToPageListener(this);
            this.readerView.getGlobalListener().addObjectEventListener(this);
            this.document = document2;
            if(this.document != null) {
                this.articleSessionSaved = document.isArticleSessionSaved();
                
                this.lastPageReadSaved = document.isLastPageReadSaved();
            }
        }
    }

    public static ReaderStateManager getInstance(ReaderView reader, AVEDocument document2) {
        if (instance == null) {
            instance = new ReaderStateManager(reader, document2);
        }
        return instance;
    }

    public static ReaderStateManager getCurrent() {
        return instance;
    }

    /**
     * Puts the state manager given (null for none) in place of the current one, which it returns.
     */
    public static ReaderStateManager setInstance(ReaderStateManager stateManager) {
        ReaderStateManager previous = instance;
        instance = stateManager;
        return previous;
    }

    /**
     * Remembers the current article and page, and stores the page of the article if article sessions are saved.
     * 
     * @param articleIndex
     * @param pageIndex
     */
    private void saveArticlePage(int articleIndex, int pageIndex) {
        this.articleIndex = articleIndex;
        this.pageIndex = pageIndex;
        // The in-memory indexes above are updated even when article sessions are not saved.
        if (articleSessionSaved) {
            // For example, article 3 at page 5 writes pageIndex "5" into the section ending in
            // "article-3" and keeps any other entries of that section.
            Map<String, String> map = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance.article-" + articleIndex);
            if (map == null) {
                map = new HashMap<String, String>();
            }
            map.put("pageIndex", String.valueOf(pageIndex));

            // Reads from persistence but writes to articlePersistence; the constructor points both
            // at the same store.
            articlePersistence.putSection("com.ralvavan.dp.reader.persistance.ReaderPersistance.article-" + articleIndex, map);
        }
    }

    public void setQuickActionButtons(boolean show) {
        Map<String, String> map = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (map == null) {
            map = new HashMap<String, String>();
        }
        map.put("QuickActionButtons", Boolean.toString(show));

        // Needed when the map was just created; for an existing section it stores the same map
        // again.
        persistence.putSection("com.ralvavan.dp.reader.persistance.ReaderPersistance", map);

    }

    /**
     * @return the saved quick action buttons setting, false if none was saved.
     */
    public boolean isQuickActionButtonsEnabled() {
        Map<String, String> map = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");

        if (map != null && map.containsKey("QuickActionButtons")) {
            try {
                return Boolean.parseBoolean(map.get("QuickActionButtons"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the page index (relative to article) of the article.
     * 
     * 
     * @param articleIndex
     *            Index of article related to this pageIndex
     * @return page of article
     */
    public int getArticlePageIndex(int articleIndex) {
        // Returns 0 when the article has no saved page or the stored text is not an integer.
        return articlePersistence.getValue("com.ralvavan.dp.reader.persistance.ReaderPersistance.article-" + articleIndex, "pageIndex", 0);
    }

    /**
     * Return the article index for last page activated
     */
    public int getArticleIndex() {
        // Returns 0 when nothing is stored or the text is not an integer; getPageIndex reads its
        // value the same way.
        int result = 0;
        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (section != null && section.containsKey("articleIndex")) {
            try {
                result = Integer.parseInt(section.get("articleIndex"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Return the page index for the last page activated
     * 
     * @return `page`
     */
    public int getPageIndex() {
        int result = 0;
        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (section != null && section.containsKey("pageIndex")) {
            try {
                result = Integer.parseInt(section.get("pageIndex"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onGoToPageInArticle(LayoutContainer layoutContainer, int articleIndex, int pageIndex) {
        // Called by the reader view's listener registry on each page change.
        saveArticlePage(articleIndex, pageIndex);
    }

    @Override
    public void onObjectEvent(Object object) {
        // Any object event, whatever its object, records the last page; for example, after a move
        // to article 2, page 4, the section gets articleIndex "2" and pageIndex "4".
        if (lastPageReadSaved) {
            Map<String, String> map = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
            if (map == null) {
                map = new HashMap<String, String>();
            }
            map.put("articleIndex", String.valueOf(articleIndex));
            map.put("pageIndex", String.valueOf(pageIndex));
            persistence.putSection("com.ralvavan.dp.reader.persistance.ReaderPersistance", map);
        }

    }

    /**
     * Gets a map linking the overlay index to the draw path
     * 
     * @param layoutPath
     * @return {overlay: path}
     */

    @SuppressLint("UseSparseArrays")
    public Map<Integer, String> getOverlayDraws(String layoutPath) {
        HashMap<Integer, String> res = new HashMap<Integer, String>();
        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (section != null) {
            // Draws holds a JSON object that maps each layout path to an array of {overlay, path}
            // objects, as written by saveDraw.
            String drawStr = section.get("Draws");
            if (drawStr != null && drawStr.length() > 0) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject drawings = (JsonObject) parser.parse(drawStr);
                    JsonArray layoutDraws = drawings.getAsJsonArray(layoutPath);
                    // getAsJsonArray returns null when the layout has no entry, which leaves the
                    // map empty.
                    if (layoutDraws != null && layoutDraws.iterator() != null) {
                        // For example, [{"overlay":1,"path":"/d/a.png"}] gives {1: "/d/a.png"}; a
                        // repeated overlay keeps the last path, and a failure partway through
                        // keeps the entries read so far.
                        for (JsonElement element : layoutDraws) {
                            res.put(((JsonObject) element).get("overlay").getAsInt(), ((JsonObject) element).get("path").getAsString());
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("Persistance", "Couldn't parse the draws for " + layoutPath);
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Any I/O failure is thrown to the caller.
     */
    public static void writeBitmap(File file, Bitmap bitmap) throws Exception {
        // The .nomedia file is created only when the parent directory had to be made.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
            // keeps the media scanner from showing these drawings in the gallery
            new File(file.getParentFile(), ".nomedia").createNewFile();
        }
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.close();
    }

    /**
     * Deletes all draws for layoutPath
     * 
     * @param layoutPath
     */
    public void deleteDraws(String layoutPath) {
        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        // A section created here is put back into the store only if it already held draws for this
        // layout.
        if (section == null)
            section = new HashMap<String, String>();

        String savedDrawings = section.get("Draws");
        try {
            JsonParser parser = new JsonParser();

            JsonObject drawingsJson = null;
            if (savedDrawings != null && savedDrawings.length() > 0) {
                drawingsJson = (JsonObject) parser.parse(savedDrawings);
            }
            if (drawingsJson != null) {
                JsonArray layoutDraws = drawingsJson.getAsJsonArray(layoutPath);
                if (layoutDraws != null) {
                    Iterator<JsonElement> iterator = layoutDraws.iterator();
                    while (iterator.hasNext()) {
                        JsonObject draw = (JsonObject) iterator.next();
                        File file = new File(draw.getAsJsonPrimitive("path").getAsString());
                        // Each draw's image file is deleted before its entry is dropped.
                        file.delete();
                        iterator.remove();
                    }
                    // The layout key stays in the object, now holding an empty array.
                    drawingsJson.remove(layoutPath);
                    drawingsJson.add(layoutPath, layoutDraws);

                    Gson gson = new Gson();
                    section.put("Draws", gson.toJson(drawingsJson));
                    persistence.putSection("com.ralvavan.dp.reader.persistance.ReaderPersistance", section);
                }
            }
        }
        catch (Exception e) {
            Log.e("Persistance", "Couldn't save draws for " + layoutPath);
            e.printStackTrace();
        }
    }

    /**
     * Saves the current overlay.. Deletes draw if already exists for this overlay
     * 
     * @param layoutPath
     * @param overlay
     *            the index of the current overlay
     * @param bitmap the draw, or null to write it later to the path returned (writeBitmap)
     * @return the path of the saved draw, or null if it could not be saved
     */
    public String saveDraw(String layoutPath, int overlay, Bitmap bitmap) {

        // The file is picked before the section is read, so a file is chosen even when the save
        // later fails.
        File file = LEDraw.nextDrawingFile(new File(persistence.getPersistenceDirectory()));

        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (section == null)
            section = new HashMap<String, String>();

        String savedDrawings = section.get("Draws");
        try {
            JsonParser parser = new JsonParser();

            JsonObject drawingsJson = null;
            if (savedDrawings != null && savedDrawings.length() > 0) {
                drawingsJson = (JsonObject) parser.parse(savedDrawings);
            }

            JsonArray layoutDraws;
            if (drawingsJson == null) {
                drawingsJson = new JsonObject();
                layoutDraws = new JsonArray();
                drawingsJson.add(layoutPath, layoutDraws);
            }
            else {
                // A layout without an entry gets a new array, which is attached to the object
                // further down.
                layoutDraws = drawingsJson.getAsJsonArray(layoutPath);
                if (layoutDraws == null) {
                    layoutDraws = new JsonArray();
                }
            }
            Iterator<JsonElement> iterator = layoutDraws.iterator();
            while (iterator.hasNext()) {
                JsonObject draw = (JsonObject) iterator.next();
                // Replaces any earlier draw for the same overlay: with overlays 1 and 2 saved,
                // saving overlay 2 again deletes the old image for 2 and leaves [1, new 2].
                if (draw.getAsJsonPrimitive("overlay").getAsInt() == overlay) {
                    File file2 = new File(draw.getAsJsonPrimitive("path").getAsString());
                    file2.delete();
                    iterator.remove();
                }
            }
            JsonObject json = new JsonObject();
            json.addProperty("overlay", overlay);
            json.addProperty("path", file.getAbsolutePath());
            layoutDraws.add(json);

            // Removing and re-adding attaches a newly created array and moves the layout key to
            // the end of the object.
            drawingsJson.remove(layoutPath);
            drawingsJson.add(layoutPath, layoutDraws);

            Gson gson = new Gson();
            section.put("Draws", gson.toJson(drawingsJson));
            // The entry is stored before the bitmap is written, so if writeBitmap throws, the
            // entry stays and null is returned.
            persistence.putSection("com.ralvavan.dp.reader.persistance.ReaderPersistance", section);

            if (bitmap != null) {
                writeBitmap(file, bitmap);
            }

            // With a null bitmap, the caller writes the image itself to this path through
            // writeBitmap.
            return file.getAbsolutePath();
        }
        catch (Exception e) {
            Log.e("Persistance", "Couldn't save draws for " + layoutPath);
            e.printStackTrace();
        }
        return null;
    }

    public List<Highscore> getHighscores(String pagePath) {
        List<Highscore> articleHighscores = new ArrayList<Highscore>();

        // Returns an empty list when nothing is stored or the Highscores text cannot be read.
        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (section != null) {
            String highscoresStr = section.get("Highscores");
            if (highscoresStr != null && highscoresStr.length() > 0) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject highscores = (JsonObject) parser.parse(highscoresStr);
                    // Scores come back in the order they were saved.
                    for (JsonElement element : highscores.getAsJsonArray(pagePath)) {
                        String name = ((JsonObject) element).get("name").getAsString();
                        int score = ((JsonObject) element).get("score").getAsInt();
                        articleHighscores.add(new Highscore(name, score));
                    }
                }
                catch (Exception e) {
                    Log.e("Persistance", "Couldn't parse the highscores for game " + pagePath);
                    e.printStackTrace();
                }
            }
        }
        return articleHighscores;
    }

    /**
     * Saves a highscore for the game at pagePath
     * 
     * @param pagePath
     * @param highscore
     *            the highscore to add
     */

    public void saveHighscore(String pagePath, Highscore highscore) {
        Map<String, String> section = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance");
        if (section == null)
            section = new HashMap<String, String>();

        String highscores = section.get("Highscores");
        try {
            JsonParser parser = new JsonParser();

            JsonObject highscoresJson = null;
            if (highscores != null && highscores.length() > 0) {
                highscoresJson = (JsonObject) parser.parse(highscores);
            }

            JsonArray gameHighscores;
            if (highscoresJson == null) {
                highscoresJson = new JsonObject();
                gameHighscores = new JsonArray();
                highscoresJson.add(pagePath, gameHighscores);
            }
            else {
                gameHighscores = highscoresJson.getAsJsonArray(pagePath);
                if (gameHighscores == null) {
                    gameHighscores = new JsonArray();
                }
            }

            // The score is appended at the end, with no sorting, no limit and no check for
            // duplicates.
            gameHighscores.add(highscore.toJson());

            highscoresJson.remove(pagePath);
            // Re-adding attaches the array created above for a page seen for the first time.
            highscoresJson.add(pagePath, gameHighscores);

            Gson gson = new Gson();
            section.put("Highscores", gson.toJson(highscoresJson));
            persistence.putSection("com.ralvavan.dp.reader.persistance.ReaderPersistance", section);
        }
        catch (Exception e) {
            Log.e("Persistance", "Couldn't save the highscores for game " + pagePath);
            e.printStackTrace();
        }
    }

    /**
     * Drops the current instance.
     */
    public static void reset() {
        // Nothing is saved here; the next getInstance builds a new manager from its arguments.
        instance = null;
    }

}
