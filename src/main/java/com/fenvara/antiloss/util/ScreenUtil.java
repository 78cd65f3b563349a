/*
 * Reads the screen's horizontal dpi and maps a dpi value to an ad size label.
 */
package com.fenvara.antiloss.util;

import android.content.Context;

public class ScreenUtil {
    public static int getScreenDpi(Context context){
        // xdpi is the physical horizontal density, truncated to an int, not the density bucket.
        return (int) context.getResources().getDisplayMetrics().xdpi;
    }

    public static String getAdSizeLabel(int dpi){
        String imgId="";
        // Bands are: below 120 AD_L, 120–159 AD_M, 160–239 AD_H, 240–319 AD_X, 320–479 AD_XX, and
        // 480 or more AD_XXX. For example, 300 gives AD_X.
        if(dpi<120){
            imgId="AD_L";
        }else if(dpi>=120 && dpi<160){
            imgId="AD_M";
        }else if(dpi>=160 && dpi<240){
            imgId="AD_H";
        }else if(dpi>=240 && dpi<320){
            imgId="AD_X";
        }
        else if(dpi>=320 && dpi <480){
            imgId = "AD_XX";
        }
        else if(dpi>=480){
            imgId = "AD_XXX";
        }else{
            imgId="AD_M";
        }
        return imgId;
    }
}
