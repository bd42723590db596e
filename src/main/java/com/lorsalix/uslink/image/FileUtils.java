/*
 * Static file helpers: a recursive copy of an asset folder tree into a directory, and an MD5 hex
 * digest of a file's contents. copyAssets walks down into any asset entry that lists children and
 * streams each leaf entry through a 1 KiB buffer, replacing any file already at the target. md5
 * feeds the file to a MessageDigest in chunks and returns null for a missing path, a directory or
 * a read failure.
 */
package com.lorsalix.uslink.image;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * 讲assets文件夹下的所有文件拷贝到指定目录
     *
     * @param assetsPath 例如:images
     * @param targetDir  例如: /sdcard/
     */
    public static void copyAssets(Context context, String assetsPath, String targetDir) {
        try {
            // An empty assetsPath lists the root of the assets, and child paths are then built
            // without a leading slash.
            String[] fileNames = context.getAssets().list(assetsPath);
            File targetFile = new File(targetDir);
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }

            for (String fileName : fileNames) {
                String assetFilePath = TextUtils.isEmpty(assetsPath) ? fileName : assetsPath + "/" + fileName;
                String[] childNames = context.getAssets().list(assetFilePath);
                // An entry with children is treated as a folder; copying "images" to "/sdcard"
                // with a child "icons" recurses with "images/icons" and "/sdcard/icons".
                if (childNames != null && childNames.length > 0) {
                    copyAssets(context, assetFilePath, targetDir + "/" + fileName);
                } else {
                    InputStream is = null;
                    if (!TextUtils.isEmpty(assetsPath))
                        is = context.getAssets().open(assetsPath + "/" + fileName);
                    else is = context.getAssets().open(fileName);
                    File file = new File(targetDir + "/" + fileName);
                    if (file.exists()) file.delete();
                    file.createNewFile();
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte buffer[] = new byte[1024];
                        int length = 0;
                        // read returns -1 at end of stream, which the > 0 test treats as the end
                        // of the loop.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        // Both streams are closed here even when a read or write throws, before
                        // the exception reaches the catch below.
                        is.close();
                        os.close();
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the loop at this level only; a nested call catches its own errors, so
            // its parent carries on with later siblings.
            e.printStackTrace();
        }
    }


    /**
     * 计算文件的MD5值
     */
    public static String md5(File file) {
        if (!file.exists() || !file.isFile()) return null;//如果文件不存在或者文件是目录则返回null

        MessageDigest digest;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Chunks of up to 1024 bytes feed the digest; an empty file adds no bytes and still
            // yields a 32-character hash.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            // After any failure the stream is closed if it was opened, and null is returned as for
            // a missing file.
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // Signum 1 keeps the value positive; leading zeros are kept, so the string is always 32
        // characters.
        return String.format("%032x", bigInt);
    }

    /**
     * Wraps the path in a File, so the same null rules apply.
     */
    public static String md5(String filePath) {
        return md5(new File(filePath));
    }
}
