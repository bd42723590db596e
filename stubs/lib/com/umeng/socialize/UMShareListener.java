// Stand-in for the Umeng share SDK's share listener, with the platform type under the name the app
// uses.
package com.umeng.socialize;

import com.umeng.socialize.b.c;

public interface UMShareListener {
    void onStart(c platform);

    void onResult(c platform);

    void onError(c platform, Throwable t);

    void onCancel(c platform);
}
