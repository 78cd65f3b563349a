package com.fenvara.antiloss.ui;

import android.os.Bundle;

import com.fenvara.antiloss.BaseActivity;
import com.fenvara.eTracker.R;

/**
 * The operation guide from the settings tab: how to pair, find, silence and remove a tag and
 * what the tabs do.
 */
public class OprationTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opration_text);
    }
}
