package app.shape;

import android.graphics.RectF;

/**
 * A corner size given as a fraction of the smaller side of the bounds, so 0.5 on a 100 x 40
 * shape gives 20 pixels, a fully rounded end.
 */
public final class RelativeCornerSize implements CornerSize {

    private final float percent;

    public RelativeCornerSize(float percent) {
        this.percent = percent;
    }

    @Override
    public float getCornerSize(RectF bounds) {
        return percent * Math.min(bounds.width(), bounds.height());
    }
}
