package com.lorsalix.uslink.view.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.view.base.BaseActivity;

/**
 * Shows the app's name and version. BaseActivity gives this screen the theme_clr status bar and a
 * white back icon.
 */
public class SettingsAboutAct extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about_act);

        ((TextView) findViewById(R.id.title)).setText(R.string.settings_about);
        ((TextView) findViewById(R.id.appName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, ViewUtils.getVersionName(this)));
    }

    @Override
    public void onNetworkChanged() {

    }
}
