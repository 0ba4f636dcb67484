/*
 * An EditText that draws its own look. The real text is transparent and the cursor and background
 * are off, while onDraw paints a row of length boxes with each typed character, or the mask,
 * centred in its box. A length filter limits input to length characters. A text watcher redraws on
 * every change and calls the listener when the text reaches exactly length. setInputStyle changes
 * colour, size, box count, visibility and mask together and resets the filter to the new length.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * A pay-password box: a row of N boxes, one per character, each typed character shown as the mask character
 * (or as itself when the input is visible). The listener hears the password once all N are typed.
 */
public class PayPasswordInput extends EditText {

    public interface OnPasswordFinishListener {
        void onPasswordFinish(String password);
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Number of boxes and the input limit; 6 until setInputStyle changes it.
     */
    private int length = 6;
    private boolean visible;
    private String mask = "\u25CF";
    private OnPasswordFinishListener listener;

    public PayPasswordInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The number password type brings up a numeric keyboard.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        // Transparent text, a hidden cursor and no background leave only what onDraw paints on
        // screen.
        setTextColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setBackground(null);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidate();
                // The listener is called on every change that leaves exactly length characters, so
                // deleting the last character and typing it again calls it again.
                if (s.length() == length && listener != null) {
                    listener.onPasswordFinish(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setBorderLineColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /** Text colour, text size in sp, number of boxes, whether typed characters show as themselves, mask character. */
    public void setInputStyle(int textColor, int textSizeSp, int length, boolean visible, int maskChar) {
        textPaint.setColor(textColor);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                getResources().getDisplayMetrics()));
        this.length = length;
        this.visible = visible;
        // maskChar is cast to char, which keeps its low 16 bits as one character.
        this.mask = String.valueOf((char) maskChar);
        // A smaller length doesn't cut text that is already typed; onDraw then shows only the
        // first length characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        invalidate();
    }

    public void setOnPasswordFinishListener(OnPasswordFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 1 pixel margin on each side keeps the 2 pixel border lines inside the view. For a 602
        // pixel wide view and 6 boxes, each box is 100 pixels wide and the row runs from x=1 to
        // x=601.
        float box = (float) (getWidth() - 2) / length;
        float height = getHeight() - 2;
        String text = getText().toString();
        for (int i = 0; i < length; i++) {
            canvas.drawRect(1 + i * box, 1, 1 + (i + 1) * box, height, borderPaint);
            if (i < text.length()) {
                String shown = visible ? text.substring(i, i + 1) : mask;
                // ascent is negative, so taking away half of descent plus ascent puts the baseline
                // where the glyphs centre on height / 2.
                float y = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
                // x is the centre of box i, and the Paint is set to centre-aligned so the
                // character centres there.
                canvas.drawText(shown, 1 + i * box + box / 2, y, textPaint);
            }
        }
    }
}
