/*
 * Checks the background download that PushReceiver starts for a new-content push. A tasks service
 * is started, storage stats are faked so there is room, downloaded issues are placed under a
 * temporary folder, and the catalogue is synced with weekly-1 bought. A factory supplies the
 * TaskInfo whose success text marks the finished download among the notifications. The test waits
 * for that text and then checks the downloaded content source. The receiver statics changed here
 * are set back to true and null after each test.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest extends KioskServerTestCase {

    @After
    public void resetReceiver() {
        // These statics belong to every PushReceiver, so they are restored for the tests that
        // follow.
        PushReceiver.USE_LEGACY_ZAVE_ID = true;
        PushReceiver.sTaskInfoFactory = null;
    }

    /**
     * With downloads in background allowed, a push of new content downloads the issue under its
     * source's id, and notifies its end with the factory's TaskInfo.
     */
    @Test
    public void downloadsTheNewIssueOfAPush() {
        // Reports 100000 blocks total, free and available for external storage, so storage appears
        // to have room for the download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Robolectric.buildService(TasksManagerService.class).create().startCommand(0, 1);
        final File issues = new File(folder.getRoot(), "issues");
        // Each download id becomes a folder under issues, so the final check can find issue.xml at
        // issues/<source id>/issue.xml.
        ZaveDownloadManager.getInstance(context).setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder() {
            @Override
            public String buildPathFromId(Context context, String zaveId) {
                return new File(issues, zaveId).getPath();
            }
        });
        syncCatalogue();
        buy("weekly-1");

        final AtomicReference<IssueKiosk> notified = new AtomicReference<IssueKiosk>();
        // Turns off the legacy id so the download folder is named by the source's id, which the
        // file check at the end relies on.
        PushReceiver.USE_LEGACY_ZAVE_ID = false;
        PushReceiver.sTaskInfoFactory = new TaskInfoPushFactory() {
            @Override
            public TaskInfo getTaskInfo(IssueKiosk issueKiosk, Context context) {
                notified.set(issueKiosk);
                TaskInfo taskInfo = new TaskInfo();
                taskInfo.setImages(android.R.drawable.stat_sys_download, null, null, android.R.drawable.stat_sys_download);
                taskInfo.setProgressing("Downloading", issueKiosk.getName(), null);
                taskInfo.setSuccess(issueKiosk.getName(), "Ready to read", null, null, issueKiosk.getName(), "Kiosk");
                taskInfo.setException(issueKiosk.getName(), "Failed");
                return taskInfo;
            }
        };
        PushReceiver.allowDownloadInBackground(context, true);
        PushData pushData = new PushData();
        pushData.setNewContent(true);
        pushData.setIssueId("weekly-1");
        pushData.setTitleId("weekly");
        new PushReceiver(context).onPushNotificationReceived(pushData);

        final NotificationManager notifications = (NotificationManager) context.getSystemService(NotificationManager.class);
        // Waits until some notification shows the success text, which means the download task has
        // finished.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                    if ("Ready to read".equals(shadowOf(notification).getContentText())) {
                        return true;
                    }
                }
                return false;
            }
        });
        IssueKiosk issue = notified.get();
        assertEquals(controller.getIssue("weekly-1").getName(), issue.getName());
        SourceKiosk content = IssueController.getBestSource(context, issue, SourceInfo.SourceType.CONTENT);
        // Only the full content was fetched: no preview source is found for the issue.
        assertNull(IssueController.getBestSource(context, issue, SourceInfo.SourceType.PREVIEW));
        assertTrue(content.isDownloaded());
        assertTrue(content.isReadable());
        assertTrue(new File(issues, content.getId() + "/issue.xml").isFile());
    }
}
