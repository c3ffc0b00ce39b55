package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for io.apptik.widget.MultiSlider (not served here): a horizontal range slider with two
 * thumbs on 0..max. A drag moves the nearest thumb, kept between its neighbours, and reports
 * start tracking, value changed and stop tracking.
 */
public class MultiSlider extends View {

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public static class SimpleChangeListener implements OnTrackingChangeListener, OnThumbValueChangeListener {
        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value) {
        }

        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value) {
        }

        @Override
        public void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value) {
        }
    }

    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        public Thumb setValue(int value) {
            value = Math.max(0, Math.min(value, max));
            if (this.value != value) {
                this.value = value;
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), value);
                }
                invalidate();
            }
            return this;
        }
    }

    private final List<Thumb> thumbs = Arrays.asList(new Thumb(), new Thumb());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private Thumb dragged;
    private OnTrackingChangeListener trackingListener;
    private OnThumbValueChangeListener valueChangeListener;

    /**
     * Only View's own attributes are read from attrs in this stub; the library's slider
     * attributes, such as its scale and thumb count, are ignored, so this slider always has two
     * thumbs on 0..100 until setMax is called.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbs.get(1).value = max;
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setMax(int max) {
        this.max = max;
        for (Thumb thumb : thumbs) {
            thumb.value = Math.min(thumb.value, max);
        }
        invalidate();
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        valueChangeListener = listener;
    }

    private float radius() {
        return getHeight() / 4f;
    }

    private float toX(int value) {
        float width = getWidth() - 2 * radius();
        return radius() + (max == 0 ? 0 : width * value / max);
    }

    private int toValue(float x) {
        float width = Math.max(1, getWidth() - 2 * radius());
        return Math.round((x - radius()) / width * max);
    }

    /**
     * Draws with fixed grey and orange lines and plain circles, where the library draws its themed
     * track and thumb drawables.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(radius() / 2);
        canvas.drawLine(toX(0), y, toX(max), y, paint);
        paint.setColor(Color.rgb(254, 111, 0));
        canvas.drawLine(toX(thumbs.get(0).value), y, toX(thumbs.get(1).value), y, paint);
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(toX(thumb.value), y, radius(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Thumb start = thumbs.get(0), stop = thumbs.get(1);
                dragged = Math.abs(value - start.value) <= Math.abs(value - stop.value) ? start : stop;
                if (start.value == stop.value) {
                    dragged = value < start.value ? start : stop;
                }
                if (trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, dragged, dragged.value);
                }
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    boolean first = dragged == thumbs.get(0);
                    int low = first ? 0 : thumbs.get(0).value;
                    int high = first ? thumbs.get(1).value : max;
                    dragged.setValue(Math.max(low, Math.min(value, high)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null && trackingListener != null) {
                    trackingListener.onStopTrackingTouch(this, dragged, dragged.value);
                }
                dragged = null;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
