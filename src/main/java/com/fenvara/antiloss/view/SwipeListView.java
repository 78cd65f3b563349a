package com.fenvara.antiloss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.fenvara.eTracker.R;

/**
 * A ListView whose rows follow a horizontal drag. With a RemoveListener set, a row dragged past a
 * third of its width is handed to removeItem; without one, a drag to the left slides the row over
 * to show its right part (item_right) and a drag to the right slides it back.
 */
public class SwipeListView extends ListView {
    public enum RemoveDirection { RIGHT, LEFT }

    public interface RemoveListener {
        void removeItem(RemoveDirection direction, int position);
    }

    private RemoveListener removeListener;
    private int touchSlop;
    private float downX;
    private float downY;
    private int slidePosition = INVALID_POSITION;
    private View slideView;
    /**
     * The row's scroll when the drag began: 0, or the width of item_right while that part shows.
     */
    private int startScroll;
    /**
     * True from the moment a drag is taken as horizontal until the finger is lifted.
     */
    private boolean sliding;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontalDrag(ev)) {
            // Taken from the row's own views (such as a button), which then get a cancel.
            sliding = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
        } else if (!sliding && action == MotionEvent.ACTION_MOVE && isHorizontalDrag(ev)) {
            sliding = true;
            // The list drops its pressed row and pending click.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!sliding) {
            return super.onTouchEvent(ev);
        }

        int dx = (int) (ev.getX() - downX);
        if (action == MotionEvent.ACTION_MOVE) {
            slideView.scrollTo(clampScroll(startScroll - dx), 0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            sliding = false;
            finishDrag(dx, action == MotionEvent.ACTION_UP);
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        sliding = false;
        slidePosition = pointToPosition((int) downX, (int) downY);
        slideView = slidePosition == INVALID_POSITION ? null : getChildAt(slidePosition - getFirstVisiblePosition());
        startScroll = slideView == null ? 0 : slideView.getScrollX();
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return slideView != null && dx > touchSlop && dx > dy;
    }

    /**
     * With a RemoveListener the row follows the finger both ways; without one it moves only
     * between closed (0) and the width of its right part.
     */
    private int clampScroll(int scroll) {
        if (removeListener != null) {
            return scroll;
        }
        return Math.max(0, Math.min(scroll, rightWidth()));
    }

    private int rightWidth() {
        View right = slideView.findViewById(R.id.item_right);
        return right == null ? 0 : right.getWidth();
    }

    /**
     * A lifted finger removes the row or opens/closes its right part; a cancelled drag puts the
     * row back where it began.
     */
    private void finishDrag(int dx, boolean lifted) {
        if (removeListener != null) {
            slideView.scrollTo(0, 0);
            if (lifted && Math.abs(dx) > slideView.getWidth() / 3) {
                removeListener.removeItem(dx > 0 ? RemoveDirection.RIGHT : RemoveDirection.LEFT, slidePosition);
            }
        } else if (lifted) {
            slideView.scrollTo(dx < 0 ? rightWidth() : 0, 0);
        } else {
            slideView.scrollTo(startScroll, 0);
        }
    }
}
