/*
 * Forwards a layout direction change straight to the given Drawable's own setter.
 */
package unnamed;

import android.graphics.drawable.Drawable;

class DrawableLayoutDirection {
    public static void setLayoutDirection(Drawable drawable, int layoutDirection) {
        drawable.setLayoutDirection(layoutDirection);
    }
}
