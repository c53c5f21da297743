/*
 * Stand-in for the native libSspCore that SecTool loads: toEncode returns the
 * FNV-1a 64-bit hash of the data's (modified) UTF-8 bytes as 16 lowercase hex
 * digits. The stand-in server recomputes it to check the "sec" field.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_valvobex_utils_SecTool_toEncode(JNIEnv *env, jobject thiz, jobject ctx, jstring data) {
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    unsigned long long h = 0xcbf29ce484222325ULL;
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        h ^= *p;
        h *= 0x100000001b3ULL;
    }
    (*env)->ReleaseStringUTFChars(env, data, s);
    char out[17];
    snprintf(out, sizeof out, "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}
