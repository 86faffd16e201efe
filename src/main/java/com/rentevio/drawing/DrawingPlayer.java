/*
 * Replays a drawing recorded as JSON onto a DrawingView in real time. A worker thread reads the
 * whole file, sleeps until each step's and each point's timestamp, and posts every change to the
 * view's handler, so the view is only touched on that handler's thread: brush, stroke begin, move
 * and end, undo, redo, clear and background. The fields duration, startPosition and startMoment
 * are written by the worker and read through getCurrentPosition by callers. setDrawingView must
 * come before start. stopPlayback interrupts and joins the worker, and seekTo restarts it from a
 * new position.
 */
package com.rentevio.drawing;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动画播放器，负责读取数据并绘制到 {@link DrawingView}
 */

class DrawingPlayer implements Runnable {

    /**
     * onPrepared and onCompletion arrive through the view's handler, while onStoped and onError
     * run on the thread that called stopPlayback or start.
     */
    interface OnPlayerStateListener {
        void onPrepared(DrawingPlayer player);

        void onCompletion(DrawingPlayer player);

        void onStoped(DrawingPlayer player);

        void onError(DrawingPlayer player);
    }

    private OnPlayerStateListener listener;

    private final File file;

    /**
     * Every posted action reads this again when it runs and skips its work if the view is gone.
     */
    private SoftReference<DrawingView> sDrawingView;

    /**
     * Taken from the view in start; every drawing action and notification is posted here.
     */
    private Handler handler;

    /**
     * 动画时长
     */
    private long duration;
    /**
     * 播放起始位置
     */
    private long startPosition;
    /**
     * 开始播放时的系统时间
     */
    private long startMoment;


    /**
     * The view size captured in start; the file's x values are scaled by width, while y values and
     * brush sizes are scaled by height.
     */
    private int width, height;


    /**
     * Cleared only in stopPlayback, so isPlaying stays true after run returns on its own.
     */
    private Thread thread;

    DrawingPlayer(File file) {
        this.file = file;
    }

    DrawingPlayer setDrawingView(DrawingView drawingView) {
        sDrawingView = new SoftReference<>(drawingView);
        return this;
    }

    DrawingPlayer setOnPlayerStateListener(OnPlayerStateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Requires setDrawingView first. If the view has been collected, values from an earlier start
     * are kept, so a fresh player reports onError while a restart from seekTo reuses the old
     * handler and size.
     */
    void start() {
        DrawingView drawingView = sDrawingView.get();
        if (drawingView != null) {
            handler = drawingView.getHandler();
            width = drawingView.getWidth();
            height = drawingView.getHeight();
            // 重置绘图视图
            drawingView.reset();
        }
        // A zero size or a missing handler (view not attached) ends in onError, and no thread is
        // started.
        if (width <= 0 || height <= 0 || handler == null) {
            Log.e(getClass().getSimpleName(), "画板参数无效");
            if (listener != null) {
                listener.onError(this);
            }
        } else {
            // A second call while a worker exists is ignored.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
                Log.i(getClass().getSimpleName(), "start");
            }
        }
    }

    boolean isPlaying() {
        return thread != null;
    }

    void stopPlayback() {
        // The interrupt makes Thread.sleep in run throw, which ends the replay through run's
        // catch; join then waits, so the worker posts nothing new once this returns.
        if (thread != null) {
            // 中断线程，顺便把 duration 置空
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
            // Zero duration makes getCurrentPosition return 0 until a new run reads the file
            // again.
            duration = 0;
            startPosition = 0;
            Log.i(getClass().getSimpleName(), "stopPlayback");
            if (listener != null) {
                listener.onStoped(this);
            }
        }
    }

    /**
     * Ignored unless playing and position is before duration. The listener sees onStoped, then
     * onPrepared again from the new run.
     */
    void seekTo(long position) {
        if (isPlaying() && position < duration) {
            stopPlayback();
            // Set after stopPlayback because stopPlayback zeroes startPosition.
            startPosition = position;
            start();

        }
    }

    /**
     * Elapsed time since startMoment, shifted by startPosition and capped at duration. Example:
     * startPosition 2000 and 1500 ms elapsed give 3500, or 3000 if duration is 3000.
     */
    long getCurrentPosition() {
        if (duration > 0) {
            long currentPosition = SystemClock.uptimeMillis() - startMoment + startPosition;
            return Math.min(currentPosition, duration);
        } else {
            return 0;
        }
    }

    long getDuration() {
        return duration;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    private void notifyPrepared() {
        // Posted so the listener runs on the handler thread and not on the worker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrepared(DrawingPlayer.this);
                }
            }
        });
    }

    private void notifyCompletion() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompletion(DrawingPlayer.this);
                }
            }
        });
    }

    /**
     * 通知绘图视图开始画线
     *
     * @param x 触点的 x 坐标（与绘图视图的分辨率相同）
     * @param y 触点的 y 坐标（与绘图视图的分辨率相同）
     */
    private void drawBegin(final float x, final float y) {
        // The view is looked up when the Runnable runs and not when it is posted; the coordinates
        // are already in view pixels.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.onDrawBegin(x, y);
                }
            }
        });
    }

    /**
     * 通知绘图视图继续画线
     *
     * @param x 触点的 x 坐标（与绘图视图的分辨率相同）
     * @param y 触点的 y 坐标（与绘图视图的分辨率相同）
     */
    private void drawMove(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.onDrawMove(x, y);
                }
            }
        });
    }

    /**
     * 通知绘图视图结束画线
     *
     * @param x 触点的 x 坐标（与绘图视图的分辨率相同）
     * @param y 触点的 y 坐标（与绘图视图的分辨率相同）
     */
    private void drawEnd(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.onDrawEnd(x, y, DrawingLayout.Reason.Draw);
                }
            }
        });
    }

    private void undo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.undo();
                }
            }
        });
    }

    private void redo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.redo();
                }
            }
        });
    }

    private void clear() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.clear();
                }
            }
        });
    }

    /**
     * 更改背景颜色
     *
     * @param background 背景颜色
     */
    private void setBackground(final int background) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    drawingView.setBackgroundColor(background);
                }
            }
        });
    }

    /**
     * 更改画笔属性
     *
     * @param size     画笔尺寸
     * @param color    画笔颜色
     * @param isEraser 是否是橡皮擦
     */
    private void setBrush(final float size, final int color, final boolean isEraser) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DrawingView drawingView = sDrawingView.get();
                if (drawingView != null) {
                    // The Brush object returned by the view is changed in place and then passed
                    // back through setBrush.
                    Brush brush = drawingView.getBrush();
                    brush.setSize(size);
                    brush.setColor(color);
                    brush.setIsEraser(isEraser);
                    drawingView.setBrush(brush);
                }
            }
        });
    }

    /**
     * 寻找离 position 最近的清屏指令下标
     *
     * @param steps    步骤集合
     * @param position 时间位置
     * @return 清屏指令下标，如果没有找到清屏指令则返回 0
     */
    @SuppressWarnings("ConstantConditions")
    private int findLastClearStepIndex(JSONArray steps, long position) {
        // Scans from the last step backwards and returns the highest index whose pts is at or
        // before position and whose action is Clear. Example: pts 0 Draw, 1000 Clear, 3000 Clear,
        // 4000 Draw with position 3500 gives 2. An unknown action name (valueOf throws) or a parse
        // error is logged and yields 0, so the replay starts from the first step.
        try {
            // 倒序查找（从后往前找最近的）
            for (int i = steps.length() - 1; i >= 0; i--) {
                JSONObject step = steps.getJSONObject(i);
                if (step.getLong("pts") <= position) {
                    if (History.Action.valueOf(step.getString("action")) == History.Action.Clear) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        // A missing file or a directory ends the run with no listener callback at all.
        if (!file.exists() || !file.isFile()) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The whole file is read in one call; if read returns fewer bytes than the length,
            // nothing is parsed and no callback fires.
            int fileLength = (int) file.length();
            byte[] array = new byte[fileLength];
            if (fileLength == fis.read(array)) {
                // The bytes are decoded with the platform default charset.
                JSONObject json = new JSONObject(new String(array));
                // 读取步骤
                JSONArray steps = json.getJSONArray("steps");
                // duration is read before onPrepared so the listener can size its progress range
                // from getDuration.
                duration = json.getLong("duration");
                // 开始播放的时间
                startMoment = SystemClock.uptimeMillis();
                notifyPrepared();
                // 首先纠正背景颜色
                setBackground(Helper.parseColor(json.getString("background")));

                // 开始执行步骤
                if (steps != null) {
                    // 找到最后一个清屏指令的下标，在 startPosition 之前执行它，清空之前的线条
                    int startIndex = findLastClearStepIndex(steps, startPosition);
                    // For a fresh play the clock starts at startPTS. Example: startPTS 1200 makes
                    // getCurrentPosition begin at 1200, so steps before it run without waiting.
                    if (startPosition == 0) {
                        // 如果不是跳转播放，则把 startPTS 值作为播放起始位置
                        startPosition = json.getLong("startPTS");
                    }
                    for (int i = startIndex; i < steps.length(); i++) {
                        JSONObject step = steps.getJSONObject(i);
                        History.Action action = History.Action.valueOf(step.getString("action"));
                        // 获取当前指令的时间戳
                        long currentTimestamp = step.getLong("pts");
                        // Steps before startPosition run at once, rebuilding the picture up to the
                        // seek point; later steps wait for their time.
                        if (currentTimestamp >= startPosition) {
                            // 停顿到当前指令的时间戳
                            while (getCurrentPosition() < currentTimestamp) {
                                long toSleep = Math.max(currentTimestamp - getCurrentPosition(), 0);
                                Thread.sleep(toSleep);
                            }
                        }
                        if (action == History.Action.Undo) {
                            // 撤销
                            undo();
                        } else if (action == History.Action.Redo) {
                            // 重做
                            redo();
                        } else if (action == History.Action.Clear) {
                            // 清屏
                            clear();
                        } else {
                            // 这不是撤销、重做和清屏，那么它一定是笔画或者橡皮擦
                            // 纠正笔画信息
                            float size = (float) step.getDouble("size") * height;
                            int color = Helper.parseColor(step.getString("color"));
                            // Any action other than Undo, Redo and Clear is drawn as a stroke, and
                            // only Erase sets the eraser flag.
                            boolean isEraser = action == History.Action.Erase;
                            setBrush(size, color, isEraser);

                            // 读取步骤中的坐标
                            JSONArray points = step.getJSONArray("points");

                            // A stroke with no points only changes the brush.
                            if (points.length() > 0) {
                                for (int j = 0; j < points.length(); j++) {
                                    JSONObject point = points.getJSONObject(j);
                                    final long pointTimestamp = point.getLong("pts");
                                    if (pointTimestamp >= startPosition) {
                                        // 同样的道理，停顿到当前点的时间戳
                                        while (getCurrentPosition() < pointTimestamp) {
                                            long toSleep = Math.max(pointTimestamp - getCurrentPosition(), 0);
                                            Thread.sleep(toSleep);
                                        }
                                    }

                                    // The first point posts begin, the last posts end and the
                                    // points between post move; a one-point stroke posts begin and
                                    // then end at the same point.
                                    if (j == 0) {
                                        // 第一个点开始划线
                                        float x = (float) point.getDouble("x") * width;
                                        float y = (float) point.getDouble("y") * height;
                                        drawBegin(x, y);
                                    }
                                    if (j == points.length() - 1) {
                                        // 最后一个点结束划线
                                        float x = (float) point.getDouble("x") * width;
                                        float y = (float) point.getDouble("y") * height;
                                        drawEnd(x, y);
                                    } else if (j > 0) {
                                        // 中间的点继续划线
                                        float x = (float) point.getDouble("x") * width;
                                        float y = (float) point.getDouble("y") * height;
                                        drawMove(x, y);
                                    }
                                }
                            }
                        }
                    }
                }
                // 都播完了，可以结束了
                notifyCompletion();
            }
        } catch (Exception e) {
            // Parse, IO and interrupt failures all end here: they are logged, and no listener
            // callback is made.
            e.printStackTrace();
        } finally {
            // Closes the stream on every path once it has been opened.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
