/*
 * Implements LayoutDirectionBase by passing each layout direction change to
 * DrawableLayoutDirection.
 */
package unnamed;

import android.graphics.drawable.Drawable;

class LayoutDirectionDrawableImpl extends LayoutDirectionBase {

	@Override
	public void setLayoutDirection(Drawable drawable, int layoutDirection) {
			DrawableLayoutDirection.setLayoutDirection(drawable, layoutDirection);
	}
}
