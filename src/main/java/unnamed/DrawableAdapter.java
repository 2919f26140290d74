package unnamed;

import android.graphics.drawable.Drawable;

class DrawableAdapter extends LayoutDirectionBase {

    @Override
    public void setLayoutDirection(Drawable mCallerIcon, int type) {
        DrawableLayoutDirection.setLayoutDirection(mCallerIcon, type);
    }

}
