#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_ixnetia_sts_jni_NativeLoader_##name

/* Set jniModel.code / jniModel.msg and return the same object. */
static jobject set_model(JNIEnv *env, jobject model, jint code, const char *msg) {
    jclass cls = (*env)->GetObjectClass(env, model);
    jfieldID fc = (*env)->GetFieldID(env, cls, "code", "I");
    jfieldID fm = (*env)->GetFieldID(env, cls, "msg", "Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (fc == NULL || fm == NULL) return model; /* exception pending */
    jstring s = (*env)->NewStringUTF(env, msg ? msg : "");
    if (s == NULL) return model;
    (*env)->SetIntField(env, model, fc, code);
    (*env)->SetObjectField(env, model, fm, s);
    (*env)->DeleteLocalRef(env, s);
    return model;
}

/* Read a whole file into a NUL-terminated malloc'd buffer; NULL on error. */
static char *read_all(const char *path, long *out_len) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    char *buf = NULL;
    long len;
    if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
        && (buf = malloc(len + 1)) != NULL) {
        if (fread(buf, 1, len, f) != (size_t) len) {
            free(buf);
            buf = NULL;
        } else {
            buf[len] = '\0';
            if (out_len) *out_len = len;
        }
    }
    fclose(f);
    return buf;
}

/* Create/truncate path and write len bytes; 0 on success. */
static int write_all(const char *path, const char *data, size_t len) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) return -1;
    int ok = fwrite(data, 1, len, f) == len;
    if (fclose(f) != 0) ok = 0;
    return ok ? 0 : -1;
}

JNIEXPORT jobject JNICALL FN(readFile)(JNIEnv *env, jobject thiz, jobject model, jstring pass) {
    const char *path = (*env)->GetStringUTFChars(env, pass, NULL);
    if (path == NULL) return set_model(env, model, 500, "invalid path");
    char *content = read_all(path, NULL);
    (*env)->ReleaseStringUTFChars(env, pass, path);
    if (content == NULL) return set_model(env, model, 404, "file not found or unreadable");
    set_model(env, model, 200, content);
    free(content);
    return model;
}

/* Called as writeFile(model, data, path): 2nd argument is the content, 3rd the path. */
JNIEXPORT jobject JNICALL FN(writeFile)(JNIEnv *env, jobject thiz, jobject model,
                                        jstring pass, jstring message) {
    const char *data = (*env)->GetStringUTFChars(env, pass, NULL);
    if (data == NULL) return set_model(env, model, 500, "invalid content");
    const char *path = (*env)->GetStringUTFChars(env, message, NULL);
    if (path == NULL) {
        (*env)->ReleaseStringUTFChars(env, pass, data);
        return set_model(env, model, 500, "invalid path");
    }
    int rc = write_all(path, data, strlen(data));
    (*env)->ReleaseStringUTFChars(env, message, path);
    (*env)->ReleaseStringUTFChars(env, pass, data);
    return rc == 0 ? set_model(env, model, 200, "write success")
                   : set_model(env, model, 500, "write failed");
}

JNIEXPORT jobject JNICALL FN(queryFile)(JNIEnv *env, jobject thiz, jobject model, jstring pass) {
    const char *path = (*env)->GetStringUTFChars(env, pass, NULL);
    if (path == NULL) return set_model(env, model, 500, "invalid path");
    long size = -1;
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        if (fseek(f, 0, SEEK_END) == 0) size = ftell(f);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, pass, path);
    return size > 0 ? set_model(env, model, 200, "file exists")
                    : set_model(env, model, 404, "file not found or empty");
}

/* pass: build-info string; publicKey: path of the DeviceId file. */
JNIEXPORT jstring JNICALL FN(getDeviceIdentification)(JNIEnv *env, jobject thiz,
                                                      jstring pass, jstring publicKey) {
    const char *path = (*env)->GetStringUTFChars(env, publicKey, NULL);
    if (path == NULL) return NULL; /* OutOfMemoryError pending */
    long len = 0;
    char *id = read_all(path, &len);
    if (id != NULL && len > 0 && strlen(id) > 0) {
        jstring r = (*env)->NewStringUTF(env, id);
        free(id);
        (*env)->ReleaseStringUTFChars(env, publicKey, path);
        return r;
    }
    free(id);

    unsigned char rnd[16];
    char hex[33];
    FILE *ur = fopen("/dev/urandom", "rb");
    int got = ur != NULL && fread(rnd, 1, sizeof rnd, ur) == sizeof rnd;
    if (ur) fclose(ur);
    if (!got) { /* fallback, should not happen */
        srand((unsigned) time(NULL) ^ (unsigned) (size_t) &rnd);
        for (size_t i = 0; i < sizeof rnd; i++) rnd[i] = (unsigned char) rand();
    }
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", rnd[i]);

    const char *info = (*env)->GetStringUTFChars(env, pass, NULL);
    if (info == NULL) { /* OutOfMemoryError pending */
        (*env)->ReleaseStringUTFChars(env, publicKey, path);
        return NULL;
    }
    size_t n = strlen(info) + 1 + 32 + 1;
    char *out = malloc(n);
    jstring r;
    if (out == NULL) {
        r = (*env)->NewStringUTF(env, hex);
    } else {
        snprintf(out, n, "%s-%s", info, hex);
        write_all(path, out, strlen(out));
        r = (*env)->NewStringUTF(env, out);
        free(out);
    }
    (*env)->ReleaseStringUTFChars(env, pass, info);
    (*env)->ReleaseStringUTFChars(env, publicKey, path);
    return r;
}

JNIEXPORT jint JNICALL FN(encodeKeyValue)(JNIEnv *env, jobject thiz, jint keyValue) {
    return '0' + keyValue;
}

JNIEXPORT jstring JNICALL FN(test)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "sts-native-lib");
}
