/*
 * Keeps the drawn path in two matching forms, the ordered pattern list and the selected grid;
 * onTouchEvent fills them through hitCell and addCellAt, and onDraw reads them back. Listener
 * calls come in order: onPatternStart, one onPatternCellAdded per new cell, then onPatternDetected
 * on lift, or onPatternCleared on a missed down or a cancel. Grid geometry is recomputed from the
 * current size and padding on every call, never cached. A new touch-down wipes the previous
 * pattern and any Wrong colour.
 */
package com.zenlevex.otp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 dot grid that turns touches into a list of PatternCells. A touch on a dot starts a
 * pattern, moving over further dots adds each of them once, lifting the finger ends it.
 */
public class LockPatternView extends View {

    private static final int COLOR_NORMAL = 0xFFBBBBBB;
    private static final int COLOR_CORRECT = 0xFF33B5E5;
    private static final int COLOR_WRONG = Color.RED;

    /**
     * Ordered cells; selected mirrors them as a grid, so repeats are rejected without scanning the
     * list.
     */
    private final List<PatternCell> pattern = new ArrayList<PatternCell>();
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean tactileFeedback = false;
    /**
     * True from the first accepted cell until lift or reset; it gates onPatternStart and the
     * trailing line to the finger.
     */
    private boolean inProgress = false;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Drops the drawn pattern without telling the listener.
     */
    public void clearPattern() {
        // resetPattern also returns the colour to Correct.
        resetPattern();
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    private void resetPattern() {
        pattern.clear();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                selected[r][c] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        inProgress = false;
    }

    private float cellSize() {
        // Side of one square cell, taken from the smaller padded dimension: 300x450 content gives
        // 100.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (width - cellSize() * 3) / 2f + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The square grid is centred along the longer side: with 450 px height and 100 px cells it
        // moves down 75, so row 0 sits at top padding plus 125.
        return getPaddingTop() + (height - cellSize() * 3) / 2f + cellSize() * (row + 0.5f);
    }

    private PatternCell hitCell(float x, float y) {
        // A point hits within 35% of a cell from a dot centre, 35 px for 100 px cells, which
        // leaves a gap between neighbours where nothing is hit.
        float hitRadius = cellSize() * 0.35f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return new PatternCell(r, c);
                }
            }
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        PatternCell cell = hitCell(x, y);
        // A miss or an already chosen cell adds nothing, so each cell appears at most once.
        if (cell == null || selected[cell.getRow()][cell.getColumn()]) {
            return;
        }
        if (!inProgress) {
            inProgress = true;
            displayMode = DisplayMode.Correct;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            // Listeners get a copy of the list, not the view's own.
            listener.onPatternCellAdded(new ArrayList<PatternCell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining a down event means the rest of that gesture is not delivered here.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // If the down point misses every dot, nothing is in progress, so the listener hears
            // onPatternCleared instead of onPatternStart.
            resetPattern();
            addCellAt(touchX, touchY);
            if (!inProgress && listener != null) {
                listener.onPatternCleared();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Batched historical points are checked first, so a fast swipe still picks up dots
            // crossed between events.
            for (int i = 0; i < event.getHistorySize(); i++) {
                addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            addCellAt(touchX, touchY);
            break;
        case MotionEvent.ACTION_UP:
            // A lift with no cells reports nothing; otherwise the pattern stays on screen until
            // the next down or clearPattern.
            if (!pattern.isEmpty()) {
                inProgress = false;
                if (listener != null) {
                    listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            resetPattern();
            if (listener != null) {
                listener.onPatternCleared();
            }
            break;
        default:
            return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        // Before layout, or when padding uses all the space, nothing is drawn.
        if (cell <= 0) {
            return;
        }
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        // Sizes scale with the cell: 100 px cells give a 10 px dot radius and line width.
        float dotRadius = cell / 10f;

        linePaint.setColor(color);
        linePaint.setStrokeWidth(dotRadius);
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell a = pattern.get(i - 1);
            PatternCell b = pattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                    centerX(b.getColumn()), centerY(b.getRow()), linePaint);
        }
        if (inProgress && !pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, linePaint);
        }

        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Chosen cells get a ring at 30% of the cell plus a dot 1.5 times the normal
                // radius, both in the mode colour; other cells get a plain grey dot.
                if (selected[r][c]) {
                    dotPaint.setColor(color);
                    dotPaint.setStyle(Paint.Style.STROKE);
                    dotPaint.setStrokeWidth(dotRadius / 2);
                    canvas.drawCircle(centerX(c), centerY(r), cell * 0.3f, dotPaint);
                    dotPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(c), centerY(r), dotRadius * 1.5f, dotPaint);
                } else {
                    dotPaint.setColor(COLOR_NORMAL);
                    dotPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(c), centerY(r), dotRadius, dotPaint);
                }
            }
        }
    }
}
