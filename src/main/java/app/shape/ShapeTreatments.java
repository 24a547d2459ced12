package app.shape;

/**
 * Creates the corner and edge treatments ShapeModel starts from or reads from a style.
 */
public final class ShapeTreatments {

    /** The cornerFamily values of the ShapeAppearance style attributes. */
    private static final int CORNER_FAMILY_ROUNDED = 0;
    private static final int CORNER_FAMILY_CUT = 1;

    private ShapeTreatments() {
    }

    /**
     * Returns a treatment for a cornerFamily value: 1 gives a cut corner, 0 and any unknown value
     * a rounded one. The treatment carries no size, so the size set next to it on the builder is
     * the one that counts.
     */
    public static CornerTreatment createCornerTreatment(int cornerFamily) {
        switch (cornerFamily) {
            case CORNER_FAMILY_CUT:
                return new CutCornerTreatment();
            case CORNER_FAMILY_ROUNDED:
            default:
                return new RoundedCornerTreatment();
        }
    }

    /**
     * A rounded corner that carries no size. Together with an absolute size of 0 it draws a
     * square corner, and setting it on a builder leaves the corner size unchanged.
     */
    public static CornerTreatment createDefaultCornerTreatment() {
        return new RoundedCornerTreatment();
    }

    /** A straight edge. */
    public static EdgeTreatment createDefaultEdgeTreatment() {
        return new EdgeTreatment();
    }
}
