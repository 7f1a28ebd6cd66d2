package com.lanvilio.callscreen;

/**
 * Holder of call-screen UI switches, read through TalkManager.getCfg(). An instance passed to
 * initCfg replaces these defaults as a whole, so callers set every field they need on that
 * instance.
 */
public class TalkConfigure {
    public static final int MODE_VCM = 0;
    public static final int MODE_UC = 1;
    public boolean IS_ENABLE_AUDIO_PROXIMITY_SPEAKER_OFF = false;//音频时，传感器靠近时，外放是否关闭
    public boolean IS_ALLOW_AUDIO_AUTO_SCREEN_ORIENTATION = true;//音频时，是否允许屏幕旋转 true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_NAVIGATION_BAR = true;//视频横屏时,全屏过程中，隐藏底部导航栏
    public boolean IS_ALLOW_VIDEO_PORTRAIT_HIDE_SYSTEM = false;//视频竖屏时，隐藏顶部系统，true 允许
    public boolean IS_ALLOW_VIDEO_PORTRAIT_HIDE_TIMER = false;//视频竖屏时，隐藏顶部的计时，true 允许
    public boolean IS_ALLOW_VIDEO_PORTRAIT_HIDE_NAME = false;//视频竖屏时，隐藏顶部的姓名，true 允许
    public boolean IS_ALLOW_VIDEO_PORTRAIT_HIDE_CAMERA = false;//视频竖屏时，隐藏摄像头闭盖，true 允许
    public boolean IS_ALLOW_VIDEO_PORTRAIT_HIDE_TOGGLE_SCREEN = false;//视频竖屏时，隐藏摄像头切换，true 允许
    public boolean IS_ALLOW_VIDEO_PORTRAIT_HIDE_MEETING_LOCK = false;//视频竖屏时，隐藏会议锁定，true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_SYSTEM = true;//视频横转屏时，隐藏顶部系统时间电量栏，true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_TIMER = true;//视频横转屏时，隐藏顶部的计时 true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_NAME = true;//视频横转屏时，隐藏顶部的姓名 true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_CAMERA = true;//视频横转屏时，隐藏摄像头闭盖，true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_TOGGLE_SCREEN = true;//视频横转屏时，隐藏摄像头切换，true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_LOCK_SCREEN = true;//视频横转屏时，隐藏锁定屏幕，true 允许
    public boolean IS_ALLOW_VIDEO_LANDSCAP_HIDE_MEETING_LOCK = true;//视频横转屏时，隐藏会议锁定，true 允许
    public boolean IS_ALLOW_INCOMING_MINIMIZE = true;//是否允许通话界面的最小化
    public boolean IS_HIDE_INVITE_TOAST = true;//是否隐藏Invite成功的吐司
    /**
     * Expected to be MODE_VCM or MODE_UC; it defaults to MODE_UC.
     */
    public int UI_MODE = MODE_UC;//界面模式
    public boolean IS_ENABLE_SINGLE_MODE = false;//支持单个音频模式
    public boolean IS_ENABLE_LIVE_VIDEO = true;//是否支持直播
    public boolean IS_ENABLE_SHARE_CONFERENCE = true;//是否支持会议分享
    public boolean IS_ENABLE_AUTO_BRIGHTNESS_MODE = false;//自动调节亮度
    //菜单项显示控制
    public boolean MENU_INVITE_VISIBLE = true;
    public boolean MENU_UPGRADE_MEETING_VISIBLE = true;
    public boolean MENU_DTMF_VISIBLE = true;
    /**
     * Defaults to false.
     */
    public boolean ENABLE_TV_UI = false;//切换TV界面
    
}
