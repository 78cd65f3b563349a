/*
 * Reads an input stream to its end and returns everything as one byte array.
 */
package com.fenvara.antiloss.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public final static byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();
    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies up to 1024 bytes per read until read returns -1.
        while((len = input.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        // Closes the input after a complete read, so the caller cannot read from it again.
        input.close();
        return outStream.toByteArray();
    }
}
