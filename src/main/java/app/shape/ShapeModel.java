/*
 * Describes a shape by its four corners and four edges, each corner pairing a treatment with a
 * size. A model is built through the nested Builder, which starts from defaults (zero absolute
 * sizes and default treatments) or from a copy of an existing model. The static factories resolve
 * the Material ShapeAppearance attributes, either from a theme and an optional overlay or from a
 * view's AttributeSet, into a Builder. Derived copies (withCornerSize, transformCornerSizes) go
 * through toBuilder and build, so the model itself is never modified after construction.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ShapeModel {

    /**
     * Package-private rather than private, so the Builder copy constructor reads them directly.
     */
    CornerTreatment
            topLeftCorner,
            topRightCorner,
            bottomRightCorner,
            bottomLeftCorner;

    CornerSize
            topLeftCornerSize,
            topRightCornerSize,
            bottomRightCornerSize,
            bottomLeftCornerSize;

    EdgeTreatment
            topEdge,
            rightEdge,
            bottomEdge,
            leftEdge;

    /**
     * One shared instance, built once with a relative value of 0.5f.
     */
    public static final CornerSize relativeHalfCorner = new RelativeCornerSize(0.5f);

    public static ShapeModel.Builder builder() {
        return new ShapeModel.Builder();
    }

    /**
     * Same values a fresh Builder starts with: default corner and edge treatments and an absolute
     * size of 0 for every corner.
     */
    public ShapeModel() {
        topLeftCorner = ShapeTreatments.createDefaultCornerTreatment();
        topRightCorner = ShapeTreatments.createDefaultCornerTreatment();
        bottomRightCorner = ShapeTreatments.createDefaultCornerTreatment();
        bottomLeftCorner = ShapeTreatments.createDefaultCornerTreatment();
        topLeftCornerSize = new AbsoluteCornerSize(0);
        topRightCornerSize = new AbsoluteCornerSize(0);
        bottomRightCornerSize = new AbsoluteCornerSize(0);
        bottomLeftCornerSize = new AbsoluteCornerSize(0);
        topEdge = ShapeTreatments.createDefaultEdgeTreatment();
        rightEdge = ShapeTreatments.createDefaultEdgeTreatment();
        bottomEdge = ShapeTreatments.createDefaultEdgeTreatment();
        leftEdge = ShapeTreatments.createDefaultEdgeTreatment();
    }


    /**
     * Uses an absolute default of 0 for any corner whose size the styles leave unset.
     */
    public static ShapeModel.Builder fromStyle(Context context, int shapeTheme, int overlayTheme) {
        return fromStyleWithDefault(context, shapeTheme, overlayTheme, 0);
    }

    /**
     * Wraps the pixel default in an AbsoluteCornerSize so fromAttributes can use it like any
     * CornerSize.
     */
    private static ShapeModel.Builder fromStyleWithDefault(Context context, int shapeTheme, int overlayTheme, int defaultCornerSize) {
        return fromAttributes(context, shapeTheme, overlayTheme, new AbsoluteCornerSize(defaultCornerSize));
    }

    /**
     * Only corner families and corner sizes are read from the styles; all four edges keep the
     * Builder's default treatment.
     */
    private static ShapeModel.Builder fromAttributes(
            Context context, int shapeTheme, int overlayTheme, CornerSize defaultCornerSize) {
        // The shape style is applied as a theme so that obtainStyledAttributes without an
        // AttributeSet resolves the ShapeAppearance attributes from it.
        context = new ContextThemeWrapper(context, shapeTheme);

        // The overlay is layered on top of the shape theme, so any attribute it defines wins; an
        // id of 0 means there is no overlay and the step is skipped.
        if (overlayTheme != 0) {
            context = new ContextThemeWrapper(context, overlayTheme);
        }

        TypedArray a = context.obtainStyledAttributes(R.styleable.ShapeAppearance);
        try {
            // Each per-corner family falls back to the shared cornerFamily, which itself defaults
            // to 0 when neither style defines it.
            int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);

            // Sizes use a fallback chain from per-corner size to the shared cornerSize to the
            // caller's default. For example, with cornerSize at 8dp on a density of 2 and
            // cornerSizeTopLeft at 50%, the top left corner gets a relative 0.5 and the other
            // three get an absolute 16 px.
            CornerSize cornerSize = readCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
            CornerSize cornerSizeTopLeft = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
            CornerSize cornerSizeTopRight = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
            CornerSize cornerSizeBottomRight = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
            CornerSize cornerSizeBottomLeft = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

            // Each setter first installs the treatment for the family and then the resolved size,
            // so the size read from the style overrides any size the treatment carries.
            return new ShapeModel.Builder()
                    .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
                    .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
                    .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
                    .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
        } finally {
            // Recycling in finally returns the TypedArray even when a read throws.
            a.recycle();
        }
    }

    /**
     * Defaults every unset corner size to an absolute 0 px.
     */
    public static ShapeModel.Builder fromAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return fromAttributeSetWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    public static ShapeModel.Builder fromAttributeSetWithDefault(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int defaultCornerSize) {
        return fromAttributeSetAndDefault(context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
    }

    /**
     * Only the two resource ids are read from the view attributes; the actual corner values come
     * from those styles in fromAttributes. A missing attribute gives 0, which for the overlay
     * means no overlay is applied.
     */
    public static ShapeModel.Builder fromAttributeSetAndDefault(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, CornerSize defaultCornerSize) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
        int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
        // Recycled before the next lookup, because the ids are all that is needed from this array.
        a.recycle();

        return fromAttributes(context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
    }

    /**
     * Interprets one attribute as a corner size: unset gives the default, a dimension gives an
     * absolute pixel size, and a fraction gives a relative size.
     */
    private static CornerSize readCornerSize(
            TypedArray attributes, int index, CornerSize defaultValue) {
        TypedValue value = attributes.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return new AbsoluteCornerSize(
                    TypedValue.complexToDimensionPixelSize(value.data, attributes.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Try to treat any fraction as a relative size.
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        }
        // Any other value type, such as a plain integer, is ignored in favour of the default.
        return defaultValue;
    }

    public EdgeTreatment getTopEdge() {
        return topEdge;
    }

    public EdgeTreatment getBottomEdge() {
        return bottomEdge;
    }

    public CornerSize getBottomLeftCornerSize() {
        return bottomLeftCornerSize;
    }

    public CornerTreatment getBottomLeftCorner() {
        return bottomLeftCorner;
    }

    public CornerSize getBottomRightCornerSize() {
        return bottomRightCornerSize;
    }

    public EdgeTreatment getLeftEdge() {
        return leftEdge;
    }

    public EdgeTreatment getRightEdge() {
        return rightEdge;
    }

    public CornerTreatment getTopLeftCorner() {
        return topLeftCorner;
    }

    public CornerSize getTopLeftCornerSize() {
        return topLeftCornerSize;
    }

    public CornerTreatment getTopRightCorner() {
        return topRightCorner;
    }

    public CornerSize getTopRightCornerSize() {
        return topRightCornerSize;
    }

    public CornerTreatment getBottomRightCorner() {
        return bottomRightCorner;
    }


    /**
     * True only when all four edges are exactly the base EdgeTreatment class (a subclass fails the
     * getClass check), all four corner sizes resolve to the same float for these bounds, and all
     * four corners are rounded treatments. For instance, rounded corners of 8, 8, 8 and 8 px give
     * true, while 8, 8, 8 and 4 give false.
     */
    public boolean isRoundRect(RectF bounds) {
        boolean isEdgeSquare = leftEdge.getClass().equals(EdgeTreatment.class)
                && rightEdge.getClass().equals(EdgeTreatment.class)
                && topEdge.getClass().equals(EdgeTreatment.class)
                && bottomEdge.getClass().equals(EdgeTreatment.class);

        // Sizes are resolved against the bounds, so relative sizes are compared by their pixel
        // result; the comparison uses exact float equality.
        float topLeftCornerSize = this.topLeftCornerSize.getCornerSize(bounds);
        boolean hasEqualCornerSizes =
                this.topRightCornerSize.getCornerSize(bounds) == topLeftCornerSize
                        && this.bottomLeftCornerSize.getCornerSize(bounds) == topLeftCornerSize
                        && this.bottomRightCornerSize.getCornerSize(bounds) == topLeftCornerSize;

        boolean hasRoundedCorners =
                (topRightCorner instanceof RoundedCornerTreatment
                        && topLeftCorner instanceof RoundedCornerTreatment
                        && bottomRightCorner instanceof RoundedCornerTreatment
                        && bottomLeftCorner instanceof RoundedCornerTreatment);

        return isEdgeSquare && hasEqualCornerSizes && hasRoundedCorners;
    }

    /**
     * Collects treatments, sizes and edges before a model is built; every setter returns this so
     * calls can be chained.
     */
    public static final class Builder {

        private CornerTreatment
                topLeftCorner = ShapeTreatments.createDefaultCornerTreatment(),
                topRightCorner = ShapeTreatments.createDefaultCornerTreatment(),
                bottomRightCorner = ShapeTreatments.createDefaultCornerTreatment(),
                bottomLeftCorner = ShapeTreatments.createDefaultCornerTreatment();

        private CornerSize
                topLeftCornerSize = new AbsoluteCornerSize(0),
                topRightCornerSize = new AbsoluteCornerSize(0),
                bottomRightCornerSize = new AbsoluteCornerSize(0),
                bottomLeftCornerSize = new AbsoluteCornerSize(0);

        private EdgeTreatment
                topEdge = ShapeTreatments.createDefaultEdgeTreatment(),
                rightEdge = ShapeTreatments.createDefaultEdgeTreatment(),
                bottomEdge = ShapeTreatments.createDefaultEdgeTreatment(),
                leftEdge = ShapeTreatments.createDefaultEdgeTreatment();

        public Builder() {
        }

        /** Returns the size carried by the treatment, or -1 if it carries none. */
        private static float getCornerSizeOf(CornerTreatment treatment) {
            if (treatment instanceof CutCornerTreatment) {
                return ((CutCornerTreatment) treatment).size;
            }
            if (treatment instanceof RoundedCornerTreatment) {
                return ((RoundedCornerTreatment) treatment).radius;
            }

            return -1;
        }

        /**
         * Each corner gets its own AbsoluteCornerSize built from the same float.
         */
        public ShapeModel.Builder setAllCornerSizes(float cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * All four corners share the one CornerSize object passed in.
         */
        public ShapeModel.Builder setAllCornerSizes(CornerSize cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Creates a treatment for the family and then sets the size, so the given size replaces
         * any size taken from the treatment.
         */
        public ShapeModel.Builder setBottomLeftCorner(int cornerFamily, CornerSize cornerSize) {
            return setBottomLeftCorner(ShapeTreatments.createCornerTreatment(cornerFamily)).setBottomLeftCornerSize(cornerSize);
        }

        /**
         * A cut or rounded treatment also sets the corner size from its own size or radius. Other
         * treatments leave the current size unchanged.
         */
        public ShapeModel.Builder setBottomLeftCorner(CornerTreatment bottomLeftCornerTreatment) {
            this.bottomLeftCorner = bottomLeftCornerTreatment;
            float size = getCornerSizeOf(bottomLeftCornerTreatment);
            if (size != -1) {
                setBottomLeftCornerSize(size);
            }
            return this;
        }


        /**
         * The float is taken as an absolute size in pixels.
         */
        public ShapeModel.Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
            return this;
        }

        /** Sets the corner size for the bottom left corner. */
        public ShapeModel.Builder setBottomLeftCornerSize(CornerSize bottomLeftCornerSize) {
            this.bottomLeftCornerSize = bottomLeftCornerSize;
            return this;
        }

        /**
         * Same order as the bottom left version: the treatment is set first and the given size
         * wins.
         */
        public ShapeModel.Builder setBottomRightCorner(int cornerFamily, CornerSize cornerSize) {
            return setBottomRightCorner(ShapeTreatments.createCornerTreatment(cornerFamily)).setBottomRightCornerSize(cornerSize);
        }

        /**
         * Copies a cut or rounded treatment's size into the corner size, as for the bottom left
         * corner.
         */
        public ShapeModel.Builder setBottomRightCorner(CornerTreatment bottomRightCornerTreatment) {
            this.bottomRightCorner = bottomRightCornerTreatment;
            float size = getCornerSizeOf(bottomRightCornerTreatment);
            if (size != -1) {
                setBottomRightCornerSize(size);
            }
            return this;
        }


        public ShapeModel.Builder setBottomRightCornerSize(float bottomRightCornerSize) {
            this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
            return this;
        }


        public ShapeModel.Builder setBottomRightCornerSize(CornerSize bottomRightCornerSize) {
            this.bottomRightCornerSize = bottomRightCornerSize;
            return this;
        }


        /**
         * Treatment first, then the explicit size, so the given size is the one kept.
         */
        public ShapeModel.Builder setTopLeftCorner(int cornerFamily, CornerSize cornerSize) {
            return setTopLeftCorner(ShapeTreatments.createCornerTreatment(cornerFamily)).setTopLeftCornerSize(cornerSize);
        }

        /**
         * A cut or rounded treatment also sets the top left size from its size or radius.
         */
        public ShapeModel.Builder setTopLeftCorner(CornerTreatment topLeftCornerTreatment) {
            this.topLeftCorner = topLeftCornerTreatment;
            float size = getCornerSizeOf(topLeftCornerTreatment);
            if (size != -1) {
                setTopLeftCornerSize(size);
            }
            return this;
        }


        public ShapeModel.Builder setTopLeftCornerSize(float topLeftCornerSize) {
            this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
            return this;
        }


        public ShapeModel.Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
            this.topLeftCornerSize = topLeftCornerSize;
            return this;
        }


        /**
         * Treatment first, then the explicit size, which overrides any size from the treatment.
         */
        public ShapeModel.Builder setTopRightCorner(int cornerFamily, CornerSize cornerSize) {
            return setTopRightCorner(ShapeTreatments.createCornerTreatment(cornerFamily)).setTopRightCornerSize(cornerSize);
        }


        /**
         * A cut or rounded treatment also sets the top right size from its size or radius.
         */
        public ShapeModel.Builder setTopRightCorner(CornerTreatment topRightCornerTreatment) {
            this.topRightCorner = topRightCornerTreatment;
            float size = getCornerSizeOf(topRightCornerTreatment);
            if (size != -1) {
                setTopRightCornerSize(size);
            }
            return this;
        }


        public ShapeModel.Builder setTopRightCornerSize(float topRightCornerSize) {
            this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
            return this;
        }


        public ShapeModel.Builder setTopRightCornerSize(CornerSize topRightCornerSize) {
            this.topRightCornerSize = topRightCornerSize;
            return this;
        }

        /**
         * Copies references, not values, so the new builder and the source model hold the same
         * treatment, size and edge objects.
         */
        public Builder(ShapeModel other) {
            this.topLeftCorner = other.topLeftCorner;
            this.topRightCorner = other.topRightCorner;
            this.bottomRightCorner = other.bottomRightCorner;
            this.bottomLeftCorner = other.bottomLeftCorner;
            this.topLeftCornerSize = other.topLeftCornerSize;
            this.topRightCornerSize = other.topRightCornerSize;
            this.bottomRightCornerSize = other.bottomRightCornerSize;
            this.bottomLeftCornerSize = other.bottomLeftCornerSize;
            this.topEdge = other.topEdge;
            this.rightEdge = other.rightEdge;
            this.bottomEdge = other.bottomEdge;
            this.leftEdge = other.leftEdge;
        }

        /**
         * The builder stays usable after build, and each call makes a new model from its current
         * fields.
         */
        public ShapeModel build() {
            return new ShapeModel(this);
        }
    }

    /** Return a builder for a copy of this {@link ShapeModel}. */
    public ShapeModel.Builder toBuilder() {
        return new ShapeModel.Builder(this);
    }

    /** Constructs a {@link ShapeModel} from builder. */
    private ShapeModel(ShapeModel.Builder builder) {
        // Field-for-field copy of the builder's references; later changes to the builder do not
        // affect this model.
        this.topLeftCorner = builder.topLeftCorner;
        this.topRightCorner = builder.topRightCorner;
        this.bottomRightCorner = builder.bottomRightCorner;
        this.bottomLeftCorner = builder.bottomLeftCorner;
        this.topLeftCornerSize = builder.topLeftCornerSize;
        this.topRightCornerSize = builder.topRightCornerSize;
        this.bottomRightCornerSize = builder.bottomRightCornerSize;
        this.bottomLeftCornerSize = builder.bottomLeftCornerSize;
        this.topEdge = builder.topEdge;
        this.rightEdge = builder.rightEdge;
        this.bottomEdge = builder.bottomEdge;
        this.leftEdge = builder.leftEdge;
    }
    /** Returns a copy of this abstract shape with all the corner sizes replaced. */
    public ShapeModel withCornerSize(float cornerSize) {
        // Only the sizes change; corner treatments and edges come over from this model unchanged.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }


    /** Returns a copy of this abstract shape with all the corner sizes replaced. */
    public ShapeModel withCornerSize(CornerSize cornerSize) {
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Maps one CornerSize to another; transformCornerSizes calls it once for each of the four
     * corners.
     */
    public interface SizeTransform {
        CornerSize apply(CornerSize cornerSize);
    }

    /**
     * Returns a copy of this abstract shape with a transform applied to all the corner sizes.
     *
     * @param transform A transform to apply to every corner size present.
     */
    public ShapeModel transformCornerSizes(SizeTransform transform) {
        // The transform receives this model's current sizes, and its results replace them on a
        // copy whose treatments and edges are unchanged.
        return toBuilder()
                .setTopLeftCornerSize(transform.apply(getTopLeftCornerSize()))
                .setTopRightCornerSize(transform.apply(getTopRightCornerSize()))
                .setBottomLeftCornerSize(transform.apply(getBottomLeftCornerSize()))
                .setBottomRightCornerSize(transform.apply(getBottomRightCornerSize()))
                .build();
    }

}
