/*
 * Holds reader-wide options in one lazily created instance. loadFromBundle fills it from an
 * Android Bundle of launch extras, and the getters expose those values to the rest of the reader.
 * The field initialisers give the values used before any bundle is loaded.
 */
package com.ralvavan.dp.reader;

import android.os.Bundle;

import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzTestConnectionData;

public class ReaderOptions {

    /**
     * Created on the first getInstance call and then shared for the life of the process.
     */
    private static ReaderOptions instance;

    private boolean logEnabled = false;
    private String logFile = null;

    private boolean subLayoutScrollBarEnabled = false;
    private boolean subLayoutScrollBarAlwaysVisible = false;

    private boolean richTextScrollBarAlwaysVisible = false;

    private boolean userScalable = true;

    private boolean displayLoadingErrors = true;

    private boolean reflowOption = true;

    private String guiOption = null;

    /**
     * -1 when the bundle does not carry the option.
     */
    private int helpOption = -1;
    private int loadingOption = -1;

    private boolean displayGlassPan = true;

    private boolean fitInBestLayout = true;

    private QuizzConnectionData quizzConnectionData;

    private AnnotationsSettings annotationsSettings;

    private UserData userData;

    private IssueData issueData;

    /**
     * Returns the same object on every call, so options loaded once are seen by every later
     * caller.
     */
    public static ReaderOptions getInstance() {
        if (instance == null) {
            instance = new ReaderOptions();
        }
        return instance;
    }

    /**
     * Fill-in all of the options based on extras in the bundle.
     */
    public void loadFromBundle(Bundle bundle) {
        this.logEnabled = bundle.getBoolean("ExtraOptionLogEnable", false);
        this.logFile = bundle.getString("ExtraOptionLogFile");

        this.subLayoutScrollBarEnabled = bundle.getBoolean("ExtraOptionSubLayoutScrollBarEnable", false);
        this.subLayoutScrollBarAlwaysVisible = bundle.getBoolean("ExtraOptionSubLayoutScrollBarAlwaysVisible", false);
        this.richTextScrollBarAlwaysVisible = bundle.getBoolean("ExtraOptionRichTextScrollBarAlwaysVisible", false);

        this.userScalable = bundle.getBoolean("ExtraOptionUserScalable", true);

        this.displayLoadingErrors = bundle.getBoolean("ExtraOptionDisplayloadingErrors", true);

        // When the key is absent this yields false, replacing the field's initial true.
        this.setReflowOption(bundle.getBoolean("ExtraOptionReflowOuestFrance", false));

        this.guiOption = bundle.getString("ExtraOptionGui");
        this.helpOption = bundle.getInt("ExtraOptionHelp", -1);

        this.loadingOption = bundle.getInt("ExtraOptionLoading", -1);

        this.displayGlassPan = bundle.getBoolean("ExtraOptionDisplayGlassPan", true);

        this.fitInBestLayout = bundle.getBoolean("ExtraOptionFitInBestLayout", true);

        // Each serializable is cast to its model type, so a value of another class stored under
        // the key throws ClassCastException here.
        this.quizzConnectionData = (QuizzConnectionData) bundle.getSerializable("ExtraQuizzConnectionModel");

        this.annotationsSettings = (AnnotationsSettings) bundle.getSerializable("ExtraAnnotationConnectionModel");

        this.userData = (UserData) bundle.getSerializable("ExtraUserData");

        this.issueData = (IssueData) bundle.getSerializable("ExtraIssueData");

        // After loading, the quiz connection is never null: it falls back to a
        // QuizzTestConnectionData. Annotations, user data and issue data may still be null.
        if (this.quizzConnectionData == null) {
            this.quizzConnectionData = new QuizzTestConnectionData();
        }
    }

    public boolean isSubLayoutScrollBarEnabled() {
        return subLayoutScrollBarEnabled;
    }

    public boolean isSubLayoutScrollBarAlwaysVisible() {
        return subLayoutScrollBarAlwaysVisible;
    }

    public boolean isUserScalable() {
        return userScalable;
    }

    public boolean isDisplayLoadingErrors() {
        return displayLoadingErrors;
    }

    public void setReflowOption(boolean reflowOption) {
        this.reflowOption = reflowOption;
    }

    public String getGuiOption() {
        return guiOption;
    }

    public int getHelpOption() {
        return helpOption;
    }

    public boolean isDisplayGlassPan() {
        return displayGlassPan;
    }

    public int getLoadingOption() {
        return loadingOption;
    }

    public QuizzConnectionData getQuizzConnectionData() {
        return quizzConnectionData;
    }

    public IssueData getIssueData() {
        return issueData;
    }

    /**
     * Lets callers replace the issue data after loading. The next loadFromBundle overwrites it
     * again.
     */
    public void setIssueData(IssueData issueData) {
        this.issueData = issueData;
    }

    public UserData getUserData() {
        return userData;
    }

    public AnnotationsSettings getAnnotationsSettings() {
        return annotationsSettings;
    }
}
