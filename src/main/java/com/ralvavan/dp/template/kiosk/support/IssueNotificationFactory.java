/*
 * Builds the TaskInfo describing an issue task's notifications. The large icon is the issue's
 * locally stored cover, scaled to a 64 dp wide thumbnail, or the notification drawable when no
 * cover bitmap is obtained. The TaskInfo also carries texts and intents for the progressing,
 * success, cancel and exception states. Progressing and success both open LauncherActivity with
 * "extra_tab" set to 71, while cancel and exception share the failure text.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageSDCache;
import com.ralvavan.utils.widgets.AsyncImageView;

import net.grupovox.cbo.R;

public class IssueNotificationFactory extends TaskInfoPushFactory{
    @Override
    public TaskInfo getTaskInfo(IssueKiosk issueKiosk, Context context) {
        TaskInfo taskInfo = new TaskInfo();

        // The cover id comes from CoverManager for this issue; it is passed again with the cover
        // URL to build the bitmap identifier, whose cache file name locates the cover file.
        String coverId = CoverManager.getInstance(context).getAvailableCoverId(issueKiosk.getId());

        Bitmap largeIcon =
            BitmapUtils.decodeDecryptBitmapFromFileOrAsset(
                context,
                KioskConstants.buildCoverFilePath(
                    context, ImageSDCache.getFileNameFromUrl(AsyncImageView.getBitmapIdentifier(CoverManager.getInstance(context).getCoverURL(coverId), coverId, null))));

        largeIcon = scaleToThumbnail(context, largeIcon);

        // When no cover bitmap was obtained, the notification drawable is decoded and used as the
        // large icon instead.
        taskInfo.setImages(R.drawable.ic_notifications,
                           largeIcon == null
                           ? BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notifications)
                           : largeIcon,
                           null,
                           R.drawable.ic_notifications_small);

        Intent persistentIntent = new Intent(context, LauncherActivity.class);
        // CLEAR_TOP closes any activities above an existing LauncherActivity in the task rather
        // than stacking a new one on top of them.
        persistentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        persistentIntent.putExtra("extra_tab", 71);

        taskInfo.setProgressing(context.getString(R.string.afdptek_notif_persistent_title), issueKiosk.getName(), persistentIntent);

        Intent successIntent = new Intent(context, LauncherActivity.class);
        successIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        successIntent.putExtra("extra_tab", 71);

        taskInfo.setSuccess(issueKiosk.getName(), context.getString(R.string.afdptek_notif_success_txt), successIntent, null, issueKiosk.getName(), context.getString(R.string.afdptek_public_app_name));

        taskInfo.setCancel(issueKiosk.getName(), context.getString(R.string.afdptek_notif_failed_txt), null);

        taskInfo.setException(issueKiosk.getName(), context.getString(R.string.afdptek_notif_failed_txt));

        return taskInfo;
    }

    /**
     * Returns null for a null input. Otherwise the width becomes 64 dp in pixels and the height
     * keeps the aspect ratio: 300x400 at a density where 64 dp is 128 px gives 128*400/300 = 170
     * after integer division. Multiplying before dividing keeps that precision.
     */
    private static Bitmap scaleToThumbnail(Context context, Bitmap bitmap) {
        Bitmap resizedBitmap = null;
        if (bitmap == null) return resizedBitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int dpSize = 64;
        int newWidth = Pixels.convertDipsToPixels(context, dpSize);
        int newHeight = (newWidth * height) / width;

        resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        return resizedBitmap;
    }

}
