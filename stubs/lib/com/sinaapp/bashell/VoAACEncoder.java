/*
 * Local stand-in for the VoAACEncoder library (com.sinaapp.bashell.VoAACEncoder), written from
 * this app's calls; only the members the app calls.
 */
package com.sinaapp.bashell;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM to AAC-LC with the platform encoder (android.media.MediaCodec). Enc takes
 * one block of PCM and returns the AAC frames the encoder has finished so far, each with a 7-byte
 * ADTS header when Init asked for ADTS, so the results can be written one after another to an
 * .aac file. The encoder lags a frame or two behind, so Enc may return an empty array.
 */
public class VoAACEncoder {

    private static final long TIMEOUT_US = 10000;
    private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
            12000, 11025, 8000, 7350 };

    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private int mSampleRate;
    private int mChannels;
    private boolean mAdts;
    private long mPresentationUs;

    public void Init(int sampleRate, int bitRate, short channels, short adtsUsed) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mAdts = adtsUsed == 1;
        mPresentationUs = 0;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new IllegalStateException("no AAC encoder", e);
        }
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
    }

    public byte[] Enc(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        while (offset < pcm.length) {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buffer = mCodec.getInputBuffer(index);
                buffer.clear();
                int length = Math.min(buffer.remaining(), pcm.length - offset);
                buffer.put(pcm, offset, length);
                mCodec.queueInputBuffer(index, 0, length, mPresentationUs, 0);
                mPresentationUs += length * 1000000L / (2L * mChannels * mSampleRate);
                offset += length;
            }
            drain(out);
        }
        return out.toByteArray();
    }

    public void Uninit() {
        mCodec.stop();
        mCodec.release();
        mCodec = null;
    }

    private void drain(ByteArrayOutputStream out) {
        int index;
        while ((index = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue; // output format or buffers changed
            }
            if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
                ByteBuffer buffer = mCodec.getOutputBuffer(index);
                byte[] frame = new byte[mInfo.size];
                buffer.position(mInfo.offset);
                buffer.get(frame);
                if (mAdts) {
                    out.write(adtsHeader(frame.length + 7), 0, 7);
                }
                out.write(frame, 0, frame.length);
            }
            mCodec.releaseOutputBuffer(index, false);
        }
    }

    /** ADTS header of an MPEG-4 AAC-LC frame without CRC; length includes the header. */
    private byte[] adtsHeader(int length) {
        int rateIndex = 0;
        while (rateIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[rateIndex] > mSampleRate) {
            rateIndex++;
        }
        return new byte[] {
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) ((1 << 6) | (rateIndex << 2) | (mChannels >> 2)),
                (byte) (((mChannels & 3) << 6) | (length >> 11)),
                (byte) (length >> 3),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC };
    }
}
