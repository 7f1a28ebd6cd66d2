// Stand-in for the Alibaba cloud recognizer behind the realtime speech SDK: it splits 16 kHz mono
// 16-bit PCM into sentences at pauses and answers each with the next line of a transcript (the
// file the system property "nls.transcript" names), since no speech model runs here.
package com.alibaba.idst.nls.realtime.internal;

import com.alibaba.idst.nls.realtime.internal.protocol.NlsResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Recognizer {
    public static final String TRANSCRIPT = "nls.transcript";
    /** Bytes of audio in one millisecond (16000 samples of 2 bytes a second). */
    public static final int BYTES_PER_MS = 32;
    /** A frame whose RMS reaches this is speech. */
    static final double SPEECH_RMS = 300;
    /** This much silence after speech ends a sentence. */
    static final long PAUSE_MS = 500;

    private final List<String> lines;
    private long position;
    private long begin = -1;
    private long lastSpeechEnd;
    private int sentences;

    private Recognizer(List<String> lines) {
        this.lines = lines;
    }

    /** The recognizer for the configured transcript, or null when there is none to read. */
    public static Recognizer open() {
        String path = System.getProperty(TRANSCRIPT);
        if (path == null) {
            return null;
        }
        try {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            return new Recognizer(lines);
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes the next frame of audio; answers the sentence that a pause has just ended, or null. */
    public NlsResponse feed(byte[] pcm, int length) {
        long start = position;
        position += length / 2 * 2;
        if (rms(pcm, length) >= SPEECH_RMS) {
            if (begin < 0) {
                begin = start;
            }
            lastSpeechEnd = position;
            return null;
        }
        return begin >= 0 && position - lastSpeechEnd >= PAUSE_MS * BYTES_PER_MS ? sentence() : null;
    }

    /** Ends the audio: answers the sentence still being spoken, or null. */
    public NlsResponse finish() {
        return begin >= 0 ? sentence() : null;
    }

    public int sentenceCount() {
        return sentences;
    }

    private NlsResponse sentence() {
        String text = sentences < lines.size() ? lines.get(sentences) : "";
        sentences++;
        NlsResponse response = new NlsResponse(sentences, begin / BYTES_PER_MS,
                lastSpeechEnd / BYTES_PER_MS, text);
        begin = -1;
        return response;
    }

    /** Root mean square of the little-endian 16-bit samples. */
    public static double rms(byte[] pcm, int length) {
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / samples);
    }
}
