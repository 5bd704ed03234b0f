/*
 * Wraps the platform SeekBar so that layouts and listeners written for the library's widget keep
 * working, with range bounds read from the dsb_min and dsb_max layout attributes (defaults 0 and
 * 100).
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * STAND-IN for DiscreteSeekBar of the discrete-seekbar library (not served here): a plain
 * android.widget.SeekBar over the whole values from the layout's dsb_min to dsb_max, whose
 * listener gets the library's callbacks.
 */
public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = 0;
        int max = 100;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("dsb_min".equals(attrs.getAttributeName(i))) {
                min = attrs.getAttributeIntValue(i, min);
            } else if ("dsb_max".equals(attrs.getAttributeName(i))) {
                max = attrs.getAttributeIntValue(i, max);
            }
        }
        setMax(max);
        setMin(min);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
