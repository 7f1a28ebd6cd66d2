// Stand-in for the Alibaba realtime speech SDK's client: it records 16 kHz mono 16-bit PCM from
// the microphone through android.media.AudioRecord, reports the volume every interval, keeps the
// recorded bytes for getObject() and hands the audio to the recognizer (internal.Recognizer).
// Listeners are called on the main thread.
package com.alibaba.idst.nls.realtime;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.idst.nls.realtime.internal.Recognizer;
import com.alibaba.idst.nls.realtime.internal.protocol.NlsRequest;
import com.alibaba.idst.nls.realtime.internal.protocol.NlsResponse;

import java.io.ByteArrayOutputStream;

public class NlsClient {
    static final int SAMPLE_RATE = 16000;
    /** 20 ms of audio. */
    static final int FRAME_BYTES = 640;

    private final NlsListener listener;
    private final StageListener stageListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int volumeInterval = 100;
    private volatile boolean started;
    private volatile boolean cancelled;
    private Thread worker;
    private byte[] recorded = new byte[0];

    private NlsClient(NlsListener listener, StageListener stageListener) {
        this.listener = listener;
        this.stageListener = stageListener;
    }

    public static NlsClient newInstance(Context context, NlsListener listener, StageListener stageListener,
                                        NlsRequest request) {
        // This stub ignores the context and the request and recognizes with the local Recognizer.
        // The public SDK takes its service settings, such as the app key, from the request.
        return new NlsClient(listener, stageListener);
    }

    /** How often (ms of audio) the volume is reported. */
    public void setMinVoiceValueInterval(int interval) {
        volumeInterval = Math.max(interval, FRAME_BYTES / Recognizer.BYTES_PER_MS);
    }

    public boolean isStarted() {
        return started;
    }

    /** The PCM recorded by the last recognition. */
    public byte[] getObject() {
        return recorded;
    }

    public synchronized void start() {
        if (started) {
            result(570, null);
            return;
        }
        int buffer = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 4);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            result(2, null);
            return;
        }
        record.startRecording();
        started = true;
        cancelled = false;
        stage(() -> stageListener.onStartRecording(this));
        Recognizer recognizer = Recognizer.open();
        if (recognizer == null) {
            result(4, null);
        } else {
            stage(() -> stageListener.onStartRecognizing(this));
        }
        worker = new Thread(() -> record(record, recognizer), "nls-recorder");
        worker.start();
    }

    public void stop() {
        end(false);
    }

    public void cancel() {
        end(true);
    }

    private synchronized void end(boolean cancel) {
        if (!started) {
            return;
        }
        cancelled = cancel;
        started = false;
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The recorder thread: reads frames no faster than a microphone delivers them. */
    private void record(AudioRecord record, Recognizer recognizer) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] frame = new byte[FRAME_BYTES];
        long t0 = System.nanoTime() / 1000000;
        long sinceVolume = 0;
        double loudest = 0;
        boolean failed = false;
        while (started) {
            int n = record.read(frame, 0, frame.length);
            if (n < 0) {
                failed = true;
                break;
            }
            pcm.write(frame, 0, n);
            loudest = Math.max(loudest, Recognizer.rms(frame, n));
            sinceVolume += n;
            if (sinceVolume >= (long) volumeInterval * Recognizer.BYTES_PER_MS) {
                int volume = volume(loudest);
                stage(() -> stageListener.onVoiceVolume(volume));
                sinceVolume = 0;
                loudest = 0;
            }
            if (recognizer != null) {
                NlsResponse sentence = recognizer.feed(frame, n);
                if (sentence != null) {
                    result(0, sentence);
                }
            }
            long due = t0 + pcm.size() / Recognizer.BYTES_PER_MS - System.nanoTime() / 1000000;
            if (due > 0) {
                try {
                    Thread.sleep(due);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        record.stop();
        record.release();
        recorded = pcm.toByteArray();
        started = false;
        stage(() -> stageListener.onStopRecording(this));
        if (failed) {
            result(2, null);
        } else if (cancelled) {
            result(3, null);
        } else if (recognizer != null) {
            NlsResponse last = recognizer.finish();
            if (last != null) {
                result(0, last);
            }
            if (recognizer.sentenceCount() == 0) {
                result(1, null);
            }
            stage(() -> stageListener.onStopRecognizing(this));
        }
    }

    /** 0..30 from the loudness in dB of 16-bit samples (0..90 dB). */
    static int volume(double rms) {
        double db = rms < 1 ? 0 : 20 * Math.log10(rms);
        return (int) Math.min(30, Math.round(db / 3));
    }

    private void result(int status, NlsResponse response) {
        main.post(() -> listener.onRecognizingResult(status, response));
    }

    private void stage(Runnable call) {
        main.post(call);
    }
}
