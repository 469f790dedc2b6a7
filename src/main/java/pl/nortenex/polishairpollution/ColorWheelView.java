/*
 * Draws a color picker made of a hue ring, a filled center circle showing the current color, and a
 * bar that blends black through the current color to white. A touch on the ring picks a hue by its
 * angle, and a touch on the bar picks a shade. Lifting the finger stores the color in
 * selectedColor and reports it to the listener. Drawing and touch handling share one origin: half
 * the root view's width minus half the ring stroke horizontally, and centerY vertically. Both
 * calculations must change together.
 */
package pl.nortenex.polishairpollution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelView extends View {
    private final int[] gradientColors;
    private final int defaultWidth;
    private Paint wheelPaint;
    private int wheelRadius;
    private int centerRadius;
    private Paint selectedPaint;
    private ColorDialogPreference.ColorChangeListener listener;
    public int selectedColor;
    private int left;
    private int right;
    private int barTop;
    private int barBottom;
    private int[] barColors;
    private Paint barPaint;
    private int centerY;
    /**
     * True while a touch that began inside the center circle is in progress. During that touch,
     * centerHighlighted tracks whether the finger is still inside the circle.
     */
    private boolean centerPressed;
    private boolean centerHighlighted;
    /**
     * A bar touch clears this flag, so the next draw keeps the old bar gradient and the bar does
     * not shift under a sliding finger. onDraw sets it back to true.
     */
    private boolean needsBarUpdate;




    public ColorWheelView(Context context, ColorDialogPreference.ColorChangeListener listener, int currentColor) {
        super(context);
        this.listener = listener;

        this.gradientColors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN,
                Color.GREEN, Color.YELLOW, Color.RED };

        SweepGradient wheelShader = new SweepGradient(0, 0, gradientColors, null);
        Resources r = this.getResources();


        // Sizes are converted from dp. On a density-1 screen, wheelRadius is 95, centerY is 105
        // and centerRadius is 32 pixels. The bar then spans 104 to 133 pixels below the center,
        // which is 1.1 and 1.4 times the radius.
        wheelRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 95, r.getDisplayMetrics());
        centerY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                105, r.getDisplayMetrics());
        centerRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
        this.left = -wheelRadius;
        this.right = wheelRadius;
        this.barTop = (int) (wheelRadius * 1.1);
        this.barBottom = (int) (wheelRadius * 1.4);
        this.defaultWidth = context.getResources().getDisplayMetrics().heightPixels-centerRadius/2;
        this.wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPaint.setShader(wheelShader);
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeWidth(centerRadius);
        this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(currentColor);
        selectedPaint.setStrokeWidth(5);

        this.barColors = new int[] { Color.BLACK, currentColor, Color.WHITE };
        this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStrokeWidth(10);
        this.needsBarUpdate = true;
    }


    /**
     * Rounded linear blend of one 0–255 channel. Blending 0 to 255 at 0.5 gives 0 + round(127.5) =
     * 128.
     */
    private int interpolateChannel(int c0, int c1, float offset) {
        return c0 + Math.round(offset * (c1 - c0));
    }

    /**
     * Treats the array as evenly spaced stops from 0 to 1 and blends the two stops around the
     * offset. With the seven ring colors, offset 0.25 gives c = 1.5, so the result is halfway
     * between MAGENTA and BLUE.
     */
    private int gradientColorAt(int[] colors, float offset) {
        if (offset <= 0.0f) {
            return colors[0];
        } else if (offset >= 1.0f) {
            return colors[colors.length - 1];
        } else {
            float c = (colors.length - 1) * offset;
            int i = (int) c;
            float offset2 = c - i;

            int a0 = Color.alpha(colors[i]);
            int r0 = Color.red(colors[i]);
            int g0 = Color.green(colors[i]);
            int b0 = Color.blue(colors[i]);

            int a1 = Color.alpha(colors[i + 1]);
            int r1 = Color.red(colors[i + 1]);
            int g1 = Color.green(colors[i + 1]);
            int b1 = Color.blue(colors[i + 1]);

            a0 = interpolateChannel(a0, a1, offset2);
            r0 = interpolateChannel(r0, r1, offset2);
            g0 = interpolateChannel(g0, g1, offset2);
            b0 = interpolateChannel(b0, b1, offset2);

            return Color.argb(a0, r0, g0, b0);
        }
    }

    public int getColor() {
        return selectedPaint.getColor();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Pulls the path in by half the stroke so the ring's outer edge sits at wheelRadius. At
        // density 1 that is 95 − 16 = 79, so the ring spans 63 to 95.
        float radius = wheelRadius - wheelPaint.getStrokeWidth() * 0.5f;
        canvas.translate(getRootView().getWidth()/2-(int)(wheelPaint.getStrokeWidth()/2), centerY);
        int itemColor = this.selectedPaint.getColor();

        if (needsBarUpdate) {
            this.barColors[1] = itemColor;
            barPaint.setShader(new LinearGradient(left, 0, right, 0, barColors, null, Shader.TileMode.CLAMP));
        }

        canvas.drawOval(new RectF(-radius, -radius, radius, radius), wheelPaint);
        canvas.drawCircle(0, 0, centerRadius, selectedPaint);
        canvas.drawRect(new RectF(left, barTop, right, barBottom), barPaint);

        // While a center press is active, draws an outer ring at full or half opacity, depending
        // on whether the finger is still inside. Style and color are restored afterwards because
        // the same paint fills the center circle.
        if (centerPressed) {
            selectedPaint.setStyle(Paint.Style.STROKE);
            if (centerHighlighted) {
                selectedPaint.setAlpha(0xFF);
            } else {
                selectedPaint.setAlpha(0x80);
            }
            canvas.drawCircle(0, 0, centerRadius + selectedPaint.getStrokeWidth(), selectedPaint);
            selectedPaint.setStyle(Paint.Style.FILL);
            selectedPaint.setColor(itemColor);
        }

        this.needsBarUpdate = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getRootView().getWidth();
        if(0==width)
            width=defaultWidth;
        // At density 1 this gives 133 × 1.85 ≈ 246 pixels.
        int height =(int) (barBottom * 1.85);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean updated = false;
        // Uses the same offset onDraw translates by, so (0, 0) is the wheel center.
        float x = (event.getX() - (this.getRootView().getWidth()/2-(int)(wheelPaint.getStrokeWidth()/2)));
        float y = (event.getY() - centerY);
        double centerDist = Math.sqrt(x * x + y * y);
        boolean pressedCenter = centerDist <= centerRadius;

        switch (event.getAction()) {
            // A press inside the center circle is captured without picking a color. Any other
            // press falls through and is handled like a move.
            case MotionEvent.ACTION_DOWN:
                centerPressed = pressedCenter;
                if (centerPressed) {
                    centerHighlighted = true;
                    invalidate();
                    return true;
                }
                //$FALL-THROUGH$
            case MotionEvent.ACTION_MOVE:
                if (centerPressed) {
                    if (centerHighlighted != pressedCenter) {
                        centerHighlighted = pressedCenter;
                        updated = true;
                    }
                } else {
                    boolean pressedBar = x >= left & x <= right & y <= barBottom & y >= barTop;

                    if (pressedBar) {
                        int colorLeft;
                        int colorRight;
                        float offset;
                        // Each half of the bar spans one radius. The left half blends black to the
                        // current color and the right half blends the current color to white. At
                        // density 1, x = −95 gives black, x = 0 gives the current color and x =
                        // 47.5 gives halfway to white.
                        if (x < 0) {
                            colorLeft = barColors[0];
                            colorRight = barColors[1];
                            offset = x + right;
                        } else {
                            colorLeft = barColors[1];
                            colorRight = barColors[2];
                            offset = x;
                        }
                        offset /= right;

                        int a = interpolateChannel(Color.alpha(colorLeft), Color.alpha(colorRight), offset);
                        int r = interpolateChannel(Color.red(colorLeft), Color.red(colorRight), offset);
                        int g = interpolateChannel(Color.green(colorLeft), Color.green(colorRight), offset);
                        int b = interpolateChannel(Color.blue(colorLeft), Color.blue(colorRight), offset);
                        selectedPaint.setColor(Color.argb(a, r, g, b));
                        updated = true;
                        this.needsBarUpdate = false;
                    } else if(y<barTop) {
                        // atan2 returns −π to π. Dividing by 2π and adding 1 to negatives gives a
                        // 0–1 position along the gradient. Any touch above the bar counts, not
                        // only one on the ring.
                        float angle = (float)Math.atan2(y, x);
                        float unit = angle / 6.283185f;
                        if (unit < 0) {
                            unit += 1;
                        }
                        selectedPaint.setColor(gradientColorAt(gradientColors, unit));
                        updated = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                selectedColor=selectedPaint.getColor();
                if(null!=listener)
                    listener.onColorChanged(selectedPaint.getColor());
                return true;
        }

        if (updated) {
            invalidate();
        }

        return true;
    }
}
