/*
 * Shows the contact passed in the intent extra "userInfo" (avatar or a one-character fallback, and
 * a name), then asks the server through searchContacts for chains of contacts related to it.
 * parseContactChain flattens each nested JSON result into one list of ContactEntry, and
 * ContactAdapter draws one row per list. dispatchTouchEvent lets vertical drags slide the whole
 * contentL panel up by at most maxScrollOffset, which a one-time layout listener measures; until
 * then every touch is swallowed. On release the panel snaps to one end with a short animation.
 * Tapping a non-final entry in a row opens a call/message dialog and scrolls the list so the row
 * stays above it.
 */
package com.lorsalix.uslink.view.res;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.android.volley.VolleyError;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.DataUtils.ApiResponse;
import com.lorsalix.uslink.prefs.DataUtils.ContactEntry;
import com.lorsalix.uslink.prefs.DataUtils.UserInfo;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.ImageLoader;
import com.lorsalix.uslink.image.TextBitmap;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.base.BaseActivity;
import com.lorsalix.uslink.view.profile.AccSignInAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ResDetailAct extends BaseActivity {

    /**
     * Share of maxScrollOffset past which a slow release snaps fully up; with an offset of 300, a
     * release at -160 is below -150 and goes to -300.
     */
    private static final float      HALF_SCROLL     = 0.5f;
    /**
     * Pixels per second, since the velocity is computed with units of 1000; negative velocities
     * mean an upward fling.
     */
    private static final int        FLING_VELOCITY  = 2800;

    /**
     * Summed movement since ACTION_DOWN, in pixels, above which the gesture counts as a panel
     * drag.
     */
    private int                     touchSlop;
    /**
     * Raw screen y of the previous event; raw coordinates are used because the panel's own
     * translation would shift view-relative ones.
     */
    private float                   lastRawY;
    /**
     * Sum of absolute deltas, so back-and-forth motion also adds up toward touchSlop.
     */
    private float                   totalScrollDistance;
    /**
     * How far contentL may slide up; stays 0 until the layout listener has measured it.
     */
    private float                   maxScrollOffset;
    /**
     * Offset last applied to contentL, kept between -maxScrollOffset and 0.
     */
    private float                   translationY    = 0f;
    /**
     * Makes sure the cancel event is sent to the content only once per gesture.
     */
    private boolean                 isDragging      = false;
    /**
     * Created on the first ACTION_DOWN and cleared on later ones, so one tracker serves every
     * gesture.
     */
    private VelocityTracker         velocityTracker = null;
    /**
     * Non-null only while a snap animation runs; moves are swallowed and releases ignored during
     * that time.
     */
    private ObjectAnimator          settleAnimator  = null;
    /**
     * Height of contentL as first laid out, before it is enlarged.
     */
    private float                   contentHeight;
    private UserInfo                userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_detail_act);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        userInfo = (UserInfo)getIntent().getSerializableExtra("userInfo");
        // Every later step reads userInfo, so without the extra the screen closes and initViews is
        // skipped.
        if(userInfo == null) {
            finish();
            return;
        }

        initViews();
    }

    private void initViews() {
        TextView title = (TextView)findViewById(R.id.title);
        title.setText("人脉信息");

        ImageView header = (ImageView)findViewById(R.id.header);
        TextView textHeader = (TextView)findViewById(R.id.textHeader);
        // Without a header URL the text view shows the nickname's first character, or a fixed
        // character when the nickname is empty.
        if(TextUtils.isEmpty(userInfo.headerUrl)) {
            header.setVisibility(View.INVISIBLE);
            textHeader.setVisibility(View.VISIBLE);
            textHeader.setText(TextUtils.isEmpty(userInfo.nickname) ? "友" : String.valueOf(userInfo.nickname.charAt(0)));
        }
        else {
            header.setVisibility(View.VISIBLE);
            textHeader.setVisibility(View.GONE);
            ImageLoader.loadImageWithPlaceholder(this, header, DataUtils.buildImageUrl(userInfo.headerUrl));
        }

        TextView name = (TextView)findViewById(R.id.name);
        name.setText(TextUtils.isEmpty(userInfo.nickname) ? "陌生联系人" : userInfo.nickname);

        ApiClient.UserInfo accountInfo = MainApp.getInstance().accountInfo;
        // Without a token the list is hidden and the empty view offers sign-in. The contact
        // search below is still sent.
        if(TextUtils.isEmpty(accountInfo.token)) {
            // Hides both dividers next to the list, as the list itself is hidden in this branch.
            findViewById(R.id.divider2).setVisibility(View.INVISIBLE);
            findViewById(R.id.divider3).setVisibility(View.INVISIBLE);

            View emptyView = findViewById(R.id.empty_view);
            TextView action = (TextView)emptyView.findViewById(R.id.action);
            action.setBackgroundDrawable(ThemeDrawables.createTopCornerDrawable());
            // The empty view's action button opens the sign-in screen.
            action.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ResDetailAct.this, AccSignInAct.class));
                }
            });
            findViewById(R.id.listView).setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
        }

        final ListView listView = (ListView)findViewById(R.id.listView);
        final ContactAdapter adapter = new ContactAdapter(this);
        listView.setAdapter(adapter);

        final ApiClient.UserInfo accInfo = MainApp.getInstance().accountInfo;
        // Sends the account's id and token with the shown contact's localUserId; the callback
        // fills the adapter on success.
        ApiClient.getInstance().searchContacts(this,
            accInfo.userId, accInfo.token, String.valueOf(userInfo.localUserId),
            new ApiClient.SearchParams("", 20), new ResponseCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    ApiResponse response = DataUtils.parseData(json);
                    // Only a successful response changes the screen; other results, parse failures
                    // and network errors leave the list empty.
                    if(response.isSuccess()) {
                        JSONArray data = (JSONArray) response.data;
                        // The tip replaces the list only when userId is -1 and no chains came
                        // back; an empty result for any other userId still takes the branch below
                        // and shows a count of 0.
                        if(userInfo.userId == -1 && data.size() == 0) {
                            findViewById(R.id.divider3).setVisibility(View.INVISIBLE);

                            View emptyView = findViewById(R.id.empty_view);
                            TextView tip = (TextView)emptyView.findViewById(R.id.tip);
                            TextView action = (TextView)emptyView.findViewById(R.id.action);
                            tip.setText("与当前联系人没有任何人脉关系");
                            action.setVisibility(View.GONE);

                            findViewById(R.id.listView).setVisibility(View.INVISIBLE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Each element of data becomes one chain, in server order.
                            List<LinkedList<ContactEntry> > chains = new ArrayList<LinkedList<ContactEntry> >();
                            for (int i = 0; i < data.size(); i++) {
                                LinkedList<ContactEntry> chain = new LinkedList<ContactEntry>();
                                com.alibaba.fastjson.JSONObject contactObj = data.getJSONObject(i);
                                parseContactChain(contactObj, chain);
                                chains.add(chain);
                            }
                            ((TextView) findViewById(R.id.linkDesc)).setText(String.format("%s 条人脉链接", chains.size()));
                            adapter.setChains(chains);
                        }
                    }
                } catch (JSONException ex) {
                    // A malformed response is only logged; the list stays as it was.
                    ex.printStackTrace();
                }
            }

            // Network errors are not shown; the list simply stays empty.
            @Override
            public void onError(VolleyError error) {
            }
        });

        // Measures the slide distance once the views have real screen positions.
        final View divider2 = findViewById(R.id.divider2);
        final View caption = findViewById(R.id.caption);
        final Rect dividerRect = new Rect();
        final Rect captionRect = new Rect();
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because the setLayoutParams calls below start a new layout pass,
                // which would otherwise rerun this and enlarge contentL again each time.
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                divider2.getGlobalVisibleRect(dividerRect);
                caption.getGlobalVisibleRect(captionRect);
                // Distance between divider2's bottom and the caption's top on screen; e.g. 500 -
                // 200 gives a slide of 300.
                maxScrollOffset = dividerRect.bottom - captionRect.top;

                View contentL = findViewById(R.id.contentL);
                contentHeight = contentL.getHeight();

                ViewGroup.LayoutParams params = contentL.getLayoutParams();
                // Enlarges contentL by the slide distance so that when it is moved up fully its
                // bottom still reaches the old bottom; e.g. 1000 becomes 1300.
                params.height = (int)(contentHeight + maxScrollOffset);
                contentL.setLayoutParams(params);

                params = listView.getLayoutParams();
                // Pins the list to the old content height so it doesn't stretch into the added
                // space.
                params.height = (int)(contentHeight);
                listView.setLayoutParams(params);
            }
        });
    }

    // Sends a cancel event to the content so its children drop the gesture once dragging starts.
    private void cancelContentTouch(MotionEvent event) {
        // Synthesized ACTION_CANCEL at the current finger position, sent straight to contentL so
        // pressed or scrolling children stop.
        long now = System.currentTimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
        View view = findViewById(R.id.contentL);
        view.dispatchTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Until the slide distance is measured every touch is consumed and nothing reaches the
        // views; if it measures exactly 0, this stays so.
        if (maxScrollOffset == 0) {
            return true;
        }

        final View contentView = findViewById(R.id.contentL);
        int action = ev.getAction();
        switch (action) {
            // Starts a fresh gesture and then falls through to super, so children still receive
            // the down event.
            case MotionEvent.ACTION_DOWN:
                lastRawY = ev.getRawY();
                totalScrollDistance = 0f;
                isDragging = false;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release during a running snap is passed on unchanged.
                if (settleAnimator != null) {
                    break;
                }

                // Uses the velocity last computed during ACTION_MOVE.
                float yVelocity = velocityTracker.getYVelocity();
                // Only a panel resting between the two ends needs settling; at 0 or
                // -maxScrollOffset nothing is animated.
                if (translationY < 0f && translationY > -maxScrollOffset) {
                    float[] values = new float[2];
                    values[0] = translationY;
                    // A fast fling decides by direction, e.g. -3000 goes fully up; otherwise
                    // position decides through HALF_SCROLL.
                    if (yVelocity < -FLING_VELOCITY) {
                        values[1] = -maxScrollOffset;
                    } else if (yVelocity > FLING_VELOCITY) {
                        values[1] = 0f;
                    } else {
                        if (translationY < -(maxScrollOffset * HALF_SCROLL)) {
                            values[1] = -maxScrollOffset;
                        } else {
                            values[1] = 0f;
                        }
                    }
                    settleAnimator = ObjectAnimator.ofFloat("", "", values);
                    settleAnimator.setDuration(120L);
                    settleAnimator.start();
                    settleAnimator.setInterpolator(new DecelerateInterpolator());
                    // Each frame copies the animated value into translationY and onto contentView,
                    // so the field always matches the panel.
                    settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            translationY = (Float) animation.getAnimatedValue();
                            contentView.setTranslationY(translationY);
                        }
                    });
                    // Clearing settleAnimator on end lets the next gesture move the panel again.
                    settleAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                            super.onAnimationEnd(animation);
                            settleAnimator.cancel();
                            settleAnimator = null;
                        }
                    });

                    // After a real drag the release is consumed so children don't treat it as a
                    // click; a short tap falls through to super.
                    if (totalScrollDistance > touchSlop) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a snap are swallowed so the animation isn't fought.
                if (settleAnimator != null) {
                    return true;
                }

                boolean consume = false;
                // Negative when the finger moves up, which slides the panel up.
                float yOffset = ev.getRawY() - lastRawY;
                totalScrollDistance += Math.abs(yOffset);

                // Past either end the panel is clamped and the event goes to the children, e.g. at
                // -290 with a -20 move and offset 300 it pins at -300 and the list scrolls
                // instead.
                if (translationY + yOffset < -maxScrollOffset || translationY + yOffset > 0) {
                    if (translationY + yOffset > 0) {
                        translationY = 0;
                    } else {
                        translationY = -maxScrollOffset;
                    }
                    consume = super.dispatchTouchEvent(ev);
                } else {
                    // Inside the range the panel follows the finger and the event is kept from the
                    // children.
                    translationY += yOffset;
                    consume = true;

                    if (!isDragging && totalScrollDistance > touchSlop) {
                        isDragging = true;
                        cancelContentTouch(ev);
                    }
                }

                // Updated in both branches so the next delta is measured from this event.
                lastRawY = ev.getRawY();
                contentView.setTranslationY(translationY);
                velocityTracker.addMovement(ev);
                // Units of 1000 give pixels per second, matching FLING_VELOCITY.
                velocityTracker.computeCurrentVelocity(1000);
                return consume;
        }
        // ACTION_DOWN, other actions and releases that aren't consumed above reach the views
        // normally.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Network changes need no handling on this screen.
     */
    @Override
    public void onNetworkChanged() {
    }

    // Flattens the nested "contact" objects into one chain of entries.
    private void parseContactChain(final com.alibaba.fastjson.JSONObject contact, LinkedList<ContactEntry> chain) {
        // Recursive: the outer object is added first and each nested "contact" object follows, so
        // list order matches nesting depth; recursion ends at an object with no "contact".
        ContactEntry entry = new ContactEntry();
        entry.userId        = contact.getInteger("id");
        entry.headerUrl     = contact.getString("header");
        entry.nickname      = contact.getString("nickname");
        // The "phone" field is stored as alias; the row dialog dials and messages it.
        entry.alias         = contact.getString("phone");
        entry.displayName   = contact.getString("contactName");

        chain.add(entry);

        com.alibaba.fastjson.JSONObject next = contact.getJSONObject("contact");
        if (next != null) {
            parseContactChain(next, chain);
        }
    }

    /**
     * Holds the activity through a WeakReference so getView can notice when it is gone.
     */
    private static class ContactAdapter extends BaseAdapter {
        WeakReference<ResDetailAct> activityRef = null;
        LayoutInflater              inflater    = null;
        List<LinkedList<ContactEntry> > chains  = new ArrayList<LinkedList<ContactEntry> >();
        /**
         * Measured from the first dialog's window and reused for later taps.
         */
        int                         dialogHeight = 0;
        /**
         * Screen bottom of the list, cached on the first tap.
         */
        int                         listBottom  = 0;

        public ContactAdapter(ResDetailAct activity) {
            this.activityRef = new WeakReference<ResDetailAct>(activity);
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Replaces the list with the caller's one and redraws every row.
         */
        public void setChains(List<LinkedList<ContactEntry> > chains) {
            this.chains = chains;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return chains.size();
        }

        @Override
        public Object getItem(int position) {
            return getChain(position);
        }

        public LinkedList<ContactEntry> getChain(int position) {
            return chains.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, as rows have no stable key.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ResDetailAct activity = activityRef.get();
            // Once the activity is gone or finishing, an empty row stands in, as the list needs
            // a view for every row it lays out.
            if (activity == null || activity.isDestroyed() || activity.isFinishing())
                return new View(parent.getContext());

            LinearLayout content;
            // The row's content layout is stored as the view tag so recycled rows skip
            // findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.res_detail_item, parent, false);
                content = (LinearLayout)view.findViewById(R.id.content);
                view.setTag(content);
            }
            else {
                content = (LinearLayout)view.getTag();
            }

            // Recycled rows still hold the previous chain's items, so they are cleared before
            // filling.
            content.removeAllViews();
            for (int i = 0; i < getChain(position).size(); i++) {
                View item = inflater.inflate(R.layout.grid_item_src_detail, null, false);

                final ContactEntry contact = getChain(position).get(i);
                ImageView header = (ImageView) item.findViewById(R.id.addHeader);
                // Without a header URL, a 400x400 bitmap of the display name's first character (or
                // a fixed character) is drawn in the primary color.
                if (!TextUtils.isEmpty(contact.headerUrl)) {
                    ImageLoader.loadImage(activity, header, DataUtils.buildImageUrl(contact.headerUrl));
                } else {
                    ImageLoader.loadImage(activity, header,
                        TextBitmap.createTextBitmap(400, 400, TextUtils.isEmpty(contact.displayName) ? "友" : String.valueOf(contact.displayName.charAt(0)), 240, ThemeDrawables.ColorUtil.getPrimaryColor()));
                }

                TextView name = (TextView) item.findViewById(R.id.name);
                View chain = item.findViewById(R.id.chain);
                name.setText(contact.displayName);
                // The connector is hidden after the last entry, as nothing follows it.
                chain.setVisibility(i == getChain(position).size() - 1 ? View.INVISIBLE : View.VISIBLE);

                content.addView(item);

                item.findViewById(R.id.headerName).setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
                // Every entry but the last opens the dialog; the last only shows a toast.
                if(i < getChain(position).size() - 1) {
                    item.findViewById(R.id.headerName).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entries without a phone number get a toast instead of a dialog.
                            if(TextUtils.isEmpty(contact.alias)) {
                                activity.showToast("联系人电话不可见!");
                                return;
                            }
                            // An array lets the listeners below reach the dialog that is created
                            // after them.
                            final Dialog[] dialog = new Dialog[1];
                            dialog[0] = Dialogs.createIosDialog(activity, new String[][]{
                                {contact.displayName + "\t\t电话:\t\t\t\t" + contact.alias, activity.getResources().getString(R.string.router_phone_call), activity.getResources().getString(R.string.router_send_msg)},
                                {activity.getResources().getString(R.string.cancel)}
                            }, new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Item 0 is the name and phone line, so taps on it do nothing;
                                    // 1 dials, 2 opens the SMS composer.
                                    if (position == 0) {
                                        return;
                                    }
                                    if (position == 1) {
                                        DataUtils.dialPhone(activity, contact.alias);
                                    } else if (position == 2) {
                                        DataUtils.openSmsComposer(activity, contact.alias);
                                    }

                                    dialog[0].cancel();
                                }
                            },
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The second group holds only the cancel item.
                                    dialog[0].cancel();
                                }
                            }});

                            // Cancelling the dialog scrolls the list back to its top.
                            dialog[0].setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(android.content.DialogInterface dialog) {
                                    activity.findViewById(R.id.listView).scrollTo(0, 0);
                                }
                            });

                            final Rect rect = new Rect();
                            item.getGlobalVisibleRect(rect);
                            if (listBottom == 0) {
                                Rect temp = new Rect();
                                activity.findViewById(R.id.listView).getGlobalVisibleRect(temp);
                                listBottom = temp.bottom;
                            }

                            // Scroll the list so the tapped item stays visible above the dialog.
                            int toScroll = rect.top + item.getHeight() - listBottom;
                            // toScroll is the item's bottom minus the list's bottom; e.g. bottom
                            // 900, list bottom 1200 and dialog 500 give -300 + 500 = 200 pixels of
                            // scroll; zero or less means no scroll.
                            if (dialogHeight == 0) {
                                final View decorView = dialog[0].getWindow().getDecorView();
                                // The dialog's height is known only after its first layout, so the
                                // scroll waits for it; the dialogHeight check keeps later layouts
                                // from scrolling again.
                                decorView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (dialogHeight != 0) {
                                            return;
                                        }

                                        dialogHeight = decorView.getHeight();
                                        if (dialogHeight + toScroll > 0) {
                                            activity.findViewById(R.id.listView).scrollBy(0, dialogHeight + toScroll);
                                        }
                                    }
                                });
                            } else {
                                // Later taps use the cached height and scroll at once.
                                if (dialogHeight + toScroll > 0) {
                                    activity.findViewById(R.id.listView).scrollBy(0, dialogHeight + toScroll);
                                }
                            }
                        }
                    });
                }
                else {
                    // The last entry shows a toast instead of a dialog.
                    item.findViewById(R.id.headerName).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showToast("需要通过上级联系人");
                        }
                    });
                }
            }

            return view;
        }
    }
}
