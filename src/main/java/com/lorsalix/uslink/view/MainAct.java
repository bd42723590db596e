/*
 * Main screen: a two-tab pager with call history and contacts, plus a toolbar search box that
 * swaps the pager for a search overlay. Focusing the box enters search, showing the history
 * fragment when the text is empty and the result fragment otherwise. A single TextWatcher, tracked
 * in textWatchers, reruns switchSearchMode and the search on every edit. The back arrow and the
 * system back key both undo this in the same order: hide the buttons, return to SearchMode.OFF,
 * detach the watchers, then clear and unfocus the box. Contact-fragment callbacks open the sign-in
 * or user-detail screens, and an OK result from either refreshes the user info.
 */
package com.lorsalix.uslink.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.api.UpdateManager;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.adapter.TabPagerAdapter;
import com.lorsalix.uslink.view.base.BaseActivity;
import com.lorsalix.uslink.view.fragment.ContactFragment;
import com.lorsalix.uslink.view.fragment.HistoryFragment;
import com.lorsalix.uslink.view.fragment.SearchHistoryFragment;
import com.lorsalix.uslink.view.fragment.SearchResultFragment;
import com.lorsalix.uslink.view.profile.AccSignInAct;
import com.lorsalix.uslink.view.profile.UserDetailAct;

import java.util.ArrayList;
import java.util.List;

public class MainAct extends BaseActivity {
    /**
     * Request codes for the two screens opened from the contacts tab; onActivityResult handles
     * both the same way.
     */
    private final static int REQUEST_SIGN_IN = 100;
    private final static int REQUEST_USER_DETAIL = 101;
    HistoryFragment callRecordFragment;
    ContactFragment contactsFragment;
    private EditText searchInput;
    private View searchLayout, forwardSearchButton;
    private ImageView deleteButton, searchButton;
    private View backButton, toolbar;
    private SearchResultFragment searchResultFragment;
    private SearchHistoryFragment searchHistoryFragment;
    private ViewPager viewPager;
    MainApp mainApp;

    /**
     * 搜索模式 1.搜索结果 2.搜索历史 3.无搜索
     */
    public enum SearchMode {
        RESULT, HISTORY, OFF
    }


    /**
     * Watchers currently attached to searchInput, kept so they can all be detached;
     * switchSearchMode clears the list before adding one, so it holds at most one.
     */
    private List<TextWatcher> textWatchers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setExitTips(R.string.main_msg_exitTips);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        UpdateManager.checkUpdate(this, true);
        setKeyboardListening(true);
        mainApp = MainApp.getInstance();
        // Set on every creation of this screen, whatever the stored value was before.
        mainApp.getPreferences().setBoolean("APP_EVER_USED", true);
        initViews();
    }

    private void initViews() {
        // Contacts are loaded only if the entry map or the phone index has not been built yet.
        if (MainApp.getInstance().entryMap == null || MainApp.getInstance().phoneIndex == null) {
            DataUtils.loadContacts(this);
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagertab);
        pagerTabStrip.setBackgroundColor(Color.TRANSPARENT);
        pagerTabStrip.setTextColor(ThemeDrawables.ColorUtil.getPrimaryColor());//text color of pager title
        pagerTabStrip.setTabIndicatorColor(ThemeDrawables.ColorUtil.getPrimaryColor()); // color of indicator line
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        List<String> titles = new ArrayList<>();
        titles.add("通话记录");
        titles.add("联系人");
        // Fragments and titles are matched by position, so index 0 is call history and index 1 is
        // contacts.
        List<Fragment> fragments = new ArrayList<>();
        callRecordFragment = new HistoryFragment();
        contactsFragment = new ContactFragment();
        contactsFragment.setListener(new ContactFragment.Listener() {
            @Override
            public void onLoginClick() {
                Intent intent = new Intent(MainAct.this, AccSignInAct.class);
                startActivityForResult(intent, REQUEST_SIGN_IN);

            }

            @Override
            public void onAccountClick() {
                Intent intent = new Intent(MainAct.this, UserDetailAct.class);
                // The UI type travels through DataUtils' temporary store rather than the intent,
                // and it is stored before the activity is started.
                DataUtils.putTempValue(UserDetailAct.EXTRA_UI_TYPE, UserDetailAct.UiType.SELF);
                startActivityForResult(intent, REQUEST_USER_DETAIL);

            }
        });

        fragments.add(callRecordFragment);
        fragments.add(contactsFragment);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // Opens on the contacts tab.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 1 to match the tab selected just above.
            int currentPage = 1;

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        backButton = findViewById(R.id.back);
        toolbar = findViewById(R.id.tbar);
        searchButton = (ImageView) findViewById(R.id.tbar_search);
        deleteButton = (ImageView) findViewById(R.id.tbar_delete);

        searchInput = (EditText) findViewById(R.id.tbar_txt);
        searchLayout = findViewById(R.id.searchL);
        forwardSearchButton = findViewById(R.id.forwardSearch);

        backButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                backButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Hides the back button only after the toolbar's first layout pass, so the button still
        // takes part in that pass; the listener removes itself so this runs once.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                backButton.setVisibility(View.GONE);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the attached watcher, if there is one, which switches
                // the overlay back to history.
                searchInput.setText("");
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // keyboardVisible is inherited from BaseActivity.
                if (keyboardVisible) {
                    hideKeyboard();
                }
                setBackVisible(false);
                setDeleteVisible(false);
                setForwardSearchVisible(false);
                setSearchVisible(true);
                switchSearchMode(SearchMode.OFF);
                // Watchers are removed before the text is cleared; otherwise setText("") would
                // fire afterTextChanged and switch straight back to HISTORY, reopening the
                // overlay.
                removeTextWatchers();
                searchInput.setText("");
                // Focus leaves the box, so the next tap on it opens the search again.
                searchInput.clearFocus();
                setExitTips(R.string.main_msg_exitTips);
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    /**输入框为空显示搜索历史，否则显示结果：**/
                    if (TextUtils.isEmpty(searchInput.getText()))
                        switchSearchMode(SearchMode.HISTORY);
                    else
                        switchSearchMode(SearchMode.RESULT);
                    // The back arrow shows while search is open, and its visibility is what the
                    // focus-loss branch below tests.
                    setBackVisible(true);
                    if (!TextUtils.isEmpty(searchInput.getText())) {  //如果输入框为空，右侧不显示删除和查询按钮,否则显示
                        setDeleteVisible(true);
                        setForwardSearchVisible(true);
                    }
                    showKeyboard();
                } else {
                    // Exit tips are restored only when focus leaves the box while search is
                    // already closed, that is, while the back arrow is hidden.
                    if (backButton.getVisibility() != View.VISIBLE)
                        setExitTips(R.string.main_msg_exitTips);
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for empty text leaves the editor action to its default handling;
                // otherwise the search runs and the action is consumed.
                if (TextUtils.isEmpty(v.getText())) {
                    return false;
                }
                searchResultFragment.search(v.getText().toString(), true);
                return true;
            }
        });
        forwardSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(searchInput.getText())) {
                    searchResultFragment.search(searchInput.getText().toString(), true);
                }

            }
        });
        // Created last, which works because they are only used from the listeners above, and those
        // run on user events after onCreate has finished.
        searchResultFragment = new SearchResultFragment();
        searchHistoryFragment = new SearchHistoryFragment();
        searchHistoryFragment.setListener(new SearchHistoryFragment.Listener() {
            @Override
            public void onItemSelected(String keyword) {
                // Setting the text fires the attached watcher, which moves to RESULT and runs the
                // search; the cursor is then placed at the end of the keyword.
                searchInput.setText(keyword);
                searchInput.setSelection(keyword.length());
            }
        });
    }

    @Override
    public void onNetworkChanged() {
        // A negative type from getNetworkType skips the refresh; any other type reloads the user
        // info in the contacts tab.
        if (getNetworkType() < 0) {
            return;
        }
        if (contactsFragment != null) {
            contactsFragment.refreshUserInfo();
        }
    }

    private void removeTextWatchers() {
        // Detaches every recorded watcher and then empties the list, so the list mirrors what is
        // attached to the box.
        for (TextWatcher tw : textWatchers) {
            searchInput.removeTextChangedListener(tw);
        }
        textWatchers.clear();
    }

    /**
     * 按搜索模式切换显示的内容
     *
     * @param mode 搜索模式
     */
    private void switchSearchMode(SearchMode mode) {
        // HISTORY and RESULT both show the overlay over an invisible pager and place one fragment
        // in searchContentL in a single transaction; OFF only switches the visibilities back and
        // leaves the last fragment in the container.
        if (mode == SearchMode.HISTORY || mode == SearchMode.RESULT) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            searchLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            /**搜索历史**/
            if (mode == SearchMode.HISTORY) {
                // The watcher reruns switchSearchMode on each edit, so the mode follows the text:
                // empty text goes to HISTORY, which installs a fresh watcher, and anything else
                // goes to RESULT. The search then runs with false on the new text.
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence it, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence it, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable it) {
                        boolean empty = TextUtils.isEmpty(it);
                        if (TextUtils.isEmpty(searchInput.getText())) {
                            switchSearchMode(SearchMode.HISTORY);
                        } else {
                            switchSearchMode(SearchMode.RESULT);
                        }
                        // The search icon shows only for empty text, while the delete and forward
                        // buttons show only for non-empty text.
                        setSearchVisible(empty);
                        setDeleteVisible(!empty);
                        setForwardSearchVisible(!empty);

                        searchResultFragment.search(it.toString(), false);
                    }

                };
                // HISTORY can be entered many times, from focus and from each edit that empties
                // the box, so old watchers are removed first to keep exactly one attached.
                removeTextWatchers();
                textWatchers.add(textWatcher);
                searchInput.addTextChangedListener(textWatcher);

                ft.replace(R.id.searchContentL, searchHistoryFragment);
                searchHistoryFragment.refreshList();
            } else {
                ft.replace(R.id.searchContentL, searchResultFragment);
                searchResultFragment.search(searchInput.getText().toString(), false);
            }
            ft.commit();
        } else if (mode == SearchMode.OFF) {
            searchLayout.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside search, back goes to the common exit handling; in search it resets the search
        // state. While the keyboard is visible it does nothing.
        if (searchLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else if (!keyboardVisible) {
            // Same reset sequence as the back arrow, including detaching the watchers before
            // clearing the text so that the clear does not reopen history.
            setBackVisible(false);
            setSearchVisible(true);
            switchSearchMode(SearchMode.OFF);
            setForwardSearchVisible(false);
            setDeleteVisible(false);
            removeTextWatchers();
            searchInput.setText("");
            searchInput.clearFocus();
            setExitTips(R.string.main_msg_exitTips);
        }
    }

    /**
     * 设置左侧按钮
     *
     * @param visible true显示，否则隐藏
     */
    private void setBackVisible(boolean visible) {
        // Only GONE and VISIBLE are toggled, and a button that is INVISIBLE is left as it is; the
        // other three setters follow the same rule.
        if (visible && backButton.getVisibility() == View.GONE) {
            backButton.setVisibility(View.VISIBLE);
        } else if (!visible && backButton.getVisibility() == View.VISIBLE) {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置搜索按钮
     *
     * @param visible true显示，否则隐藏
     */
    private void setSearchVisible(boolean visible) {
        if (visible && searchButton.getVisibility() == View.GONE) {
            searchButton.setVisibility(View.VISIBLE);
        } else if (!visible && searchButton.getVisibility() == View.VISIBLE) {
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置清除按钮
     *
     * @param visible true显示，否则隐藏
     */
    private void setDeleteVisible(boolean visible) {
        if (visible && deleteButton.getVisibility() == View.GONE) {
            deleteButton.setVisibility(View.VISIBLE);
        } else if (!visible && deleteButton.getVisibility() == View.VISIBLE) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置前进按钮
     *
     * @param visible true显示，否则隐藏
     */
    private void setForwardSearchVisible(boolean visible) {
        if (visible && forwardSearchButton.getVisibility() == View.GONE) {
            forwardSearchButton.setVisibility(View.VISIBLE);
        } else if (!visible && forwardSearchButton.getVisibility() == View.VISIBLE) {
            forwardSearchButton.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; an OK from either sign-in or the user detail
        // screen refreshes the contacts tab's user info.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SIGN_IN:
            case REQUEST_USER_DETAIL:
                if (contactsFragment != null) {
                    contactsFragment.refreshUserInfo();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
