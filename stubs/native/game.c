/*
 * Stand-in for the game's own native library, which implements CPPHelper's two natives in the
 * real game. It is not part of the library: it hands each call, as one line, to
 * gamenative.GameNativeLibrary.record, which prints it and keeps it for the host example and tests.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *call, const char *value) {
    char line[512];
    snprintf(line, sizeof line, "%s(%s)", call, value);
    jclass holder = (*env)->FindClass(env, "gamenative/GameNativeLibrary");
    if (holder == NULL) {
        return;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, holder, "record", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, holder, method, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_veldatro_plugins_cpputils_CPPHelper_setNetworkConnected(
        JNIEnv *env, jclass clazz, jboolean isConnected) {
    record(env, "setNetworkConnected", isConnected ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_veldatro_plugins_cpputils_CPPHelper_setAdvertiserId(
        JNIEnv *env, jclass clazz, jstring advertiserId) {
    const char *id = advertiserId == NULL ? NULL : (*env)->GetStringUTFChars(env, advertiserId, NULL);
    record(env, "setAdvertiserId", id == NULL ? "null" : id);
    if (id != NULL) {
        (*env)->ReleaseStringUTFChars(env, advertiserId, id);
    }
}
