/*
 * Checks ShapeModel built from Material style resources and from its builder. Every size is
 * resolved against one 100 x 40 bounds, so relative sizes become fixed pixels: 0.5 of the 40-pixel
 * short side gives 20. sizes lists the corners clockwise from the top left.
 */
package app.shape

import android.graphics.RectF
import com.google.android.material.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShapeModelTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val b = RectF(0f, 0f, 100f, 40f)
    private fun sizes(m: ShapeModel) = listOf(m.topLeftCornerSize, m.topRightCornerSize, m.bottomRightCornerSize, m.bottomLeftCornerSize).map { it.getCornerSize(b) }

    /** From styles: the overlay wins, per-corner beats shared beats default, dimensions in pixels, fractions of the bounds. */
    @Test fun fromStyleAndAttributeSet() {
        // The expected top corners are 4 dp, turned into pixels with the test density.
        val px = 4 * ctx.resources.displayMetrics.density
        val small = R.style.ShapeAppearance_MaterialComponents_SmallComponent
        val m = ShapeModel.fromStyle(ctx, small, R.style.ShapeAppearanceOverlay_MaterialComponents_BottomSheet).build()
        // With the bottom sheet overlay, the top corners keep the style's size and the bottom ones
        // become 0.
        assertEquals(listOf(px, px, 0f, 0f), sizes(m)); assertTrue(m.topLeftCorner is RoundedCornerTreatment)
        // The chip overlay gives 20 on every corner, half of the 40-pixel short side.
        assertEquals(List(4) { 20f }, sizes(ShapeModel.fromStyle(ctx, small, R.style.ShapeAppearanceOverlay_MaterialComponents_Chip).build()))
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearanceOverlay.Material3.Corner.Top").build()
        // The top corners take the default 7 passed as the last argument, and the bottom ones are
        // 0.
        assertEquals(listOf(7f, 7f, 0f, 0f), sizes(ShapeModel.fromAttributeSetWithDefault(ctx, attrs, 0, 0, 7).build()))
    }

    /** Builder and transforms: a treatment's radius, withCornerSize, transformCornerSizes; isRoundRect needs equal sizes, rounded corners, plain edges. */
    @Test fun builderTransformsAndRoundRect() {
        // The treatment's radius 3 replaces the top-left 8 when it is set. The sizes are then
        // unequal, so the shape is not a round rect.
        val m = ShapeModel.builder().setAllCornerSizes(8f).setTopLeftCorner(RoundedCornerTreatment(3f)).build()
        assertEquals(listOf(3f, 8f, 8f, 8f), sizes(m)); assertFalse(m.isRoundRect(b))
        // Doubles each resolved size (3 to 6, 8 to 16); assertSame shows the treatments are
        // carried over unchanged.
        val doubled = m.transformCornerSizes { AbsoluteCornerSize(it.getCornerSize(b) * 2) }
        assertEquals(listOf(6f, 16f, 16f, 16f), sizes(doubled)); assertSame(m.topLeftCorner, doubled.topLeftCorner)
        val half = m.withCornerSize(ShapeModel.relativeHalfCorner)
        assertEquals(List(4) { 20f }, sizes(half)); assertTrue(half.isRoundRect(b))
        // Family 1 is the cut value in ShapeTreatments, so one cut corner fails isRoundRect
        // although all sizes stay 20.
        assertFalse(half.toBuilder().setBottomLeftCorner(1, ShapeModel.relativeHalfCorner).build().isRoundRect(b))
        // apply changes half itself. An anonymous EdgeTreatment subclass is not the exact class,
        // so the edge counts as shaped.
        assertFalse(half.apply { leftEdge = object : EdgeTreatment() {} }.isRoundRect(b))
    }
}
