// Stand-in for the Umeng share SDK's platform enum (SHARE_MEDIA).
// Sharing to other apps is a service that is not rebuilt; see ShareAction.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    WEIXIN
}
