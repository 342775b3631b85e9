package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image used as a small button.
 */
public class JImageView extends AppCompatImageView {
    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
