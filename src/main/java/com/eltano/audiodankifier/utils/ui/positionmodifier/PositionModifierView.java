/*
 * Inflates a layout of four buttons and wires each one to send a thumb index and a signed step to
 * a single listener, which applies the move; the view itself keeps no position.
 */
package com.eltano.audiodankifier.utils.ui.positionmodifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.eltano.audiodankifier.R;

/**
 * Buttons that move the selection's start or stop back or forward by {@link #STEP} milliseconds.
 */
public class PositionModifierView extends LinearLayout {

    /**
     * At 100 ms per tap, ten taps move an end by one second.
     */
    public static final int STEP = 100;

    private PositionModifierListener listener;

    public PositionModifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first, because the buttons are looked up among the inflated children
        // and findViewById would return null before it.
        inflate(context, R.layout.view_position_modifier, this);

        setupButton(R.id.start_back_button, 0, -STEP);
        setupButton(R.id.start_forward_button, 0, STEP);
        setupButton(R.id.stop_back_button, 1, -STEP);
        setupButton(R.id.stop_forward_button, 1, STEP);
    }

    /**
     * Each click sends the fixed pair given here; for example, the stop-back button sends (1,
     * -100).
     */
    private void setupButton(int id, final int thumbIndex, final int offset) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before a listener is set, or after it is set to null, are dropped.
                if (listener != null) {
                    listener.onPositionModified(thumbIndex, offset);
                }
            }
        });
    }

    public void setPositionModifierListener(PositionModifierListener listener) {
        this.listener = listener;
    }
}
