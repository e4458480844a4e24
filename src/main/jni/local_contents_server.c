/*
 * Natives of jp.co.gallarix.hybridapp.LocalContentsServer: an HTTP server on 127.0.0.1 made with
 * libmicrohttpd that serves the files under a root folder. TLS is not supported; the device
 * password, path mappings and common name are accepted and not used.
 */
#include <arpa/inet.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>
#include <microhttpd.h>
#include "native_jni.h"

struct server {
    char *root;
    int header_count;
    char **header_names, **header_values;   /* added to every response */
    struct MHD_Daemon *daemon;
    int port;          /* last bound port, kept while suspended */
    int threads;
    int suspended;
    pthread_mutex_t lock;
};

static const char *const content_types[][2] = {
    {"html", "text/html; charset=utf-8"}, {"htm", "text/html; charset=utf-8"},
    {"js", "text/javascript; charset=utf-8"}, {"mjs", "text/javascript; charset=utf-8"},
    {"css", "text/css; charset=utf-8"}, {"json", "application/json; charset=utf-8"},
    {"txt", "text/plain; charset=utf-8"}, {"xml", "application/xml"},
    {"svg", "image/svg+xml"}, {"png", "image/png"}, {"jpg", "image/jpeg"},
    {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"webp", "image/webp"},
    {"ico", "image/x-icon"}, {"woff", "font/woff"}, {"woff2", "font/woff2"},
    {"ttf", "font/ttf"}, {"otf", "font/otf"}, {"mp3", "audio/mpeg"}, {"wav", "audio/wav"},
    {"mp4", "video/mp4"}, {"webm", "video/webm"}, {"pdf", "application/pdf"},
    {"wasm", "application/wasm"},
};

static const char *content_type_for(const char *path)
{
    const char *slash = strrchr(path, '/');
    const char *dot = strrchr(path, '.');
    if (dot != NULL && (slash == NULL || dot > slash)) {
        for (size_t i = 0; i < sizeof content_types / sizeof content_types[0]; i++)
            if (strcasecmp(dot + 1, content_types[i][0]) == 0) return content_types[i][1];
    }
    return "application/octet-stream";
}

static enum MHD_Result send_response(struct server *s, struct MHD_Connection *connection,
                                     unsigned int status, struct MHD_Response *response,
                                     const char *content_type)
{
    if (response == NULL) return MHD_NO;
    MHD_add_response_header(response, MHD_HTTP_HEADER_CONTENT_TYPE, content_type);
    for (int i = 0; i < s->header_count; i++)
        MHD_add_response_header(response, s->header_names[i], s->header_values[i]);
    enum MHD_Result ret = MHD_queue_response(connection, status, response);
    MHD_destroy_response(response);
    return ret;
}

static enum MHD_Result send_error(struct server *s, struct MHD_Connection *connection,
                                  unsigned int status, const char *text)
{
    struct MHD_Response *response =
        MHD_create_response_from_buffer(strlen(text), (void *)text, MHD_RESPMEM_PERSISTENT);
    return send_response(s, connection, status, response, "text/plain; charset=utf-8");
}

/* Serves GET and HEAD of files under the root; a path ending in "/" serves its index.html. */
static enum MHD_Result handle_request(void *cls, struct MHD_Connection *connection,
                                      const char *url, const char *method, const char *version,
                                      const char *upload_data, size_t *upload_data_size,
                                      void **con_cls)
{
    struct server *s = cls;
    if (strcmp(method, MHD_HTTP_METHOD_GET) != 0 && strcmp(method, MHD_HTTP_METHOD_HEAD) != 0)
        return send_error(s, connection, MHD_HTTP_METHOD_NOT_ALLOWED, "Method Not Allowed");
    /* url is already percent-decoded; ".." parts would leave the root. */
    if (s->root == NULL || url[0] != '/' || !path_has_no_dotdot(url))
        return send_error(s, connection, MHD_HTTP_NOT_FOUND, "Not Found");

    size_t len = strlen(s->root) + strlen(url) + sizeof "index.html";
    char *path = malloc(len);
    if (path == NULL) return MHD_NO;
    snprintf(path, len, "%s%s%s", s->root, url, url[strlen(url) - 1] == '/' ? "index.html" : "");

    struct stat st;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd >= 0 && (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode))) {
        close(fd);
        fd = -1;
    }
    if (fd < 0) {
        free(path);
        return send_error(s, connection, MHD_HTTP_NOT_FOUND, "Not Found");
    }
    const char *type = content_type_for(path);
    free(path);
    /* The response owns fd and closes it. */
    struct MHD_Response *response = MHD_create_response_from_fd64((uint64_t)st.st_size, fd);
    if (response == NULL) close(fd);
    return send_response(s, connection, MHD_HTTP_OK, response, type);
}

/* Starts the daemon on 127.0.0.1:port (0 = any free port); returns the bound port or -1. */
static int start_daemon(struct server *s, int port)
{
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t)port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    s->daemon = MHD_start_daemon(MHD_USE_INTERNAL_POLLING_THREAD | MHD_USE_AUTO, (uint16_t)port,
                                 NULL, NULL, handle_request, s,
                                 MHD_OPTION_SOCK_ADDR, (struct sockaddr *)&addr,
                                 MHD_OPTION_THREAD_POOL_SIZE, (unsigned int)s->threads,
                                 MHD_OPTION_END);
    if (s->daemon == NULL) return -1;
    const union MHD_DaemonInfo *info = MHD_get_daemon_info(s->daemon, MHD_DAEMON_INFO_BIND_PORT);
    s->port = info != NULL ? info->port : port;
    s->suspended = 0;
    return s->port;
}

static void stop_daemon(struct server *s)
{
    if (s->daemon != NULL) MHD_stop_daemon(s->daemon);
    s->daemon = NULL;
}

/* Copies the entries of a java.util.Map<String, String> into the header arrays. */
static void read_headers(JNIEnv *env, struct server *s, jobject map)
{
    if (map == NULL) return;
    jclass map_cls = (*env)->FindClass(env, "java/util/Map");
    jclass set_cls = (*env)->FindClass(env, "java/util/Set");
    jclass it_cls = (*env)->FindClass(env, "java/util/Iterator");
    jclass entry_cls = (*env)->FindClass(env, "java/util/Map$Entry");
    jmethodID size = (*env)->GetMethodID(env, map_cls, "size", "()I");
    jmethodID entry_set = (*env)->GetMethodID(env, map_cls, "entrySet", "()Ljava/util/Set;");
    jmethodID iterator = (*env)->GetMethodID(env, set_cls, "iterator", "()Ljava/util/Iterator;");
    jmethodID has_next = (*env)->GetMethodID(env, it_cls, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, it_cls, "next", "()Ljava/lang/Object;");
    jmethodID get_key = (*env)->GetMethodID(env, entry_cls, "getKey", "()Ljava/lang/Object;");
    jmethodID get_value = (*env)->GetMethodID(env, entry_cls, "getValue", "()Ljava/lang/Object;");

    int n = (*env)->CallIntMethod(env, map, size);
    if ((*env)->ExceptionCheck(env)) return;
    s->header_names = calloc((size_t)n + 1, sizeof(char *));
    s->header_values = calloc((size_t)n + 1, sizeof(char *));
    if (s->header_names == NULL || s->header_values == NULL) return;
    jobject set = (*env)->CallObjectMethod(env, map, entry_set);
    if ((*env)->ExceptionCheck(env)) return;
    jobject it = (*env)->CallObjectMethod(env, set, iterator);
    if ((*env)->ExceptionCheck(env)) return;
    while (s->header_count < n) {
        jboolean more = (*env)->CallBooleanMethod(env, it, has_next);
        if ((*env)->ExceptionCheck(env) || !more) return;
        jobject entry = (*env)->CallObjectMethod(env, it, next);
        if ((*env)->ExceptionCheck(env)) return;
        jstring key = (*env)->CallObjectMethod(env, entry, get_key);
        if ((*env)->ExceptionCheck(env)) return;
        jstring value = (*env)->CallObjectMethod(env, entry, get_value);
        if ((*env)->ExceptionCheck(env)) return;
        char *k = jstring_to_utf8(env, key), *v = jstring_to_utf8(env, value);
        if (k != NULL && v != NULL) {
            s->header_names[s->header_count] = k;
            s->header_values[s->header_count++] = v;
        } else {
            free(k);
            free(v);
        }
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, entry);
    }
}

JNIEXPORT jlong JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeCreateInstance(
    JNIEnv *env, jobject self, jstring root_path, jstring device_password, jobject path_mappings,
    jobject headers, jstring common_name, jboolean tls_enabled)
{
    struct server *s = calloc(1, sizeof *s);
    if (s == NULL) return 0;
    pthread_mutex_init(&s->lock, NULL);
    /* An empty root serves nothing. The request path (it starts with "/") joins on directly. */
    s->root = jstring_to_utf8(env, root_path);
    size_t len = s->root != NULL ? strlen(s->root) : 0;
    if (len == 0) {
        free(s->root);
        s->root = NULL;
    } else if (len > 1 && s->root[len - 1] == '/') {
        s->root[len - 1] = '\0';
    }
    read_headers(env, s, headers);
    return TO_HANDLE(s);
}

JNIEXPORT jint JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStartListening(
    JNIEnv *env, jobject self, jlong handle, jint port, jint min_worker_thread)
{
    struct server *s = FROM_HANDLE(struct server, handle);
    if (s == NULL || port < 0 || port > 65535) return -1;
    pthread_mutex_lock(&s->lock);
    stop_daemon(s);
    s->threads = min_worker_thread < 1 ? 1 : min_worker_thread > 64 ? 64 : min_worker_thread;
    int result = start_daemon(s, port);
    pthread_mutex_unlock(&s->lock);
    return result;
}

/* The port while listening or suspended, 0 otherwise. */
JNIEXPORT jint JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeGetListenPortNumber(
    JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = FROM_HANDLE(struct server, handle);
    if (s == NULL) return 0;
    pthread_mutex_lock(&s->lock);
    int port = s->daemon != NULL || s->suspended ? s->port : 0;
    pthread_mutex_unlock(&s->lock);
    return port;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStopListening(
    JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = FROM_HANDLE(struct server, handle);
    if (s == NULL) return;
    pthread_mutex_lock(&s->lock);
    stop_daemon(s);
    s->suspended = 0;
    pthread_mutex_unlock(&s->lock);
}

/* Closes the listening socket; resume listens again. */
JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeSuspendListening(
    JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = FROM_HANDLE(struct server, handle);
    if (s == NULL) return;
    pthread_mutex_lock(&s->lock);
    if (s->daemon != NULL) {
        stop_daemon(s);
        s->suspended = 1;
    }
    pthread_mutex_unlock(&s->lock);
}

/* Listens again on the former port, or on a free one when it is taken; returns the port. */
JNIEXPORT jint JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeResumeListening(
    JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = FROM_HANDLE(struct server, handle);
    if (s == NULL) return -1;
    pthread_mutex_lock(&s->lock);
    int result = s->daemon != NULL ? s->port : -1;
    if (s->suspended) {
        result = start_daemon(s, s->port);
        if (result < 0) result = start_daemon(s, 0);
    }
    pthread_mutex_unlock(&s->lock);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsTlsSupported(
    JNIEnv *env, jobject self, jlong handle)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeDestroyInstance(
    JNIEnv *env, jobject self, jlong handle)
{
    struct server *s = FROM_HANDLE(struct server, handle);
    if (s == NULL) return;
    stop_daemon(s);
    for (int i = 0; i < s->header_count; i++) {
        free(s->header_names[i]);
        free(s->header_values[i]);
    }
    free(s->header_names);
    free(s->header_values);
    free(s->root);
    pthread_mutex_destroy(&s->lock);
    free(s);
}
