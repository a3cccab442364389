/*
 * Keeps the education and annotation settings read from the server's application metadata. Both
 * start as null. setMetaData passes the same string to both factories and replaces both results on
 * every call, so the getters reflect only the last call.
 */
package com.ralvavan.dp.connection;

import android.content.Context;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.annotation.model.AnnotationDataFactory;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.EducationDataFactory;

/**
 * The application settings the server sends at connection ("applicationSettings.metadata", a JSON
 * object string): the education ("tincan-lrs") and annotation ("amazon-dynamo") settings.
 */
public final class ApplicationData {

    private EducationData _educationData;

    private AnnotationData _annotationData;

    /**
     * The context is not used; both settings stay null until setMetaData is called.
     */
    public ApplicationData(Context context) {
        _educationData = null;
        _annotationData = null;
    }

    /**
     * Sets the settings and reads the education and annotation settings from them.
     *
     * @param metaData the settings as a JSON object string, can be null or empty.
     */
    public void setMetaData(String metaData) {
        // Each factory reads the whole metadata string on its own, education first, then
        // annotation.
        _educationData = EducationDataFactory.createEducationData(metaData);
        _annotationData = AnnotationDataFactory.createAnnotationData(metaData);
    }

    /**
     * @return the education settings, null when the server sent none.
     */
    public EducationData getEducationData() {
        return _educationData;
    }

    /**
     * @return the annotation settings, null when the server sent none.
     */
    public AnnotationData getAnnotationData() {
        return _annotationData;
    }
}
