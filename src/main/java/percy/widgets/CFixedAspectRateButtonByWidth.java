/*
 * Button whose measured height is derived from the width it is offered, using the ratio passed to
 * Set_rate; if either ratio part is zero it measures as a plain button.
 */
package percy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CFixedAspectRateButtonByWidth extends Button {
    private int m_width = 0;
    private int m_height = 0;

    public CFixedAspectRateButtonByWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void Set_rate(int width, int height)
    {
        m_width = width;
        m_height=height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec)
    {
        if (m_width == 0 || m_height == 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Float math then truncation: a width of 300 at rate 4:3 gives 300 * 3 / 4 = 225.
            int height = (int)((float)width * m_height / m_width);
            setMeasuredDimension(width, height);
        }
    }
}
