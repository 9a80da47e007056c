/*
 * A ScrollView that stops intercepting a touch gesture once its sideways movement exceeds its
 * vertical movement, so children can receive horizontal drags.
 */
package com.sydazo.multistop.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

    /**
     * Distances add up the absolute movement since the last ACTION_DOWN; lastX and lastY hold the
     * previous event's point.
     */
    private float xDistance, yDistance, lastX, lastY;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Example: moves of (5,2) then (4,3) give xDistance 9 and yDistance 5, so false is
                // returned; otherwise control falls through to super.
                if (xDistance > yDistance)
                    return false;
            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
