/*
 * Exposes video-call functions to JavaScript. Each jsmethod_ method reads its arguments from a
 * UZModuleContext and forwards them to the LanvilioApi, SettingsManager, CallManager or
 * TalkManager singletons, and some methods answer through returnMsg as a JSON object holding
 * status and result. jsmethod_init must run first: it stores its context in the static
 * initModuleContext, which later receives the init-finished or native-error answer, and it reads
 * the Application that ZyLanvilioApplication saved at startup. jsmethod_addListener likewise keeps
 * its context in registeredMonitorModule and streams registration status to it without closing it.
 * The call and meeting methods build CallParams and all launch CallActivity through
 * startCallActivity.
 */
package com.velnelia.zyyealink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.lanvilio.callscreen.CallActivity;
import com.lanvilio.callscreen.TalkManager;
import com.lanvilio.common.CallManager;
import com.lanvilio.common.CloudManager;
import com.lanvilio.common.NativeInit;
import com.lanvilio.common.SettingsManager;
import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.CallSetting;
import com.lanvilio.common.data.CloudProfile;
import com.lanvilio.sdk.IncomingListener;
import com.lanvilio.sdk.RegistListener;
import com.lanvilio.sdk.LanvilioApi;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZyLanvilio extends UZModule implements NativeInit.NativeInitListener {

    /**
     * Assigned only in jsmethod_init; the incoming-call listener passes it to incoming(), so it is
     * null if a call arrives before init has run.
     */
    public Application app;
    private String workDir;
    private String appKey;
    /**
     * Static, so the NativeInit callbacks reach the context of the most recent init call; each new
     * init call replaces it.
     */
    public static UZModuleContext initModuleContext;
    /**
     * Both listeners read this static field when they fire, so a later addListener call sends
     * every status update, including those from earlier listeners, to the newest context.
     */
    public static UZModuleContext registeredMonitorModule;

    public ZyLanvilio(UZWebView webView) {
        super(webView);
    }

    /**
     * 初始化SDK
     **/
    public void jsmethod_init(UZModuleContext moduleContext) {
        // Stored before the listener is registered and before init starts, so onInitFinish and
        // onNativeError find a context whenever they fire.
        initModuleContext = moduleContext;
        this.app = ZyLanvilioApplication.getApplication();
        NativeInit.registerListener(this);
        //工作目录
        this.workDir = moduleContext.optString("workDir", "/zyLanvilio");
        //可选参数，申请的appKey
        this.appKey = moduleContext.optString("appKey", "");
        // Without options, the work directory is "/zyLanvilio" and the appKey is empty.
        LanvilioApi.instance().init(app, workDir, appKey);
        LanvilioApi.instance().initTalkConfig(new Config());
        // Covers the case where native setup has already finished when init is called, so the JS
        // side gets its answer right away.
        if (NativeInit.isInited()) {
            onInitFinish();
        }
    }

    @Override
    public void onInitFinish() {
        // status is the current isInited flag, and isLast true closes the init callback after this
        // one answer.
        returnMsg(initModuleContext, NativeInit.isInited(), "初始化完成", true);
    }

    @Override
    public void onNativeError(final int errorCode) {
        // An error code of -3, for example, is sent as 初始化失败：-3. status still reflects isInited
        // and is not fixed to false.
        returnMsg(initModuleContext, NativeInit.isInited(), "初始化失败：" + errorCode, true);
    }

    /**
     * 添加全局监听，包括注册状态和来电监听
     **/
    public void jsmethod_addListener(UZModuleContext moduleContext) {
        registeredMonitorModule = moduleContext;
        // 添加注册状态监听，将状态码转换为文字返回
        LanvilioApi.instance().addRegistListener(new RegistListener() {
            @Override
            public void onCloudRegist(int status) {
                // Codes outside the range -1 to 6 leave the text empty, and it is still sent with
                // status true.
                String registStatus = "";
                switch (status) {
                    case -1:
                        registStatus = "未知";
                        break;
                    case 0:
                        registStatus = "禁用";
                        break;
                    case 1:
                        registStatus = "正在注册...";
                        break;
                    case 2:
                        registStatus = "已注册";
                        break;
                    case 3:
                        registStatus = "注册失败";
                        break;
                    case 4:
                        registStatus = "正在注销...";
                        break;
                    case 5:
                        registStatus = "已注销";
                        break;
                    case 6:
                        registStatus = "启动时注册";
                        break;
                }
                // isLast false keeps the callback open for further status changes.
                returnMsg(registeredMonitorModule, true, registStatus, false);
            }
        });

        // 处理来电广播，来电后需要调用{@link LanvilioApi#incoming(Context)}来弹出来电界面
        LanvilioApi.instance().addIncomingListener(new IncomingListener() {
            @Override
            public void onIncoming() {
                // Uses the Application saved in jsmethod_init, not the context of the JS caller.
                LanvilioApi.instance().incoming(app);
            }
        });
        // Sent once after both listeners are added; registration updates follow on the same
        // callback.
        returnMsg(registeredMonitorModule, true, "添加全局监听成功", false);
    }

    /**
     * No reply is sent from here; registration progress is reported through the listener added by
     * jsmethod_addListener.
     */
    public void jsmethod_registerCloud(UZModuleContext moduleContext) {
        String strNumber = moduleContext.optString("strNumber");
        String strPassword = moduleContext.optString("strPassword");
        String strServer = moduleContext.optString("strServer");
        LanvilioApi.instance().registerCloudByAccount(strNumber,strPassword,strServer);
    }

    /**
     * Follows the same pattern as jsmethod_registerCloud, with an extra proxy server argument.
     */
    public void jsmethod_registerYms(UZModuleContext moduleContext) {
        String strNumber = moduleContext.optString("strNumber");
        String strPassword = moduleContext.optString("strPassword");
        String strServer = moduleContext.optString("strServer");
        String strProxyServer = moduleContext.optString("strProxyServer");
        LanvilioApi.instance().registerYms(strNumber,strPassword,strServer,strProxyServer);
    }

    public void jsmethod_unregistCloud(UZModuleContext moduleContext){
        LanvilioApi.instance().unregistCloud();
    }

    public void jsmethod_call(UZModuleContext moduleContext) {
        // Only the id and isVideo come from JS; the other arguments are fixed literals, among them
        // call type 3. The caller's context is passed on, and startCallActivity adds the new-task
        // flag if that context is not an Activity.
        CallParams params = CallParams.create(moduleContext.optString("id"), 0, 3, false, 0, moduleContext.optBoolean("isVideo"), true, null);
        startCallActivity(moduleContext.getContext(), params);
    }

    /**
     * 发起会议
     **/
    public void jsmethod_meetNow(UZModuleContext moduleContext) {
        // Call type 3 with an empty member list and video on.
        CallParams param = CallParams.create();
        param.setCallType(3);
        ArrayList<String> contactList = new ArrayList<String>();
        param.setMemberList(contactList);
        param.setVideoCall(true);
        // The same event 35 is posted before each meeting launch, ahead of opening CallActivity.
        TalkManager.getInstance().postTalkEvent(35, null);
        //跳转进行具体的会议呼叫操作
        startCallActivity(activity(), param);
    }

    /**
     * 根据会议号进入会议
     **/
    public void jsmethod_joinMeetingById(UZModuleContext moduleContext) {
        String meetId = moduleContext.optString("meetId");
        String meetPwd = moduleContext.optString("meetPwd");
        String meetName = moduleContext.optString("meetName");
        boolean bOpenCamera = moduleContext.optBoolean("bOpenCamera");
        boolean bOpenMic = moduleContext.optBoolean("bOpenMic");
        CallParams param = CallParams.create();
        // Call type 5 here, against 3 in jsmethod_meetNow, with the meeting id as the number and
        // the password and name taken from the JS arguments.
        param.setCallType(5);
        param.setNumber(meetId);
        param.setPassword(meetPwd);
        param.setNickName(meetName);
        param.setServer("");
        param.setOpenCamera(bOpenCamera);
        param.setOpenMic(bOpenMic);
        param.setServerType("");
        TalkManager.getInstance().postTalkEvent(35, null);
        //跳转进行具体的会议呼叫操作
        startCallActivity(activity(), param);
    }

    /**
     * 跳转呼叫界面
     **/
    private static void startCallActivity(Context context, CallParams callParams) {
        //每次进入通话页面前重置摄像头
        CallManager.getInstance().switchCamera(CallManager.CAMERA_FACING_FRONT);
        // NAT info is requested only when a cloud profile exists and is logged in, before the call
        // screen opens.
        CloudProfile profile = SettingsManager.getInstance().getCloudProfile();
        if (profile != null && profile.isLoged()) {
            CloudManager.getInstance().getAccountNatInfo();
        }
        Intent intent = new Intent(context, CallActivity.class);
        // Starting an activity from a context that is not an Activity, such as the Application,
        // requires FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("KEY_CALL_PARAMS", callParams);
        context.startActivity(intent);
    }

    /**
     * 获取注册信息
     **/
    public void jsmethod_getCloudProfile(UZModuleContext moduleContext) {
        CloudProfile cloudProfile = SettingsManager.getInstance().getCloudProfile();
        // Sends only the logged-in flag as result, not the profile itself.
        returnMsg(moduleContext, true, cloudProfile.isLoged(), true);
    }

    /**
     * 获取视频质量
     **/
    public void jsmethod_getQualityLevel(UZModuleContext moduleContext) {
        CallSetting callSetting = SettingsManager.getInstance().getCallSetting();
        int mode = callSetting.videoQualityMode;
        returnMsg(moduleContext, true, mode, true);
    }

    /**
     * 设置视频质量
     **/
    public void jsmethod_setQualityLevel(UZModuleContext moduleContext) {
        // Defaults to 0 when mode is absent.
        int mode = moduleContext.optInt("mode", 0);
        CallSetting callSetting = SettingsManager.getInstance().getCallSetting();
        // The settings object is changed and then written back with setCallSetting, and the stored
        // value is sent back to JS.
        callSetting.videoQualityMode = mode;
        SettingsManager.getInstance().setCallSetting(callSetting);
        returnMsg(moduleContext, true, callSetting.videoQualityMode, true);
    }

    /**
     * 获取噪音屏蔽开关状态
     **/
    public void jsmethod_isNoiceBlockEnable(UZModuleContext moduleContext) {
        boolean isNoiceBlockEnable = SettingsManager.getInstance().isNoiceBlockEnable();
        returnMsg(moduleContext, true, isNoiceBlockEnable, true);
    }

    /**
     * 设置噪音屏蔽开关状态
     **/
    public void jsmethod_setNoiceBlockEnable(UZModuleContext moduleContext) {
        // Unlike setQualityLevel, no reply is sent after the flag is set.
        boolean enable = moduleContext.optBoolean("enable", false);
        //设置噪音屏蔽
        SettingsManager.getInstance().setNoiceBlockEnable(enable);
    }


    /**
     * 设置ip直拨开关
     **/
    public void jsmethod_setDirectIpCallEnable(UZModuleContext moduleContext){
        boolean enable = moduleContext.optBoolean("enable", false);
        //设置ip直拨
        SettingsManager.getInstance().setDirectIpCallEnable(enable);
    }

    /**
     * Returns silently when the context is null, and JSON errors are printed and swallowed. With
     * status true and result 2 it sends {"status":true,"result":2}, and isLast decides whether the
     * JS callback stays open.
     */
    public static void returnMsg(UZModuleContext uzModuleContext, boolean status, Object result, boolean isLast) {
        if (uzModuleContext == null){
            return;
        }
        try {
            JSONObject ret = new JSONObject();
            ret.put("status", status);
            ret.put("result", result);
            uzModuleContext.success(ret, isLast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
