/*
 * Native side of com.elnenia.mcs.JNI: passes file descriptors over a Unix stream socket.
 * Each sendFds call sends one data byte that carries all of its descriptors (SCM_RIGHTS),
 * and each readFds call takes exactly that one byte with the descriptors attached to it.
 */
#include <errno.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <jni.h>

/* JNI.MAX_FD_COUNT: the most descriptors read in one call */
#define MAX_FDS 255

/* Fills the result array as JNI.ReadResultIndex orders it: the count, then the error */
static void setResult(JNIEnv *env, jintArray result, jint count, jint error) {
    jint values[2] = { count, error };
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
}

JNIEXPORT void JNICALL Java_com_elnenia_mcs_JNI_sendFds(JNIEnv *env, jclass cls, jint handle, jintArray fds, jintArray result) {
    jsize count = (*env)->GetArrayLength(env, fds);
    if (count <= 0 || count > MAX_FDS) {
        setResult(env, result, 0, EINVAL);
        return;
    }

    union {
        char buf[CMSG_SPACE(sizeof(int) * MAX_FDS)];
        struct cmsghdr align;
    } control;
    memset(&control, 0, sizeof(control));

    char data = 0;
    struct iovec iov = { .iov_base = &data, .iov_len = 1 };
    struct msghdr msg = { 0 };
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control.buf;
    msg.msg_controllen = CMSG_SPACE(sizeof(int) * count);

    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int) * count);
    (*env)->GetIntArrayRegion(env, fds, 0, count, (jint *) CMSG_DATA(cmsg));

    ssize_t n;
    do {
        n = sendmsg(handle, &msg, MSG_NOSIGNAL);
    } while (n < 0 && errno == EINTR);

    setResult(env, result, 0, n == 1 ? 0 : (n < 0 ? errno : EIO));
}

JNIEXPORT void JNICALL Java_com_elnenia_mcs_JNI_readFds(JNIEnv *env, jclass cls, jint handle, jintArray fds, jintArray result) {
    union {
        char buf[CMSG_SPACE(sizeof(int) * MAX_FDS)];
        struct cmsghdr align;
    } control;

    char data;
    struct iovec iov = { .iov_base = &data, .iov_len = 1 };
    struct msghdr msg = { 0 };
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control.buf;
    msg.msg_controllen = sizeof(control.buf);

    ssize_t n;
    do {
        n = recvmsg(handle, &msg, MSG_DONTWAIT);
    } while (n < 0 && errno == EINTR);

    if (n < 0) {
        /* Nothing ready yet: the server waits for its next select */
        int error = (errno == EAGAIN || errno == EWOULDBLOCK) ? 0 : errno;
        setResult(env, result, 0, error);
        return;
    }
    if (n == 0) {
        setResult(env, result, 0, ECONNRESET);
        return;
    }

    jint count = 0;
    jsize capacity = (*env)->GetArrayLength(env, fds);
    for (struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg); cmsg != NULL; cmsg = CMSG_NXTHDR(&msg, cmsg)) {
        if (cmsg->cmsg_level != SOL_SOCKET || cmsg->cmsg_type != SCM_RIGHTS) {
            continue;
        }
        int *received = (int *) CMSG_DATA(cmsg);
        jint received_count = (cmsg->cmsg_len - CMSG_LEN(0)) / sizeof(int);
        if (received_count > capacity - count) {
            received_count = capacity - count;
        }
        (*env)->SetIntArrayRegion(env, fds, count, received_count, received);
        count += received_count;
    }

    /* A data byte that carries no descriptor breaks the protocol */
    setResult(env, result, count, count == 0 ? EPROTO : 0);
}

JNIEXPORT void JNICALL Java_com_elnenia_mcs_JNI_close(JNIEnv *env, jclass cls, jint handle) {
    close(handle);
}

JNIEXPORT jint JNICALL Java_com_elnenia_mcs_JNI_giveMeANumber(JNIEnv *env, jclass cls) {
    return 42;
}
