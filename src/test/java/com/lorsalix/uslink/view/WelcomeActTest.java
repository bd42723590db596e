/*
 * Drives WelcomeAct through Robolectric's simulated main looper to check its start-up flow. With
 * every permission held, the test expects no permission request. After three simulated seconds it
 * expects the welcome screen to be finishing and MainAct to open with two titled tabs, the second
 * one selected. With permissions denied, it checks the request for the missing ones, a repeat
 * request while a rationale may be shown, a settings dialog once it may not, and the countdown
 * after a return with everything granted. The clock moves only through idleFor, so each test
 * decides when countdown work runs.
 */
package com.lorsalix.uslink.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start: WelcomeAct asks for its permissions, counts down and opens MainAct with its two tabs. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActTest {

    /**
     * The action Robolectric records for a runtime permission request; the tests read it back as
     * the action of the next started intent.
     */
    private static final String REQUEST = PackageManager.ACTION_REQUEST_PERMISSIONS;

    @Before
    public void setUp() {
        // Runs before every test so each one begins with the helper's hosts started.
        AppTestSupport.startHosts();
    }

    @Test
    public void countsDownIntoMainActWithTwoTabs() throws Exception {
        // setup() takes the activity through create, start and resume; with nothing denied, no
        // permission request is expected to have been recorded.
        WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        // Advances the simulated clock by three seconds so the countdown's posted work runs; the
        // welcome screen is expected to be finishing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(welcome.isFinishing());

        // AppTestSupport.next yields the activity the welcome screen started, here typed as
        // MainAct.
        MainAct main = AppTestSupport.next(welcome);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Two pages with these titles and a current item of 1 mean the second tab is the one shown
        // when MainAct opens.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("通话记录", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("联系人", pager.getAdapter().getPageTitle(1).toString());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void deniedPermissionAsksAgainThenOffersSettings() throws Exception {
        // Denies two permissions before the activity starts, so its start-up finds them missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WelcomeAct> controller = Robolectric.buildActivity(WelcomeAct.class).setup();
        WelcomeAct welcome = controller.get();
        ShadowActivity shadow = shadowOf(welcome);
        // Robolectric keeps the last permission request; its array shows the order the activity
        // asked in, location before call log, which the assertion fixes.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(WelcomeAct.PERMISSION_REQUEST_CODE, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALL_LOG},
                asked.requestedPermissions);
        // The request also shows up as a started activity carrying the request action; reading it
        // here consumes it, so the later null check sees only what was started afterwards.
        assertEquals(REQUEST, shadow.getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later nothing more has been started, so the countdown does not run while
        // permissions are missing.
        assertNull("no countdown without the permissions", shadow.getNextStartedActivity());

        // Denied while a rationale may be shown: asked again for every permission still denied.
        shadowOf(welcome.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG, true);
        // Delivers the result directly; only the call log entry is reported, yet the expected new
        // request again lists both still-denied permissions.
        welcome.onRequestPermissionsResult(WelcomeAct.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALL_LOG},
                shadow.getLastRequestedPermission().requestedPermissions);
        // No dialog is expected while the rationale flag is true.
        assertNull(ShadowDialog.getLatestDialog());

        // Denied for good: the settings dialog, whose confirm opens the app's settings page.
        shadowOf(welcome.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG, false);
        // With the rationale flag false for the denied permission, the activity is expected to
        // show its settings dialog instead of asking again.
        welcome.onRequestPermissionsResult(WelcomeAct.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the confirm view inside the dialog is expected to start the application details
        // settings screen for this very package.
        dialog.findViewById(R.id.confirm).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + welcome.getPackageName(), settings.getDataString());

        // Back from the settings with everything granted: the countdown runs into MainAct.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppTestSupport.PERMISSIONS);
        // Pause then resume models the return from the settings page; after the resume, the test
        // expects the countdown to run with the now granted permissions.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The settings intent was already consumed above, so the next started intent is the
        // MainAct launch.
        assertEquals(MainAct.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheCountdownOpensNothingUntilTheReturn() {
        // One second into the three-second countdown, the screen is paused and stopped.
        ActivityController<WelcomeAct> controller = Robolectric.buildActivity(WelcomeAct.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop();
        // Three more seconds pass while stopped; the original count would have elapsed, but
        // nothing may be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadow.getNextStartedActivity());
        // Coming back through restart, start and resume is expected to lead to MainAct within
        // three seconds.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainAct.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // A second read being null shows MainAct was started once only, so the count begun before
        // the stop did not also fire.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void twoDeniedPermissionsGiveOnePrompt() {
        // CAMERA and the call log are both denied, and both come back denied in a single result
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CALL_LOG);
        WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        welcome.onRequestPermissionsResult(WelcomeAct.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Only one dialog is expected even though two permissions were denied at once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The cancel view is clicked to leave the dialog through its own handler; nothing after it
        // is asserted.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
    }
}
