/*
 * An EditText that passes key events arriving before the input method to a listener set through
 * setOnKeyPreImeListener, whose return value decides whether the event is consumed. When no
 * listener is set, it falls back to the widget's own onKeyPreIme.
 */
package com.velroto.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ClearFocusEditText extends EditText {

    public ClearFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnKeyPreImeListener mOnKeyPreImeListener;

    public interface OnKeyPreImeListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        mOnKeyPreImeListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        return mOnKeyPreImeListener != null ?
                mOnKeyPreImeListener.onKeyPreIme(event.getKeyCode(), event) :
                super.onKeyPreIme(event.getKeyCode(), event);
    }
}
