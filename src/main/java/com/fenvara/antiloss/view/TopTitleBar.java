package com.fenvara.antiloss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** SKELETON: to be written (issue 6). */
public class TopTitleBar extends LinearLayout {
    public TopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(int resId) { }

    public void setActionButton(int visibility, String text, View.OnClickListener listener) { }
}
