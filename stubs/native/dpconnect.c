/*
 * Stand-in for the native library "dpconnect" (libdpconnect.so) that ConnectionHelper loads: its
 * two methods seal the JSON of each request and open the data of each answer of the publishing
 * server. The library itself can't be had; this one does a real, reversible encoding that the
 * kiosk server stand-in (stubs/server, Envelope.java) shares:
 *
 *   seed   = FNV-1a 64 over  serverKey, 0x00, appKey, 0x00, envKey   (strings as UTF-8)
 *   stream = xorshift64* from seed; each step gives 8 bytes, little-endian
 *   crypt  = data XOR stream
 *   seal   = FNV-1a 64 over data, starting from seed, 8 bytes big-endian ("crypted")
 *   envKey = 16 random bytes, new for each message
 *
 * Opening checks the seal: data sealed under other keys, or changed, gives null.
 * Built by the Maven build with gcc into target/native/libdpconnect.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FNV_OFFSET 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL
#define ENV_KEY_SIZE 16
#define SEAL_SIZE 8

static uint64_t fnv(uint64_t h, const unsigned char *data, size_t length) {
    size_t i;
    for (i = 0; i < length; i++) {
        h ^= data[i];
        h *= FNV_PRIME;
    }
    return h;
}

static uint64_t make_seed(const unsigned char *serverKey, size_t serverKeyLength, const unsigned char *appKey,
        size_t appKeyLength, const unsigned char *envKey, size_t envKeyLength) {
    static const unsigned char zero = 0;
    uint64_t h = FNV_OFFSET;
    h = fnv(h, serverKey, serverKeyLength);
    h = fnv(h, &zero, 1);
    h = fnv(h, appKey, appKeyLength);
    h = fnv(h, &zero, 1);
    h = fnv(h, envKey, envKeyLength);
    return h != 0 ? h : 0x9e3779b97f4a7c15ULL;
}

/* XORs data with the stream of the seed, in place. */
static void apply_stream(uint64_t seed, unsigned char *data, size_t length) {
    uint64_t x = seed, word = 0;
    size_t i;
    for (i = 0; i < length; i++) {
        if (i % 8 == 0) {
            x ^= x >> 12;
            x ^= x << 25;
            x ^= x >> 27;
            word = x * 0x2545f4914f6cdd1dULL;
        }
        data[i] ^= (unsigned char) (word >> (8 * (i % 8)));
    }
}

static void make_seal(uint64_t seed, const unsigned char *data, size_t length, unsigned char *seal) {
    uint64_t h = fnv(seed, data, length);
    int i;
    for (i = 0; i < SEAL_SIZE; i++) {
        seal[i] = (unsigned char) (h >> (8 * (SEAL_SIZE - 1 - i)));
    }
}

static void random_bytes(unsigned char *buffer, size_t length) {
    size_t done = 0, i;
    FILE *random = fopen("/dev/urandom", "rb");
    if (random != NULL) {
        done = fread(buffer, 1, length, random);
        fclose(random);
    }
    if (done < length) {
        uint64_t x = (uint64_t) time(NULL) ^ (uint64_t) clock() ^ (uint64_t) (uintptr_t) buffer;
        for (i = done; i < length; i++) {
            x = x * 6364136223846793005ULL + 1442695040888963407ULL;
            buffer[i] = (unsigned char) (x >> 56);
        }
    }
}

/* The UTF-8 bytes of a Java string, or NULL. */
static jbyteArray utf8_bytes(JNIEnv *env, jstring string) {
    jclass stringClass;
    jmethodID getBytes;
    if (string == NULL) {
        return NULL;
    }
    stringClass = (*env)->FindClass(env, "java/lang/String");
    getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, string, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Copies a Java byte array into a new buffer (never NULL for a non-NULL array). */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray array, jsize *length) {
    unsigned char *buffer;
    *length = array != NULL ? (*env)->GetArrayLength(env, array) : 0;
    buffer = malloc((size_t) *length + 1);
    if (buffer != NULL && *length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *) buffer);
    }
    return buffer;
}

static jbyteArray new_byte_array(JNIEnv *env, const unsigned char *data, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && length > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    }
    return array;
}

static uint64_t seed_of(JNIEnv *env, jstring serverKey, jstring appKey, const unsigned char *envKey,
        size_t envKeyLength) {
    jsize serverKeyLength, appKeyLength;
    unsigned char *server = copy_bytes(env, utf8_bytes(env, serverKey), &serverKeyLength);
    unsigned char *app = copy_bytes(env, utf8_bytes(env, appKey), &appKeyLength);
    uint64_t seed = make_seed(server, (size_t) serverKeyLength, app, (size_t) appKeyLength, envKey, envKeyLength);
    free(server);
    free(app);
    return seed;
}

/* Object[]{crypt, crypted, envKey} for the data string. */
JNIEXPORT jobjectArray JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_dataDictionaryWithString(JNIEnv *env,
        jclass clazz, jstring serverKey, jstring appKey, jstring dataString) {
    unsigned char envKey[ENV_KEY_SIZE], seal[SEAL_SIZE];
    jsize length;
    unsigned char *data;
    uint64_t seed;
    jobjectArray result;

    if (dataString == NULL) {
        return NULL;
    }
    random_bytes(envKey, ENV_KEY_SIZE);
    seed = seed_of(env, serverKey, appKey, envKey, ENV_KEY_SIZE);
    data = copy_bytes(env, utf8_bytes(env, dataString), &length);
    make_seal(seed, data, (size_t) length, seal);
    apply_stream(seed, data, (size_t) length);

    result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, new_byte_array(env, data, length));
    (*env)->SetObjectArrayElement(env, result, 1, new_byte_array(env, seal, SEAL_SIZE));
    (*env)->SetObjectArrayElement(env, result, 2, new_byte_array(env, envKey, ENV_KEY_SIZE));
    free(data);
    return result;
}

/* The string sealed in (crypt, crypted, envKey), or null when the seal does not match. */
JNIEXPORT jstring JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_stringWithDataDictionary(JNIEnv *env,
        jclass clazz, jstring serverKey, jstring appKey, jbyteArray crypt, jbyteArray crypted, jbyteArray envKey) {
    jsize length, sealLength, envKeyLength;
    unsigned char *data, *givenSeal, *key, seal[SEAL_SIZE];
    uint64_t seed;
    jstring result = NULL;

    if (crypt == NULL || crypted == NULL || envKey == NULL) {
        return NULL;
    }
    key = copy_bytes(env, envKey, &envKeyLength);
    seed = seed_of(env, serverKey, appKey, key, (size_t) envKeyLength);
    data = copy_bytes(env, crypt, &length);
    givenSeal = copy_bytes(env, crypted, &sealLength);
    apply_stream(seed, data, (size_t) length);
    make_seal(seed, data, (size_t) length, seal);

    if (sealLength == SEAL_SIZE && memcmp(seal, givenSeal, SEAL_SIZE) == 0) {
        jclass stringClass = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
        result = (jstring) (*env)->NewObject(env, stringClass, init, new_byte_array(env, data, length),
                (*env)->NewStringUTF(env, "UTF-8"));
    }
    free(key);
    free(data);
    free(givenSeal);
    return result;
}
