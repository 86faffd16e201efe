/*
 * Hosts the teacher-side control screen and its slide-out drawer of classroom tools. When not yet
 * connected to the big screen, onCreate starts registration: it checks the environment online if
 * registered, or shows RegisterFragment if Wi-Fi is on. It also intercepts server searches while
 * offline or unregistered. Tool clicks go to the SwitchButtonEventHandler held in eventHandler,
 * which is set and cleared by the student-service listener. updateMenuState re-reads the remote
 * and handler state to refresh every tool. Client connect and disconnect events lock or unlock the
 * drawer and update the license text. The local IP and the guide-seen preference feed that text
 * and the guide overlay, and everything registered in onCreate is released in onDestroy.
 */
package com.rentevio.smartclass.teaapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.utils.Util;
import com.rentevio.common.widget.HackyDrawerLayout;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.YK;
import com.rentevio.net.NetworkStateReceiver;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.RegisterManager;
import com.rentevio.smartclass.controller.MainActivity;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.ext.ReviewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own drawer listener, as the callback for RegisterFragment, and as the local IP
 * listener of its NetworkStateReceiver.
 */
public class MainControl extends MainActivity implements DrawerLayout.DrawerListener, RegisterFragment.RegisterResultCallback, NetworkStateReceiver.OnLocalIpChangedListener {

    private HackyDrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Inflated into rootLayout in onCreate; shown only while the drawer is unlocked, and faded and
     * slid left as the drawer opens.
     */
    private View expandButton;

    private View miracastTool;
    private View broadcastTool;
    private View raceTool;
    private View lockTool;
    private View callTool;
    private View reviewTool;
    private View photoTool;
    private View testTool;
    private View evaluateTool;
    //
    private SwitchButtonEventHandler eventHandler;
    //
    private static final String KEY_GUIDE_DRAWER_SLIDE = "guide_drawer_slide_v2";
    private SharedPreferences preferences;
    /**
     * Non-null only while the swipe guide overlay is attached to rootLayout.
     */
    private View guideView;
    //
    private NetworkStateReceiver networkStateReceiver;
    private TextView licenseInfo;
    /**
     * Null until NetworkStateReceiver reports an address; null is treated as "no network" both in
     * search interception and in the license text.
     */
    private String ipAddress;
    //
    private List<Rect> gestureExclusionRects = new ArrayList<>();

    /**
     * Permissions are requested only once registered; an unregistered start defers them until
     * onRegisterSuccess calls super.requestPermissions directly.
     */
    protected void requestPermissions() {
        if (RegisterManager.getInstance(null).isRegistered()) {
            super.requestPermissions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration checks are skipped entirely when a connection already exists.
        if (!YKController.getInstance().isConnected()) {
            Reg.init(this, "M5000");
            if (RegisterManager.getInstance(null).isRegistered()) {
                // The online environment check runs on a separate thread, not the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        Reg.checkEnvironmentOnline();
                    }
                }.start();
            } else if (NetworkStateReceiver.isWifiEnabled(this)) {
                // Posted so the fragment transaction runs after onCreate returns; at this point
                // super.onCreate has not run yet.
                getWindow().getDecorView().post(() -> toRegister());
            }
        }
        YKController.getInstance().setEventListener(new YKController.OnEventListener() {
            @Override
            public boolean onInterceptSearchServer(Context context, int type) {
                // Only search type 1 can be intercepted; every other type returns false and uses
                // the default search.
                if (type != 1) return false;
                // 返回true表示拦截搜索服务，否则表示继续使用默认的搜索服务
                if (ipAddress == null) {
                    // 未联网
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // With a network but no registration, the register fragment is shown instead of
                // searching.
                if (!RegisterManager.getInstance(null).isRegistered()) {
                    toRegister();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onInterceptTakePhotoData(Uri data) {
                return false;
            }
        });
        super.onCreate(savedInstanceState);
        //
        preferences = getPreferences(MODE_PRIVATE);
        //
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.addDrawerListener(this);
        // A fully transparent scrim leaves the content behind the open drawer undimmed.
        drawerLayout.setScrimColor(Color.parseColor("#00000000"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 48dp converted to pixels with rounding: density 2.0 gives 96 px, density 1.5 gives
        // (int)(72 + 0.5) = 72 px.
        int edgeSize = (int) (48 * metrics.density + 0.5f);
        drawerLayout.setDrawerEdgeSize(edgeSize);
        drawerLayout.disallowInterceptTouchEventForDrawerOpened();
        drawerView = findViewById(R.id.customLayer);
        // The drawer's own background acts as the tap-outside area that closes it.
        drawerView.setOnClickListener(v -> {
            // 点击背景收缩菜单
            collapse();
        });
        //
        ViewGroup rootLayout = findViewById(R.id.rootLayout);
        expandButton = getLayoutInflater().inflate(R.layout.tsone__view_expand_menu, rootLayout, false);
        expandButton.setOnClickListener(v -> expand());
        rootLayout.addView(expandButton);
        // Builds a 48dp by 200dp rectangle on the left edge, centred vertically. For example,
        // density 2 and heightPixels 1920 give right 96, top 760 and bottom 1160. It is only
        // stored here and is applied when a client connects with student interaction.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // 左侧边缘垂直居中的区域排除系统手势
            int width = Math.round(48 * metrics.density);
            int height = Math.round(200 * metrics.density);
            Rect rect = new Rect();
            rect.left = 0;
            rect.top = (metrics.heightPixels - height) / 2;
            rect.right = width;
            rect.bottom = rect.top + height;
            Log.d(getClass().getSimpleName(), "手势排除区域：" + rect.toString());
            gestureExclusionRects.add(rect);
        }
        //
        miracastTool = drawerView.findViewById(R.id.miracast);
        // The do/while(false) lets each break skip the rest while the engine is still
        // initialising. The click stops an active Miracast; otherwise it requests a media
        // projection and starts Miracast 200 ms later on the UI thread.
        miracastTool.setOnClickListener(v -> {
            do {
                IConnection connection = YK.getConnection();
                if (connection == null) break; // 引擎还在初始化，不可用
                IMediaLive mediaLiveStudio = connection.getMediaLiveStudio();
                if (mediaLiveStudio == null) break; // 引擎还在初始化，不可用
                boolean isMiracastActivated = mediaLiveStudio.isMiracastActivated();
                if (isMiracastActivated) {
                    // 停止投屏
                    mediaLiveStudio.stopMiracast();
                } else {
                    // 开启投屏
                    IRemoteControl remoteControl = Config.getRemoteControl();
                    if (remoteControl != null) {
                        remoteControl.requestMediaProjection((remote, mediaProjection) -> {
                            // 调用投屏
                            runOnUiThreadDelayed(() -> {
                                mediaLiveStudio.startMiracast(mediaProjection);
                            }, 200L);
                        });
                    }
                    // Collapses only in the start branch, even when there is no remote control to
                    // request the projection from.
                    collapse();
                }
            } while (false);
        });
        broadcastTool = drawerView.findViewById(R.id.broadcast);
        broadcastTool.setOnClickListener(v -> {
            // 发起桌面直播
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleDesktopLive();
        });
        raceTool = drawerView.findViewById(R.id.race);
        // Race, call, review, photo and home start hidden, and nothing in this class makes them
        // visible again; race and review are still refreshed by updateMenuState.
        raceTool.setVisibility(View.GONE);
        raceTool.setOnClickListener(v -> {
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleRace();
        });
        lockTool = drawerView.findViewById(R.id.lock);
        lockTool.setOnClickListener(v -> {
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleLockScreen();
        });
        callTool = drawerView.findViewById(R.id.call);
        callTool.setVisibility(View.GONE);
        callTool.setOnClickListener(v -> {
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleRandom();
        });
        reviewTool = drawerView.findViewById(R.id.review);
        reviewTool.setVisibility(View.GONE);
        reviewTool.setOnClickListener(v -> {
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleReview();
        });
        photoTool = drawerView.findViewById(R.id.photo);
        photoTool.setVisibility(View.GONE);
        photoTool.setOnClickListener(v -> {
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleReviewPhoto();
        });
        testTool = drawerView.findViewById(R.id.test);
        testTool.setOnClickListener(v -> {
            SwitchButtonEventHandler eventHandler = this.eventHandler;
            if (eventHandler != null) eventHandler.toggleTest();
        });
        //
        evaluateTool = drawerView.findViewById(R.id.evaluate);
        evaluateTool.setOnClickListener(v -> {
            // Opens ReviewActivity directly rather than through the event handler. updateMenuState
            // still disables this tool when the remote is offline.
            startActivity(new Intent(v.getContext(), ReviewActivity.class));
        });
        //
        View homeTool = drawerView.findViewById(R.id.home);
        homeTool.setVisibility(View.GONE);
        // Goes through the overridden requestExit, so a live connection asks for confirmation
        // first.
        homeTool.setOnClickListener(v -> {
            // 返回主页
            requestExit();
        });
        //
        licenseInfo = findViewById(R.id.licenseInfo);
        //
        networkStateReceiver = new NetworkStateReceiver();
        // IP changes arrive in onLocalIpChanged, which refreshes the license text.
        networkStateReceiver.setOnLocalIpChangedListener(this);
        networkStateReceiver.registerReceiver(this);
        //
        attachEeventHandler();
        //
        Util.testInternetPermission();
        //
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The update check runs only if write-storage permission is already granted; it is not
            // requested here.
            UpgradeFragment.checkUpdate(this);
        }
        // 若菜单中存在计时器按钮则将其移除
        View menuLayout = findViewById(R.id.menuLayout);
        // Assumes the ScrollView's first child is a LinearLayout; any other child type makes the
        // cast throw ClassCastException.
        if (menuLayout instanceof ScrollView) {
            LinearLayout menuContainer = (LinearLayout) ((ScrollView) menuLayout).getChildAt(0);
            View timer = menuLayout.findViewById(R.id.timer);
            if (timer != null) {
                menuContainer.removeView(timer);
            }
        }
    }

    /**
     * Applies the rectangles built in onCreate; on versions before Q both this and the teardown do
     * nothing.
     */
    private void setupSystemGestureExclusionRules() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            getWindow().getDecorView().setSystemGestureExclusionRects(gestureExclusionRects);
    }

    /**
     * Passing an empty list clears any exclusion set earlier.
     */
    private void teardownSystemGestureExclusionRules() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            getWindow().getDecorView().setSystemGestureExclusionRects(new ArrayList<>());
    }

    @Override
    protected void hideNavigation() {
        // 禁止隐藏导航栏
    }

    @Override
    protected void requestExit() {
        IConnection connection = YK.getConnection();
        if (connection != null && connection.isConnected()) {
            //提示是否要断开连接退出当前的页面
            new AlertDialog.Builder(this).setMessage("退出当前页面，将会断开与大屏的连接，是否继续？").setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            }).setPositiveButton("继续退出", (dialog, which) -> {
                super.requestExit();
            }).show();
        } else {
            super.requestExit();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.tsone__activity_main_control;
    }

    /**
     * Releases the receivers and listeners registered in onCreate. Calling this without the
     * matching attach would make unregisterReceiver throw.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dettachEeventHandler();
        drawerLayout.removeDrawerListener(this);
        networkStateReceiver.unregisterReceiver(this);
    }

    /**
     * The first opening marks the guide as seen and removes the overlay. The stored flag also
     * stops setupGuideView on later connections.
     */
    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        updateMenuState();
        if (!preferences.getBoolean(KEY_GUIDE_DRAWER_SLIDE, false)) {
            preferences.edit().putBoolean(KEY_GUIDE_DRAWER_SLIDE, true).apply();
            teardownGuideView();
        }
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {

    }

    /**
     * slideOffset runs from 0 (closed) to 1 (open). For example, offset 0.5 with a button 80 px
     * wide gives alpha 0.5 and translation -40 px.
     */
    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        expandButton.setAlpha(1 - slideOffset);
        int expandButtonWidth = expandButton.getWidth();
        expandButton.setTranslationX(-Math.round(expandButtonWidth * slideOffset));
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    private void collapse() {
        drawerLayout.closeDrawer(drawerView);
    }

    private void expand() {
        drawerLayout.openDrawer(drawerView);
    }

    /**
     * Listens for Miracast open and close broadcasts plus client and student-service state, each
     * of which refreshes the menu.
     */
    private void attachEeventHandler() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
        intentFilter.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
        registerReceiver(receiver, intentFilter);
        YKController.getInstance().addClientStateListener(clientStateListener);
        YKController.getInstance().addStudentServiceStateListener(studentServiceStateListener);
    }

    private void dettachEeventHandler() {
        unregisterReceiver(receiver);
        YKController.getInstance().removeClientStateListener(clientStateListener);
        YKController.getInstance().removeStudentServiceStateListener(studentServiceStateListener);
    }

    /**
     * The Miracast state is refreshed only when the engine is ready; otherwise its previous
     * activated state stays. Tools are enabled only while the remote is online, and each is
     * activated only if the handler exists and reports it active.
     */
    private void updateMenuState() {
        if (!canUpdateUI()) return;
        do {
            // 更新菜单状态
            // 投屏
            IConnection connection = YK.getConnection();
            if (connection == null) break; // 引擎还在初始化，不可用
            IMediaLive mediaLiveStudio = connection.getMediaLiveStudio();
            if (mediaLiveStudio == null) break; // 引擎还在初始化，不可用
            boolean isMiracastActivated = mediaLiveStudio.isMiracastActivated();
            if (isMiracastActivated) {
                miracastTool.setActivated(true);
            } else {
                miracastTool.setActivated(false);
            }
        } while (false);
        //
        IRemoteControl remote = Config.getRemoteControl();
        boolean enabled = (remote != null && remote.isOnline());
        broadcastTool.setEnabled(enabled);
        raceTool.setEnabled(enabled);
        lockTool.setEnabled(enabled);
        callTool.setEnabled(enabled);
        reviewTool.setEnabled(enabled);
        photoTool.setEnabled(enabled);
        testTool.setEnabled(enabled);
        //
        broadcastTool.setActivated(eventHandler != null && eventHandler.isDesktopLiveActivated());
        raceTool.setActivated(eventHandler != null && eventHandler.isRaceActivated());
        lockTool.setActivated(eventHandler != null && eventHandler.isLockScreenActivated());
        callTool.setActivated(eventHandler != null && eventHandler.isRandomActivated());
        reviewTool.setActivated(eventHandler != null && eventHandler.isReviewActivated());
        photoTool.setActivated(eventHandler != null && eventHandler.isReviewPhotoActivated());
        testTool.setActivated(eventHandler != null && eventHandler.isTestActivated());
        //
        evaluateTool.setEnabled(enabled);
    }

    /**
     * Inflates the guide once and appends it to rootLayout at match_parent size, so it draws over
     * the other children. Glide then plays the swipe animation as a GIF.
     */
    private void setupGuideView() {
        if (guideView == null) {
            guideView = getLayoutInflater().inflate(R.layout.tsone__activity_main_control_guide, null);
            ((ViewGroup) findViewById(R.id.rootLayout)).addView(guideView, -1, new ViewGroup.LayoutParams(-1, -1));
            ImageView guideAnim = guideView.findViewById(R.id.guideAnim);
            Glide.with(this).asGif()
                    .load(Util.resourceIdToUri(this, R.mipmap.tsone__guide_swipe_right))
                    .apply(new RequestOptions().skipMemoryCache(false))
                    .into(guideAnim);
        }
    }

    /**
     * Safe to call repeatedly; it does nothing once the guide is gone.
     */
    private void teardownGuideView() {
        if (guideView != null) {
            ((ViewGroup) findViewById(R.id.rootLayout)).removeView(guideView);
            guideView = null;
        }
    }

    /**
     * Takes the handler from the newly available remote and subscribes to its button changes, so
     * the menu tracks state changes made from either side.
     */
    private final YKController.StudentServiceStateListener studentServiceStateListener = new YKController.StudentServiceStateListener() {
        @Override
        public void onStudentServiceAvailable(@NonNull IRemoteControl remoteControl) {
            eventHandler = remoteControl.findEventHandler(SwitchButtonEventHandler.class);
            if (eventHandler != null)
                eventHandler.setOnButtonStateChangedListener(() -> updateMenuState());
            //
            updateMenuState();
        }

        // Unsubscribes before dropping the reference so the old handler no longer calls back into
        // this screen.
        @Override
        public void onStudentServiceNotAvailable() {
            if (eventHandler != null) {
                eventHandler.setOnButtonStateChangedListener(null);
                eventHandler = null;
            }
            //
            updateMenuState();
        }
    };

    private final YKController.ClientStateListener clientStateListener = new YKController.ClientStateListener() {
        @Override
        public void onClientConnected(String address) {
            updateMenuState();
            handleTaskInForeground(() -> {
                if (YKController.getInstance().isSupportStudentInteract()) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    expandButton.setVisibility(View.VISIBLE);
                    setupSystemGestureExclusionRules();
                    if (!preferences.getBoolean(KEY_GUIDE_DRAWER_SLIDE, false)) {
                        setupGuideView();
                    }
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    expandButton.setVisibility(View.GONE);
                    teardownSystemGestureExclusionRules();
                }
                updateLicenseInfo();
            });
        }

        @Override
        public void onClientDisconnected(String address) {
            updateMenuState();
            collapse();
            handleTaskInForeground(() -> {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                expandButton.setVisibility(View.GONE);
                teardownSystemGestureExclusionRules();
                Reg.init(getWindow().getDecorView().getContext(), "M5000");
                getWindow().getDecorView().postDelayed(() -> {
                    updateLicenseInfo();
                }, 500);
            });
        }
    };


    //////////  广播监听

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Opening Miracast force-closes the race tool if it is active, before refreshing the
            // menu.
            if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(action)) {
                SwitchButtonEventHandler.ButtonId buttonRace = SwitchButtonEventHandler.ButtonId.ButtonRace;
                if (eventHandler != null && eventHandler.isButtonActivated(buttonRace)) {
                    // 抢答工具已经被开启则强制关闭
                    eventHandler.closeButton(buttonRace);
                }
                updateMenuState();
            } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(action)) {
                updateMenuState();
            }
        }
    };

    //////////  注册相关

    @Override
    public void onRegisterSuccess() {
        // 请求系统权限
        String tag = RegisterFragment.class.getName();
        // The fragment is removed with commitNow so it is gone before the license text updates. If
        // no fragment with this tag exists, nothing happens, including the permission request.
        Fragment registerFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (registerFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(registerFragment).commitNow();
            updateLicenseInfo();
            super.requestPermissions();
        }
    }

    @Override
    public void onLocalIpChanged(String addres) {
        // Stores the address, then updates the text through a post to the decor view rather than
        // inline; a null address makes the text show the network hint.
        ipAddress = addres;
        getWindow().getDecorView().post(() -> updateLicenseInfo());
    }

    private void toRegister() {
        String tag = RegisterFragment.class.getName();
        // The tag lookup keeps repeated calls from stacking several register fragments over
        // android.R.id.content.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new RegisterFragment(), tag)
                    .commitNow();
        }
    }

    /**
     * Hidden while connected. When registered, the deadline array is read as days, hours and
     * minutes, and the largest non-zero unit chooses the message. For example, {2,5,0} gives
     * "2天5小时后试用到期", {0,3,20} gives "3小时后试用到期", all zeros give "试用到期", and null leaves the text
     * empty.
     */
    private void updateLicenseInfo() {
        if (YKController.getInstance().isConnected()) {
            licenseInfo.setVisibility(View.GONE);
            return;
        }
        licenseInfo.setVisibility(View.VISIBLE);
        RegisterManager registerManager = RegisterManager.getInstance(null);
        if (registerManager.isRegistered()) {
            int[] diff = registerManager.getLicenseDeadline();
            if (diff != null) {
                if (diff[0] > 0) {
                    licenseInfo.setText(String.format(Locale.US, "%d天%d小时后试用到期", diff[0], diff[1]));
                } else if (diff[1] > 0) {
                    licenseInfo.setText(String.format(Locale.US, "%d小时后试用到期", diff[1]));
                } else if (diff[2] > 0) {
                    licenseInfo.setText(String.format(Locale.US, "%d分钟后试用到期", diff[2]));
                } else {
                    licenseInfo.setText("试用到期");
                }
            } else {
                licenseInfo.setText("");
            }
        } else {
            // Unregistered: "未注册" once an IP is known, otherwise the check-network string.
            if (ipAddress != null) {
                licenseInfo.setText("未注册");
            } else {
                licenseInfo.setText(R.string.toast_check_the_network);
            }
        }
    }
}
