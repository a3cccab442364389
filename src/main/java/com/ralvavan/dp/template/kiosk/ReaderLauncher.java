/*
 * Opens an issue in the reader. startReader turns the caller's extras map into reader models
 * through the read* helpers, then puts them into a ReaderFactory with the stored checksum, zave id
 * and feature options. It locks touch input and starts the factory. The factory's listener either
 * launches the resulting intent, redirecting the stock reader activity to ReaderPrivateActivity
 * and unlocking touch after a delay, or unlocks at once and shows an error dialog. Each read*
 * helper returns null when extras is null, empty or lacks the keys it looks for.
 */
package com.ralvavan.dp.template.kiosk;

import android.app.Activity;
import android.content.Intent;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.TincanData;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.template.kiosk.manager.AnnotationSyncController;
import com.ralvavan.dp.template.kiosk.manager.CoverflowPreferences;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.Map;

import net.grupovox.cbo.R;

public class ReaderLauncher {

    public static void startReader(final Activity activity, IssueKiosk issueKiosk, String sourceId, String zaveId, String readerName,
                            Map<String, Object> extras) {

        String coverId = issueKiosk.getId();
        // The checksum stored for this cover id travels with the id as the reader's integrity
        // info.
        String checksum = CoverflowPreferences.getPreference(activity, coverId);

        ReaderLocation readerLocation = readLocation(extras);
        QuizzConnectionData quizzConnectionData = readQuizzConnectionData(extras);
        AnnotationsSettings annotationModel = readAnnotationsSettings(extras);
        // readUserData runs here and again inside readQuizzConnectionData, and each call builds a
        // new UserData.
        UserData userData = readUserData(extras);
        IssueData issueData = readIssueData(extras);

        IReaderFactory readerFactory = new ReaderFactory(activity, readerName);

        readerFactory.putExtraIntegrityInfo(checksum, coverId);
        readerFactory.putExtra("ExtraUniqueZaveID", zaveId);

        //Reader clipping
        if (issueKiosk.getSourceKiosk(sourceId).getType() != SourceInfo.SourceType.PREVIEW && FeatureFlags.isClippingTabEnabled(activity)) {
            // Clipping options are added only for sources other than preview, and only when the
            // clipping tab feature flag is on.
            readerFactory.putExtra("ExtraOptionClippingActivity", "com.ralvavan.dp.template.kiosk.component.clipping.KioskClippingActivity");
            readerFactory.putExtra("ExtraOptionClippingGestureEnable", FeatureFlags.isClippingTabEnabled(activity));
        }
        // Optional models are put only when the caller supplied them, so the reader finds no extra
        // rather than a null one.
        if (readerLocation != null) {
            readerFactory.putExtra("readerLocation", readerLocation);
        }
        if (annotationModel != null) {
            readerFactory.putExtra("ExtraAnnotationConnectionModel", annotationModel);
        }
        if (quizzConnectionData != null) {
            readerFactory.putExtra("ExtraQuizzConnectionModel", quizzConnectionData);
        }
        if (userData != null) {
            readerFactory.putExtra("ExtraUserData", userData);
        }
        if (issueData != null) {
            readerFactory.putExtra("ExtraIssueData", issueData);
        }

        // The user-scalable option is always put, read from the feature flags.
        readerFactory.putExtra("ExtraOptionUserScalable", FeatureFlags.isUserScalable(activity));

        //To prevent start reader twice
        TouchLocker.getInstance().lock();

        readerFactory.start(new IReaderFactory.EventsListener() {
            @Override
            public void onDocTypeDetermined(Object intent) {
                // The factory hands the intent over as an Object, so it is cast to Intent here.
                launchReader((Intent) intent);
            }

            public void launchReader(Intent readerIntent) {
                // An intent for the stock ReaderActivity class is retargeted to
                // ReaderPrivateActivity; setClass changes only the component, so the extras stay.
                String className = readerIntent.getComponent().getShortClassName();
                if (className.equals("com.ralvavan.dp.reader.ReaderActivity")) {
                    readerIntent.setClass(activity, ReaderPrivateActivity.class);
                }

                // Touch stays locked for 2000 ms after launch, so further taps during the activity
                // transition cannot start a second reader.
                SafeHandler.getInstance().createHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TouchLocker.getInstance().unlock();
                    }
                }, 2000);

                activity.startActivity(readerIntent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                // Released at once on failure, since no reader will open.
                TouchLocker.getInstance().unlock();

                // The exception message fills the format argument of the error string.
                final String errorString = String.format(activity.getString(R.string.afdpreader_fatal_error_cant_find_reader), e.getMessage());
                // The factory tells it from its own thread: the dialog is shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showSimpleDialog(activity, -1, activity.getString(R.string.afdpreaderengine_dialog_title_error), errorString, null);
                    }
                });
                e.printStackTrace();
            }
        });
    }

    public static ReaderLocation readLocation(Map<String, Object> extras) {
        ReaderLocation location = null;
        if (extras != null && !extras.isEmpty()) {
            // All three clipping indices must be present, and they then take precedence over a
            // stored readerLocation. Each is cast to Integer and unboxed, so a null value throws a
            // NullPointerException.
            if (extras.containsKey("clippingArticleIndex") && extras.containsKey("clippingPageInex") && extras.containsKey("clippingSpreadIndex")) {
                location = new PagePositionLocation(((Integer) extras.get("clippingArticleIndex")).intValue(), ((Integer) extras.get("clippingPageInex")).intValue(), ((Integer) extras.get("clippingSpreadIndex")).intValue());
            } else if (extras.containsKey("readerLocation")) {
                // The stored value must already be a ReaderLocation, or the cast throws.
                location = (ReaderLocation) extras.get("readerLocation");
            }
        }

        return location;
    }

    public static QuizzConnectionData readQuizzConnectionData(Map<String, Object> extras) {
        QuizzConnectionData connectionModel = null;
        if (extras != null && !extras.isEmpty()) {
            if (extras.containsKey("READER_EXTRA_EDUCATION_DATA")) {
                // The education data takes precedence over a prebuilt connection model. Non-Tincan
                // data, or a record store the settings don't enable, yields an empty
                // QuizzConnectionData: no record store to send to.
                EducationData educationData = (EducationData) extras.get("READER_EXTRA_EDUCATION_DATA");
                connectionModel = new QuizzConnectionData();

                if (educationData instanceof TincanData && ((TincanData) educationData).isEnable()) {
                    connectionModel.setEndPoint(((TincanData) educationData).getEndpoint());
                    connectionModel.setUserName(((TincanData) educationData).getUserName());
                    connectionModel.setPassword(((TincanData) educationData).getPassword());
                }
                // the learner is the signed-in user, when the kiosk gives one
                UserData userData = readUserData(extras);
                // readUserData copies the user's mail into login, so the actor mail is that mail
                // address.
                if (userData != null) {
                    connectionModel.setActorMail(userData.getLogin());
                }
            } else if (extras.containsKey("ExtraQuizzConnectionModel")) {
                connectionModel = (QuizzConnectionData) extras.get("ExtraQuizzConnectionModel");
            }
        }

        return connectionModel;
    }

    public static AnnotationsSettings readAnnotationsSettings(Map<String, Object> extras) {
        AnnotationsSettings annotationsSettings = null;
        if (extras != null && !extras.isEmpty()) {
            if (extras.containsKey("READER_EXTRA_ANNOTATION_DATA")) {
                AnnotationData annotationData = (AnnotationData) extras.get("READER_EXTRA_ANNOTATION_DATA");
                // A new settings object is built from the annotation data, which takes precedence
                // over a prebuilt one.
                annotationsSettings = new AnnotationsSettings();

                //Get synchronization factory
                String synhcronizationFactory = AnnotationSyncController.getSynchronizationServiceFactory(annotationData.getClass()).getName();

                // The sync service factory is looked up by the annotation data's runtime class and
                // passed on by class name, and the data's metadata becomes the distant settings.
                annotationsSettings.setSynchServiceClassName(synhcronizationFactory);
                annotationsSettings.setDistantSettings(annotationData.getMetaData());
            } else if (extras.containsKey("ExtraAnnotationConnectionModel")) {
                annotationsSettings = (AnnotationsSettings) extras.get("ExtraAnnotationConnectionModel");
            }
        }

        return annotationsSettings;
    }

    public static UserData readUserData(Map<String, Object> extras) {
        UserData readerUserData = null;
        if (extras != null && !extras.isEmpty() && extras.containsKey("READER_EXTRA_USER_DATA")) {
            // Converts the connection-layer user into the reader's model: mail becomes login and
            // crypted mail becomes crypted login.
            com.ralvavan.dp.connection.UserData userData = (com.ralvavan.dp.connection.UserData) extras.get("READER_EXTRA_USER_DATA");
            readerUserData = new UserData();

            readerUserData.setLogin(userData.getUserMail());
            readerUserData.setCryptedLogin(userData.getCryptedMail());
        }
        return readerUserData;
    }

    public static IssueData readIssueData(Map<String, Object> extras) {
        IssueData readerIssueData = null;
        if (extras != null && !extras.isEmpty() && extras.containsKey("READER_EXTRA_ISSUE_DATA")) {
            // The value must be an IssueKiosk, and only its id is carried to the reader.
            IssueKiosk issueKiosk = (IssueKiosk) extras.get("READER_EXTRA_ISSUE_DATA");

            readerIssueData = new IssueData();
            readerIssueData.setIssueId(issueKiosk.getId());
        }
        return readerIssueData;
    }
}
