/*
 * Checks that CustomRectangleView draws the four rectangles set through its setters, in setter
 * order, in one colour. A Canvas subclass records the bounds and paint colour of each drawRect
 * call instead of drawing, and view.draw runs the view's drawing with it.
 */
package net.galvitec.btcontrol702.draw;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomRectangleViewTest {
    @Test
    public void drawsTheFourRectanglesWhereTheSettersPutThemInItsColour() {
        final List<RectF> drawn = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();
        // Only drawRect is overridden, so other calls made during draw go to the plain Canvas and
        // are not recorded; the lists hold rectangles alone.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add(new RectF(left, top, right, bottom));
                colours.add(paint.getColor());
            }
        };
        CustomRectangleView view = new CustomRectangleView(RuntimeEnvironment.getApplication());
        // The arguments read as left, top, right and bottom, as the RectF values compared below
        // show.
        view.setRectangleSize1(0, 0, 10, 20);
        view.setRectangleSize2(10, 0, 30, 20);
        view.setRectangleSize3(0, 20, 10, 50);
        view.setRectangleSize4(10, 20, 40, 60);
        view.draw(canvas);

        assertEquals(Arrays.asList(new RectF(0, 0, 10, 20), new RectF(10, 0, 30, 20), new RectF(0, 20, 10, 50),
                new RectF(10, 20, 40, 60)), drawn);
        // All four rectangles share the one colour #dc6b6b.
        assertEquals(Arrays.asList(Color.parseColor("#dc6b6b"), Color.parseColor("#dc6b6b"),
                Color.parseColor("#dc6b6b"), Color.parseColor("#dc6b6b")), colours);
    }
}
