/*
 * Tests ZaveDownloadManager on a zave made of several zip parts served by a local JDK HttpServer.
 * A full download must unzip every part into one folder named after the zave id, report progress
 * and remove the part zips. A missing part must fail the whole download and leave nothing behind.
 * setUp starts the server, registers free space for external storage, starts TasksManagerService
 * and sends destinations into the temporary folder. The listener records each callback as a
 * string, and idleUntilEvent polls those strings.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ralvavan.tasks.TasksManagerService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZaveDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Synchronized because callbacks may arrive off the test thread; iterating over it still needs
     * a lock on the list, as idleUntilEvent takes.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final ZaveDownloadManager.ZaveDownloadListener listener = new ZaveDownloadManager.ZaveDownloadListener() {
        @Override
        public void onZaveDownloadProgress(String zaveId, int globalProgress, int firstPartProgress) {
            events.add("progress " + globalProgress + " " + firstPartProgress);
        }

        @Override
        public void onZaveDownloadCompleted(String zaveId, String path) {
            events.add("completed " + zaveId);
        }

        @Override
        public void onZaveDownloadFailed(String zaveId, Exception error) {
            events.add("failed " + zaveId);
        }
    };

    /**
     * Builds in memory a zip with one entry holding the given text in UTF-8.
     */
    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
        out.close();
        return bytes.toByteArray();
    }

    /** Serves /first.zip and /second.zip, and 404 for anything else. */
    @Before
    public void setUp() throws IOException {
        final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/first.zip", zip("issue.xml", "<issue/>"));
        // The nested entry path checks that folders inside a part are created when it is unzipped.
        files.put("/second.zip", zip("pages/page-2.html", "<p>2</p>"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 sends no body, which is what the 404 for an unknown path needs.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Gives external storage 100000 blocks, all free and available, so any space check sees
        // plenty of room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Robolectric.buildService(TasksManagerService.class).create().startCommand(0, 1);
        final File issues = tmp.getRoot();
        // The manager is a singleton, so this builder stays set for later tests; each zave lands
        // at the temporary folder plus its id.
        ZaveDownloadManager.getInstance(context).setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder() {
            @Override
            public String buildPathFromId(Context context, String zaveId) {
                return new File(issues, zaveId).getPath();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idleUntilEvent(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Holds the list's lock while iterating, since a callback may add to it at the same
            // moment.
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
        // Fails after 30 seconds and lists every event seen, to show how far the download got.
        throw new AssertionError("no " + prefix + " in " + events);
    }

    @Test
    public void downloadsTheMultiPartZaveAndUnzipsEveryPartIntoItsFolder() throws Exception {
        ZaveDownloadManager manager = ZaveDownloadManager.getInstance(context);
        List<ZavePart> parts = Arrays.asList(new ZavePart(base + "/first.zip", "h1", null), new ZavePart(base + "/second.zip", "h2", null));
        // The second argument is the first part's URL here, and null in the failing test.
        manager.download("zave1", base + "/first.zip", parts, listener);
        // Already true when download returns, so the download is registered before its work runs.
        assertTrue(manager.isDownloading("zave1"));
        idleUntilEvent("completed");

        File folder = new File(tmp.getRoot(), "zave1");
        assertEquals("<issue/>", new String(Files.readAllBytes(new File(folder, "issue.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals("<p>2</p>", new String(Files.readAllBytes(new File(folder, "pages/page-2.html").toPath()), StandardCharsets.UTF_8));
        // Each part is saved as "<zaveId>_part<index>.zip" beside the folder, and none of these
        // may remain after unzipping.
        assertFalse("the parts' zips are removed", new File(tmp.getRoot(), "zave1_part0.zip").exists());
        // With two parts, finishing the first gives global 50 and first part 100; finishing both
        // gives 100 and 100.
        assertTrue(events.contains("progress 50 100"));
        assertTrue(events.contains("progress 100 100"));
        assertFalse(manager.isDownloading("zave1"));

        // deleteZave reports true and removes the whole unzipped folder.
        assertTrue(manager.deleteZave("zave1"));
        assertFalse(folder.exists());
    }

    @Test
    public void aMissingPartFailsTheDownloadAndLeavesNothing() throws Exception {
        ZaveDownloadManager manager = ZaveDownloadManager.getInstance(context);
        // /gone.zip is not served, so the second part gets a 404 even though the first part
        // downloads fine.
        List<ZavePart> parts = Arrays.asList(new ZavePart(base + "/first.zip", "h1", null), new ZavePart(base + "/gone.zip", "h2", null));
        manager.download("zave2", null, parts, listener);
        idleUntilEvent("failed");

        assertFalse(events.contains("completed zave2"));
        assertFalse(manager.isDownloading("zave2"));
        // Nothing is left, not even the folder the first part would have been unzipped into.
        assertFalse(new File(tmp.getRoot(), "zave2").exists());
    }
}
