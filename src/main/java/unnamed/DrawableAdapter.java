/*
 * Implements LayoutDirectionBase by forwarding each layout-direction change straight to
 * DrawableLayoutDirection.
 */
package unnamed;

import android.graphics.drawable.Drawable;

class DrawableAdapter extends LayoutDirectionBase {

    @Override
    public void setLayoutDirection(Drawable drawable, int layoutDirection) {
        DrawableLayoutDirection.setLayoutDirection(drawable, layoutDirection);
    }

}
