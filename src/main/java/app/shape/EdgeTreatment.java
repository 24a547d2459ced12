package app.shape;

/**
 * How an edge of a ShapeModel is drawn. This class itself is a straight edge; ShapeModel's
 * isRoundRect accepts only this exact class, so any subclass counts as a shaped edge.
 */
public class EdgeTreatment {

    public EdgeTreatment() {
    }
}
