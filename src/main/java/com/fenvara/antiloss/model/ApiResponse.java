/*
 * Wraps a server reply as a JSONObject subclass, so the usual JSONObject lookups work on it
 * directly, and adds string constants for reply codes plus accessors for the flag and data fields.
 * The text is parsed once, in the constructor. The accessors then read fixed key names and return
 * an empty string, after printing the stack trace, when the field cannot be read.
 */
package com.fenvara.antiloss.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse<T> extends JSONObject {
    public static String CODE_SUCCESS = "0";
    public static String CODE_UNKNOWN = "99999";
    public static String CODE_AUTH_FAILED = "90000";
    public static String CODE_TOKEN_EXPIRED = "90001";
    public static String CODE_ACCOUNT_LOCKED = "90002";
    public static String CODE_DEVICE_OFFLINE = "90003";
    public static String CODE_SERVER_BUSY = "90004";
    public static String  CODE_DEVICE_NOT_FOUND ="90010";
    public static String  CODE_DEVICE_BOUND = "90011";
    public static String  CODE_QUOTA_EXCEEDED = "90012";
    public static String  CODE_INVALID_STATE = "90013";
    public static String  CODE_PERMISSION_DENIED = "90015";
    public static String  CODE_RATE_LIMITED = "90020";

    private String flagKey = "flag";
    private String messageKey = "message";
    private String errCodeKey = "errCode";
    private String dataKey = "data";
    private String dataListKey = "dataList";

    public ApiResponse() {}

    /**
     * Parses eagerly: malformed JSON throws here, not in the getters.
     */
    public ApiResponse(String json) throws JSONException {
        super(json);
    }

    /**
     * A missing flag and an empty flag both come back as "", so callers cannot tell them apart.
     */
    public String getFlag() {
        try {
            return getString(flagKey);
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public String getData() {
        try {
            return getString(dataKey);
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
