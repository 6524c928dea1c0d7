/*
 * Draws a finger signature. Each finished stroke is burned into an offscreen bitmap, and the
 * stroke in progress is kept as a Path drawn over it. setBitmap loads an image into the same
 * bitmap, clear erases it, and getBitmap returns a copy, or null while empty is set.
 */
package com.lorverex.billsapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A canvas for a finger-drawn signature. getBitmap gives null while nothing is drawn or loaded.
 */
public class DrawView extends View {

    /**
     * A 6 px black stroke with round joins and caps.
     */
    private final Paint paint = new Paint();
    private Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * True until a stroke ends or an image is loaded; clear sets it again.
     */
    private boolean empty = true;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap old = bitmap;
        // The sizes are clamped to 1 because createBitmap rejects a zero width or height, as in a
        // view that is not laid out yet.
        bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (old != null) {
            // The old drawing is copied unscaled at the top left, so shrinking the view crops it.
            canvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
        // The unfinished stroke is drawn over the committed bitmap.
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // On lift the stroke is drawn onto the bitmap and a fresh Path starts, so the next
                // touch does not join it.
                path.lineTo(x, y);
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                }
                path = new Path();
                empty = false;
                break;
            default:
                // Other actions are not consumed and leave the path as it is.
                return false;
        }
        invalidate();
        return true;
    }

    /** Replaces the drawing with the given image, scaled to the view. */
    public void setBitmap(Bitmap image) {
        if (bitmap == null) {
            // Before layout there is no bitmap, so one at least as large as the image is made;
            // onSizeChanged later copies it into a view-sized bitmap.
            bitmap = Bitmap.createBitmap(Math.max(getWidth(), image.getWidth()), Math.max(getHeight(), image.getHeight()), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        // Stretched to the whole bitmap; the aspect ratio is not kept.
        canvas.drawBitmap(Bitmap.createScaledBitmap(image, bitmap.getWidth(), bitmap.getHeight(), true), 0, 0, null);
        empty = false;
        invalidate();
    }

    public void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        path = new Path();
        empty = true;
        invalidate();
    }

    public Bitmap getBitmap() {
        // A copy, so later strokes or clear do not alter the returned image.
        return empty ? null : Bitmap.createBitmap(bitmap);
    }
}
