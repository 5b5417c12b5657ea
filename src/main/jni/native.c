/*
 * The library "native" behind image/BitmapLib: decodes what BitmapFactory can't read (PSD, TGA,
 * HDR, PIC through stb_image; camera RAW through LibRaw) and returns bytes that it can read: the
 * RAW's embedded JPEG preview as it is, else the picture as a PNG.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define STB_IMAGE_IMPLEMENTATION
#define STBI_NO_STDIO
#include <stb_image.h>
#define STB_IMAGE_WRITE_IMPLEMENTATION
#define STBI_WRITE_NO_STDIO
#include <stb_image_write.h>
#include <libraw/libraw.h>

typedef struct {
    unsigned char *data;
    size_t size, capacity;
} buffer_t;

static void append(void *context, void *data, int size) {
    buffer_t *out = context;
    if (out->size + size > out->capacity) {
        size_t capacity = (out->size + size) * 2;
        unsigned char *grown = realloc(out->data, capacity);
        if (!grown) return;
        out->data = grown;
        out->capacity = capacity;
    }
    memcpy(out->data + out->size, data, size);
    out->size += size;
}

static jbyteArray to_array(JNIEnv *env, const void *data, size_t size) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    if (array) (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, data);
    return array;
}

static jbyteArray to_png(JNIEnv *env, const unsigned char *pixels, int width, int height, int components) {
    buffer_t png = {0};
    jbyteArray array = NULL;
    if (stbi_write_png_to_func(append, &png, width, height, components, pixels, width * components) && png.data)
        array = to_array(env, png.data, png.size);
    free(png.data);
    return array;
}

/* The bytes between the buffer's position and its limit, direct or on the heap. */
static unsigned char *get_bytes(JNIEnv *env, jobject buffer, jsize *length, jbyteArray *array) {
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jint position = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "position", "()I"));
    *length = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "remaining", "()I"));
    unsigned char *address = (*env)->GetDirectBufferAddress(env, buffer);
    *array = NULL;
    if (address) return address + position;
    *array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env) || !*array) return NULL;
    jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    jbyte *bytes = (*env)->GetByteArrayElements(env, *array, NULL);
    return bytes ? (unsigned char *) bytes + offset + position : NULL;
}

static void release_bytes(JNIEnv *env, jbyteArray array, unsigned char *bytes, jobject buffer) {
    if (!array || !bytes) return;
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    jint position = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "position", "()I"));
    (*env)->ReleaseByteArrayElements(env, array, (jbyte *) (bytes - offset - position), JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dratania_docsviewer_image_BitmapLib_loadStbi(JNIEnv *env, jclass cls, jobject buffer) {
    jsize length;
    jbyteArray array;
    unsigned char *bytes = get_bytes(env, buffer, &length, &array);
    if (!bytes) return NULL;
    int width, height, components;
    unsigned char *pixels = stbi_load_from_memory(bytes, length, &width, &height, &components, 4);
    release_bytes(env, array, bytes, buffer);
    if (!pixels) return NULL;
    jbyteArray png = to_png(env, pixels, width, height, 4);
    stbi_image_free(pixels);
    return png;
}

JNIEXPORT jbyteArray JNICALL
Java_com_dratania_docsviewer_image_BitmapLib_loadRaw(JNIEnv *env, jclass cls, jobject buffer) {
    jsize length;
    jbyteArray array;
    unsigned char *bytes = get_bytes(env, buffer, &length, &array);
    if (!bytes) return NULL;
    jbyteArray result = NULL;
    libraw_data_t *raw = libraw_init(0);
    if (raw && libraw_open_buffer(raw, bytes, length) == LIBRAW_SUCCESS) {
        int error;
        libraw_processed_image_t *image = NULL;
        /* The embedded preview is what the camera made of the picture; else develop the raw data. */
        if (libraw_unpack_thumb(raw) == LIBRAW_SUCCESS)
            image = libraw_dcraw_make_mem_thumb(raw, &error);
        if (!image && libraw_unpack(raw) == LIBRAW_SUCCESS && libraw_dcraw_process(raw) == LIBRAW_SUCCESS)
            image = libraw_dcraw_make_mem_image(raw, &error);
        if (image && image->type == LIBRAW_IMAGE_JPEG)
            result = to_array(env, image->data, image->data_size);
        else if (image && image->type == LIBRAW_IMAGE_BITMAP && image->bits == 8)
            result = to_png(env, image->data, image->width, image->height, image->colors);
        libraw_dcraw_clear_mem(image);
    }
    if (raw) libraw_close(raw);
    release_bytes(env, array, bytes, buffer);
    return result;
}
