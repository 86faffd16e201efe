/*
 * A drawing board view that stacks a background ImageView, a container of per-object layer views,
 * a base drawing layer and an eraser indicator, and turns the gesture callbacks of DrawingLayout
 * into DrawingStep records kept in DrawingData and mirrored into DrawingRecorder. A touch picks
 * which layer it handles, then draw begin, move and end create, extend and either finish or cancel
 * a step on that layer. Undo, redo, seek, restore and the delayed size refresh all rebuild every
 * layer from DrawingData by calling internalClear and then internalDrawData. The fields
 * drawingStep, transformStep and handlingLayerView carry state between these callbacks.
 * Screenshots are encoded on a worker thread and reported back through the view's handler, and
 * external pen calls drive drawing directly while they block ordinary touch events.
 */
package com.rentevio.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.ImageBrush;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.layer.DrawingLayerBaseView;
import com.rentevio.drawing.layer.DrawingLayerImageView;
import com.rentevio.drawing.layer.DrawingLayerViewProtocol;
import com.rentevio.drawing.model.DrawingData;
import com.rentevio.drawing.model.DrawingLayer;
import com.rentevio.drawing.model.DrawingPath;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends DrawingLayout
{
    /**
     * Given to the background image so a shared-element transition can match it across screens.
     */
    public static final String IMAGE_TRANSITION_NAME = "DrawingView:image";

    //当加载图片失败时显示的图片
    private int imageOfLoadError = R.drawable.ic_load_image_error;
    /**
     * Last URI passed to setImageURI. internalClear reloads it on every rebuild, and it is also
     * saved with the view state and written into track data.
     */
    private Uri imageUri;
    private ImageView imageView;
    /**
     * Layer view for hierarchy 0, which holds base-layer steps including every eraser stroke. It
     * is the fallback handling layer whenever no object layer matches.
     */
    private DrawingLayerViewProtocol drawingBaseLayer;
    /**
     * Parent of one DrawingLayerImageView per object layer. Because init adds it after the image
     * and before the base layer, object layers draw above the background but below the base layer.
     */
    private FrameLayout layersContainer;
    /**
     * Created lazily by getLayerViews and kept in step with layersContainer's children by
     * addLayer, removeLayer and internalClear.
     */
    private List<DrawingLayerViewProtocol> layerViews;
    private DrawingData drawingData;
    private Brush brush;
    /**
     * Step being built by the current stroke, erase or drag. It is set in onDrawBegin or
     * onEraseBegin and read by the matching move and end callbacks.
     */
    private DrawingStep drawingStep;
    /**
     * Step for the pinch in progress: created on the first onScale, scaled by later calls, and
     * cleared in onScaleEnd, so one pinch yields one Transform step.
     */
    private DrawingStep transformStep;
    /**
     * Layer view that receives appended steps, chosen by setHandlingLayer.
     */
    private DrawingLayerViewProtocol handlingLayerView;
    //标记模式：开启后将拦截所有触摸手势
    private boolean markeMode;
    //是否已经保存了视图状态
    private boolean stateSaved;
    //自动将视图状态保存到bundle中
    private boolean autoSaveState;
    private OnUndoRedoStateListener undoRedoStateListener;
    private DrawingRecorder recorder;
    //图层功能开关
    private boolean layerMode;

    /**
     * Down point and start frame of a layer drag. onDrawMove offsets a copy of originalFrame into
     * dstFrame by the distance moved from this point.
     */
    private float originalDownX;
    private float originalDownY;
    private RectF originalFrame;
    private RectF dstFrame;
    /**
     * Set while a screenshot is in progress so a second request returns at once. The worker thread
     * clears it when it finishes.
     */
    private boolean isScreenshot;
    private OnDrawingStateListener drawingStateListener;
    /**
     * Squared touch slop in pixels, computed on the first touch. The value -1 means it has not
     * been computed yet.
     */
    private int clickTouchSlop = -1;
    /**
     * Time and position of the last touch down, compared at touch end to detect a click.
     */
    private long touchDownTime;
    private float touchDownX;
    private float touchDownY;

    //手势触发，但未被DrawingView内部处理的事件监听器
    private OnUnhandledEventListener unhandledEventListener;
    //标记双击事件是否已经被消费过
    private boolean doubleTapEventConsumed = false;
    /**
     * Width divided by height of the last successfully loaded image drawable, used by
     * setImageRotation. It stays 0 until a load succeeds.
     */
    private float imageAspectRatio;
    /**
     * Square indicator shown under the finger while erasing.
     */
    private ImageView eraserView;

    public DrawingView (Context context)
    {
        super(context);
        init(context, null);
    }

    public DrawingView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawingView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setImageOfLoadError (int imageOfLoadError)
    {
        this.imageOfLoadError = imageOfLoadError;
    }

    /**
     * The XML attributes are read first because setClipChildren uses boundaryDetection. The base
     * layer must exist before setHandlingLayer, and DrawingData starts with a finished Clear step
     * before the recorder wraps it.
     */
    private void init (Context context, AttributeSet attrs)
    {
        setTransformEnabled(true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawingView);
        boundaryDetection = ta.getBoolean(R.styleable.DrawingView_boundary_detection, true);
        autoSaveState = ta.getBoolean(R.styleable.DrawingView_auto_save_state, false);
        eraserAuto = ta.getBoolean(R.styleable.DrawingView_eraser_auto, false);
        ta.recycle();
        //创建背景图层
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        imageView.setTransitionName(IMAGE_TRANSITION_NAME);//用于共享元素动画
        // Child order sets z-order: background image, then object layers, then base layer, then
        // the eraser indicator on top.
        addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        addView(layersContainer = new FrameLayout(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView((View) (drawingBaseLayer = new DrawingLayerBaseView(context)), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(getEraserView());
        // Children are clipped to the board only when the boundary_detection attribute is true,
        // which is its default.
        setClipChildren(boundaryDetection);
        setHandlingLayer(drawingBaseLayer.getLayerHierarchy());

        drawingData = new DrawingData();
        //当创建画板时，必须确保创建一个表示清屏的绘图步骤
        drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);
        recorder = new DrawingRecorder(drawingData);
        //默认画笔
        brush = new PenBrush(Helper.convertDpToPixels(5), Color.RED);
    }

    /**
     * Creates the indicator on first use with a wrap-content size and hides it. onEraseBegin later
     * gives it the eraser's size.
     */
    private View getEraserView ()
    {
        if (eraserView == null)
        {
            eraserView = new ImageView(getContext());
            eraserView.setBackgroundResource(R.drawable.drawing_layer_eraser);
            eraserView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            eraserView.setVisibility(View.GONE);
        }
        return eraserView;
    }

    /**
     * Polls every 100 ms until the base layer has a nonzero size, then rebuilds all layers from
     * drawingData. It does nothing while stateSaved is true, and each retry checks that flag
     * again, so no rebuild runs between saving and restoring state.
     */
    private void refreshDelayed ()
    {
        if (!stateSaved)
        {
            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run ()
                {
                    final View view = (View) drawingBaseLayer;
                    if (view.getWidth() > 0 && view.getHeight() > 0)
                    {
                        internalClear();
                        internalDrawData();
                    } else
                    {
                        refreshDelayed();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0)
        {
            // Only a real size triggers the rebuild, because layers cannot be drawn at zero size.
            refreshDelayed();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState ()
    {
        // Set before anything else so a pending refreshDelayed stops rebuilding once the state has
        // been captured.
        stateSaved = true;
        final Parcelable parcelable = super.onSaveInstanceState();
        // Drawing data, recorder, brush, image URI and both modes are bundled only when the
        // auto_save_state attribute is true, which is not its default.
        if (autoSaveState)
        {
            return new DrawingSavedState(parcelable, recorder, drawingData, brush, imageUri, markeMode, layerMode);
        }
        return parcelable;
    }

    /**
     * Replaces recorder, data, URI and brush with the saved ones. The modes go through their
     * setters so that the transform flag and the layer views' canHandle are updated too. This
     * method does not repaint the layers itself.
     */
    @Override
    protected void onRestoreInstanceState (Parcelable state)
    {
        if (state instanceof DrawingSavedState)
        {
            final DrawingSavedState savedState = (DrawingSavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            this.recorder = savedState.getDrawingRecorder();
            this.drawingData = savedState.getDrawingData();
            this.imageUri = savedState.getImageUri();
            this.brush = savedState.getBrush();
            setMarkeMode(savedState.isMarkeMode());
            setLayerEnabled(savedState.isLayerMode());
            //重新恢复
            notifyUndoRedoStateListener();
        } else
        {
            super.onRestoreInstanceState(state);
        }
        // Clearing the flag lets later refreshDelayed calls rebuild again.
        stateSaved = false;
    }

    @Override
    protected void onTouchBegin (float x, float y)
    {
        super.onTouchBegin(x, y);
        notifyTouchBegin(x, y);

        // The base layer is selected first, then every layer view is scanned. Since each match
        // calls setHandlingLayer again, the last matching view in the list wins.
        setHandlingLayer(drawingBaseLayer.getLayerHierarchy());
        final List<DrawingLayerViewProtocol> layerViews = getLayerViews();
        if (layerViews.size() > 0 && isDrawingEnabled())
        {
            for (DrawingLayerViewProtocol layerView : layerViews)
            {
                // A layer is a hit only if it can be handled, which requires layer mode, and its
                // current step's frame contains the touch point.
                if (layerView.canHandle()
                        && layerView.getCurrentDrawingStep().getDrawingLayer().isInFrame(x, y))
                {

                    setHandlingLayer(layerView.getLayerHierarchy());
                    //正在拖拽对象，禁止变换图层
                    setTransformEnabled(false);
                    //设置操作模式
                    setOperationMode(OperationMode.DRAW);
                }
            }
        }
    }

    @Override
    protected void onTouchEnd (float x, float y)
    {
        super.onTouchEnd(x, y);
        //恢复操作模式:自动
        setTransformEnabled(!markeMode);
        setOperationMode(OperationMode.AUTO);
        notifyTouchEnd(x, y);

        //检测是否需要消费手势消息
        if (doubleTapEventConsumed)
        {
            undo();
            undo();
            doubleTapEventConsumed = false;
        }
    }

    /**
     * There are four cases. An eraser goes to onEraseBegin with the brush size as width and
     * height. In layer mode with a handled object layer, a Transform step that drags that layer is
     * started. In layer mode on the base layer, a new Draw step and layer view are created.
     * Otherwise a Draw step is created on the base layer. Each Draw step gets brush.copy() rather
     * than the shared brush object.
     */
    @Override
    protected void onDrawBegin (float x, float y)
    {
        if (brush.isEraser())
        {
            onEraseBegin(x, y, brush.getSize(), brush.getSize());
        } else
        {
            //如果启用了图层模式，需要设置下画笔形态，当画笔没有创建时需要生成一个新的图层
            if (isLayerEnabled())
            {
                // Hierarchy 0 is the base layer, and internalDrawData also sends group 0 to it.
                // Any other value means touch begin picked an object layer.
                if (getHandlingLayer().getLayerHierarchy() != 0)//判断是否有正在控制的图层
                {
                    // A copy of the layer is used, so the drag changes only the new Transform step
                    // and leaves earlier steps' frames as they were.
                    final DrawingLayer drawingLayer = getHandlingLayer().getCurrentDrawingStep().getDrawingLayer().copy();
                    drawingStep = drawingData.newDrawingStepOnLayer(getHandlingLayer().getLayerHierarchy())
                            .setStepType(DrawingStep.StepType.Transform)
                            .setDrawingLayer(drawingLayer);
                    originalFrame = drawingLayer.getFrame();
                    dstFrame = new RectF(originalFrame);
                    originalDownX = x;
                    originalDownY = y;
                } else
                {
                    drawingStep = drawingData.newDrawingStepOnNextLayer().setStepType(DrawingStep.StepType.Draw).setBrush(brush.copy());
                    addLayer(drawingStep.getDrawingLayer().getHierarchy());
                    requestCancelDraw();
                }
            } else
            {
                drawingStep = drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Draw).setBrush(brush.copy());
            }
            // Every non-eraser case starts with the down point. For a Transform step, the points
            // only count movement, which onDrawEnd uses to decide whether to cancel.
            drawingStep.getDrawingPath().addPoint(x, y);

            // The handling layer is reselected from the step's hierarchy so that a layer view
            // created just above receives the step.
            setHandlingLayer(drawingStep.getDrawingLayer().getHierarchy());
            getHandlingLayer().appendWithDrawingStep(drawingStep);

            notifyStepCreated(drawingStep);
        }
    }

    @Override
    protected void onDrawMove (float x, float y)
    {
        if (brush.isEraser())
        {
            onEraseMove(x, y);
        } else
        {
            drawingStep.getDrawingPath().addPoint(x, y);
            if (drawingStep.getStepType() == DrawingStep.StepType.Transform)
            {
                // The frame is rebuilt from the original each move, offset by the rounded total
                // distance from the down point, so rounding never accumulates. For example, down
                // at (100,100) and a move to (130.6,95.2) give an offset of (31,-5).
                dstFrame.set(originalFrame);
                dstFrame.offset(
                        Math.round(x - originalDownX),
                        Math.round(y - originalDownY));
                drawingStep.getDrawingLayer().setFrame(dstFrame);
            }

            getHandlingLayer().appendWithDrawingStep(drawingStep);

            notifyStepChanged(drawingStep);
        }
    }

    @Override
    protected void onDrawEnd (float x, float y, Reason reason)
    {

        if (brush.isEraser())
        {
            onEraseEnd(x, y);
        } else
        {
            drawingStep.getDrawingPath().addPoint(x, y);
            // A step is cancelled when it has fewer than 3 points and is either a Transform or
            // ended for a reason other than Draw. A touch down followed directly by an end has 2
            // points, so a tap on a layer is dropped instead of recorded as a zero-length drag.
            if (drawingStep.getDrawingPath().getPoints().size() < 3 && (drawingStep.getStepType() == DrawingStep.StepType.Transform || reason != Reason.Draw))
            {
                drawingData.cancelDrawingStep();
                // A cancelled Draw step in layer mode owns the layer view made in onDrawBegin, so
                // that view is removed. In base mode no layer view has the base hierarchy, so
                // removeLayer finds nothing.
                if (drawingStep.getStepType() == DrawingStep.StepType.Draw)
                {
                    removeLayer(getHandlingLayer().getLayerHierarchy());
                }
                // Repaints the handling layer from the steps that remain, erasing the partial
                // stroke.
                getHandlingLayer().refreshWithDrawnSteps(getLayerDrawingSteps(getHandlingLayer().getLayerHierarchy()));
            } else
            {
                drawingStep.setStepOver(true);
                // A finished object can be dragged later only if layer mode is on.
                getHandlingLayer().setCanHandle(isLayerEnabled());
                getHandlingLayer().appendWithDrawingStep(drawingStep);
                recorder.draw(drawingStep);
            }

            notifyUndoRedoStateListener();

            // The step's stepOver flag, set only in the finish branch, decides which listener
            // callback fires.
            if (drawingStep.isStepOver())
            {
                notifyStepOver(drawingStep);
            } else
            {
                notifyStepCancelled(drawingStep);
            }

        }
    }

    /**
     * ScaleGestureDetector的Scale动作，回调此方法
     */
    @Override
    public boolean onScale (ScaleGestureDetector detector)
    {
        // Pinch scaling applies only to a handled object layer that has a current step. Otherwise
        // the event goes only to the superclass.
        if (getHandlingLayer().getLayerHierarchy() != 0 && getHandlingLayer().getCurrentDrawingStep() != null)
        {
            if (transformStep == null)
            {
                final DrawingLayer drawingLayer = getHandlingLayer().getCurrentDrawingStep().getDrawingLayer().copy();
                // The step is marked over at creation and is not passed to the recorder or the
                // undo/redo listener here.
                transformStep = drawingData.newDrawingStepOnLayer(getHandlingLayer().getLayerHierarchy())
                        .setStepType(DrawingStep.StepType.Transform)
                        .setDrawingLayer(drawingLayer)
                        .setStepOver(true);
                // A scale of -1 is treated as unset and starts at 1. The first event's scale
                // factor is not applied.
                if (drawingLayer.getScale() == -1)
                {
                    drawingLayer.setScale(1f);
                }
            } else
            {
                final float scale = transformStep.getDrawingLayer().getScale();
                // The scale compounds across events: from 1.0, factors 1.1 and then 1.2 give 1.32.
                transformStep.getDrawingLayer().setScale(scale * detector.getScaleFactor());
            }
            getHandlingLayer().appendWithDrawingStep(transformStep);
        }

        return super.onScale(detector);
    }

    @Override
    public void onScaleEnd (ScaleGestureDetector detector)
    {
        super.onScaleEnd(detector);
        transformStep = null;
    }

    @Override
    protected void onEraseBegin (float x, float y, float width, float height)
    {
        // The larger of width and height is used, capped at 144dp. For example, a 200px brush at
        // density 3, where 144dp is 432px, stays 200.
        width = Math.min(Math.max(width, height), Helper.convertDpToPixels(144));
        //橡皮擦强制在底图上
        drawingStep = drawingData.newDrawingStepOnBaseLayer()
                .setStepType(DrawingStep.StepType.Draw);
        drawingStep.setBrush(new PenBrush(width, Color.TRANSPARENT).setIsEraser(true));
        drawingStep.getDrawingPath().addPoint(x, y);
        setHandlingLayer(drawingStep.getDrawingLayer().getHierarchy());
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyStepCreated(drawingStep);

        ViewGroup.LayoutParams lp = getEraserView().getLayoutParams();
        lp.width = Math.round(width);
        lp.height = Math.round(width);
        getEraserView().setLayoutParams(lp);
        // The indicator is centered on the touch point but never placed left of or above the
        // view's origin. A width of 40 at touch (10,50) gives position (0,30).
        getEraserView().setX(Math.max(x - lp.width / 2f, 0));
        getEraserView().setY(Math.max(y - lp.height / 2f, 0));
        getEraserView().setVisibility(View.VISIBLE);
    }

    @Override
    protected void onEraseMove (float x, float y)
    {
        drawingStep.getDrawingPath().addPoint(x, y);

        getHandlingLayer().appendWithDrawingStep(drawingStep);

        notifyStepChanged(drawingStep);

        // The indicator keeps the size set at begin and only follows the finger.
        ViewGroup.LayoutParams lp = getEraserView().getLayoutParams();
        getEraserView().setX(Math.max(x - lp.width / 2f, 0));
        getEraserView().setY(Math.max(y - lp.height / 2f, 0));
    }

    @Override
    protected void onEraseEnd (float x, float y)
    {
        // Unlike onDrawEnd, erasing has no minimum point count, so even a tap is kept as a step.
        drawingStep.getDrawingPath().addPoint(x, y);
        drawingStep.setStepOver(true);
        getHandlingLayer().appendWithDrawingStep(drawingStep);
        notifyUndoRedoStateListener();
        notifyStepOver(drawingStep);
        getEraserView().setVisibility(GONE);
        recorder.erase(drawingStep);
        // Cleared so a later callback cannot extend the finished erase step.
        drawingStep = null;
    }

    /**
     * Creates an image-capable layer view for the hierarchy and adds it to both the container and
     * the list, which must stay in step.
     */
    private DrawingLayerViewProtocol addLayer (int layerHierarchy)
    {
        final DrawingLayerImageView view = new DrawingLayerImageView(getContext(), layerHierarchy);
        view.setImageOfLoadError(imageOfLoadError);
        layersContainer.addView(view);
        getLayerViews().add(view);
        return view;
    }

    private void removeLayer (int layerHierarchy)
    {
        final List<DrawingLayerViewProtocol> views = getLayerViews();
        for (DrawingLayerViewProtocol view : views)
        {
            if (view.getLayerHierarchy() == layerHierarchy)
            {
                layersContainer.removeView((View) view);
                // The loop breaks right after the removal, so the for-each never continues over
                // the modified list.
                views.remove(view);
                break;
            }
        }
    }

    public List<DrawingLayerViewProtocol> getLayerViews ()
    {
        if (layerViews == null)
        {
            layerViews = new ArrayList<>();
        }
        return layerViews;
    }

    /**
     * 设置正在处理的绘图层
     *
     * @param hierarchy 唯一面板ID
     */
    private void setHandlingLayer (int hierarchy)
    {
        handlingLayerView = drawingBaseLayer;
        for (DrawingLayerViewProtocol each : getLayerViews())
        {
            each.setHandling(each.getLayerHierarchy() == hierarchy);
            if (each.isHandling())
            {
                handlingLayerView = each;
            }
        }
    }

    private DrawingLayerViewProtocol getHandlingLayer ()
    {
        return handlingLayerView;
    }

    /**
     * 获取指定图层的所有对象
     */
    private List<DrawingStep> getLayerDrawingSteps (int layerHierarchy)
    {
        // Keeps the order of getStepsToDraw, so refreshing a layer with the result replays its
        // steps in sequence.
        List<DrawingStep> result = new ArrayList<>();
        for (DrawingStep step : drawingData.getStepsToDraw())
        {
            if (step.getDrawingLayer().getHierarchy() == layerHierarchy)
            {
                result.add(step);
            }
        }
        return result;
    }

    /**
     * 获取标记功能开关状态
     */
    public boolean isMarkeMode ()
    {
        return markeMode;
    }

    public void setMarkeMode (boolean markeMode)
    {
        // Marker mode turns off pan and zoom of the board. onTouchEnd keeps it off after each
        // touch.
        this.markeMode = markeMode;
        setTransformEnabled(!markeMode);
    }

    /**
     * 当启用图层功能时，用户可以操作已经绘制的图层
     */
    public boolean isLayerEnabled ()
    {
        return layerMode;
    }

    /**
     * 设置是否启用图层模式，
     * 图层模式启用时，可以对已经绘图的内容拖拽，缩放和旋转，并且不影响底图
     *
     * @param layerMode true启用，false禁用(默认)
     */
    public void setLayerEnabled (boolean layerMode)
    {
        // Existing layer views lose their handling flag and follow the new mode for canHandle.
        // Views created later get canHandle when they are added.
        this.layerMode = layerMode;
        for (DrawingLayerViewProtocol layerView : getLayerViews())
        {
            layerView.setHandling(false);
            layerView.setCanHandle(layerMode);
        }
    }

    public Uri getImageURI ()
    {
        return imageUri;
    }

    public ImageView.ScaleType getImageScaleType ()
    {
        return imageView.getScaleType();
    }

    public void setImageURI (Uri uri)
    {
        // Reloads with the current scale type. internalClear uses this to reload the image on each
        // rebuild.
        setImageURI(uri, imageView.getScaleType());
    }

    public void setImageURI (Uri uri, ImageView.ScaleType scaleType)
    {
        // A load is not started for a destroyed activity. The call only logs and leaves the URI
        // unchanged.
        if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed())
        {
            Log.e("DrawingView", getContext().getClass().getName() + " is destroyed, call setImageURI failed.");
            return;
        }

        final Uri oldUri = this.imageUri;
        this.imageUri = uri;
        imageView.setScaleType(scaleType);
        // Rotation and scale are reset only for a new or null URI. This lets the same URI,
        // reloaded by every internalClear, keep its rotation across undo and redo.
        if (uri == null || !uri.equals(oldUri))
        {//重置参数
            imageView.setRotation(0f);
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }

        if (uri != null)
        {
            RequestOptions options = new RequestOptions().error(imageOfLoadError);
            //以文件修改时间作为签名区分缓存
            if ("file".equals(uri.getScheme()) && uri.getPath() != null)
            {
                File file = new File(uri.getPath());
                options = options.signature(new MediaStoreSignature("", file.lastModified(), 0));
            }
            Glide.with(getContext())
                    .load(uri)
                    .apply(options)
                    .into(new DrawableImageViewTarget(imageView)
                    {
                        @Override
                        public void onLoadFailed (Drawable errorDrawable)
                        {
                            super.onLoadFailed(errorDrawable);
                            //错误状态将屏蔽此控件的Click事件，需要重新绑定Click事件
                            if (imageUri != null)
                            {
                                imageView.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick (View v)
                                    {
                                        setImageURI(imageUri);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                        {
                            super.onResourceReady(resource, transition);
                            // The ratio comes from the drawable's intrinsic size and feeds the
                            // 90-degree fit in setImageRotation.
                            imageAspectRatio = (float) resource.getIntrinsicWidth() / resource.getIntrinsicHeight();
                            //成功加载图片后成功恢复ImageView的屏蔽状态
                            imageView.setOnClickListener(null);
                            imageView.setClickable(false);
                        }
                    });
        } else
        {
            // A null URI clears the image.
            imageView.setImageBitmap(null);
        }

    }

    public float getImageRotation ()
    {
        return imageView.getRotation();
    }

    public void rotateImage (float rotation)
    {
        // The rotation is relative: the new angle is added to the current one.
        setImageRotation(imageView.getRotation() + rotation);
    }

    private void setImageRotation (float rotation)
    {
        imageView.setRotation(rotation);
        // Only odd multiples of 90 in either direction, such as 90, 270 or -90, use the fit scale,
        // and all other angles reset scale to 1. With a 1000x500 view (ratio 2), a 4:3 image is
        // scaled 0.75 and a 3:1 image 0.5, so the rotated picture fits the view height.
        if (Math.abs(rotation) % 180 == 90f && getWidth() > 0 && getHeight() > 0)
        {
            //旋转90度时，宽和高互换了，此时垂直方向空间不足了，需要重新调整
            final float aspectRatio = (float) getWidth() / (float) getHeight();
            float scale = 1 / aspectRatio;
            if (imageAspectRatio < aspectRatio)
            {
                scale = 1f / imageAspectRatio;
            }

            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        } else
        {
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }
    }

    /**
     * 获取当前画板的画笔对象
     */
    public Brush getBrush ()
    {
        return brush;
    }

    /**
     * 设置画笔
     *
     * @param brush
     * @return 当画笔设置生效时返回true，否则返回false
     */
    public boolean setBrush (Brush brush)
    {
        // The brush cannot change mid-gesture. The false return tells the caller the change was
        // refused.
        if (!isTouching())
        {
            this.brush = brush;
            return true;
        }
        return false;
    }

    public void addImage (Uri uri)
    {
        // Places the image on a new object layer as one finished Draw step whose two points are
        // its top-left and bottom-right corners. The call does nothing while touching.
        if (!isTouching())
        {
            final DrawingStep drawingStep = drawingData.newDrawingStepOnNextLayer()
                    .setStepType(DrawingStep.StepType.Draw)
                    .setStepOver(true);
            final DrawingPath drawingPath = drawingStep.getDrawingPath();
            drawingPath.setSmooth(false);

            //移动到屏幕中心
            float x1 = getWidth() / 4f;
            float y1 = getHeight() / 4f;
            float[] xy1 = getSurfaceMappedPoint(x1, y1);
            float left = xy1[0], top = xy1[1];

            float x2 = getWidth() - getWidth() / 4f;
            float y2 = getHeight() - getHeight() / 4f;
            float[] xy2 = getSurfaceMappedPoint(x2, y2);
            float right = xy2[0], bottom = xy2[1];
            //获取图片的像素尺寸
            if ("file".equals(uri.getScheme()))
            {
                Point dimensions = BitmapUtil.getImageSize(getContext(), uri);
                if (dimensions != null)
                {
                    float w = right - left;
                    // The mapped width is kept and the height is derived from the pixel size
                    // around the same center. For example, a box from (100,200) to (600,1000) with
                    // a 1000x500 image gives width 500 and height 250, so top and bottom become
                    // 475 and 725.
                    float h = dimensions.y * w / dimensions.x;//保持图片的纵横比
                    //保持中心不动
                    left = (left + right) / 2 - w / 2;
                    top = (top + bottom) / 2 - h / 2;
                    right = left + w;
                    bottom = top + h;
                }
            }

            drawingPath.addPoint(left, top);
            drawingPath.addPoint(right, bottom);

            drawingStep.setBrush(new ImageBrush());
            drawingStep.getDrawingLayer().setImageUri(uri.toString());

            DrawingLayerViewProtocol layerView = addLayer(drawingStep.getDrawingLayer().getHierarchy());
            layerView.appendWithDrawingStep(drawingStep);
            // The image can be dragged only in layer mode, and it becomes the handling layer right
            // away.
            layerView.setCanHandle(isLayerEnabled());
            setHandlingLayer(layerView.getLayerHierarchy());

            notifyUndoRedoStateListener();
        }
    }

    public DrawingStep getCurrentStep ()
    {
        return drawingData.getDrawingStep();
    }

    public void undo ()
    {
        if (!isTouching())
        {
            // Every layer is rebuilt from the changed data before listeners are told, and the
            // recorder mirrors the undo last. The call does nothing while touching.
            drawingData.undo();
            internalClear();
            internalDrawData();
            notifyUndoRedoStateListener();
            recorder.undo();
        }
    }

    public void redo ()
    {
        if (!isTouching())
        {
            // Same order as undo: change the data, rebuild, notify, then record.
            drawingData.redo();
            internalClear();
            internalDrawData();
            notifyUndoRedoStateListener();
            recorder.redo();
        }
    }

    public void redraw ()
    {
        if (!isTouching())
        {
            internalClear();
            internalDrawData();
        }
    }

    public void clear ()
    {
        if (!isTouching())
        {
            //添加清屏步骤
            drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);

            internalClear();
            notifyUndoRedoStateListener();
            recorder.clear();
        }
    }

    public void clear2 ()
    {
        if (!isTouching())
        {
            // New data and a new recorder replace the old ones, so no undo history remains. The
            // background image is kept because internalClear reloads imageUri.
            drawingData = new DrawingData();
            drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);
            recorder = new DrawingRecorder(drawingData);
            internalClear();
            notifyUndoRedoStateListener();
        }
    }

    public Object[] reset ()
    {
        if (!isTouching())
        {
            // The snapshot holds four items in fixed order (data, recorder, image URI, scale
            // type), which restore reads back by index. The method returns null if called
            // mid-gesture.
            Object[] snapshot = new Object[]{drawingData, recorder, getImageURI(), getImageScaleType()};

            drawingData = new DrawingData();
            drawingData.newDrawingStepOnBaseLayer().setStepType(DrawingStep.StepType.Clear).setStepOver(true);
            recorder = new DrawingRecorder(drawingData);
            setImageURI(null, ImageView.ScaleType.CENTER_INSIDE);
            internalClear();
            notifyUndoRedoStateListener();
            resetTransform();

            return snapshot;
        }
        return null;
    }

    public void restore (Object[] snapshot)
    {
        // Only four-item arrays are accepted. An array whose items are of other types fails on the
        // casts with ClassCastException.
        if (snapshot != null && snapshot.length == 4)
        {
            drawingData = (DrawingData) snapshot[0];
            recorder = (DrawingRecorder) snapshot[1];
            setImageURI((Uri) snapshot[2], (ImageView.ScaleType) snapshot[3]);
            internalClear();
            internalDrawData();
            notifyUndoRedoStateListener();
            resetTransform();
        }
    }

    /**
     * 生成当前绘图内容的截图
     *
     * @param quality  指定要压缩的图质量，0-100，100表示无损压缩。
     * @param callback
     */
    public void screenshot (int quality, ScreenshotCallback callback)
    {
        // The default target is a JPEG named by nanoTime in a drawings folder under the cache
        // directory.
        File file = new File(getContext().getCacheDir(), "drawings/" + System.nanoTime() + ".jpg");
        screenshot(file, quality, callback);
    }

    public void screenshot (final File file, final int quality, final ScreenshotCallback callback)
    {
        // A second request made while one is running returns with no callback at all.
        if (isScreenshot)
        {
            return;
        }
        isScreenshot = true;
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        final Bitmap bitmap = getDrawingCache();
        final File parentFile = file.getParentFile();
        // mkdirs is tried only when the parent folder is missing. A missing cache bitmap or parent
        // fails at once through the callback on the calling thread.
        if (bitmap == null || parentFile == null || !parentFile.exists() && !parentFile.mkdirs())
        {
            isScreenshot = false;
            setDrawingCacheEnabled(false);
            if (callback != null)
            {
                callback.onScreenshotFailure();
            }
            return;
        }
        Thread screenshotThread = new Thread()
        {
            @Override
            public void run ()
            {
                boolean saved = false;
                OutputStream fos = null;
                Bitmap bmp = null;
                try
                {
                    // A ScreenshotCallback2 may return a processed bitmap, and it runs on this
                    // worker thread.
                    if (callback instanceof ScreenshotCallback2)
                    {
                        ScreenshotCallback2 callback2 = (ScreenshotCallback2) callback;
                        bmp = callback2.onImageProcessing(bitmap);
                    } else
                    {
                        bmp = bitmap;
                    }
                    fos = new FileOutputStream(file);
                    Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                    String fileName = file.getName().toLowerCase();
                    // The format follows the file name: a name ending in .png in any case gives
                    // PNG, and anything else gives JPEG at the given quality.
                    if (fileName.endsWith(".png"))
                    {
                        fmt = Bitmap.CompressFormat.PNG;
                    }
                    saved = bmp.compress(fmt, quality, fos);
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Only a bitmap returned by the processing callback is recycled here. The
                    // drawing-cache bitmap is not recycled by this code.
                    if (bmp != bitmap && bmp != null)
                    {
                        bmp.recycle();
                        bmp = null;
                    }
                }
                // Results go to the UI thread through the view's handler, which also disables the
                // drawing cache. If the view has no handler, no callback fires and the cache stays
                // enabled.
                final Handler handler = getHandler();
                if (handler != null)
                {
                    if (saved)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                setDrawingCacheEnabled(false);
                                if (callback != null)
                                {
                                    callback.onScreenshotSuccessful(file);
                                }
                            }
                        });
                    } else
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                setDrawingCacheEnabled(false);
                                if (callback != null)
                                {
                                    callback.onScreenshotFailure();
                                }
                            }
                        });
                    }
                }
                // Cleared on the worker thread whether or not saving succeeded.
                isScreenshot = false;
            }
        };
        screenshotThread.start();
    }

    public DrawingView setOnUndoRedoStateListener (OnUndoRedoStateListener undoRedoListener)
    {
        this.undoRedoStateListener = undoRedoListener;
        return this;
    }

    public void notifyUndoRedoStateListener ()
    {
        if (undoRedoStateListener != null)
        {
            // Reports whether drawingData can currently undo and redo.
            undoRedoStateListener.onUndoRedoStateChange(this, drawingData.canUndo(), drawingData.canRedo());
        }
    }

    private void internalClear ()
    {
        // Layer views are discarded outright and recreated by internalDrawData. The handling layer
        // falls back to the base layer.
        if (layerViews != null && layerViews.size() > 0)
        {
            layersContainer.removeAllViews();
            layerViews.clear();
        }
        drawingBaseLayer.clearDrawing();
        setImageURI(imageUri);
        setHandlingLayer(drawingBaseLayer.getLayerHierarchy());
    }

    private void internalDrawData ()
    {
        final List<DrawingStep> drawingSteps = drawingData.getStepsToDraw();
        final List<List<DrawingStep>> stepGroups = new ArrayList<>();
        // Steps are bucketed into a list indexed by hierarchy, padded with empty groups.
        // Hierarchies [0,2,2,0] give groups [[s0,s3],[],[s1,s2]], and group 1 is skipped below.
        for (int i = 0; i < drawingSteps.size(); i++)
        {
            final DrawingStep step = drawingSteps.get(i);
            while (stepGroups.size() <= step.getDrawingLayer().getHierarchy())
            {
                stepGroups.add(new ArrayList<DrawingStep>());
            }
            stepGroups.get(step.getDrawingLayer().getHierarchy()).add(step);
        }

        for (int i = 0; i < stepGroups.size(); i++)
        {
            final List<DrawingStep> group = stepGroups.get(i);
            if (group.size() == 0)
            {
                continue;
            }
            if (i == 0)
            {
                drawingBaseLayer.refreshWithDrawnSteps(group);
            } else
            {
                final DrawingStep step = group.get(0);
                // A layer view is made only when the group's first step is a Draw, so a group
                // starting with a Transform step gets no view.
                if (step.getStepType() == DrawingStep.StepType.Draw)
                {
                    final DrawingLayerViewProtocol layerView = addLayer(step.getDrawingLayer().getHierarchy());
                    layerView.refreshWithDrawnSteps(group);
                    layerView.setCanHandle(isLayerEnabled());
                }
            }
        }
    }

    public boolean saveTrack (File outputFile, boolean backwards)
    {
        final int width = getWidth();
        final int height = getHeight();
        if (width > 0 && height > 0)
        {
            // Only a plain color background is passed. Any other background counts as 0, and a
            // null imageUri is written as the string "null".
            int bgColor = 0;
            Drawable bg = getBackground();
            if (bg != null && bg instanceof ColorDrawable)
            {
                bgColor = ((ColorDrawable) bg).getColor();
            }
            return recorder.saveTrack(outputFile, width, height, bgColor, String.valueOf(imageUri), backwards);
        }
        // An unmeasured view cannot be recorded, so the result is false.
        return false;
    }

    public byte[] getCompactTrackData ()
    {
        final int width = getWidth();
        final int height = getHeight();
        if (width > 0 && height > 0)
        {
            int bgColor = 0;
            Drawable bg = getBackground();
            if (bg != null && bg instanceof ColorDrawable)
            {
                bgColor = ((ColorDrawable) bg).getColor();
            }
            return recorder.getCompactTrackData(width, height, bgColor, String.valueOf(imageUri));
        }
        // Returns null before the view has a size.
        return null;
    }

    public void seekTo (DrawingStep seekStep)
    {
        // Drops the steps after seekStep and rebuilds. Unlike undo, this method does not check
        // isTouching or update the recorder.
        drawingData.clearAfter(seekStep);
        internalClear();
        internalDrawData();
        notifyUndoRedoStateListener();
    }

    public void setOnDrawingStateListener (OnDrawingStateListener listener)
    {
        drawingStateListener = listener;
    }

    private void notifyTouchBegin (float touchDownX, float touchDownY)
    {
        if (clickTouchSlop == -1)
        {
            // The squared slop allows comparison with a squared distance without a square root. A
            // slop of 24 gives 576.
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            clickTouchSlop = touchSlop * touchSlop;
        }
        touchDownTime = System.currentTimeMillis();
        this.touchDownX = touchDownX;
        this.touchDownY = touchDownY;

        if (drawingStateListener != null)
        {
            drawingStateListener.onTouchBegin();
        }
    }

    private void notifyFadeLeftEdge (int edgeValue)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onFadeLeftEdge(edgeValue);
        }
    }

    private void notifyFadeRightEdge (int edgeValue)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onFadeRightEdge(edgeValue);
        }
    }

    private void notifyTransform (Matrix matrix)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onTransform(matrix);
        }
    }

    private void notifyStepCreated (DrawingStep drawingStep)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onStepCreated(drawingStep);
        }
    }

    private void notifyStepChanged (DrawingStep drawingStep)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onStepChanged(drawingStep);
        }
    }

    private void notifyStepOver (DrawingStep drawingStep)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onStepOver(drawingStep);
        }
    }

    private void notifyStepCancelled (DrawingStep drawingStep)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onStepCancelled(drawingStep);
        }
    }

    private void notifyTouchEnd (float x, float y)
    {
        if (drawingStateListener != null)
        {
            drawingStateListener.onTouchEnd();
        }
        // A click is reported only for touches lasting between 0 and 500 ms exclusive that moved
        // less than the slop. A move of (10,20) squares to 500, which is below 576, so it counts
        // as a click.
        final long duration = System.currentTimeMillis() - touchDownTime;
        if (duration > 0 && duration < 500)
        {
            int dx = Math.round(touchDownX - x);
            int dy = Math.round(touchDownY - y);

            if ((dx * dx + dy * dy) < clickTouchSlop)
            {
                if (drawingStateListener != null)
                {
                    drawingStateListener.onClick();
                }
            }
        }
    }

    @Override
    protected void onFadeLeftEdge (int edgeValue)
    {
        super.onFadeLeftEdge(edgeValue);
        notifyFadeLeftEdge(edgeValue);
    }

    @Override
    protected void onFadeRightEdge (int edgeValue)
    {
        super.onFadeRightEdge(edgeValue);
        notifyFadeRightEdge(edgeValue);
    }

    @Override
    protected void onTransform (Matrix matrix)
    {
        super.onTransform(matrix);
        notifyTransform(matrix);
    }

    @Override
    protected void unhandledDoubleTap ()
    {
        // The consumed flag is set in both branches, so onTouchEnd undoes twice after any double
        // tap. The transform is reset only when no listener exists or it returns false.
        if (unhandledEventListener != null && unhandledEventListener.onDoubleTap())
        {
            doubleTapEventConsumed = true;
        } else
        {
            doubleTapEventConsumed = true;
            resetTransform();
        }
    }

    /**
     * Lets the host handle double taps that DrawingView itself does not use.
     */
    public interface OnUnhandledEventListener
    {
        /**
         * 双击事件
         *
         * @return true表示已经处理了此事件，DrawingView不需要执行其他额外操作， 否则DrawingView重置变换矩阵
         */
        boolean onDoubleTap ();
    }

    public void setOnUnhandledEventListener (OnUnhandledEventListener unhandledEventListener)
    {
        this.unhandledEventListener = unhandledEventListener;
    }

    /***********
     * 外部设置成独占模式，其他原始坐标触摸将失效！！！！
     ***************************************************/
    private boolean extPenActivated = false;

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        if (extPenActivated)
        {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                Log.e("DrawingView", "外部书写设备正在使用画板");
            }
            // Returning false for every touch event ignores all screen touches until onPenUp.
            return false;
        } else
        {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Pen calls go straight to onDrawBegin and skip onTouchBegin, so the handling layer stays as
     * it was and no touch-begin listener fires. A pen-down is ignored if a pen is already active
     * or drawing is disabled.
     */
    public final void onPenDown (float x, float y)
    {
        if (!extPenActivated && isDrawingEnabled())
        {
            extPenActivated = true;
            onDrawBegin(x, y);
        }
    }

    public final void onPenMove (float x, float y)
    {
        if (extPenActivated)
        {
            onDrawMove(x, y);
        }
    }

    public final void onPenUp (float x, float y)
    {
        if (extPenActivated)
        {
            // Always ends with Reason.Draw, so a short pen stroke is kept unless it was a
            // Transform step.
            onDrawEnd(x, y, Reason.Draw);
            extPenActivated = false;
        }
    }
}
