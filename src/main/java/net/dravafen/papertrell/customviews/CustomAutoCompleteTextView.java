package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * Search box that reports the back key (pressed while it has the keyboard) and an emptied text
 * (the full history should show) to its BackPressListener.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    private BackPressListener listener;

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(BackPressListener listener) {
        this.listener = listener;
    }

    /**
     * The back key reaches this view before the keyboard closes; the listener decides what it
     * does (close the drop-down, or the screen).
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                listener.backButtonClickEvent();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listener != null && lengthBefore > 0 && text.length() == 0 && hasFocus())
            listener.showHistory();
    }

    public interface BackPressListener {

        /**
         * The back key was pressed while the box had focus.
         */
        void backButtonClickEvent();

        /**
         * The box wants the full history drop-down.
         */
        void showHistory();
    }
}
