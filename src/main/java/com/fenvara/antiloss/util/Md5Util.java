/*
 * Turns a string into the lowercase 32-character hex MD5 digest of its UTF-8 bytes and logs the
 * result.
 */
package com.fenvara.antiloss.util;

import android.util.Log;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class Md5Util {
    public static String md5(String input) {
        try {
            //拿到一个MD5转换器，里面可以传入算法名称
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //2.对字符串进行加密，返回一个byte数组
            byte[] bytes = digest.digest(input.getBytes("utf-8"));
            StringBuilder sbu = new StringBuilder();
            //3.将加密后的数据转换成16进制
            for (byte b : bytes) {
                // Masking avoids the sign extension toHexString would apply to a negative byte:
                // byte -1 becomes 255, which is "ff".
                int i = b & 0xff;//获取字节的低八位有效值
                String itoa = Integer.toHexString(i);
                //不足两位时补零
                if (itoa.length() == 1) {
                    sbu.append("0");
                }
                sbu.append(itoa);
            }
            Log.i("encode","----"+sbu.toString());
            return sbu.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
