/*
 * Custom View that fills four rectangles with one fixed color. Each public setter replaces one
 * rectangle's edges and calls invalidate, so onDraw later repaints all four from the stored
 * fields.
 */
package net.galvitec.btcontrol702.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CustomRectangleView extends View {
    /**
     * Built once in init and shared by all four drawRect calls, so every rectangle has the same
     * color.
     */
    private Paint paint;
    /**
     * Until a setter runs, each rectangle spans 1 to 2 on both axes: a one-pixel square at the
     * same spot.
     */
    private int left1 = 1;
    private int top1 = 1;
    private int right1 = 2;
    private int bottom1 = 2;
    private int left2 = 1;
    private int top2 = 1;
    private int right2 = 2;
    private int bottom2 = 2;
    private int left3 = 1;
    private int top3 = 1;
    private int right3 = 2;
    private int bottom3 = 2;
    private int left4 = 1;
    private int top4 = 1;
    private int right4 = 2;
    private int bottom4 = 2;

    public CustomRectangleView(Context context) {
        super(context);
        init();
    }

    public CustomRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomRectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so paint is set before onDraw can use it.
     */
    private void init() {
        paint = new Paint();
        int backgroundColor = Color.parseColor("#dc6b6b");
        paint.setColor(backgroundColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Gambar empat rectangle
        canvas.drawRect(left1, top1, right1, bottom1, paint);
        // Drawn in order 1 to 4. Later ones cover earlier ones where they overlap, which looks the
        // same because the paint is the same.
        canvas.drawRect(left2, top2, right2, bottom2, paint);
        canvas.drawRect(left3, top3, right3, bottom3, paint);
        canvas.drawRect(left4, top4, right4, bottom4, paint);
    }

    // Method untuk mengatur ukuran rectangle pertama
    public void setRectangleSize1(int left, int top, int right, int bottom) {
        // Edges are view pixels and are not checked. For example, (10, 20, 110, 70) gives a 100 by
        // 50 rectangle.
        this.left1 = left;
        this.top1 = top;
        this.right1 = right;
        this.bottom1 = bottom;
        invalidate(); // Memicu ulang draw ketika ukuran berubah
    }

    // Method untuk mengatur ukuran rectangle kedua
    public void setRectangleSize2(int left, int top, int right, int bottom) {
        this.left2 = left;
        this.top2 = top;
        this.right2 = right;
        this.bottom2 = bottom;
        invalidate(); // Memicu ulang draw ketika ukuran berubah
    }

    // Method untuk mengatur ukuran rectangle ketiga
    public void setRectangleSize3(int left, int top, int right, int bottom) {
        this.left3 = left;
        this.top3 = top;
        this.right3 = right;
        this.bottom3 = bottom;
        invalidate(); // Memicu ulang draw ketika ukuran berubah
    }

    // Method untuk mengatur ukuran rectangle keempat
    public void setRectangleSize4(int left, int top, int right, int bottom) {
        // invalidate only schedules a redraw, so several setter calls in a row lead to one repaint
        // showing all changes.
        this.left4 = left;
        this.top4 = top;
        this.right4 = right;
        this.bottom4 = bottom;
        invalidate(); // Memicu ulang draw ketika ukuran berubah
    }
}
