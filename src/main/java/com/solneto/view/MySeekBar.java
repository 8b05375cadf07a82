/*
 * Draws a vertical track with a round thumb and maps touch positions to an integer progress from 0
 * at the bottom to 24 at the top. During one gesture, onTouchEvent tells the listener of the
 * start, then each change, then the stop. setProgressAndThumb clamps the value and redraws without
 * calling the listener, so code can move the thumb without it counting as a user drag.
 */
package com.solneto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical slider from 0 (bottom) to 24 (top). A drag moves the progress and tells the listener;
 * while disabled it ignores touches.
 */
public class MySeekBar extends View {

    private static final int MAX = 24;
    private int progress;
    private OnSeekBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnSeekBarChangeListener {
        void onProgressChanged(MySeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(MySeekBar seekBar);

        void onStopTrackingTouch(MySeekBar seekBar);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgressAndThumb(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero height would make trackTo divide by zero; returning false while disabled lets the
        // touch pass on.
        if (!isEnabled() || getHeight() == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                trackTo(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTo(event.getY());
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void trackTo(float y) {
        // Flips y because screen y grows downward. With height 240, a touch at y=60 gives
        // round(180*24/240)=18. Touches above or below the view give values outside 0..24, which
        // setProgressAndThumb clamps.
        setProgressAndThumb(Math.round((getHeight() - y) * MAX / getHeight()));
        if (listener != null) listener.onProgressChanged(this, progress, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        // The same mapping in reverse: progress 18 on a height of 240 puts the thumb at y=60.
        float y = getHeight() - (float) progress * getHeight() / MAX;
        paint.setColor(isEnabled() ? Color.rgb(46, 125, 215) : Color.GRAY);
        paint.setStrokeWidth(6);
        canvas.drawLine(x, 0, x, getHeight(), paint);
        // Clamping the centre to the radius of 12 keeps the whole thumb inside the view at
        // progress 0 and 24.
        canvas.drawCircle(x, Math.max(12, Math.min(getHeight() - 12, y)), 12, paint);
    }
}
