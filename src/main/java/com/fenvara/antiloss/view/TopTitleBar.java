package com.fenvara.antiloss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvara.eTracker.R;

/**
 * Title bar of a tab: the title in the middle and one action button on the right.
 */
public class TopTitleBar extends LinearLayout {
    private TextView titleText;
    private Button actionButton;

    public TopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.top_title_bar, this, true);
        titleText = (TextView) findViewById(R.id.title_bar_title);
        actionButton = (Button) findViewById(R.id.title_bar_action);
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    /**
     * Shows or hides the right-hand button; text and listener may be null when it is hidden.
     */
    public void setActionButton(int visibility, String text, View.OnClickListener listener) {
        actionButton.setVisibility(visibility);
        actionButton.setText(text);
        actionButton.setOnClickListener(listener);
    }
}
