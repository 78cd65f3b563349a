package com.fenvara.antiloss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** SKELETON: to be written (issue 6). */
public class SwipeListView extends ListView {
    public enum RemoveDirection { RIGHT, LEFT }

    public interface RemoveListener {
        void removeItem(RemoveDirection direction, int position);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoveListener(RemoveListener listener) { }
}
