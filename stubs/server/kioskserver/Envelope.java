/*
 * Stand-in for the publishing portal's side of the encoding done by the native library dpconnect
 * (stubs/native/dpconnect.c): the same scheme, written in Java.
 */
package kioskserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Seals and opens the data of the requests and answers, under the application's two keys:
 *
 * <pre>
 *   seed   = FNV-1a 64 over  serverKey, 0x00, appKey, 0x00, envKey
 *   stream = xorshift64* from seed; each step gives 8 bytes, little-endian
 *   crypt  = data XOR stream
 *   seal   = FNV-1a 64 over data, starting from seed, 8 bytes big-endian ("crypted")
 * </pre>
 */
final class Envelope {

    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;
    private static final int ENV_KEY_SIZE = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String _serverKey;
    private final String _appKey;

    Envelope(String serverKey, String appKey) {
        _serverKey = serverKey;
        _appKey = appKey;
    }

    /**
     * @return the "data" of an answer: {"crypt": b64, "seal": {"crypted": b64, "envKey": b64}}.
     */
    Map<String, Object> seal(String text) {
        byte[] envKey = new byte[ENV_KEY_SIZE];
        RANDOM.nextBytes(envKey);
        long seed = seed(envKey);
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] seal = seal(seed, data);
        applyStream(seed, data);

        Base64.Encoder b64 = Base64.getEncoder();
        Map<String, Object> sealMap = new LinkedHashMap<String, Object>();
        sealMap.put("crypted", b64.encodeToString(seal));
        sealMap.put("envKey", b64.encodeToString(envKey));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("crypt", b64.encodeToString(data));
        result.put("seal", sealMap);
        return result;
    }

    /**
     * Opens the "data" field of a request: Base64 of {"crypt": b64, "crypted": b64, "envKey": b64}.
     *
     * @return the text sealed in, null when it can't be read or its seal does not match.
     */
    String open(Map<String, Object> envelope) {
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] data = b64.decode((String) envelope.get("crypt"));
            byte[] givenSeal = b64.decode((String) envelope.get("crypted"));
            long seed = seed(b64.decode((String) envelope.get("envKey")));
            applyStream(seed, data);
            return Arrays.equals(seal(seed, data), givenSeal) ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private long seed(byte[] envKey) {
        long h = FNV_OFFSET;
        h = fnv(h, _serverKey.getBytes(StandardCharsets.UTF_8));
        h = fnv(h, new byte[] {0});
        h = fnv(h, _appKey.getBytes(StandardCharsets.UTF_8));
        h = fnv(h, new byte[] {0});
        h = fnv(h, envKey);
        return h != 0 ? h : 0x9e3779b97f4a7c15L;
    }

    private static long fnv(long h, byte[] data) {
        for (byte b : data) {
            h ^= (b & 0xff);
            h *= FNV_PRIME;
        }
        return h;
    }

    private static void applyStream(long seed, byte[] data) {
        long x = seed;
        long word = 0;
        for (int i = 0; i < data.length; i++) {
            if (i % 8 == 0) {
                x ^= x >>> 12;
                x ^= x << 25;
                x ^= x >>> 27;
                word = x * 0x2545f4914f6cdd1dL;
            }
            data[i] ^= (byte) (word >>> (8 * (i % 8)));
        }
    }

    private static byte[] seal(long seed, byte[] data) {
        long h = fnv(seed, data);
        byte[] seal = new byte[8];
        for (int i = 0; i < 8; i++) {
            seal[i] = (byte) (h >>> (8 * (7 - i)));
        }
        return seal;
    }
}
