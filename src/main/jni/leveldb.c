/*
 * Natives of jp.co.gallarix.hybridapp.LevelDB: a key-value store on leveldb's C API.
 * Closing a database also releases the leveldb iterators still open on it (leveldb requires
 * that), so it can be reopened at once; their Java wrappers then report no more entries.
 */
#include <pthread.h>
#include <leveldb/c.h>
#include "native_jni.h"

struct iter;

struct db {
    leveldb_t *db;
    leveldb_options_t *options;
    leveldb_readoptions_t *read_options;
    leveldb_writeoptions_t *write_options;
    struct iter *iters;     /* open iterators, released on close */
};

struct iter {
    struct db *owner;       /* NULL once the database is closed */
    leveldb_iterator_t *it;
    struct iter *next;
};

/* Data calls take the lock shared; close, destroy and iterator bookkeeping take it exclusive. */
static pthread_rwlock_t lock = PTHREAD_RWLOCK_INITIALIZER;

static jbyteArray to_byte_array(JNIEnv *env, const char *data, size_t len)
{
    jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)data);
    return out;
}

/* Closes the database and frees everything; iterators left open lose their leveldb iterator. */
static void close_db(struct db *d)
{
    for (struct iter *i = d->iters; i != NULL; i = i->next) {
        leveldb_iter_destroy(i->it);
        i->it = NULL;
        i->owner = NULL;
    }
    if (d->db != NULL) leveldb_close(d->db);
    leveldb_options_destroy(d->options);
    leveldb_readoptions_destroy(d->read_options);
    leveldb_writeoptions_destroy(d->write_options);
    free(d);
}

/* Reads the LevelDB.Options fields and opens the database; 0 on failure. */
JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeCreateInstance(JNIEnv *env, jobject self,
                                                           jstring jpath, jobject joptions)
{
    if (joptions == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, joptions);
#define FIELD(name, sig) (*env)->GetFieldID(env, cls, name, sig)
    jfieldID create_if_missing = FIELD("create_if_missing", "Z");
    jfieldID error_if_exists = FIELD("error_if_exists", "Z");
    jfieldID paranoid_checks = FIELD("paranoid_checks", "Z");
    jfieldID write_buffer_size = FIELD("write_buffer_size", "J");
    jfieldID max_open_files = FIELD("max_open_files", "I");
    jfieldID block_size = FIELD("block_size", "J");
    jfieldID block_restart_interval = FIELD("block_restart_interval", "I");
    jfieldID max_file_size = FIELD("max_file_size", "J");
    jfieldID compression = FIELD("compression", "I");
#undef FIELD
    if ((*env)->ExceptionCheck(env)) return 0;

    char *path = jstring_to_utf8(env, jpath);
    struct db *d = calloc(1, sizeof *d);
    if (path == NULL || d == NULL) {
        free(path);
        free(d);
        return 0;
    }
    d->options = leveldb_options_create();
    leveldb_options_set_create_if_missing(d->options,
        (*env)->GetBooleanField(env, joptions, create_if_missing));
    leveldb_options_set_error_if_exists(d->options,
        (*env)->GetBooleanField(env, joptions, error_if_exists));
    leveldb_options_set_paranoid_checks(d->options,
        (*env)->GetBooleanField(env, joptions, paranoid_checks));
    leveldb_options_set_write_buffer_size(d->options,
        (size_t)(*env)->GetLongField(env, joptions, write_buffer_size));
    leveldb_options_set_max_open_files(d->options,
        (*env)->GetIntField(env, joptions, max_open_files));
    leveldb_options_set_block_size(d->options,
        (size_t)(*env)->GetLongField(env, joptions, block_size));
    leveldb_options_set_block_restart_interval(d->options,
        (*env)->GetIntField(env, joptions, block_restart_interval));
    leveldb_options_set_max_file_size(d->options,
        (size_t)(*env)->GetLongField(env, joptions, max_file_size));
    leveldb_options_set_compression(d->options, (*env)->GetIntField(env, joptions, compression));
    d->read_options = leveldb_readoptions_create();
    d->write_options = leveldb_writeoptions_create();

    char *err = NULL;
    d->db = leveldb_open(d->options, path, &err);
    free(path);
    if (err != NULL || d->db == NULL) {
        leveldb_free(err);
        close_db(d);
        return 0;
    }
    return TO_HANDLE(d);
}

/* The wrapper's close: the handle is dropped afterwards, so everything is released here. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(JNIEnv *env, jobject self, jlong handle)
{
    struct db *d = FROM_HANDLE(struct db, handle);
    if (d == NULL) return;
    pthread_rwlock_wrlock(&lock);
    close_db(d);
    pthread_rwlock_unlock(&lock);
}

/* Called by finalize; the handle is 0 when the database was closed before. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyInstance(JNIEnv *env, jobject self,
                                                            jlong handle)
{
    Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(env, self, handle);
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativePut(JNIEnv *env, jobject self, jlong handle,
                                                jbyteArray key, jbyteArray value)
{
    struct db *d = FROM_HANDLE(struct db, handle);
    if (d == NULL || key == NULL || value == NULL) return;
    jsize klen = (*env)->GetArrayLength(env, key), vlen = (*env)->GetArrayLength(env, value);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *v = (*env)->GetByteArrayElements(env, value, NULL);
    if (k != NULL && v != NULL) {
        char *err = NULL;
        pthread_rwlock_rdlock(&lock);
        leveldb_put(d->db, d->write_options, (const char *)k, (size_t)klen, (const char *)v,
                    (size_t)vlen, &err);
        pthread_rwlock_unlock(&lock);
        leveldb_free(err);
    }
    if (v != NULL) (*env)->ReleaseByteArrayElements(env, value, v, JNI_ABORT);
    if (k != NULL) (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
}

/* The value stored under key, or null when absent. */
JNIEXPORT jbyteArray JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeGet(JNIEnv *env, jobject self, jlong handle,
                                                jbyteArray key)
{
    struct db *d = FROM_HANDLE(struct db, handle);
    if (d == NULL || key == NULL) return NULL;
    jsize klen = (*env)->GetArrayLength(env, key);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    if (k == NULL) return NULL;
    char *err = NULL;
    size_t vlen = 0;
    pthread_rwlock_rdlock(&lock);
    char *v = leveldb_get(d->db, d->read_options, (const char *)k, (size_t)klen, &vlen, &err);
    pthread_rwlock_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    jbyteArray out = v != NULL && err == NULL ? to_byte_array(env, v, vlen) : NULL;
    leveldb_free(v);
    leveldb_free(err);
    return out;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeDelete(JNIEnv *env, jobject self, jlong handle,
                                                   jbyteArray key)
{
    struct db *d = FROM_HANDLE(struct db, handle);
    if (d == NULL || key == NULL) return;
    jsize klen = (*env)->GetArrayLength(env, key);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    if (k == NULL) return;
    char *err = NULL;
    pthread_rwlock_rdlock(&lock);
    leveldb_delete(d->db, d->write_options, (const char *)k, (size_t)klen, &err);
    pthread_rwlock_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    leveldb_free(err);
}

/* An iterator at the first key; 0 for a closed (0) handle. */
JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeNewIterator(JNIEnv *env, jobject self, jlong handle)
{
    struct db *d = FROM_HANDLE(struct db, handle);
    if (d == NULL) return 0;
    struct iter *i = calloc(1, sizeof *i);
    if (i == NULL) return 0;
    pthread_rwlock_wrlock(&lock);
    i->owner = d;
    i->it = leveldb_create_iterator(d->db, d->read_options);
    leveldb_iter_seek_to_first(i->it);
    i->next = d->iters;
    d->iters = i;
    pthread_rwlock_unlock(&lock);
    return TO_HANDLE(i);
}

JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorHasNext(JNIEnv *env, jobject self,
                                                            jlong handle)
{
    struct iter *i = FROM_HANDLE(struct iter, handle);
    if (i == NULL) return JNI_FALSE;
    pthread_rwlock_rdlock(&lock);
    jboolean valid = i->it != NULL && leveldb_iter_valid(i->it) ? JNI_TRUE : JNI_FALSE;
    pthread_rwlock_unlock(&lock);
    return valid;
}

/* The current entry as a SimpleImmutableEntry<byte[], byte[]>, then moves on; null at the end. */
JNIEXPORT jobject JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorNext(JNIEnv *env, jobject self, jlong handle)
{
    struct iter *i = FROM_HANDLE(struct iter, handle);
    if (i == NULL) return NULL;
    jbyteArray key = NULL, value = NULL;
    pthread_rwlock_rdlock(&lock);
    if (i->it != NULL && leveldb_iter_valid(i->it)) {
        size_t klen = 0, vlen = 0;
        const char *k = leveldb_iter_key(i->it, &klen);
        const char *v = leveldb_iter_value(i->it, &vlen);
        key = to_byte_array(env, k, klen);
        value = to_byte_array(env, v, vlen);
        leveldb_iter_next(i->it);
    }
    pthread_rwlock_unlock(&lock);
    if (key == NULL || value == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/util/AbstractMap$SimpleImmutableEntry");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    return (*env)->NewObject(env, cls, ctor, key, value);
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyIterator(JNIEnv *env, jobject self,
                                                            jlong handle)
{
    struct iter *i = FROM_HANDLE(struct iter, handle);
    if (i == NULL) return;
    pthread_rwlock_wrlock(&lock);
    if (i->owner != NULL) {
        struct iter **p = &i->owner->iters;
        while (*p != i) p = &(*p)->next;
        *p = i->next;
    }
    if (i->it != NULL) leveldb_iter_destroy(i->it);
    pthread_rwlock_unlock(&lock);
    free(i);
}
