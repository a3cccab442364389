/*
 * Fills a CertificateInfo from a certificate XML stream through SAX callbacks. startElement clears
 * the text buffer and opens a new application or licence, characters gathers text, and endElement
 * stores the trimmed text in whichever object is open. A licence joins its application, and an
 * application joins the certificate, only when its closing tag arrives. The parsed flag is set
 * only when SAX finishes without an exception, and it decides whether getCertificateInfo returns
 * anything, so parseDocument must run before that getter.
 */
package com.ralvavan.dp.connection.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an application certificate (certificat.aveapp), an XML document:
 *
 * <pre>
 * &lt;certificate&gt;
 *   &lt;portal/&gt; &lt;accessCoreUrl/&gt; &lt;accessMediaUrl/&gt; &lt;kyashuMediaUrl/&gt; &lt;accessMode/&gt;
 *   &lt;accessPortalUrl/&gt; &lt;applicationKey/&gt; &lt;serverKey/&gt;
 *   &lt;application&gt;                        (one or more)
 *     &lt;bundleId/&gt; &lt;iconUrl/&gt; &lt;name/&gt;
 *     &lt;licence&gt;&lt;sku/&gt;&lt;startDate/&gt;&lt;/licence&gt;   (zero or more)
 *   &lt;/application&gt;
 * &lt;/certificate&gt;
 * </pre>
 *
 * Each value is kept as written (the ConnectionHelper decrypts them); a missing value is "".
 */
public class CertificateParser extends DefaultHandler {

    /**
     * The object being filled; when the caller passes its own, parsed values land in it directly
     * and applications are appended to whatever list it already holds.
     */
    private CertificateInfo _certificateInfo;

    /**
     * Non-null only between an application's start and end tags; while it is set, bundleId,
     * iconUrl and name tags go to it instead of the certificate.
     */
    private ApplicationDetailsInfo _currentApplication;

    /**
     * Non-null only inside a licence element, and it takes priority over the open application in
     * endElement, so for example a "name" tag inside a licence is dropped.
     */
    private ApplicationLicenceInfo _currentLicence;

    /**
     * SAX may deliver one element's text in several characters calls, so the text is appended, and
     * the buffer is cleared at every start and end tag so one element's text never leaks into the
     * next.
     */
    private StringBuilder _text;

    private boolean _parsed;

    /**
     * @param certificateInfo the certificate to fill, or null to fill a new one.
     */
    public CertificateParser(CertificateInfo certificateInfo) {
        _certificateInfo = certificateInfo != null ? certificateInfo : new CertificateInfo();
        _text = new StringBuilder();
        _parsed = false;
    }

    /**
     * Parses the certificate.
     *
     * @param inputStream the certificate document, can be null.
     */
    public void parseDocument(InputStream inputStream) {
        // Cleared first, so a second call that fails or gets a null stream hides the result of an
        // earlier successful parse.
        _parsed = false;
        if (inputStream == null) {
            return;
        }
        try {
            // A new parser is made for each call, but this handler receives every callback, so the
            // open application, licence and buffer are instance state for the whole parse.
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(inputStream, this);
            _parsed = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not the parse succeeded, so the caller must not
            // reuse it.
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return the certificate read, null when no certificate could be read.
     */
    public CertificateInfo getCertificateInfo() {
        return _parsed ? _certificateInfo : null;
    }

    public CertificateInfo createEmptyCertificateInfo() {
        return new CertificateInfo();
    }

    public ApplicationDetailsInfo createEmptyApplicationDetailsInfo() {
        return new ApplicationDetailsInfo();
    }

    public ApplicationLicenceInfo createEmptyApplicationLicenceInfo() {
        return new ApplicationLicenceInfo();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing here drops the whitespace between a parent's start tag and its first child, so
        // a container's end tag only sees text written after its last child.
        _text.setLength(0);
        // qName is compared, not localName, so an element written with a namespace prefix does not
        // match.
        if ("application".equals(qName)) {
            _currentApplication = new ApplicationDetailsInfo();
        } else if ("licence".equals(qName)) {
            _currentLicence = new ApplicationLicenceInfo();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        _text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Trimming removes the indentation and line breaks around a value, so "\n  abc  \n" is
        // stored as "abc".
        String value = _text.toString().trim();
        _text.setLength(0);

        // Branches run from the innermost open element outward: licence first, then application,
        // then the certificate's own tags, so a "portal" tag inside an application is never stored
        // on the certificate.
        if (_currentLicence != null) {
            if ("sku".equals(qName)) {
                _currentLicence.setSku(value);
            } else if ("startDate".equals(qName)) {
                _currentLicence.setStartDate(value);
            } else if ("licence".equals(qName)) {
                // The licence joins the application around it and is then closed, which sends the
                // following tags back to the application branch.
                _currentApplication.addApplicationLicencesInfo(_currentLicence);
                _currentLicence = null;
            }
        } else if (_currentApplication != null) {
            if ("bundleId".equals(qName)) {
                _currentApplication.setBundleId(value);
            } else if ("iconUrl".equals(qName)) {
                _currentApplication.setIconUrl(value);
            } else if ("name".equals(qName)) {
                _currentApplication.setName(value);
            } else if ("application".equals(qName)) {
                // An application joins the certificate's list only at its closing tag, so one cut
                // off by a parse error is never added.
                _certificateInfo.addApplicationDetailInfo(_currentApplication);
                _currentApplication = null;
            }
        } else if ("portal".equals(qName)) {
            _certificateInfo.setPortal(value);
        } else if ("accessCoreUrl".equals(qName)) {
            _certificateInfo.setAccessCoreUrl(value);
        } else if ("accessMediaUrl".equals(qName)) {
            _certificateInfo.setAccessMediaUrl(value);
        } else if ("kyashuMediaUrl".equals(qName)) {
            _certificateInfo.setKyashuMediaUrl(value);
        } else if ("accessMode".equals(qName)) {
            _certificateInfo.setAccessMode(value);
        } else if ("accessPortalUrl".equals(qName)) {
            _certificateInfo.setAccessPortalUrl(value);
        } else if ("applicationKey".equals(qName)) {
            _certificateInfo.setApplicationKey(value);
        } else if ("serverKey".equals(qName)) {
            _certificateInfo.setServerKey(value);
        }
    }

    /**
     * Every setter goes through this, so getters never return null; an element missing from the
     * document leaves the field at its initial "".
     */
    private static String notNull(String value) {
        return value != null ? value : "";
    }

    /**
     * The portal, the servers' addresses and the keys of the certificate, and its applications.
     */
    public static class CertificateInfo {
        /**
         * Every field starts as "", so a certificate lacking an element still reads as an empty
         * string and not null.
         */
        private String _portal = "";
        private String _accessCoreUrl = "";
        private String _accessMediaUrl = "";
        private String _kyashuMediaUrl = "";
        private String _accessMode = "";
        private String _accessPortalUrl = "";
        private String _applicationKey = "";
        private String _serverKey = "";
        /**
         * getApplicationDetailInfo returns this list itself, not a copy, so changes made through
         * the getter change the certificate; applications are kept in document order.
         */
        private List<ApplicationDetailsInfo> _applicationDetailsInfos = new ArrayList<ApplicationDetailsInfo>();

        public String getPortal() {
            return _portal;
        }

        public void setPortal(String portal) {
            _portal = notNull(portal);
        }

        public String getAccessCoreUrl() {
            return _accessCoreUrl;
        }

        public void setAccessCoreUrl(String accessCoreUrl) {
            _accessCoreUrl = notNull(accessCoreUrl);
        }

        public String getAccessMediaUrl() {
            return _accessMediaUrl;
        }

        public void setAccessMediaUrl(String accessMediaUrl) {
            _accessMediaUrl = notNull(accessMediaUrl);
        }

        public String getKyashuMediaUrl() {
            return _kyashuMediaUrl;
        }

        public void setKyashuMediaUrl(String kyashuMediaUrl) {
            _kyashuMediaUrl = notNull(kyashuMediaUrl);
        }

        public String getAccessMode() {
            return _accessMode;
        }

        public void setAccessMode(String accessMode) {
            _accessMode = notNull(accessMode);
        }

        public String getAccessPortalUrl() {
            return _accessPortalUrl;
        }

        public void setAccessPortalUrl(String accessPortalUrl) {
            _accessPortalUrl = notNull(accessPortalUrl);
        }

        public String getApplicationKey() {
            return _applicationKey;
        }

        public void setApplicationKey(String applicationKey) {
            _applicationKey = notNull(applicationKey);
        }

        public String getServerKey() {
            return _serverKey;
        }

        public void setServerKey(String serverKey) {
            _serverKey = notNull(serverKey);
        }

        public List<ApplicationDetailsInfo> getApplicationDetailInfo() {
            return _applicationDetailsInfos;
        }

        public void addApplicationDetailInfo(ApplicationDetailsInfo applicationDetailsInfo) {
            _applicationDetailsInfos.add(applicationDetailsInfo);
        }
    }

    /**
     * An application of the certificate and its licences.
     */
    public static class ApplicationDetailsInfo {
        private String _bundleId = "";
        private String _iconUrl = "";
        private String _name = "";
        /**
         * As with the certificate, getApplicationLicencesInfo hands out this list itself, with the
         * licences in document order.
         */
        private List<ApplicationLicenceInfo> _applicationLicenceInfos = new ArrayList<ApplicationLicenceInfo>();

        public String getBundleId() {
            return _bundleId;
        }

        public void setBundleId(String bundleId) {
            _bundleId = notNull(bundleId);
        }

        public String getIconUrl() {
            return _iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            _iconUrl = notNull(iconUrl);
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = notNull(name);
        }

        public List<ApplicationLicenceInfo> getApplicationLicencesInfo() {
            return _applicationLicenceInfos;
        }

        public void addApplicationLicencesInfo(ApplicationLicenceInfo applicationLicenceInfo) {
            _applicationLicenceInfos.add(applicationLicenceInfo);
        }
    }

    /**
     * A licence of an application: the SKU it was sold under.
     */
    public static class ApplicationLicenceInfo {
        private String _sku = "";
        private String _startDate = "";

        public String getSku() {
            return _sku;
        }

        public void setSku(String sku) {
            _sku = notNull(sku);
        }

        public String getStartDate() {
            return _startDate;
        }

        public void setStartDate(String startDate) {
            _startDate = notNull(startDate);
        }
    }
}
