package com.rentevio.ik.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay that dims everything outside a selected rectangle. The rectangle can be drawn with a
 * drag, moved from inside, or resized from its four corners.
 */
public class SelectRegionView extends View {
    private final Rect rect = new Rect();
    /**
     * 绘制和命中检测用的临时区域
     */
    private final Rect tmpRect = new Rect();

    private final Paint bgPaint = new Paint();
    private final Paint controlPaint = new Paint();

    /**
     * The minimum size follows orientation: 160x120 dp in landscape and 120x160 dp in portrait. At
     * density 2 that is 320x240 px in landscape.
     */
    private final int MIN_WIDTH;
    private final int MIN_HEIGHT;
    private int pointerId;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private int controlPosition;

    private int controlPointRadius;
    private boolean showControlPoint;
    /**
     * When true, nothing is drawn and there is no active selection.
     */
    private boolean cancelled = true;

    private OnSelectEventListener listener;

    public void setShowControlPoint(boolean showControlPoint) {
        this.showControlPoint = showControlPoint;
        invalidate();
    }

    public void setControlLineColor(int color) {
        controlPaint.setColor(color);
        invalidate();
    }

    public void reset() {
        cancelled = true;
        rect.set(0, 0, 0, 0);
        invalidate();
    }

    public SelectRegionView(Context context) {
        this(context, null);
    }

    public SelectRegionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectRegionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.widthPixels > dm.heightPixels) {
            MIN_WIDTH = Math.round(dm.density * 160);
            MIN_HEIGHT = Math.round(dm.density * 120);
        } else {
            MIN_WIDTH = Math.round(dm.density * 120);
            MIN_HEIGHT = Math.round(dm.density * 160);
        }
        // The hit radius is 24 dp around each corner. The drawn dots use half of it.
        controlPointRadius = Math.round(dm.density * 24);

        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.argb(128, 0, 0, 0));

        controlPaint.setStyle(Paint.Style.FILL);
        controlPaint.setColor(Color.argb(255, 200, 200, 200));
    }

    public Rect getSelectRegion() {
        // Returns a copy, so callers cannot change the internal rectangle.
        return new Rect(rect);
    }

    public void setListener(OnSelectEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cancelled) {
            return;
        }

        // 上
        tmpRect.set(0, 0, getWidth(), rect.top);
        canvas.drawRect(tmpRect, bgPaint);

        // 左
        tmpRect.set(0, rect.top, rect.left, rect.bottom);
        canvas.drawRect(tmpRect, bgPaint);

        // 右
        tmpRect.set(rect.right, rect.top, getWidth(), rect.bottom);
        canvas.drawRect(tmpRect, bgPaint);

        // 下
        tmpRect.set(0, rect.bottom, getWidth(), getHeight());
        canvas.drawRect(tmpRect, bgPaint);


        // 选择区域
        controlPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, controlPaint);

        if (showControlPoint) {
            controlPaint.setStyle(Paint.Style.FILL);
            // 左上
            canvas.drawCircle(rect.left, rect.top, controlPointRadius / 2f, controlPaint);
            // 左下
            canvas.drawCircle(rect.left, rect.bottom, controlPointRadius / 2f, controlPaint);
            // 右上
            canvas.drawCircle(rect.right, rect.top, controlPointRadius / 2f, controlPaint);
            // 右下
            canvas.drawCircle(rect.right, rect.bottom, controlPointRadius / 2f, controlPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        int currentX = (int) event.getX();
        int currentY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                pointerId = event.getPointerId(0);
                downX = currentX;
                downY = currentY;
                // The hit test uses the rectangle from before this touch, so corners and the
                // inside are only found once a region exists.
                controlPosition = rect.isEmpty() ? -1 : getControlPostion(currentX, currentY);
                if (controlPosition < 0) {
                    this.rect.set(currentX, currentY, currentX, currentY);
                }
                // Moving the region (0) gets no begin/end callbacks, only onMoveRegion on each
                // move.
                if (controlPosition != 0 && listener != null) {
                    listener.onSelectBegin(this);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                // If the tracked first pointer is gone, the selection is dropped. Cancellation is
                // only reported for a draw or resize that was in progress.
                if (cancelled || event.findPointerIndex(pointerId) == -1) {
                    if (!cancelled && controlPosition != 0 && listener != null) {
                        listener.onSelectCancelled(this);
                    }
                    cancelled = true;
                    this.rect.set(0, 0, 0, 0);
                    break;
                }

                int pointerIndex = event.findPointerIndex(pointerId);
                currentX = (int) event.getX(pointerIndex);
                currentY = (int) event.getY(pointerIndex);

                switch (controlPosition) {
                    case 1: // 左上
                        // Each corner drag keeps at least the minimum size and stays inside the
                        // view. The 0 bound is applied last, so it wins over the minimum size.
                        rect.left = Math.max(0, Math.min(rect.right - MIN_WIDTH, currentX));
                        rect.top = Math.max(0, Math.min(rect.bottom - MIN_HEIGHT, currentY));
                        break;

                    case 2: // 左下
                        rect.left = Math.max(0, Math.min(rect.right - MIN_WIDTH, currentX));
                        rect.bottom = Math.min(getHeight(), Math.max(rect.top + MIN_HEIGHT, currentY));
                        break;

                    case 3: // 右上
                        rect.right = Math.min(getWidth(), Math.max(rect.left + MIN_WIDTH, currentX));
                        rect.top = Math.max(0, Math.min(rect.bottom - MIN_HEIGHT, currentY));
                        break;

                    case 4: // 右下
                        rect.right = Math.min(getWidth(), Math.max(rect.left + MIN_WIDTH, currentX));
                        rect.bottom = Math.min(getHeight(), Math.max(rect.top + MIN_HEIGHT, currentY));
                        break;

                    case 0:
                        // lastX and lastY are set at the end of every event, including the down,
                        // so the first move shifts by the distance from the touch point.
                        rect.offset(currentX - lastX, currentY - lastY);
                        // 移出边界时拉回
                        int offsetX = 0;
                        int offsetY = 0;
                        if (rect.left < 0) {
                            offsetX = -rect.left;
                        }

                        if (rect.top < 0) {
                            offsetY = -rect.top;
                        }

                        // The right and bottom checks run after the left and top ones. If the
                        // rectangle is larger than the view, they decide the shift.
                        if (rect.right > getWidth()) {
                            offsetX = getWidth() - rect.right;
                        }

                        if (rect.bottom > getHeight()) {
                            offsetY = getHeight() - rect.bottom;
                        }

                        rect.offset(offsetX, offsetY);

                        if (listener != null) {
                            listener.onMoveRegion(this, getSelectRegion());
                        }
                        break;

                    case -1: // 初始化区域
                        rect.left = Math.min(downX, currentX);
                        rect.top = Math.min(downY, currentY);
                        rect.right = Math.max(downX, currentX);
                        rect.bottom = Math.max(downY, currentY);
                        break;
                }


                if (controlPosition != 0 && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                    if (controlPosition == -1) {
                        // Drops a drag that is under half the minimum in both directions, or that
                        // has a zero width or height. Otherwise the region grows to the minimum
                        // away from the down point. For example, with a minimum width of 320 and a
                        // 200 px drag to the left, left becomes right minus 320. That grow step
                        // does not clamp to the view.
                        if (rect.width() < MIN_WIDTH / 2 && rect.height() < MIN_HEIGHT / 2
                                || rect.width() == 0 || rect.height() == 0) {
                            cancelled = true;
                            rect.set(0, 0, 0, 0);
                        } else {
                            if (rect.width() < MIN_WIDTH) {
                                if (rect.right > downX) {
                                    rect.right = rect.left + MIN_WIDTH;
                                } else {
                                    rect.left = rect.right - MIN_WIDTH;
                                }
                            }
                            if (rect.height() < MIN_HEIGHT) {
                                if (rect.bottom > downY) {
                                    rect.bottom = rect.top + MIN_HEIGHT;
                                } else {
                                    rect.top = rect.bottom - MIN_HEIGHT;
                                }
                            }
                        }
                    }
                    if (listener != null) {
                        if (cancelled) {
                            listener.onSelectCancelled(this);
                        } else {
                            listener.onSelectEnd(this, getSelectRegion());
                        }
                    }
                }

                invalidate();
                break;
        }

        // The tracked position is updated for every event, including cancelled ones.
        lastX = currentX;
        lastY = currentY;

        return true;
    }

    /**
     * @return < 0：在区域外; 0：在区域内； 1：左上；2：左下；3：右上；4：右下。
     */
    private int getControlPostion(int x, int y) {
        // 左上
        tmpRect.set(rect.left - controlPointRadius, rect.top - controlPointRadius, rect.left + controlPointRadius, rect.top + controlPointRadius);
        if (tmpRect.contains(x, y)) return 1;

        // 左下
        tmpRect.set(rect.left - controlPointRadius, rect.bottom - controlPointRadius, rect.left + controlPointRadius, rect.bottom + controlPointRadius);
        if (tmpRect.contains(x, y)) return 2;

        // 右上
        tmpRect.set(rect.right - controlPointRadius, rect.top - controlPointRadius, rect.right + controlPointRadius, rect.top + controlPointRadius);
        if (tmpRect.contains(x, y)) return 3;

        // 右下
        tmpRect.set(rect.right - controlPointRadius, rect.bottom - controlPointRadius, rect.right + controlPointRadius, rect.bottom + controlPointRadius);
        if (tmpRect.contains(x, y)) return 4;

        return rect.contains(x, y) ? 0 : -1;
    }

    public interface OnSelectEventListener {
        void onSelectBegin(SelectRegionView view);

        void onSelectCancelled(SelectRegionView view);

        void onSelectEnd(SelectRegionView view, Rect selectRegion);

        void onMoveRegion(SelectRegionView view, Rect selectRegion);
    }
}
