/*
 * Holds app package names and a lookup from lowercase short names to arrays of those names.
 * Callers look a short name up in the map to get every package it covers: "mail" yields six
 * mail-client packages and each other key yields one. The map and its arrays are public and
 * mutable, so a change made through any holder is seen by all.
 */
package com.melvelin.uniplugin_nlservice;

import java.util.HashMap;

public class Constant4Package {
    public final static String MMS = "com.android.mms";
    public final static String MMS_Custom = "com.melvelin.mms.custom";
    public final static String Music = "com.melvelin.music.custom";
    public final static String Telephony = "com.android.internal.telephony";

    public final static String Mail_G = "com.google.android.gm";
    public final static String Mail_Android = "com.android.email";
    public final static String Mail_Htc = "com.htc.android.mail";
    public final static String Mail_QQ = "com.tencent.androidqqmail";
    public final static String Mail_Lge = "com.lge.email";
    public final static String Mail_Samsung = "com.samsung.android.email.composer";
    /**
     * Holds six entries, and the map below stores this same array object under "mail" rather than
     * a copy.
     */
    public static final String[] Mails = new String[]{
            Mail_Android, Mail_G, Mail_Htc, Mail_QQ, Mail_Lge, Mail_Samsung
    };

    public final static String Wechat = "com.tencent.mm";
    public final static String QQ = "com.tencent.mobileqq";
    public final static String QZone = "com.qzone";

    public final static String Alipay = "com.eg.android.AlipayGphone";

    public final static String Weibo = "com.sina.weibo";
    public final static String Tim = "com.tencent.tim"; //腾讯TIM

    public final static String Facebook = "com.facebook.katana"; // Facebook
    public final static String Messenger = "com.facebook.orca"; // Messenger
    public final static String Instagram = "com.instagram.android"; // Instagram
    public final static String Whatsapp = "com.whatsapp"; // Whatsapp
    public final static String Skype = "com.skype.raider"; // Skype
    public final static String Twitter = "com.twitter.android"; // Twitter
    public final static String Line = "jp.naver.line.android"; // Line
    public final static String Snapchat = "com.snapchat.android"; // Snapchat


    /**
     * Filled by an instance initializer on an anonymous HashMap subclass when the class loads,
     * giving 17 keys; lookups are case-sensitive, so "Mail" finds nothing.
     */
    public static final HashMap<String, String[]> ShortNameMap = new HashMap<String, String[]>() {
        {
            put("mail", Mails);
            put("music", new String[]{Music});
            put("telephony", new String[]{Telephony});
            put("alipay", new String[]{Alipay});
            put("wechat", new String[]{Wechat});
            put("qq", new String[]{QQ});
            put("qzone", new String[]{QZone});
            put("tim", new String[]{Tim});
            put("weibo", new String[]{Weibo});
            put("instagram", new String[]{Instagram});
            put("facebook", new String[]{Facebook});
            put("messenger", new String[]{Messenger});
            put("whatsapp", new String[]{Whatsapp});
            put("skype", new String[]{Skype});
            put("twitter", new String[]{Twitter});
            put("line", new String[]{Line});
            put("snapchat", new String[]{Snapchat});
        }
    };
}
