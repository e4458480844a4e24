/*
 * Helpers shared by the native_jni sources: string conversion between Java and UTF-8 C strings,
 * and the ".." check used against path traversal.
 */
#ifndef NATIVE_JNI_H
#define NATIVE_JNI_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Handles handed to Java are plain pointers stored in a long. */
#define TO_HANDLE(p) ((jlong)(intptr_t)(p))
#define FROM_HANDLE(type, h) ((type *)(intptr_t)(h))

/* Copies a Java string as standard UTF-8 into malloc'd memory; NULL for null or on failure. */
static inline char *jstring_to_utf8(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, get_bytes, charset);
    char *out = NULL;
    if (bytes != NULL && !(*env)->ExceptionCheck(env)) {
        jsize n = (*env)->GetArrayLength(env, bytes);
        out = malloc((size_t)n + 1);
        if (out != NULL) {
            (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
            out[n] = '\0';
        }
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

/* Makes a Java string from standard UTF-8 (NewStringUTF expects modified UTF-8). */
static inline jstring utf8_to_jstring(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring out = (jstring)(*env)->NewObject(env, cls, ctor, bytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

/* True when no '/'-separated component of path is "..". */
static inline int path_has_no_dotdot(const char *path)
{
    const char *p = path;
    while (*p) {
        const char *end = strchr(p, '/');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        if (len == 2 && p[0] == '.' && p[1] == '.') return 0;
        if (!end) break;
        p = end + 1;
    }
    return 1;
}

#endif
