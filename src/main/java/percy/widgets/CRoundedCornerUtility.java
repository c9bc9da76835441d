/*
 * Gives a view a one-color background with equally rounded corners.
 */
package percy.widgets;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class CRoundedCornerUtility {
    public static void Make_rounded_corner(View view, int color, float corner)
    {
        // All three stops share one color, so the gradient paints solid.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { color, color, color });

        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Radii come as four (x, y) corner pairs, so every corner is circular.
        drawable.setCornerRadii(new float[] { corner, corner, corner, corner, corner, corner, corner, corner });

        view.setBackgroundDrawable(drawable);
    }
}
