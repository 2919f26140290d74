/*
 * Target that can check for a drawable and place one at an index.
 */
package unnamed;

import android.graphics.drawable.Drawable;

interface DrawableSink {
    boolean hasDrawable(Drawable drawable);

    void setDrawableAt(Drawable drawable, int index);
}
