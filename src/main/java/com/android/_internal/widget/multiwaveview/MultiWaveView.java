/*
 * Draws a ring of labelled targets around a draggable handle, with the view centre as origin. A
 * touch that starts within a third of the ring radius grabs the handle, and moves drag it while it
 * stays clamped to the ring. Lifting reports the target under the handle through
 * OnTriggerListener, after reset has recentred it; a cancel only recentres. ping stamps a start
 * time that onDraw turns into a one-second expanding wave.
 */
package com.android._internal.widget.multiwaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The answer/decline glow-pad: a handle in the middle that is dragged onto a target on the ring
 * around it. Target 0 lies to the right (answer), target 2 to the left (decline); ping() sends a
 * wave out from the handle.
 */
public class MultiWaveView extends View {

    /**
     * On a grab the view calls onGrabbed and then onGrabbedStateChange with CENTER_HANDLE. On
     * release it calls onReleased and then onGrabbedStateChange with NO_HANDLE, and any onTrigger
     * comes after both.
     */
    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);
    }

    /**
     * Both arrays are indexed by target number, a quarter turn apart anticlockwise from the right.
     * A null label means no target sits there, so activeTarget and onDraw both skip that slot.
     */
    private static final String[] LABELS = {"Answer", null, "Decline", null};
    private static final int[] COLORS = {0xff2e9e3e, 0, 0xffc62828, 0};
    private static final long WAVE_MILLIS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener listener;
    private boolean grabbed;
    private float handleX, handleY;
    /**
     * Uptime of the last ping; -1 means no wave has been sent.
     */
    private long waveStart = -1;

    public MultiWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.listener = listener;
    }

    /** Sends one wave out from the handle. */
    public void ping() {
        waveStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /** Drops a grab and puts the handle back in the middle. */
    public void reset(boolean animate) {
        if (grabbed) {
            setGrabbed(false);
        }
        handleX = 0;
        handleY = 0;
        invalidate();
    }

    private float ringRadius() {
        return Math.min(getWidth(), getHeight()) * 0.4f;
    }

    private void setGrabbed(boolean grab) {
        grabbed = grab;
        if (listener != null) {
            if (grab) {
                listener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
            } else {
                listener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
            }
            listener.onGrabbedStateChange(this, grab ? OnTriggerListener.CENTER_HANDLE : OnTriggerListener.NO_HANDLE);
        }
    }

    /** The target the handle rests on, or -1 while it is short of the ring or off a target. */
    private int activeTarget() {
        float radius = ringRadius();
        // With radius 200 the handle must be at least 150 px out before any target counts.
        if (Math.hypot(handleX, handleY) < radius * 0.75f) {
            return -1;
        }
        // screen y grows downwards; target i sits i quarter turns anticlockwise from the right
        double angle = Math.toDegrees(Math.atan2(-handleY, handleX));
        // atan2 gives -180 to 180 degrees, so adding 360 keeps the quotient positive for the
        // modulo, and rounding gives 90-degree sectors centred on each target. For (-r, 0) the
        // angle is 180: 540/90 = 6, and 6 % 4 = 2, Decline. Straight up gives 5 % 4 = 1, an empty
        // slot, so the result is -1.
        int target = (int) Math.round((angle + 360) / 90) % 4;
        return LABELS[target] != null ? target : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.hypot(x, y) > ringRadius() / 3) {
                    // Returning false on a down outside the grab circle (about 67 px for radius
                    // 200) means the rest of that gesture is not delivered here.
                    return false;
                }
                setGrabbed(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!grabbed) {
                    return false;
                }
                double distance = Math.hypot(x, y);
                // Clamps the handle onto the ring: a finger 400 px out with radius 200 is scaled
                // by 0.5.
                float scale = distance > ringRadius() ? (float) (ringRadius() / distance) : 1f;
                handleX = x * scale;
                handleY = y * scale;
                if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                    // The target is read before reset zeroes the handle, and a cancel never
                    // triggers.
                    int target = event.getActionMasked() == MotionEvent.ACTION_UP ? activeTarget() : -1;
                    reset(true);
                    if (target >= 0 && listener != null) {
                        listener.onTrigger(this, target);
                    }
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = ringRadius();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // setColor also restores full alpha after the previous frame's fading wave.
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        long age = SystemClock.uptimeMillis() - waveStart;
        if (waveStart >= 0 && age < WAVE_MILLIS) {
            // Alpha and radius follow age linearly. At 250 ms the alpha is 255 * 750 / 1000 = 191,
            // and the wave is a quarter of the ring radius.
            paint.setAlpha((int) (255 * (WAVE_MILLIS - age) / WAVE_MILLIS));
            canvas.drawCircle(cx, cy, radius * age / WAVE_MILLIS, paint);
            // Schedules the next frame, so the wave keeps growing until age reaches WAVE_MILLIS.
            postInvalidateOnAnimation();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 8);
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i] != null) {
                float tx = cx + radius * (float) Math.cos(Math.PI / 2 * i);
                // Screen y grows downwards, so the sine is subtracted, which matches the angle
                // convention of activeTarget.
                float ty = cy - radius * (float) Math.sin(Math.PI / 2 * i);
                paint.setColor(COLORS[i]);
                canvas.drawCircle(tx, ty, radius / 4, paint);
                paint.setColor(Color.WHITE);
                // Moving the baseline down by a third of the text size roughly centres the label
                // in its disc.
                canvas.drawText(LABELS[i], tx, ty + paint.getTextSize() / 3, paint);
            }
        }
        paint.setColor(grabbed ? Color.LTGRAY : Color.WHITE);
        canvas.drawCircle(cx + handleX, cy + handleY, radius / 4, paint);
    }
}
