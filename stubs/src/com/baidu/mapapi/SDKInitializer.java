package com.baidu.mapapi;
import android.content.Context;
/** SKELETON stand-in. */
public class SDKInitializer { public static void initialize(Context context) { } }
