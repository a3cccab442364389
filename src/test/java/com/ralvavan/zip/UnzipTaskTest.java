/*
 * Runs UnzipTask under Robolectric on real files in a temporary folder, with free external space
 * faked through ShadowStatFs before each run. The first test zips a nested entry and one whose
 * name climbs out with ../, then unpacks it into a sibling folder while collecting every progress
 * value. It expects both good files, a .nomedia marker, no escaped file, no issue42_tmp folder, a
 * deleted archive and a last progress of 100. The second test feeds a text file named .zip twice.
 * The failure should surface as UnzipFailedException with ample space and as
 * InsufficientSpaceException when space is short.
 */
package com.ralvavan.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.ralvavan.errors.InsufficientSpaceException;
import com.ralvavan.errors.UnzipFailedException;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.tasks.SimpleProgress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Free external storage, in 4 KB blocks. */
    private void setFreeBlocks(int blocks) {
        // All three counts get the same value, so the disk reads as wholly free. A later call
        // replaces the earlier one, which is how the space test shrinks the disk between its two
        // runs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    @Test
    public void unzipsAnIssueIntoItsFolderAndRefusesAnEntryLeavingIt() throws Exception {
        setFreeBlocks(100000);
        File issues = tmp.newFolder("issues");
        File zip = new File(issues, "issue42.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The third name points one level above the target, so written as named it would land in
        // issues beside the archive; the test checks that it does not.
        String[][] entries = {{"document.xml", "<doc/>"}, {"pages/1/page.xml", "<page n=\"1\"/>"}, {"../escaped.txt", "out"}};
        for (String[] entry : entries) {
            out.putNextEntry(new ZipEntry(entry[0]));
            out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        File target = new File(issues, "issue42");

        UnzipTask task = new UnzipTask(context, zip.getPath(), target.getPath(), true);
        final List<Integer> progress = new ArrayList<Integer>();
        GenericEvent<SimpleProgress> listener = new GenericEvent<SimpleProgress>() {
            @Override
            public void performed(Object sender, EventArgs<SimpleProgress> e) {
                progress.add(e.getValue1().getProgress());
            }
        };
        task.addWeakProgressListener(listener);
        task.process(null);

        assertEquals("<doc/>", new String(Files.readAllBytes(new File(target, "document.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals("<page n=\"1\"/>", new String(Files.readAllBytes(new File(target, "pages/1/page.xml").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, ".nomedia").exists());
        assertFalse(new File(issues, "escaped.txt").exists());
        assertFalse(new File(issues, "issue42_tmp").exists());
        assertFalse("the archive is deleted", zip.exists());
        // Only the last report is checked, so any number of earlier ones pass, but at least one is
        // needed or get(-1) throws IndexOutOfBoundsException.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void aFailedUnzipIsReportedAsLackOfSpaceOnlyWhenSpaceIsShort() throws Exception {
        File broken = tmp.newFile("broken.zip");
        // Nine bytes that are not a zip archive, so both unzip attempts must fail; only the way
        // the failure is reported differs between them.
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        String target = new File(tmp.getRoot(), "broken").getPath();

        setFreeBlocks(100000); // 400 MB
        try {
            new UnzipTask(context, broken.getPath(), target, false).process(null);
            fail();
        } catch (UnzipFailedException expected) {
        }

        setFreeBlocks(256); // 1 MB
        try {
            new UnzipTask(context, broken.getPath(), target, false).process(null);
            fail();
        } catch (InsufficientSpaceException expected) {
        }
    }
}
