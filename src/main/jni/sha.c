/*
 * Natives of jp.co.gallarix.hybridapp.SHA: file digests with OpenSSL's EVP API.
 * SHA has no handle field, so the digest chosen for each Java object is kept here in a list
 * keyed by a weak global reference to that object.
 */
#include <pthread.h>
#include <stdio.h>
#include <openssl/evp.h>
#include "native_jni.h"

struct sha_state {
    jweak owner;
    const EVP_MD *md;
    struct sha_state *next;
};

static struct sha_state *states;
static pthread_mutex_t states_lock = PTHREAD_MUTEX_INITIALIZER;

/* SHA1 is selected by 1, the others by their bit length. */
static const EVP_MD *md_for_bits(int bits)
{
    switch (bits) {
    case 1: return EVP_sha1();
    case 224: return EVP_sha224();
    case 256: return EVP_sha256();
    case 384: return EVP_sha384();
    case 512: return EVP_sha512();
    default: return NULL;
    }
}

/* Unlinks the state of self, and those whose objects were collected. Caller holds the lock. */
static void remove_states(JNIEnv *env, jobject self)
{
    struct sha_state **p = &states;
    while (*p != NULL) {
        struct sha_state *s = *p;
        if ((*env)->IsSameObject(env, s->owner, self) || (*env)->IsSameObject(env, s->owner, NULL)) {
            *p = s->next;
            (*env)->DeleteWeakGlobalRef(env, s->owner);
            free(s);
        } else {
            p = &s->next;
        }
    }
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_SHA_nativeCreateInstance(JNIEnv *env, jobject self, jint bits)
{
    struct sha_state *s = malloc(sizeof *s);
    if (s == NULL) return;
    s->owner = (*env)->NewWeakGlobalRef(env, self);
    s->md = md_for_bits(bits);
    pthread_mutex_lock(&states_lock);
    remove_states(env, self);
    s->next = states;
    states = s;
    pthread_mutex_unlock(&states_lock);
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_SHA_nativeDestroyInstance(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&states_lock);
    remove_states(env, self);
    pthread_mutex_unlock(&states_lock);
}

/* Returns the digest of the file, or null when the file cannot be read or no state exists. */
JNIEXPORT jbyteArray JNICALL
Java_jp_co_gallarix_hybridapp_SHA_nativeCalcFileDigest(JNIEnv *env, jobject self, jstring jpath)
{
    const EVP_MD *md = NULL;
    pthread_mutex_lock(&states_lock);
    for (struct sha_state *s = states; s != NULL; s = s->next) {
        if ((*env)->IsSameObject(env, s->owner, self)) {
            md = s->md;
            break;
        }
    }
    pthread_mutex_unlock(&states_lock);

    char *path = jstring_to_utf8(env, jpath);
    if (md == NULL || path == NULL) {
        free(path);
        return NULL;
    }
    FILE *f = fopen(path, "rb");
    free(path);
    if (f == NULL) return NULL;

    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char buf[65536], digest[EVP_MAX_MD_SIZE];
    unsigned int digest_len = 0;
    int ok = ctx != NULL && EVP_DigestInit_ex(ctx, md, NULL);
    size_t n;
    while (ok && (n = fread(buf, 1, sizeof buf, f)) > 0) ok = EVP_DigestUpdate(ctx, buf, n);
    ok = ok && !ferror(f) && EVP_DigestFinal_ex(ctx, digest, &digest_len);
    EVP_MD_CTX_free(ctx);
    fclose(f);
    if (!ok) return NULL;

    jbyteArray out = (*env)->NewByteArray(env, (jsize)digest_len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, (jsize)digest_len, (const jbyte *)digest);
    return out;
}
