/*
 * Directory path constants under external storage, computed once when the interface is first used.
 */
package com.fenvara.antiloss.util;

import android.os.Environment;

import java.io.File;

public interface StoragePaths {
    public final static String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * recordDir and imagesDir sit under "antiloss", while appDir uses "anti-loss", so the two
     * groups are in different folders.
     */
    public final static String recordDir = externalRoot + File.separator + "antiloss" + File.separator + "record";
    public final static String imagesDir = externalRoot + File.separator + "antiloss" + File.separator + "images";
    /**
     * Fields without public are still public, because interface fields are always public static
     * final.
     */
    final static String appDir     = Environment.getExternalStorageDirectory() + "/anti-loss";
    final static String photosDir   = appDir + "/photos";
    final static String downloadDir   = appDir + "/download";
}
