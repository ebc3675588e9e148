/*
 * rslib: the native side of rs.lib.bitmap.BitmapLoadTask.load(). Reads an asset through the Java
 * AssetManager it is given, decodes the PNG with libpng and writes one ARGB int per pixel (the
 * order of Bitmap.getPixels()) into the direct IntBuffer.
 */
#include <jni.h>
#include <png.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static void throwError(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/* Reads the whole asset into a malloc'd buffer; returns NULL with a Java exception pending. */
static unsigned char *readAsset(JNIEnv *env, jobject assets, jstring path, size_t *size) {
    jclass amClass = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass isClass = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, isClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, isClass, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    unsigned char *data = NULL;
    size_t length = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, stream, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            free(data);
            data = NULL;
            break;
        }
        if (n < 0) break;
        unsigned char *grown = realloc(data, length + n);
        if (grown == NULL) {
            free(data);
            data = NULL;
            throwError(env, "out of memory");
            break;
        }
        data = grown;
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) (data + length));
        length += n;
    }
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, stream, close);
    *size = length;
    return data;
}

JNIEXPORT void JNICALL Java_rs_lib_bitmap_BitmapLoadTask_load(JNIEnv *env, jclass cls, jobject assets, jobject pixels, jstring path) {
    size_t size = 0;
    unsigned char *data = readAsset(env, assets, path, &size);
    if (data == NULL) {
        if (!(*env)->ExceptionCheck(env)) throwError(env, "empty PNG asset");
        return;
    }

    png_image image;
    memset(&image, 0, sizeof(image));
    image.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_memory(&image, data, size)) {
        free(data);
        throwError(env, image.message);
        return;
    }
    image.format = PNG_FORMAT_ARGB;

    uint32_t *out = (uint32_t *) (*env)->GetDirectBufferAddress(env, pixels);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, pixels);
    if (out == NULL || capacity < (jlong) image.width * image.height) {
        png_image_free(&image);
        free(data);
        throwError(env, "pixel buffer is not direct or too small");
        return;
    }

    unsigned char *argb = malloc(PNG_IMAGE_SIZE(image));
    if (argb == NULL || !png_image_finish_read(&image, NULL, argb, 0, NULL)) {
        free(argb);
        free(data);
        throwError(env, argb == NULL ? "out of memory" : image.message);
        return;
    }
    size_t count = (size_t) image.width * image.height;
    for (size_t i = 0; i < count; i++) {
        const unsigned char *p = argb + i * 4;
        out[i] = ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
    }
    free(argb);
    free(data);
}
