/*
 * Provides a full-screen overlay for drawing over other apps, with a floating toolbar of brush,
 * close, clear, undo and screenshot buttons. The show method inflates the layout, wires the tools,
 * applies the saved brush and adds the view through WindowManager. The hide method removes it,
 * dismisses the palette and notifies and drops the dismiss listener. Brush size and color are
 * stored in the default SharedPreferences. The palette popup maps a 3×3 grid to preset colors by
 * row and sizes by column. Screenshot callbacks are posted to the main thread, and the toolbar is
 * made transparent while capture runs.
 */
package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.rentevio.common.widget.PopupWindow;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnScreenshotListener;
import com.rentevio.smartclass.core.R;

import java.io.File;

public final class DrawingWindow {
    /**
     * Loaded on first use and shared by all instances through the synchronized getPreferences.
     */
    private static SharedPreferences preferences;
    private static final String KEY_BRUSH_SIZE = "DrawingWindow_Brush_Size";
    private static final String KEY_BRUSH_COLOR = "DrawingWindow_Brush_Color";

    private View view;
    private ImageView brushTool;
    private DrawingView drawingView;
    private final Context context;
    private final WindowManager.LayoutParams params;
    private boolean showing;
    private PopupWindow paletteWindow;
    private int[] colorArray;
    private int[] sizeArray;
    private PopupWindow.OnDismissListener listener;

    /**
     * When null, the screenshot button is hidden in show.
     */
    final OnScreenshotListener screenshotListener;
    /**
     * Bound to the main looper so screenshot callbacks can touch views from any calling thread.
     */
    final android.os.Handler handler;

    /**
     * Builds a window with no screenshot support.
     */
    DrawingWindow(Context context) {
        this(context, null);
    }

    public DrawingWindow(Context context, OnScreenshotListener screenshotListener) {
        this.context = context;
        this.screenshotListener = screenshotListener;
        handler = new Handler(Looper.getMainLooper());

        // 创建窗口参数
        params = new WindowManager.LayoutParams();
        // 类型
        params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // 设置图片格式，效果为背景透明
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        // 调整悬浮窗显示的停靠位置为左侧置顶
        params.gravity = Gravity.START | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        params.x = 0;
        params.y = 0;
        // 设置悬浮窗口长宽数据
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Not focusable, so key input goes to the window behind; the match-parent size makes the
        // overlay cover the screen for drawing.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        params.windowAnimations = android.R.style.Animation_Toast;  // 使用的动画
    }

    /**
     * 是否正在显示中
     */
    public boolean isShowing() {
        return showing;
    }

    public void show(PopupWindow.OnDismissListener listener) {
        // A second show is ignored while visible, and the earlier dismiss listener is kept.
        if (showing) return;
        this.listener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.core__view_drawing, null);
        this.view = view;

        View floatingTools = view.findViewById(R.id.floatingTools);

        // 画笔
        ImageView tool = floatingTools.findViewById(R.id.brush);
        brushTool = tool;
        tool.setOnClickListener(v -> showPalette(v));

        // 关闭
        floatingTools.findViewById(R.id.close).setOnClickListener(v -> {
            hide();
        });

        // 清除
        floatingTools.findViewById(R.id.clear).setOnClickListener(v -> {
            DrawingView drawView = drawingView;
            if (drawView != null) drawView.clear();
        });

        // 撤销
        View undoTool = floatingTools.findViewById(R.id.undo);
        // The undo button is hidden, but its listeners are still set: click undoes, long click
        // resets.
        undoTool.setVisibility(View.GONE);
        undoTool.setOnClickListener(v -> {
            DrawingView drawView = drawingView;
            if (drawView != null) drawView.undo();
        });
        undoTool.setOnLongClickListener(v -> {
            DrawingView drawView = drawingView;
            if (drawView != null) drawView.reset();
            return true;
        });

        // 截图
        View screenshotTool = floatingTools.findViewById(R.id.screenshot);
        if (screenshotListener == null) {
            screenshotTool.setVisibility(View.GONE);
        } else {
            screenshotTool.setOnClickListener(v -> {
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.screenshotWithoutNavigationBar(0, new OnScreenshotListener() {
                        @Override
                        public void onScreenshotStart() {
                            handler.post(() -> {
                                // The toolbar goes transparent before the caller hears capture has
                                // started, and becomes opaque again when the result arrives.
                                floatingTools.setAlpha(0);
                                screenshotListener.onScreenshotStart();
                            });
                        }

                        @Override
                        public void onScreenshotResult(File file) {
                            handler.post(() -> {
                                floatingTools.setAlpha(1);
                                screenshotListener.onScreenshotResult(file);
                            });
                        }
                    });
                }
            });
        }

        // 标记视图
        DrawingView view2 = this.view.findViewById(R.id.drawingView);
        drawingView = view2;
        view2.setMarkeMode(true);

        // 初始化画笔
        initBrush(view2.getBrush());

        // 显示窗口
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager nothing is attached and showing stays false, so show can be
        // called again.
        if (windowManager != null) {
            windowManager.addView(this.view, params);
            showing = true;
        }
    }

    public void hide() {
        if (!showing) return;
        // Set first so a palette click that arrives during teardown skips the drawingView access.
        showing = false;
        hidePalette();

        // 隐藏窗口
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.removeView(view);
        }

        // 监听
        if (listener != null) listener.onDismiss();

        // 清除变量
        view = null;
        drawingView = null;
        listener = null;
    }

    /**
     * Applies the saved size and color to the brush and builds the preset arrays once. It then
     * looks up which presets match the saved values, defaulting to index 0 when none match. With
     * duplicate presets the last match wins.
     */
    private void initBrush(Brush brush) {
        Context context = brushTool.getContext();
        Resources resources = context.getResources();

        int savedSize = getBrushSize(context);
        int savedColor = getBrushColor(context);
        brush.setSize(savedSize);
        brush.setColor(savedColor);

        if (colorArray == null) {
            colorArray = new int[3];
            colorArray[0] = resources.getColor(R.color.brush_preset_color_1);
            colorArray[1] = resources.getColor(R.color.brush_preset_color_2);
            colorArray[2] = resources.getColor(R.color.brush_preset_color_3);
        }
        if (sizeArray == null) {
            sizeArray = new int[3];
            sizeArray[0] = resources.getDimensionPixelSize(R.dimen.brush_small_size);
            sizeArray[1] = resources.getDimensionPixelSize(R.dimen.brush_medium_size);
            sizeArray[2] = resources.getDimensionPixelSize(R.dimen.brush_large_size);
        }

        int colorIndex = 0;
        int sizeIndex = 0;
        for (int i = 0; i < colorArray.length; i++) {
            if (savedColor == colorArray[i]) {
                colorIndex = i;
            }
        }
        for (int i = 0; i < sizeArray.length; i++) {
            if (savedSize == sizeArray[i]) {
                sizeIndex = i;
            }
        }

        updateBrushToolDrawable(colorIndex, sizeIndex);
    }

    /**
     * The indices are not used: the pen icon is tinted with the color read back from preferences,
     * so setBrushColor must run before this call.
     */
    private void updateBrushToolDrawable(int colorIndex, int sizeIndex) {
        Drawable drawable = context.getResources().getDrawable(R.mipmap.core__drawing_tool_pen);
        // mutate lets this copy be tinted without changing other users of the same drawable
        // resource.
        drawable = DrawableCompat.wrap(drawable).mutate();

        int color = getBrushColor(context);
        // The empty state set matches every state, so the color applies in all view states.
        DrawableCompat.setTintList(drawable, new ColorStateList(new int[][]{new int[0]}, new int[]{color}));

        brushTool.setImageDrawable(drawable);
    }

    private void hidePalette() {
        if (paletteWindow != null) {
            paletteWindow.dismiss();
            paletteWindow = null;
        }
    }

    /**
     * Builds a fresh preset popup above the brush tool on every call and stores it in
     * paletteWindow.
     */
    private void showPalette(View anchorView) {
        Context context = anchorView.getContext();
        View paletteView = LayoutInflater.from(context).inflate(R.layout.core__view_brush_preset, null);
        GridLayout gridLayout = paletteView.findViewById(R.id.gridLayout);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePalette();
                // Skips the update if hide ran first, since drawingView is then null.
                if (showing) {
                    int index = gridLayout.indexOfChild(v);
                    // Child index gives row (color) and column (size): child 5 gives row 1 and
                    // column 2, so the second color with the large size. Indexing assumes at most
                    // nine children, because each array holds three entries.
                    int row = index / 3;
                    int column = index % 3;
                    int color = colorArray[row];
                    int size = sizeArray[column];
                    setBrushColor(v.getContext(), color);
                    setBrushSize(v.getContext(), size);

                    Brush brush = drawingView.getBrush();
                    brush.setSize(size);
                    brush.setColor(color);

                    updateBrushToolDrawable(row, column);
                }
            }
        };
        float density = anchorView.getResources().getDisplayMetrics().density;
        int size = getBrushSize(context);
        int color = getBrushColor(context);
        for (int i = 0, cou = gridLayout.getChildCount(); i < cou; i++) {
            int row = i / 3;
            int column = i % 3;
            View item = gridLayout.getChildAt(i);
            // Marks the single cell whose color and size both equal the saved values; none is
            // marked when the saved values are not presets.
            item.setActivated(color == colorArray[row] && size == sizeArray[column]);
            item.setOnClickListener(onClickListener);
        }
        // A 200×188 dp popup; at density 2 that is 400×376 px.
        int width = Math.round(200 * density);
        int height = Math.round(188 * density);
        paletteWindow = new PopupWindow(paletteView, width, height);
        paletteWindow.clearFullscreenFlag();
        paletteWindow.setWindowType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  // 设置类型
        paletteWindow.setBackgroundResource(R.drawable.core__popup_window_background);
        paletteWindow.setArrow(PopupWindow.Arrow.BOTTOM);
        // Centers horizontally on the anchor and places the popup above it by its height plus the
        // arrow. For example, an anchor 100 px wide and a 400 px popup give an x offset of -150.
        paletteWindow.showAtLocation(anchorView, (anchorView.getWidth() - width) / 2, -height - paletteWindow.getArrowSize());
    }

    /**
     * Synchronized so concurrent first calls create one shared instance.
     */
    private static synchronized SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * 获取保存的画笔尺寸
     */
    public static int getBrushSize(Context context) {
        // The resource default is used until a size has been saved.
        int defaultValue = context.getResources().getDimensionPixelSize(R.dimen.brushDefaultSize);
        return getPreferences(context).getInt(KEY_BRUSH_SIZE, defaultValue);
    }

    /**
     * 保存画笔尺寸
     */
    public static void setBrushSize(Context context, int size) {
        // apply writes to disk asynchronously; the in-memory value updates at once.
        getPreferences(context).edit().putInt(KEY_BRUSH_SIZE, size).apply();
    }

    /**
     * 获取保存的画笔颜色
     */
    public static int getBrushColor(Context context) {
        int defaultColor = context.getResources().getColor(R.color.brushDefaultColor);
        return getPreferences(context).getInt(KEY_BRUSH_COLOR, defaultColor);
    }

    /**
     * 保存画笔颜色
     */
    public static void setBrushColor(Context context, int color) {
        getPreferences(context).edit().putInt(KEY_BRUSH_COLOR, color).apply();
    }
}
