package app.shape;

/**
 * A corner rounded by a circular arc. ShapeModel counts any instance as rounded when it checks
 * isRoundRect.
 */
public class RoundedCornerTreatment extends CornerTreatment {

    /**
     * The radius this treatment carries, or -1 when it carries none. ShapeModel.Builder copies a
     * carried radius into the corner size when the treatment is set; -1 leaves the size alone.
     */
    final float radius;

    /** A rounded corner that carries no radius, so the corner keeps its own CornerSize. */
    public RoundedCornerTreatment() {
        this(-1);
    }

    /** A rounded corner whose radius replaces the corner size when it is set on a builder. */
    public RoundedCornerTreatment(float radius) {
        this.radius = radius;
    }
}
