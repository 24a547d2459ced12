package app.shape;

/**
 * How a corner of a ShapeModel is drawn. This base class is a plain corner and carries no size;
 * the subclasses say how the corner is cut away. The size itself is held apart in a CornerSize.
 */
public class CornerTreatment {

    public CornerTreatment() {
    }
}
