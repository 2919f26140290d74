package unnamed;

import android.graphics.drawable.Drawable;

/**
 * sets the layout direction of a drawable; the subclasses pass it on to DrawableLayoutDirection
 */
abstract class LayoutDirectionBase {
    public abstract void setLayoutDirection(Drawable drawable, int layoutDirection);
}
