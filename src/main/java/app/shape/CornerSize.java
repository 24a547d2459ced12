package app.shape;

import android.graphics.RectF;

/**
 * The size of one corner, resolved against the bounds of the shape it belongs to.
 */
public interface CornerSize {

    /** Returns the size in pixels for a shape drawn in these bounds. */
    float getCornerSize(RectF bounds);
}
