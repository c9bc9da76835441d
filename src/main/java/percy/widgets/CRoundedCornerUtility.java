package percy.widgets;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class CRoundedCornerUtility {
    public static void Make_rounded_corner(View view, int line_color, float corner)
    {
        // Three equal stops make the gradient a solid fill.
        GradientDrawable mDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { line_color, line_color, line_color });

        mDrawable.setGradientType(GradientDrawable.RECTANGLE);
        // One x,y radius pair per corner, all equal.
        mDrawable.setCornerRadii(new float[] { corner, corner, corner, corner, corner, corner, corner, corner });

        view.setBackgroundDrawable(mDrawable);
    }
}
