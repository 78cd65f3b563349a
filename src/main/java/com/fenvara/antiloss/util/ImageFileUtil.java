package com.fenvara.antiloss.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.fenvara.antiloss.ui.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the camera screen: photos and videos under StoragePaths.photosDir.
 */
public class ImageFileUtil {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Writes the JPEG to a new file, adds it to the media store and returns the file's Uri, or
     * null when it cannot be written.
     */
    public static Uri saveImage(byte[] bytes, Context context) {
        File file = new File(getOutputMediaPath(MEDIA_TYPE_IMAGE, context));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e("ImageFileUtil", "saveImage failed: " + e.getMessage());
            return null;
        }
        CameraPreview.addToMediaStore(context, false, file, 0);
        return Uri.fromFile(file);
    }

    /**
     * The EXIF orientation of the image at path, in degrees; 0 when it has none or cannot be read.
     */
    public static int getImageRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A new file path in photosDir, named by the time: a video (.mp4) for type 2, else a photo
     * (.jpg). The folder is made when missing.
     */
    public static String getOutputMediaPath(int type, Context context) {
        File dir = new File(StoragePaths.photosDir);
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String name = type == MEDIA_TYPE_VIDEO ? "VID_" + time + ".mp4" : "IMG_" + time + ".jpg";
        return new File(dir, name).getAbsolutePath();
    }
}
