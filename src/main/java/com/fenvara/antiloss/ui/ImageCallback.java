/*
 * Callback interface that delivers a Bitmap together with its Uri in one call.
 */
package com.fenvara.antiloss.ui;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageCallback {
    public void onImageReady(Bitmap bitmap, Uri uri);
}
