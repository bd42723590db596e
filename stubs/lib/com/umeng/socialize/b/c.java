// Stand-in for the Umeng share SDK's platform enum (SHARE_MEDIA), under the name the app uses.
// Sharing to other apps is a service that is not rebuilt; see ShareAction.
package com.umeng.socialize.b;

public enum c {
    QQ,
    WEIXIN
}
