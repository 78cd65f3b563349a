package com.fenvara.antiloss.ui;

import android.support.v4.app.Fragment;

/** SKELETON: to be written (issue 6). */
public class BaiduLocationFragment extends Fragment {
}
