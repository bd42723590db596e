/*
 * Drives ImageLoader, TextBitmap, Dialogs and ThemeDrawables under Robolectric with native
 * graphics and checks actual pixels. Pictures are PNGs written straight into HostServer's object
 * store and then fetched by URL through Glide. shown waits until a view holds a BitmapDrawable
 * before reading it. Glide is torn down before and after each test, so no cached picture passes
 * from one test to the next. Every view is added with a fixed size to root, the content of the
 * activity from ControlsTest.host.
 */
package com.lorsalix.uslink.image;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.widget.ControlsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Pictures through ImageLoader (Glide) from the stand-in object store, and initials through TextBitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // Drops any Glide instance, and with it the caches, left by an earlier test.
        Glide.tearDown();
        AppTestSupport.startHosts();
        activity = ControlsTest.host();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Puts a one-colour PNG in the object store and returns its address. */
    private static String put(String name, int color) {
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Writing the same name again replaces the stored bytes; the cache test uses this to
        // change a picture behind a URL it has already loaded.
        HostServer.oss().put(HostServer.IMAGE_DIR + name, png.toByteArray());
        // The URL is the store's base address plus the same key, so loading it reads exactly these
        // bytes.
        return AppConfig.ossBaseUrl + HostServer.IMAGE_DIR + name;
    }

    private ImageView view(int size) {
        ImageView view = new ImageView(activity);
        root.addView(view, new FrameLayout.LayoutParams(size, size));
        return view;
    }

    private static Bitmap shown(ImageView view) {
        // Loading finishes asynchronously. The test fails here if idleUntil gives up before a
        // bitmap drawable arrives.
        assertTrue(AppTestSupport.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsPicturesIntoImageViews() {
        String red = put("red.png", Color.RED);
        ImageView byUrl = view(64);
        ImageLoader.loadImage(activity, byUrl, red);
        Bitmap picture = shown(byUrl);
        assertEquals(Color.RED, picture.getPixel(0, 0));
        // A red corner and a red middle show the whole view holds the picture, with no placeholder
        // or crop.
        assertEquals(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ImageView byBitmap = view(40);
        ImageLoader.loadImage(activity, byBitmap, blue);
        assertEquals(Color.BLUE, shown(byBitmap).getPixel(20, 20));

        ImageView byResource = view(48);
        ImageLoader.loadImage(activity, byResource, R.mipmap.ic_launcher);
        // The launcher icon's size is not fixed here, so only a non-empty bitmap is required.
        assertTrue(shown(byResource).getWidth() > 0);

        // a picture the store does not have shows the default head
        ImageView missing = view(64);
        ImageLoader.loadImage(activity, missing, AppConfig.ossBaseUrl + HostServer.IMAGE_DIR + "none.png");
        Bitmap head = ((BitmapDrawable) activity.getDrawable(R.mipmap.ic_default_header)).getBitmap();
        // sameAs compares size and every pixel, so the failed load must show the default head
        // resource exactly.
        assertTrue(shown(missing).sameAs(head));
    }

    @Test
    public void cropsCirclesAndRoundedCorners() {
        String red = put("red.png", Color.RED);
        ImageView circle = view(64), rounded = view(64), plain = view(64);
        ImageLoader.loadImageWithPlaceholder(activity, circle, red);
        Bitmap round = shown(circle);
        // loadImageWithPlaceholder crops to a circle: the pixel at (1,1) is outside it and fully
        // transparent, while (32,32) and (32,1) stay red.
        assertEquals(0, Color.alpha(round.getPixel(1, 1)));
        assertEquals(Color.RED, round.getPixel(32, 32));
        assertEquals(Color.RED, round.getPixel(32, 1));

        ImageLoader.loadImageRounded(activity, rounded, red, 12);
        Bitmap corners = shown(rounded);
        // A 12-pixel corner radius clears the corner pixel but keeps the middle of the top edge
        // red.
        assertEquals(0, Color.alpha(corners.getPixel(0, 0)));
        assertEquals(Color.RED, corners.getPixel(32, 0));
        assertEquals(Color.RED, corners.getPixel(32, 32));

        // the crops stay with their own loads
        ImageLoader.loadImage(activity, plain, red);
        // A plain load of the same URL after the cropped ones is red at the corner, so the crops
        // did not replace the picture seen by plain loads.
        assertEquals(Color.RED, shown(plain).getPixel(0, 0));
    }

    @Test
    public void loadsBitmapsBlockingAndClearsTheCaches() throws Exception {
        String url = put("face.png", Color.RED);
        List<Bitmap> got = new ArrayList<>();
        // Both loads run on a worker thread, leaving the main thread free for idleUntil; the URL
        // picture is expected first and the resource second.
        Thread worker = new Thread(() -> {
            ImageLoader.loadBitmap(activity, url, got::add);
            ImageLoader.loadBitmap(activity, R.mipmap.ic_default_header, got::add);
        });
        worker.start();
        assertTrue(AppTestSupport.idleUntil(() -> got.size() == 2));
        assertEquals(Color.RED, got.get(0).getPixel(40, 40));
        assertTrue(got.get(1).getWidth() > 0);

        // the stored picture changes; the cached one is shown until the caches are cleared
        put("face.png", Color.GREEN);
        ImageView cached = view(50);
        ImageLoader.loadImage(activity, cached, url);
        assertEquals(Color.RED, shown(cached).getPixel(25, 25));
        // Clearing may finish in the background, so the test waits until Glide's photo cache
        // directory is gone or empty.
        ImageLoader.clearCache(activity);
        File disk = Glide.getPhotoCacheDir(activity);
        assertTrue(AppTestSupport.idleUntil(() -> !disk.exists() || disk.list().length == 0));
        ImageView fresh = view(44);
        ImageLoader.loadImage(activity, fresh, url);
        // With both caches empty, the load goes to the store again and gets the green picture.
        assertEquals(Color.GREEN, shown(fresh).getPixel(22, 22));

        // off the main thread too
        List<Throwable> failed = new ArrayList<>();
        Thread clearing = new Thread(() -> ImageLoader.clearCache(activity));
        // An exception on another thread would not fail the test by itself, so the handler
        // collects it for the final assertion.
        clearing.setUncaughtExceptionHandler((t, e) -> failed.add(e));
        clearing.start();
        clearing.join();
        // The result is ignored here; only an exception thrown by clearCache counts.
        AppTestSupport.idleUntil(() -> !disk.exists() || disk.list().length == 0);
        assertEquals(List.of(), failed);
    }

    @Test
    public void drawsTextIntoCachedBitmaps() throws Exception {
        // cacheDir is a private static field, read by reflection to find where TextBitmap keeps
        // its PNGs. Counting first lets the test expect exactly three new files, whatever earlier
        // runs left there.
        Field dirField = TextBitmap.class.getDeclaredField("cacheDir");
        dirField.setAccessible(true);
        File dir = new File((String) dirField.get(null));
        int files = dir.exists() ? dir.list().length : 0;

        // An 80-pixel glyph is drawn in blue on a transparent 100x100 bitmap; more than 200 blue
        // pixels show it was really drawn.
        Bitmap initial = TextBitmap.createTextBitmap(100, 100, "王", 80, Color.BLUE);
        assertEquals(100, initial.getWidth());
        assertEquals(0, Color.alpha(initial.getPixel(0, 0)));
        assertTrue(count(initial, Color.BLUE) > 200);
        // Identical arguments return the very same object from the cache.
        assertSame(initial, TextBitmap.createTextBitmap(100, 100, "王", 80, Color.BLUE));
        // another colour or size is another picture
        Bitmap red = TextBitmap.createTextBitmap(100, 100, "王", 80, Color.RED);
        // The red glyph covers exactly as many pixels as the blue one, so the colour changes only
        // the paint.
        assertEquals(count(initial, Color.BLUE), count(red, Color.RED));
        assertEquals(60, TextBitmap.createTextBitmap(60, 60, "王", 40, Color.BLUE).getWidth());
        // Blue at 100, red at 100 and blue at 60 are three keys, so three files are added; the
        // repeated call adds none.
        assertEquals(files + 3, dir.list().length);

        // and kept on disk as PNG (TextBitmap reads it back with decodeFile, which under Robolectric needs
        // java.io opened to it)
        boolean onDisk = false;
        for (File file : dir.listFiles())
            try (FileInputStream in = new FileInputStream(file)) {
                // Any file that decodes to the blue picture will do; file names are not checked.
                onDisk |= BitmapFactory.decodeStream(in).sameAs(initial);
            }
        assertTrue(onDisk);

        // texts of one hash, and another typeface, are other pictures
        assertFalse(TextBitmap.createTextBitmap(100, 100, "Aa", 40, Color.BLUE).sameAs(TextBitmap.createTextBitmap(100, 100, "BB", 40, Color.BLUE)));
        // As with "Aa" and "BB", which both hash to 2112 (65*31+97 and 66*31+66), the cache must
        // tell pictures apart by more than a hash, and the typeface must count as well.
        assertFalse(initial.sameAs(TextBitmap.createTextBitmap(100, 100, "王", 80, Color.BLUE, Typeface.create(Typeface.SERIF, Typeface.ITALIC))));
    }

    @Test
    public void aNewDialogClosesTheOneBefore() {
        Dialogs.showNormalDialog(activity, null, true, "A", "a", "OK", "No");
        // ShadowDialog gives the dialog shown most recently, which stands for the first dialog
        // until the next call.
        Dialog first = ShadowDialog.getLatestDialog();
        Dialogs.showNormalDialog(activity, null, true, "B", "b", "OK", "No");
        assertFalse(first.isShowing());
        Dialogs.showSingleDialog(activity, null, "C", "OK");
        first = ShadowDialog.getLatestDialog();
        Dialogs.showSingleDialog(activity, null, "D", "OK");
        // showSingleDialog likewise dismisses its previous dialog, and the newest one stays on
        // screen.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void actionSheetRowsAreLaidOutWhileTheActivityFinishes() {
        // One row of two strings, and a one-element listener array left null, are enough to build
        // the sheet.
        Dialog sheet = Dialogs.createIosDialog(activity, new String[][]{{"a", "b"}}, new AdapterView.OnItemClickListener[1]);
        ListView list = (ListView) ((ViewGroup) sheet.findViewById(R.id.bindLayout)).getChildAt(0);
        // Finishing first checks that the rows can still be measured after finish and take the
        // exact 300-pixel width.
        activity.finish();
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(300, list.getMeasuredWidth());
    }

    @Test
    public void aGreyPictureGivesAColourWithoutItsSwatch() {
        Bitmap grey = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        // A flat grey has no vibrant swatch, so extractColor must fall back to the primary colour.
        assertEquals(ThemeDrawables.ColorUtil.getPrimaryColor(), ThemeDrawables.extractColor(grey, ThemeDrawables.SwatchType.Vibrant));
    }

    /**
     * Counts only pixels exactly equal to color; antialiased edge pixels of other shades are left
     * out.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color)
                    n++;
        return n;
    }
}
