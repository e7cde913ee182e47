/* Native half of co.solvetro.nativebus: one in-process bus. Callbacks run on the calling thread, unlocked. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define BUS_METHOD(type, name) JNIEXPORT type JNICALL Java_co_solvetro_nativebus_NativeBus_##name

typedef struct Listener {
    jobject wrapper, channelId, bindpoint; /* global references */
    struct Listener *next;
} Listener;

typedef struct {
    Listener *listeners; /* in the order they connected */
    jobject replyHandler, connectedHandler;
} Bus;

static Bus *bus;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jboolean same(JNIEnv *env, jobject a, jobject b) {
    jclass objects = (*env)->FindClass(env, "java/util/Objects");
    return (*env)->CallStaticBooleanMethod(env, objects,
            (*env)->GetStaticMethodID(env, objects, "equals", "(Ljava/lang/Object;Ljava/lang/Object;)Z"), a, b);
}

static void call(JNIEnv *env, jobject object, const char *name, const char *signature, ...) {
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, object, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), name, signature), args);
    va_end(args);
}

/* Local references to the channel's listeners, NULL-terminated, taken under the lock. */
static jobject *listenersOf(JNIEnv *env, jstring channelId, jstring bindpoint) {
    size_t count = 1;
    for (Listener *l = bus->listeners; l != NULL; l = l->next) count++;
    jobject *found = calloc(count, sizeof(jobject)), *next = found;
    for (Listener *l = bus->listeners; l != NULL; l = l->next) {
        if (same(env, l->channelId, channelId) && same(env, l->bindpoint, bindpoint)) *next++ = (*env)->NewLocalRef(env, l->wrapper);
    }
    return found;
}

BUS_METHOD(void, initialize)(JNIEnv *env, jclass cls) {
    if (bus == NULL) bus = calloc(1, sizeof(Bus));
}

BUS_METHOD(jlong, getNativeInstance)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) bus;
}

BUS_METHOD(jlong, nativeConnect)(JNIEnv *env, jclass cls, jlong nativeInstance, jstring channelId, jstring bindpoint, jobject listener) {
    Listener *l = calloc(1, sizeof(Listener)), **tail = &bus->listeners;
    l->wrapper = (*env)->NewGlobalRef(env, listener);
    l->channelId = (*env)->NewGlobalRef(env, channelId);
    l->bindpoint = (*env)->NewGlobalRef(env, bindpoint);
    pthread_mutex_lock(&lock);
    jobject *found = listenersOf(env, channelId, bindpoint);
    jobject handler = found[0] == NULL ? (*env)->NewLocalRef(env, bus->connectedHandler) : NULL;
    while (*tail != NULL) tail = &(*tail)->next;
    *tail = l;
    pthread_mutex_unlock(&lock);
    free(found);
    if (handler != NULL) call(env, handler, "onConnected", "(Ljava/lang/String;Ljava/lang/String;)V", channelId, bindpoint);
    return (jlong) (intptr_t) l;
}

/* Replaces a handler, freeing the old reference; a null handler clears it. */
#define SET_HANDLER(name, slot) BUS_METHOD(jlong, name)(JNIEnv *env, jclass cls, jlong nativeInstance, jobject handler) { \
    pthread_mutex_lock(&lock); \
    (*env)->DeleteGlobalRef(env, bus->slot); \
    bus->slot = (*env)->NewGlobalRef(env, handler); \
    pthread_mutex_unlock(&lock); \
    return 0; \
}
SET_HANDLER(nativeSetReplyHandler, replyHandler)
SET_HANDLER(nativeSetConnectedHandler, connectedHandler)

BUS_METHOD(jboolean, nativeIsChannelConnected)(JNIEnv *env, jclass cls, jlong nativeInstance, jstring channelId, jstring bindpoint) {
    pthread_mutex_lock(&lock);
    jobject *found = listenersOf(env, channelId, bindpoint);
    pthread_mutex_unlock(&lock);
    jboolean connected = found[0] != NULL;
    free(found);
    return connected;
}

BUS_METHOD(void, nativeSend)(JNIEnv *env, jclass cls, jlong nativeInstance, jstring channelId, jstring bindpoint,
        jobjectArray keys, jobjectArray values) {
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jobject data = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, keys); i++) {
        (*env)->CallObjectMethod(env, data, put, (*env)->GetObjectArrayElement(env, keys, i),
                (*env)->GetObjectArrayElement(env, values, i));
    }
    pthread_mutex_lock(&lock);
    jobject *found = listenersOf(env, channelId, bindpoint);
    jobject replyHandler = (*env)->NewLocalRef(env, bus->replyHandler);
    pthread_mutex_unlock(&lock);
    for (jobject *l = found; *l != NULL && !(*env)->ExceptionCheck(env); l++) call(env, *l, "onMessage", "(Ljava/util/Map;)V", data);
    if (replyHandler != NULL && !(*env)->ExceptionCheck(env)) {
        jobject requestId = (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, mapClass, "get",
                "(Ljava/lang/Object;)Ljava/lang/Object;"), (*env)->NewStringUTF(env, "requestId"));
        call(env, replyHandler, "onReply", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;)V",
                requestId, (*env)->NewStringUTF(env, found[0] != NULL ? "ok" : "unconnected"), data);
    }
    free(found);
}

JNIEXPORT jlong JNICALL Java_co_solvetro_nativebus_Subscription_deleteNativeInstance(JNIEnv *env, jclass cls, jlong nativeInstance) {
    Listener *gone = (Listener *) (intptr_t) nativeInstance, **l = &bus->listeners;
    pthread_mutex_lock(&lock);
    while (*l != gone) l = &(*l)->next;
    *l = gone->next;
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, gone->wrapper);
    (*env)->DeleteGlobalRef(env, gone->channelId);
    (*env)->DeleteGlobalRef(env, gone->bindpoint);
    free(gone);
    return 0;
}
