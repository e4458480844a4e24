/*
 * Natives of jp.co.gallarix.hybridapp.ZipExtractor: extraction with libzip on a thread of its
 * own, reporting to the Java object through nativeOnEntry, nativeOnProgress and nativeOnFinish.
 * Result codes passed to nativeOnFinish: 0 success, 1 failure, 2 cancelled.
 */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zip.h>
#include "native_jni.h"

enum { RESULT_OK = 0, RESULT_FAILED = 1, RESULT_CANCELLED = 2 };

struct extractor {
    zip_t *archive;
    char *source;          /* path of the open archive */
    char *dest;            /* destination folder of the running extraction */
    jobject self;          /* global reference held while the thread runs */
    pthread_t thread;
    int has_thread;        /* a thread was started and not joined yet */
    atomic_int cancelled;
};

static JavaVM *vm;

struct callbacks {
    JNIEnv *env;
    jobject self;
    jmethodID on_entry, on_progress, on_finish;
    jstring source;
};

static jint clamp_int(zip_uint64_t v)
{
    return v > INT_MAX ? INT_MAX : (jint)v;
}

/* Creates every missing folder of path, like mkdir -p. */
static int make_dirs(const char *path)
{
    char *copy = strdup(path);
    if (copy == NULL) return -1;
    for (char *p = copy + 1; ; p++) {
        if (*p == '/' || *p == '\0') {
            char c = *p;
            *p = '\0';
            if (mkdir(copy, 0755) != 0 && errno != EEXIST) {
                free(copy);
                return -1;
            }
            if (c == '\0') break;
            *p = c;
        }
    }
    free(copy);
    return 0;
}

static void check_exception(JNIEnv *env)
{
    /* A listener's exception is printed and cleared so the extraction can go on. */
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

/* Writes one file entry to out_path, reporting progress after every chunk. */
static int extract_file(struct extractor *x, struct callbacks *cb, zip_uint64_t index,
                        const char *out_path, jstring jdest, jint entry_index, jint entry_count,
                        jint file_index, jint file_count, zip_uint64_t size,
                        zip_uint64_t *total_done, zip_uint64_t total_size)
{
    zip_file_t *zf = zip_fopen_index(x->archive, index, 0);
    if (zf == NULL) return RESULT_FAILED;
    int fd = open(out_path, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC, 0644);
    if (fd < 0) {
        zip_fclose(zf);
        return RESULT_FAILED;
    }
    int result = RESULT_OK, reported = 0;
    zip_uint64_t done = 0;
    char buf[65536];
    for (;;) {
        if (atomic_load(&x->cancelled)) { result = RESULT_CANCELLED; break; }
        zip_int64_t n = zip_fread(zf, buf, sizeof buf);
        if (n < 0) { result = RESULT_FAILED; break; }
        if (n == 0 && reported) break;
        for (zip_int64_t off = 0; off < n; ) {
            ssize_t w = write(fd, buf + off, (size_t)(n - off));
            if (w < 0 && errno == EINTR) continue;
            if (w <= 0) { result = RESULT_FAILED; break; }
            off += w;
        }
        if (result != RESULT_OK) break;
        done += (zip_uint64_t)n;
        *total_done += (zip_uint64_t)n;
        (*cb->env)->CallVoidMethod(cb->env, cb->self, cb->on_progress, cb->source, jdest,
                                   entry_index, entry_count, file_index, file_count,
                                   clamp_int(done), clamp_int(size),
                                   clamp_int(*total_done), clamp_int(total_size));
        check_exception(cb->env);
        reported = 1;
        if (n == 0) break;
    }
    if (close(fd) != 0 && result == RESULT_OK) result = RESULT_FAILED;
    zip_fclose(zf);
    return result;
}

static int extract_all(struct extractor *x, struct callbacks *cb)
{
    if (x->archive == NULL || x->dest == NULL) return RESULT_FAILED;
    zip_int64_t count = zip_get_num_entries(x->archive, 0);
    if (count < 0) return RESULT_FAILED;

    /* First pass: number of files and their total size. */
    zip_uint64_t total_size = 0, total_done = 0;
    jint file_count = 0, file_index = 0;
    zip_stat_t st;
    for (zip_int64_t i = 0; i < count; i++) {
        if (zip_stat_index(x->archive, (zip_uint64_t)i, 0, &st) != 0) return RESULT_FAILED;
        size_t len = strlen(st.name);
        if (len > 0 && st.name[len - 1] != '/') {
            file_count++;
            total_size += st.size;
        }
    }
    if (make_dirs(x->dest) != 0) return RESULT_FAILED;

    JNIEnv *env = cb->env;
    for (zip_int64_t i = 0; i < count; i++) {
        if (atomic_load(&x->cancelled)) return RESULT_CANCELLED;
        if (zip_stat_index(x->archive, (zip_uint64_t)i, 0, &st) != 0) return RESULT_FAILED;
        const char *name = st.name;
        size_t len = strlen(name);
        /* Entries must stay under the destination: no absolute paths and no ".." parts. */
        if (len == 0 || name[0] == '/' || !path_has_no_dotdot(name)) return RESULT_FAILED;
        int is_dir = name[len - 1] == '/';

        size_t out_len = strlen(x->dest) + len + 2;
        char *out_path = malloc(out_len);
        if (out_path == NULL) return RESULT_FAILED;
        snprintf(out_path, out_len, "%s/%s", x->dest, name);
        if (is_dir) out_path[strlen(out_path) - 1] = '\0';

        if ((*env)->PushLocalFrame(env, 8) != 0) {
            free(out_path);
            return RESULT_FAILED;
        }
        jstring jdest = utf8_to_jstring(env, out_path);
        (*env)->CallVoidMethod(env, cb->self, cb->on_entry, cb->source, jdest, (jint)i, (jint)count);
        check_exception(env);

        int result = RESULT_OK;
        if (is_dir) {
            if (make_dirs(out_path) != 0) result = RESULT_FAILED;
        } else {
            char *slash = strrchr(out_path, '/');
            *slash = '\0';
            if (make_dirs(out_path) != 0) result = RESULT_FAILED;
            *slash = '/';
            if (result == RESULT_OK)
                result = extract_file(x, cb, (zip_uint64_t)i, out_path, jdest, (jint)i, (jint)count,
                                      file_index, file_count, st.size, &total_done, total_size);
            file_index++;
        }
        (*env)->PopLocalFrame(env, NULL);
        free(out_path);
        if (result != RESULT_OK) return result;
    }
    return RESULT_OK;
}

static void *extract_thread(void *arg)
{
    struct extractor *x = arg;
    struct callbacks cb;
    if ((*vm)->AttachCurrentThread(vm, (void **)&cb.env, NULL) != JNI_OK) return NULL;
    JNIEnv *env = cb.env;
    jobject self = x->self;
    cb.self = self;
    jclass cls = (*env)->GetObjectClass(env, self);
    cb.on_entry = (*env)->GetMethodID(env, cls, "nativeOnEntry",
                                      "(Ljava/lang/String;Ljava/lang/String;II)V");
    cb.on_progress = (*env)->GetMethodID(env, cls, "nativeOnProgress",
                                         "(Ljava/lang/String;Ljava/lang/String;IIIIIIII)V");
    cb.on_finish = (*env)->GetMethodID(env, cls, "nativeOnFinish", "(I)V");
    cb.source = utf8_to_jstring(env, x->source != NULL ? x->source : "");

    int result = RESULT_FAILED;
    if (cb.on_entry && cb.on_progress && cb.on_finish && cb.source) result = extract_all(x, &cb);
    if (cb.on_finish) {
        (*env)->CallVoidMethod(env, self, cb.on_finish, (jint)result);
        check_exception(env);
    } else {
        (*env)->ExceptionClear(env);
    }
    /* After this the Java object may be finalized; x is freed only after joining this thread. */
    x->self = NULL;
    (*env)->DeleteGlobalRef(env, self);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Waits for a started extraction to end. */
static void join_thread(struct extractor *x)
{
    if (x->has_thread) {
        pthread_join(x->thread, NULL);
        x->has_thread = 0;
    }
}

static void close_archive(struct extractor *x)
{
    atomic_store(&x->cancelled, 1);
    join_thread(x);
    if (x->archive != NULL) zip_discard(x->archive);
    x->archive = NULL;
    free(x->source);
    x->source = NULL;
}

JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCreateInstance(JNIEnv *env, jobject self)
{
    if (vm == NULL) (*env)->GetJavaVM(env, &vm);
    struct extractor *x = calloc(1, sizeof *x);
    return TO_HANDLE(x);
}

/* Opens the archive; false for a missing or broken zip. */
JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeOpen(JNIEnv *env, jobject self, jlong handle,
                                                      jstring jpath)
{
    struct extractor *x = FROM_HANDLE(struct extractor, handle);
    if (x == NULL) return JNI_FALSE;
    close_archive(x);
    char *path = jstring_to_utf8(env, jpath);
    if (path == NULL) return JNI_FALSE;
    int error = 0;
    x->archive = zip_open(path, ZIP_RDONLY, &error);
    if (x->archive == NULL) {
        free(path);
        return JNI_FALSE;
    }
    x->source = path;
    return JNI_TRUE;
}

/* Starts extracting every entry under destPath; the result comes through nativeOnFinish. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeExtract(JNIEnv *env, jobject self, jlong handle,
                                                         jstring jdest)
{
    struct extractor *x = FROM_HANDLE(struct extractor, handle);
    if (x == NULL) return;
    join_thread(x);
    free(x->dest);
    x->dest = jstring_to_utf8(env, jdest);
    atomic_store(&x->cancelled, 0);
    x->self = (*env)->NewGlobalRef(env, self);
    if (pthread_create(&x->thread, NULL, extract_thread, x) == 0) {
        x->has_thread = 1;
        return;
    }
    /* No thread: report the failure from here. */
    (*env)->DeleteGlobalRef(env, x->self);
    x->self = NULL;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID on_finish = (*env)->GetMethodID(env, cls, "nativeOnFinish", "(I)V");
    if (on_finish != NULL) (*env)->CallVoidMethod(env, self, on_finish, (jint)RESULT_FAILED);
}

/* Makes a running extraction stop; it then finishes with RESULT_CANCELLED. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCancel(JNIEnv *env, jobject self, jlong handle)
{
    struct extractor *x = FROM_HANDLE(struct extractor, handle);
    if (x != NULL) atomic_store(&x->cancelled, 1);
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeClose(JNIEnv *env, jobject self, jlong handle)
{
    struct extractor *x = FROM_HANDLE(struct extractor, handle);
    if (x != NULL) close_archive(x);
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeDestroyInstance(JNIEnv *env, jobject self,
                                                                 jlong handle)
{
    struct extractor *x = FROM_HANDLE(struct extractor, handle);
    if (x == NULL) return;
    close_archive(x);
    free(x->dest);
    free(x);
}
