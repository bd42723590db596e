/*
 * Lets a screen pick, capture or crop an image and hands the resulting file path to a
 * PhotoCallback. Each flow stores its callback and starts an external activity with one of seven
 * request codes, and onActivityResult routes the result. Some flows report at once; others start
 * the crop tool, whose result under REQUEST_CROP then reports photoPath. photoPath and photoUri
 * form the shared target, created as an empty placeholder in imgDir and saved with instance state.
 * Zero-length files are removed from the whole folder on create and from the target on destroy.
 */
package com.lorsalix.uslink.view.base;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Adds pick, capture and crop flows on top of BaseActivity; photoPath and photoUri name the target
 * file, survive recreation through instance state, and the finished path is passed to the callback
 * set by the last pick or take call; a recreated screen that is itself a PhotoCallback gets it.
 */
@SuppressLint("Registered")
public abstract class PhotoAct extends BaseActivity {
    /**
     * Request codes for startActivityForResult; the crop tool started by any flow always reports
     * back under REQUEST_CROP.
     */
    private static final int REQUEST_CAPTURE_CROP = 124;
    private static final int REQUEST_PICK_AND_CROP = 123;
    private static final int REQUEST_CROP = 125;
    private static final int REQUEST_PICK = 126;
    private static final int REQUEST_CAPTURE = 127;
    private static final int REQUEST_PICK_CROP_TO_FILE = 128;
    private static final int REQUEST_PICK_SAVE = 129;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The target is saved so a screen recreated while the camera or crop tool is open
            // still knows where the result went.
            outState.putString("path", photoPath);
            outState.putParcelable("uri", photoUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Also called from onCreate. If either saved value is missing, each call generates another
        // placeholder, so a recreation can produce two.
        restorePhotoState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restorePhotoState(savedInstanceState);
        // The callback of a pick or take call does not survive recreation; the screen stands in.
        if (this instanceof PhotoCallback)
            callback = (PhotoCallback) this;

        // Runs after restorePhotoState, so the empty placeholder created there is deleted too;
        // takePhoto and takePhotoForCrop create it again through createUriForFile.
        deleteEmptyPhotos();
    }

    private void restorePhotoState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("uri");
            photoPath = savedInstanceState.getString("path");
            if (photoUri == null || TextUtils.isEmpty(photoPath)) {
                // The name is the UUID's least significant bits in decimal plus ".jpg", so it can
                // start with a minus sign, as in "-42.jpg".
                setPhotoFile(AppConfig.imgDir, UUID.randomUUID().getLeastSignificantBits() + ".jpg");
            }
        } else {
            setPhotoFile(AppConfig.imgDir, UUID.randomUUID().getLeastSignificantBits() + ".jpg");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoPath == null) {
            return;
        }
        // Deletes the target only if it is still zero bytes, meaning no flow wrote to it.
        deleteEmptyPhotoFile();
    }

    public void deleteEmptyPhotoFile() {
        // Requires a non-null photoPath, because the File constructor throws on a null path.
        File imageFile = new File(photoPath);
        if (imageFile.exists() && imageFile.length() == 0) {
            imageFile.delete();
        }
    }

    public void deleteEmptyPhotos() {
        File imgDirFile = new File(AppConfig.imgDir);
        if (imgDirFile.exists() && imgDirFile.isDirectory()) {
            File[] photoFiles = imgDirFile.listFiles();
            // Deletes every zero-length entry in imgDir, whichever screen created it.
            for (File image : photoFiles) {
                if (image.length() == 0) {
                    image.delete();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancel, do not call the callback at all. Any exception in a
        // flow is printed and swallowed, and super still runs.
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    case REQUEST_PICK:
                        // A plain pick reports the picked image's own path and leaves photoPath
                        // unchanged.
                        this.callback.onPhotoReady(null, getPathFromUri(data.getData()));
                        break;
                    case REQUEST_PICK_CROP_TO_FILE:
                        // Crops the picked image into photoPath (outFile true), and the crop
                        // result then reports through REQUEST_CROP.
                        startCrop(false, data.getData(), 400, 400, true);
                        break;
                    case REQUEST_PICK_AND_CROP:
                        if (photoUri != null) {//delete previous created if exists
                            File imageFile = new File(photoPath);
                            if (imageFile.exists() && imageFile.length() == 0) {
                                imageFile.delete();
                            }
                        }
                        // From here on, photoUri and photoPath name the picked image rather than
                        // the placeholder.
                        photoUri = data.getData();
                        photoPath = getPathFromUri(photoUri);
                        // outFile false makes the crop write back to the picked image's uri, which
                        // is where photoPath now points unless the picker gave no file path.
                        startCrop(false, photoUri, 400, 400, false);
                        break;
                    case REQUEST_PICK_SAVE:
                        String pickedPath = getPathFromUri(data.getData());
                        // A pick already inside imgDir is used in place. Any other image is
                        // written to photoPath through ImageUtils.scaleImage, using the screen
                        // width and height.
                        if (pickedPath.contains(AppConfig.imgDir)) {
                            photoPath = pickedPath;
                        } else {
                            ImageUtils.scaleImage(pickedPath, photoPath, ViewUtils.getScreenWidth(this), ViewUtils.getScreenHeight(this));
                        }
                        this.callback.onPhotoReady(null, photoPath);
                        break;
                    case REQUEST_CAPTURE:
                        // The camera wrote into photoPath, which is then scaled in place before it
                        // is reported.
                        ImageUtils.scaleImage(photoPath, photoPath, ViewUtils.getScreenWidth(this), ViewUtils.getScreenHeight(this));
                        this.callback.onPhotoReady(null, photoPath);
                        break;
                    case REQUEST_CAPTURE_CROP:
                        // direct true passes the uri from takePhotoForCrop unchanged; outFile
                        // false makes the crop write back to that same uri.
                        startCrop(true, photoUri, 400, 400, false);
                        break;
                    case REQUEST_CROP:
                        // Reports photoPath whichever flow started the crop.
                        this.callback.onPhotoReady(null, photoPath);
                        break;
                    default:
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by the last pick or take call, or by onCreate when the screen itself is a PhotoCallback.
     */
    private PhotoCallback callback;

    protected void startCrop(boolean direct, Uri uri, int x, int y, boolean outFile) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!direct) {
            // With direct false, the uri is resolved to a path and turned back into a uri for that
            // file, creating it if missing. With direct true, the uri is used as given.
            intent.setDataAndType(createUriForFile(new File(getPathFromUri(uri))), "image/*");
        } else {
            intent.setDataAndType(uri, "image/*");
        }

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", x);
        intent.putExtra("outputY", y);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // photoUri is always reset to a file uri for photoPath, even when the crop writes to the
        // source uri instead.
        photoUri = Uri.fromFile(new File(photoPath));
        if (outFile) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        // Shown through a chooser; the result always arrives under REQUEST_CROP.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.photo_choose_crop_tool)),
                REQUEST_CROP);
    }

    protected void pickPhoto(PhotoCallback callback, boolean replace) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // With replace, photoUri is offered as the output, and REQUEST_PICK_SAVE then makes sure
        // the image ends up at photoPath.
        if (replace) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent,REQUEST_PICK_SAVE);
        } else {
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    protected void pickPhotoForCrop(PhotoCallback callback, boolean replace) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (replace) {
            // replace crops into photoPath; otherwise the crop writes back to the picked image,
            // and photoPath moves to that image.
            startActivityForResult(intent, REQUEST_PICK_CROP_TO_FILE);
        } else {
            startActivityForResult(intent, REQUEST_PICK_AND_CROP);
        }
    }

    protected void takePhoto(PhotoCallback callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // Recreates the empty placeholder if it is missing; the camera writes into it through this
        // uri.
        photoUri = createUriForFile(new File(photoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    protected void takePhotoForCrop(PhotoCallback callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // Same as takePhoto, but the result goes straight to the crop tool.
        photoUri = createUriForFile(new File(photoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAPTURE_CROP);
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri uri) {
        // Only the uri changes; photoPath, which the result flows report, stays as it was.
        this.photoUri = uri;
    }

    public void setPhotoFile(String parentDir, String name) {
        File photoFile = new File(parentDir, name);
        this.photoPath = parentDir + name;
        // Creates the empty file right away, so the placeholder exists before any flow runs;
        // photoUri is null if creation fails.
        photoUri = createUriForFile(photoFile);
    }

    private Uri createUriForFile(File photo) {
        // An existing file counts as created; createNewFile returning false leads to a null uri.
        boolean isCreated = true;
        if (!photo.exists()) {
            try {
                isCreated = photo.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isCreated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N a content uri from FileProvider is needed, because file uris
                // cannot be shared with other apps there.
                return FileProvider.getUriForFile(this, "com.lorsalix.uslink.provider", photo);
            } else {
                return Uri.fromFile(photo);
            }
        }
        return null;
    }

    public String getPathFromUri(Uri uri) {
        String realPath = null;
        // Below KitKat the path is read from the DATA column of the first row returned by
        // managedQuery.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            realPath = cursor.getString(column_index);
        } else if (uri == null) {
            realPath = null;
        } else {
            String scheme = uri.getScheme();
            // A uri without a scheme is treated as a plain path; a content uri without a DATA
            // value is read into a copy below.
            if (scheme == null) {
                realPath = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                realPath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.Images.ImageColumns.DATA},
                        null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            realPath = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
                // A provider that gives no file path: its content is copied into the cache
                // folder and the copy's path is returned (null when it cannot be read).
                if (realPath == null) {
                    File copy = new File(getCacheDir(), UUID.randomUUID().getLeastSignificantBits() + ".jpg");
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[8192];
                        // Copies until read returns 0 or -1; try-with-resources closes both
                        // streams even when an IOException is thrown.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        realPath = copy.getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return realPath;
    }


    private Uri photoUri;
    private String photoPath;

    public interface PhotoCallback {
        /**
         * Every call in this class passes null for the bitmap, so only the path carries the
         * result.
         */
        void onPhotoReady(Bitmap avatar, String avatarPath);
    }
}
