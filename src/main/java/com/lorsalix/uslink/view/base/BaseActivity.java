/*
 * Tracks Volley requests by tag, reports connectivity changes, applies the stored theme and
 * language, and posts UI tasks and toasts through a handler tied to the screen's life. onCreate
 * runs redirectIfNotTop and then initTheme, which records the theme id and language in effect.
 * onResume compares those with the stored settings and restarts the screen when they differ.
 * Requests go through addRequest or queueRequest into one of up to ten queues and are cancelled by
 * tag through cancelRequest; pending ones are cancelled in onDestroy. The last pause time,
 * keyboard listener, keyboard visibility and relaunch flag are static, so every instance shares
 * them.
 */
package com.lorsalix.uslink.view.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.Volley;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui.DisplayUtils;
import com.lorsalix.uslink.api.UmengHelper;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.receiver.ConnectivityReceiver;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.crypto.RequestHost;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.KeyboardHelper;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.image.ThemeDrawables.ColorUtil;
import com.lorsalix.uslink.image.ThemeDrawables.TintedBitmapDrawable;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.WelcomeAct;
import com.lorsalix.uslink.view.profile.ProfileEditAct;
import com.lorsalix.uslink.view.settings.SettingsAboutAct;
import com.lorsalix.uslink.view.settings.SettingsLanguageAct;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseActivity extends com.lorsalix.uslink.common.base.BaseActivity implements RequestHost, ConnectivityReceiver.NetworkChangeListener {
    static {
        // Lets AppCompat inflate vector drawables from resources on platform versions without
        // native vector support; it runs once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Device models for which setKeyboardListening always turns keyboard tracking off; only the
     * keys are read, and the values are unused.
     */
    public static Map<String, String> exemptDeviceModels = new TreeMap<>();
    static {
        exemptDeviceModels.put("NX601J", "");
    }


    /**
     * Called by onConnectivityChanged only when the network type moves between a value below zero
     * and some other value. It is not called on the first report, or on a change between two
     * non-negative types.
     */
    public abstract void onNetworkChanged();

    protected Activity activity = this;
    protected Context context = this;
    /**
     * Set to the current time in each onResume and put back to -1 in onPause.
     */
    protected long resumeStartTime = -1;
    /**
     * Shared by all screens: while it is true, every screen other than MainAct finishes as soon as
     * it resumes, and a resume that gets past that check clears it.
     */
    protected static boolean relaunchPending;
    /**
     * Time of the last pause of any screen, set through markActive; onResume compares it with the
     * resume time to decide whether to rebuild the phone index.
     */
    private static AtomicLong lastActivityTime = new AtomicLong(System.currentTimeMillis());

    /**
     * Requests from addRequest, keyed by their String tag; requests without a tag are queued but
     * never kept here.
     */
    public Map<String, Request> cachedRequests = new TreeMap<>();
    /**
     * Requests from queueRequest, keyed the same way; cancelRequest looks here before
     * cachedRequests.
     */
    public Map<String, Request> pendingRequests = new TreeMap<>();
    /**
     * Grows by one queue on each getRequestQueue call until it holds MAX_REQUEST_QUEUES; onDestroy
     * stops every queue in it.
     */
    private List<RequestQueue> requestQueues = new ArrayList<>();
    private static final int MAX_REQUEST_QUEUES = 10;
    ConnectivityReceiver connectivityReceiver;
    /**
     * -1024 marks that no connectivity report has arrived yet; onConnectivityChanged only stores
     * the first value it receives.
     */
    private int networkType = -1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Even when this finishes the screen and starts WelcomeAct, initTheme still runs for this
        // instance afterwards.
        redirectIfNotTop();

        initTheme();
    }


    @Override
    public void addRequest(Request request) {
        // Tags must be Strings, because any other type fails the cast with ClassCastException
        // before the request is queued. A null tag is queued but not tracked.
        Object tagObj = request.getTag();
        if (tagObj != null) {
            String tag = (String) (tagObj);
            // A request already tracked under this tag is removed and cancelled before the new
            // one replaces it.
            cancelRequest(tag);//cancel previous request with the same tag
            cachedRequests.put(tag, request);
        }
        RequestQueue rq = getRequestQueue();
        rq.add(request);
    }

    /**
     * While fewer than ten queues exist, each call builds a new one, including calls that only
     * read the cache. After that, an existing queue is reused.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueues.size() < MAX_REQUEST_QUEUES) {
            RequestQueue newRQ = Volley.newRequestQueue(this);
            File cacheDir = new File(getCacheDir(), "volley");
            DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir);
            // Queued on each new queue ahead of any other request, so the disk cache in the volley
            // subfolder is cleared as that queue starts working.
            ClearCacheRequest clearCacheRequest = new ClearCacheRequest(diskBasedCache, null);
            newRQ.add(clearCacheRequest);
            requestQueues.add(newRQ);
            return newRQ;
        } else {
            // pick the least loaded queue
            RequestQueue lq = requestQueues.get(0);
            // Because of <=, ties go to the later queue; when every getSequenceNumber() is equal
            // the last queue in the list is used.
            int size = Integer.MAX_VALUE;
            for (RequestQueue rq : requestQueues) {
                // The counter Volley advances as sequence numbers are handed out, so the choice
                // follows requests already given to each queue, not requests still running. For
                // example, values read as 7, 4 and 9 pick the second queue.
                int s = rq.getSequenceNumber();
                if (s <= size) {
                    lq = rq;
                    size = s;
                }
            }
            return lq;
        }
    }


    @Override
    public void queueRequest(Request request) {
        // Tags are handled as in addRequest, but the request is kept in pendingRequests, so
        // onDestroy cancels it.
        Object tagObj = request.getTag();
        if (tagObj != null) {
            String tag = (String) (tagObj);
            cancelRequest(tag);
            pendingRequests.put(tag, request);
        }
        RequestQueue rq = getRequestQueue();
        rq.add(request);

    }

    @Override
    public void cancelPendingRequests() {
        // Cancels every pending request and empties the map, so a later cancelRequest with one of
        // those tags finds nothing here.
        for (Map.Entry<String, Request> e : pendingRequests.entrySet()) {
            e.getValue().cancel();
        }
        pendingRequests.clear();
    }

    @Override
    public void cancelCachedRequests() {
        // Cancels every cached request and empties the map; later requests with the same tags are
        // tracked again as they are added.
        for (Map.Entry<String, Request> e : cachedRequests.entrySet()) {
            e.getValue().cancel();
        }
        cachedRequests.clear();
    }

    @Override
    public void cancelAllRequests() {
        // Pending requests are cancelled first, then cached ones; both maps end up empty.
        cancelPendingRequests();
        cancelCachedRequests();
    }

    @Override
    public String getCachedResponse(String tag, boolean expireChecked) {
        // Reads the cache of whichever queue getRequestQueue returns, using the tag as the cache
        // key. A missing entry gives null.
        RequestQueue rq = getRequestQueue();
        Cache.Entry cachedEntry = rq.getCache().get(tag);
        if (cachedEntry != null) {
            // With expireChecked, an entry is returned only while it is at most getTimeoutMillis
            // old, e.g. lastModified = 1000 gives a hit at 61000 and null at 61001; the bytes are
            // decoded with the platform default charset.
            if (!expireChecked || (System.currentTimeMillis() - cachedEntry.lastModified <= getTimeoutMillis())) {
                return new String(rq.getCache().get(tag).data);
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only pendingRequests are cancelled on destroy; cachedRequests keeps its entries. The
        // queues stop, so their dispatcher threads end.
        cancelPendingRequests();
        for (RequestQueue rq : requestQueues) {
            rq.stop();
        }
    }

    @Override
    public void cancelRequest(String tag) {
        // Only one entry is removed per call. When the same tag is in both maps, the pending
        // request is cancelled and the cached one stays until a later call.
        Request r = pendingRequests.remove(tag);
        if (r==null){
            r=cachedRequests.remove(tag);
        }
        if (r != null)
            r.cancel();
    }

    @Override
    public long getTimeoutMillis() {
        // Sixty seconds; getCachedResponse uses it as the maximum entry age when expireChecked is
        // set.
        return 60000L;
    }

    @Override
    public void onConnectivityChanged(int networkType) {
        // Worked cases: stored 1 then a report of 0 only updates the value silently. Stored 0 then
        // a report of -1, or stored -1 then a report of 1, updates the value and calls
        // onNetworkChanged. A repeat of the stored value does nothing.
        if (this.networkType == -1024) {
            this.networkType = networkType;
            return;
        } else if (this.networkType == networkType) {
            return;
        } else if (this.networkType >= 0 && networkType >= 0) {
            this.networkType = networkType;
            return;
        }
        this.networkType = networkType;
        onNetworkChanged();
    }

    public int getNetworkType() {
        // Returns -1024 until the first connectivity report reaches this screen.
        return this.networkType;
    }

    @Override
    public void setContentView(int layoutResId) {
        // The status bar and caption bar are styled after the layout is set, because
        // initCaptionBar looks up views in it. Only the layout-id overload is overridden, so
        // screens that pass a View skip this styling.
        super.setContentView(layoutResId);

        applyStatusBarTheme();

        this.initCaptionBar();
    }


    protected void applyStatusBarTheme() {
        // ProfileEditAct and its subclasses keep their own status bar.
        if (this instanceof ProfileEditAct) {
            return;
        }

        int resId = R.attr.bg_clr;
        // An exact class-name match, so subclasses of SettingsAboutAct get bg_clr, unlike the
        // instanceof checks elsewhere in this class.
        if (getClass().getName().equals(SettingsAboutAct.class.getName())) {
            resId = R.attr.theme_clr;
        }
        applyStatusBarColor(this, resId, resId);
    }

    /**
     * Colors the status bar from the given theme attributes; on API 23+ the status bar
     * uses light (dark icon) mode, with a fallback color for Xiaomi devices below API 24.
     */
    protected void applyStatusBarColor(Activity activity, int targetAPI23, int targetAPI24) {

        Window window = activity.getWindow();
        // On API 23 and up, targetAPI24 sets the color, and on Xiaomi below API 24 targetAPI23
        // then replaces it. On API 21 and 22 only targetAPI23 is applied and the light flag is not
        // set. Older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            window.setStatusBarColor(DisplayUtils.getThemeColor(context, targetAPI24));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.MANUFACTURER.equals("Xiaomi")) {
                window.setStatusBarColor(DisplayUtils.getThemeColor(context, targetAPI23));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(DisplayUtils.getThemeColor(context, targetAPI23));
        }
    }

    private void initCaptionBar() {
        // Screens without a caption view, or with a caption that has no leftLayout, are left
        // unstyled. When leftLayout exists, leftIcon is expected inside it.
        View rootView = findViewById(R.id.caption);
        if (rootView == null) {
            return;
        }
        View lV = rootView.findViewById(R.id.leftLayout);
        if (lV == null) {
            return;
        }
        ImageView leftI = lV.findViewById(R.id.leftIcon);
        // The right icons are looked up in the whole layout, not under the caption, and either one
        // may be missing.
        ImageView rightI = findViewById(R.id.rIconI);
        ImageView rightII = findViewById(R.id.rIconII);

        int defaultClr;
        // Uses instanceof here, so subclasses of SettingsAboutAct also get a white back arrow.
        if (this instanceof SettingsAboutAct) {
            defaultClr = Color.WHITE;
        } else {
            defaultClr = ColorUtil.getPrimaryColor();
        }

        leftI.setImageDrawable(TintedBitmapDrawable.tintResource(getResources(), R.drawable.vec_tbar_back, defaultClr));

        lV.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ColorUtil.getDisabledColor(), Color.TRANSPARENT));
        lV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole left area, not only the icon, acts as the back button.
                onBackPressed();
            }
        });

        if (rightI != null)
            rightI.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ColorUtil.getDisabledColor(), Color.TRANSPARENT));

        if (rightII != null)
            rightII.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ColorUtil.getDisabledColor(), Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        // Applies the same theme and language setup as the one-argument onCreate, for starts that
        // carry a persistable bundle.
        initTheme();
    }

    private void redirectIfNotTop() {
        // Checks each task whose top activity belongs to this app. When a task's activity count
        // differs from its running count, the app restarts from WelcomeAct in a fresh task, this
        // screen finishes, and the loop stops at that first task.
        List<ActivityManager.RunningTaskInfo> runningTasks = AppConfig.getRunningTasks(this);
        String packageName = getPackageName();
        for (ActivityManager.RunningTaskInfo task : runningTasks) {
            String topPackageName = task.topActivity.getPackageName();
            if (packageName.compareTo(topPackageName) == 0) {
                if (task.numActivities != task.numRunning) {
                    Intent welcomeIntent = new Intent(this, WelcomeAct.class);
                    welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(welcomeIntent);
                    finish();
                    break;
                }
            }
        }
    }

    public static void markActive() {
        // Static, so a pause of any screen counts as the latest activity; every onPause calls
        // this.
        lastActivityTime.set(System.currentTimeMillis());
    }

    protected boolean keyboardListening = false;
    /**
     * Static: the latest resume of any keyboard-listening screen overwrites it, and onPause
     * removes whatever it holds from the pausing screen's window.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Random for each process; used as the what of toast messages so cancelMessages can remove
     * queued toasts as a group.
     */
    public final static int toastWhat = UUID.randomUUID().hashCode();
    protected boolean resumed = false;


    protected void setKeyboardListening(boolean listening) {
        keyboardListening = listening;

        final String deviceModel = AppConfig.getDeviceModel();
        // A model listed in exemptDeviceModels overrides the request to false, so
        // isKeyboardListening can differ from the argument passed.
        if (exemptDeviceModels.containsKey(deviceModel)) {
            keyboardListening = false;
        }
    }

    protected boolean isKeyboardListening() {
        return keyboardListening;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (keyboardListening) {
            if (keyboardLayoutListener != null) {
                // Below Jelly Bean only the older removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
                } else {
                    getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
                }
            }
        }

        if (this.connectivityReceiver != null) {
            // Unregistered on every pause and nulled so onResume registers a fresh receiver.
            // networkType is kept, so the first report after a resume is compared with the value
            // from before the pause.
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (MainApp.isDebugMode) {
            UmengHelper.onPageEnd(getClass().getSimpleName());
            UmengHelper.onPause(this);
        }

        markActive();

        if (resumeStartTime != -1L) {
            resumeStartTime=-1;
        }

        // Makes isInForeground false until the next resume completes.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (keyboardListening) {
            // The listener records visibility in the static keyboardVisible. When the keyboard
            // hides, it moves focus to the focusV view if the layout has one.
            keyboardLayoutListener =
                    KeyboardHelper.addKeyboardListener(getWindow().getDecorView(), new KeyboardHelper.KeyboardListener() {
                        @Override
                        public void onKeyboardChanged(boolean shown, int heightDiff) {
                            // Repeated reports of the same keyboard state are ignored.
                            if (keyboardVisible == shown) {
                                return;
                            }

                            keyboardVisible = shown;

                            View focusView = findViewById(R.id.focusV);
                            if (focusView == null) {
                                return;
                            }
                            if (!keyboardVisible) {
                                focusView.requestFocus();
                            }
                        }
                    });
        }

        if (connectivityReceiver == null){
            connectivityReceiver = new ConnectivityReceiver(this);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (MainApp.isDebugMode) {
            UmengHelper.onPageStart(getClass().getSimpleName());
            UmengHelper.onResume(this);
        }

        // Runs before the theme and language checks, so a screen that finishes here never starts a
        // copy of itself.
        if (relaunchPending && !(this instanceof MainAct)) {
            finish();
            return;
        }
        relaunchPending = false;

        // restart with the stored theme if it changed
        int storedThemeId = SettingsStore.getInstance().getInt("THEME_ID", -1);


        // The stored id is read with -1 as the default, so when both it and themeId are -1 no
        // restart happens.
        resumeStartTime = System.currentTimeMillis();

        // On a mismatch with the stored theme id, a copy of this class is started with
        // CLEAR_TOP and no transition, while this instance continues the resume.
        if (themeId != storedThemeId) {
            // setTheme and the store write run on this instance before the copy starts; the copy
            // reads the id again in initTheme.
            setTheme(storedThemeId);
            SettingsStore.getInstance().setInt("THEME_ID", storedThemeId);
            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

        // The system language becomes "en" or "zh" when its code contains those letters, and any
        // other code passes through. A stored LANGUAGE other than "system" wins, so system "fr"
        // with a stored "system" gives "fr", which applyLocale maps to Locale.getDefault().
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (lang.contains("en")) {
            lang = "en";
        } else if (lang.contains("zh")) {
            lang = "zh";
        }

        String language = SettingsStore.getInstance().getString("LANGUAGE", "system");
        if (!language.equals("system")) {
            lang = language;
        }
        applyLocale(lang);

        // Compared with the language applied in onCreate; when SettingsLanguageAct sets
        // languageChanged, the return also skips the 30-second check and leaves resumed false.
        if (!lang.equals(initialLanguage)) {
            if (this instanceof SettingsLanguageAct) {
                if (((SettingsLanguageAct) this).languageChanged) {
                    return;
                }
            }
            // Restarts the screen the same way as the theme change, so the layout is rebuilt with
            // the new locale.
            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

        resumedAt = System.currentTimeMillis();
        // For example, a last pause at 100000 and a resume at 131000 give 31000 > 30000, so the
        // phone index is rebuilt; a resume at 130000 would not rebuild it.
        if (resumedAt - lastActivityTime.get() > 30000L) {
            MainApp.getInstance().rebuildPhoneIndex();
        }

        resumed = true;
    }

    private void applyLocale(String lang) {
        Resources systemRes = getResources();
        Configuration conf = systemRes.getConfiguration();
        // Only "en" and "zh" select a fixed locale; any other value, such as a system code passed
        // through, uses Locale.getDefault(). The result is written through updateConfiguration on
        // this screen's Resources.
        switch (lang) {
            case "en":
                conf.locale = Locale.ENGLISH;
                break;
            case "zh":
                conf.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                conf.locale = Locale.getDefault();
        }

        systemRes.updateConfiguration(conf, systemRes.getDisplayMetrics());
    }

    private long resumedAt;
    /**
     * -1 until initTheme sets it; -1 also means that no theme was applied there.
     */
    private int themeId = -1;
    /**
     * The language applied at creation: "en", "zh", the raw system code, or the stored LANGUAGE
     * value.
     */
    private String initialLanguage;

    private void initTheme() {
        // A THEME_ID extra wins and is saved as the stored theme, so later screens pick it up.
        // Without the extra the stored id is used, and -1 leaves the theme unchanged.
        int intentThemeId = getIntent().getIntExtra("THEME_ID", -1);
        if (intentThemeId != -1) {
            setTheme(intentThemeId);
            themeId = intentThemeId;
            SettingsStore.getInstance().setInt("THEME_ID", themeId);
        } else {
            themeId = SettingsStore.getInstance().getInt("THEME_ID", -1);
            if (themeId != -1) {
                setTheme(themeId);
            }
        }

        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (lang.contains("en")) {
            lang = "en";
        } else if (lang.contains("zh")) {
            lang = "zh";
        }

        // Derived the same way as in onResume, so the two values match unless LANGUAGE or the
        // system language changes between creation and resume.
        initialLanguage = SettingsStore.getInstance().getString("LANGUAGE", "system");
        if (initialLanguage.equals("system")) {
            initialLanguage = lang;
        }

        applyLocale(initialLanguage);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without an action replaces this screen with a fresh instance of the same
        // class. Intents with an action are ignored here, and the held intent is not replaced.
        if (intent.getAction() == null) {
            finish();
            startActivity(new Intent(this, getClass()));
        }
    }

    public int getThemeId() {
        return themeId;
    }


    /**
     * Runs ViewUtils.Callback tasks posted through postTask and related methods, but only while
     * the screen is alive. It holds the screen weakly, so queued messages do not keep a destroyed
     * screen in memory.
     */
    public static class ActivityHandler extends Handler {
        private WeakReference<BaseActivity> activityRef;

        ActivityHandler(BaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override

        public void dispatchMessage(Message msg) {
            // Normal Handler dispatch runs first; the callback in msg.obj is checked afterwards.
            super.dispatchMessage(msg);

            BaseActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()){
                return;
            } else if (activity.isFinishing()) {
                return;
            } else if (msg != null && msg.obj != null && msg.obj instanceof ViewUtils.Callback) {
                ViewUtils.Callback task = (ViewUtils.Callback) msg.obj;
                task.onConfirm();
            }
        }
    }

    /**
     * Created along with the screen, so it binds to the thread that builds the activity, and its
     * tasks run there.
     */
    public ActivityHandler handler = new ActivityHandler(this);

    public void postDelayedTask(final ViewUtils.Callback task, Long delay) {
        // A delay of zero or less posts the task at once. The delay must not be null, because it
        // is unboxed for the comparison.
        if (delay <= 0) {
            postTask(task);
        } else {
            Message m = Message.obtain();
            m.obj = task;
            handler.sendMessageDelayed(m, delay);
        }
    }

    public void postTask(final ViewUtils.Callback task) {
        Message m = Message.obtain();
        m.obj = task;
        // what stays 0, so cancelMessages(0) also removes these messages.
        handler.sendMessage(m);
    }

    public void postTaskWithWhat(final ViewUtils.Callback task, int what) {
        Message m = Message.obtain();
        m.obj = task;
        m.what = what;
        handler.sendMessage(m);
    }

    public void cancelMessages(int what) {
        // Removes only messages with that what that have not run yet on this handler.
        handler.removeMessages(what);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        assert imm != null;
        // Uses the content view's window token, so a focused field anywhere in this window loses
        // the keyboard.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

    public boolean isInForeground() {
        return resumed;
    }

    /**
     * Static and shared by all screens; only the keyboard listener set up in onResume updates it.
     */
    public static boolean keyboardVisible;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A down event that Dialogs.isFastDoubleClick flags is consumed and never reaches the
        // views; the move and up events that follow are still dispatched.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (Dialogs.isFastDoubleClick()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showToastRes(int messageResId) {
        // Resource ids that are zero or negative are ignored.
        if (messageResId <= 0) {
            return;
        }
        String message = getString(messageResId);
        showToast(message);
    }

    private Toast toast;

    public void showToast(final String message) {
        // Null or empty messages are ignored. Display goes through the handler, so it runs on the
        // handler's thread and only while the screen is alive.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        postTaskWithWhat(new ViewUtils.Callback() {
            @Override
            public void onConfirm() {
                // One Toast is reused. After showing it, the other queued toast messages are
                // removed, so of several calls made before the handler runs only the first is
                // shown; for example, "A", "B" and "C" posted in a row show only "A".
                if (toast == null) {
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(message);
                }
                toast.show();

                cancelMessages(toastWhat);
            }
        }, toastWhat);
    }


    public void cancelToast() {
        // Queued toast messages are removed first, then any toast already shown is cancelled.
        cancelMessages(toastWhat);

        if (toast != null) {
            toast.cancel();
        }
    }

}
