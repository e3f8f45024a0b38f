/*
 * libLlmnrNetBiosLib: the JNI side of LlmnrAndNetBiosDiscovery.
 * initLLMR sends an LLMNR reverse (PTR) query to UDP 5355 of every address in the range and
 * initBIOS a NetBIOS node status query to UDP 137; each answer is reported through
 * llmnrDeviceFoundCallback / biosDeviceFoundCallback(name, ip), then the finish callback runs.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define WAIT_MS 2000

typedef int (*parse_fn)(const unsigned char *buf, int len, char *name, int size);

static void report(JNIEnv *env, jobject obj, const char *cb, const char *name, const char *ip) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, cb, "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring jn = (*env)->NewStringUTF(env, name);
    jstring ji = (*env)->NewStringUTF(env, ip);
    (*env)->CallVoidMethod(env, obj, m, jn, ji);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, jn);
    (*env)->DeleteLocalRef(env, ji);
    (*env)->DeleteLocalRef(env, cls);
}

static void finish(JNIEnv *env, jobject obj, const char *cb) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, cb, "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* reads a (possibly compressed) DNS name at *pos into out as dotted text; returns 0 on success */
static int read_name(const unsigned char *buf, int len, int *pos, char *out, int size) {
    int p = *pos, o = 0, jumped = 0, hops = 0;
    while (p < len && hops++ < 64) {
        int l = buf[p];
        if (l == 0) { if (!jumped) *pos = p + 1; out[o] = 0; return 0; }
        if ((l & 0xC0) == 0xC0) {
            if (p + 1 >= len) return -1;
            if (!jumped) *pos = p + 2;
            jumped = 1;
            p = ((l & 0x3F) << 8) | buf[p + 1];
            continue;
        }
        if (p + 1 + l > len || o + l + 2 > size) return -1;
        if (o) out[o++] = '.';
        memcpy(out + o, buf + p + 1, l);
        o += l;
        p += l + 1;
    }
    return -1;
}

/* moves *pos past the header and the question section; returns the answer count, or -1 */
static int answers(const unsigned char *buf, int len, int *pos) {
    char tmp[256];
    int q;
    if (len < 12 || !(buf[2] & 0x80)) return -1;
    *pos = 12;
    for (q = (buf[4] << 8) | buf[5]; q > 0; q--) {
        if (read_name(buf, len, pos, tmp, sizeof tmp)) return -1;
        *pos += 4;                                        /* question type and class */
    }
    return (buf[6] << 8) | buf[7];
}

static int parse_llmnr(const unsigned char *buf, int len, char *name, int size) {
    char tmp[256];
    int pos;
    if (answers(buf, len, &pos) < 1 || read_name(buf, len, &pos, tmp, sizeof tmp) || pos + 10 > len) return -1;
    if (((buf[pos] << 8) | buf[pos + 1]) != 12) return -1; /* PTR */
    pos += 10;
    return read_name(buf, len, &pos, name, size);
}

static int parse_nbstat(const unsigned char *buf, int len, char *name, int size) {
    char tmp[256];
    int pos, n, i;
    if (answers(buf, len, &pos) < 1 || read_name(buf, len, &pos, tmp, sizeof tmp) || pos + 11 > len) return -1;
    if (((buf[pos] << 8) | buf[pos + 1]) != 0x21) return -1; /* NBSTAT */
    pos += 10;
    n = buf[pos++];
    for (i = 0; i < n && pos + 18 <= len; i++, pos += 18) {
        const unsigned char *e = buf + pos;
        if (e[15] == 0x00 && !(e[16] & 0x80)) {           /* workstation name, unique */
            int l = 15;
            while (l > 0 && (e[l - 1] == ' ' || e[l - 1] == 0)) l--;
            if (l >= size) l = size - 1;
            memcpy(name, e, l);
            name[l] = 0;
            return 0;
        }
    }
    return -1;
}

static int llmnr_query(unsigned char *q, unsigned long ip, int id) {
    char text[64];
    int n = 12;
    const char *s;
    memset(q, 0, 12);
    q[0] = id >> 8; q[1] = id; q[5] = 1;
    snprintf(text, sizeof text, "%lu.%lu.%lu.%lu.in-addr.arpa",
             ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    for (s = text; *s;) {
        const char *d = strchr(s, '.');
        int l = d ? (int) (d - s) : (int) strlen(s);
        q[n++] = l;
        memcpy(q + n, s, l);
        n += l;
        s += l + (d ? 1 : 0);
    }
    q[n++] = 0;
    q[n++] = 0; q[n++] = 12;                             /* PTR */
    q[n++] = 0; q[n++] = 1;                              /* IN */
    return n;
}

static int nbstat_query(unsigned char *q, unsigned long ip, int id) {
    int n = 12, i;
    (void) ip;
    memset(q, 0, 12);
    q[0] = id >> 8; q[1] = id; q[5] = 1;
    q[n++] = 32;
    for (i = 0; i < 16; i++) {                           /* "*" padded with NULs, half-ASCII */
        unsigned char c = i == 0 ? '*' : 0;
        q[n++] = 'A' + (c >> 4);
        q[n++] = 'A' + (c & 0x0F);
    }
    q[n++] = 0;
    q[n++] = 0; q[n++] = 0x21;                           /* NBSTAT */
    q[n++] = 0; q[n++] = 1;
    return n;
}

static void scan(JNIEnv *env, jobject obj, jlong start, jlong end, int port,
                 int (*build)(unsigned char *, unsigned long, int), parse_fn parse,
                 const char *found, const char *done) {
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd >= 0) {
        struct timeval tv = {0, 200 * 1000};
        unsigned char buf[1500];
        unsigned long ip;
        int idle = 0;
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        for (ip = (unsigned long) start; ip <= (unsigned long) end; ip++) {
            struct sockaddr_in to;
            int n = build(buf, ip, (int) (ip & 0xFFFF));
            memset(&to, 0, sizeof to);
            to.sin_family = AF_INET;
            to.sin_port = htons(port);
            to.sin_addr.s_addr = htonl((uint32_t) ip);
            sendto(fd, buf, n, 0, (struct sockaddr *) &to, sizeof to);
        }
        while (idle < WAIT_MS) {
            struct sockaddr_in from;
            socklen_t fl = sizeof from;
            char name[256], ipText[INET_ADDRSTRLEN];
            int n = recvfrom(fd, buf, sizeof buf, 0, (struct sockaddr *) &from, &fl);
            if (n < 0) { idle += 200; continue; }
            idle = 0;
            if (parse(buf, n, name, sizeof name) == 0 && name[0]) {
                inet_ntop(AF_INET, &from.sin_addr, ipText, sizeof ipText);
                report(env, obj, found, name, ipText);
            }
        }
        close(fd);
    }
    finish(env, obj, done);
}

JNIEXPORT void JNICALL Java_ai_milera_sdk_discovery_discoveryhub_LlmnrAndNetBiosDiscovery_initLLMR(
        JNIEnv *env, jobject obj, jlong start, jlong end) {
    scan(env, obj, start, end, 5355, llmnr_query, parse_llmnr, "llmnrDeviceFoundCallback", "llmnrFinishCallback");
}

JNIEXPORT void JNICALL Java_ai_milera_sdk_discovery_discoveryhub_LlmnrAndNetBiosDiscovery_initBIOS(
        JNIEnv *env, jobject obj, jlong start, jlong end) {
    scan(env, obj, start, end, 137, nbstat_query, parse_nbstat, "biosDeviceFoundCallback", "biosFinishCallback");
}
