/*
 * Covers small system-facing parts: the system UI flags that SystemUiHelper sets for each mode,
 * and the manifest registration of KeepLiveReceiver for every action it lists. It also covers
 * KeepAliveService going to the foreground with the help of its helper service, and three simple
 * screens that open with their layouts and are declared in the manifest. The tests are independent
 * of one another and use Robolectric's application, package manager and service shadows.
 */
package com.lorsalix.uslink.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.image.SystemUiHelper;
import com.lorsalix.uslink.receiver.KeepLiveReceiver;
import com.lorsalix.uslink.service.KeepAliveService;
import com.lorsalix.uslink.view.ContactsAct;
import com.lorsalix.uslink.view.GuideAct;
import com.lorsalix.uslink.view.ShareAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.List;

/** The system-UI modes, the keep-alive parts and the plain screens. */
@RunWith(RobolectricTestRunner.class)
public class SystemPartsTest {

    /**
     * The subclass the test builds in place of KeepAliveService, with an onBind that returns null.
     */
    public static class Keeper extends KeepAliveService {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void systemUiModesSetTheWindowFlags() {
        Activity activity = ControlsTest.host();
        View decor = activity.getWindow().getDecorView();
        // The layout flags every mode keeps; mode 0 sets only these.
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        SystemUiHelper.setSystemUiMode(activity, 0);
        assertEquals(layout, decor.getSystemUiVisibility());
        SystemUiHelper.setSystemUiMode(activity, 1);
        // Mode 1 adds hidden navigation and status bars in immersive mode; mode 2 leaves the same
        // flags as mode 1.
        int hidden = layout | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        assertEquals(hidden, decor.getSystemUiVisibility());
        SystemUiHelper.setSystemUiMode(activity, 2);
        assertEquals(hidden, decor.getSystemUiVisibility());
    }

    @Test
    public void keepLiveReceiverGetsItsBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the receiver's private static action list by reflection and expects 13 actions.
        Field field = KeepLiveReceiver.class.getDeclaredField("keepLiveActions");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> actions = (List<String>) field.get(null);
        assertEquals(13, actions.size());
        for (String action : actions) {
            Intent intent = new Intent(action);
            // queryBroadcastReceivers matches the intent's data against each filter's data rules,
            // so package actions get a package: URI and media eject gets a file: URI.
            if (action.startsWith("android.intent.action.PACKAGE_"))
                intent.setData(Uri.parse("package:com.example.other"));
            else if (action.equals(Intent.ACTION_MEDIA_EJECT))
                intent.setData(Uri.parse("file:///sdcard"));
            boolean found = false;
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
                found |= receiver.activityInfo.name.equals(KeepLiveReceiver.class.getName());
            assertTrue(action, found);
            // Each broadcast is also sent, and the final idle runs their delivery on the main
            // looper.
            app.sendBroadcast(intent);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void keepAliveServiceGoesToTheForegroundThroughItsHelper() {
        // Creating and starting the service (flags 0, start id 1) makes it start
        // NotificationService, whose intent is read back and used to build that helper.
        Keeper keeper = Robolectric.buildService(Keeper.class).create().startCommand(0, 1).get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.NotificationService.class.getName(), started.getComponent().getClassName());
        KeepAliveService.NotificationService helper = Robolectric
                .buildService(KeepAliveService.NotificationService.class, started).create().startCommand(0, 1).get();

        ShadowService kept = shadowOf(keeper);
        // The kept service ends in the foreground with notification id 1000 and has not left it,
        // while the helper has stopped itself.
        assertEquals(1000, kept.getLastForegroundNotificationId());
        assertFalse(kept.isForegroundStopped());
        assertTrue(shadowOf(helper).isStoppedBySelf());
        // from Android 8 a foreground notification needs a channel the app made
        Notification notification = kept.getLastForegroundNotification();
        NotificationManager manager = keeper.getSystemService(NotificationManager.class);
        assertNotNull(notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void plainScreensOpenWithTheirLayouts() throws Exception {
        for (Class<? extends Activity> type : List.of(GuideAct.class, ShareAct.class, ContactsAct.class)) {
            // Each screen is built and taken through setup.
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // getActivityInfo throws NameNotFoundException when the manifest does not declare the
            // activity, which fails the test.
            screen.getPackageManager().getActivityInfo(new ComponentName(screen, type), 0);
            // The first child of the content frame is the layout's root, and its first child must
            // show the app name.
            ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(screen.getString(R.string.app_name), ((TextView) page.getChildAt(0)).getText().toString());
            // Only GuideAct lacks an R.id.timer view.
            assertEquals(type != GuideAct.class, screen.findViewById(R.id.timer) != null);
        }
    }
}
