package app.shape;

/**
 * A corner cut off by a straight line.
 */
public class CutCornerTreatment extends CornerTreatment {

    /**
     * The cut size this treatment carries, or -1 when it carries none. ShapeModel.Builder copies
     * a carried size into the corner size when the treatment is set; -1 leaves the size alone.
     */
    final float size;

    /** A cut corner that carries no size, so the corner keeps its own CornerSize. */
    public CutCornerTreatment() {
        this(-1);
    }

    /** A cut corner whose size replaces the corner size when it is set on a builder. */
    public CutCornerTreatment(float size) {
        this.size = size;
    }
}
