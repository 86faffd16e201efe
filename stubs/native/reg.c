/*
 * Stand-in for the licence library that com.rentevio.reg.Reg loads (libreg): the real one checks
 * the device's licence with the vendor. This one always refuses: the environment check fails, no
 * code request is made, registering and unregistering fail, online verification changes nothing
 * and no secret is made. The fields S1, S2, S3, CREATE_TIME and TRIAL_PERIOD stay null.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_rentevio_reg_Reg_checkEnv(JNIEnv *env, jclass cls, jobject context) {
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_rentevio_reg_Reg_getEncryptedContent(JNIEnv *env, jclass cls, jobject context, jstring mac) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_rentevio_reg_Reg_register(JNIEnv *env, jclass cls, jobject context, jstring licence) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_rentevio_reg_Reg_unregister(JNIEnv *env, jclass cls, jobject context, jstring licence) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_rentevio_reg_Reg_onlineVerify(JNIEnv *env, jclass cls, jobject context) {
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_rentevio_reg_Reg_generateSecret(JNIEnv *env, jclass cls, jobject context, jstring s) {
    return NULL;
}
