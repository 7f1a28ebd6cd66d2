/*
 * Robolectric tests for the AliYunRtVoice module, called the way the host calls it: each jsmethod
 * is invoked by reflection with a JSON options context, and its replies are gathered into lists.
 * Recording tests plug synthetic audio into Microphone and alternate real sleeps with main-looper
 * time, so both background audio work and main-thread callbacks move forward. The recognizer's
 * sentence texts come from a transcript file named by a system property. Other tests read private
 * fields to fire listener callbacks directly or to inspect the request and the HUD views.
 */
package com.dorrobex.aliyunrealtimevoicemodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.idst.nls.realtime.NlsListener;
import com.alibaba.idst.nls.realtime.StageListener;
import com.alibaba.idst.nls.realtime.internal.Recognizer;
import com.uzmap.pkg.host.Microphone;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AliYunRtVoiceTest {
    private Activity activity;
    private UZWebView webView;
    private AliYunRtVoice module;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        module = new AliYunRtVoice(webView);
        // Each line of this file is the text of one recognized sentence, in order. tearDown clears
        // the property so no other test sees it.
        File transcript = File.createTempFile("transcript", ".txt");
        Files.write(transcript.toPath(), "第一句\n第二句\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty(Recognizer.TRANSCRIPT, transcript.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(Recognizer.TRANSCRIPT);
    }

    /**
     * Calls jsmethod_name as the host does; answers the replies the call gets. As in the engine, a
     * reply marked last deletes the callback: later ones are dropped.
     */
    private List<JSONObject> call(String name, String json) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        // A one-slot array is used because the lambda cannot assign a captured local variable.
        boolean[] deleted = {false};
        UZModuleContext context = new UZModuleContext(new JSONObject(json), webView, (reply, isLast) -> {
            if (!deleted[0]) {
                // A reply without data becomes an empty object, so entries in the list are never
                // null.
                replies.add(reply == null ? new JSONObject() : reply);
            }
            // The flag is set after adding, so the reply marked last is kept and only the replies
            // after it are dropped.
            deleted[0] = deleted[0] || isLast;
        });
        // Looks the method up by name, as the host does. An unknown name throws
        // NoSuchMethodException, and failures inside the method arrive wrapped in
        // InvocationTargetException.
        AliYunRtVoice.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        // The list stays live: replies that arrive after this call, such as events for a listener,
        // keep being appended to it.
        return replies;
    }

    private List<JSONObject> listen(String event) throws Exception {
        return call("addEventListener", "{\"name\":\"" + event + "\"}");
    }

    /** 16 kHz mono 16-bit audio: loud tone for each "on" span of ms, silence for each "off". */
    private static byte[] audio(int... spans) {
        // One millisecond at 16 kHz is 16 samples of 2 bytes, or 32 bytes, so audio(300, 700, 300)
        // allocates 1300 * 32 = 41600 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(Arrays.stream(spans).sum() * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < spans.length; i++) {
            for (int s = 0; s < spans[i] * 16; s++) {
                // Even-indexed spans carry a sine wave of amplitude 8000 and odd-indexed spans
                // carry zeros, so the arguments alternate on, off, on.
                pcm.putShort(i % 2 == 0 ? (short) (8000 * Math.sin(s * 0.2)) : 0);
            }
        }
        return pcm.array();
    }

    private static void runFor(long ms) throws InterruptedException {
        // Each 10 ms step sleeps for real so background threads advance, then moves the paused
        // main looper's clock by the same 10 ms to deliver posted callbacks; 1700 ms takes 170
        // steps.
        for (long waited = 0; waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Key fields spliced into the config JSON; without them recognizeStart does not take effect.
     */
    private static final String KEYS = "\"keyId\":\"id\",\"keySecret\":\"secret\"";

    @Test
    public void recognizesEachSpokenSentenceWithItsTimes() throws Exception {
        // The tone spans at 0-300 ms and 1000-1300 ms of the plugged audio become the begin and
        // end times of sentences 1 and 2.
        Microphone.plug(audio(300, 700, 300));
        assertTrue(call("recognizeConfig", "{" + KEYS + "}").get(0).getBoolean("status"));
        List<JSONObject> results = listen("recognizeResult");
        call("recognizeStart", "{}");
        // 1700 ms is longer than the 1300 ms of audio, and the next line shows the session has not
        // stopped on its own.
        runFor(1700);
        assertTrue(call("recognizeIsStarted", "{}").get(0).getBoolean("isStarted"));
        call("recognizeStop", "{}");
        // Runs the callbacks that stop posted, which must happen before the results and isStarted
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(call("recognizeIsStarted", "{}").get(0).getBoolean("isStarted"));
        assertEquals(2, results.size());
        JSONObject first = results.get(0);
        JSONObject second = results.get(1);
        assertEquals("1", first.getString("sentence_id"));
        assertEquals("0", first.getString("begin_time"));
        assertEquals("300", first.getString("end_time"));
        assertEquals("第一句", first.getString("text"));
        assertEquals("2", second.getString("sentence_id"));
        assertEquals("1000", second.getString("begin_time"));
        assertEquals("1300", second.getString("end_time"));
        assertEquals("第二句", second.getString("text"));
        assertEquals("0", second.getString("status_code"));
    }

    @Test
    public void configRulesDefaultAppKeyAndKeysNeededToStart() throws Exception {
        // A config with no keys still fills in the default app key on the request.
        call("recognizeConfig", "{}");
        assertEquals("nls-service-shurufa16khz", field(field(module, "mNlsRequest_Recognize"), "appkey"));
        // Without keys, the start does not take effect.
        call("recognizeStart", "{}");
        assertFalse(call("recognizeIsStarted", "{}").get(0).getBoolean("isStarted"));

        // A later config overrides the app key and sets the response mode from its options.
        call("recognizeConfig", "{\"appKey\":\"mine\",\"mode\":\"streaming\"}");
        Object request = field(module, "mNlsRequest_Recognize");
        assertEquals("mine", field(request, "appkey"));
        assertEquals("streaming", field(request, "responseMode"));
    }

    @Test
    public void stageEventsAndErrorsReachTheirListeners() throws Exception {
        Microphone.plug(audio(200));
        // With interval 100 and 400 ms of running, at least two volume events are expected.
        call("recognizeConfig", "{" + KEYS + ",\"interval\":100}");
        List<JSONObject> startRecording = listen("startRecording");
        List<JSONObject> startRecognizing = listen("startRecognizing");
        List<JSONObject> stopRecording = listen("stopRecording");
        List<JSONObject> volume = listen("volume");
        List<JSONObject> errors = listen("onError");
        call("recognizeStart", "{}");
        runFor(400);
        // Starting again while a session runs is rejected with the too-fast error instead of
        // opening a second session, hence only one startRecording event.
        call("recognizeStart", "{}");
        call("recognizeCancel", "{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, startRecording.size());
        assertEquals(1, startRecognizing.size());
        assertEquals(1, stopRecording.size());
        // The tone of amplitude 8000 must read as a volume above 20.
        assertTrue(volume.size() >= 2);
        assertTrue(volume.get(0).getInt("volume") > 20);
        assertEquals(2, errors.size());
        assertEquals("用户点击过快", errors.get(0).getJSONObject("error").getString("errMsg"));
        assertEquals("用户取消", errors.get(1).getJSONObject("error").getString("errMsg"));
    }

    @Test
    public void unknownEventNamesAreIgnoredAndRemovedListenersHearNothing() throws Exception {
        // addEventListener sends no reply of its own; the lists only fill with events, so the
        // "onErrors" list stays empty.
        List<JSONObject> errors = listen("onError");
        List<JSONObject> other = listen("onErrors");
        NlsListener listener = (NlsListener) field(module, "nlsListener");
        // Status 3 with no result counts as an error, so it reaches the onError list.
        listener.onRecognizingResult(3, null);
        assertEquals(1, errors.size());
        assertTrue(other.isEmpty());

        call("removeEventListener", "{\"name\":\"bogus\"}");
        listener.onRecognizingResult(3, null);
        assertEquals(2, errors.size());
        // After removal, the old callback gets nothing more, so the count stays at 2.
        call("removeEventListener", "{\"name\":\"onError\"}");
        listener.onRecognizingResult(3, null);
        assertEquals(2, errors.size());
    }

    @Test
    public void eachErrorStatusHasItsText() throws Exception {
        List<JSONObject> errors = listen("onError");
        NlsListener listener = (NlsListener) field(module, "nlsListener");
        // Seven statuses give only six texts, so not every status reaches onError; the texts
        // follow the order of the statuses that do.
        int[] statuses = {1, 2, 3, 4, 530, 570, 99};
        for (int status : statuses) {
            listener.onRecognizingResult(status, null);
        }
        String[] texts = new String[errors.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = errors.get(i).getJSONObject("error").getString("errMsg");
        }
        assertArrayEquals(new String[]{"识别失败", "录音及语音识别异常", "用户取消", "语音服务异常",
                "网络及通讯异常", "用户点击过快"}, texts);
    }

    @Test
    public void hudIsPlacedShownHiddenAndClosedByItsId() throws Exception {
        // The id in the reply is the key of the HUD in the private dialogViews map.
        String id = call("addHUD", "{\"rect\":{\"x\":40,\"y\":300,\"w\":200,\"h\":100},\"bg\":\"#20ff0000\"}")
                .get(0).getString("id");
        RecognizerDialogView hud = ((java.util.Map<String, RecognizerDialogView>) field(module, "dialogViews")).get(id);
        FrameLayout window = activity.findViewById(android.R.id.content);
        assertSame(window, hud.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hud.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // Margins and size are the rect values times the screen density, rounded: an x of 40 at
        // density 2 gives 80 px.
        assertEquals(Math.round(40 * density), params.leftMargin);
        assertEquals(Math.round(300 * density), params.topMargin);
        assertEquals(Math.round(200 * density), params.width);

        call("hideHUD", "{\"id\":\"" + id + "\"}");
        assertEquals(View.GONE, hud.getVisibility());
        call("showHUD", "{\"id\":\"0\"}");
        assertEquals(View.GONE, hud.getVisibility());
        call("showHUD", "{\"id\":\"" + id + "\"}");
        assertEquals(View.VISIBLE, hud.getVisibility());
        call("closeHUD", "{\"id\":\"" + id + "\"}");
        assertNull(hud.getParent());
    }

    @Test
    public void hudBarsFollowTheVolumeAndStopResetsThem() throws Exception {
        call("recognizeConfig", "{" + KEYS + "}");
        String id = call("addHUD", "{}").get(0).getString("id");
        RecognizerDialogView hud = ((java.util.Map<String, RecognizerDialogView>) field(module, "dialogViews")).get(id);
        StageListener stage = (StageListener) field(module, "stageListener");
        stage.onVoiceVolume(15);
        stage.onVoiceVolume(30);
        assertEquals(120f, hud.getmLineLength()[0], 0.01f);
        assertEquals(65f, hud.getmLineLength()[1], 0.01f);
        // Bars that no volume report has reached stay at LINE_MIN_HEIGHT.
        assertEquals(RecognizerDialogView.LINE_MIN_HEIGHT, hud.getmLineLength()[2], 0.01f);

        // Stopping returns every bar to the minimum, not only the two that were raised.
        call("recognizeStop", "{}");
        for (float length : hud.getmLineLength()) {
            assertEquals(RecognizerDialogView.LINE_MIN_HEIGHT, length, 0.01f);
        }
    }

    @Test
    public void recordedAudioIsSavedAsWavAndCacheCleared() throws Exception {
        // 200 ms of tone is 6400 bytes of PCM, and the saved file must hold them unchanged after
        // its 44-byte header.
        Microphone microphone = Microphone.plug(audio(200));
        call("recognizeConfig", "{" + KEYS + "}");
        List<JSONObject> saved = listen("stopRecognizing");
        call("recognizeStart", "{}");
        runFor(300);
        call("recognizeStop", "{}");
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject file = saved.get(0).getJSONObject("recognizeFile");
        assertTrue(file.getBoolean("status"));
        File wav = new File(file.getString("file"));
        File folder = new File(activity.getFilesDir(), "audio");
        // Recordings go to an audio folder under the app's files dir, one file per recording.
        assertEquals(folder, wav.getParentFile());
        assertEquals(1, folder.list().length);
        byte[] out = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(out, 0, 4, StandardCharsets.US_ASCII));
        // The 44-byte WAV header holds a RIFF size equal to the file length minus 8, then a
        // 16-byte PCM format block: format 1, mono, 16000 Hz, byte rate 16000 * 2 = 32000, block
        // align 2, 16 bits.
        assertEquals(out.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(out, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(out, 36, 4, StandardCharsets.US_ASCII));
        // The data size is compared with the bytes the microphone gave out, not with the length of
        // the plugged audio.
        assertEquals(microphone.given(), header.getInt(40));
        assertArrayEquals(audio(200), Arrays.copyOfRange(out, 44, 44 + audio(200).length));

        // A second session saves a new file and sends a second stopRecognizing reply to the same
        // listener.
        call("recognizeStart", "{}");
        runFor(300);
        call("recognizeStop", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, saved.size());
        assertTrue(new File(saved.get(1).getJSONObject("recognizeFile").getString("file")).exists());

        // clearCache deletes the folder itself, not just the files inside it.
        call("clearCache", "{}");
        assertFalse(folder.exists());
    }
}
