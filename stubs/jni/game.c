/*
 * Stand-in for the game's native library "game" (its cocos2d-x side is not available here): each
 * BFNative function only reports its name through android.util.Log under the tag "BFNative".
 */
#include <jni.h>

static void report(JNIEnv *env, const char *name) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "BFNative"),
            (*env)->NewStringUTF(env, name));
}

JNIEXPORT void JNICALL Java_com_zalvitro_bf_BFNative_startLogin(JNIEnv *env, jclass cls) {
    report(env, "startLogin");
}

JNIEXPORT void JNICALL Java_com_zalvitro_bf_BFNative_dirctorEnd(JNIEnv *env, jclass cls) {
    report(env, "dirctorEnd");
}

JNIEXPORT void JNICALL Java_com_zalvitro_bf_BFNative_onPayEmbedWebViewClosed(JNIEnv *env, jclass cls) {
    report(env, "onPayEmbedWebViewClosed");
}
