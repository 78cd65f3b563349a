package com.fenvara.antiloss.ui;

import com.fenvara.antiloss.BaseActivity;

/** SKELETON: to be written (issue 6). */
public class OprationTextActivity extends BaseActivity {
}
