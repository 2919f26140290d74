package unnamed;

import android.graphics.drawable.Drawable;

class DrawableAdapter extends Renderer {

    @Override
    public void draw(Drawable mCallerIcon, int type) {
        DrawableUtil.apply(mCallerIcon, type);
    }

}
