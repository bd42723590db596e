/*
 * Splash screen: on each resume it asks PermissionHelper for five runtime permissions. Once that
 * request reports true, it initialises app storage and runs a two-second countdown that shows the
 * remaining number, then opens MainAct and finishes. In the result callback, a denied permission
 * either asks again or opens the settings dialog. countdownAnimator is the shared state: onResume
 * starts it only when it is null, and onPause cancels and clears it, so leaving the screen
 * restarts the countdown on return.
 */
package com.lorsalix.uslink.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui2.PermissionHelper;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.base.BaseActivity;

/**首次进入页面 2秒后跳入主页**/
public class WelcomeAct extends BaseActivity {

    /**
     * Request code that routes permission results to the branch in onRequestPermissionsResult;
     * other codes go to the superclass.
     */
    public static final int PERMISSION_REQUEST_CODE = 124;
    private ObjectAnimator countdownAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_act);

        // When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the screen closes at once and
        // sets nothing up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        final TextView timer = (TextView) findViewById(R.id.timer);
        // Width and height are zero until the first layout, so the oval background is built
        // afterwards, sized from the larger side (for example, 40 for a 40 by 30 view); the
        // listener removes itself so this runs once.
        timer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                timer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int length = Math.max(timer.getWidth(), timer.getHeight());
                timer.setBackgroundDrawable(ThemeDrawables.createSolidDrawable(GradientDrawable.OVAL,
                        length, Color.TRANSPARENT, Color.LTGRAY));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                // permissions and grantResults are parallel arrays. The first denied permission
                // either triggers a new request, when a rationale may be shown, or opens the
                // settings dialog; one prompt per result.
                for(int i=0; i<grantResults.length; i++) {
                    // The rationale flag is read for every permission but used only for the first
                    // denied one.
                    boolean showReason = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (showReason) {
                            // The request repeats the same five permissions as onResume.
                            PermissionHelper.of(this).request(PERMISSION_REQUEST_CODE,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.READ_CONTACTS,
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.READ_CALL_LOG
                                    });
                        }
                        else {
                            PermissionHelper.of(this).showSettingsDialog();
                        }
                        break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 如果正在请求权限中，则不继续检测了
        if(PermissionHelper.isAwaitingSettings()) {
            return;
        }

        // Asked again on each resume that is not waiting on the settings screen.
        boolean hasPermission = PermissionHelper.of(this).request(PERMISSION_REQUEST_CODE,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_CALL_LOG
                });

        // Storage setup and the countdown run only when request returns true; one countdown at a
        // time, which onPause stops.
        if(hasPermission && countdownAnimator == null) {
            // Storage is initialised before the countdown starts, and again on any later resume
            // that builds a new countdown.
            MainApp.getInstance().initStorage();

            // Animates an int from 2 down to 0; the value is read only in the update listener
            // below.
            countdownAnimator = ObjectAnimator.ofInt("", "", 2, 0);
            countdownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int value = (int) animation.getAnimatedValue();
                    // Zero is skipped, so the text never shows 0; the end of the count is handled
                    // by the end listener.
                    if (value != 0) {
                        // The text update is handed to postTask rather than set directly in the
                        // listener.
                        postTask(new ViewUtils.Callback() {
                            @Override
                            public void onConfirm() {
                                TextView timer = (TextView) findViewById(R.id.timer);
                                timer.setText(String.valueOf(value));
                            }
                        });
                    }
                }
            });

            countdownAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // finish removes the splash, so going back from the main screen does not
                    // return here.
                    startActivity(new Intent(WelcomeAct.this, MainAct.class));
                    finish();
                }

            });
            countdownAnimator.setDuration(2000);
            countdownAnimator.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving (or back) stops the countdown without opening MainAct; onResume starts it anew.
        if (countdownAnimator != null) {
            // Listeners are removed first because cancel also delivers onAnimationEnd, which would
            // otherwise open MainAct.
            countdownAnimator.removeAllListeners();
            countdownAnimator.cancel();
            // Clearing the field lets the next onResume build a fresh countdown.
            countdownAnimator = null;
        }
    }

    @Override
    public void onNetworkChanged() {

    }
}
