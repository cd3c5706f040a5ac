package com.priberel.taskmsg.ui.workcircleImage;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * 让普通 ImageView 支持双指缩放、拖动、双击放大，以及单击回调。
 * 图片先按 ImageView 原来的 scaleType（默认 FIT_CENTER）摆放，用户的缩放/拖动叠加在其上。
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnPhotoTapListener {
        /** x、y 为点击位置在图片上的相对坐标（0~1） */
        void onPhotoTap(View view, float x, float y);
    }

    private static final float MIN_SCALE = 1.0f, MID_SCALE = 2.0f, MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix(), suppMatrix = new Matrix(), drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ImageView.ScaleType baseScaleType = ImageView.ScaleType.FIT_CENTER;
    private OnPhotoTapListener photoTapListener;
    private int lastWidth, lastHeight;
    private float lastX, lastY;
    private int lastPointerCount;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE / 2 || factor > 1f)) {
                    suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    applyMatrix();
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getScale() < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /** 图片或 ImageView 的 scaleType 改变后调用：重新计算初始摆放并清除缩放 */
    public void update() {
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            baseScaleType = imageView.getScaleType();
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        updateBaseMatrix();
        suppMatrix.reset();
        applyMatrix();
    }

    @Override
    public void onGlobalLayout() {
        if (imageView.getWidth() != lastWidth || imageView.getHeight() != lastHeight) {
            lastWidth = imageView.getWidth();
            lastHeight = imageView.getHeight();
            update();
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        float vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        float ws = vw / dw, hs = vh / dh;
        float scale;
        switch (baseScaleType) {
            case CENTER:
                scale = 1f;
                break;
            case CENTER_CROP:
                scale = Math.max(ws, hs);
                break;
            case CENTER_INSIDE:
                scale = Math.min(1f, Math.min(ws, hs));
                break;
            case FIT_XY:
                baseMatrix.setScale(ws, hs);
                return;
            default:
                scale = Math.min(ws, hs);
                break;
        }
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((vw - dw * scale) / 2, (vh - dh * scale) / 2);
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /** 限制拖动范围：图片比视图大时不露出空白，比视图小时居中 */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        float vw = imageView.getWidth(), vh = imageView.getHeight();
        float dx = 0, dy = 0;
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        checkBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = imageView.getParent();
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // 以所有手指的中心点计算拖动
        int count = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (count == lastPointerCount && !scaleDetector.isInProgress()) {
                    RectF before = new RectF(getDisplayRect());
                    suppMatrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                    RectF after = getDisplayRect();
                    // 单指拖到图片边缘后交给外层（如ViewPager翻页）
                    if (count == 1 && parent != null && after != null && Math.abs(after.left - before.left) < 0.5f
                            && Math.abs(x - lastX) > Math.abs(y - lastY)) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getScale() < MIN_SCALE) {
                    float factor = MIN_SCALE / getScale();
                    suppMatrix.postScale(factor, factor, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
                    applyMatrix();
                }
                break;
        }
        lastX = x;
        lastY = y;
        // 手指数变化后的第一个MOVE只记录位置，避免中心点跳动
        int action = event.getActionMasked();
        lastPointerCount = (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) ? -1 : count;
        return true;
    }
}
