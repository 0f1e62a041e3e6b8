/*
 * Draws a translucent mask over everything outside the camera framing rectangle. Inside the
 * rectangle it draws either eight corner bars or a result bitmap. Colors are read from resources
 * once, in the constructor. The frame comes from the CameraManager singleton on every onDraw, and
 * nothing is drawn while it is null. clearResult drops the bitmap and calls invalidate, so the
 * next onDraw returns to the mask and corners.
 */
package com.drarozo.authenticator.scan.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.qrcode.camera.CameraManager;

/**
 * 此类描绘了一个覆盖在相机预览上半透明的视觉取景器蒙版。
 */
public final class ViewfinderView extends View{

    /**
     * Shared by every draw in onDraw, which sets its color before each group of shapes.
     */
    private final Paint paint;

    private final int maskColor;
    private final int resultColor;
    private final int frameColor;
    private Bitmap resultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化paint
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        frameColor = resources.getColor(R.color.viewfinder_frame);
        resources.getColor(R.color.viewfinder_laser);
        resources.getColor(R.color.possible_result_points);
    }

    public void clearResult() {
        resultBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 扫描框体 、框线
        Rect frame = CameraManager.get().getFramingRect();
        // With no frame there is nothing to cut out, so not even the mask is drawn.
        if (frame == null) {
            return;
        }
        // 画遮罩层
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // While a result bitmap is held, the surround uses resultColor instead of the mask color.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover everything outside the frame: a full-width top strip, left and right
        // strips spanning the frame's rows, and a bottom strip. The +1 makes the right and bottom
        // edges inclusive. For a frame of (100,200,300,400), pixels x 100..300 and y 200..400 stay
        // unmasked, with the right band starting at 301 and the bottom band at 401.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {

            // 在扫描框内侧四角画角标
            paint.setColor(frameColor);
            // Each corner mark is an L made of two bars, 10 px thick and 60 px long, inset 15 px
            // from the frame edges. These are raw pixels, not dp.
            int practicalWidth = 10;
            int practicalHeight = 60;
            int practicalMargin = 15;

            // Top-left corner, vertical bar first and then horizontal bar. For frame.left 100 and
            // frame.top 200, the vertical bar spans x 115..125, y 215..275, and the horizontal bar
            // spans x 115..175, y 215..225.
            canvas.drawRect(frame.left + practicalMargin, frame.top + practicalMargin, frame.left + practicalWidth + practicalMargin, frame.top + practicalHeight + practicalMargin, paint);
            canvas.drawRect(frame.left + practicalMargin, frame.top + practicalMargin, frame.left + practicalHeight + practicalMargin, frame.top + practicalWidth + practicalMargin, paint);
            // The top-right pair mirrors the top-left one, measured inward from frame.right.
            canvas.drawRect(frame.right - practicalWidth - practicalMargin, frame.top + practicalMargin, frame.right + 1 - practicalMargin, frame.top + practicalHeight + practicalMargin, paint);
            canvas.drawRect(frame.right - practicalHeight - practicalMargin, frame.top + practicalMargin, frame.right - practicalMargin, frame.top + practicalWidth + practicalMargin, paint);
            // The bottom-left and then bottom-right pairs mirror the top ones, measured upward
            // from frame.bottom.
            canvas.drawRect(frame.left + practicalMargin, frame.bottom - practicalHeight - practicalMargin, frame.left + practicalWidth + practicalMargin, frame.bottom + 1 - practicalMargin, paint);
            canvas.drawRect(frame.left + practicalMargin, frame.bottom - practicalWidth - practicalMargin, frame.left + practicalHeight + practicalMargin, frame.bottom + 1 - practicalMargin, paint);
            canvas.drawRect(frame.right - practicalWidth - practicalMargin, frame.bottom - practicalHeight - practicalMargin, frame.right + 1 - practicalMargin, frame.bottom + 1 - practicalMargin, paint);
            canvas.drawRect(frame.right - practicalHeight - practicalMargin, frame.bottom - practicalWidth - practicalMargin, frame.right - practicalMargin, frame.bottom + 1 - practicalMargin, paint);
        }
    }

}
