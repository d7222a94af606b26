/*
 * Draws a finger signature and reports strokes to a listener. onTouchEvent collects TimedPoints in
 * points. Each time four are held, addCurve appends one cubic segment to path and the last point
 * is kept to start the next segment. ACTION_UP flushes whatever is left. onDraw paints path with
 * paint, getTransparentSignatureBitmap paints the same path onto a bitmap, and clear empties path
 * and points and tells the listener.
 */
package kr.co.solvobex.spww.common.view.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.solvobex.spww.common.SPWWApp;

/**
 * A view the user signs on with a finger. Each stroke's touch points are joined by cubic Bezier
 * curves, four points at a time.
 */
public class SignatureView extends View {

    public interface OnSignListener {
        void onSigned();

        void onClear();
    }

    /**
     * Points of the current stroke not yet turned into a curve; between events it holds at most
     * three.
     */
    private final List<TimedPoint> points = new ArrayList<>();
    private final Bezier bezier = new Bezier();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Turns false as soon as addCurve draws a segment, and only clear sets it back to true.
     */
    private boolean isEmpty = true;
    private OnSignListener onSignListener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(SPWWApp.dipToPixel(3));
    }

    public void setOnSignListener(OnSignListener onSignListener) {
        this.onSignListener = onSignListener;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void clear() {
        path.reset();
        points.clear();
        isEmpty = true;
        invalidate();
        if (onSignListener != null) {
            onSignListener.onClear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TimedPoint point = new TimedPoint(event.getX(), event.getY(), event.getEventTime());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the stroke. Returning true on DOWN is
                // what makes the view receive the MOVE and UP events that follow.
                getParent().requestDisallowInterceptTouchEvent(true);
                points.clear();
                points.add(point);
                return true;
            case MotionEvent.ACTION_MOVE:
                points.add(point);
                if (points.size() == 4) {
                    addCurve(points.get(0), points.get(1), points.get(2), points.get(3));
                    // Drops the first three points so the fourth starts the next curve and the
                    // segments join. For example, p0..p3 make one curve, then p3 with p4..p6 make
                    // the next.
                    points.subList(0, 3).clear();
                }
                break;
            case MotionEvent.ACTION_UP:
                points.add(point);
                // n is 2 to 4 here. For n = 2 the indexes are 0, 1, 0, 1, so the controls are the
                // end points themselves and the curve is a straight line.
                int n = points.size();
                // Fewer than four points are left: the middle ones, if any, are the controls.
                addCurve(points.get(0), points.get(Math.min(1, n - 1)), points.get(Math.max(n - 2, 0)), points.get(n - 1));
                points.clear();
                // Fires for every lifted stroke once the view holds any curve, not only for the
                // first stroke.
                if (!isEmpty && onSignListener != null) {
                    onSignListener.onSigned();
                }
                break;
            default:
                // Other actions, such as CANCEL, are not handled and do not redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * A curve shorter than a pixel, such as a tap, draws nothing.
     */
    private void addCurve(TimedPoint start, TimedPoint control1, TimedPoint control2, TimedPoint end) {
        if (bezier.set(start, control1, control2, end).calculateLength() < 1) {
            return;
        }
        // Each segment starts its own subpath at its start point.
        path.moveTo(start.x, start.y);
        path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y);
        isEmpty = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * The strokes on a transparent bitmap of the view's size, or cut to the strokes' bounds when
     * trimBlankSpace is true.
     */
    public Bitmap getTransparentSignatureBitmap(boolean trimBlankSpace) {
        // Needs a laid-out view, because Bitmap.createBitmap throws when the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(path, paint);
        if (!trimBlankSpace || isEmpty) {
            return bitmap;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        int left = Math.max(0, (int) bounds.left);
        int top = Math.max(0, (int) bounds.top);
        // ceil and +1 keep the last partly covered pixel. For example, bounds 10.7 to 50.2 give
        // left 10 and right 52, a width of 42, clamped to the view.
        int right = Math.min(getWidth(), (int) Math.ceil(bounds.right) + 1);
        int bottom = Math.min(getHeight(), (int) Math.ceil(bounds.bottom) + 1);
        // Math.max keeps the crop at least one pixel wide and one pixel high.
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }
}
