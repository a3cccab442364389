/*
 * Holds the reading options, each starting from the default set in its field. Only the five user
 * settings fire changes, under the string literals in their setters, so a listener must match
 * those names; the other setters change their values silently. The change support, the web server
 * listener and the previews resolution are transient, so after deserialization they are null and
 * listeners must be added again.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Point;

import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * How the document is read: page fitting, zoom, snapping, guided reading, overlays, captions,
 * link marks, and the data the kiosk hands the reader (issue, quiz connection). Changes of the
 * user's settings (page display, zoom max, snap, guided navigation, detector) are told to the
 * listeners, under the setting's name.
 */
public class ReaderSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private Constants.AVEDocumentType documentType = Constants.AVEDocumentType.AVEDocumentTypeAve;
    private Constants.PageDisplay pageDisplay = Constants.PageDisplay.PageDisplayDefault;
    private Constants.PageCaptionSummary pageCaptionSummary = Constants.PageCaptionSummary.PageName;
    /**
     * 1 until set; setZoomMax reports changes under "zoomMax".
     */
    private float zoomMax = 1f;
    private boolean canZoom = true;
    private boolean snapActivated = true;
    private boolean guidedNavigationActivated = true;
    private boolean RMDetectorActivated = true;
    private boolean subLayoutScrollBarsAlwaysVisible;
    private boolean fitInBestLayout = true;
    /**
     * 3000 ms, i.e. three seconds.
     */
    private long glassPanTimeOut = 3000;
    /**
     * null until set, so callers of getLinkHighlighter must allow for null.
     */
    private LinkHighlighter linkHighlighter;
    private IssueData issueData;
    private QuizzConnectionData quizzConnectionData;
    private transient WebServerControllerListener webServerControllerListener;
    private transient Point previewsResolution;
    /**
     * Transient, so it is null after deserialization; hence the lazy getter instead of an
     * initializer.
     */
    private transient PropertyChangeSupport propertyChangeSupport;

    private PropertyChangeSupport getPropertyChangeSupport() {
        // A field initializer would not run when the object is deserialized, so creating the
        // support here is what keeps the setters working afterwards.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return propertyChangeSupport;
    }

    /**
     * Listeners receive every named change; a listener filters on the event's property name to
     * follow one setting.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    public Constants.AVEDocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(Constants.AVEDocumentType documentType) {
        this.documentType = documentType;
    }

    public Constants.PageDisplay getPageDisplay() {
        return pageDisplay;
    }

    public void setPageDisplay(Constants.PageDisplay pageDisplay) {
        Constants.PageDisplay old = this.pageDisplay;
        this.pageDisplay = pageDisplay;
        // Fires only when the new value differs from the old one; "pageDisplay" is the name
        // listeners match on.
        getPropertyChangeSupport().firePropertyChange("pageDisplay", old, pageDisplay);
    }

    public float getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(float zoomMax) {
        float old = this.zoomMax;
        this.zoomMax = zoomMax;
        // The floats are boxed; equal values fire nothing.
        getPropertyChangeSupport().firePropertyChange("zoomMax", old, zoomMax);
    }

    public boolean isSnapActivated() {
        return snapActivated;
    }

    public void setSnapActivated(boolean snapActivated) {
        boolean old = this.snapActivated;
        this.snapActivated = snapActivated;
        getPropertyChangeSupport().firePropertyChange("snapActivated", old, snapActivated);
    }

    public boolean isGuidedNavigationActivated() {
        return guidedNavigationActivated;
    }

    public void setGuidedNavigationActivated(boolean guidedNavigationActivated) {
        boolean old = this.guidedNavigationActivated;
        this.guidedNavigationActivated = guidedNavigationActivated;
        getPropertyChangeSupport().firePropertyChange("guidedNavigationActivated", old, guidedNavigationActivated);
    }

    public boolean isRMDetectorActivated() {
        return RMDetectorActivated;
    }

    public void setRMDetectorActivated(boolean RMDetectorActivated) {
        boolean old = this.RMDetectorActivated;
        this.RMDetectorActivated = RMDetectorActivated;
        // The name is "RMDetectorActivated", with this exact case, and listeners must match it.
        getPropertyChangeSupport().firePropertyChange("RMDetectorActivated", old, RMDetectorActivated);
    }

    public boolean canZoom() {
        return canZoom;
    }

    public void setCanZoom(boolean canZoom) {
        // Unlike zoomMax, this change is not reported to listeners.
        this.canZoom = canZoom;
    }

    public Constants.PageCaptionSummary getPageCaptionSummary() {
        return pageCaptionSummary;
    }

    public void setPageCaptionSummary(Constants.PageCaptionSummary pageCaptionSummary) {
        this.pageCaptionSummary = pageCaptionSummary;
    }

    public boolean isSubLayoutScrollBarsAlwaysVisible() {
        return subLayoutScrollBarsAlwaysVisible;
    }

    public void setSubLayoutScrollBarsAlwaysVisible(boolean subLayoutScrollBarsAlwaysVisible) {
        this.subLayoutScrollBarsAlwaysVisible = subLayoutScrollBarsAlwaysVisible;
    }

    public boolean isFitInBestLayout() {
        return fitInBestLayout;
    }

    public void setFitInBestLayout(boolean fitInBestLayout) {
        // Silent as well: no change event is fired.
        this.fitInBestLayout = fitInBestLayout;
    }

    /**
     * @return how long (ms) the page overlay stays once the page is shown.
     */
    public long getGlassPanTimeOut() {
        return glassPanTimeOut;
    }

    public void setGlassPanTimeOut(long glassPanTimeOut) {
        this.glassPanTimeOut = glassPanTimeOut;
    }

    public LinkHighlighter getLinkHighlighter() {
        return linkHighlighter;
    }

    public void setLinkHighlighter(LinkHighlighter linkHighlighter) {
        this.linkHighlighter = linkHighlighter;
    }

    public IssueData getIssueData() {
        return issueData;
    }

    public void setIssueData(IssueData issueData) {
        this.issueData = issueData;
    }

    public QuizzConnectionData getQuizzConnectionData() {
        return quizzConnectionData;
    }

    public void setQuizzConnectionData(QuizzConnectionData quizzConnectionData) {
        this.quizzConnectionData = quizzConnectionData;
    }

    /**
     * @return the host that the quizzes' reports go to (through the local web server), or null
     */
    public WebServerControllerListener getWebServerControllerListener() {
        // Transient: null after deserialization until it is set again.
        return webServerControllerListener;
    }

    public void setWebServerControllerListener(WebServerControllerListener webServerControllerListener) {
        this.webServerControllerListener = webServerControllerListener;
    }

    public Point getPreviewsResolution() {
        return previewsResolution;
    }

    public void setPreviewsResolution(Point previewsResolution) {
        // Transient too: null after deserialization until it is set again.
        this.previewsResolution = previewsResolution;
    }
}
