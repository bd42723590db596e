/*
 * Activity that only displays the guide_act layout and leaves BaseActivity's network-change hook
 * empty.
 */
package com.lorsalix.uslink.view;

import android.os.Bundle;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.view.base.BaseActivity;

public class GuideAct extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_act);
    }

    @Override
    public void onNetworkChanged() {

    }
}
