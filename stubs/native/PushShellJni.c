/*
 * Stand-in for the TV's native push library libPushShellJni: a push link over TCP,
 * one line of text each way. The TV sends LOGIN, REG, SUB and UNSUB lines; the server
 * sends "<pkg> <message>" lines, handed to NativeProcessor.notifyMsg.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include "com_elraro_push_jni_PushShellJni.h"

static JavaVM *jvm;
static jclass processor;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static int fd = -1;
static char mac[128], eid[128], host[256], port[16];

static void text(JNIEnv *env, jstring s, char *buf, size_t size) {
	buf[0] = 0;
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Calls the static NativeProcessor method name with n strings. */
static void callback(JNIEnv *env, const char *name, int n, const char *a, const char *b, const char *c) {
	const char *v[3] = {a, b, c};
	jstring s[3] = {NULL, NULL, NULL};
	char sig[64] = "(";
	for (int i = 0; i < n; i++) {
		s[i] = (*env)->NewStringUTF(env, v[i]);
		strcat(sig, "Ljava/lang/String;");
	}
	strcat(sig, ")V");
	jmethodID m = (*env)->GetStaticMethodID(env, processor, name, sig);
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, processor, m, s[0], s[1], s[2]);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	for (int i = 0; i < n; i++)
		(*env)->DeleteLocalRef(env, s[i]);
}

static int send_line(const char *format, ...) {
	char line[8192];
	va_list args;
	va_start(args, format);
	int len = vsnprintf(line, sizeof line - 1, format, args);
	va_end(args);
	if (len > (int)sizeof line - 2)
		len = sizeof line - 2;
	line[len++] = '\n';
	pthread_mutex_lock(&lock);
	int ok = fd >= 0;
	for (int done = 0, n; ok && done < len; done += n)
		ok = (n = send(fd, line + done, len - done, MSG_NOSIGNAL)) > 0;
	pthread_mutex_unlock(&lock);
	return ok;
}

static void *read_loop(void *arg) {
	JNIEnv *env;
	char line[8192];
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	FILE *in = fdopen(dup((int)(intptr_t)arg), "r");
	while (in != NULL && fgets(line, sizeof line, in) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		char *msg = strchr(line, ' ');
		if (msg == NULL)
			continue;
		*msg++ = 0;
		callback(env, "notifyMsg", 2, line, msg, NULL);
	}
	if (in != NULL)
		fclose(in);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void link_down(void) {
	pthread_mutex_lock(&lock);
	if (fd >= 0) {
		shutdown(fd, SHUT_RDWR);
		pthread_join(reader, NULL);
		close(fd);
		fd = -1;
	}
	pthread_mutex_unlock(&lock);
}

static void link_up(JNIEnv *env) {
	struct addrinfo hints = {0}, *res, *ai;
	int s = -1;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) == 0) {
		for (ai = res; ai != NULL && s < 0; ai = ai->ai_next) {
			s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (s >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen) < 0) {
				close(s);
				s = -1;
			}
		}
		freeaddrinfo(res);
	}
	if (s < 0) {
		callback(env, "notifyState", 2, "7", "push server unreachable", NULL);
		return;
	}
	pthread_mutex_lock(&lock);
	fd = s;
	pthread_create(&reader, NULL, read_loop, (void *)(intptr_t)s);
	pthread_mutex_unlock(&lock);
	jmethodID m = (*env)->GetStaticMethodID(env, processor, "getDeviceInfo", "()Ljava/lang/String;");
	jstring info = (*env)->CallStaticObjectMethod(env, processor, m);
	char json[4096];
	text(env, info, json, sizeof json);
	send_line("LOGIN %s %s %s", mac, eid, json);
	callback(env, "notifyState", 2, "100", "push link is up", NULL);
}

JNIEXPORT void JNICALL Java_com_elraro_push_jni_PushShellJni_nativeSetContext(JNIEnv *env, jclass cls,
		jobject listener, jstring pkg, jstring jmac, jstring jeid, jstring jparam) {
	char param[1024], *entry, *end, *colon;
	if (processor == NULL) {
		(*env)->GetJavaVM(env, &jvm);
		processor = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/elraro/push/jni/NativeProcessor"));
	}
	link_down();
	host[0] = 0;
	text(env, jmac, mac, sizeof mac);
	text(env, jeid, eid, sizeof eid);
	text(env, jparam, param, sizeof param);
	if (mac[0] == 0) {
		callback(env, "notifyState", 2, "2", "mac is null", NULL);
		return;
	}
	if (eid[0] == 0) {
		callback(env, "notifyState", 2, "3", "barcode is null", NULL);
		return;
	}
	entry = strstr(param, "\"entrypoint\"");
	entry = entry ? strchr(entry + 12, '"') : NULL;
	end = entry ? strchr(++entry, '"') : NULL;
	if (end == NULL || (colon = memrchr(entry, ':', end - entry)) == NULL) {
		callback(env, "notifyState", 2, "6", "param has no entrypoint", NULL);
		return;
	}
	snprintf(host, sizeof host, "%.*s", (int)(colon - entry), entry);
	snprintf(port, sizeof port, "%.*s", (int)(end - colon - 1), colon + 1);
	link_up(env);
}

JNIEXPORT void JNICALL Java_com_elraro_push_jni_PushShellJni_nativeCleanup(JNIEnv *env, jclass cls) {
	link_down();
}

static unsigned long long push_id(const char *pkg, const char *appid) {
	unsigned long long h = 14695981039346656037ULL;
	const char *parts[] = {mac, "|", pkg, "|", appid};
	for (int i = 0; i < 5; i++)
		for (const char *c = parts[i]; *c; c++)
			h = (h ^ (unsigned char)*c) * 1099511628211ULL;
	return h;
}

JNIEXPORT jboolean JNICALL Java_com_elraro_push_jni_PushShellJni_registerID(JNIEnv *env, jclass cls,
		jstring jpkg, jstring jappid, jstring jtoken) {
	char pkg[256], appid[256], token[256], id[17];
	text(env, jpkg, pkg, sizeof pkg);
	text(env, jappid, appid, sizeof appid);
	text(env, jtoken, token, sizeof token);
	snprintf(id, sizeof id, "%016llx", push_id(pkg, appid));
	if (!send_line("REG %s %s %s %s", pkg, appid, token, id))
		return JNI_FALSE;
	callback(env, "notifyPushID", 3, pkg, id, appid);
	return JNI_TRUE;
}

static jboolean channel(JNIEnv *env, const char *verb, const char *notify, jstring jpkg, jstring jappid, jstring jchannel) {
	char pkg[256], appid[256], chan[256];
	text(env, jpkg, pkg, sizeof pkg);
	text(env, jappid, appid, sizeof appid);
	text(env, jchannel, chan, sizeof chan);
	if (!send_line("%s %s %s %s", verb, pkg, appid, chan))
		return JNI_FALSE;
	callback(env, notify, 3, pkg, chan, appid);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_elraro_push_jni_PushShellJni_registerChannel(JNIEnv *env, jclass cls,
		jstring pkg, jstring appid, jstring token, jstring chan) {
	return channel(env, "SUB", "notifyChannel", pkg, appid, chan);
}

JNIEXPORT jboolean JNICALL Java_com_elraro_push_jni_PushShellJni_unregisterChannel(JNIEnv *env, jclass cls,
		jstring pkg, jstring appid, jstring token, jstring chan) {
	return channel(env, "UNSUB", "notifyUnChannel", pkg, appid, chan);
}

JNIEXPORT void JNICALL Java_com_elraro_push_jni_PushShellJni_onNetEventChanged(JNIEnv *env, jclass cls) {
	link_down();
	if (host[0] != 0)
		link_up(env);
}
