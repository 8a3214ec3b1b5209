/*
 * Draws a ring centred in the view: a stroked outer ring, a filled inner disc and, when the count
 * is above zero, an arc in the progress colour with the count printed in the middle. The
 * constructor reads the XML attributes and then builds the paints from them. After that, callers
 * set the denominator with setMaxCount and push new counts with setCurrentCount, which asks for a
 * redraw.
 */
package com.alnonor.otp.activity.token;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alnonor.otp.activity.R;

/**
 * Custom View that draws a circular countdown ring with the remaining count
 * in its center.
 */
public class TasksCompletedView extends View {

    private int centerX;
    private int centerY;
    private float strokeWidth;
    private float radius;
    private Paint textPaint;
    private float textWidth;
    private float textHeight;
    /**
     * Current count, used both for the arc fraction and for the number drawn in the centre; zero
     * or a negative value hides both.
     */
    private int progress;
    /**
     * Denominator of the arc sweep, 60 until setMaxCount replaces it.
     */
    private int maxCount = 60;

    private int ringColor;
    private Paint ringPaint;
    private int fillColor;
    private Paint fillPaint;
    private int progressColor;
    private float strokeRadius;

    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before the paints are built, because the text size comes from
        // radius and the paint colours come from the attributes.
        readAttributes(context, attrs);
        initPaints();
    }

    /**
     * Initialize the associated <code>Paint</code> objects for this class.
     */
    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // Only created here; its style, width and colour are set in onDraw, because the colour
        // switches between ringColor and progressColor within each frame.
        ringPaint = new Paint();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(progressColor);
        // The text scales with the inner radius, for example radius 50 gives a text size of about
        // 33.3.
        textPaint.setTextSize(radius / 1.5f);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The full ascent-to-descent height, rounded up, is used later to push the baseline down
        // so the digits sit near the vertical centre.
        textHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * Parse the input attributes.
     * 
     * @param context
     *            Context object
     * @param attrs
     *            An input <code>AttributeSet</code> object
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // No default style attribute or style resource is given, so only XML values or the
        // fallbacks below apply; the array is released with recycle after reading.
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TasksCompletedView, 0, 0);

        // Defaults are radius 50, stroke 15 and opaque white for all three colors.
        radius = arr.getDimension(R.styleable.TasksCompletedView_radius, 50);
        strokeWidth = arr.getDimension(R.styleable.TasksCompletedView_strokeWidth, 15);

        fillColor = arr.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
        ringColor = arr.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
        progressColor = arr.getColor(R.styleable.TasksCompletedView_ringProgressColor, Color.WHITE);

        // The stroke is centred on strokeRadius, so its inner edge meets the fill disc: radius 50
        // and stroke 15 give 57.5, and the ring covers 50 to 65.
        strokeRadius = radius + strokeWidth / 2;
        arr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The colour is reset to ringColor on each draw, because the progress branch below leaves
        // the paint set to progressColor.
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        // The centre follows the current view size, but the radii do not scale with it; a view
        // smaller than twice (radius + strokeWidth) clips the ring.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // Draw the ring
        canvas.drawCircle(centerX, centerY, strokeRadius, ringPaint);
        // Draw the center fill circle
        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        // With no remaining count only the background ring and the disc are drawn.
        if (progress > 0) {
            ringPaint.setColor(progressColor);

            // Draw the OTP count down arc
            RectF oval = new RectF();
            // The oval is the bounding square of the ring's stroke centre line; right and bottom
            // work out to centerX + strokeRadius and centerY + strokeRadius.
            oval.left = (centerX - strokeRadius);
            oval.top = (centerY - strokeRadius);
            oval.right = (strokeRadius * 2 + (centerX - strokeRadius));
            oval.bottom = (strokeRadius * 2 + (centerY - strokeRadius));
            // The start angle -90 is twelve o'clock and a positive sweep runs clockwise, so 30 of
            // 60 sweeps 180 degrees and ends at six o'clock.
            canvas.drawArc(oval, -90,
                    ((float) progress / maxCount) * 360, false, ringPaint);

            // Draw the count down number
            String text = (progress) + "";
            textWidth = textPaint.measureText(text, 0, text.length());
            // x centres the measured text horizontally; the baseline sits a quarter of the text
            // height below the centre.
            canvas.drawText(text, centerX - (textWidth / 2),
                    centerY + (textHeight / 4), textPaint);

        }
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setCurrentCount(int currentCount) {
        this.progress = currentCount;
        // postInvalidate allows this to be called from a thread other than the UI thread.
        postInvalidate();
    }
}
