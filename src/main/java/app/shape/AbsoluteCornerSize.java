package app.shape;

import android.graphics.RectF;

/**
 * A corner size in pixels that stays the same whatever the bounds.
 */
public final class AbsoluteCornerSize implements CornerSize {

    private final float size;

    public AbsoluteCornerSize(float size) {
        this.size = size;
    }

    @Override
    public float getCornerSize(RectF bounds) {
        return size;
    }
}
