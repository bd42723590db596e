/*
 * Settings screen whose four rows share one listener that maps the clicked row's id to a screen
 * class and starts it. onCreate records the LANGUAGE setting. onResume reads it again, and if it
 * differs it sets relaunchPending and restarts MainAct in a cleared task before the base class
 * resumes.
 */
package com.lorsalix.uslink.view.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.base.BaseActivity;

/**
 * The settings page: rows to the language, privacy, about and service agreement screens.
 */
public class SettingsAct extends BaseActivity {
    /**
     * The LANGUAGE setting when this screen was created; a different value on resume means a new
     * language was chosen.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_act);

        // Uses the same "system" default as onResume, so an unset value is never taken for a
        // change.
        language = SettingsStore.getInstance().getString("LANGUAGE", "system");
        ((TextView) findViewById(R.id.title)).setText(R.string.settings_title);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class<?> target = null;
                // Any id outside the four cases leaves target null, and nothing starts.
                switch (v.getId()) {
                    case R.id.settingsLanguage:
                        target = SettingsLanguageAct.class;
                        break;
                    case R.id.settingsPrivacy:
                        target = SettingsPrivacyAct.class;
                        break;
                    case R.id.settingsAbout:
                        target = SettingsAboutAct.class;
                        break;
                    case R.id.settingsAgreement:
                        target = SettingsLicenseAct.class;
                        break;
                }
                if (target != null) {
                    startActivity(new Intent(SettingsAct.this, target));
                }
            }
        };
        for (int id : new int[]{R.id.settingsLanguage, R.id.settingsPrivacy, R.id.settingsAbout, R.id.settingsAgreement}) {
            View row = findViewById(id);
            row.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
            row.setOnClickListener(listener);
        }
    }

    @Override
    protected void onResume() {
        // After a language change every open screen closes (relaunchPending) and the main screen
        // starts afresh in the new language.
        if (!language.equals(SettingsStore.getInstance().getString("LANGUAGE", "system"))) {
            // Set before super.onResume, so the flag is already in place when the base class's
            // onResume runs.
            relaunchPending = true;
            Intent intent = new Intent(this, MainAct.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the existing task,
            // including this one, so MainAct starts alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onResume();
    }

    @Override
    public void onNetworkChanged() {

    }
}
