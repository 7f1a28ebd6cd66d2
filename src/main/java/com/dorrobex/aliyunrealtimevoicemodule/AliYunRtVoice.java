package com.dorrobex.aliyunrealtimevoicemodule;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.idst.nls.realtime.NlsClient;
import com.alibaba.idst.nls.realtime.NlsListener;
import com.alibaba.idst.nls.realtime.StageListener;
import com.alibaba.idst.nls.realtime.internal.protocol.NlsRequest;
import com.alibaba.idst.nls.realtime.internal.protocol.NlsResponse;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliYunRtVoice extends UZModule {
    /**
     * HUD views keyed by the id that addHUD returns. closeHUD detaches a view from the window but
     * leaves its entry here, so stop and volume updates still reach it.
     */
    private Map<String,RecognizerDialogView> dialogViews;
    private HashMap<String, String> resultMap = new HashMap<>();
    private NlsClient mNlsClient_Recognize;
    private NlsRequest mNlsRequest_Recognize;
    /**
     * Filled by recognizeConfig and applied to the request on each recognizeStart, together with
     * mKeyId; both must be non-empty for a start to happen.
     */
    private String mAppSecret;
    private String mKeyId;
    /**
     * Sentence id of the latest result, copied into every result object sent to JS.
     */
    private int sentenceId = 0;
    /**
     * The most recently added HUD. onVoiceVolume only checks it for null before updating all views
     * in dialogViews.
     */
    RecognizerDialogView mRecognizerDialogView = null;
    /**
     * Callback contexts set by addEventListener and cleared by removeEventListener; a null field
     * means that event is not reported.
     */
    private UZModuleContext moduleContext_onError, moduleContext_stopRecording, moduleContext_volume, moduleContext_startRecognizing

            , moduleContext_stopRecognizing, moduleContext_startRecording, moduleContext_recognizeResult;
    /**
     * One object shared by all results. Each result overwrites its fields, so a response without a
     * result resends the previous values.
     */
    private JSONObject resultJson = new JSONObject();
    public AliYunRtVoice(UZWebView webView) {
        super(webView);
        dialogViews = new HashMap<>();
    }





    /** 语音识别 */
    public void jsmethod_recognizeConfig(final UZModuleContext moduleContext) {
        // Each call replaces any earlier request with a new one; initNlsRequest does not read the
        // context.
        mNlsRequest_Recognize = initNlsRequest(moduleContext);
        if (mNlsRequest_Recognize != null) {
            configRecognizeRequest(moduleContext);
        }
        // 创建NLS实例并传入NlsRequest与NlsListener
        mKeyId = moduleContext.optString("keyId");
        mAppSecret = moduleContext.optString("keySecret");


        // The client is built after the request is configured, so appKey, vocabularyId and mode
        // are already set when it is created. A client still recording is cancelled first.
        if (mNlsClient_Recognize != null && mNlsClient_Recognize.isStarted()) {
            mNlsClient_Recognize.cancel();
        }
        mNlsClient_Recognize = NlsClient.newInstance(moduleContext.getContext(), nlsListener, stageListener, mNlsRequest_Recognize);
        JSONObject ret = new JSONObject();
        try {

            // status tells only whether newInstance returned a client. Both outcomes are delivered
            // through success, not as an error.
            if (mNlsClient_Recognize != null) {
                // 配置设置音量返回的时间间隔
                configRecognizeNlsClient(moduleContext);
                ret.put("status", true);
                moduleContext.success(ret, true);
            } else {
                ret.put("status", false);
                moduleContext.success(ret, true);
            }
        } catch (JSONException e) {
        }
    }

    private void configRecognizeNlsClient(UZModuleContext moduleContext) {
        // The volume interval is set only when the script passes interval; otherwise the client
        // keeps its own setting.
        if (!moduleContext.isNull("interval")) {
            int interval = moduleContext.optInt("interval", 2000);
            mNlsClient_Recognize.setMinVoiceValueInterval(interval);
        }
    }

    public void jsmethod_recognizeStart(UZModuleContext moduleContext) {
        if (mNlsClient_Recognize == null) {
            return;
        }
        // Authorization is repeated on every start with the stored credentials. When either is
        // empty, the client is not started and no callback fires.
        if (!TextUtils.isEmpty(mKeyId) && !TextUtils.isEmpty(mAppSecret)) {
            mNlsRequest_Recognize.authorize(mKeyId, mAppSecret);
            // 直接开始语音识别
            mNlsClient_Recognize.start();
        }
    }


    public void jsmethod_recognizeStop(UZModuleContext moduleContext) {
        if (mNlsClient_Recognize == null) {
            return;
        }
        mNlsClient_Recognize.stop();
        // Every HUD drops its bars back to the minimum height, not only the one that showed this
        // session.
        if (dialogViews != null && dialogViews.size() > 0) {
            for (Map.Entry<String, RecognizerDialogView> entry : dialogViews.entrySet()) {
                entry.getValue().stop();
            }
        }
    }

    public void jsmethod_recognizeIsStarted(UZModuleContext moduleContext) {
        try {
            // When recognizeConfig has not created a client, the script gets no reply at all.
            if (mNlsClient_Recognize != null) {
                boolean isStart = mNlsClient_Recognize.isStarted();
                JSONObject ret = new JSONObject();
                ret.put("isStarted", isStart);
                moduleContext.success(ret, true);
            }
        } catch (Exception e) {

        }
    }





    public void jsmethod_recognizeCancel(UZModuleContext moduleContext) {
        if (mNlsClient_Recognize == null) {
            return;
        }
        // Unlike recognizeStop, this leaves the HUD bars at their last heights.
        mNlsClient_Recognize.cancel();
    }

    /**
     * One context is kept per event name. Registering the same name again replaces the earlier
     * context, and unknown names are ignored.
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        String eventType = moduleContext.optString("name");
        if (eventType.equals("recognizeResult")) {
            moduleContext_recognizeResult = moduleContext;
        } else if (eventType.equals("onError")) {
            moduleContext_onError = moduleContext;
        } else if (eventType.equals("startRecognizing")) {
            moduleContext_startRecognizing = moduleContext;
        } else if (eventType.equals("stopRecording")) {
            moduleContext_stopRecording = moduleContext;
        } else if (eventType.equals("stopRecognizing")) {
            moduleContext_stopRecognizing = moduleContext;
        } else if (eventType.equals("volume")) {
            moduleContext_volume = moduleContext;
        } else if (eventType.equals("startRecording")) {
            moduleContext_startRecording = moduleContext;
        }

    }

    /**
     * Clearing a slot makes nothingParamCallback and callBackError return early for that event,
     * and makes the result and volume paths skip their callbacks.
     */
    public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
        String eventType = moduleContext.optString("name");
        if (eventType.equals("recognizeResult")) {
            moduleContext_recognizeResult = null;
        } else if (eventType.equals("onError")) {
            moduleContext_onError = null;
        } else if (eventType.equals("startRecognizing")) {
            moduleContext_startRecognizing = null;
        } else if (eventType.equals("stopRecording")) {
            moduleContext_stopRecording = null;
        } else if (eventType.equals("stopRecognizing")) {
            moduleContext_stopRecognizing = null;
        } else if (eventType.equals("volume")) {
            moduleContext_volume = null;
        } else if (eventType.equals("startRecording")) {
            moduleContext_startRecording = null;
        }

    }

    public void jsmethod_addHUD(UZModuleContext moduleContext) {

        // The id is the creation time in milliseconds as a string. hideHUD, showHUD and closeHUD
        // use it as the key into dialogViews.
        String viewId = System.currentTimeMillis() + "";
        String type = moduleContext.optString("target", "recognizer");
        String shader_direction = moduleContext.optString("orientation", "right_left");

        if (type.equals("recognizer")) {
            mRecognizerDialogView = new RecognizerDialogView(context(), null);
            dialogViews.put(viewId, mRecognizerDialogView);
            JSONArray alphas = moduleContext.optJSONArray("alphas");
            mRecognizerDialogView.setAlphas(alphas);
            JSONArray gradientColors = moduleContext.optJSONArray("gradientColors");
            mRecognizerDialogView.setGradientColors(gradientColors);
            // Any orientation other than "left_right", including the default, draws the bars from
            // the right edge.
            if (shader_direction.equals("left_right")) {
                mRecognizerDialogView.setmOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            } else {
                mRecognizerDialogView.setmOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
            }
            // The default background is fully transparent, so only the bars show.
            int bgColor = UZCoreUtil.parseColor(moduleContext.optString("bg", "rgba(0,0,0,0)"));
            mRecognizerDialogView.setBackgroundColor(bgColor);
            new Utill(this).insertView(mRecognizerDialogView, moduleContext);
            JSONObject ret = new JSONObject();
            try {
                ret.put("id", viewId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, false);
        } else if (type.equals("wakeup")) {

        }

    }


    /**
     * 隐藏弹窗
     *
     * @param moduleContext
     */
    public void jsmethod_hideHUD(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id", "");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        RecognizerDialogView dialogView = dialogViews.get(id);
        if (dialogView != null) {
            // GONE keeps the view and its map entry, so showHUD can make it visible again.
            dialogView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示语音弹窗
     *
     * @param moduleContext
     */
    public void jsmethod_showHUD(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id", "");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        RecognizerDialogView dialogView = dialogViews.get(id);
        if (dialogView != null) {
            dialogView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 关闭弹窗
     *
     * @param moduleContext
     */
    public void jsmethod_closeHUD(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id", "");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        RecognizerDialogView dialogView = dialogViews.get(id);
        if (dialogView != null) {
            // The view leaves the window but stays in dialogViews.
            removeViewFromCurWindow(dialogView);
        }
    }

    public void jsmethod_clearCache(UZModuleContext moduleContext){
        // This deletes the whole folder that saveFile writes into, including WAV files whose paths
        // were already handed to JS.
        String path = moduleContext.makeRealPath("fs://audio/");
        UZCoreUtil.delete(new File(path));
    }

    /** 回调接口 **/
     private NlsListener nlsListener = new NlsListener() {

        // Status 0 carries a result. Statuses 1 to 4, 530 and 570 each send a fixed message to the
        // onError callback. Any other status is only logged.
        @Override
        public void onRecognizingResult(int status, NlsResponse response) {
            switch (status) {
                case 0:{
                    if (response != null) {
                        try {
                            if (response.getResult() != null) {
                                int currSentenceId = response.getSentenceId();
                                if (sentenceId != currSentenceId) {
                                    // 如果当前SentenceId和之前不一样，说明是新的一句话
                                    sentenceId = response.getSentenceId();
                                }
                                // Numbers are sent as strings; for example, a begin time of 1200
                                // becomes "1200".
                                resultJson.put("sentence_id", sentenceId+"");
                                resultJson.put("begin_time", response.getBeginTime()+"");
                                resultJson.put("end_time", response.getEndTime()+"");
                                resultJson.put("status_code", response.getStatusCode()+"");
                                resultJson.put("text", response.getText());
                            }

                            // This fires even when getResult() was null, and then repeats the
                            // values from the previous result.
                            if (moduleContext_recognizeResult != null) {
                                moduleContext_recognizeResult.success(resultJson, false);
                            }
                            Log.e("TAG", resultMap.toString());
                        } catch (Exception e) {

                        }

                    }
                    break;
                }
                case 1:{
                    // Errors reach JS through success with an {"error":{"errMsg":...}} payload.
                    // Nothing is sent when no onError listener is registered.
                    callBackError(moduleContext_onError,"识别失败");
                    Log.e("TAG", "识别失败");
                    break;
                }
                case 2:{
                    callBackError(moduleContext_onError,"录音及语音识别异常");
                    Log.e("TAG", "录音及语音识别异常");
                    break;
                }
                case 3:{
                    callBackError(moduleContext_onError,"用户取消");
                    Log.e("TAG", "用户取消");
                    break;
                }
                case 4:{
                    callBackError(moduleContext_onError,"语音服务异常");
                    Log.e("TAG", "语音服务异常");
                    break;
                }
                case 530:{
                    callBackError(moduleContext_onError,"网络及通讯异常");
                    Log.e("TAG", "网络及通讯异常");
                    break;
                }
                case 570:{
                    callBackError(moduleContext_onError,"用户点击过快");
                    Log.e("TAG", "用户点击过快");
                    break;
                }
                default:
                    Log.e("TAG", "error");
                    break;
            }
        }
    };


     private StageListener stageListener = new StageListener() {

        @Override
        public void onVoiceVolume(int volume) {
            // One volume value goes both to the volume callback and into each HUD, where it
            // becomes the newest bar.
            super.onVoiceVolume(volume);
            try {

                // 音量回调给JS，并刷新HUD
                if (moduleContext_volume != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("volume", volume);
                    moduleContext_volume.success(ret, false);
                }
                if (mRecognizerDialogView != null && dialogViews.size() > 0) {
                    for (Map.Entry<String, RecognizerDialogView> entry : dialogViews.entrySet()) {
                        entry.getValue().setmLineLength(volume);
                    }
                }
            } catch (JSONException e) {

            }

        }

        @Override
        public void onStartRecognizing(NlsClient nlsClient) {
            super.onStartRecognizing(nlsClient);
            nothingParamCallback(moduleContext_startRecognizing);
        }

        @Override
        public void onStopRecognizing(NlsClient nlsClient) {
            super.onStopRecognizing(nlsClient);

            // The captured audio is saved only when a stopRecognizing listener exists and the
            // array is non-empty. That listener then receives the recognizeFile result; with empty
            // audio it gets no callback.
            byte[] audio = nlsClient.getObject();
            if (moduleContext_stopRecognizing != null) {
                if (audio.length > 0) {
                    saveFile(moduleContext_stopRecognizing, audio);
                }
            }
        }

        @Override
        public void onStartRecording(NlsClient nlsClient) {
            super.onStartRecording(nlsClient);
            nothingParamCallback(moduleContext_startRecording);
        }

        @Override
        public void onStopRecording(NlsClient nlsClient) {
            super.onStopRecording(nlsClient);
            nothingParamCallback(moduleContext_stopRecording);
        }
    };

    private void authorize(NlsRequest nlsRequest, UZModuleContext moduleContext) {
        // These keys are key_id and key_secret, unlike the keyId and keySecret that
        // recognizeConfig reads.
        String keyId = moduleContext.optString("key_id");
        String keySecret = moduleContext.optString("key_secret");
        nlsRequest.authorize(keyId, keySecret);
    }

    private NlsRequest initNlsRequest(UZModuleContext moduleContext) {
        return new NlsRequest();
    }

    /**
     * A missing appKey falls back to the default key. vocabularyId is set only when given. A
     * missing mode leaves the request's response mode untouched.
     */
    private void configRecognizeRequest(UZModuleContext moduleContext) {
        if (!moduleContext.isNull("appKey")) {
            String appKey = moduleContext.optString("appKey", "nls-service-shurufa16khz");
            mNlsRequest_Recognize.setAppkey(appKey);
        } else {
            mNlsRequest_Recognize.setAppkey("nls-service-shurufa16khz");
        }

        if (!moduleContext.isNull("vocabularyId")) {
            String vocabularyId = moduleContext.optString("vocabularyId", "");
            mNlsRequest_Recognize.setVocabularyId(vocabularyId);
        }
        //语音识别返回模式配置：

        if (!moduleContext.isNull("mode")) {
            // Only "streaming" selects streaming; any other value, including an unknown one,
            // becomes "normal".
            String mode = moduleContext.optString("mode", "normal");
            if (TextUtils.equals(mode,"normal")){
                mNlsRequest_Recognize.setResponseMode("normal");
            }else if (TextUtils.equals(mode,"streaming")){
                // 流识别模式
                mNlsRequest_Recognize.setResponseMode("streaming");
            }else {
                mNlsRequest_Recognize.setResponseMode("normal");
            }
        }

    }

    /**
     * 保存识别获取到的语音文件
     *
     * @param moduleContext
     * @param datas
     */
    private void saveFile(UZModuleContext moduleContext, byte[] datas) {
        try {
            String dir = makeRealPath("fs://audio/");
            long currentTime = System.currentTimeMillis();
            File file = new File(dir + currentTime + ".pcm");
            File dirFile = file.getParentFile();
            // The audio folder may not exist yet, or clearCache may have deleted it.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(datas);
                fos.flush();
            }
            // The conversion assumes 16 kHz mono 16-bit samples. The header is built from those
            // fixed values, not from the data.
            PcmToWav.copyWaveFile(dir + currentTime + ".pcm", dir + currentTime + ".wav");
            // This line runs only after a successful conversion; if copyWaveFile throws, the .pcm
            // file stays on disk.
            UZCoreUtil.delete(file);
            JSONObject ret = new JSONObject();
            JSONObject recognizeFile = new JSONObject();
            recognizeFile.put("status", true);
            recognizeFile.put("file", dir + currentTime + ".wav");
            ret.put("recognizeFile", recognizeFile);
            moduleContext.success(ret, false);
        } catch (Exception e) {
            try {
                JSONObject ret = new JSONObject();
                JSONObject recognizeFile = new JSONObject();
                recognizeFile.put("status", false);
                recognizeFile.put("file", "");
                ret.put("recognizeFile", recognizeFile);
                moduleContext.success(ret, false);
            } catch (Exception e1) {
            }
        }
    }
    /**
     * Stage events carry no data, so the callback receives a null payload.
     */
    private void nothingParamCallback(UZModuleContext moduleContext) {
        if (moduleContext == null){
            return;
        }
        moduleContext.success(null, false);
    }

    private void callBackError(UZModuleContext moduleContext,String errMsg) {
        if (moduleContext == null){
            return;
        }
        try {
            JSONObject error = new JSONObject();
            JSONObject ret =  new JSONObject();
            error.put("errMsg", errMsg);
            ret.put("error", error);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
        }
    }
}
