/*
 * Call-screen settings that ZyLanvilio hands to initTalkConfig; the constructor switches four
 * inherited TalkConfigure flags to false.
 */
package com.velnelia.zyyealink;

import com.lanvilio.callscreen.TalkConfigure;

public class Config extends TalkConfigure {

    public Config() {
        // 屏蔽点对点共同文档功能
        IS_ENABLE_SHARE_CONFERENCE = false;
        // 隐藏邀请菜单
        MENU_INVITE_VISIBLE = false;
        // 隐藏升级为会议菜单
        MENU_UPGRADE_MEETING_VISIBLE = false;
        // 禁止来电界面最小化
        IS_ALLOW_INCOMING_MINIMIZE = false;
    }
}
