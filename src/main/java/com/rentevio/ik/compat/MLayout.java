/*
 * Hosts a single child layer and turns the touch stream into layer pans, pinch zoom, flings with
 * bounce-back, page turns, emulated mouse drags, a multi-finger eraser gesture and tap callbacks.
 * onTouchEvent first updates its own per-gesture state (pointer anchor, multipoint, mouse, eraser
 * and stylus flags), then feeds the gesture, scale and rotate detectors, whose listeners read that
 * state, and on release clamps the layer's scale and slides it back into view. The child hit at
 * each down becomes the handling layer, and animations are tracked per view id so a new touch can
 * cancel them. Positions sent to listeners are mapped through the inverse of the layer's transform
 * into untransformed content coordinates. While an intercept listener is set at the start of a
 * gesture, scale and rotate events go to it instead.
 */
package com.rentevio.ik.compat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;

import com.rentevio.common.widget.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for exactly one child layer that must carry a view id, because hit testing skips
 * children without one and every animation list is keyed by that id.
 */
class MLayout extends FrameLayout {
    private static final String TAG = "MLayout";
    private static final boolean LOG_ENABLED = false;
    //----------------------------------------------------------------------------------------------

    private boolean eraserMode; // 是否为擦除模式
    /**
     * 支持缩放
     */
    private boolean zoomEnabled = false;

    /**
     * 单点模式的坐标
     */
    private float pointerX; // 坐标基于MLayout坐标体系
    /**
     * 单点模式的坐标
     */
    private float pointerY; // 坐标基于MLayout坐标体系
    /**
     * 单点模式的指针ID
     */
    private int pointerId;
    /*点模式下滚动取消*/
    private boolean scrollCancelled;
    /*点模式下双击取消*/
    private boolean doubleTapCancelled;
    /*点模式下单击取消*/
    private boolean singleTapCancelled;
    /*点模式下快速滑动取消*/
    private boolean flingCancelled;
    /**
     * 多点模式
     */
    private boolean multipointMode; // 多点模式
    /**
     * 鼠标事件开始了
     */
    private boolean mouseEventBegin;

    /**
     * 正在使用触控笔
     */
    private boolean stylusMode;
    /**
     * 支持鼠标手势
     */
    private boolean mouseGestureEnabled;
    /**
     * 支持擦除手势
     */
    private boolean eraseGestureEnabled;

    /**
     * Receives eraser begin, move and end in content coordinates; when null the eraser mode is
     * still tracked but nothing is reported.
     */
    private OnEraserListener eraserListener;

    /**
     * Receives mouse, tap, scroll, page and begin/end notifications; every call site checks it for
     * null, so an unset listener simply drops them.
     */
    private OnEventListener eventListener;

    /**
     * Rotation is acted on only while interceptGesture is set; otherwise its listener returns
     * false for every callback.
     */
    private RotateGestureDetector rotateGestureDetector;

    /**
     * Its listener also serves as the double-tap listener (see init), which is what makes
     * onSingleTapConfirmed and onDoubleTap fire.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    // 最小的拖动距离
    private float minFlingSpacing;
    // 最小的拖动速度
    private float minFlingVelocity;

    // 快速滚动
    private FlingAnimation fastScrollAnimation;

    /**
     * Set through setInterceptGestureListener; its presence is sampled at each ACTION_DOWN to
     * decide interception for the whole gesture.
     */
    private GestureListener interceptGestureListener;
    /**
     * Snapshot taken at ACTION_DOWN, so setting or clearing the listener mid-gesture changes
     * routing only from the next down; while true, pan and fling of the layer are refused as well.
     */
    private boolean interceptGesture;
    //----------------------------------- 以下为ChildLayer ----------------------------------------
    /**
     * 处理当前事件的图层
     */
    private View handlingLayer; // 缓存一下
    /**
     * 鼠标对应的图层
     */
    private View mouseEventLayer;
    /**
     * 橡皮对应的图层
     */
    private View eraserEventLayer;
    /**
     * 复用的矩形
     */
    private final RectF rect = new RectF();
    /**
     * 视图动画
     */
    private final SparseArray<List<Animator>> viewAnimators = new SparseArray<>(8); // 视图动画
    /**
     * 水平甩动效果
     */
    private final SparseArray<List<FlingAnimation>> horizontalFlingAnimations = new SparseArray<>(8);
    /**
     * 垂直甩动效果
     */
    private final SparseArray<List<FlingAnimation>> verticalFlingAnimations = new SparseArray<>(8);

    //----------------------------------- 以下为Gesture -------------------------------------------
    private final ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        // When intercepting, returns true so the detector keeps reporting to the intercept
        // listener. Otherwise a pinch may start without a prior onDown hit, so the layer under the
        // focus point is tried; returning false makes the detector ignore the gesture when no
        // layer is found.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (interceptGesture) {
                if (interceptGestureListener != null) {
                    interceptGestureListener.onScaleBegin(detector);
                }
                return true;
            }
            // 如果没有活动的图层
            if (getHandlingLayer() == null) {
                // 尝试激活一下
                hitChildLayer((int) detector.getFocusX(), (int) detector.getFocusY());
            }
            // 如果还是没找到，则放弃。
            return getHandlingLayer() != null;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // An unhandled return (false) makes the scale detector keep accumulating the factor
            // until an event is handled, so no pinch is lost while interception switches off
            // scaling.
            if (interceptGesture) {
                if (interceptGestureListener != null) {
                    interceptGestureListener.onScale(detector);
                }
                return true;
            }
            // Pinching is ignored in eraser or stylus mode, and scaleHandlingLayer also refuses
            // when zoom is off.
            if (!eraserMode && !stylusMode) {
                if (scaleHandlingLayer(detector.getScaleFactor())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Scale end is only forwarded; clamping the layer's scale happens on ACTION_UP/CANCEL
            // in onTouchEvent, not here.
            if (interceptGesture) {
                if (interceptGestureListener != null) {
                    interceptGestureListener.onScaleEnd(detector);
                }
            }
        }
    };

    /**
     * Rotation exists only for the intercept listener; the layer itself is never rotated by this
     * class.
     */
    private final RotateGestureDetector.OnRotateGestureListener rotateGestureListener = new RotateGestureDetector.OnRotateGestureListener() {
        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            if (interceptGesture) {
                if (interceptGestureListener != null) {
                    interceptGestureListener.onRotateBegin(detector);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            if (interceptGesture) {
                if (interceptGestureListener != null) {
                    interceptGestureListener.onRotate(detector);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
            if (interceptGesture) {
                if (interceptGestureListener != null) {
                    interceptGestureListener.onRotateEnd(detector);
                }
            }
        }
    };

    /**
     * SimpleOnGestureListener also implements OnDoubleTapListener, which the cast in init relies
     * on.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private boolean scrolling; // 是否已开始滑动：未开始时onWillScroll使用起始事件的坐标，之后使用当前事件的坐标。

        // Starts every gesture with all cancel flags cleared and any fast scroll stopped, then
        // hit-tests the down point; the hit also cancels the layer's running fling and snap
        // animations so the finger takes over. A miss leaves handlingLayer null, which disables
        // taps, scrolls and release snapping for this gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            scrollCancelled = false;
            flingCancelled = false;
            singleTapCancelled = false;
            doubleTapCancelled = false;
            scrolling = false;
            // 停止快速滚动
            stopFastScroll();
            return hitChildLayer((int) e.getX(), (int) e.getY());
        }

        // GestureDetector's distance is previous minus current position, so the negation gives the
        // finger's motion: a finger moving 10 px right arrives as distanceX = -10 and becomes
        // deltaX = +10. With several fingers the layer itself is panned; with one finger and mouse
        // gestures off the move is only reported to the listener and the layer stays put; with
        // mouse gestures on, single-finger drags are left to the mouse path.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollCancelled) {
                return false;
            }
            boolean handled = false;
            if (multipointMode) { // 如果是多点模式
                if (scrollHandlingLayerBy(-distanceX, -distanceY)) {
                    handled = true;
                }
            } else {
                if (!mouseGestureEnabled) { // 如果不是鼠标手势模式
                    View movingLayer = getHandlingLayer();
                    if (movingLayer != null) {
                        // The first report uses the down event so the listener learns where the
                        // drag started rather than where the slop was exceeded; later reports use
                        // the current event.
                        if (!scrolling) {
                            // 触发满足滑动条件事件，使用起始事件的坐标。
                            onWillScroll(movingLayer, e1.getX() - movingLayer.getLeft(), e1.getY() - movingLayer.getTop());
                            scrolling = true;
                        } else {
                            // 滑动过程中使用当前事件的坐标。
                            onWillScroll(movingLayer, e2.getX() - movingLayer.getLeft(), e2.getY() - movingLayer.getTop());
                        }
                        // 触发滑动，这个事件会在用户滑动时连续触发。
                        MLayout.this.onScroll(movingLayer, -distanceX, -distanceY);
                        handled = true;
                    }
                }
            }
            return handled;
        }

        // Fires on ACTION_UP. multipointMode is reset only at the next ACTION_DOWN, so a gesture
        // that ever had a second finger flings the layer physically, while a pure one-finger
        // gesture becomes a page turn or fast scroll.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingCancelled) {
                return false;
            }
            boolean handled = false;
            if (multipointMode) { // 如果是多点模式
                if (flingHandlingLayer(velocityX, velocityY)) {
                    handled = true;
                }
            } else {
                if (!mouseGestureEnabled) { // 如果不是鼠标手势模式
                    MLayout.this.onFling(e1, e2, velocityX, velocityY);
                    handled = true;
                }
            }
            return handled;
        }

        // Arrives only after the double-tap timeout passes without a second tap; suppressed once a
        // mouse drag has started in this gesture.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View movingLayer = getHandlingLayer();
            if (movingLayer != null) {
                if (!singleTapCancelled) {
                    onSingleTap(movingLayer, e.getX() - movingLayer.getLeft(), e.getY() - movingLayer.getTop());
                    return true;
                }
            }
            return false;
        }

        // doubleTapCancelled is cleared in onDown and set only through cancelDoubleTap.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            View movingLayer = getHandlingLayer();
            if (movingLayer != null) {
                if (!doubleTapCancelled) {
                    MLayout.this.onDoubleTap(movingLayer, e.getX() - movingLayer.getLeft(), e.getY() - movingLayer.getTop());
                    return true;
                }
            }
            return false;
        }

        // Has no cancel flag, so it fires whenever the press lands on a layer and stays still long
        // enough.
        @Override
        public void onLongPress(MotionEvent e) {
            View eventLayer = getHandlingLayer();
            if (eventLayer != null) {
                MLayout.this.onLongPress(eventLayer, e.getX() - eventLayer.getLeft(), e.getY() - eventLayer.getTop());
            }
        }
    };

    /**
     * Scratch buffers for convertCoordinate; dstPoint is returned to callers and overwritten by
     * the next conversion, so its values must be read before converting again.
     */
    private final float[] srcPoint = new float[2];
    private final float[] dstPoint = new float[2];
    private final Matrix invertMatrix = new Matrix();
    //----------------------------------------------------------------------------------------------

    public MLayout(Context context) {
        this(context, null);
    }

    public MLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so init runs once for every construction path.
     */
    public MLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The standard addView overloads all arrive here, so a second child is rejected whichever one
     * is used.
     */
    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        // 只能有一个子视图
        if (getChildCount() > 0) {
            throw new RuntimeException(getClass().getName() + "只能有一个子控件");
        }

        super.addView(child, index, params);
    }

    //----------------------------------------------------------------------------------------------

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
        // Without this the detector would not report onSingleTapConfirmed or onDoubleTap.
        gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) gestureListener);

        scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
        // Quick scale is the double-tap-and-drag zoom; turning it off keeps a double tap followed
        // by a drag from scaling the layer.
        scaleGestureDetector.setQuickScaleEnabled(false);
        // 关闭触控笔缩放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stylus button scaling exists only from API 23, hence the version check.
            scaleGestureDetector.setStylusScaleEnabled(false);
        }
        rotateGestureDetector = new RotateGestureDetector(context, rotateGestureListener);
    }

    //----------------------------------------------------------------------------------------------

    final void setSupportZoom(boolean supportZoom) {
        // Gates pan, fling and pinch of the layer; the release-time scale clamp and edge snapping
        // still run when zoom is off.
        this.zoomEnabled = supportZoom;
    }

    /**
     * True when the view has no translation, scale or rotation applied.
     */
    private static boolean hasIdentityMatrix(View view) {
        return view.getMatrix().isIdentity();
    }

    /**
     * 获取一个视图的hitRect，为了可以直接和x,y坐标做碰撞检测测试，最好是用的layer-tree坐标系中的图层位置。
     *
     * @param view 要获取hitRect的视图
     */
    private static void getHitRect(View view, RectF rect) {
        // For a transformed, attached view, its local bounds are mapped through its matrix and
        // shifted by left/top. Example: a 100-px-wide view at left 0 with scaleX 2 around its
        // center pivot maps to -50..150. Otherwise, including a detached view, the plain layout
        // bounds are used.
        if (!hasIdentityMatrix(view) && view.getHandler() != null) {
            RectF rectF = new RectF();
            rectF.set(0, 0, view.getWidth(), view.getHeight());
            view.getMatrix().mapRect(rectF);
            rect.set(rectF.left + view.getLeft(), rectF.top + view.getTop(), rectF.right + view.getLeft(), rectF.bottom + view.getTop());
        } else {
            rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
    }

    /**
     * Scans from the last child, the one drawn on top, so the topmost hit wins; x and y are in
     * this layout's coordinates. The shared rect field is overwritten.
     */
    private View getContainingChildView(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View view = getChildAt(i);
            if (view.getId() == View.NO_ID) {
                continue;
            }
            getHitRect(view, rect);
            if (rect.contains(x, y)) {
                return view;
            }
        }
        return null;
    }

    public View getHandlingLayer() {
        return handlingLayer;
    }

    private void setHandlingLayer(View eventLayer) {
        if (handlingLayer != eventLayer) {
            handlingLayer = eventLayer;
        }
    }

    /**
     * Used by onDown and by onScaleBegin when a pinch starts without a layer; both the hit and
     * miss cases update handlingLayer, so it always reflects the latest hit test.
     */
    private boolean hitChildLayer(int x, int y) {
        final View hitChild = getContainingChildView(x, y);

        if (hitChild != null) {
            // 设置活动图层
            setHandlingLayer(hitChild);
            // 取消图层上正在进行的动画
            cancelAnimations(getHandlingLayer());
            return true;
        } else {
            setHandlingLayer(null);
            return false;
        }
    }

    /**
     * Adds the delta to the layer's translation; the result is not bounded here, and edge snapping
     * corrects it on release.
     */
    private boolean scrollHandlingLayerBy(float deltaX, float deltaY) {
        if (interceptGesture) {
            return false;
        }
        if (handlingLayer != null && zoomEnabled) {
            handlingLayer.setTranslationX(handlingLayer.getTranslationX() + deltaX);
            handlingLayer.setTranslationY(handlingLayer.getTranslationY() + deltaY);
            return true;
        }
        return false;
    }

    /**
     * 取消所有动画
     */
    private void cancelAnimations(View view) {
        // 取消水平方向的滑动
        List<FlingAnimation> hfList = horizontalFlingAnimations.get(view.getId());
        // A throwing cancel stops the loop for that list, but the list is still cleared
        // afterwards, so the entries are forgotten either way.
        if (hfList != null) {
            try {
                for (DynamicAnimation animation : hfList) {
                    animation.cancel(); // 停止
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hfList.clear(); // 清空
        }
        // 取消垂直方向的滑动
        List<FlingAnimation> vfList = verticalFlingAnimations.get(view.getId());
        if (vfList != null) {
            try {
                for (DynamicAnimation animation : vfList) {
                    animation.cancel(); // 停止
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            vfList.clear(); // 清空
        }
        // 取消视图动画
        List<Animator> vaList = viewAnimators.get(view.getId());
        if (vaList != null) {
            try {
                for (Animator animator : vaList) {
                    animator.cancel(); // 停止
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            vaList.clear(); // 清空
        }
    }

    /**
     * Lists are emptied only by cancelAnimations, so finished flings stay in them; the isRunning
     * check is what filters them out.
     */
    private boolean isHorizontalFling(View view) {
        List<FlingAnimation> list = horizontalFlingAnimations.get(view.getId());
        if (list != null) {
            for (DynamicAnimation animation : list) {
                if (animation.isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isVerticalFling(View view) {
        List<FlingAnimation> list = verticalFlingAnimations.get(view.getId());
        if (list != null) {
            for (DynamicAnimation animation : list) {
                if (animation.isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 水平方向回弹
     *
     * @param view 要调整的视图
     */
    private void adjustChildHorizontalScroll(View view) {
        // Slides the layer back horizontally after a drag or fling. Examples with a 1000-px-wide
        // layout: bounds -300..700 (not narrower) move +300 so the right edge meets the layout's
        // right; bounds -100..500 (narrower) move +100 so the left edge meets 0. Bounds 200..1400
        // move -200 to put the left edge at 0; bounds 600..1200 move -200 to put the right edge at
        // 1000. When both edges are outside, or both are inside, nothing moves.
        float fromValue = 0;
        float toValue = 0;

        getHitRect(view, rect);
        if (rect.left < 0 && rect.right < getWidth()) { // 左滑出屏
            fromValue = view.getTranslationX();
            toValue = view.getTranslationX() + getWidth() - rect.right;
            if (rect.width() < getWidth()) {
                toValue = view.getTranslationX() - rect.left;
            }
        } else if (rect.right > getWidth() && rect.left > 0) { // 右滑出屏
            fromValue = view.getTranslationX();
            toValue = view.getTranslationX() - rect.left;
            if (rect.width() < getWidth()) { // 宽度较窄的时候，拖到最右边，是往左边移。
                toValue = view.getTranslationX() + getWidth() - rect.right;
            }
        } else { // 不需要调整
            return;
        }

        // Registering the animator lets the next touch cancel it through cancelAnimations before
        // the finger takes over.
        List<Animator> animators = viewAnimators.get(view.getId());
        if (animators == null) {
            animators = new ArrayList<>(4);
            viewAnimators.put(view.getId(), animators);
        }
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(view, "translationX", fromValue, toValue);
        animators.add(translateAnimation);
        // Half a second with deceleration, so the slide starts fast and eases into place.
        translateAnimation.setDuration(500);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.start();
    }

    /**
     * 垂直方向回弹
     *
     * @param view 要调整的视图
     */
    private void adjustChildVerticalScroll(View view) {
        float fromValue = 0;
        float toValue = 0;

        getHitRect(view, rect);
        // Same rules as the horizontal case on the vertical axis: with a 1000-px-high layout,
        // bounds -100..500 move +100 to put the top at 0, while bounds 200..1400 move -200 to put
        // the top at 0.
        if (rect.top < 0 && rect.bottom < getHeight()) { // 上移出屏
            fromValue = view.getTranslationY();
            toValue = view.getTranslationY() + getHeight() - rect.bottom;
            if (rect.height() < getHeight()) { // 窄的时候是往上走
                toValue = view.getTranslationY() - rect.top;
            }
        } else if (rect.bottom > getHeight() && rect.top > 0) { // 下移出屏
            fromValue = view.getTranslationY();
            toValue = view.getTranslationY() - rect.top;
            if (rect.height() < getHeight()) { // 窄的时候是往下走
                toValue = view.getTranslationY() + getHeight() - rect.bottom;
            }
        } else {
            // Bounds already spanning the layout, or fully inside it, need no correction.
            return;
        }

        List<Animator> animators = viewAnimators.get(view.getId());
        if (animators == null) {
            animators = new ArrayList<>(4);
            viewAnimators.put(view.getId(), animators);
        }
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(view, "translationY", fromValue, toValue);
        animators.add(translateAnimation);
        translateAnimation.setDuration(500L);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.start();
    }

    /**
     * Flings the layer's translationX with friction 1.2. The update listener uses its own RectF
     * because adjustChildHorizontalScroll overwrites the shared rect field.
     */
    private void flingChildHorizontal(final View view, float flingVelocityX) {
        final RectF rect = new RectF();
        FlingAnimation animation = new FlingAnimation(view, DynamicAnimation.TRANSLATION_X)
                .setStartVelocity(flingVelocityX)
                .setFriction(1.2F);
        animation.addUpdateListener((ani, value, velocity) -> {
            getHitRect(view, rect);

            // A zero velocity is treated as the end of the fling, so the layer snaps back into
            // view.
            if (velocity == 0) { // End
                adjustChildHorizontalScroll(view);
            } else if ((velocity > 0 && rect.left >= getWidth()) ||
                    (velocity < 0 && rect.right <= 0)) {
                // Once the layer has left the layout entirely in the direction of motion, the
                // fling is stopped early and the snap brings it back instead of letting it keep
                // drifting off.
                ani.cancel(); // 要停了
                adjustChildHorizontalScroll(view);
            }
        });
        // Tracking the fling lets release handling skip snapping this axis while it runs and lets
        // the next touch cancel it.
        List<FlingAnimation> animations = horizontalFlingAnimations.get(view.getId());
        {
            if (animations == null) {
                animations = new ArrayList<>(4);
                horizontalFlingAnimations.put(view.getId(), animations);
            }
            animations.add(animation);
        }
        // 开始动画
        animation.start();
    }

    /**
     * Vertical counterpart of flingChildHorizontal, with a slightly lower friction of 1.1.
     */
    private void flingChildVertical(final View view, float flingVelocityY) {
        final RectF rect = new RectF();
        FlingAnimation animation = new FlingAnimation(view, DynamicAnimation.TRANSLATION_Y)
                .setStartVelocity(flingVelocityY)
                .setFriction(1.1F);
        animation.addUpdateListener((ani, value, velocity) -> {
            getHitRect(view, rect);

            if (velocity == 0) { // End
                adjustChildVerticalScroll(view);
            } else if ((velocity > 0 && rect.top >= getHeight()) ||
                    (velocity < 0 && rect.bottom <= 0)) {
                ani.cancel(); // 要停了
                adjustChildVerticalScroll(view);
            }
        });
        List<FlingAnimation> animations = verticalFlingAnimations.get(view.getId());
        {
            if (animations == null) {
                animations = new ArrayList<>(4);
                verticalFlingAnimations.put(view.getId(), animations);
            }
            animations.add(animation);
        }
        // 开始动画
        animation.start();
    }

    /**
     * Skipped during a pinch still in progress so the fling velocity does not fight the scale;
     * both axes are started together, and an axis with zero velocity still gets its own animation.
     */
    private boolean flingHandlingLayer(float velocityX, float velocityY) {
        if (interceptGesture) {
            return false;
        }
        if (handlingLayer != null && !scaleGestureDetector.isInProgress() && zoomEnabled) {
            flingChildHorizontal(handlingLayer, velocityX);
            flingChildVertical(handlingLayer, velocityY);
            return true;
        }
        return false;
    }

    /**
     * Multiplies the current scale, so factors compose: scale 1.5 with a factor of 1.1 becomes
     * 1.65. Nothing is clamped here; adjustChildScale limits it to 1..2 on release.
     */
    private boolean scaleHandlingLayer(float scale) {
        if (handlingLayer != null && zoomEnabled) {
            handlingLayer.setScaleX(handlingLayer.getScaleX() * scale);
            handlingLayer.setScaleY(handlingLayer.getScaleY() * scale);
            return true;
        }
        return false;
    }

    private void adjustChildScale(final View view) {
        // Only scaleX decides the case, and both axes are animated to the same target: below 1
        // back to 1, above 2 down to 2, anything in between is left alone.
        AnimatorSet scaleStep = null;

        if (view.getScaleX() < 1) { // 缩小
            ObjectAnimator scaleXStep = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 1);
            ObjectAnimator scaleYStep = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 1);
            scaleStep = new AnimatorSet();
            scaleStep.playTogether(scaleXStep, scaleYStep);
        } else if (view.getScaleX() > 2) { //放大
            ObjectAnimator scaleXStep = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 2);
            ObjectAnimator scaleYStep = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 2);
            scaleStep = new AnimatorSet();
            scaleStep.playTogether(scaleXStep, scaleYStep);
        }

        // 如果需要走动画
        if (scaleStep != null) {
            List<Animator> animators = viewAnimators.get(view.getId());
            if (animators == null) {
                animators = new ArrayList<>(4);
                viewAnimators.put(view.getId(), animators);
            }
            // Registered so the next touch can cancel the scale step like the other snap
            // animations.
            animators.add(scaleStep);
            scaleStep.setDuration(250);
            scaleStep.setInterpolator(new DecelerateInterpolator());
            scaleStep.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Edges are checked again after the scale settles because the clamp changes
                    // the layer's bounds; an axis still flinging is left to its fling, which snaps
                    // on its own.
                    if (!isHorizontalFling(view)) {
                        adjustChildHorizontalScroll(view);
                    }
                    if (!isVerticalFling(view)) {
                        adjustChildVerticalScroll(view);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            scaleStep.start();
        }
    }

    /**
     * 回到全屏
     *
     * @param view
     */
    protected final void resetMatrix(View view) {
        // Tracked animations are cancelled first so they cannot fight the reset; the reset set
        // itself is not registered in viewAnimators, so cancelAnimations does not stop it.
        cancelAnimations(view);

        // Returns the layer to translation 0 and scale 1 over 500 ms, all four properties
        // together.
        ObjectAnimator xStep = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), 0);
        ObjectAnimator yStep = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), 0);
        ObjectAnimator scaleXStep = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 1);
        ObjectAnimator scaleYStep = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 1);
        AnimatorSet scaleStep = new AnimatorSet();
        scaleStep.playTogether(xStep, yStep, scaleXStep, scaleYStep);
        scaleStep.setDuration(500);
        scaleStep.setInterpolator(new DecelerateInterpolator());
        scaleStep.start();
    }

    /**
     * When on, a one-finger drag beyond touch slop becomes mouse down/move/up, and scroll and
     * fling callbacks are not produced for single-finger gestures.
     */
    protected void setMouseGestureEnabled(boolean mouseGestureEnabled) {
        this.mouseGestureEnabled = mouseGestureEnabled;
    }

    /**
     * When on, putting down a third finger switches the gesture into eraser mode.
     */
    protected void setEraseGestureEnabled(boolean eraseGestureEnabled) {
        this.eraseGestureEnabled = eraseGestureEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled layout falls back to plain view handling and skips all state updates and
        // detectors.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        final int pointCount = event.getPointerCount();
        // Any stylus pointer in any event switches stylus mode on; it is cleared only at
        // ACTION_UP/CANCEL, so it lasts for the rest of the gesture and blocks pinch scaling.
        for (int p = 0; p < pointCount; p++) {
            int toolType = event.getToolType(p);
            if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                stylusMode = true;
                break;
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: { // 第一个手指按下
                // Resets the per-gesture state; eraserMode is not touched here because it is
                // always cleared at the previous up or cancel.
                notifyEventBegin();
                // 点模式
                pointerX = event.getX();
                pointerY = event.getY();
                pointerId = event.getPointerId(0);
                // 非多点模式
                multipointMode = false;
                // 还没有开始
                mouseEventBegin = false;

                // Interception is decided once per gesture, from whether an intercept listener
                // exists right now.
                this.interceptGesture = interceptGestureListener != null;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: { // 第n个手指按下(n>0)
                // Multipoint mode, once entered, lasts until the next ACTION_DOWN even after extra
                // fingers lift.
                notifyMultiPoint();
                // 进入多点模式
                multipointMode = true;
                if (!eraserMode && eraseGestureEnabled) {
                    // 点数大于2才算擦除手势
                    if (event.getPointerCount() > 2) {
                        eraserMode = true;
                        // 尝试断掉鼠标事件
                        if (mouseEventBegin) {
                            onMouseUp(pointerX, pointerY);
                            onMouseCancel();
                            mouseEventBegin = false;
                        }
                        // 停止惯性滑动
                        cancelScroll();
                        cancelFling();
                        // 获取手指区域大小
                        RectF rectF = new RectF();
                        getEraserRect(event, rectF);
                        // 橡皮模式开始
                        onEraserModeBegin(getEraserFocusX(event), getEraserFocusY(event), rectF.width(), rectF.height());
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: { // 某个手指在滑动
                if (eraserMode) {
                    // While erasing, the path follows the centroid of whatever fingers are down.
                    onEraserMove(getEraserFocusX(event), getEraserFocusY(event));
                } else {
                    // 使用同一根手指发送鼠标事件
                    int pointerIndex = event.findPointerIndex(pointerId);
                    if (pointerIndex != -1) {
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);
                        // 没有开始，就试着开始
                        if (!mouseEventBegin) {
                            // 单点模式下，触发鼠标移动事件
                            if (!multipointMode) {
                                // 支持鼠标手势时才发送鼠标事件
                                if (mouseGestureEnabled) {
                                    // 触摸阈值随视图缩放调整
                                    final float scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * getScaleX();
                                    if (Math.abs(pointerX - x) > scaledTouchSlop || Math.abs(pointerY - y) > scaledTouchSlop) {
                                        mouseEventBegin = true;
                                        // Mouse down is sent at the original anchor, so the stroke
                                        // includes the slop distance already travelled; the anchor
                                        // then moves to the current point.
                                        onMouseDown(pointerX, pointerY); // 坐标是最后一个设置的坐标
                                        // 触发了鼠标就不要触发单击了
                                        cancelSingleTap();
                                        // 以这个点为新的坐标原点
                                        pointerX = x;
                                        pointerY = y;
                                    }
                                }
                            }
                        } else {
                            // A second finger ends the mouse drag, and because multipointMode
                            // stays set until the next down it cannot restart in this gesture.
                            if (multipointMode) {
                                onMouseUp(pointerX, pointerY); // 停止鼠标事件发送
                                onMouseCancel();               // 取消鼠标事件
                                mouseEventBegin = false;       // 重新进入点模式
                            } else {
                                // 更新最后一个坐标
                                pointerX = x;
                                pointerY = y;
                                onMouseMove(x, y);
                            }
                        }
                    }
                }
                break;
            }

            // Lifting an extra finger changes no state: multipoint stays on, and an eraser keeps
            // following the remaining fingers.
            case MotionEvent.ACTION_POINTER_UP: // 第n个手指抬起(n>0)
                break;

            case MotionEvent.ACTION_UP: // 第一个手指抬起
            case MotionEvent.ACTION_CANCEL: {
                if (mouseEventBegin) {
                    // 使用同一根手指发送鼠标事件
                    int pointerIndex = event.findPointerIndex(pointerId);
                    if (pointerIndex != -1) {
                        pointerX = event.getX(pointerIndex);
                        pointerY = event.getY(pointerIndex);
                    }
                    // 鼠标抬起
                    onMouseUp(pointerX, pointerY);
                }
                // 如果之前在擦除模式
                if (eraserMode) {
                    // 终止擦除模式
                    eraserMode = false;
                    // The end position is the centroid of the pointers still in this event, which
                    // on ACTION_UP is the last finger lifting.
                    onEraserModeEnd(getEraserFocusX(event), getEraserFocusY(event));
                }

                stylusMode = false;
                break;
            }

            default: {
                // Any other action is only logged; it is still passed to the detectors below.
                Log.e(TAG, "未处理的action=" + event.getActionMasked());
                break;
            }
        }

        // The detectors run after the state updates so flags set by this same event (scroll and
        // fling cancelled by the eraser, single tap cancelled by a mouse drag) already apply to
        // the callbacks it triggers.
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
        rotateGestureDetector.onTouchEvent(event);

        // Runs after the detectors because a fling is started on ACTION_UP; checking
        // isHorizontalFling/isVerticalFling afterwards leaves a flinging axis to the fling's own
        // snap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // 调整视图
                if (handlingLayer != null) {
                    // Translation is snapped immediately for the current bounds, and
                    // adjustChildScale snaps again after the scale clamp finishes.
                    adjustChildScale(handlingLayer);
                    if (!isHorizontalFling(handlingLayer)) {
                        adjustChildHorizontalScroll(handlingLayer);
                    }
                    if (!isVerticalFling(handlingLayer)) {
                        adjustChildVerticalScroll(handlingLayer);
                    }
                } else {
                    Log.w(TAG, "没有活动的图层");
                }
                // Sent after the snap animations have been started, so the listener sees the end
                // of the gesture once the layer's correction is already under way.
                notifyEventEnd();
                break;
            }
        }

        // The whole event stream is consumed whenever the layout is enabled, so parents and
        // children never see these touches.
        return true;
    }

    /**
     * The four cancel flags are cleared again in onDown, so each affects only the current gesture.
     */
    private void cancelScroll() {
        scrollCancelled = true;
    }

    private void cancelFling() {
        flingCancelled = true;
    }

    private void cancelSingleTap() {
        singleTapCancelled = true;
    }

    private void cancelDoubleTap() {
        doubleTapCancelled = true;
    }

    /**
     * 使用图层变换矩阵的逆矩阵，将图层坐标系里的坐标转换为变换前的内容坐标。
     */
    float[] convertCoordinate(View eventLayer, float x, float y) {
        // x and y must already be relative to the layer's left/top. getMatrix holds the layer's
        // translation, scale and rotation about its pivot; its inverse undoes them. Example: a
        // 400-px layer with scaleX 2 around pivot 200 maps x to 2x - 200, so a touch at local x
        // 300 converts back to content x 250. The returned array is the shared dstPoint buffer.
        srcPoint[0] = x;
        srcPoint[1] = y;

        eventLayer.getMatrix().invert(invertMatrix);
        invertMatrix.mapPoints(dstPoint, srcPoint);

        return dstPoint;
    }

    /**
     * Sent at ACTION_DOWN before any other callback of the gesture.
     */
    private void notifyEventBegin() {
        if (eventListener != null) {
            eventListener.onEventWillBegin();
        }
    }

    private void notifyEventEnd() {
        if (eventListener != null) {
            eventListener.onEventWillEnd();
        }
    }

    /**
     * Sent on every extra finger down, even when the eraser gesture is not enabled.
     */
    private void notifyMultiPoint() {
        if (eventListener != null) {
            eventListener.onMultiPoint();
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * 发送鼠标按下事件
     */
    private void onMouseDown(float x, float y) {
        // The target layer is remembered for the whole stroke, so move and up go to the same layer
        // and use its coordinates even if the handling layer changes meanwhile.
        View eventTarget = getHandlingLayer();
        this.mouseEventLayer = eventTarget;
        if (eventTarget != null) {
            float[] point = convertCoordinate(eventTarget, x - eventTarget.getLeft(), y - eventTarget.getTop());
            printDebugInfo(TAG, "按下鼠标左键（" + point[0] + "，" + point[1] + "）");
            if (eventListener != null) {
                eventListener.onMouseDown(point[0], point[1]);
            }
        }
    }

    /**
     * 发送鼠标移动事件
     */
    private void onMouseMove(float x, float y) {
        // Without a remembered layer from onMouseDown, moves are not sent.
        View eventTarget = this.mouseEventLayer;
        if (eventTarget != null) {
            float[] point = convertCoordinate(eventTarget, x - eventTarget.getLeft(), y - eventTarget.getTop());
            printDebugInfo(TAG, "鼠标移动（" + point[0] + "，" + point[1] + "）");
            if (eventListener != null) {
                eventListener.onMouseMove(point[0], point[1]);
            }
        }
    }

    /**
     * 发送鼠标抬起事件
     */
    private void onMouseUp(float x, float y) {
        // Reports the final point; after onMouseDown found no layer, nothing is sent.
        View eventTarget = this.mouseEventLayer;
        if (eventTarget != null) {
            float[] point = convertCoordinate(eventTarget, x - eventTarget.getLeft(), y - eventTarget.getTop());
            printDebugInfo(TAG, "抬起鼠标左键（" + point[0] + "，" + point[1] + "）");
            if (eventListener != null) {
                eventListener.onMouseUp(point[0], point[1]);
            }
        }
    }

    /**
     * 发送鼠标取消事件
     */
    private void onMouseCancel() {
        // Sent regardless of the layer, so the listener can drop the current stroke.
        printDebugInfo(TAG, "取消鼠标左键");
        if (eventListener != null) {
            eventListener.onMouseCancel();
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * 单击
     *
     * @param eventLayer 事件对应的图层
     * @param x          相对于图层的x位置
     * @param y          相对于图层的y位置
     */
    protected void onSingleTap(View eventLayer, float x, float y) {
        // Protected so subclasses can replace how taps are reported; the default converts to
        // content coordinates and forwards.
        float[] point = convertCoordinate(eventLayer, x, y);
        printDebugInfo(TAG, "单击（" + point[0] + "，" + point[1] + "）");
        if (eventListener != null) {
            eventListener.onSingleTap(point[0], point[1]);
        }
    }

    /**
     * 双击
     *
     * @param eventLayer 事件对应的图层
     * @param x          相对于图层的x位置
     * @param y          相对于图层的y位置
     */
    protected void onDoubleTap(View eventLayer, float x, float y) {
        float[] point = convertCoordinate(eventLayer, x, y);
        printDebugInfo(TAG, "双击（" + point[0] + "，" + point[1] + "）");
        if (eventListener != null) {
            eventListener.onDoubleTap(point[0], point[1]);
        }
    }

    /**
     * 长按
     *
     * @param eventLayer 事件对应的图层
     * @param x          相对于图层的x位置
     * @param y          相对于图层的y位置
     */
    protected void onLongPress(View eventLayer, float x, float y) {
        float[] point = convertCoordinate(eventLayer, x, y);
        printDebugInfo(TAG, "长按（" + point[0] + "，" + point[1] + "）");
        if (eventListener != null) {
            eventListener.onLongPress(point[0], point[1]);
        }
    }

    /**
     * 开始滑动
     *
     * @param eventLayer 事件对应的图层
     * @param x          相对于图层的x位置
     * @param y          相对于图层的y位置
     */
    protected void onWillScroll(View eventLayer, float x, float y) {
        // Called on every scroll step, not only the first, with the drag's start point first and
        // the current point afterwards.
        float[] point = convertCoordinate(eventLayer, x, y);
        printDebugInfo(TAG, "开始滑动（" + point[0] + "，" + point[1] + "）");
        if (eventListener != null) {
            eventListener.onWillScroll(point[0], point[1]);
        }
    }

    /**
     * 滑动
     *
     * @param eventLayer 事件对应的图层
     * @param deltaX     x偏移量
     * @param deltaY     y偏移量
     */
    protected void onScroll(View eventLayer, float deltaX, float deltaY) {
        // Deltas are raw layout pixels in finger direction and are not converted by the layer's
        // transform; fast scroll also reports through here with deltaX 0.
        printDebugInfo(TAG, "滑动（" + deltaX + "，" + deltaY + "）");
        if (eventListener != null) {
            eventListener.onScroll(deltaX, deltaY);
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * 水平甩动时翻页，垂直甩动时翻页或快速滚动。
     */
    private void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Compares how far the finger travelled on each axis to decide between a horizontal page
        // turn and a vertical page turn or fast scroll; a tie, including no movement at all, goes
        // vertical.
        if (getHandlingLayer() == null) {
            return;
        }

        // 停止快速滚动
        stopFastScroll();

        float spaceX = e1.getX() - e2.getX();
        float spaceY = e1.getY() - e2.getY();

        if (Math.abs(spaceX) > Math.abs(spaceY)) {
            // Thresholds are computed once from screen density, the first time a horizontal fling
            // is judged.
            if (minFlingSpacing == 0) {
                minFlingSpacing = 50 * getResources().getDisplayMetrics().density;
                minFlingVelocity = 1500 * getResources().getDisplayMetrics().density;
            }

            // With density 2 the thresholds are 100 px and 3000 px/s: under 100 px is ignored, 100
            // to 200 px needs at least 3000 px/s, and 200 px or more always turns the page.
            if (Math.abs(spaceX) < minFlingSpacing) {
                return;
            } else if (Math.abs(spaceX) < minFlingSpacing * 2 && Math.abs(velocityX) < minFlingVelocity) {
                return;
            }

            // A leftward fling advances with onPageRight and a rightward one goes back with
            // onPageLeft.
            if (velocityX < 0) { // 手指往左走
                printDebugInfo(TAG, "向左滑");
                if (eventListener != null) {
                    eventListener.onPageRight();
                }
            } else { // 手指往右走
                printDebugInfo(TAG, "向右滑");
                if (eventListener != null) {
                    eventListener.onPageLeft();
                }
            }
        } else {
            // Vertical flings have no distance or speed threshold; upward means page down, or fast
            // scroll with the negative velocity when the listener enables it.
            if (velocityY < 0) { // 手指往上走
                printDebugInfo(TAG, "向上滑");
                if (eventListener != null) {
                    if (eventListener.isFastScrollEnabled()) {
                        startFastScroll(velocityY);
                    } else {
                        eventListener.onPageDown();
                    }
                }
            } else { // 手指往下走
                printDebugInfo(TAG, "向下滑");
                if (eventListener != null) {
                    if (eventListener.isFastScrollEnabled()) {
                        startFastScroll(velocityY);
                    } else {
                        eventListener.onPageUp();
                    }
                }
            }
        }
    }

    /**
     * Clearing the field lets startFastScroll create a fresh animation next time.
     */
    private void stopFastScroll() {
        if (fastScrollAnimation != null) {
            fastScrollAnimation.cancel();
            fastScrollAnimation = null;
        }
    }

    /**
     * Does nothing while one is already held; onFling stops the previous one first, so each
     * vertical fling restarts from its own velocity.
     */
    private void startFastScroll(float velocityY) {
        if (fastScrollAnimation == null) {
            FloatValueHolder holder = new FloatValueHolder();
            // The animation drives a detached value holder rather than a view property, so only
            // the listener's onScroll calls move content.
            fastScrollAnimation = new FlingAnimation(holder);
            fastScrollAnimation.setStartVelocity(velocityY);
            fastScrollAnimation.setFriction(0.5F);
            fastScrollAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                private float lastValue = Float.MAX_VALUE;

                @Override
                public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                    // The first frame reports a delta of 0; after that each frame sends the change
                    // since the previous value, keeping the velocity's sign, so an upward fling
                    // scrolls with negative deltas like an upward drag.
                    if (lastValue == Float.MAX_VALUE) {
                        lastValue = value;
                    }
                    View handlingLayer = getHandlingLayer();
                    if (handlingLayer != null) {
                        onScroll(handlingLayer, 0, value - lastValue);
                    }
                    lastValue = value;
                }
            });
            fastScrollAnimation.start();
        }
    }

    /**
     * Seeding the box with the first finger keeps the origin from widening it; the result is the
     * bounding box of all pointers in layout coordinates.
     */
    private void getEraserRect(MotionEvent event, RectF rectF) {
        final int points = event.getPointerCount();
        if (points > 0) {
            // 以第一个手指为起点，避免把坐标原点算进区域
            rectF.set(event.getX(0), event.getY(0), event.getX(0), event.getY(0));
        }
        for (int p = 0; p < points; p++) {
            rectF.left = Math.min(event.getX(p), rectF.left);
            rectF.top = Math.min(event.getY(p), rectF.top);
            rectF.right = Math.max(event.getX(p), rectF.right);
            rectF.bottom = Math.max(event.getY(p), rectF.bottom);
        }
    }

    /**
     * Mean x of all pointers in the event; a MotionEvent always has at least one pointer, so the
     * division is never by zero.
     */
    private float getEraserFocusX(MotionEvent event) {
        float focusX = 0;
        final int points = event.getPointerCount();
        for (int p = 0; p < points; p++) {
            focusX += event.getX(p);
        }
        return focusX / points;
    }

    private float getEraserFocusY(MotionEvent event) {
        float focusY = 0;
        final int points = event.getPointerCount();
        for (int p = 0; p < points; p++) {
            focusY += event.getY(p);
        }
        return focusY / points;
    }

    private void onEraserModeBegin(float x, float y, float width, float height) {
        View eventTarget = getHandlingLayer();
        // The layer is remembered so eraser moves and the end go to the same layer for the whole
        // gesture.
        this.eraserEventLayer = eventTarget;
        if (eventTarget != null) {
            float[] point = convertCoordinate(eventTarget, x - eventTarget.getLeft(), y - eventTarget.getTop());

            printDebugInfo(TAG, "擦除手势开始（" + point[0] + "，" + point[1] + "）");
            if (eraserListener != null) {
                // Width and height are each clamped to 48..96 dp and the smaller wins. With
                // density 3 (144..288 px) a 400×100 finger box becomes 288×144, giving size 144
                // px; the size is not converted by the layer's scale.
                float defaultSize = 48 * getResources().getDisplayMetrics().density;
                float maxSize = defaultSize + defaultSize;
                width = Math.max(width, defaultSize);
                height = Math.max(height, defaultSize);
                width = Math.min(width, maxSize);
                height = Math.min(height, maxSize);
                float size = Math.min(width, height);
                eraserListener.onEraserModeBegin(point[0], point[1], size);
            }
        }
    }

    private void onEraserMove(float x, float y) {
        // Uses the layer remembered at eraser start; with none, moves are not reported.
        View eventTarget = this.eraserEventLayer;
        if (eventTarget != null) {
            float[] point = convertCoordinate(eventTarget, x - eventTarget.getLeft(), y - eventTarget.getTop());
            printDebugInfo(TAG, "擦除轨迹（" + point[0] + "，" + point[1] + "）");
            if (eraserListener != null) {
                eraserListener.onEraserMove(point[0], point[1]);
            }
        }
    }

    private void onEraserModeEnd(float x, float y) {
        // Reports only when an eraser layer was found at the start of the eraser gesture.
        View eventTarget = this.eraserEventLayer;
        if (eventTarget != null) {
            float[] point = convertCoordinate(eventTarget, x - eventTarget.getLeft(), y - eventTarget.getTop());
            printDebugInfo(TAG, "擦除手势结束（" + point[0] + "，" + point[1] + "）");
            if (eraserListener != null) {
                eraserListener.onEraserModeEnd(point[0], point[1]);
            }
        }
    }

    /**
     * Has an empty body, so every debug message is discarded, though callers still build the
     * strings.
     */
    private void printDebugInfo(String TAG, String info) {
    }

    //----------------------------------------------------------------------------------------------

    protected void setOnEraserListener(OnEraserListener eraserListener) {
        this.eraserListener = eraserListener;
    }

    protected void setOnEventListener(OnEventListener eventListener) {
        // Setting a new listener replaces the old one; callbacks already under way, such as a fast
        // scroll, report to the new one.
        this.eventListener = eventListener;
    }

    protected void setInterceptGestureListener(GestureListener listener) {
        this.interceptGestureListener = listener;
    }

    //----------------------------------------------------------------------------------------------

    protected interface OnEraserListener {
        /**
         * Positions are content coordinates of the layer; size is in layout pixels, already
         * clamped to 48..96 dp.
         */
        void onEraserModeBegin(float x, float y, float size);

        void onEraserModeEnd(float x, float y);

        void onEraserMove(float x, float y);
    }

    protected interface OnEventListener {
        /**
         * onEventWillBegin and onEventWillEnd bracket each gesture: begin at ACTION_DOWN, end at
         * ACTION_UP or ACTION_CANCEL.
         */
        void onEventWillBegin();

        void onEventWillEnd();

        void onMultiPoint();

        void onMouseDown(float x, float y);

        void onMouseMove(float x, float y);

        void onMouseUp(float x, float y);

        void onMouseCancel();

        void onSingleTap(float x, float y);

        void onDoubleTap(float x, float y);

        void onLongPress(float x, float y);

        void onWillScroll(float x, float y);

        void onScroll(float deltaX, float deltaY);

        /**
         * Page callbacks come only from one-finger flings with mouse gestures off; the vertical
         * ones are replaced by fast scroll when isFastScrollEnabled returns true.
         */
        void onPageUp();

        void onPageDown();

        void onPageLeft();

        void onPageRight();

        /**
         * Checked at each vertical fling, so the choice between paging and fast scroll can change
         * between gestures.
         */
        boolean isFastScrollEnabled();
    }

    //----------------------------------------------------------------------------------------------

    protected interface GestureListener {

        /**
         * Gets the raw detectors for every scale and rotate callback of a gesture that began while
         * this listener was set; the layer is not panned or flung during such a gesture.
         */
        void onScaleBegin(ScaleGestureDetector detector);

        void onScale(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);

        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

}
