/*
 * Activity that only shows the welcome_act layout and does nothing when BaseActivity reports a
 * network change.
 */
package com.lorsalix.uslink.view;

import android.os.Bundle;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.view.base.BaseActivity;

/**
 * 分享页面
 */

public class ShareAct extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_act);
    }

    @Override
    public void onNetworkChanged() {

    }
}
