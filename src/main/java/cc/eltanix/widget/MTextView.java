/*
 * A TextView that shows text with all whitespace removed, after a leading indent made of
 * full-width space characters. The indent count comes from the indentCount XML attribute, from
 * setIndent, or from sethead. sethead sizes the indent so it is at least as wide as a given
 * heading string. setIndent redraws the last text passed to setMText, so the indent can be changed
 * after the text is set.
 */
package cc.eltanix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynorio.car.R;

import java.util.Locale;

/**
 *
 * Custom Book-style TextView
 */
public class MTextView extends TextView {

    private int indentCount = 0;

    /**
     * This constructor reads no attributes, so the indent starts at 0.
     */
    public MTextView(Context context) {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public MTextView(Context context, AttributeSet attrs,
                     int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    /**
     * Holds the text exactly as given to setMText, before whitespace is stripped, so setIndent can
     * re-render it.
     */
    private String text = null;
    private String headText = null;

    /**
     * The indent is built into the format string and the text is passed as an argument, so a '%'
     * in the text is printed literally. For example, indentCount 2 and "a b" display as two
     * full-width spaces followed by "ab".
     */
    public void setMText(String text) {
        this.text = text;
        String format = "%s";
        if (indentCount > 0) {
            for (int i = 0; i < indentCount; i++) {
                format = "　" + format;
            }
        }
        text = text.replaceAll("\\s*", "");
        setText(String.format(Locale.CHINA, format, text));
    }

    public void setIndent(int indentCount) {
        this.indentCount = indentCount;
        if (text != null) {
            setMText(text);
        }
    }

    /**
     * Adds full-width spaces one at a time until their measured width reaches the heading's width,
     * and uses that count as the indent. The count starts at 1, so even an empty heading gives an
     * indent of one.
     */
    public void sethead(String text) {
        this.headText = text;
        Paint p = getPaint();
        float measureText = p.measureText(text);
        String one = "　";
        int num = 1;
        while (measureText > p.measureText(one)) {
            one += "　";
            num++;
        }

        setIndent(num);
    }

    /**
     * Reads only the indentCount attribute. It is applied the next time setMText or setIndent
     * runs, not to text already set from XML.
     */
    private final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MTextView);
        int attribute = 0;
        for (int i = 0, n = ta.length(); i < n; i++) {
            attribute = ta.getIndex(i);

            switch (attribute) {
                case R.styleable.MTextView_indentCount:
                    indentCount = ta.getInteger(i, 0);
                    break;

                default:
                    break;
            }
        }

        ta.recycle();
    }
}
