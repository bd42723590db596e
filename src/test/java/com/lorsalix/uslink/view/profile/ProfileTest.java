/*
 * Covers the profile screen reached from the main screen: renaming, changing the picture through
 * the gallery or camera plus a crop step, setting a password by SMS code, and signing out. Each
 * test starts with the hosts up, PHONE signed in as Dave, and FileProvider's static root cache
 * emptied. Navigation runs from the MainAct header to UserDetailAct to ProfileEditAct, and
 * returnResult carries results back, because Robolectric does not deliver them by itself. The
 * picture tests answer the camera, gallery and crop intents by writing generated JPEG bytes into
 * the URIs those intents carry. They then check the object store, the API user, MainApp's account
 * info and SettingsStore against an MD5-based name.
 */
package com.lorsalix.uslink.view.profile;

import static com.lorsalix.uslink.AppTestSupport.find;
import static com.lorsalix.uslink.AppTestSupport.idleUntil;
import static com.lorsalix.uslink.AppTestSupport.next;
import static com.lorsalix.uslink.AppTestSupport.toasted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.base.PhotoAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

/** Jobs 4 to 7 of the account: nickname, picture, password and sign-out on the profile screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * The signed-in phone; the checks on HostServer and on the stored keys use it.
     */
    private static final String PHONE = "13900002222";

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
        // Signs in as Dave, so the main screen header shows that name and the nickname field
        // starts from it.
        AppTestSupport.signIn(PHONE, "Dave");
        // FileProvider keeps the roots it found in a static map: the last test's directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** One's page, opened from the main screen's header. */
    private static UserDetailAct openPage() throws Exception {
        // idleUntil waits until the name appears in the view tree after pending work runs; the
        // click goes to its parent, the header row that opens the page.
        MainAct main = AppTestSupport.openMain();
        assertTrue(idleUntil(() -> find(main.getWindow().getDecorView(), "Dave") != null));
        ((View) find(main.getWindow().getDecorView(), "Dave").getParent()).performClick();
        return next(main);
    }

    /** The profile screen, opened from the header of one's page. */
    private static ProfileEditAct openProfile(UserDetailAct page) throws Exception {
        page.findViewById(R.id.textHeader).performClick();
        return next(page);
    }

    /** Hands the result of a finished screen to the screen that started it for a result. */
    private static void returnResult(Activity done, Activity caller) {
        // Guards that the screen really finished before its result is forwarded; receiveResult is
        // matched on the intent the caller started, which is the finished activity's own intent.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void tapRow(Dialog dialog, String text) {
        // Idles the main looper so the dialog's list has created its rows before the search.
        shadowOf(Looper.getMainLooper()).idle();
        View row = find(dialog.getWindow().getDecorView(), text);
        // Climbs from the matched text view to the direct child of the list, because
        // getPositionForView and performItemClick expect a row view; it stops at the first
        // AdapterView ancestor.
        while (!(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Position and id come from the list itself, so the click reports what a real tap on that
        // row would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** A JPEG of one colour, as the camera or a crop tool writes it. */
    private static byte[] jpeg(int width, int height, int color) {
        // ARGB_8888 filled with one colour; compression at quality 90 keeps the centre close to
        // that colour, within the tolerance that shows() allows.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes bytes where another app's intent asks for its output (through the descriptor, as a JDK stream). */
    private static void write(Activity act, Uri uri, byte[] data) throws Exception {
        // Opens the URI for writing through the content resolver, so both file and FileProvider
        // URIs work, then writes through the descriptor; try-with-resources closes the stream
        // after the write.
        try (OutputStream out = new FileOutputStream(act.getContentResolver().openFileDescriptor(uri, "w").getFileDescriptor())) {
            out.write(data);
        }
    }

    /** Picks "pick" or "take" in the picture menu of the profile screen. */
    private static Intent choosePicture(ProfileEditAct profile, int item) {
        // Clicking the header view is expected to open a PopupMenu; its item listener is called
        // directly with the item for the given id, and the intent this starts is returned.
        profile.findViewById(R.id.headerL).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(profile).getNextStartedActivity();
    }

    /** Answers the crop tool's intent (in its chooser) with a cropped picture; returns its bytes. */
    private static byte[] crop(ProfileEditAct profile, int color) throws Exception {
        // The crop intent arrives wrapped in a chooser under EXTRA_INTENT; the helper checks the
        // crop action and a 400-pixel output width, then writes a 400 by 400 JPEG to the intent's
        // EXTRA_OUTPUT.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(400, crop.getIntExtra("outputX", 0));
        byte[] cropped = jpeg(400, 400, color);
        write(profile, (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropped);
        // The result goes to the chooser intent, since the chooser is what was started.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        return cropped;
    }

    /** Whether the drawable is a picture whose centre has (about) this colour. */
    private static boolean shows(Drawable drawable, int color) {
        // Only bitmap drawables count; anything else, null included, gives false, so idleUntil
        // keeps polling.
        if (!(drawable instanceof BitmapDrawable))
            return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Samples the centre pixel; for a 400 by 400 picture that is pixel (200, 200).
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The summed channel differences must stay under 24 to allow for JPEG loss; against pure
        // blue, a pixel of (3, 2, 250) sums to 3 + 2 + 5 = 10 and passes.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    /** The object name the app gives a picture: its MD5 in hex, then ".jpg". */
    private static String md5Name(byte[] data) throws Exception {
        // Signum 1 reads the digest as a positive number; toString(16) drops leading zeros, so a
        // digest whose first byte is zero gives fewer than 32 hex digits, and the check matches
        // only if the app builds the name the same way.
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16) + ".jpg";
    }

    private static void assertPictureStored(byte[] picture) throws Exception {
        // The same name is expected in four places: the object store key under UsLink/img/, the
        // API user's header as a full URL on AppConfig.ossBaseUrl, the in-memory account info, and
        // ACC_HEADER_URL.
        String name = md5Name(picture);
        assertArrayEquals(picture, HostServer.oss().get("UsLink/img/" + name));
        assertEquals(AppConfig.ossBaseUrl + "UsLink/img/" + name, HostServer.api().user(PHONE).header);
        assertEquals(name, MainApp.getInstance().accountInfo.headerUrl);
        assertEquals(name, SettingsStore.getInstance().getString("ACC_HEADER_URL", null));
    }

    @Test
    public void nicknameIsSavedAndShownOnOnesPage() throws Exception {
        UserDetailAct page = openPage();
        ProfileEditAct profile = openProfile(page);
        // One button serves for both save and sign-out; its label follows whether the nickname
        // text differs from the stored one.
        TextView button = profile.findViewById(R.id.saveOrSignOut);
        EditText nickname = profile.findViewById(R.id.nickname);
        assertEquals("Dave", nickname.getText().toString());
        assertEquals("退出登录", button.getText().toString());
        nickname.setText("Eve");
        assertEquals("保存修改", button.getText().toString());
        button.performClick();
        // After a successful save, the label returns to sign-out, and the new name is expected
        // both on the host and in ACC_NICK_NAME.
        assertTrue(toasted("修改昵称成功"));
        assertEquals("退出登录", button.getText().toString());
        assertEquals("Eve", HostServer.api().user(PHONE).nickname);
        assertEquals("Eve", SettingsStore.getInstance().getString("ACC_NICK_NAME", null));
        // Back finishes the profile screen; handing its result to the page is expected to refresh
        // the name and the one-letter text header, E from Eve.
        profile.onBackPressed();
        returnResult(profile, page);
        assertEquals("Eve", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("E", ((TextView) page.findViewById(R.id.textHeader)).getText().toString());
    }

    @Test
    public void nicknameRulesAndARefusedSave() throws Exception {
        ProfileEditAct profile = openProfile(openPage());
        TextView button = profile.findViewById(R.id.saveOrSignOut);
        EditText nickname = profile.findViewById(R.id.nickname);
        // Dav differs from Dave and switches the label; typing Dave back restores it, so the
        // comparison is against the stored name.
        nickname.setText("Dav");
        assertEquals("保存修改", button.getText().toString());
        nickname.setText("Dave");
        assertEquals("退出登录", button.getText().toString());
        // The server takes no empty nickname: the failure shows and nothing changes.
        nickname.setText("");
        button.performClick();
        assertTrue(toasted("修改昵称失败！"));
        // The label stays on save because the empty text still differs from the stored name, while
        // the host, the account info and the settings all keep Dave.
        assertEquals("保存修改", button.getText().toString());
        assertEquals("Dave", HostServer.api().user(PHONE).nickname);
        assertEquals("Dave", MainApp.getInstance().accountInfo.nickname);
        assertEquals("Dave", SettingsStore.getInstance().getString("ACC_NICK_NAME", null));
    }

    @Test
    public void aSaveAfterTheLoginExpiredOpensSignIn() throws Exception {
        ProfileEditAct profile = openProfile(openPage());
        // Makes the host reject PHONE's current login, so the next save fails.
        HostServer.api().expireLogin(PHONE);
        ((EditText) profile.findViewById(R.id.nickname)).setText("Eve");
        profile.findViewById(R.id.saveOrSignOut).performClick();
        assertTrue(toasted("修改昵称失败！"));
        // The failed save is expected to open sign-in and clear the token and user id, while the
        // host keeps the old nickname.
        assertEquals(AccSignInAct.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(SettingsStore.getInstance().getString("ACC_TOKEN", null));
        assertNull(MainApp.getInstance().accountInfo.userId);
        assertEquals("Dave", HostServer.api().user(PHONE).nickname);
    }

    @Test
    public void pictureFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        UserDetailAct page = openPage();
        ProfileEditAct profile = openProfile(page);
        // With no picture yet, addHeader is shown.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.addHeader).getVisibility());
        Intent pick = choosePicture(profile, R.id.pick);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Writes an 800 by 600 red JPEG under the external files dir and returns it as a file URI,
        // the way a gallery that hands out file paths would.
        File gallery = new File(profile.getExternalFilesDir(null), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(gallery)) {
            out.write(jpeg(800, 600, Color.RED));
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        // The crop answer is blue, so a blue picture on screen shows the cropped output was used,
        // not the red source.
        byte[] cropped = crop(profile, Color.BLUE);
        assertTrue(toasted("上传头像成功"));
        assertPictureStored(cropped);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.header).getVisibility());
        // After the upload, header is visible and addHeader is invisible, which still keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.addHeader).getVisibility());
        // The picture appears only after pending work, so idleUntil polls until the big picture's
        // background shows blue.
        assertTrue(idleUntil(() -> shows(profile.findViewById(R.id.headerBigImg).getBackground(), Color.BLUE)));
        profile.onBackPressed();
        returnResult(profile, page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.header).getVisibility());
        // On the page, the picture replaces the text header, which is GONE.
        assertEquals(View.GONE, page.findViewById(R.id.textHeader).getVisibility());
        assertTrue(idleUntil(() -> shows(((ImageView) page.findViewById(R.id.header)).getDrawable(), Color.BLUE)));
    }

    @Test
    public void pictureFromTheCameraAndCancelledPicks() throws Exception {
        ProfileEditAct profile = openProfile(openPage());
        // A cancelled gallery or crop changes nothing.
        Intent pick = choosePicture(profile, R.id.pick);
        // RESULT_CANCELED with null data from the gallery must start no crop.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(profile).getNextStartedActivity());
        Intent take = choosePicture(profile, R.id.take);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The camera's output goes to the URI the capture intent carries in EXTRA_OUTPUT; a 1200
        // by 900 green JPEG is written there before RESULT_OK.
        write(profile, (Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(1200, 900, Color.GREEN));
        shadowOf(profile).receiveResult(take, Activity.RESULT_OK, new Intent());
        // peek leaves the chooser queued, so the next line can fetch it and cancel it.
        Intent chooser = shadowOf(profile).peekNextStartedActivity();
        assertNotNull(chooser);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled crop leaves the account with no picture and the host's header as an empty
        // string.
        assertNull(MainApp.getInstance().accountInfo.headerUrl);
        assertEquals("", HostServer.api().user(PHONE).header);

        // A second take with the same steps, cropped to yellow this time, is expected to upload
        // and be stored.
        take = choosePicture(profile, R.id.take);
        write(profile, (Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(1200, 900, Color.GREEN));
        shadowOf(profile).receiveResult(take, Activity.RESULT_OK, new Intent());
        byte[] cropped = crop(profile, Color.YELLOW);
        assertTrue(toasted("上传头像成功"));
        assertPictureStored(cropped);
    }

    @Test
    public void passwordSetOnTheProfileSignsInLater() throws Exception {
        ProfileEditAct profile = openProfile(openPage());
        // The password row opens AccSetPwdAct with the signed-in phone shown.
        profile.findViewById(R.id.pswRow).performClick();
        AccSetPwdAct setPwd = next(profile);
        assertEquals(PHONE, ((TextView) setPwd.findViewById(R.id.phone)).getText().toString());
        setPwd.findViewById(R.id.authCode).performClick();
        // The SMS code is read back from the host once sent, as a user would read it from the
        // phone.
        assertTrue(idleUntil(() -> HostServer.api().smsCode(PHONE) != null));
        ((EditText) setPwd.findViewById(R.id.inputAuthCode)).setText(HostServer.api().smsCode(PHONE));
        ((EditText) setPwd.findViewById(R.id.inputPassword)).setText("n3wPass");
        ((EditText) setPwd.findViewById(R.id.inputPasswordAgain)).setText("n3wPass");
        setPwd.findViewById(R.id.commit).performClick();
        // The commit completes after pending work, so the test waits for finishing, then expects
        // RESULT_OK and the new password on the host.
        assertTrue(idleUntil(setPwd::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(setPwd).getResultCode());
        assertEquals("n3wPass", HostServer.api().user(PHONE).password);
        returnResult(setPwd, profile);

        // A fresh sign-in screen is built directly and is expected to prefill the stored phone;
        // pswCodeLogin switches to password mode, in which inputAuthCode takes the password.
        AccSignInAct signIn = Robolectric.buildActivity(AccSignInAct.class).setup().get();
        assertEquals(PHONE, ((EditText) signIn.findViewById(R.id.inputPhone)).getText().toString());
        signIn.findViewById(R.id.pswCodeLogin).performClick();
        ((EditText) signIn.findViewById(R.id.inputAuthCode)).setText("n3wPass");
        signIn.findViewById(R.id.login).performClick();
        assertTrue(idleUntil(signIn::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
    }

    @Test
    public void passwordRulesAndAWrongCode() throws Exception {
        ProfileEditAct profile = openProfile(openPage());
        profile.findViewById(R.id.pswRow).performClick();
        AccSetPwdAct setPwd = next(profile);
        EditText code = setPwd.findViewById(R.id.inputAuthCode);
        EditText password = setPwd.findViewById(R.id.inputPassword);
        EditText again = setPwd.findViewById(R.id.inputPasswordAgain);
        // Each row holds the code, the password, the repeat and the expected toast; a two-digit
        // code, then an empty password, then abc against abd, and finally a well-formed row with
        // no code sent, which ends in the failure message.
        String[][] cases = {
                {"12", "abc", "abc", setPwd.getString(R.string.set_pwd_bad_code)},
                {"1234", "", "", setPwd.getString(R.string.set_pwd_empty)},
                {"1234", "abc", "abd", setPwd.getString(R.string.set_pwd_mismatch)},
                {"1234", "abc", "abc", setPwd.getString(R.string.set_pwd_failure)}};
        for (String[] c : cases) {
            // Toasts are reset each round, so toasted sees only this round's message.
            ShadowToast.reset();
            code.setText(c[0]);
            password.setText(c[1]);
            again.setText(c[2]);
            setPwd.findViewById(R.id.commit).performClick();
            assertTrue(c[3], toasted(c[3]));
        }
        // After all four rounds, the screen is still open and the host has no password.
        assertFalse(setPwd.isFinishing());
        assertNull(HostServer.api().user(PHONE).password);
    }

    @Test
    public void signOutAfterConfirmingStartsTheMainScreenSignedOut() throws Exception {
        UserDetailAct page = openPage();
        ProfileEditAct profile = openProfile(page);
        // With the nickname unchanged, the button signs out, but through a dialog first; tapping
        // the cancel row leaves the screen open and the phone stored.
        profile.findViewById(R.id.saveOrSignOut).performClick();
        tapRow(ShadowDialog.getLatestDialog(), profile.getString(R.string.cancel));
        assertFalse(profile.isFinishing());
        assertEquals(PHONE, SettingsStore.getInstance().getString("ACC_PHONE", null));

        profile.findViewById(R.id.saveOrSignOut).performClick();
        tapRow(ShadowDialog.getLatestDialog(), "退出登录");
        // Confirming sets result code 1 and clears all five account keys, along with the in-memory
        // token and phone.
        assertEquals(1, shadowOf(profile).getResultCode());
        for (String key : new String[] {"ACC_USER_ID", "ACC_TOKEN", "ACC_PHONE", "ACC_NICK_NAME", "ACC_HEADER_URL"})
            assertNull(key, SettingsStore.getInstance().getString(key, null));
        assertNull(MainApp.getInstance().accountInfo.token);
        assertNull(MainApp.getInstance().accountInfo.phone);
        // Handing the result to the page is expected to finish it and start MainAct with NEW_TASK
        // and CLEAR_TASK; the mask lets other flags vary, and the new main screen shows the
        // sign-in prompt.
        returnResult(profile, page);
        assertTrue(page.isFinishing());
        Intent restart = shadowOf(page).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        MainAct main = next(page);
        assertTrue(idleUntil(() -> find(main.getWindow().getDecorView(), "点击登录") != null));
    }

    /** A gallery picture as a provider without file paths gives it (here the app's own FileProvider). */
    private static Uri galleryContent(Activity act) throws Exception {
        // The same red JPEG as in the gallery test, but returned as a content URI from the app's
        // own FileProvider, which hands out no file path.
        File gallery = new File(act.getExternalFilesDir(null), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(gallery)) {
            out.write(jpeg(800, 600, Color.RED));
        }
        return FileProvider.getUriForFile(act, "com.lorsalix.uslink.provider", gallery);
    }

    @Test
    public void pickAndCropFromAProviderWithoutPathsThenClose() throws Exception {
        // The activity is built on its own, without the main screen, so the image directory is
        // created first by hand.
        new File(AppConfig.imgDir).mkdirs();
        ActivityController<ProfileEditAct> screen = Robolectric.buildActivity(ProfileEditAct.class).setup();
        ProfileEditAct profile = screen.get();
        // Calls PhotoAct's pickPhotoForCrop by reflection, with an empty callback and false, to
        // start the gallery pick without the menu.
        ReflectionHelpers.callInstanceMethod(PhotoAct.class, profile, "pickPhotoForCrop",
                ClassParameter.from(PhotoAct.PhotoCallback.class, (PhotoAct.PhotoCallback) (b, p) -> { }),
                ClassParameter.from(boolean.class, false));
        Intent pick = shadowOf(profile).getNextStartedActivity();
        // a provider's picture that gives neither a file path nor its bytes
        Uri gone = FileProvider.getUriForFile(profile, "com.lorsalix.uslink.provider", new File(profile.getExternalFilesDir(null), "gone.jpg"));
        // The URI names a file that was never written; the result is delivered and the screen is
        // then paused, stopped and destroyed, and the test passes if this runs without throwing
        // and ends destroyed.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
        screen.pause().stop().destroy();
        assertTrue(profile.isDestroyed());
    }

    @Test
    public void pictureFromAProviderWithoutPathsIsCroppedAndUploaded() throws Exception {
        ProfileEditAct profile = openProfile(openPage());
        Intent pick = choosePicture(profile, R.id.pick);
        // Same flow as the gallery test, but with a content URI, so the app must read the picture
        // through the provider.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryContent(profile)));
        byte[] cropped = crop(profile, Color.BLUE);
        assertTrue(toasted("上传头像成功"));
        assertPictureStored(cropped);
    }

    @Test
    public void pictureTakenWhileTheScreenWasRecreated() throws Exception {
        new File(AppConfig.imgDir).mkdirs();
        ActivityController<ProfileEditAct> screen = Robolectric.buildActivity(ProfileEditAct.class).setup();
        Intent take = choosePicture(screen.get(), R.id.take);
        write(screen.get(), (Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(1200, 900, Color.GREEN));
        // The capture output is written before recreate, so the result and the crop that follows
        // are handled by the new instance that screen.get() now returns.
        screen.recreate();
        shadowOf(screen.get()).receiveResult(take, Activity.RESULT_OK, new Intent());
        byte[] cropped = crop(screen.get(), Color.YELLOW);
        assertTrue(toasted("上传头像成功"));
        assertPictureStored(cropped);
    }
}
