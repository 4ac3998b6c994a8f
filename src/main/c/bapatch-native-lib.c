/*
 * BSDIFF40 patch application (format of bsdiff/bspatch 4.x by Colin Percival).
 *
 * Patch layout:
 *   0  8  "BSDIFF40"
 *   8  8  X = length of bzip2'd control block
 *   16 8  Y = length of bzip2'd diff block
 *   24 8  size of the new file
 *   32 X  control block: triples (add length, copy length, old seek)
 *   32+X Y  diff block;  32+X+Y ...  extra block
 * All integers are 8-byte sign-magnitude little-endian ("offtin").
 *
 * Returns 0 on success, non-zero on error; on error no new file is left behind.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <unistd.h>

static int64_t offtin(const unsigned char *b) {
    int64_t y = b[7] & 0x7F;
    for (int i = 6; i >= 0; i--) y = y * 256 + b[i];
    return (b[7] & 0x80) ? -y : y;
}

/* Read exactly n bytes from a bzip2 stream; 0 on success. */
static int bz_read_full(BZFILE *bz, unsigned char *buf, int64_t n) {
    while (n > 0) {
        int err = BZ_OK, chunk = n > (1 << 30) ? (1 << 30) : (int) n;
        int got = BZ2_bzRead(&err, bz, buf, chunk);
        if (got != chunk || (err != BZ_OK && err != BZ_STREAM_END)) return -1;
        buf += got;
        n -= got;
    }
    return 0;
}

/* Open the patch file positioned at off and start a bzip2 reader on it. */
static BZFILE *bz_open_at(const char *path, off_t off, FILE **fp) {
    int err;
    BZFILE *bz;
    if ((*fp = fopen(path, "rb")) == NULL) return NULL;
    if (fseeko(*fp, off, SEEK_SET) != 0 ||
        (bz = BZ2_bzReadOpen(&err, *fp, 0, 0, NULL, 0)) == NULL || err != BZ_OK) {
        fclose(*fp);
        *fp = NULL;
        return NULL;
    }
    return bz;
}

static unsigned char *read_file(const char *path, int64_t *size) {
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    off_t len;
    if (f == NULL) return NULL;
    if (fseeko(f, 0, SEEK_END) == 0 && (len = ftello(f)) >= 0 && fseeko(f, 0, SEEK_SET) == 0
        && (buf = malloc((size_t) len + 1)) != NULL
        && fread(buf, 1, (size_t) len, f) != (size_t) len) {
        free(buf);
        buf = NULL;
    }
    if (buf) *size = len;
    fclose(f);
    return buf;
}

static int apply_patch(const char *oldpath, const char *newpath, const char *patchpath) {
    unsigned char header[32], buf[8], *old = NULL, *new = NULL;
    int64_t oldsize = 0, newsize, ctrllen, difflen, oldpos = 0, newpos = 0, ctrl[3];
    FILE *f, *cf = NULL, *df = NULL, *ef = NULL;
    BZFILE *cbz = NULL, *dbz = NULL, *ebz = NULL;
    int err, rc = -1;

    if ((f = fopen(patchpath, "rb")) == NULL) return -1;
    size_t got = fread(header, 1, 32, f);
    fclose(f);
    if (got != 32 || memcmp(header, "BSDIFF40", 8) != 0) return -2;
    ctrllen = offtin(header + 8);
    difflen = offtin(header + 16);
    newsize = offtin(header + 24);
    if (ctrllen < 0 || difflen < 0 || newsize < 0 ||
        ctrllen > INT64_MAX - 32 - difflen || (uint64_t) newsize >= SIZE_MAX) return -2;

    if ((cbz = bz_open_at(patchpath, 32, &cf)) == NULL ||
        (dbz = bz_open_at(patchpath, 32 + ctrllen, &df)) == NULL ||
        (ebz = bz_open_at(patchpath, 32 + ctrllen + difflen, &ef)) == NULL ||
        (old = read_file(oldpath, &oldsize)) == NULL ||
        (new = malloc((size_t) newsize + 1)) == NULL) goto out;

    while (newpos < newsize) {
        for (int i = 0; i < 3; i++) {
            if (bz_read_full(cbz, buf, 8) != 0) goto out;
            ctrl[i] = offtin(buf);
        }
        /* Sanity checks */
        if (ctrl[0] < 0 || ctrl[1] < 0 || ctrl[0] > newsize - newpos) goto out;
        /* Add old data to diff string */
        if (bz_read_full(dbz, new + newpos, ctrl[0]) != 0) goto out;
        for (int64_t i = 0; i < ctrl[0]; i++)
            if (oldpos + i >= 0 && oldpos + i < oldsize) new[newpos + i] += old[oldpos + i];
        newpos += ctrl[0];
        oldpos += ctrl[0];
        /* Copy extra string */
        if (ctrl[1] > newsize - newpos) goto out;
        if (bz_read_full(ebz, new + newpos, ctrl[1]) != 0) goto out;
        newpos += ctrl[1];
        /* Seek in old file (guard against overflow) */
        if ((ctrl[2] > 0 && oldpos > INT64_MAX - ctrl[2]) ||
            (ctrl[2] < 0 && oldpos < INT64_MIN - ctrl[2])) goto out;
        oldpos += ctrl[2];
    }

    /* All data is in memory: only now create the new file. */
    if ((f = fopen(newpath, "wb")) == NULL) goto out;
    int ok = fwrite(new, 1, (size_t) newsize, f) == (size_t) newsize;
    if (fclose(f) != 0 || !ok) {
        unlink(newpath);
        goto out;
    }
    rc = 0;

out:
    if (cbz) BZ2_bzReadClose(&err, cbz);
    if (dbz) BZ2_bzReadClose(&err, dbz);
    if (ebz) BZ2_bzReadClose(&err, ebz);
    if (cf) fclose(cf);
    if (df) fclose(df);
    if (ef) fclose(ef);
    free(old);
    free(new);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_ixnetia_bspatch_jni_NativeLoader_bspatch(
        JNIEnv *env, jobject thiz, jstring old_file, jstring new_file, jstring patch_file) {
    if (old_file == NULL || new_file == NULL || patch_file == NULL) return -1;
    const char *o = (*env)->GetStringUTFChars(env, old_file, NULL);
    const char *n = o ? (*env)->GetStringUTFChars(env, new_file, NULL) : NULL;
    const char *p = n ? (*env)->GetStringUTFChars(env, patch_file, NULL) : NULL;
    int rc = (o && n && p) ? apply_patch(o, n, p) : -1;
    if (p) (*env)->ReleaseStringUTFChars(env, patch_file, p);
    if (n) (*env)->ReleaseStringUTFChars(env, new_file, n);
    if (o) (*env)->ReleaseStringUTFChars(env, old_file, o);
    return rc;
}
