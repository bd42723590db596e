/*
 * Activity that only shows the welcome_act layout and ignores network changes through an empty
 * onNetworkChanged override.
 */
package com.lorsalix.uslink.view;

import android.os.Bundle;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.view.base.BaseActivity;

public class ContactsAct extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_act);
    }

    @Override
    public void onNetworkChanged() {

    }
}
