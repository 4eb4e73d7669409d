/*
 * Stand-in for TextProcessor of the editorkit library (com.blacksquircle.ui:editorkit), which no
 * registry here serves: a plain multi-line text field for the config editor (layout_edit_config).
 */
package com.blacksquircle.ui.editorkit.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class TextProcessor extends AppCompatEditText {

    public TextProcessor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.TOP | Gravity.START);
        setTypeface(Typeface.MONOSPACE);
    }
}
