/*
 * Abstract contract for picking and launching a reader. A subclass works out which Reader kind
 * fits a document path, either through an EventsListener callback or through a blocking call that
 * may throw. It collects launch options through the putExtra overloads and the named putExtra
 * helpers, and start reports its outcome to an EventsListener of Intent.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;

public abstract class IReaderFactory {

    /**
     * Each kind carries an int code from 1 to 3, held in value.
     */
    public enum Reader {
        COMICS_SCREEN(1),
        COMICS_ANIME(2),
        MAGAZINES(3);
        Reader(int e) {
            this.value = e;
        }
        private int value;
    }

    /**
     * Receives either the result of a determination or the exception that stopped it.
     */
    public interface EventsListener<T> {
        void onDocTypeDetermined(T intent);

        void onDocTypeDeterminationException(Exception e);
    }

    public abstract void start(EventsListener<Intent> eventsListener);

    /**
     * Asynchronous form: the outcome arrives through the listener rather than as a return value.
     */
    public abstract void getReaderForDocumentPath(Context context, String docPath, EventsListener<Reader> eventsListener);

    /**
     * Blocking form, for subclasses only; a failure surfaces as a thrown exception rather than
     * through the listener's error callback.
     */
    protected abstract Reader getReaderForDocumentPathSynchronous(Context context, String docPath) throws Exception;

    public abstract void putExtraIntegrityInfo(String readerExtraIntegrityInfo, String safeKey);

    public abstract void putExtraHistoryEntry(DocumentHistoryEntry historyEntry);

    public abstract void putExtraDebug(String isDebug);

    public abstract void putExtraLocation(ReaderLocation location);

    /**
     * The overloads cover each value type an option can take, keyed by param.
     */
    public abstract void putExtra(String param, int intExtra);

    public abstract void putExtra(String param, boolean boolExtra);

    public abstract void putExtra(String param, String strExtra);

    public abstract void putExtra(String param, long longExtra);

    public abstract void putExtra(String param, double doubleExtra);

    public abstract void putExtra(String param, Parcelable parcelableExtra);

    public abstract void putExtra(String param, Serializable serializableExtra);


    /**
     * Fully qualified name of the reader activity class, as a string.
     */
    public static final String READER_CLASS_NAME = "com.ralvavan.dp.reader.ReaderActivity";

    /**
     * Each constant names one reader option, from identifiers and paths to debug, logging,
     * clipping and quiz settings.
     */
    public static final String READER_EXTRA_UNIQUE_ZAVE_ID = "ExtraUniqueZaveID";
    public static final String READER_EXTRA_OPTION_LOADING = "ExtraOptionLoading";
    public static final String READER_EXTRA_OPTION_GLASSPANE_BARS = "ExtraGlasspaneBars";
    public static final String READER_EXTRA_OPTION_LOG_FILE_NAME = "ExtraOptionLogFile";
    public static final String READER_EXTRA_OPTION_LOG_ENABLE = "ExtraOptionLogEnable";
    public static final String READER_EXTRA_HISTORY_ENTRY = "ExtraHistoryEntry";
    public static final String READER_EXTRA_ISSUE_ID = "ExtraIssueID";
    public static final String READER_EXTRA_DOC_PATH = "ExtraDocumentPath";
    public static final String READER_EXTRA_ANDROID_HASH = "ExtraAndroidHash";
    public static final String READER_EXTRA_OPTION_DEBUG = "ExtraDebug";
    public static final String READER_EXTRA_GO_TO_LOCATION = "readerLocation";
    public static final String READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL = "ExtraQuizzConnectionModel";
    public static final String READER_EXTRA_OPTION_QUIZZ_REQUEST_CONTROLLER = "ExtraQuizzRequestController";
    public static final String READER_EXTRA_OPTION_IGNORE_GUIXML = "ExtraIgnoreGUIXML";
    public static final String READER_EXTRA_OPTION_CLIPPING_GESTURE_ENABLE = "ExtraOptionClippingGestureEnable";
    public static final String READER_EXTRA_OPTION_CLIPPING_ACTIVITY = "ExtraOptionClippingActivity";
    public static final String READER_EXTRA_OPTION_ANNOTATION_CONNECTION_MODEL = "ExtraAnnotationConnectionModel";
    public static final String READER_EXTRA_OPTION_USER_SCALABLE = "ExtraOptionUserScalable";
    public static final String READER_EXTRA_OPTION_USER_DATA = "ExtraUserData";
    public static final String READER_EXTRA_OPTION_ISSUE_DATA = "ExtraIssueData";
}
