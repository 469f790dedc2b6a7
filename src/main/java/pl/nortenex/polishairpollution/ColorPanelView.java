/*
 * Draws a color swatch with a thin border. The whole padded area is filled with the border color,
 * and then a rectangle inset by one pixel is painted white and overlaid with the chosen color, so
 * a translucent color is seen against white. onSizeChanged builds both rectangles, and onDraw
 * relies on that having happened. The setters store the value and invalidate the view to trigger a
 * redraw.
 */
package pl.nortenex.polishairpollution;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {

    private int borderColor;
    private int color;
    private Paint borderPaint;
    private Paint colorPaint;
    private Paint backgroundPaint;
    private RectF outerRect;
    private RectF innerRect;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderColor = 0xff6e6e6e;
        color = Color.WHITE;
        initPaints();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPanelView);
            int indexCount = a.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                int attrIndex = a.getIndex(i);
                // Only cpv_color is applied, as the initial color.
                if (attrIndex == R.styleable.ColorPanelView_cpv_color) {
                    // cpv_color is the only attribute that is applied; it sets the initial color,
                    // with 0 as the fallback.
                    setColor(a.getInt(R.styleable.ColorPanelView_cpv_color, 0));
                }
            }
            // The TypedArray is recycled once it has been read.
            a.recycle();
        }
    }

    private void initPaints() {
        borderPaint = new Paint();
        colorPaint = new Paint();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
    }

    private void computeInnerRect() {
        // The one-pixel inset on every side is what leaves the visible one-pixel border.
        float rectLeft = outerRect.left + 1;
        float rectTop = outerRect.top + 1;
        float rectBottom = outerRect.bottom - 1;
        float rectRight = outerRect.right - 1;

        innerRect = new RectF(rectLeft, rectTop, rectRight, rectBottom);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getColor() {
        return color;
    }

    protected void onDraw(Canvas canvas) {

        RectF rect = innerRect;
        borderPaint.setColor(borderColor);
        canvas.drawRect(outerRect, borderPaint);
        colorPaint.setColor(color);
        // White goes down first, so the chosen color is composited over white rather than over the
        // border.
        canvas.drawRect(rect, backgroundPaint);
        canvas.drawRect(rect, colorPaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from each spec as given, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {

        super.onSizeChanged(w, h, oldW, oldH);
        outerRect = new RectF();
        outerRect.left = getPaddingLeft();
        outerRect.right = w - getPaddingRight();
        outerRect.top = getPaddingTop();
        outerRect.bottom = h - getPaddingBottom();
        computeInnerRect();
    }

    public void setBorderColor(int borderColor) {

        this.borderColor = borderColor;
        invalidate();
    }

    public void setColor(int color) {

        this.color = color;
        invalidate();
    }
}
