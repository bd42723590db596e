/*
 * Shows and edits the signed-in account's profile: nickname, avatar, a password row and logout.
 * Every method reads and writes the shared MainApp.getInstance().accountInfo object, and
 * successful changes are also saved to the app preferences. A text watcher keeps nicknameEdited
 * current, and refreshSaveButton uses that flag to make the bottom button either save the nickname
 * or log out. A new avatar comes from the PhotoAct pick or capture flow and goes to uploadHeader,
 * which uploads the file to OSS on a worker thread, reports the resulting address to the server,
 * then reloads the image and tints the caption from its colours. Back press returns RESULT_OK with
 * an isInfoChanged extra, and logout finishes the screen with a different result code.
 */
package com.lorsalix.uslink.view.profile;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.api.OssClient;
import com.lorsalix.uslink.ui2.Logger;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.FileUtils;
import com.lorsalix.uslink.image.ImageLoader;
import com.lorsalix.uslink.image.ImageUtils;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.view.base.PhotoAct;

import java.io.File;
import java.io.IOException;

/**
 * 用户信息详细界面
 */
public class ProfileEditAct extends PhotoAct implements PhotoAct.PhotoCallback {
    /**
     * Request code for the password screen; onActivityResult does not read it and forwards only
     * RESULT_OK results to PhotoAct, whatever the code.
     */
    private static final int REQUEST_CHANGE_PASSWORD = 0xc9;

    /**
     * Put on the bottom button by refreshSaveButton while the nickname is unchanged; it opens a
     * two-row dialog whose first row logs out and whose second row only closes the dialog.
     */
    private View.OnClickListener logoutListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One-element array so the item listeners, which are built before createIosDialog
            // returns, can still reach the dialog and cancel it after it has been assigned.
            final Dialog dlgs[] = new Dialog[1];
            dlgs[0] = Dialogs.createIosDialog(ProfileEditAct.this, new String[][]{
                    {"退出登录"},
                    {getResources().getString(R.string.cancel)}
            }, new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // logout finishes the activity; the dialog is cancelled afterwards so it is
                    // not left showing over a finished screen.
                    logout();
                    dlgs[0].cancel();
                }
            },
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            dlgs[0].cancel();
                        }
                    }});
        }
    };
    //仅仅修改昵称，其他项不允许修改直接保存
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // refreshSaveButton installs this listener only while nicknameEdited is true, but the
            // check also stops a click from sending an unchanged nickname.
            if (nicknameEdited) {
                EditText nicknameEt = (EditText) findViewById(R.id.nickname);
                String nick = nicknameEt.getText().toString();
                updateNickname(nick);
            }
        }
    };

    /**
     * infoChanged turns true after any successful nickname or avatar update, is never reset here,
     * and is reported back in onBackPressed; nicknameEdited is true while the edit box differs
     * from the stored nickname.
     */
    private boolean infoChanged = false;
    private boolean nicknameEdited = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit_act);
        setKeyboardListening(true);

        initViews();
    }

    private void initViews() {
        int statusBarHeight = ViewUtils.getStatusBarHeight();
        // Moves the caption bar and the add-avatar icon down by the status bar height, e.g. 24 px,
        // so both sit below the status bar.
        findViewById(R.id.caption).setTranslationY(statusBarHeight);
        findViewById(R.id.addHeader).setTranslationY(statusBarHeight);

        //拦截点击事件
        findViewById(R.id.caption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        TextView title = (TextView)findViewById(R.id.title);
        TextView nicknameView = (TextView)findViewById(R.id.nickname);
        TextView phoneView = (TextView)findViewById(R.id.phone);
        TextView saveOrOut = (TextView)findViewById(R.id.saveOrSignOut);
        title.setText("我的账号");
        String phone = MainApp.getInstance().accountInfo.phone;
        if (!TextUtils.isEmpty(phone)) {
            // The phone appears only as a hint, so the field's text stays empty; with no stored
            // phone the layout's own hint remains.
            phoneView.setHint(phone);
        }
        nicknameView.setText(MainApp.getInstance().accountInfo.nickname);
        nicknameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String nickname = MainApp.getInstance().accountInfo.nickname;
                // Compares the box with the stored nickname, treating null as "": stored "Ann" and
                // typed "Anna" give true, and deleting back to "Ann" gives false, so the button
                // turns back into logout.
                nicknameEdited = ((nickname == null ? "" : nickname).compareTo(editable.toString()) != 0);
                refreshSaveButton();
            }
        });

        final ImageView headerBigImage = (ImageView)findViewById(R.id.headerBigImg);
        final View headerL = findViewById(R.id.headerL);
        final View pswRow = findViewById(R.id.pswRow);

        final ImageView headerAdd = (ImageView)findViewById(R.id.addHeader);
        final ImageView header = (ImageView)findViewById(R.id.header);

        final ApiClient.UserInfo userInfo = MainApp.getInstance().accountInfo;

        // With no stored avatar, the add icon is shown and the large background uses a bundled
        // default picture; otherwise the remote avatar fills both the background and the small
        // header view.
        if (TextUtils.isEmpty(userInfo.headerUrl)) {
            headerAdd.setVisibility(View.VISIBLE);
            header.setVisibility(View.INVISIBLE);
            // The bitmap is loaded on a separate thread, and each result is passed to postTask
            // before any view is touched.
            new Thread("loadHeader") {
                @Override
                public void run() {
                    super.run();
                    ImageLoader.loadBitmap(ProfileEditAct.this, R.mipmap.ic_default_profile_bg, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap) {
                            postTask(new ViewUtils.Callback() {
                                @Override
                                public void onConfirm() {
                                    // The crop uses the image view's width and height at the
                                    // moment the posted task runs.
                                    headerBigImage.setBackground(new BitmapDrawable(
                                            ImageUtils.centerCrop(bitmap, headerBigImage.getWidth(), headerBigImage.getHeight())));
                                    // Colours the caption title and back icon from the loaded
                                    // picture.
                                    applyHeaderTint(bitmap);
                                }
                            });
                        }
                    });
                }
            }.start();
        } else {
            // headerUrl holds the bare file name stored by uploadHeader, which buildImageUrl turns
            // into a loadable address.
            final String imageUrl = DataUtils.buildImageUrl(userInfo.headerUrl);
            new Thread("loadHeader") {
                @Override
                public void run() {
                    super.run();
                    ImageLoader.loadBitmap(ProfileEditAct.this, imageUrl, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap) {
                            postTask(new ViewUtils.Callback() {
                                @Override
                                public void onConfirm() {
                                    headerBigImage.setBackground(new BitmapDrawable(
                                            ImageUtils.centerCrop(bitmap, headerBigImage.getWidth(), headerBigImage.getHeight())));
                                    ImageLoader.loadImageWithPlaceholder(ProfileEditAct.this, header, bitmap);
                                    applyHeaderTint(bitmap);
                                }
                            });
                        }
                    });
                }
            }.start();
            // Visibility is switched at once, before the remote image has arrived.
            headerAdd.setVisibility(View.INVISIBLE);
            header.setVisibility(View.VISIBLE);
        }

        // One listener for three views, told apart by id. The bottom button also gets it but has
        // no case; the refreshSaveButton call at the end of initViews replaces it with the save or
        // logout listener.
        View.OnClickListener editRowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.headerL:
                        // Popup anchored at the add icon, with entries to pick an existing photo
                        // or take a new one.
                        PopupMenu menu = new PopupMenu(ProfileEditAct.this, findViewById(R.id.addHeader));
                        MenuInflater inflater = menu.getMenuInflater();
                        inflater.inflate(R.menu.photo, menu.getMenu());
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.pick:
                                        // Both menu paths end in uploadHeader with the cropped
                                        // file's path; the bitmap argument is not used.
                                        pickPhotoForCrop(new PhotoCallback() {
                                            @Override
                                            public void onPhotoReady(Bitmap photo, String photoPath) {
                                                uploadHeader(photoPath);
                                            }
                                        }, true);
                                        break;
                                    case R.id.take:
                                        takePhotoForCrop(new PhotoCallback() {
                                            @Override
                                            public void onPhotoReady(Bitmap photo, String photoPath) {
                                                uploadHeader(photoPath);
                                            }
                                        });
                                        break;
                                }
                                return true;
                            }
                        });
                        menu.show();
                        break;
                    case R.id.pswRow:
                        // The result comes back through onActivityResult; infoChanged is not set
                        // for a password change.
                        startActivityForResult(new Intent(ProfileEditAct.this, AccSetPwdAct.class), REQUEST_CHANGE_PASSWORD);
                        break;
                }
            }
        };
        headerL.setOnClickListener(editRowClickListener);
        saveOrOut.setOnClickListener(editRowClickListener);
        pswRow.setOnClickListener(editRowClickListener);

        saveOrOut.setBackgroundDrawable(ThemeDrawables.createTopCornerDrawable());

        pswRow.setBackgroundDrawable(ThemeDrawables.
                createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), Color.TRANSPARENT));

        // Sets the first label and listener from nicknameEdited, which is still false here unless
        // the watcher has already fired.
        refreshSaveButton();
    }

    /**
     * On a successful response the new nickname goes into accountInfo and the ACC_NICK_NAME
     * preference, and nicknameEdited is cleared so the button reverts to logout. On a failed
     * response only a toast appears, and onError does nothing; in both cases nicknameEdited stays
     * true and the save button remains.
     */
    private void updateNickname(final String nick) {
        ApiClient.UserInfo userInfo = MainApp.getInstance().accountInfo;
        ApiClient.getInstance().updateNickname(this, userInfo.userId, userInfo.token, nick, new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // Success is decided only by the isSuccess flag of the parsed response body.
                boolean state = DataUtils.parseData(result).isSuccess();
                if (!state) {
                    showToast("修改昵称失败！");
                } else {
                    infoChanged = true;
                    showToast("修改昵称成功");
                    MainApp.getInstance().accountInfo.nickname = nick;
                    MainApp.getInstance().getPreferences().setString("ACC_NICK_NAME", nick);

                    nicknameEdited = false;
                    refreshSaveButton();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Takes the cropped file's path, which must contain a "." after its last "/", or the substring
     * calls throw. Example: "/x/crop.jpg" with MD5 "abc123" gives renamePath "/x/abc123.jpg" and
     * fileName "abc123.jpg". String.replace swaps every occurrence of the base name, so
     * "/crop/crop.jpg" would become "/abc123/abc123.jpg".
     */
    private void uploadHeader(final String headerPath) {
        final ApiClient.UserInfo userInfo = MainApp.getInstance().accountInfo;
        final ImageView headerBigImage = (ImageView)findViewById(R.id.headerBigImg);
        final ImageView headAdd = (ImageView)findViewById(R.id.addHeader);
        final ImageView header = (ImageView)findViewById(R.id.header);
        String headerMd5 = FileUtils.md5(new File(headerPath));
        // 用文件的 md5 替换原文件名
        final String renamePath = headerPath.replace(
                headerPath.substring(headerPath.lastIndexOf("/") + 1, headerPath.lastIndexOf(".")),
                headerMd5 != null ? headerMd5 : "-1");
        final String fileName = headerMd5 + headerPath.substring(headerPath.lastIndexOf("."), headerPath.length());

        // Upload and server calls run on this worker thread, off the UI thread.
        new Thread("upload header") {
            @Override
            public void run() {
                super.run();
                try {
                    final String accessKeyId = "YOUR_ACCESS_KEY_ID";
                    final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
                    final String OSSendpoint = AppConfig.ossBaseUrl;
                    final String virtual = AppConfig.domainPrefix;
                    // Keying the object by the MD5 file name makes identical image content map to
                    // the same object key.
                    String objectKey = "UsLink/img/" + fileName;

                    // The state and progress callbacks do no work; onProgress returns true on
                    // every call.
                    OssClient.ObjectInfo objectInfo = OssClient.uploadFile(OSSendpoint, virtual, accessKeyId, accessKeySecret, true, objectKey, headerPath, new OssClient.ProgressListener() {
                        @Override
                        public void onStateChanged(int state) {

                        }

                        @Override
                        public boolean onProgress(long transferred, long total) {
                            return true;
                        }
                    });
                    // A null result or empty key ends the thread with no toast and no server call.
                    if (objectInfo != null && !TextUtils.isEmpty(objectInfo.key)) {
                        // Full address is ossBaseUrl plus the key, e.g. base +
                        // "UsLink/img/abc123.jpg"; this is sent to the server and loaded right
                        // away.
                        final String avatarUrl = AppConfig.ossBaseUrl + objectInfo.key;
                        ApiClient.getInstance().uploadAvatar(ProfileEditAct.this, userInfo.userId, userInfo.token, avatarUrl, new ResponseCallback() {
                            @Override
                            public void onSuccess(String result) {
                                boolean state = DataUtils.parseData(result).isSuccess();
                                if (state) {
                                    infoChanged = true;
                                    showToast("上传头像成功");
                                    // The local crop is renamed only after the server accepts the
                                    // avatar; the boolean from renameTo is not checked.
                                    new File(headerPath).renameTo(new File(renamePath));
                                    refresh();
                                    // Only the MD5 file name is stored, not avatarUrl, both in
                                    // accountInfo and under ACC_HEADER_URL.
                                    MainApp.getInstance().accountInfo.headerUrl = fileName;
                                    MainApp.getInstance().getPreferences().setString("ACC_HEADER_URL", fileName);
                                    new Thread("loadHeader") {
                                        @Override
                                        public void run() {
                                            super.run();
                                            ImageLoader.loadBitmap(ProfileEditAct.this, avatarUrl, new ImageLoader.BitmapCallback() {
                                                @Override
                                                public void onBitmapLoaded(final Bitmap bitmap) {
                                                    postTask(new ViewUtils.Callback() {
                                                        @Override
                                                        public void onConfirm() {
                                                            headerBigImage.setBackground(new BitmapDrawable(
                                                                    ImageUtils.centerCrop(bitmap, headerBigImage.getWidth(), headerBigImage.getHeight())));
                                                            ImageLoader.loadImageWithPlaceholder(ProfileEditAct.this, header, bitmap);
                                                            applyHeaderTint(bitmap);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }.start();
                                    // Visibility changes straight away while the new picture loads
                                    // on its own thread.
                                    headAdd.setVisibility(View.INVISIBLE);
                                    header.setVisibility(View.VISIBLE);
                                } else {
                                    showToast("上传头像失败");
                                }

                            }

                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
                    }
                } catch (NetworkErrorException e) {
                    // Each of the three failure types prints the trace and shows the same failure
                    // toast; the thread then ends.
                    e.printStackTrace();
                    showToast("上传头像失败");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    showToast("上传头像失败");
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast("上传头像失败");
                }
            }
        }.start();

    }

    /**
     * Gets a dark vibrant colour from the bitmap and, in a posted task, sets it on the caption
     * title text and as a tint on the back icon. Returns early if the caption view is missing.
     */
    private void applyHeaderTint(Bitmap headerBitmap) {
        final View captionView = findViewById(R.id.caption);
        if (captionView == null)
            return;
        ThemeDrawables.extractSwatchColor(headerBitmap, ThemeDrawables.SwatchType.VibrantDark, new ThemeDrawables.SwatchCallback() {
            @Override
            public void onSwatchColor(final int color) {
                postTask(new ViewUtils.Callback() {
                    @Override
                    public void onConfirm() {
                        TextView titleView = (TextView) captionView.findViewById(R.id.title);
                        titleView.setTextColor(color);
                        View leftLayout = captionView.findViewById(R.id.leftLayout);
                        if (leftLayout != null) {
                            // Drawable.setTint exists only from API 21; on older devices the call
                            // throws NoSuchMethodError, which is caught and logged, and the icon
                            // keeps its colour.
                            try {
                                ImageView leftIcon =  (ImageView) leftLayout.findViewById(R.id.leftIcon);
                                final Drawable leftIconDrawable = leftIcon.getDrawable();

                                leftIconDrawable.setTint(color);
                            }catch (NoSuchMethodError e){
                                Logger.error("TAG", "设备不支持 drawable.setTint(int tint)");
                            }

                        }

                    }
                });
            }
        });
    }

    /**
     * The same bottom button serves two roles; both the label and the click listener are replaced
     * on every call, so the two always match nicknameEdited.
     */
    private void refreshSaveButton() {
        TextView saveOrOut = (TextView)findViewById(R.id.saveOrSignOut);
        if (nicknameEdited) {
            saveOrOut.setText("保存修改");
            saveOrOut.setOnClickListener(saveListener);
        } else {
            saveOrOut.setText("退出登录");
            saveOrOut.setOnClickListener(logoutListener);
        }
    }

    /**
     * Clears five account keys in the preferences and the matching five fields of accountInfo, so
     * any screen reading either source sees no signed-in user.
     */
    private void logout(){
        MainApp mainApp = MainApp.getInstance();
        SettingsStore setting = mainApp.getPreferences();
        setting.setString("ACC_PHONE", null);
        setting.setString("ACC_TOKEN", null);
        setting.setString("ACC_NICK_NAME", null);
        setting.setString("ACC_HEADER_URL", null);
        setting.setString("ACC_USER_ID", null);
        // The two privacy display flags are set back to true rather than cleared.
        setting.setBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", true);
        setting.setBoolean("RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE", true);
        mainApp.accountInfo.phone = null;
        mainApp.accountInfo.token = null;
        mainApp.accountInfo.headerUrl = null;
        mainApp.accountInfo.nickname = null;
        mainApp.accountInfo.userId = null;

        // RESULT_FIRST_USER lets the caller tell a logout from a normal back press (RESULT_OK).
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Gets a picture whose pick or capture was under way when this screen was recreated.
     */
    @Override
    public void onPhotoReady(Bitmap photo, String photoPath) {
        // Same path as a fresh pick or capture: the photo's file goes straight to uploadHeader.
        uploadHeader(photoPath);
    }

    // 只有返回 RESULT_OK 时才交给父类处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other non-OK results stop here, so PhotoAct never handles a cancelled pick
        // or capture, and the password screen's result reaches super only when it is RESULT_OK.
        if (resultCode != Activity.RESULT_OK)
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the keyboard open, back only hides it; a second press leaves the screen.
        if (keyboardVisible) {
            hideKeyboard();
        } else {
            Intent intent = new Intent();
            // Tells the caller whether the nickname or avatar changed, so it can reload the
            // profile.
            intent.putExtra("isInfoChanged", infoChanged);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Network changes need no handling on this screen.
     */
    @Override
    public void onNetworkChanged() {

    }
}
