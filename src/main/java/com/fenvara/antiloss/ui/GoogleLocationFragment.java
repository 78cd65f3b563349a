package com.fenvara.antiloss.ui;

/**
 * Location tab while Google location is chosen. No map is drawn, so it shows the same record
 * lists as the Baidu tab; only the location mode that opens it differs.
 */
public class GoogleLocationFragment extends BaiduLocationFragment {
}
