package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A sink that holds nothing: it never reports a drawable and ignores placements.
 */
class NullDrawableListener implements DrawableSink {
    NullDrawableListener()
    {
    }

    public boolean hasDrawable(Drawable drawable)
    {
        return false;
    }

    public void setDrawableAt(Drawable drawable, int index)
    {
    }
}
