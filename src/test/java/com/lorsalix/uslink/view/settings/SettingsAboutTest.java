/*
 * Walks from sign-in to settings to the about screen and checks the about texts, the status-bar
 * colours of both screens and the colour of each back icon. Native graphics mode makes drawing
 * produce real pixels, which the colour helper reads.
 */
package com.lorsalix.uslink.view.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.view.profile.AccSignInAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: the about screen shows the app's name and version in its own colours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAboutTest {

    /** The colour the back icon is drawn in (its most opaque pixel). */
    static int backIconColor(android.app.Activity act) {
        // Draws the back icon into a 48×48 bitmap and keeps the pixel with the highest alpha. Ties
        // keep the first pixel found, scanning column by column. Starting from 0 means an icon
        // with no opaque pixel returns 0.
        Drawable icon = ((ImageView) act.findViewById(R.id.leftIcon)).getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        int best = 0;
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > Color.alpha(best))
                    best = bitmap.getPixel(x, y);
        return best;
    }

    @Test
    public void showsNameAndVersionWithThemeStatusBarAndWhiteBack() throws Exception {
        // Stub hosts must be running before sign-in starts.
        AppTestSupport.startHosts();
        AccSignInAct signIn = Robolectric.buildActivity(AccSignInAct.class,
                new Intent(MainApp.getInstance(), AccSignInAct.class)).setup().get();
        signIn.findViewById(R.id.setting).performClick();
        SettingsAct settings = AppTestSupport.next(signIn);
        settings.findViewById(R.id.settingsAbout).performClick();
        SettingsAboutAct about = AppTestSupport.next(settings);

        assertEquals("About", ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals("uslink", ((TextView) about.findViewById(R.id.appName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        int primary = ContextCompat.getColor(about, R.color.primary);
        // The about screen takes the primary colour for its status bar and draws its back icon
        // white.
        assertEquals(primary, about.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, backIconColor(about));
        // Settings uses the page background for its status bar and draws its back icon in the
        // primary colour, the reverse of the about screen.
        assertEquals(ContextCompat.getColor(about, R.color.page_bg), settings.getWindow().getStatusBarColor());
        assertEquals(primary, backIconColor(settings));
    }
}
