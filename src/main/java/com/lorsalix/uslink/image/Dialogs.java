/*
 * Builds and shows the app's themed dialogs: a permission prompt, a two-button confirm dialog, a
 * one-button notice, a phone-number picker and a bottom-anchored grouped list, plus a tap-debounce
 * check and a reflective fling stopper for list views. Each show method keeps its dialog in a
 * static slot and cancels whatever that slot held before building a new one. The permission prompt
 * and the phone picker share one slot, so opening either dismisses the other. Every show method
 * and createIosDialog builds under the shared LOCK, and button callbacks run only after the dialog
 * has been cancelled. createIosDialog instead returns its dialog to the caller and keeps no
 * reference to it.
 */
package com.lorsalix.uslink.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.view.contact.ContactItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Dialogs
{
    /**
     * Slot shared by showPermissionDialog and showPhonePickDialog; whichever ran last owns it, and
     * the earlier dialog is cancelled when it is replaced.
     */
    private static Dialog permissionDialog;
    /**
     * Current dialog from showNormalDialog, replaced after cancelling on each call; its button
     * listeners read this field at click time to dismiss it.
     */
    private static Dialog normalDialog;
    private static Dialog singleDialog;

    /**
     * Time in ms of the last click isFastDoubleClick let through; it starts at 0, so the first
     * check always passes.
     */
    private static long lastClickTime;
    /**
     * Monitor held while any dialog is built and shown, so two threads cannot interleave the
     * cancel-and-replace of a slot.
     */
    private static final Object LOCK = "Lock";

    /**
     * 显示权限弹出窗口
     *
     * @param activity
     * @param callback
     */
    public static void showPermissionDialog(final Activity activity, final ConfirmCallback callback)
    {
        synchronized (LOCK)
        {
            // A previous permission or phone-pick dialog is cancelled first, so at most one dialog
            // sits in this slot.
            if (permissionDialog != null)
            {
                permissionDialog.cancel();
                permissionDialog = null;
            }
            permissionDialog = new ViewUtils.SafeDialog(activity, R.style.NormalDialog);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View content = inflater.inflate(R.layout.dialog_permission_access, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                    switch (view.getId())
                    {
                        case R.id.cancel:
                            // The dialog is cancelled before the callback runs, so a dialog opened
                            // from inside the callback is not the one cancelled here. callback is
                            // not null-checked here and must be supplied.
                            permissionDialog.cancel();
                            callback.onCancel();
                            break;
                        case R.id.confirm:
                            permissionDialog.cancel();
                            callback.onConfirm();
                            break;
                    }
                }
            };
            TextView confirm = (TextView) content.findViewById(R.id.confirm);
            TextView cancel = (TextView) content.findViewById(R.id.cancel);
            confirm.setTextColor(ThemeDrawables.createThemeColorStateList());
            cancel.setTextColor(ThemeDrawables.createThemeColorStateList());
            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);

            // Both buttons get state backgrounds with corner radius 0, so only pressed and normal
            // states differ, not shape.
            confirm.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.fullCorners(0)));
            cancel.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.fullCorners(0)));
            content.setBackgroundDrawable(ThemeDrawables.createThemeDrawable(false, false, 0, 10));
            permissionDialog.setContentView(content, params);
            // With outside touches ignored here and the back key swallowed below, the user can
            // only close this dialog through its two buttons.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Returning true on the back key's release consumes it before the dialog's own
                    // back handling, which acts on the release; the press returns false and passes
                    // through.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        return true;
                    }
                    return false;
                }
            });
            permissionDialog.show();
        }
    }

    /**
     * 显示通用弹出窗口
     *
     * @param activity
     * @param callback
     * @param cancelOutSideable 是否可以点击外部自动取消
     * @param title             标题
     * @param tag               显示的提示语
     * @param confirmText       确定按钮文字
     * @param cancelText        取消按钮文字
     */
    public static void showNormalDialog(final Activity activity, final ConfirmCallback callback,
                                        boolean cancelOutSideable, String title, String tag,
                                        String confirmText, String cancelText)
    {
        synchronized (LOCK)
        {
            if (normalDialog != null)
            {
                normalDialog.cancel();
                normalDialog = null;
            }
            normalDialog = new ViewUtils.SafeDialog(activity, R.style.NormalDialog);
            View content = LayoutInflater.from(activity).inflate(R.layout.dialog_normal, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            TextView titleText = (TextView) content.findViewById(R.id.title);
            titleText.setText(title);

            TextView tagText = (TextView) content.findViewById(R.id.tag);
            tagText.setText(tag);

            // One state list colours the title and confirm text; the cancel text keeps the colour
            // its layout gives it.
            ColorStateList csl = ThemeDrawables.createThemeStateColorList(false);
            titleText.setTextColor(csl);
            TextView confirm = (TextView) content.findViewById(R.id.confirm);
            confirm.setText(confirmText);
            confirm.setTextColor(csl);
            TextView cancel = (TextView) content.findViewById(R.id.cancel);
            cancel.setText(cancelText);
            // Of the eight radii, cancel sets only the first four to 10 and confirm only the last
            // four, so the two buttons round complementary corners.
            cancel.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(new float[]{10, 10, 10, 10, 0, 0, 0, 0}));
            confirm.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(new float[]{0, 0, 0, 0, 10, 10, 10, 10}));
            confirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    normalDialog.cancel();
                    // callback may be null here; the dialog still closes.
                    if (callback != null)
                    {
                        callback.onConfirm();
                    }

                }
            });

            cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    normalDialog.cancel();
                    if (callback != null)
                    {
                        callback.onCancel();
                    }
                }
            });
            content.setBackgroundDrawable(ThemeDrawables.createThemeDrawable(false, false, 0, 10));
            normalDialog.setContentView(content, params);
            // When outside cancelling is allowed nothing is set, so touch-outside and back-key
            // behaviour come from the dialog's defaults and style.
            if (!cancelOutSideable)
            {
                normalDialog.setCanceledOnTouchOutside(false);
                normalDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                        {
                            return true;
                        }
                        return false;
                    }
                });
            }
            normalDialog.show();
        }
    }

    /**
     * 显示单行弹出框
     *
     * @param activity
     * @param callback
     * @param title
     * @param confirm
     */
    public static void showSingleDialog(final Activity activity, final ConfirmCallback callback, String title, String confirm)
    {
        synchronized (LOCK)
        {
            if (singleDialog != null)
            {
                singleDialog.cancel();
                singleDialog = null;
            }
            singleDialog = new ViewUtils.SafeDialog(activity, R.style.NormalDialog);
            View content = LayoutInflater.from(activity).inflate(R.layout.dialog_single_center_action, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            TextView titleText = (TextView) content.findViewById(R.id.title);
            // A null title leaves whatever text the layout gives the title view.
            if (title != null)
            {
                titleText.setText(title);
            }
            ColorStateList csl = ThemeDrawables.createThemeStateColorList(false);
            titleText.setTextColor(csl);

            TextView commit = (TextView) content.findViewById(R.id.commit);
            commit.setText(confirm);
            commit.setTextColor(csl);
            titleText.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(new float[]{10, 10, 10, 10, 0, 0, 0, 0}));
            // The title carries a state background, but consuming every touch keeps it from ever
            // entering the pressed state or taking clicks.
            titleText.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    return true;
                }
            });
            commit.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(new float[]{0, 0, 0, 0, 10, 10, 10, 10}));
            commit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    singleDialog.cancel();
                    if (callback != null)
                    {
                        callback.onConfirm();
                    }
                }
            });
            content.setBackgroundDrawable(ThemeDrawables.createThemeDrawable(false, false, 0, 10));
            singleDialog.setContentView(content, params);
            // Outside touches and the back key are both blocked, so the single button is the only
            // way out for the user.
            singleDialog.setCanceledOnTouchOutside(false);
            singleDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        return true;
                    }
                    return false;
                }
            });
            singleDialog.show();
        }
    }

    /**
     * 创建IOS风格dialog
     *
     * @param activity
     * @param itemTextRes       itemTextRes.length 表示区域个数，每个区域items的个数为itemTextRes[index].length
     * @param itemClickListener itemClickListener.length 必须和itemTextRes.length 一致，否则会打印异常
     * @return
     */
    public static Dialog createIosDialog(final Activity activity, int[][] itemTextRes,
                                         final AdapterView.OnItemClickListener[] itemClickListener)
    {
        // Resolves each resource id to its string while keeping the same group and row shape; for
        // example {{a, b}, {c}} becomes two groups, of two strings and one string.
        final String[][] items = new String[itemTextRes.length][];
        for (int i = 0; i < itemTextRes.length; i++)
        {
            String[] item = new String[itemTextRes[i].length];
            for (int j = 0; j < item.length; j++)
            {
                item[j] = activity.getResources().getString(itemTextRes[i][j]);
            }
            items[i] = item;
        }
        return createIosDialog(activity, items, itemClickListener);
    }

    /**
     * 创建IOS风格dialog
     *
     * @param activity
     * @param items             items.length 表示区域个数，每个区域items的个数为items[index].length
     * @param itemClickListener itemClickListener.length 必须和items.length 一致，否则会打印异常
     * @return
     */
    public static Dialog createIosDialog(final Activity activity, final String[][] items,
                                         final AdapterView.OnItemClickListener[] itemClickListener)
    {
        // A mismatch is only logged and building goes on. Each group later reads itemClickListener
        // by its index, so there must be at least as many listeners as groups, and extra ones are
        // never used.
        if (items.length != itemClickListener.length)
        {
            try
            {
                throw new Exception("items group don't match itemClickListeners group!");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        synchronized (LOCK)
        {
            // Unlike the show methods, this dialog is not kept in a static slot; the caller holds
            // the returned dialog and dismisses it.
            final Dialog dialog = new ViewUtils.SafeDialog(activity, R.style.NormalDialog);
            View content = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_style, null);
            LinearLayout container = (LinearLayout) content.findViewById(R.id.bindLayout);
            for (int index = 0; index < items.length; index++)
            {
                // An 8dp blank view separates consecutive groups; none goes before the first.
                if (index != 0)
                {
                    View divider = new View(activity);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            ViewUtils.dpToPx(activity, 8)));
                    container.addView(divider);
                }
                ListView listView = new ListView(activity);
                listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                listView.setBackgroundDrawable(null);
                listView.setSelector(android.R.color.transparent);
                int color = ThemeDrawables.ColorUtil.getPrimaryColor();
                listView.setDivider(new ColorDrawable(color));
                listView.setDividerHeight(ViewUtils.dpToPx(activity, 0.3f));
                // Each adapter captures its own group index, so it reads only that group's row of
                // items.
                final int fIndex = index;
                listView.setAdapter(new BaseAdapter()
                {
                    WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

                    @Override
                    public Object getItem(int position)
                    {
                        return getItemText(position);
                    }

                    @Override
                    public int getCount()
                    {
                        return items[fIndex].length;
                    }

                    public String getItemText(int position)
                    {
                        return items[fIndex][position];
                    }

                    @Override
                    public long getItemId(int position)
                    {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        Activity activity = activityWeakReference.get();
                        // Rows are not built once the activity is gone or going; an empty view
                        // stands in, as the list cannot take a null row.
                        if (activity == null || activity.isDestroyed() || activity.isFinishing())
                        {
                            return new View(parent.getContext());
                        }
                        TextView text;
                        // New rows inflate the item layout and stash its TextView as the tag;
                        // recycled rows read it back, so only the text and background change per
                        // position.
                        if (convertView == null)
                        {
                            convertView = LayoutInflater.from(activity).inflate(R.layout.dialog_item, null);
                            text = (TextView) convertView.findViewById(R.id.text1);
                            text.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, ViewUtils.dpToPx(activity, 52)));
                            text.setTextColor(ThemeDrawables.ColorUtil.getPrimaryColor());
                            convertView.setTag(text);
                        } else
                        {
                            text = (TextView) convertView.getTag();
                        }
                        text.setText(getItemText(position));
                        // The background depends on the row's place in its group: a lone row
                        // rounds all corners at 40, the first row rounds the top, the last rounds
                        // the bottom, and inner rows stay square. With four rows, position 0 gets
                        // top corners, 3 bottom corners, and 1 and 2 square ones.
                        if (getCount() < 2)
                        {
                            text.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.uniformCorners(40)));
                        } else if (getCount() == 2)
                        {
                            if (position == 0)
                            {
                                text.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.topCorners(40)));
                            } else
                            {
                                text.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.bottomCorners(40)));
                            }
                        } else if (getCount() > 2)
                        {
                            if (position == 0)
                            {
                                text.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.topCorners(40)));
                            } else if (position == getCount() - 1)
                            {
                                text.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.bottomCorners(40)));
                            } else
                            {
                                text.setBackgroundDrawable(ThemeDrawables.createThemeStateDrawable(ThemeDrawables.fullCorners(0)));
                            }
                        }
                        return convertView;
                    }
                });
                // Group index picks the listener, so the position a listener receives counts rows
                // within its own group only.
                listView.setOnItemClickListener(itemClickListener[index]);
                container.addView(listView);
            }
            dialog.setContentView(content);
            // Unlike the other dialogs here, tapping outside dismisses this one.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // Bottom styling is applied after show(); it does nothing if the dialog has no window.
            applyBottomStyle(dialog);
            return dialog;
        }
    }

    /**
     * Shows a contact's phone numbers as radio buttons for picking one. It takes a plain Context
     * and reuses the permissionDialog slot, so this picker and the permission prompt cancel each
     * other.
     */
    public static void showPhonePickDialog(Context context, final ContactItem item, final PhonePickCallback callback)
    {
        synchronized (LOCK)
        {
            if (permissionDialog != null)
            {
                permissionDialog.cancel();
                permissionDialog = null;
            }
            permissionDialog = new ViewUtils.SafeDialog(context, R.style.NormalDialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View content = inflater.inflate(R.layout.dialog_phone_pick, null);
            // Width is MATCH_PARENT here, whereas the other dialogs wrap their content.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

            ((TextView) content.findViewById(R.id.name)).setText(item.getName());

            RadioGroup radioGrp = (RadioGroup) content.findViewById(R.id.radioGrp);

            // Maps each button's generated id back to its number, so the change listener can tell
            // which number was chosen.
            final Map<Integer, String> idToItem = new TreeMap<>();
            for (String phone : item.getSource().phones)
            {
                AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(MATCH_PARENT, ViewUtils.dpToPx(context, 64)));
                // Ids come from the hashCode of a random UUID, one per button, rather than from
                // resources.
                int randomId = UUID.randomUUID().hashCode();
                radioButton.setId(randomId);
                radioButton.setText(phone);
                idToItem.put(randomId, phone);
                // item.getSelectedPhone() must be non-null, since compareTo would throw on null. The
                // number equal to it starts checked.
                if (phone.compareTo(item.getSelectedPhone()) == 0)
                {
                    radioButton.setChecked(true);
                }
                radioButton.setGravity(Gravity.CENTER_VERTICAL);
                radioGrp.addView(radioButton);
            }

            // Attached only after the buttons are added, so pre-checking the selected number fires
            // no callback. Afterwards the first change cancels the dialog and reports the new
            // number; tapping the already checked number changes nothing and so reports nothing.
            radioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGrp, int checkedId)
                {
                    String phoneStr = idToItem.get(checkedId);
                    permissionDialog.cancel();
                    callback.onPicked(phoneStr);
                }
            });

            // No outside-touch or back-key handling is set, so the dialog's defaults decide how
            // else it closes.
            permissionDialog.setContentView(content, params);
            permissionDialog.show();
        }
    }

    /**
     * Turns a dialog into a full-width sheet pinned to the bottom of the screen, with the
     * dialogWindowAnim enter and exit animations.
     */
    public static void applyBottomStyle(Dialog dialog)
    {
        Window window = dialog.getWindow();
        if (window != null)
        {
            //设定显示的View在屏幕的底部
            window.setGravity(Gravity.BOTTOM);
            //设定显示View,进入和退出的动画
            window.setWindowAnimations(R.style.dialogWindowAnim);
            // Clearing the decor view's padding lets the full-width content reach the screen
            // edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            //获得显示的View的布局参数
            WindowManager.LayoutParams params = window.getAttributes();
            //设置横向全屏
            params.width = MATCH_PARENT;
            //设置高度为内容的高度
            params.height = WRAP_CONTENT;
            // Writing the attributes back is what applies the new width and height to the window.
            window.setAttributes(params);
        }
    }


    /**
     * 检测是否双击快速触发
     *
     * @return
     */
    public static boolean isFastDoubleClick()
    {
        // Returns true, leaving lastClickTime unchanged, for a call within 400 ms of the last
        // accepted one. With an accepted tap at 1000 ms, a call at 1300 returns true, while one at
        // 1450 (elapsed 450) returns false and becomes the new reference. An elapsed time of zero
        // or less, as when the clock steps back, counts as a new tap.
        long time = System.currentTimeMillis();
        long elapsed = time - lastClickTime;
        if (0 < elapsed && elapsed < 400)
        {
            return true;
        }
        lastClickTime = time;
        return false;
    }


    public interface IndexCallback
    {
        void onIndex(int index);
    }

    /**
     * Receives the number whose radio button was checked, after the picker has been cancelled.
     */
    public interface PhonePickCallback
    {
        void onPicked(String tag);
    }

    /**
     * Both methods run only after the dialog is cancelled; the permission dialog requires a
     * non-null callback, while the normal and single dialogs skip a null one.
     */
    public interface ConfirmCallback
    {
        void onConfirm();

        void onCancel();
    }

    public interface SimpleCallback
    {
        void onDone();
    }

    /**
     * Stops a ListView's fling by reaching AbsListView's private mFlingRunnable field and calling
     * its endFling method through reflection.
     */
    public static class ListViewFlingHelper
    {
        private static Field flingRunnableField;
        private static Method endFlingMethod;

        /**
         * The lookup runs once, when the class loads. Any failure, such as a platform lacking that
         * field or method, leaves endFlingMethod null and turns stopFling into a no-op.
         */
        static
        {
            try
            {
                flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
                flingRunnableField.setAccessible(true);
                endFlingMethod = flingRunnableField.getType().getDeclaredMethod("endFling");
                endFlingMethod.setAccessible(true);
            } catch (Exception e)
            {
                endFlingMethod = null;
            }
        }

        public static void stopFling(ListView lv)
        {
            if (endFlingMethod != null)
            {
                try
                {
                    // If no fling runnable exists yet, the field is null and the invoke throws;
                    // that and any other reflection failure are swallowed, so the call is simply
                    // skipped.
                    Object fling = flingRunnableField.get(lv);
                    endFlingMethod.invoke(fling);
                } catch (Exception ignored)
                {
                }
            }
        }
    }
}
