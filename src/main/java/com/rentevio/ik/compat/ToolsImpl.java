/*
 * Mirrors the open or closed state of four remote tools, the brush, spot, glass and drawing board,
 * plus a dark-screen flag, and sends the commands that ask the remote side to change them. The
 * toggle and close commands never touch the local flags. The flags change only when
 * onHandleMessage gets a state message back, or when offline and onTeardown force everything
 * closed. Each flag change goes through a notify method, which fires the change listener and then
 * the matching tool or screen listeners. Brush color and size are kept in SharedPreferences and
 * pushed to the remote side on every connect and on every change.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgScreen;
import com.rentevio.ik.msg.MsgScreenState;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.R;

final class ToolsImpl extends EventHandler implements ITools {

    private static final String KEY_BRUSH_COLOR = "brush_color";
    private static final String KEY_BRUSH_SIZE = "brush_size";

    /**
     * Assigned only in onSetup, so setBrushColor and setBrushSize must not be called before setup
     * has run.
     */
    private SharedPreferences prefs;

    /**
     * These flags reflect the last state the remote side reported. Change them only through the
     * notify methods so that listeners stay in step.
     */
    private boolean brushOpened;
    private boolean spotOpened;
    private boolean glassOpened;
    private boolean drawingBoardOpened;
    private boolean isDarkScreen;

    /**
     * These are in-memory copies of the persisted brush settings, loaded in onSetup and rewritten
     * by the setters.
     */
    private int brushColor;
    private int brushSize;

    private OnToolStateListener toolstate;
    private OnScreenStateListener screenState;

    /**
     * This listener is package-private and is fired on every flag transition, before the tool and
     * screen listeners.
     */
    private OnToolStateChangedListener stateChangedListener;

    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        // These defaults apply only when no value has been stored yet, such as on the first run.
        final int defaultBrushColor = context.getResources().getColor(R.color.brush_preset_color_1);
        final int defaultBrushSize = context.getResources().getDimensionPixelSize(R.dimen.brush_small_size);
        prefs = context.getSharedPreferences("yk_tools", Context.MODE_PRIVATE);
        brushColor = prefs.getInt(KEY_BRUSH_COLOR, defaultBrushColor);
        brushSize = prefs.getInt(KEY_BRUSH_SIZE, defaultBrushSize);
    }

    @Override
    public void online(Context context, IConnection connection) {
        super.online(context, connection);
        // The stored brush settings are re-sent on every connect, so a color or size chosen while
        // offline still reaches the remote side.
        syncBrushColor();
        syncBrushSize();
    }

    /**
     * Returns true to consume the five state message types and false for any other message.
     */
    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        // A state value of 1 means the tool is open on the remote side
        if (msg instanceof MsgBrushState) {
            final MsgBrushState m = (MsgBrushState) msg;
            runOnUiThread(() -> {
                // Any state other than 1 counts as closed, so an unexpected value such as 2 closes
                // the brush.
                if (m.state != 1) {
                    notifyBrushClosed();
                } else {
                    notifyBrushOpened();
                }
            });
            return true;
        } else if (msg instanceof MsgSpotState) {
            final MsgSpotState m = (MsgSpotState) msg;
            runOnUiThread(() -> {
                if (m.state != 1) {
                    notifySpotClosed();
                } else {
                    notifySpotOpened();
                }
            });
            return true;
        } else if (msg instanceof MsgGlassState) {
            final MsgGlassState m = (MsgGlassState) msg;
            runOnUiThread(() -> {
                if (m.state != 1) {
                    notifyGlassClosed();
                } else {
                    notifyGlassOpened();
                }
            });
            return true;
        } else if (msg instanceof MsgDrawingBoardState) {
            final MsgDrawingBoardState m = (MsgDrawingBoardState) msg;
            runOnUiThread(() -> {
                if (m.state != 1) {
                    notifyDrawingBoardClosed();
                } else {
                    notifyDrawingBoardOpened();
                }
            });
            return true;
        } else if (msg instanceof MsgScreenState) {
            final MsgScreenState m = (MsgScreenState) msg;
            runOnUiThread(() -> {
                // For the screen, state 1 means dark and any other value means light.
                if (m.state != 1) {
                    notifyLightScreen();
                } else {
                    notifyDarkScreen();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection connection) {
        // Without a connection no state messages can arrive, so every flag is forced to closed or
        // light. This runs directly, not through runOnUiThread. Only flags that were set fire
        // callbacks.
        super.offline(context, connection);
        notifyBrushClosed();
        notifySpotClosed();
        notifyGlassClosed();
        notifyDrawingBoardClosed();
        notifyLightScreen();
    }

    @Override
    protected void onTeardown() {
        // The reset runs before super.onTeardown, so listeners hear the final closed state while
        // the handler is still set up.
        notifyBrushClosed();
        notifySpotClosed();
        notifyGlassClosed();
        notifyDrawingBoardClosed();
        notifyLightScreen();
        super.onTeardown();
    }

    /**
     * The guard makes a repeated open report harmless, because a second state of 1 while the flag
     * is already true fires nothing. The listener field is copied to a local, so the null check
     * and the call use the same reference even if setStateListener runs in between.
     */
    private void notifyBrushOpened() {
        if (!brushOpened) {
            brushOpened = true;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onBrushOpened(this);
            }
        }
    }

    private void notifyBrushClosed() {
        if (brushOpened) {
            brushOpened = false;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onBrushClosed(this);
            }
        }
    }

    private void notifySpotOpened() {
        if (!spotOpened) {
            spotOpened = true;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onSpotOpened(this);
            }
        }
    }

    private void notifySpotClosed() {
        if (spotOpened) {
            spotOpened = false;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onSpotClosed(this);
            }
        }
    }

    private void notifyGlassOpened() {
        if (!glassOpened) {
            glassOpened = true;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onGlassOpened(this);
            }
        }
    }

    private void notifyGlassClosed() {
        if (glassOpened) {
            glassOpened = false;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onGlassClosed(this);
            }
        }
    }

    private void notifyDrawingBoardOpened() {
        if (!drawingBoardOpened) {
            drawingBoardOpened = true;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onDrawingBoardOpened(this);
            }
        }
    }

    private void notifyDrawingBoardClosed() {
        if (drawingBoardOpened) {
            drawingBoardOpened = false;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onDrawingBoardClosed(this);
            }
        }
    }

    /**
     * Sends a brush message that carries only the current color. It is called from online and from
     * setBrushColor.
     */
    private void syncBrushColor() {
        MsgBrush m = new MsgBrush(3);
        m.color = getBrushColor();
        sendMsg(m);
    }

    private void syncBrushSize() {
        MsgBrush m = new MsgBrush(5);
        m.size = getBrushSize();
        sendMsg(m);
    }

    /**
     * A change to dark notifies both the tool listener and the screen listener, in that order.
     */
    private void notifyDarkScreen() {
        if (!isDarkScreen) {
            isDarkScreen = true;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onDarkScreen(this);
            }
            OnScreenStateListener screenState = this.screenState;
            if (screenState != null) {
                screenState.onDarkScreen(this);
            }
        }
    }

    private void notifyLightScreen() {
        if (isDarkScreen) {
            isDarkScreen = false;
            notifyToolStateChanged();
            OnToolStateListener toolstate = this.toolstate;
            if (toolstate != null) {
                toolstate.onLightScreen(this);
            }
            OnScreenStateListener screenState = this.screenState;
            if (screenState != null) {
                screenState.onLightScreen(this);
            }
        }
    }

    @Override
    public void setStateListener(OnToolStateListener l) {
        toolstate = l;
    }

    @Override
    public boolean isBrushOpened() {
        return brushOpened;
    }

    /**
     * The choice depends on the local flag, which flips only when MsgBrushState comes back, so two
     * calls made before the reply both send the same code.
     */
    @Override
    public void toggleBrush() {
        if (isBrushOpened()) {
            sendMsg(new MsgBrush(0));
        } else {
            sendMsg(new MsgBrush(1));
        }
    }

    @Override
    public void setBrushClear() {
        sendMsg(new MsgBrush(2));
    }

    @Override
    public void setBrushColor(int color) {
        // The value is cached, then persisted with apply, which writes to disk in the background,
        // then sent. Because it is stored, online re-sends it after a reconnect.
        brushColor = color;
        prefs.edit().putInt(KEY_BRUSH_COLOR, color).apply();
        syncBrushColor();
    }

    @Override
    public int getBrushColor() {
        return brushColor;
    }

    @Override
    public void setBrushSize(int size) {
        brushSize = size;
        prefs.edit().putInt(KEY_BRUSH_SIZE, size).apply();
        syncBrushSize();
    }

    @Override
    public int getBrushSize() {
        return brushSize;
    }

    @Override
    public boolean isSpotOpened() {
        return spotOpened;
    }

    @Override
    public void toggleSpot() {
        if (isSpotOpened()) {
            sendMsg(new MsgSpot(0));
        } else {
            sendMsg(new MsgSpot(1));
        }
    }

    @Override
    public void toggleSpotShape() {
        sendMsg(new MsgSpot(3));
    }

    @Override
    public boolean isGlassOpened() {
        return glassOpened;
    }

    @Override
    public void toggleGlass() {
        if (isGlassOpened()) {
            sendMsg(new MsgGlass(0));
        } else {
            sendMsg(new MsgGlass(1));
        }
    }

    @Override
    public boolean isDrawingBoardOpened() {
        return drawingBoardOpened;
    }

    @Override
    public void toggleDrawingBoard() {
        if (isDrawingBoardOpened()) {
            sendMsg(new MsgDrawingBoard(0));
        } else {
            sendMsg(new MsgDrawingBoard(1));
        }
    }

    /**
     * Does nothing when there is no connection or the connection has no file push.
     */
    @Override
    public void openImageWithDrawingBoard(Uri uri) {
        IConnectionExt connection = getConnection();
        if (connection != null) {
            IFilePush fp = connection.getFilePush();
            if (fp != null) {
                fp.openImage(uri);
            }
        }
    }

    @Override
    public boolean isDarkScreen() {
        return isDarkScreen;
    }

    @Override
    public void showDarkScreen() {
        // The request is skipped when the local flag already shows dark. The flag itself changes
        // only when MsgScreenState arrives.
        if (!isDarkScreen()) {
            sendMsg(new MsgScreen(1));
        }
    }

    @Override
    public void showLightScreen() {
        if (isDarkScreen()) {
            sendMsg(new MsgScreen(0));
        }
    }

    @Override
    public void setScreenStateListener(OnScreenStateListener l) {
        screenState = l;
    }

    /**
     * Sends one close request per listed tool without checking the local flags. A tool listed
     * twice is sent twice, an empty call sends nothing, and a null element or any other Tool value
     * matches no branch.
     */
    @Override
    public void closeTools(Tool... tools) {
        for (Tool tool : tools) {
            if (tool == Tool.DrawingBoard) {
                sendMsg(new MsgDrawingBoard(0));
            } else if (tool == Tool.Brush) {
                sendMsg(new MsgBrush(0));
            } else if (tool == Tool.Glass) {
                sendMsg(new MsgGlass(0));
            } else if (tool == Tool.Spot) {
                sendMsg(new MsgSpot(0));
            }
        }
    }

    /**
     * Called on every transition of any of the five flags.
     */
    private void notifyToolStateChanged() {
        OnToolStateChangedListener stateChangedListener = this.stateChangedListener;
        if (stateChangedListener != null) {
            stateChangedListener.onToolStateChanged(this);
        }
    }

    void setStateChangedListener(OnToolStateChangedListener l) {
        stateChangedListener = l;
    }

    /**
     * Lets package code hear that some tool flag changed, without saying which one.
     */
    interface OnToolStateChangedListener {
        void onToolStateChanged(ITools tools);
    }

}
