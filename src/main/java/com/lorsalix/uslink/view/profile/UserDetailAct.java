/*
 * Shows a detail screen for either the signed-in user or a contact: a header picture or
 * first-letter badge, the name, one row per phone number, and two switchable lists, one for the
 * person's own resources and one for the extended contacts the server matches to their numbers.
 * onCreate reads its inputs from DataUtils temp values and builds the contact, then initViews
 * wires the views and fires two requests. Their callbacks refill selfResources and extendContacts
 * and call setViewMode, which hands the visible list to a lazily created adapter. After the first
 * layout, dispatchTouchEvent slides the content block up by at most scrollRange with the finger
 * and snaps it fully open or closed on release, moving the add button the opposite way. Results
 * from the resource and profile editors reload the resources or refresh the header, and a network
 * change reloads both lists.
 */
package com.lorsalix.uslink.view.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.common.api.NetworkUtils;
import com.lorsalix.uslink.api.UmengHelper;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.ui2.Logger;
import com.lorsalix.uslink.ui2.PermissionHelper;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.ImageLoader;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.CallRecordDetailAct;
import com.lorsalix.uslink.view.MainAct;
import com.lorsalix.uslink.view.base.BaseActivity;
import com.lorsalix.uslink.view.res.ResEditAct;
import com.lorsalix.uslink.view.settings.SettingsAct;
import com.lorsalix.uslink.widget.other.UIFloatingActionButton;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class UserDetailAct extends BaseActivity
{
    /**
     * Release speed threshold in pixels per second, since ACTION_MOVE computes velocity with units
     * of 1000 ms. A release faster than 2800 in either direction decides the snap target whatever
     * the current position is.
     */
    private static final int    MIN_FLING_VELOCITY  = 2800;
    /**
     * Fraction of scrollRange used to pick the snap target on a slow release. With scrollRange
     * 400, a translation of -250 is below -200 and snaps to -400, while -150 snaps back to 0.
     */
    private static final float  SNAP_RATIO          = 0.5f;

    /**
     * Request codes matched in onActivityResult: the first reloads resources after the resource
     * editor, the second handles the profile editor result.
     */
    private static final int    REQUEST_RES_EDIT            = 123;
    private static final int    REQUEST_PROFILE_EDIT        = 124;

    /**
     * Each key is the fully qualified class name with the suffix appended directly, with no
     * separator. The keys are used with DataUtils.removeTempValue in onCreate.
     */
    public  static final String EXTRA_UI_TYPE       = UserDetailAct.class.getName() + "uitype";
    public  static final String EXTRA_CONTACT       = UserDetailAct.class.getName() + "contact";
    public  static final String EXTRA_QUERY         = UserDetailAct.class.getName() + "query";
    public  static final String EXTRA_DEFAULT_TAB   = UserDetailAct.class.getName() + "defaulttab";

    /**
     * SELF builds the screen from the signed-in account, while CONTACT and CALLRECORD take the
     * contact from the temp store; onCreate handles no other value.
     */
    UiType      uiType;
    /**
     * Only SELF and EXTENDS change viewMode. Any other value, including null, keeps the initial
     * ViewMode.SELF.
     */
    DefaultTab  defaultTab;
    String      lastPhone;              //  曾经通过的电话
    LinearLayout userControlLayout;
    LinearLayout telLayout;         //  电话
    /**
     * The list object is never replaced. setSelfResources clears and refills it in place, and
     * ResAdapter is handed this same reference, so a refill shows once setViewMode triggers
     * notifyDataSetChanged.
     */
    List<ApiClient.ResourceRecord>  selfResources   = new ArrayList<>();
    /**
     * Refilled in place by setExtendContacts and shared by reference with ExtendAdapter, in the
     * same way as selfResources.
     */
    List<DataUtils.UserInfo>        extendContacts  = new ArrayList<>();
    private DataUtils.UserInfo      selfInfo;                                   //  我的信息
    private SearchOptions           contact;                                    //  其他人的信息
    private String                  query;                                      //  查询语句
    private ExtendAdapter           extendAdapter;                              //  扩展联系人适配器
    private ResAdapter              selfAdapter;                                //  自身资源适配器
    /**
     * Pixel distance from the caption's top to divider3's bottom, measured once in the layout
     * listener in initViews. It stays 0 until then, and while it is 0 dispatchTouchEvent swallows
     * every touch.
     */
    private float                   scrollRange;                                //  内容的可滚动范围
    /**
     * Raw screen Y of the previous touch event. Using raw coordinates keeps the per-move delta
     * unaffected by the content's own translation.
     */
    private float                   lastTouchY;
    /**
     * Height of contentL at first layout. Both lists are later fixed to this height while contentL
     * grows by scrollRange.
     */
    private float                   contentHeight;
    /**
     * Sum of the absolute per-move offsets since ACTION_DOWN. A gesture that wanders up and down
     * still adds up, so 10 px down then 10 px up counts as 20.
     */
    private float                   totalMove;
    private int                     touchSlop;
    /**
     * Keys are ordered by String.compareTo, that is, by UTF-16 code units.
     */
    private TreeMap<String,List<ApiClient.ResourceRecord>>  sortedResources = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return compareKeys(o1, o2);
        }

        public int compareKeys(String key1, String key2) {
            return key1.compareTo(key2);
        }
    });

    /**
     * Chooses which of lay_self and lay_extend is visible and which tint each tab gets. Both load
     * callbacks re-apply it through setViewMode.
     */
    private ViewMode        viewMode            = ViewMode.SELF;
    private boolean         isSelf              = false;                //  是个人详情展示页
    private boolean         initialized         = false;
    /**
     * The two lists are built from the same two theme colors in swapped order, and updateTabTints
     * always gives the two tabs opposite lists.
     */
    private ColorStateList  selectedTint        = ThemeDrawables.createPressedColorList(
            ThemeDrawables.ColorUtil.getPrimaryColor(), ThemeDrawables.ColorUtil.getTintColorDark());
    private ColorStateList  unselectedTint      = ThemeDrawables.createPressedColorList(
            ThemeDrawables.ColorUtil.getTintColorDark(), ThemeDrawables.ColorUtil.getPrimaryColor());
    /**
     * Current Y translation of contentL, kept within [-scrollRange, 0]. The add button gets its
     * negation, so the button stays put on screen while the content moves.
     */
    private float           contentTranslationY = 0;
    /**
     * Makes sure cancelContentTouch runs at most once per gesture; it is reset on each
     * ACTION_DOWN.
     */
    private boolean         hasScrolled         = false;
    /**
     * Obtained on the first ACTION_DOWN and then cleared and reused for each later gesture.
     */
    private VelocityTracker velocityTracker     = null;
    /**
     * Non-null only while a snap animation runs. During that time moves are swallowed and release
     * handling is skipped, and the end listener sets it back to null.
     */
    private ObjectAnimator  slideAnimator       = null;

    /**
     * Set from the profile editor's result extra. When true, onBackPressed finishes with RESULT_OK
     * instead of the default back handling.
     */
    private boolean         isInfoChanged       = false;

    /**
     * Tells onCreate where the contact data comes from. CALLRECORD is read the same way as
     * CONTACT.
     */
    public enum UiType
    {
        INVALID,
        SELF,
        CONTACT,
        CALLRECORD,         // 来自通话记录页面
        COUNT,
    }

    /**
     * Requested starting list; onCreate maps SELF to ViewMode.SELF and EXTENDS to ViewMode.EXTEND.
     */
    public enum DefaultTab
    {
        INVALID,
        SELF,
        EXTENDS,
        COUNT
    }

    /**
     * EXTEND shows lay_extend and lv_extend (grid tab); SELF shows lay_self and lv_self (list
     * tab).
     */
    private enum ViewMode
    {
        EXTEND,
        SELF
    }

    /**
     * Request code passed to PermissionHelper by shareCard and matched in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST = 180;

    /**
     * The order matters: the views are inflated, the temp values are read and removed (so a second
     * read returns whatever the store gives for a missing key), the contact is built, and only
     * then does initViews run. The SELF path without an account leaves before initViews.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_detail);

        userControlLayout = (LinearLayout) findViewById(R.id.lay_usercontrol);
        telLayout = (LinearLayout) findViewById(R.id.lay_tel);

        // The platform's scaled distance a finger must move before the drag counts as a slide; it
        // is compared against totalMove.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        // May be null when nobody is signed in. Only the SELF branch checks it here, though both
        // loaders later read its token.
        ApiClient.UserInfo accountInfo = MainApp.getInstance().accountInfo;

        // These values come from DataUtils temp values keyed by the EXTRA_ constants, not from the
        // Intent. They must be read before initViews uses contact.
        uiType = (UiType) DataUtils.removeTempValue(UserDetailAct.EXTRA_UI_TYPE);
        defaultTab = (DefaultTab) DataUtils.removeTempValue(UserDetailAct.EXTRA_DEFAULT_TAB);
        // Example: DefaultTab.EXTENDS gives ViewMode.EXTEND, so the grid tab starts tinted as
        // selected and the extended list is shown first once data arrives.
        if(defaultTab == DefaultTab.SELF)
            viewMode = ViewMode.SELF;
        else if(defaultTab == DefaultTab.EXTENDS)
            viewMode = ViewMode.EXTEND;

        query = (String)DataUtils.removeTempValue(UserDetailAct.EXTRA_QUERY);

        if (uiType == UiType.SELF)
        {
            // Returning right after onBackPressed keeps initViews from running without a contact.
            if (accountInfo == null) {
                onBackPressed();
                return;
            }

            isSelf = true;
            selfInfo = new DataUtils.UserInfo();
            // Integer.parseInt throws NumberFormatException if the account's userId is not a
            // decimal integer.
            selfInfo.localUserId = Integer.parseInt(accountInfo.userId);
            selfInfo.nickname = accountInfo.nickname;
            selfInfo.phone = accountInfo.phone;
            selfInfo.headerUrl = accountInfo.headerUrl;
            // Wrapping the account in a SearchOptions lets initViews and both loaders use one code
            // path; the own profile has exactly one phone.
            contact = new SearchOptions();
            contact.headerUrl = selfInfo.headerUrl;
            contact.name = selfInfo.nickname;
            contact.phones.add(selfInfo.phone);
        }


        if(uiType == UiType.CONTACT || uiType == UiType.CALLRECORD)
        {
            contact = (SearchOptions)DataUtils.removeTempValue(UserDetailAct.EXTRA_CONTACT);
            // A negative contactId with at least one phone swaps the entry for the first one
            // phoneIndex lists under its first phone. With no match the passed entry is kept.
            if (contact.contactId < 0 && contact.phones.size() > 0)
            {
                List<Long> indices = MainApp.getInstance().phoneIndex.get(contact.phones.get(0));
                if (indices != null && indices.size() > 0)
                {
                    long id = indices.get(0);
                    contact = MainApp.getInstance().entryMap.get(id);
                }
            }
        }

        // Needs contact to be set; every view and both requests read it.
        initViews();
    }

    /**
     * Builds the header, phone rows, tabs, empty tips and click handlers, registers the one-shot
     * measurement, then starts both loads. It runs once, from onCreate.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void initViews()
    {
        View captionView = findViewById(R.id.caption);
        TextView tv = (TextView)captionView.findViewById(R.id.title);
        tv.setText(isSelf ? "个人中心" : "联系人详情");

        ImageView headerView = (ImageView)findViewById(R.id.header);
        TextView textHeader = (TextView)findViewById(R.id.textHeader);
        // With no picture URL the image view is made INVISIBLE, so it keeps its space, and a text
        // badge is shown instead.
        if(TextUtils.isEmpty(contact.headerUrl))
        {
            headerView.setVisibility(View.INVISIBLE);
            textHeader.setVisibility(View.VISIBLE);
            // The badge is the first character of the name: "Alice" gives "A", and an empty name
            // gives "友".
            String keyWord = contact.name.isEmpty() ? "友" : String.valueOf(contact.name.charAt(0));
            textHeader.setText(keyWord);
        }
        else
        {
            headerView.setVisibility(View.VISIBLE);
            textHeader.setVisibility(View.GONE);
            ImageLoader.loadImageWithPlaceholder(this, headerView,
                    DataUtils.buildImageUrl(contact.headerUrl));
        }

        TextView name = (TextView) findViewById(R.id.name);
        TextView phone = (TextView) findViewById(R.id.phone);

        name.setText(TextUtils.isEmpty(contact.name) ? "陌生联系人" : contact.name);

        LayoutInflater inflater = getLayoutInflater();

        // The latest caller among this contact's numbers. It drives the "(最近)" marker, the call
        // record entry and the SMS recipient for extended contacts.
        lastPhone = DataUtils.findLatestCaller(this, contact.phones);
        // One inflated row per number; tapping the row dials it and the SMS icon opens a composer
        // for it. A contact with no numbers gets no rows.
        for (final String phoneNumber : contact.phones)
        {
            // Inflating with a null parent means the row's root layout parameters from XML are not
            // applied when it is added to telLayout.
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.item_userinfo_tel, null);
            item.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DataUtils.dialPhone(UserDetailAct.this, phoneNumber);
                }
            });
            AppCompatImageButton iconSms = (AppCompatImageButton) item.findViewById(R.id.img_sms);
            iconSms.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DataUtils.openSmsComposer(UserDetailAct.this,phoneNumber);
                }
            });
            TextView phoneView = (TextView) item.findViewById(R.id.phone);
            phoneView.setText(phoneNumber);
            TextView lastTV = (TextView) item.findViewById(R.id.last);
            // Example: for two numbers where the second is the latest caller, only the second row
            // shows "(最近)"; a contact with a single number never shows the marker.
            if(lastPhone != null && phoneNumber.equals(lastPhone) && contact.phones.size() > 1)
            {
                lastTV.setVisibility(View.VISIBLE);
                lastTV.setText("(最近)");

            }
            else
                lastTV.setVisibility(View.GONE);

            telLayout.addView(item);
        }

        // Setup TabButton
        final ImageView gridTab = (ImageView)findViewById(R.id.grid_tab);
        final ImageView listTab = (ImageView)findViewById(R.id.list_tab);

        // The grid tab selects EXTEND and the list tab selects SELF. Tapping the tab that is
        // already active changes nothing.
        View.OnClickListener tabClickListener = new OnClickListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v)
            {
                switch (v.getId()){
                    case R.id.grid_tab:
                        if (viewMode != ViewMode.EXTEND) {
                            setViewMode(ViewMode.EXTEND);
                            updateTabTints();
                        }
                        break;

                    case R.id.list_tab:
                        if (viewMode != ViewMode.SELF) {
                            setViewMode(ViewMode.SELF);
                            updateTabTints();
                        }
                        break;
                }
            }
        };

        gridTab.setOnClickListener(tabClickListener);
        listTab.setOnClickListener(tabClickListener);

        // Sets the initial tints from viewMode before any data arrives.
        updateTabTints();

        final ListView selfListView = (ListView) findViewById(R.id.lv_self);
        final ListView extendListView = (ListView) findViewById(R.id.lv_extend);

        // Each list shows its empty view, holding the tip text set below, until its adapter has
        // rows.
        selfListView.setEmptyView(findViewById(R.id.empty_self));
        extendListView.setEmptyView(findViewById(R.id.empty_extend));

        // 测量上半部分内容的高度
        final UIFloatingActionButton addBtn = (UIFloatingActionButton)findViewById(R.id.add);
        final View divider = findViewById(R.id.divider3);
        final View caption = findViewById(R.id.caption);
        final Rect dividerGlobalVisibleRect = new Rect();
        final Rect captionRect = new Rect();
        // Measures once, after the first layout pass, when the global rectangles and heights are
        // known.
        selfListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout()
            {
                // Removing the listener first keeps the layout-param changes below from triggering
                // another measurement.
                selfListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                divider.getGlobalVisibleRect(dividerGlobalVisibleRect);
                caption.getGlobalVisibleRect(captionRect);
                // Example: divider bottom at 700 and caption top at 100 give scrollRange 600, the
                // distance the content can slide up.
                scrollRange = dividerGlobalVisibleRect.bottom - captionRect.top;

                View contentL = findViewById(R.id.contentL);
                contentHeight = contentL.getHeight();
                ViewGroup.LayoutParams contentLayoutParams = contentL.getLayoutParams();
                // contentL grows by scrollRange (1000 + 600 = 1600 in the example), so sliding it
                // fully up by scrollRange still fills the screen below.
                contentLayoutParams.height = (int)(contentHeight + scrollRange);
                contentL.setLayoutParams(contentLayoutParams);

                ViewGroup.LayoutParams selfLVLayoutParams = selfListView.getLayoutParams();
                // Both lists keep the original content height, so after a full slide each one
                // exactly fills the area the header freed.
                selfLVLayoutParams.height = (int)contentHeight;
                selfListView.setLayoutParams(selfLVLayoutParams);

                ViewGroup.LayoutParams extendLVLayoutParams = extendListView.getLayoutParams();
                extendLVLayoutParams.height = (int)contentHeight;
                extendListView.setLayoutParams(extendLVLayoutParams);

                // Re-anchors the add button to the parent's top and right, so its place no longer
                // depends on contentL's new height.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)addBtn.getLayoutParams();

                ConstraintLayout.LayoutParams newLP = new ConstraintLayout.LayoutParams(layoutParams.width, layoutParams.height);
                newLP.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                newLP.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                // Example: screen height 1920, button height 168, bottom margin 48 and status bar
                // 72 give topMargin 1632, the same bottom gap measured from the top.
                newLP.topMargin = ViewUtils.getScreenHeight(UserDetailAct.this) - layoutParams.height -
                        layoutParams.bottomMargin - ViewUtils.getStatusBarHeight();
                newLP.rightMargin = layoutParams.rightMargin;

                addBtn.setLayoutParams(newLP);
            }
        });

        final TextView emptyExtendTipsView = (TextView)findViewById(R.id.empty_extend_tips);
        final TextView emptySelfTipsView = (TextView)findViewById(R.id.empty_self_tips);
        // Only the initial tip text depends on connectivity; both requests below are sent either
        // way.
        if(!NetworkUtils.isNetworkAvailable(this))
        {
            emptySelfTipsView.setText("\uD83D\uDE2D，请链接到可用网络后刷新");
            emptyExtendTipsView.setText("\uD83D\uDE2D，请链接到可用网络后刷新");
        }
        else
        {
            emptySelfTipsView.setText("数据正在加载中...");
            emptyExtendTipsView.setText("数据正在加载中...");
        }

        // Sends a text card with the name and every phone, built by copyContactInfo.
        findViewById(R.id.v_sharevvisitingcard).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                copyContactInfo();
            }
        });

        // With no latest caller found, the call record entry is shown disabled and gets no
        // listener.
        if (lastPhone == null)
        {
            TextView callRecordText = (TextView)findViewById(R.id.tv_callrecord);
            callRecordText.setText("暂无通话记录");
            findViewById(R.id.v_callrecord).setClickable(false);
        }
        else
        {
            TextView callRecordText = (TextView) findViewById(R.id.tv_callrecord);
            callRecordText.setText("通话记录");
            findViewById(R.id.v_callrecord).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openCallRecord();
                }
            });
        }

        findViewById(R.id.v_invite).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sharing needs an account with a token. Otherwise the sign-in screen opens
                // instead.
                if (MainApp.getInstance().accountInfo == null ||
                        TextUtils.isEmpty(MainApp.getInstance().accountInfo.token))
                    startActivity(new Intent(UserDetailAct.this, AccSignInAct.class));
                else
                    shareCard();
            }
        });

        // 如果是自己,需要设定相应的东西
        if(isSelf)
        {
            // For the own profile the phone rows and contact controls are hidden, and the share,
            // settings and add controls are shown.
            telLayout.setVisibility(View.GONE);
            userControlLayout.setVisibility(View.GONE);

            findViewById(R.id.rIconII).setVisibility(View.VISIBLE);
            findViewById(R.id.rIconI).setVisibility(View.VISIBLE);
            findViewById(R.id.add).setVisibility(View.VISIBLE);

            // Tapping a row opens the resource editor with the tapped item; a RESULT_OK from it
            // reloads the own resources.
            AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    ApiClient.ResourceRecord resource = (ApiClient.ResourceRecord)parent.getAdapter().getItem(position);
                    Intent intent = new Intent(UserDetailAct.this,ResEditAct.class);

                    // The record goes in under the "res" key so the editor can work on the
                    // existing resource. The add button opens the same editor without this extra.
                    intent.putExtra("res", resource);
                    startActivityForResult(intent, REQUEST_RES_EDIT);
                }
            };

            selfListView.setOnItemClickListener(onClickListener);
            extendListView.setOnItemClickListener(onClickListener);
        }

        // One handler for the header, the badge, the add button and both icons, dispatched by view
        // id.
        View.OnClickListener onClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.add:
                    {
                        Intent intent = new Intent(UserDetailAct.this, ResEditAct.class);
                        startActivityForResult(intent, REQUEST_RES_EDIT);
                        break;
                    }

                    // Both header views open the profile editor, but only on the own profile; for
                    // a contact the tap does nothing.
                    case R.id.header:
                    case R.id.textHeader:
                        if (isSelf)
                        {
                            Intent intent = new Intent(UserDetailAct.this, ProfileEditAct.class);
                            startActivityForResult(intent, REQUEST_PROFILE_EDIT);
                        }
                        break;

                    case R.id.rIconI:
                    {
                        UmengHelper.onEvent(UserDetailAct.this,"share");
                        shareCard();
                    }
                    break;


                    case R.id.rIconII:
                    {
                        Intent intent = new Intent(UserDetailAct.this,SettingsAct.class);
                        startActivity(intent);
                    }
                    break;
                    default:
                        return;
                }
            }
        };

        findViewById(R.id.header).setOnClickListener(onClickListener);
        findViewById(R.id.textHeader).setOnClickListener(onClickListener);
        addBtn.setOnClickListener(onClickListener);
        findViewById(R.id.rIconI).setOnClickListener(onClickListener);
        findViewById(R.id.rIconII).setOnClickListener(onClickListener);


        // Both requests need a non-null accountInfo for its token. Their callbacks fill the two
        // lists asynchronously.
        loadExtendContacts();

        loadSelfResources();
    }

    /**
     * On API 21 and later the image tint list is set directly. On older versions each drawable is
     * wrapped and tinted through DrawableCompat, then set again as the tab's image.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void updateTabTints()
    {
        final ImageView gridTab = (ImageView)findViewById(R.id.grid_tab);
        final ImageView listTab = (ImageView)findViewById(R.id.list_tab);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (viewMode == ViewMode.SELF){
                listTab.setImageTintList(unselectedTint);
                gridTab.setImageTintList(selectedTint);
            }
            else{
                listTab.setImageTintList(selectedTint);
                gridTab.setImageTintList(unselectedTint);
            }
        }
        else
        {
            // An empty ColorDrawable is transparent, so the tab background is cleared on these
            // versions.
            gridTab.setBackground(new ColorDrawable());
            listTab.setBackground(new ColorDrawable());

            Drawable gridSrc = getResources().getDrawable(R.drawable.order_grid);
            Drawable listSrc = getResources().getDrawable(R.drawable.order_list);

            // Wrapping gives drawables that accept setTintList on versions before API 21.
            gridSrc = DrawableCompat.wrap(gridSrc);
            listSrc = DrawableCompat.wrap(listSrc);

            if (viewMode == ViewMode.SELF){
                DrawableCompat.setTintList(listSrc, unselectedTint);
                DrawableCompat.setTintList(gridSrc, selectedTint);
            }
            else{
                DrawableCompat.setTintList(listSrc, selectedTint);
                DrawableCompat.setTintList(gridSrc, unselectedTint);
            }

            listTab.setImageDrawable(listSrc);
            gridTab.setImageDrawable(gridSrc);
        }
    }

    /**
     * Sends contentL a synthetic ACTION_CANCEL at the current touch point. Its children then drop
     * any pressed state or pending click once the gesture has become a slide.
     */
    private void cancelContentTouch(MotionEvent event)
    {
        long now = System.currentTimeMillis();

        // Down time and event time are both now, and the meta state is 0.
        MotionEvent cancelEvent = MotionEvent.obtain(
                now,
                now,
                MotionEvent.ACTION_CANCEL,
                event.getX(),
                event.getY(),
                0
        );

        View v = findViewById(R.id.contentL);
        v.dispatchTouchEvent(cancelEvent);
    }

    /**
     * Sits above every view. Returning true without calling super swallows an event, and calling
     * super lets the views under the finger handle it, so the method decides per event whether the
     * content slides or the lists scroll.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Before the first layout measurement there is no range to slide over, so all touches are
        // consumed and none reach a view.
        if (scrollRange == 0)
            return true;

        boolean ret = true;

        final View contentL = findViewById(R.id.contentL);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Each gesture starts with a fresh baseline, distance and scroll flag. ACTION_DOWN
                // still falls through to super, so children get it.
                lastTouchY = event.getRawY();
                totalMove = 0;
                hasScrolled = false;

                if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                else
                    velocityTracker.clear();

                velocityTracker.addMovement(event);
            }
            break;

            // If the finger lifts with the content only partly slid, the code picks a target and
            // animates there. Example with scrollRange 600: velocity -3000 goes to -600; velocity
            // 500 at -200 is above -300, so it returns to 0.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                if (slideAnimator != null)
                    break;

                // This is the velocity last computed on ACTION_MOVE; the release event itself is
                // not added to the tracker.
                float velocity = velocityTracker.getYVelocity();

                // At either end, 0 or -scrollRange, nothing animates and the release goes on to
                // the views as usual.
                if (contentTranslationY < 0 && contentTranslationY > -scrollRange)
                {
                    float [] positions = new float[]{contentTranslationY, contentTranslationY};
                    // Negative velocity means the finger moved up, which opens the content fully.
                    // Positive velocity means it moved down, which closes it.
                    if (velocity < -MIN_FLING_VELOCITY)
                        positions[1] = -scrollRange;
                    else if (velocity > MIN_FLING_VELOCITY)
                        positions[1] = 0;
                    else if (contentTranslationY < -SNAP_RATIO * scrollRange)
                        positions[1] = -scrollRange;
                    else
                        positions[1] = 0;


                    // The animator runs from the current translation to the chosen end. Its values
                    // are applied by the update listener below, which moves contentL and
                    // counter-moves the add button.
                    slideAnimator = ObjectAnimator.ofFloat("", "", positions);
                    // A 120 ms snap.
                    slideAnimator.setDuration(120);
                    slideAnimator.start();
                    slideAnimator.setInterpolator(new DecelerateInterpolator());
                    slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            contentTranslationY = (float) animation.getAnimatedValue();
                            contentL.setTranslationY(contentTranslationY);
                            findViewById(R.id.add).setTranslationY(-contentTranslationY);
                        }
                    });
                    slideAnimator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
                        {
                            // Clearing the field lets the next moves and release be handled again.
                            super.onAnimationEnd(animation);
                            slideAnimator.cancel();
                            slideAnimator = null;
                        }
                    });

                    // After a drag longer than touchSlop, the release is swallowed so no child
                    // turns it into a click. A shorter touch falls through to super.
                    if (totalMove > touchSlop)
                        return true;
                }
            }
            break;


            case MotionEvent.ACTION_MOVE:
            {
                // While a snap runs, moves are consumed so the animation and the finger don't
                // fight.
                if (slideAnimator != null)
                    return true;

                // Positive when the finger moves down, which moves the content toward 0.
                float offset = event.getRawY() - lastTouchY;
                totalMove += Math.abs(offset);

                // 只有内容自身被拖动时才取消子视图的触摸
                boolean contentMoved = false;

                // A move that would leave [-scrollRange, 0] clamps the translation to the nearer
                // end and passes the event on, so the lists scroll. Example: scrollRange 600,
                // translation -580 and offset -40 give -620, which is clamped to -600.
                if (contentTranslationY + offset < -scrollRange || contentTranslationY + offset > 0)
                {
                    if (contentTranslationY + offset > 0)
                        contentTranslationY = 0;
                    else
                        contentTranslationY = -scrollRange;
                    
                    ret = super.dispatchTouchEvent(event);
                }
                else
                {
                    // Inside the range the content follows the finger and the event is consumed.
                    ret = true;
                    contentMoved = true;
                    contentTranslationY += offset;
                }

                // The first time the content itself has moved more than touchSlop in this gesture,
                // the children get one cancel.
                if (!hasScrolled && contentMoved && totalMove > touchSlop)
                {
                    hasScrolled = true;
                    cancelContentTouch(event);
                }

                lastTouchY = event.getRawY();

                contentL.setTranslationY(contentTranslationY);
                findViewById(R.id.add).setTranslationY(-contentTranslationY);

                velocityTracker.addMovement(event);
                // Computed on each move with 1000 ms units, so the release reads pixels per
                // second.
                velocityTracker.computeCurrentVelocity(1000);
                return ret;
            }

            default:
                break;
        }

        // ACTION_DOWN, releases that are not swallowed, and every other action reach the views.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Shows the layout for the mode, creates that mode's adapter on first use, and hands it the
     * current list. The other list is only updated when its mode is chosen later, for example by a
     * tab tap.
     */
    private void setViewMode(ViewMode mode)
    {
        viewMode = mode;
        switch (mode)
        {
            case EXTEND:
            {
                findViewById(R.id.lay_self).setVisibility(View.GONE);
                findViewById(R.id.lay_extend).setVisibility(View.VISIBLE);

                final ListView listView = (ListView) findViewById(R.id.lv_extend);
                listView.setVisibility(View.VISIBLE);

                // Each adapter is created once and reused, keeping the list's scroll state across
                // tab switches.
                if(extendAdapter == null)
                {
                    extendAdapter = new ExtendAdapter(UserDetailAct.this,isSelf);
                    listView.setAdapter(extendAdapter);
                }

                // A list that has not been laid out yet, with height 0, gets its data on the next
                // layout pass instead.
                if(listView.getHeight() != 0)
                    extendAdapter.setContacts(extendContacts);
                else
                {
                    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout()
                        {
                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            extendAdapter.setContacts(extendContacts);
                        }
                    });
                }

                break;
            }
            case SELF:
            {
                findViewById(R.id.lay_self).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_extend).setVisibility(View.GONE);

                final ListView listView = (ListView) findViewById(R.id.lv_self);
                listView.setVisibility(View.VISIBLE);

                if (selfAdapter == null)
                {
                    selfAdapter = new ResAdapter(UserDetailAct.this);
                    listView.setAdapter(selfAdapter);
                }

                if(listView.getHeight() != 0)
                    selfAdapter.setResources(selfResources);
                else
                {
                    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout()
                        {
                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            selfAdapter.setResources(selfResources);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Sends the contact's phones, the query, and the own user id (or -1 for a contact) to
     * matchPhoneBookBatch. The callback turns each returned user and their resources into UserInfo
     * objects, then refreshes the view.
     */
    private void loadExtendContacts()
    {
        MainApp app = MainApp.getInstance();
        ApiClient api = ApiClient.getInstance();

        // Reads the account's token, so accountInfo must be non-null when this runs.
        api.matchPhoneBookBatch(this, app.accountInfo.token,
                selfInfo != null ? selfInfo.localUserId : -1,
                contact.phones, query,0,100, new ResponseCallback()
                {
                    @Override
                    public void onSuccess(String jsonString)
                    {
                        try
                        {
                            JSONObject result = JSONObject.parseObject(jsonString);

                            // Any code other than 1000 drops the response without touching the
                            // list or the tips.
                            if (result.getInteger("code") != 1000)
                                return;

                            List<DataUtils.UserInfo> users = new ArrayList<>();

                            JSONArray users_json = result.getJSONArray("data");

                            for (int i=0; i<users_json.size(); i++)
                            {
                                DataUtils.UserInfo user = new DataUtils.UserInfo();

                                JSONObject user_json = (JSONObject)users_json.get(i);

                                user.localUserId = user_json.getInteger("id");
                                user.headerUrl = user_json.getString("header");
                                user.phone = user_json.getString("phone");
                                user.nickname = user_json.getString("nickname");

                                // 如果匹配到的电话和当前所在的通讯录的电话相同,所以跳过
                                boolean same = false;
                                // compareTo returning 0 means the strings are equal, so a match on
                                // any of the contact's own numbers is left out of the extended
                                // list.
                                for (String tag : contact.phones)
                                {
                                    if(tag.compareTo(user.phone) == 0)
                                    {
                                        same = true;
                                        break;
                                    }
                                }
                                if(same)
                                    continue;

                                // A user without a "resinfo" array is still added, with no
                                // resources.
                                JSONArray res_json = user_json.getJSONArray("resinfo");

                                if (res_json != null)
                                {
                                    for (int j = 0; j < res_json.size(); j++)
                                    {
                                        JSONObject json = res_json.getJSONObject(j);
                                        ApiClient.ResourceRecord record = new ApiClient.ResourceRecord();

                                        record.resId = json.getInteger("resId");
                                        record.addrDetail = json.getString("addrDetail");
                                        record.description = json.getString("description");
                                        record.icon = json.getString("resIcon");

                                        JSONObject type_json = json.getJSONObject("typeInfo");

                                        ApiClient.ResourceType type = new ApiClient.ResourceType();

                                        type.typeId = type_json.getInteger("id");
                                        type.name = type_json.getString("name");

                                        record.resourceType = type;

                                        JSONArray addr_json = json.getJSONArray("addrInfo");

                                        ApiClient.Address address = new ApiClient.Address();

                                        // Address parts are taken by position: entry 0 is the
                                        // province, entry 1 the city, and every later entry
                                        // overwrites the district, so with four entries the fourth
                                        // becomes the district.
                                        for (int k = 0; k < addr_json.size(); k++)
                                        {
                                            JSONObject item_json = addr_json.getJSONObject(k);

                                            int id = item_json.getInteger("id");
                                            int pId = item_json.getInteger("pId");
                                            String name = item_json.getString("name");

                                            if (k == 0)
                                                address.province = new ApiClient.Province(id, pId, name);
                                            else if (k == 1)
                                                address.city = new ApiClient.City(id, pId, name);
                                            else
                                                address.district = new ApiClient.District(id, pId, name);

                                        }

                                        record.address = address;

                                        user.resources.add(record);
                                    }
                                }

                                users.add(user);
                            }

                            // Replace the list first, then re-apply the current mode so the
                            // visible adapter is notified.
                            setExtendContacts(users);

                            setViewMode(viewMode);
                        }
                        catch (JSONException e)
                        {
                            // A parse failure is only printed; the list and tips stay as they
                            // were.
                            e.printStackTrace();
                        }
                    }

                    // A network failure changes only the extended list's tip text.
                    @Override
                    public void onError(VolleyError error)
                    {
                        TextView emptyExtendTipsView = (TextView)findViewById(R.id.empty_extend_tips);
                        emptyExtendTipsView.setText("网络故障！");
                    }
                });
    }

    /**
     * Fetches resources with matchPhoneBook, using the same token, user id, phones and query as
     * loadExtendContacts. It parses a flat array of resource records, with the same field and
     * address rules, into selfResources.
     */
    private void loadSelfResources()
    {
        MainApp app = MainApp.getInstance();
        ApiClient apiClient = ApiClient.getInstance();

        /* 获取用户所有资源 */
        apiClient.matchPhoneBook(this, app.accountInfo.token,
                selfInfo != null ? selfInfo.localUserId : -1,
                contact.phones, query,0, 1000, new ResponseCallback()
                {
                    @Override
                    public void onSuccess(String jsonString)
                    {
                        try
                        {
                            JSONObject result = JSONObject.parseObject(jsonString);

                            // As with the extended contacts, a code other than 1000 is ignored
                            // without any UI change.
                            if (result.getInteger("code") != 1000)
                                return;

                            List<ApiClient.ResourceRecord> datas = new ArrayList<>();

                            JSONArray array_json = result.getJSONArray("data");

                            for (int i=0; i<array_json.size(); i++)
                            {
                                ApiClient.ResourceRecord record = new ApiClient.ResourceRecord();

                                JSONObject json = array_json.getJSONObject(i);

                                record.resId = json.getInteger("resId");
                                record.addrDetail = json.getString("addrDetail");
                                record.description = json.getString("description");
                                record.icon = json.getString("resIcon");

                                JSONObject type_json = json.getJSONObject("typeInfo");

                                ApiClient.ResourceType type = new ApiClient.ResourceType();

                                type.typeId = type_json.getInteger("id");
                                type.name = type_json.getString("name");

                                record.resourceType = type;

                                JSONArray addr_json = json.getJSONArray("addrInfo");

                                ApiClient.Address address = new ApiClient.Address();

                                // Same positional rule as above: 0 is the province, 1 the city,
                                // and the last of any further entries becomes the district.
                                for (int j=0; j<addr_json.size(); j++)
                                {
                                    JSONObject item_json = addr_json.getJSONObject(j);

                                    int id = item_json.getInteger("id");
                                    int pId = item_json.getInteger("pId");
                                    String name = item_json.getString("name");

                                    if (j == 0)
                                        address.province = new ApiClient.Province(id, pId, name);
                                    else if (j == 1)
                                        address.city = new ApiClient.City(id, pId, name);
                                    else
                                        address.district = new ApiClient.District(id, pId, name);
                                }

                                record.address = address;

                                datas.add(record);
                            }

                            // The shared list is refilled before setViewMode, so an adapter that
                            // already holds it sees the new rows.
                            setSelfResources(datas);

                            setViewMode(viewMode);

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        TextView emptySelfTipsView = (TextView)findViewById(R.id.empty_self_tips);
                        emptySelfTipsView.setText("网络故障！");
                    }
                });


    }

    /**
     * Clears and refills selfResources in place, so adapters holding the reference see the change.
     * With no records the tip reads "没有资源!".
     */
    private void setSelfResources(List<ApiClient.ResourceRecord> records)
    {
        selfResources.clear();
        selfResources.addAll(records);

        sortedResources.clear();

        if(selfResources.size() == 0)
        {
            TextView view = (TextView)findViewById(R.id.empty_self_tips);
            view.setText("没有资源!");
            return;
        }
    }

    /**
     * Same in-place refill for the extended contacts, with an empty result setting its own tip.
     */
    private void setExtendContacts(List<DataUtils.UserInfo> users)
    {
        extendContacts.clear();
        extendContacts.addAll(users);

        if(extendContacts.size() == 0)
        {
            TextView emptyExtendTipsView = (TextView)findViewById(R.id.empty_extend_tips);
            emptyExtendTipsView.setText("没有扩展资源!");
        }
    }

    /**
     * Shares a web card for the signed-in account, linking to the share URL with its userId. The
     * title carries the resource count and the description lists the resource type names.
     */
    private void shareCard()
    {
        // Returns when PermissionHelper is waiting on the settings screen or its request call
        // returns false. The share is not resumed from the permission callback, so the user taps
        // again after granting.
        if(PermissionHelper.isAwaitingSettings() ||
            !PermissionHelper.of(this).request(PERMISSION_REQUEST,
                        new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_CONTACTS,
                        }))
            return;

        /* 分享回调 */
        UMShareListener umShareListener = new UMShareListener()
        {
            @Override
            public void onStart(SHARE_MEDIA platform)
            {

            }

            @Override
            public void onResult(SHARE_MEDIA platform)
            {
                Logger.error( "TAG", "umeng share 成功");
                showToast("分享成功!");
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t)
            {
                Logger.error( "TAG", "umeng share err: " + t.getMessage());
                showToast("分享失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform)
            {
                Logger.error( "TAG", "umeng share 取消");
            }
        };

        // Reads the signed-in account, not the shown contact, so the card always describes the
        // current user.
        ApiClient.UserInfo USLinkAccount = MainApp.getInstance().accountInfo;
        String url = AppConfig.userShareUrl + "?userId=" +
                USLinkAccount.userId;

        UMWeb web = new UMWeb(url);
        UMImage thumb;
        String headerUrl = MainApp.getInstance().accountInfo.headerUrl;
        if(!TextUtils.isEmpty(headerUrl))
        {
            thumb =  new UMImage(this,  DataUtils.buildImageUrl(headerUrl));
        }
        else
        {
            thumb = new UMImage(this,  R.mipmap.ic_default_header);
        }
        // With no resources the title is the plain "友联".
        if(selfResources.size() == 0)
        {
            web.setTitle("友联");
        }
        else
        {
            // %1s prints the count as text: three resources give "我有3个资源分享给大家".
            web.setTitle(String.format(Locale.US, "我有%1s个资源分享给大家", selfResources.size()));
        }
        thumb.setThumb(new UMImage(this, -1));
        web.setThumb(thumb);

        StringBuilder builder = new StringBuilder();

        // Joins the type names with commas: types A, B and C give "A,B,C". An empty join falls
        // back to the fixed description.
        for (int i = 0; i < selfResources.size(); i++)
        {
            builder.append(selfResources.get(i).resourceType.name);
            if (i != selfResources.size() - 1){
                builder.append(",");
            }
        }

        web.setDescription(TextUtils.isEmpty(builder.toString()) ? "资源无限、共盈不止" :
                builder.toString());

        // The share panel offers only QQ and WeChat, and results come back through
        // umShareListener.
        new ShareAction(UserDetailAct.this)
                .withMedia(web)
                .withText("")
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN)
                .setCallback(umShareListener)
                .open();

    }

    // 请求权限的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // When request is cancelled, the results array are empty
        switch (requestCode)
        {
            // Handles only the first denied permission in the result array; a fully granted result
            // does nothing.
            case PERMISSION_REQUEST:
                // A cancelled request brings an empty array, so nothing happens. The first denial
                // requests the permissions again while a rationale may still be shown, otherwise
                // the settings dialog opens; one prompt per result.
                for (int index = 0; index < grantResults.length; index++)
                {
                    // Read before the grant check, for the same permission index.
                    boolean showPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index]);
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
                    {
                        if (showPermission)
                            PermissionHelper.of(this).request(
                                    PERMISSION_REQUEST,
                                    new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            android.Manifest.permission.CAMERA,
                                            android.Manifest.permission.READ_CONTACTS,
                                    }
                            );
                        else
                            PermissionHelper.of(this).showSettingsDialog();
                        // Leaving the loop here means one prompt at most per result.
                        break;
                    }
                }

                break;

            default:
                // Other request codes are handled by the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Forwards every result to UMShareAPI first, so the share SDK gets the result of its own
     * screens, then handles this screen's two request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_RES_EDIT:
                // Only a successful edit reloads the resources; a cancel keeps the current list.
                if (resultCode == RESULT_OK)
                    loadSelfResources();
                break;

            case REQUEST_PROFILE_EDIT:
                // RESULT_FIRST_USER restarts the main screen in a fresh task and closes this one.
                if (resultCode == RESULT_FIRST_USER)
                {
                    // 返回主页
                    Intent intent = new Intent(this, MainAct.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
                /* 成功编辑返回 结果码 为 -1 (RESULT_OK) */
                else if (resultCode == RESULT_OK)
                {
                    // Assumes the editor returns a data Intent with RESULT_OK.
                    isInfoChanged = data.getBooleanExtra("isInfoChanged",false);
                    // Name and phone are refreshed from the global account info, which the profile
                    // editor is expected to have updated.
                    ApiClient.UserInfo accountInfo = MainApp.getInstance().accountInfo;
                    ((TextView) findViewById(R.id.name)).setText(accountInfo.nickname);
                    ((TextView) findViewById(R.id.phone)).setText(accountInfo.phone);

                    // The header is rebuilt only when the editor reports a change, using the same
                    // picture-or-badge rule as initViews.
                    if(isInfoChanged)
                    {
                        ImageView headerImage = (ImageView)findViewById(R.id.header);
                        TextView headerText = (TextView)findViewById(R.id.textHeader);
                        if(TextUtils.isEmpty(accountInfo.headerUrl))
                        {
                            headerImage.setVisibility(View.INVISIBLE);
                            headerText.setVisibility(View.VISIBLE);
                            String keyWord = TextUtils.isEmpty(accountInfo.nickname) ? "友" : String.valueOf(accountInfo.nickname.charAt(0));
                            headerText.setText(keyWord);
                        }
                        else
                        {
                            headerImage.setVisibility(View.VISIBLE);
                            headerText.setVisibility(View.GONE);
                            ImageLoader.loadImageWithPlaceholder(this, headerImage,
                                    DataUtils.buildImageUrl(accountInfo.headerUrl));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // With a changed profile the caller gets RESULT_OK. Otherwise back behaves as usual, which
        // is also what the early exit in onCreate uses.
        if(isInfoChanged)
        {
            setResult(RESULT_OK);
            finish();
        }
        else
            super.onBackPressed();
    }

    /**
     * A network type of 0 or more counts as connected, so tips go back to loading and both lists
     * are fetched again. A disconnect changes nothing here.
     */
    @Override
    public void onNetworkChanged()
    {
        // Both loaders read accountInfo's token, so this reload needs an account as well.
        if(getNetworkType() >= 0)
        {
            TextView emptyExtendTipsView = (TextView)findViewById(R.id.empty_extend_tips);
            emptyExtendTipsView.setText("数据正在加载中...");

            TextView emptySelfTipsView = (TextView)findViewById(R.id.empty_self_tips);
            emptySelfTipsView.setText("数据正在加载中...");

            loadExtendContacts();
            loadSelfResources();
        }

    }

    /**
     * Renders one resource card per record. It is static and holds the activity only through a
     * WeakReference, so it does not keep a finished activity alive.
     */
    public static class ResAdapter extends BaseAdapter
    {
        /**
         * Cleared by the system once the activity is collected; getView checks it on every call.
         */
        WeakReference<UserDetailAct>    activityRef;
        List<ApiClient.ResourceRecord>  resources       = new ArrayList<>();
        LayoutInflater                  inflater;

        ResAdapter(UserDetailAct activity)
        {
            activityRef = new WeakReference<>(activity);
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Keeps the caller's list itself, not a copy, so later in-place changes show on the next
         * notifyDataSetChanged.
         */
        public void setResources(List<ApiClient.ResourceRecord> resources_){
            resources = resources_;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position)
        {
            return getResource(position);
        }

        @Override
        public int getCount()
        {
            return resources.size();
        }

        public ApiClient.ResourceRecord getResource(int position)
        {
            return resources.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position is used as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UserDetailAct activity = activityRef.get();
            // Once the activity is gone or finishing, an empty row stands in, as the list needs
            // a view for every row it lays out.
            if (activity == null || activity.isDestroyed() || activity.isFinishing())
                return new View(parent.getContext());

            ResViewHolder holder = null;

            // A new row is inflated only when there is no recycled view. Its three text views are
            // stored in the tag so recycled rows skip findViewById.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.profile_list_item, parent, false);

                holder = new ResViewHolder();

                holder.majorText = (TextView)convertView.findViewById(R.id.major);
                holder.locationText = (TextView)convertView.findViewById(R.id.location);
                holder.descText = (TextView)convertView.findViewById(R.id.desc);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ResViewHolder) convertView.getTag();
            }

            // Colors cycle every four rows: position 5 uses row 1 of themeColors, index 0 for the
            // normal state and index 1 for pressed.
            int firstColor = ViewUtils.themeColors[position % 4][0];
            int secondColor = ViewUtils.themeColors[position % 4][1];
            // The pressed set comes first because a ColorStateList uses the first state set that
            // matches, and the empty set matches every state.
            ColorStateList cstList = new ColorStateList(new int[][]{{android.R.attr.state_pressed},{}},
                    new int[]{secondColor,firstColor});
            // The cast requires profile_list_item to have a CardView as its root.
            CardView card = (CardView)convertView;
            card.setCardBackgroundColor(cstList);

            ApiClient.ResourceRecord record = getResource(position);

            holder.majorText.setText(record.resourceType != null ? record.resourceType.name : "");

            String provinceName,cityName,district;


            // A record with no address shows an empty location instead of throwing.
            if(record.address == null)
                provinceName = cityName = district = "";
            else
            {
                provinceName = record.address.province != null ? record.address.province.name : "";
                cityName = record.address.city != null ? record.address.city.name : "";
                district = record.address.district != null ? record.address.district.name : "";
            }

            // A city that is a generic placeholder or repeats the province name is dropped.
            // Example: province "北京" and city "北京" leave the city empty, so the district is shown,
            // or the province if the district is empty too.
            if ((cityName.compareTo("县") == 0)
                    || (cityName.compareTo("区") == 0)
                    || (cityName.compareTo("城区") == 0)
                    || (cityName.compareTo("市") == 0)
                    || (cityName.compareTo(provinceName) == 0)){
                cityName = "";
            }

            // Location fallback order: city, then district, then province.
            if (!TextUtils.isEmpty(cityName))
                holder.locationText.setText(cityName);
            else if (!TextUtils.isEmpty(district))
                holder.locationText.setText(district);
            else
                holder.locationText.setText(provinceName);

            holder.descText.setText(record.description);

            return convertView;
        }

        class ResViewHolder
        {
            TextView majorText;
            TextView locationText;
            TextView descText;
        }
    }

    /**
     * Renders one row per matched user with a name, a picture or badge, and a resource summary.
     * Tapping a row offers a call or SMS, either directly or through the shown contact.
     */
    private static class ExtendAdapter extends BaseAdapter
    {
        List<DataUtils.UserInfo> contacts = new ArrayList<>();
        LayoutInflater inflater;
        WeakReference<UserDetailAct> activityRef;
        /**
         * True on the own profile. Then every row can be called or messaged directly without the
         * intermediary prompt.
         */
        boolean isOwnProfile = false;

        ExtendAdapter(UserDetailAct activity, boolean selfProfile)
        {
            activityRef = new WeakReference<>(activity);
            inflater = LayoutInflater.from(activity);
            isOwnProfile = selfProfile;
        }

        /**
         * Keeps the caller's list by reference and redraws.
         */
        public void setContacts(List<DataUtils.UserInfo> contacts)
        {
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position)
        {
            return getContact(position);
        }

        @Override
        public int getCount()
        {
            return contacts.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public DataUtils.UserInfo getContact(int position)
        {
            return contacts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final UserDetailAct act = activityRef.get();
            if (act == null || act.isDestroyed() || act.isFinishing())
                return new View(parent.getContext());

            // Recycled rows are reused, but the views are looked up again on every call because
            // this adapter stores no holder.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_detail_extendcontact, null);

            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            ImageView headerImage = (ImageView)convertView.findViewById(R.id.header);
            TextView textHeader = (TextView)convertView.findViewById(R.id.textHeader);
            TextView resView = (TextView) convertView.findViewById(R.id.text_res);

            final DataUtils.UserInfo user = contacts.get(position);

            // Example: two resources named A and B give "A、B2类资源". The summary is hidden when the
            // user has none.
            StringBuilder builder = new StringBuilder();

            for (int i=0; i<user.resources.size(); i++)
            {
                builder.append(user.resources.get(i).resourceType.name);
                if (i != user.resources.size() - 1)
                    builder.append("、");
            }

            builder.append(user.resources.size()).append("类资源");
            resView.setText(builder.toString());

            if (user.resources.size() > 0)
                resView.setVisibility(View.VISIBLE);
            else
                resView.setVisibility(View.GONE);

            String nickName = user.nickname;
            // When the phone matches a local contact, its first name replaces the server nickname.
            // It is written back into user, so the badge and later uses see the local name.
            List<String> names = DataUtils.getContactNames(user.phone);
            if(names != null && names.size() != 0)
                nickName = names.get(0);
            user.nickname = nickName;
            nameView.setText(nickName);

            if(TextUtils.isEmpty(user.headerUrl))
            {
                headerImage.setVisibility(View.INVISIBLE);
                textHeader.setVisibility(View.VISIBLE);
                // The letter header takes the first character, or "友" when there is no name.
                textHeader.setText(TextUtils.isEmpty(user.nickname) ? "友" : user.nickname.substring(0,1));
            }
            else
            {
                headerImage.setVisibility(View.VISIBLE);
                textHeader.setVisibility(View.INVISIBLE);
                ImageLoader.loadImageWithPlaceholder(act, headerImage,
                        DataUtils.buildImageUrl(user.headerUrl));
            }

            // Users on the own profile, or whose phone is a local contact, get a direct call or
            // SMS dialog. Everyone else first gets a confirmation to reach them through the shown
            // contact.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 弹出提示
                    if (isOwnProfile || DataUtils.hasContactName(user.phone))
                    {
                        // A one-element array lets the listeners refer to the dialog created in
                        // the same statement, since captured locals must be effectively final.
                        final Dialog[] dialogs = new Dialog[1];
                        dialogs[0] = Dialogs.createIosDialog(act,
                                new String[][]{{"电话"}, {"短信"}},
                                new AdapterView.OnItemClickListener[]{
                                new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        DataUtils.dialPhone(act,user.phone);
                                        dialogs[0].cancel();

                                    }
                                },
                                new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        DataUtils.openSmsComposer(act, user.phone);
                                        dialogs[0].cancel();
                                    }
                                }});
                    }
                    else
                    {
                        // Confirming opens a call or SMS dialog aimed at the shown contact, and
                        // cancelling does nothing.
                        Dialogs.showNormalDialog(act, new Dialogs.ConfirmCallback()
                        {
                            @Override
                            public void onConfirm()
                            {
                                final Dialog[] dialogs = new Dialog[1];
                                dialogs[0] = Dialogs.createIosDialog(act,
                                        new String[][]{{"电话"}, {"短信"}},
                                        new AdapterView.OnItemClickListener[]{
                                        new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                            {
                                                // Dials the shown contact's first number, the
                                                // intermediary, not the matched user.
                                                DataUtils.dialPhone(act,act.contact.phones.get(0));
                                                dialogs[0].cancel();
                                            }
                                        },
                                        new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                            {
                                                // Masks the middle digits: 13812345678 becomes
                                                // 138****5678. The number must have at least seven
                                                // characters, or substring throws
                                                // StringIndexOutOfBoundsException.
                                                String phoneNumber = user.phone.substring(0,3) + "****" +
                                                        user.phone.substring(7, user.phone.length());
                                                String text = "";
                                                // With a query the message names what was searched;
                                                // otherwise it lists up to three of the user's
                                                // resource type names.
                                                if(!TextUtils.isEmpty(act.query))
                                                {
                                                    text = String.format("%s, 手机号为%s的朋友拥有%s相关资源，我想通过你联系一下他",
                                                            act.contact.name,
                                                            phoneNumber, act.query);
                                                }
                                                else
                                                {
                                                    StringBuilder builder = new StringBuilder();

                                                    // Example: five resources A to E give "A,B,C", and
                                                    // two give "A,B"; no comma follows the third name or
                                                    // the last name.
                                                    for(int i = 0; i < 3 && i < user.resources.size(); i++)
                                                    {
                                                        builder.append(user.resources.get(i).resourceType.name);
                                                        if(i != 2 && i != (user.resources.size() - 1))
                                                            builder.append(",");
                                                    }

                                                    text = String.format("%s, 手机号为%s的朋友拥有%s类资源，我想通过你联系一下他",
                                                            act.contact.name,
                                                            phoneNumber, builder.toString());
                                                }
                                                // The SMS goes to the contact's latest caller
                                                // number when known, else to the first number.
                                                if(TextUtils.isEmpty(act.lastPhone))
                                                    DataUtils.sendSmsWithBody(act, act.contact.phones.get(0), text);
                                                else
                                                    DataUtils.sendSmsWithBody(act, act.lastPhone, text);
                                                dialogs[0].cancel();
                                            }
                                        }});
                            }

                            @Override
                            public void onCancel()
                            {

                            }
                        },true, "提示", "你需要通过\"" + act.contact.name + "\"联系此人,是否联系\"" +
                                act.contact.name + "\"?",
                                "是","否");
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Builds a plain-text card, for example "[姓名]Alice\n[电话]111\n[电话]222" with no trailing
     * newline, and passes it to DataUtils.shareText.
     */
    private void copyContactInfo()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[姓名]");
        builder.append(contact.name);
        builder.append("\n");
        // Every number gets its own "[电话]" line, and only lines before the last get a newline.
        for (int i = 0; i < contact.phones.size(); i++)
        {
                builder.append("[电话]");
                builder.append(contact.phones.get(i));
                if(i != contact.phones.size() - 1)
                    builder.append("\n");
        }
        DataUtils.shareText(this, builder.toString());
    }

    /**
     * Opens the call record screen for all of the contact's numbers.
     */
    private void openCallRecord()
    {
        Intent intent = new Intent(this, CallRecordDetailAct.class);
        // The numbers travel through the DataUtils temp store under "phone", not as an Intent
        // extra, so they must be stored before the activity starts.
        DataUtils.putTempValue("phone", contact.phones);
        startActivity(intent);
    }
}
