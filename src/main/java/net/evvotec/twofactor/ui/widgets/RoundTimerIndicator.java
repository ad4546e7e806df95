package net.evvotec.twofactor.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// A ring showing the seconds left of the 30-second code period; turns orange, then red, as time runs low.
public class RoundTimerIndicator extends View {

    public interface ProgressListener {
        void onColorChanged(int color);
    }

    private static final int PERIOD_SECONDS = 30;
    private static final int GREEN = 0xFF4CAF50;
    private static final int ORANGE = 0xFFFF9800;
    private static final int RED = 0xFFF44336;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private volatile int secondsLeft = PERIOD_SECONDS;
    private int reportedColor;
    private ProgressListener listener;

    public RoundTimerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int seconds) {
        secondsLeft = seconds;
        int color = colorFor(seconds);
        if (color != reportedColor) {
            reportedColor = color;
            if (listener != null) {
                listener.onColorChanged(color);
            }
        }
        postInvalidate();
    }

    private static int colorFor(int seconds) {
        return seconds > 10 ? GREEN : seconds > 5 ? ORANGE : RED;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = (Math.min(width, height) - arcPaint.getStrokeWidth()) / 2;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int seconds = secondsLeft;
        arcPaint.setColor(colorFor(seconds));
        canvas.drawOval(bounds, trackPaint);
        canvas.drawArc(bounds, -90, 360f * seconds / PERIOD_SECONDS, false, arcPaint);
    }
}
