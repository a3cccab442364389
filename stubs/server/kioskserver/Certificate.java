/*
 * Stand-in for the publishing portal's certificate issuing: writes an application certificate
 * (certificat.aveapp) in the form CertificateParser reads, each field encrypted with the shared
 * certificate key (ConnectionHelper's COMMON, zero-padded to 32 bytes, AES/ECB/NoPadding).
 */
package kioskserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Certificate {

    private static final String COMMON = "REPLACE_WITH_CERTIFICATE_KEY";

    private Certificate() {
    }

    /**
     * Writes the certificate of the application for the server at baseUrl. It lists no licence.
     */
    static void write(OutputStream out, Application application, String baseUrl) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<certificate>\n");
        field(xml, "  ", "portal", application.portal);
        field(xml, "  ", "accessCoreUrl", baseUrl + KioskServer.CORE_PATH.substring(1));
        field(xml, "  ", "accessMediaUrl", baseUrl + KioskServer.MEDIA_PATH.substring(1));
        field(xml, "  ", "kyashuMediaUrl", baseUrl + KioskServer.IMAGE_PATH.substring(1) + "?service=portal-images");
        field(xml, "  ", "accessMode", "");
        field(xml, "  ", "accessPortalUrl", baseUrl);
        field(xml, "  ", "applicationKey", application.applicationKey);
        field(xml, "  ", "serverKey", application.serverKey);
        xml.append("  <application>\n");
        field(xml, "    ", "bundleId", application.bundleId);
        field(xml, "    ", "iconUrl", "");
        field(xml, "    ", "name", application.name);
        xml.append("  </application>\n</certificate>\n");
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void field(StringBuilder xml, String indent, String name, String value) {
        xml.append(indent).append('<').append(name).append('>').append(encrypt(value)).append("</").append(name)
                .append(">\n");
    }

    private static String encrypt(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            byte[] padded = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
            Arrays.fill(padded, text.length, padded.length, (byte) ' ');
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(COMMON.getBytes(StandardCharsets.UTF_8), 32), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
