/* codec1: JNI library over libspeex for ru.zalvolia.voice.codec.codec1.A (narrowband, 8000 Hz,
 * 160-sample frames). Each A owns one encoder and one decoder, kept in its long field "state". */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

typedef struct {
    void *enc;
    void *dec;
    SpeexBits ebits;
    SpeexBits dbits;
    int frame;
} codec_state;

static codec_state *get_state(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (codec_state *) (intptr_t) (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "state", "J"));
}

static void free_state(codec_state *s) {
    speex_encoder_destroy(s->enc);
    speex_decoder_destroy(s->dec);
    speex_bits_destroy(&s->ebits);
    speex_bits_destroy(&s->dbits);
    free(s);
}

JNIEXPORT jint JNICALL Java_ru_zalvolia_voice_codec_codec1_A_a1(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "state", "J");
    codec_state *old = (codec_state *) (intptr_t) (*env)->GetLongField(env, self, fid);
    codec_state *s = calloc(1, sizeof(codec_state));
    if (s == NULL) {
        return -1;
    }
    s->enc = speex_encoder_init(&speex_nb_mode);
    s->dec = speex_decoder_init(&speex_nb_mode);
    if (s->enc == NULL || s->dec == NULL) {
        return -1;
    }
    speex_bits_init(&s->ebits);
    speex_bits_init(&s->dbits);
    speex_encoder_ctl(s->enc, SPEEX_GET_FRAME_SIZE, &s->frame);
    if (s->frame != 160) {
        return -1;
    }
    /* a new call starts from fresh states */
    if (old != NULL) {
        free_state(old);
    }
    (*env)->SetLongField(env, self, fid, (jlong) (intptr_t) s);
    return 0;
}

/* Encodes frameSize (one frame of 160) samples; returns the byte count written to out. */
JNIEXPORT jint JNICALL Java_ru_zalvolia_voice_codec_codec1_A_a4(JNIEnv *env, jobject self, jshortArray samples,
                                                               jbyteArray out, jint frameSize) {
    codec_state *s = get_state(env, self);
    if (s == NULL || frameSize < s->frame || (*env)->GetArrayLength(env, samples) < s->frame) {
        return 0;
    }
    jshort *in = (*env)->GetShortArrayElements(env, samples, NULL);
    speex_bits_reset(&s->ebits);
    speex_encode_int(s->enc, in, &s->ebits);
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    int n = speex_bits_write(&s->ebits, (char *) bytes, (*env)->GetArrayLength(env, out));
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    return n;
}

/* Decodes each frame of the payload's first length bytes (frames of whole bytes one after another,
 * as a4 writes them) into pcm; a null payload conceals one lost frame. Returns the sample count. */
JNIEXPORT jint JNICALL Java_ru_zalvolia_voice_codec_codec1_A_a3(JNIEnv *env, jobject self, jbyteArray payload,
                                                               jshortArray pcm, jint length) {
    codec_state *s = get_state(env, self);
    if (s == NULL) {
        return 0;
    }
    int room = (*env)->GetArrayLength(env, pcm);
    int count = 0;
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (payload == NULL) {
        if (room >= s->frame) {
            speex_decode_int(s->dec, NULL, out);
            count = s->frame;
        }
    } else {
        if (length > (*env)->GetArrayLength(env, payload)) {
            length = (*env)->GetArrayLength(env, payload);
        }
        jbyte *bytes = (*env)->GetByteArrayElements(env, payload, NULL);
        speex_bits_read_from(&s->dbits, (char *) bytes, length);
        while (count + s->frame <= room && speex_bits_remaining(&s->dbits) >= 5
               && speex_decode_int(s->dec, &s->dbits, out + count) == 0) {
            count += s->frame;
            /* skip the padding that ended the frame's last byte */
            int pad = speex_bits_remaining(&s->dbits) % 8;
            if (pad > 0) {
                speex_bits_advance(&s->dbits, pad);
            }
        }
        (*env)->ReleaseByteArrayElements(env, payload, bytes, JNI_ABORT);
    }
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return count;
}
