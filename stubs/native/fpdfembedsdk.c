/*
 * Stand-in for the native part (libfpdfembedsdk.so) of the embedded PDF library that ReaderView
 * loads with System.loadLibrary("fpdfembedsdk"). The library itself can't be had; its Java bridge
 * EMBJavaSupport (stubs/java, com.ralvavan.dp.reader.layoutelements.pdf.tile) does the work in
 * Java, so this part only has to load: it declares the JNI version it needs.
 * Built by the Maven build with gcc into target/native/libfpdfembedsdk.so.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
