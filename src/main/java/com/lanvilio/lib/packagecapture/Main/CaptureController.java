package com.lanvilio.lib.packagecapture.Main;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.lanvilio.lib.packagecapture.Pcap.CapturePacket;
import com.lanvilio.lib.packagecapture.utils.LogIntf;
import com.lanvilio.lib.packagecapture.utils.MyLog;

/**
 * 用户直接交互的控制模块
 * 使用的时候首先，start。然后捕获。
 * 停止 捕获(stop capture) ，然后停止service(stop service)
 *
 * 功能强烈不足啊，半成品
 */

public class CaptureController {
    private static final String TAG = CaptureController.class.getSimpleName();

    public LogIntf getLogger() {
        return logger;
    }

    public void setLogger(LogIntf logger) {
        this.logger = logger;
    }

    private LogIntf logger;

    /**
     * Eager single instance; the activity stored last is used for prepare, startActivityForResult
     * and startService.
     */
    private static CaptureController captureController = new CaptureController();

    private Activity sourceActivity;//启动这个activity的主activity，因为会有回调
    private final int VPN_REQUEST_CODE = 0x0F;
    private Intent vpnIntent = null;
    private long maxPacketSize = 1024 * 1024 * 2;// 存放packet文件的最大尺寸

    private CaptureController() {
        logger = new MyLog();
    }

    /**
     * Overwrites the stored activity on every call. startService and resetCapture dereference it,
     * so call this with a live activity first.
     */
    public static CaptureController getCaptureControllerAndSetActivity(Activity activity) {
        captureController.sourceActivity = activity;
        return CaptureController.captureController;
    }

    public static CaptureController getCaptureController() {
        return captureController;
    }


    /**
     * 启动vpn服务，
     * true 启动成功
     * false 启动过程中失败
     *
     * @return
     */
    public boolean startService() {
        getLogger().i(TAG, "Start service");
        // Create the intent to ask for permission to start vpn service.
        vpnIntent = VpnService.prepare(captureController.sourceActivity);

        //use VpnService if supported
        //这个是在activity的onActivity中起作用的
        //This method return null when the application is prepared to start the VPN service.
        if (vpnIntent != null) {
            getLogger().d(TAG, "vpnIntent is not null");
            // The result comes back to the activity, which must pass it to onActivityResult here
            // with request code 0x0F, or the service is never started.
            captureController.sourceActivity.startActivityForResult(vpnIntent, VPN_REQUEST_CODE);//VPN_REQUEST_CODE - VPN服务启动回调code值
        } else {
            // prepare returned null because consent was already given, so the callback is invoked
            // directly with RESULT_OK and both paths end in starting MainVpnService.
            getLogger().d(TAG, "vpnIntent is null");
            /**
             * A method to implement in order to handle the result of activity
             * 是onActivityResult被调用的地方
             */
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
        }
        // Also returns true when only the consent dialog was shown; the service starts later from
        // onActivityResult.
        return true;
    }

    /**
     * 开始这个包的捕获
     * true 开始捕获成功
     * false 捕获失败或已经捕获了
     *
     * @return
     */
    public boolean startCapture() {
        getLogger().i(TAG, "Start capture");
        return CapturePacket.startCapturePacket();
    }


    /**
     * 启动service后，这个是回调的函数
     * 需要从你的main的activity里面去调用这个函数。
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLogger().d(TAG, "onActivityResult");
        // Any result other than RESULT_OK, such as the user refusing VPN consent, returns here
        // without starting the service.
        if (resultCode != sourceActivity.RESULT_OK) return;//看了父类，这个都是-1，RESULT_OK == -1
        if (requestCode == VPN_REQUEST_CODE) {
            getCaptureController().getLogger().d("onActivityResult", "start Vpn Service");
            Intent intent = new Intent(captureController.sourceActivity, MainVpnService.class);//开始这个MainVpnService，进行抓包在onStartCommand里
            captureController.sourceActivity.startService(intent);
        }
    }

    /**
     * 停止抓包，但是还没生成pcap文件
     */
    public void stopCapture() {
        getLogger().i(TAG, "Stop capture");
        CapturePacket.stopCapturePacket();
    }


    /**
     * 停止service，然后停止抓包
     */
    public void stopService() {
        getLogger().i(TAG, "Stop service");
        // The quit flag is set first so the packet loop stops before capture is stopped.
        MainVpnService.mQuit = true;//先退出这个service
        stopCapture();//再把这个抓包给阻断
    }


    /**
     * 重置你的抓包，不是很完美哦
     */
    public void resetCapture() {
        // Blocks the calling thread, polling every 10 ms with no timeout, until run() sets
        // mFinish. The service clears mFinish when it starts and run() sets it whenever it leaves
        // its loop, so this returns at once when the loop has already ended; it must not be
        // called before the service has started.
        MainVpnService.mQuit = true;
        try {
            while (!MainVpnService.mFinish) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        vpnIntent = VpnService.prepare(captureController.sourceActivity);
        //use VpnService if supported
        //这个是在activity的onActivity中起作用的
        if (vpnIntent != null) {
            // The old loop has ended, so the same consent-then-start sequence as startService runs
            // again.
            getLogger().d(TAG, "vpnIntent is not null");
            captureController.sourceActivity.startActivityForResult(vpnIntent, VPN_REQUEST_CODE);//VPN_REQUEST_CODE - VPN服务启动回调code值
        } else {
            getLogger().d(TAG, "vpnIntent is null");
            /**
             * A method to implement in order to handle the result of activity
             * 是onActivityResult被调用的地方
             */
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
        }

    }

    /**
     * 设置最大的包的大小，这个函数必须在抓包之前设置
     *
     * @param max
     */
    public void setMaxPacketSize(long max) {
        // Zero or negative values are ignored, keeping the previous value (default 1024*1024*2 =
        // 2,097,152 bytes).
        if (max > 0) {
            maxPacketSize = max;
        }
    }

    public long getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setDirName(String dirName) {
        CapturePacket.setDirName(dirName);
    }

    public String getDirName() {
        return CapturePacket.getDirName();
    }

    public String getFileName() {
        return CapturePacket.getFileName();
    }

    /**
     *获取本地设置的地址
     */
    public String getVpnAddress(){
        return MainVpnService.getVpnAddress();
    }

}
