/*
 * Draws the answer/decline pad and turns a horizontal drag into listener calls. A press reports
 * the grab, moves shift the handle by the finger's travel, and the lift either triggers a target
 * or snaps the handle back. The drag offset is shared by the touch handler and onDraw. onDraw also
 * animates the ping ring from pingTime until PING_MS has passed.
 */
package com.welrarel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The incoming call pad: a handle between the answer target (right, target 0) and the decline
 * target (left, target 2). Dragging the handle over a third of the width to a side triggers it.
 * ping() sends a ring of dots (four for each point of pointsMultiplier) out of the handle.
 */
public class WelrarelPadView extends View {
    private static final int PING_MS = 1000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener listener;
    private int pointsMultiplier = 1;
    private float downX;
    private float offsetX;
    private long pingTime;

    public WelrarelPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.listener = listener;
    }

    public void setPointsMultiplier(int pointsMultiplier) {
        this.pointsMultiplier = pointsMultiplier;
    }

    public void ping() {
        // Uses uptime, the same clock onDraw reads, to measure the ring's age.
        pingTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void reset(boolean animate) {
        // Recentres the handle and calls onFinishFinalAnimation at once, before the redraw runs.
        offsetX = 0;
        invalidate();
        if (listener != null) {
            listener.onFinishFinalAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the view declines the gesture, so it receives no further events for it.
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // A press reports handle 0 grabbed and grab state 1. The lift reports state 0
                // before the outcome.
                listener.onGrabbed(this, 0);
                listener.onGrabbedStateChange(this, 1);
                break;
            case MotionEvent.ACTION_MOVE:
                offsetX = event.getX() - downX;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is judged like a lift, by the last position reported.
                offsetX = event.getX() - downX;
                listener.onGrabbedStateChange(this, 0);
                // With a 300-pixel-wide view the threshold is 100. A lift 120 to the right
                // triggers target 0, one 150 to the left triggers target 2, and one 60 either way
                // returns the handle to the centre.
                float threshold = getWidth() / 3f;
                if (offsetX > threshold) {
                    listener.onTrigger(this, 0);
                } else if (offsetX < -threshold) {
                    listener.onTrigger(this, 2);
                } else {
                    // Only this branch recentres the handle. After a trigger, offsetX keeps its
                    // value until reset() clears it.
                    offsetX = 0;
                    listener.onReleased(this, 0);
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A 600 by 300 view gives radius 50: the answer circle is centred at x 550 and the decline
        // circle at x 50. The handle has radius 40 at the centre, shifted by offsetX.
        float radius = Math.min(getWidth(), getHeight()) / 6f;
        paint.setColor(Color.rgb(46, 160, 67));
        canvas.drawCircle(getWidth() - radius, cy, radius, paint);
        paint.setColor(Color.rgb(207, 34, 46));
        canvas.drawCircle(radius, cy, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx + offsetX, cy, radius * 0.8f, paint);
        long age = SystemClock.uptimeMillis() - pingTime;
        if (age < PING_MS) {
            // The ring grows linearly from one radius to three over PING_MS: 500 ms after ping()
            // with radius 50 it is 100 px out. pointsMultiplier 2 gives 8 dots spaced 45 degrees
            // apart.
            float ring = radius * (1 + 2f * age / PING_MS);
            int points = 4 * pointsMultiplier;
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                canvas.drawCircle(cx + offsetX + (float) (ring * Math.cos(angle)),
                        cy + (float) (ring * Math.sin(angle)), radius / 10, paint);
            }
            // Redrawing every 40 ms keeps the ring moving. Once the age reaches PING_MS no redraw
            // is posted and the ring disappears.
            postInvalidateDelayed(40);
        }
    }

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }
}
