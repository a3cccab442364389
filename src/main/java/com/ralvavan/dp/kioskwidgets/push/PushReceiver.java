/*
 * Handles each push handed to it. If the push has a message, it posts a notification of that
 * message. For new content, when downloads in background are allowed in its own preferences, it
 * fetches the issue and its source through KioskKitController and downloads the package through
 * ZaveDownloadManager. Progress, completion and failure share one notification per zave id,
 * updated in place, and their texts and icons come from the TaskInfo that the static
 * sTaskInfoFactory builds for the issue. The static NOTIFICATION_ fields are read each time a
 * message notification is built.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * Handles the pushes while the device is subscribed (see PushReceiverCreator): a push's message
 * is notified, opening the application's launcher activity, and the new issue a push tells of is
 * downloaded when the user allowed downloads in background, with notifications of its progress
 * and end made of {@link #sTaskInfoFactory}'s TaskInfo.
 */
public class PushReceiver implements PushNotificationListener {

    /**
     * True to name the zave of an issue downloaded on a push by the issue's id, as older versions
     * did; false to name it by its source's id, as the kiosk's issues are.
     */
    public static boolean USE_LEGACY_ZAVE_ID = true;

    /**
     * When this is null the download on a push still runs, but it posts no notification at all.
     */
    public static TaskInfoPushFactory sTaskInfoFactory;

    public static String NOTIFICATION_APP_NAME;
    public static Class<? extends Activity> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS;
    public static int NOTIFICATION_ICON;
    public static int NOTIFICATION_ICON_SMALL;

    /**
     * The allowance for background downloads is stored in this file of its own. It reads as false
     * until it is set.
     */
    private static final String PREFERENCES_NAME = "KioskWidgetPushReceiverSharedPrefs";
    private static final String PREFERENCE_DOWNLOAD_IN_BACKGROUND = "isDownloadInBackgroundAllowed";
    /**
     * A single channel, created on first use on Android 8 and later, carries every notification
     * this class posts.
     */
    private static final String CHANNEL_ID = "push";

    private final Context _context;

    public PushReceiver(Context context) {
        _context = context.getApplicationContext();
    }

    public static boolean isDownloadInBackgroundAllowed(Context context) {
        // Stays false until allowDownloadInBackground has stored true.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(PREFERENCE_DOWNLOAD_IN_BACKGROUND, false);
    }

    public static void allowDownloadInBackground(Context context, boolean allowed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFERENCE_DOWNLOAD_IN_BACKGROUND, allowed);
        // commit writes synchronously, so the choice is on disk before this method returns.
        editor.commit();
    }

    @Override
    public void onPushNotificationReceived(PushData pushData) {
        // A push with no message posts nothing here but can still start a download below.
        if (!TextUtils.isEmpty(pushData.getMessage())) {
            Intent launcher = null;
            if (NOTIFICATION_ACTIVITY_LAUNCHER_CLASS != null) {
                launcher = new Intent(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
                // If the launcher activity is already in the task, the activities above it are
                // closed instead of another copy being stacked.
                launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // The message's hash is both the request code and the notification id. A repeated
            // identical message therefore replaces its notification and pending intent instead of
            // adding new ones.
            Notification.Builder builder = newBuilder(NOTIFICATION_ICON, NOTIFICATION_ICON_SMALL,
                    NOTIFICATION_APP_NAME, pushData.getMessage(), launcher, pushData.getMessage().hashCode());
            builder.setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), NOTIFICATION_ICON));
            builder.setAutoCancel(true);
            notify(pushData.getMessage().hashCode(), builder);
        }

        // All three conditions must hold: new content, a non-empty issue id and the stored
        // allowance. The message notification above is posted either way.
        if (pushData.isNewContent() && !TextUtils.isEmpty(pushData.getIssueId()) && isDownloadInBackgroundAllowed(_context)) {
            downloadIssue(pushData.getIssueId(), pushData.getTitleId());
        }
    }

    /**
     * Caches the issue and asks its source, then downloads it.
     */
    private void downloadIssue(final String issueId, String titleId) {
        final KioskKitController controller = KioskKitController.getInstance(_context);
        // Two requests run in sequence. The second, for the issue's source with its zave parts,
        // starts only inside the first callback, and only when the first returned no error and an
        // issue.
        controller.requestIssueAndSource(issueId, titleId, new KioskKitIssueAndSourceListener() {
            @Override
            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error) {
                if (error.getType() != ConnectionError.ConnectionErrorType.NoError || issue == null) {
                    return;
                }
                // Built from the retrieved issue, so the factory receives the kiosk form of it
                // with its sources.
                final IssueKiosk issueKiosk = new IssueKiosk(_context, issue);
                // The sourceInfo of the first answer is not used; the package's URL, source id and
                // parts come from this second request.
                controller.requestSourceForIssue(issueId, null, new SourceIssueListener() {
                    @Override
                    public void onIssueSourceFinished(String id, String url, String sourceId, String kind,
                            ConnectionError error, List<ZavePart> zaveParts) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Example: with USE_LEGACY_ZAVE_ID true, issue "42" downloads into
                            // zave "42" whatever its source's id is. An error in this request
                            // drops the download without any notification.
                            download(issueKiosk, USE_LEGACY_ZAVE_ID ? issueId : sourceId, url, zaveParts);
                        }
                    }
                });
            }
        });
    }

    private void download(IssueKiosk issueKiosk, String zaveId, String url, List<ZavePart> parts) {
        // The TaskInfo is requested once per download and shared by every callback below; null
        // means no notifications for this download.
        final TaskInfo taskInfo = sTaskInfoFactory != null ? sTaskInfoFactory.getTaskInfo(issueKiosk, _context) : null;
        // Naming the notification by the zave id's hash lets progress, success and failure replace
        // one another in a single notification.
        final int notificationId = zaveId.hashCode();
        if (taskInfo != null) {
            // Posts 0% at once, before the manager reports any progress.
            notifyProgress(taskInfo, notificationId, 0);
        }
        ZaveDownloadManager.getInstance(_context).download(zaveId, url, parts, new ZaveDownloadManager.ZaveDownloadListener() {
            @Override
            public void onZaveDownloadProgress(String zaveId, int globalProgress, int firstPartProgress) {
                if (taskInfo != null) {
                    notifyProgress(taskInfo, notificationId, globalProgress);
                }
            }

            @Override
            public void onZaveDownloadCompleted(String zaveId, String path) {
                if (taskInfo != null) {
                    // Reuses notificationId, so this replaces the ongoing progress notification.
                    // Because it is built without setOngoing, the user can dismiss it.
                    Notification.Builder builder = newBuilder(taskInfo.getIcon(), taskInfo.getSmallIcon(),
                            taskInfo.getSuccessTitle(), taskInfo.getSuccessText(), taskInfo.getSuccessIntent(), notificationId);
                    // Falls back to the general large icon when the TaskInfo has no success icon.
                    builder.setLargeIcon(taskInfo.getSuccessLargeIcon() != null ? taskInfo.getSuccessLargeIcon() : taskInfo.getLargeIcon());
                    builder.setTicker(taskInfo.getSuccessTickerTitle());
                    builder.setSubText(taskInfo.getSuccessTickerText());
                    if (taskInfo.getSuccessSound() != null) {
                        builder.setSound(taskInfo.getSuccessSound());
                    }
                    builder.setAutoCancel(true);
                    // The qualifier is needed: inside the listener a bare notify would be looked
                    // up on the anonymous class, which has Object's notify, and the call would not
                    // compile.
                    PushReceiver.this.notify(notificationId, builder);
                }
            }

            @Override
            public void onZaveDownloadFailed(String zaveId, Exception error) {
                if (taskInfo != null) {
                    // a cancelled download fails with an InterruptedException
                    boolean cancelled = error instanceof InterruptedException;
                    // A cancel gets its own title, text and tap intent. Any other failure gets the
                    // exception texts and no tap action.
                    Notification.Builder builder = newBuilder(taskInfo.getIcon(), taskInfo.getSmallIcon(),
                            cancelled ? taskInfo.getCancelTitle() : taskInfo.getExceptionTitle(),
                            cancelled ? taskInfo.getCancelText() : taskInfo.getExceptionText(),
                            cancelled ? taskInfo.getCancelIntent() : null, notificationId);
                    builder.setLargeIcon(taskInfo.getLargeIcon());
                    builder.setAutoCancel(true);
                    PushReceiver.this.notify(notificationId, builder);
                }
            }
        });
    }

    private void notifyProgress(TaskInfo taskInfo, int notificationId, int progress) {
        Notification.Builder builder = newBuilder(taskInfo.getIcon(), taskInfo.getSmallIcon(),
                taskInfo.getProgressingTitle(), taskInfo.getProgressingText(), taskInfo.getProgressingIntent(), notificationId);
        builder.setLargeIcon(taskInfo.getLargeIcon());
        // A maximum of 100 matches the manager's 0 to 100 progress. The bar is determinate, so it
        // shows the actual value.
        builder.setProgress(100, progress, false);
        // Ongoing stops the user from swiping the notification away while the download runs.
        builder.setOngoing(true);
        // Only the first post alerts; later progress updates refresh the same notification
        // silently.
        builder.setOnlyAlertOnce(true);
        notify(notificationId, builder);
    }

    /**
     * @param icon   the icon before Android 5, the small one after
     * @param intent the activity a tap opens, or null
     */
    @SuppressWarnings("deprecation")
    private Notification.Builder newBuilder(int icon, int smallIcon, String title, String text, Intent intent, int requestCode) {
        Notification.Builder builder;
        // From Android 8 a notification needs a channel to show. The channel is created once and
        // only looked up afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                // The channel takes NOTIFICATION_APP_NAME as it is on first creation; later
                // changes to that field do not rename it, because this branch runs only while the
                // channel is missing.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, NOTIFICATION_APP_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(_context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(_context);
        }
        // From Android 5 the status bar icon is smallIcon; on older versions it is icon.
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? smallIcon : icon)
                .setContentTitle(title)
                .setContentText(text);
        if (intent != null) {
            // FLAG_UPDATE_CURRENT puts this intent's extras into an existing pending intent with
            // the same request code. FLAG_IMMUTABLE stops the pending intent's receiver from
            // changing it.
            builder.setContentIntent(PendingIntent.getActivity(_context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private void notify(int notificationId, Notification.Builder builder) {
        ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
    }
}
