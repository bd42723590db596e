/*
 * Draws a line of text centred on a transparent ARGB_8888 bitmap and caches the result in two
 * places: a shared in-memory BitmapMemoryCache and a PNG under the fontImg folder of the app root.
 * A request checks memory first, then a non-empty file on disk, and draws only when both miss,
 * storing the new bitmap in both places. The cache key and the file name come from an MD5 of the
 * text and its drawing parameters. The shorter overloads build a bold typeface from a family name,
 * and the shortest also fixes the colour to red.
 */
package com.lorsalix.uslink.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.util.bytes.Md5Digest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextBitmap {

    /**
     * Ends with a slash because file names are appended to it directly.
     */
    private static String cacheDir = AppConfig.appRoot + "fontImg/";
    /**
     * One cache shared by every call, keyed by the full PNG path.
     */
    private static BitmapMemoryCache cache = new BitmapMemoryCache();

    public static Bitmap createTextBitmap(int width, int height, String text, int size) {
        // Bold typeface from the named family, drawn in red.
        Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
        return createTextBitmap(width, height, text, size, Color.RED, typeface);
    }

    /**
     * 将文字动态写入Bitmap
     *
     * @param width    图片宽
     * @param height   图片高
     * @param text     文字
     * @param size     字体大小
     * @param color    字体颜色
     * @return 透明底的图,但是文字写在中间
     */
    public static Bitmap createTextBitmap(int width, int height, String text, int size, int color) {
        Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
        return createTextBitmap(width, height, text, size, color, typeface);
    }

    public static Bitmap createTextBitmap(int width, int height, String text, int size, int color, String fontName) {
        Typeface typeface = Typeface.create(fontName, Typeface.BOLD);
        return createTextBitmap(width, height, text, size, color, typeface);
    }

    public static Bitmap createTextBitmap(int width, int height, String text, int size, int color, Typeface typeface) {
        //生成Bitmap文件
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
        // The file name is the MD5 of the text with its dimensions, size, colour and typeface style,
        // so another text, size, colour or style is drawn anew.
        String filename = Md5Digest.digestHex(text + "_" + width + "x" + height + "_" + size + "_" + color
                + "_" + (typeface == null ? Typeface.NORMAL : typeface.getStyle()));
        String path = cacheDir + filename + ".png";
        // A memory hit returns at once, skipping both the disk and the drawing.
        if (cache.getBitmap(path) != null) return cache.getBitmap(path);
        File cacheImgFile = new File(path);
        // A zero-length file counts as a miss, which covers a file created below whose PNG write
        // never finished.
        if (cacheImgFile.exists() && cacheImgFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheImgFile.getAbsolutePath());
            cache.putBitmap(path, bitmap);
            return bitmap;
        }
        try {
            // The file is created empty here, and the PNG is written into it after drawing.
            cacheImgFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //生成文字区域的Bitmap
        Bitmap textbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textbitmap);
        // The transparent fill leaves everything but the glyphs see-through.
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);//去除锯齿
        paint.setDither(true);//防抖动
        paint.setFilterBitmap(true);
        paint.setTextSize(toTextSize(size));


        float textWidth = measureTextWidth(paint, text);//测量字体宽度
        float textHeight = getTextHeight(paint);//测量字体高度
        float textBaseHeight = getBaselineOffset(paint);//测量字体 baseLine
        float x = (width - textWidth) / 2;//居中显示
        // For example, width 200 and text width 80 give x 60; height 100 with ascent -30, descent
        // 8 and leading 0 gives a text height of 38 and a baseline offset of 30, so y = 31 + 30 =
        // 61 and the glyphs span 31 to 69.
        float y = (height - textHeight) / 2 + textBaseHeight;
        canvas.drawText(text, x, y, paint);

        // Cached in memory before the write, so the bitmap is still cached and returned if the
        // write fails.
        cache.putBitmap(path, textbitmap);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cacheImgFile);
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            textbitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return textbitmap;
    }

    public static float measureTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full height of the line box.
        return fm.descent - fm.ascent;
    }

    public static float getBaselineOffset(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Distance from the top of the text box down to the baseline, plus the font's leading.
        return fm.leading - fm.ascent;
    }

    /**
     * Returns size unchanged, so setTextSize receives it as pixels.
     */
    private static float toTextSize(int size) {
        return size;
    }
}
