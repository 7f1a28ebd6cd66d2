/*
 * Feeds fixed PCM bytes to every Robolectric AudioRecord once plug installs the microphone as the
 * shadow source. Each read takes the next unread bytes and pads with zeros after the end. It also
 * adds the full request to a running total that given() reports, and reads and the total share one
 * lock.
 */
package com.uzmap.pkg.host;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone as the example host and the tests play it: AudioRecord reads the given
 * 16 kHz mono 16-bit PCM, then silence, and the microphone counts what it gave.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] audio;
    private int position;
    private long given;

    private Microphone(byte[] audio) {
        this.audio = audio;
    }

    /** Makes this audio what every AudioRecord hears from now on. */
    public static Microphone plug(byte[] audio) {
        Microphone microphone = new Microphone(audio);
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    @Override
    public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        // Copies at most what is left. With 100 bytes of audio, position 80 and size 32, n is 20
        // and the other 12 bytes come out zero.
        int n = Math.min(size, audio.length - position);
        System.arraycopy(audio, position, buffer, offset, n);
        java.util.Arrays.fill(buffer, offset + n, offset + size, (byte) 0);
        position += n;
        // Counts and returns the whole request, silence included, so a recorder never sees a short
        // read.
        given += size;
        return size;
    }

    /** Bytes handed to recorders so far. */
    public synchronized long given() {
        return given;
    }
}
