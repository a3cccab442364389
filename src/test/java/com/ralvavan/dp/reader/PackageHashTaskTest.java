/*
 * Checks PackageHashTask on a small document folder built in a temporary directory. The expected
 * hash is computed on its own side, using MessageDigest for each file and the MD5 helper for the
 * outer hashes. check runs the task, waits for its background work, and then drains the main
 * looper so that the listener's single result is delivered. The same hash must pass with the right
 * salt and fail with another salt or after a file changes.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvavan.utils.crypto.MD5;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The reader's integrity check of a document folder: the MD5 of the package name, the salt and the
 * MD5 of the files' MD5s (in path order) must be the hash the kiosk gave.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageHashTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * BigInteger with signum 1 reads the digest as a positive number; %032x adds back the leading
     * zeros that BigInteger drops, so a digest starting with byte 0x0f gives "0f…" and not "f…".
     */
    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * task.get waits up to ten seconds for the background hashing; the listener result reaches the
     * main looper, so the looper must be idled before the list is read. Exactly one callback is
     * required.
     */
    private Boolean check(File dir, String salt, String hash) throws Exception {
        final List<Boolean> heard = new ArrayList<Boolean>();
        PackageHashTask task = new PackageHashTask(context, new PackageHashTask.HashCheckListener() {
            @Override
            public void onHashChecked(boolean checked) {
                heard.add(checked);
            }
        }, dir.getAbsolutePath(), salt, hash);
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void acceptsTheKiosksHashEvenAfterReadingAndRefusesAChangedFileOrAnotherSalt() throws Exception {
        File dir = folder.newFolder("issue");
        write(new File(dir, "documentInfo.xml"), "<document issueId=\"atlas-3\"/>");
        new File(dir, "images").mkdir();
        write(new File(dir, "images/cover.png"), "cover");
        // The files' MD5s are joined in path order: documentInfo.xml comes before
        // images/cover.png.
        String files = md5("<document issueId=\"atlas-3\"/>".getBytes("UTF-8")) + md5("cover".getBytes("UTF-8"));
        String hash = MD5.getHashString(context.getPackageName() + "zave-42" + MD5.getHashString(files));

        // what the reader writes in the folder doesn't count
        write(new File(dir, ".readerpersistence"), "{}");
        assertEquals(true, check(dir, "zave-42", hash));
        // Only the salt differs here, and the outer hash changes with it.
        assertEquals(false, check(dir, "zave-43", hash));

        // Changing the content changes this file's MD5 and so the whole hash.
        write(new File(dir, "images/cover.png"), "another cover");
        assertEquals(false, check(dir, "zave-42", hash));
    }
}
