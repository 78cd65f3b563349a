package com.b.a.c;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stands in for the xUtils RequestParams: b(name, value) is addBodyParameter. The HTTP client
 * (com.b.a.a_2) sends them as the form text that a() gives.
 */
public class c {
    private final StringBuilder form = new StringBuilder();

    public void b(String name, String value) {
        try {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The params in application/x-www-form-urlencoded form, UTF-8, in the order they were added.
     */
    public String a() {
        return form.toString();
    }
}
