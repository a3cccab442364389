/*
 * Extends the PDF element description with the path of a background image, the path of a rendered
 * preview and the preview's pixel size, and swaps in its own status type. All values are plain
 * fields that callers set and read; nothing here renders or checks them.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.Status;

/**
 * A PDF page as a page background: an image shown until the page is rendered, and the preview
 * made for it (path and size) once there is one. Its status follows the preview.
 */
public class LEBackgroundPDFDescription extends LEPDFDescription {
    private static final long serialVersionUID = 1L;

    private String backgroundImagePath;
    private String pdfPreviewPath;
    /**
     * Width and height are 0 until their setters run, and the paths above are null until then.
     */
    private int previewWidth;
    private int previewHeight;

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public void setBackgroundImagePath(String backgroundImagePath) {
        this.backgroundImagePath = backgroundImagePath;
    }

    public String getPDFPreviewPath() {
        return pdfPreviewPath;
    }

    public void setPDFPreviewPath(String pdfPreviewPath) {
        this.pdfPreviewPath = pdfPreviewPath;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    /**
     * Makes the status created for this element an LEBackgroundPDFStatus instead of the parent's
     * type.
     */
    @Override
    protected Status createStatus() {
        return new LEBackgroundPDFStatus();
    }
}
