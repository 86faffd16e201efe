/*
 * Lets the user browse files from several sources and then pick, download, upload or share them.
 * The sources are favourites, local media and storage pages, remote folders reached over FTP, and
 * cloud resources, all chosen from a side menu. Each menu choice swaps one fragment tagged
 * TAG_CONTENT into R.id.content, and the chosen menu id is saved in activity preferences so
 * initViews can restore it on the next launch. The floating button acts on the fragment's
 * selection: in select mode it returns the URIs to the caller, otherwise it starts downloads or
 * uploads whose results come back through the TaskDialog callbacks. Static helpers set the working
 * directory, push files to the remote side by type, and finish the open page through a weak
 * reference.
 */
package com.rentevio.smartclass.controller.fm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IExtension;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.controller.basic.IShareFile;
import com.rentevio.smartclass.controller.utils.ImageCompressor;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for its own fragments, task dialogs, the floating button, menu clicks and
 * drags onto the sender area, so all of these paths meet in this one activity.
 */
public class FileViewer extends BaseActivity implements View.OnClickListener, AbsBrowserFragment.OnInterceptActionListener, AbsBrowserFragment.OnWorkingModeChangedListener, FavoritesFragment.OnOpenFileListener, FavoritesFragment.OnInterceptActionListener, TaskDialog.OnTaskStateListener, View.OnDragListener, FileViewAdapter.OnActionListener {
    private static final String TAG = "FileViewer";

    /**
     * 返回参数
     */
    public static final String EXTRA_RETURN_URIS = "uris", EXTRA_RETURN_URI = "uri";
    /**
     * 处理文件
     */
    public static final String ARG_OPEN_FILE = "open_file";
    /**
     * 不要显示网络资源
     */
    public static final String ARG_ONLY_LOCAL_STORAGE = "local_storage";
    /**
     * 选择文件
     */
    public static final String ARG_SELECT_FILES = "select_files";

    /**
     * Global switch read only by getShareFileImpl; when false, that method returns null, which
     * hides the task menu, disables drag-to-share and makes drops show the students-offline toast.
     */
    public static boolean ShareFileToStudentEnabled = true;

    /**
     * 多选功能是否启用
     * <p>默认值：true</p>
     */
    public static boolean MultiSelectEnabled = true;

    /**
     * 收藏记录是否启用
     * <p>默认值：true</p>
     */
    public static boolean FtpBrowserFavoritesEnabled = true;

    /**
     * 备课资源是否启用
     * <p>默认值：true</p>
     */
    public static boolean BeiKeResourcesEnabled = true;
    /**
     * When non-null it is passed to openEbook, otherwise the no-argument openEbook is called; it
     * is read only while the ebook entry is shown.
     */
    public static String EBookContentUrl // 需要配合使用 EBookNameResId 生效
    ;
    public static int EBookNameResId // 电子教材资源标题（设为非 0 值时生效）
    ;

    /**
     * Values returned by getUriType and switched on in openToRemote; FILE_TYPE_ALL means the
     * suffix matched no known list and falls into the default branch there.
     */
    public static final int FILE_TYPE_ALL = 0;
    public static final int FILE_TYPE_DOCUMENT = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_AUDIO = 3;
    public static final int FILE_TYPE_IMAGE = 4;

    /**
     * Request code matched in onActivityResult so that only the result of the getContent chooser
     * is returned to the caller.
     */
    private static final int REQUEST_GET_CONTENT = 104;

    /**
     * Holds an R.id menu id, not a page index, so getCurrentItem can compare it directly with view
     * ids.
     */
    private static final String PREFERENCE_KEY_FILE_TYPE = "file_type"; // 保存上次进入的页面
    /**
     * Every content fragment is committed under this tag so done, download and upload can look up
     * whichever fragment is currently showing.
     */
    private static final String TAG_CONTENT = "content";

    private SharedPreferences preferences;
    private boolean localStorage; // 不使用网络资源
    /**
     * Copied from ARG_SELECT_FILES; it is passed to fragments as only_select_file and turns the
     * floating button into a done action.
     */
    private boolean selectMode;
    /**
     * Computed once in onCreate from the connection state at that moment and not refreshed
     * afterwards.
     */
    private boolean uploadDownloadEnabled; // 传输选项是否可用
    /**
     * Set only when an upload task actually starts, and read by onUploadSuccess to choose between
     * sending links to students and showing a plain snackbar.
     */
    private boolean shareToStudent; // 上传文件完毕后分享给学生

    /**
     * Drop target shown only while a drag started by onShowContextMenu is in progress.
     */
    private View sender; // 拖拽发送区域
    private FloatingActionButton fab;
    private View[] menus;

    /**
     * Toggled by the fragment's onSelectMode and onBrowseMode callbacks and reset by setContent;
     * it drives the menu and floating button in onPrepareOptionsMenu.
     */
    private boolean editMode; // 当前是否为编辑模式

    // 当前工作目录
    private static File WorkingDirectory;

    /**
     * Weak so that closePage can finish the most recently created page without keeping a destroyed
     * activity reachable.
     */
    private static WeakReference<FileViewer> wPage;

    /**
     * Id of the download started by onAddDirectoryToFavourites; onDownloadSuccess compares each
     * finished task with it, and 0 means no such download has been started.
     */
    private long addDirectoryToFavouritesTask = 0L;

    /**
     * At most one dialog is referenced at a time, because showProgressDialog dismisses any
     * previous one before creating a new one.
     */
    private ProgressDialog progressDialog;

    /**
     * 上传下载功能是否可用
     *
     * @return true | false
     */
    private boolean isUploadDownloadEnabled() {
        return uploadDownloadEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded before initViews, because getCurrentItem reads them while the
        // first fragment is chosen.
        preferences = getPreferences(Context.MODE_PRIVATE);
        Intent data = getIntent();
        localStorage = data.getBooleanExtra(ARG_ONLY_LOCAL_STORAGE, false);
        selectMode = data.getBooleanExtra(ARG_SELECT_FILES, false);

        // A missing or disconnected connection disables upload and download for the lifetime of
        // this page.
        IConnection connection = YK.getConnection();
        uploadDownloadEnabled = connection != null && connection.isConnected();

        setContentView(R.layout.controller__activity_file_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sender = findViewById(R.id.sender);
        // Hidden until a drag begins; this activity is its drag listener, so drops arrive in
        // onDrag.
        sender.setVisibility(View.GONE);
        sender.setOnDragListener(this);

        // Needs the content view to be set first, since it looks up the menu views and commits the
        // first fragment into R.id.content.
        initViews();

        wPage = new WeakReference<>(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The file-tasks item is shown only outside edit mode and only when some event handler
        // implements IShareFile.
        MenuItem fileTasksMenu = menu.findItem(R.id.action_file_tasks);
        if (fileTasksMenu != null) {
            boolean haveImpl = getShareFileImpl() != null;
            fileTasksMenu.setVisible(!editMode && haveImpl);
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        // This is the persisted menu id written by setCurrentMenu, used here as the type of the
        // current page.
        int type = getCurrentItem();

        // The favourites page never shows the floating button, and the method returns before the
        // multi-select item is touched.
        if (R.id.favourite == type) {
            fab.setVisibility(View.GONE);
            return result;
        }

        MenuItem item = menu.findItem(R.id.action_multi_select);
        if (item != null) {
            // In edit mode the button icon follows the action onClick will take: done in select
            // mode, download on the remote pages (computer, note, syncClassroom, cloudResources),
            // and upload on local pages.
            if (editMode) {
                item.setVisible(false);
                if (selectMode) {
                    fab.setImageResource(R.drawable.controller__ic_action_done);
                } else if (R.id.computer == type || R.id.note == type || R.id.syncClassroom == type || R.id.cloudResources == type) {
                    fab.setImageResource(R.drawable.controller__ic_download);
                } else {
                    fab.setImageResource(R.drawable.controller__ic_upload);
                }
                fab.setVisibility(View.VISIBLE);
            } else {
                // Outside edit mode, multi-select is offered only if a connection existed when the
                // page was created.
                item.setVisible(R.id.favourite != type && isUploadDownloadEnabled());
                fab.setVisibility(View.GONE);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishes without setting a result, so the caller receives the default canceled result.
        if (android.R.id.home == id) {
            finish();
            return true;
        }
        if (R.id.action_file_tasks == id) {
            IShareFile impl = getShareFileImpl();
            if (impl != null) {
                impl.showTasks(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The floating button does nothing outside edit mode; the other views that reach this
        // handler are the side-menu entries, identified by view id.
        if (v == fab) {
            if (editMode) {
                if (selectMode) {
                    done();
                } else {
                    // Both are called in turn, but each first checks the type of the current
                    // fragment, so on a given page only one of them acts.
                    download();
                    upload();
                }
            }
        } else {
            int id = v.getId();
            // Clicking the entry that is already current is ignored, so the fragment and its
            // browsing position are kept.
            if (getCurrentItem() != id) {
                setContent(id);
                setCurrentMenu(v);
            }
        }
    }

    private void setContent(int id) {
        setContent(id, null);
    }

    /**
     * 设置内容
     *
     * @param id   id
     * @param path 初始化路径
     */
    private void setContent(int id, String path) {
        if (R.id.favourite == id) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new FavoritesFragment(), TAG_CONTENT).commit();
        } else if (R.id.computer == id || R.id.note == id || R.id.syncClassroom == id) {
            IExtension extension = null;
            FtpBrowserFragment fragment = new FtpBrowserFragment();
            IConnection connection = YK.getConnection();
            if (connection != null) {
                extension = connection.getExtension();
                configure(fragment, connection.getFtpServer(), connection.getHttpServer());
            } else {
                configure(fragment, null, null);
            }

            Bundle args = new Bundle();
            args.putBoolean("only_select_file", selectMode);
            // Snapshot and record roots come from the connection's extension and are null when
            // there is no extension.
            if (R.id.note == id) { // 截屏
                args.putString("root_path", extension != null ? extension.getSnapshotPath() : null);
            } else if (R.id.syncClassroom == id) { // 录制视频
                args.putString("root_path", extension != null ? extension.getRecordPath() : null);
            } else {
                // The computer page starts at the FTP root.
                args.putString("root_path", File.separator);
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, TAG_CONTENT).commit();
        } else if (R.id.cloudResources == id) {
            CloudBrowserFragment fragment = new CloudBrowserFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, TAG_CONTENT).commit();
        } else {
            AbsBrowserFragment fragment = new FileBrowserFragment();
            Bundle args = new Bundle();
            args.putBoolean("only_select_file", selectMode);
            // 指定打开路径
            args.putString("root_path", File.separator);
            args.putString("init_path", path);

            if (R.id.image == id) {
                args.putString("root_path", "image/*");
            } else if (R.id.video == id) {
                args.putString("root_path", "video/*");
            } else if (R.id.audio == id) {
                args.putString("root_path", "audio/*");
            } else if (R.id.document == id) {
                args.putString("root_path", "document/*");
            } else if (R.id.internalSDCard == id) {
                args.putString("root_path", "/sdcard");
            } else if (R.id.externalSDCard == id) {
                args.putString("root_path", "/storage");
            } else if (R.id.myFiles == id) {
                // Needs createDocumentRootDir to have run first; otherwise WorkingDirectory is
                // null and this call throws.
                args.putString("root_path", WorkingDirectory.getAbsolutePath());
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, TAG_CONTENT).commit();
        }
        // A freshly committed fragment counts as browse mode until it reports onSelectMode.
        editMode = false;
    }

    private void showProgressDialog(int stringId) {
        // The new dialog cannot be cancelled by the user, so it stays until hideProgressDialog
        // runs.
        hideProgressDialog();
        progressDialog = new ProgressDialog(FileViewer.this);
        progressDialog.setMessage(getString(stringId));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onAddDirectoryToFavourites(FileInfo file) {
        IConnection connection = YK.getConnection();
        // Stays null unless a connected connection reports an HTTP server, and the parsed HTTP
        // server address is what the task receives as its second URI.
        Uri ftp = null;
        if (connection != null && connection.isConnected()) {
            String http = connection.getHttpServer();
            if (http != null) {
                ftp = Uri.parse(http);
            }
        }
        FtpListTask task = new FtpListTask(getApplicationContext(), file.getUri(), ftp, new FtpListTask.ResultListener() {
            @Override
            public void onList() {
                // The listener is called from the task's thread, so all UI work is wrapped in
                // handleTaskInForeground.
                handleTaskInForeground(() -> showProgressDialog(R.string.controller__message_list_files));
            }

            @Override
            public void onResult(Uri uri, List<FileInfo> files) {
                handleTaskInForeground(() -> {
                    hideProgressDialog();
                    if (files.size() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.controller__message_no_file, Toast.LENGTH_SHORT).show();
                    } else {
                        // Sums the listed sizes; for example, three files of 40 MiB total
                        // 125,829,120 bytes, which exceeds the 104,857,600-byte limit below and
                        // leads to the limit toast.
                        long size = 0;
                        for (FileInfo f : files) {
                            size += f.size;
                        }
                        if (size <= 1024 * 1024 * 100) {
                            Uri destDir = getDownloadDirectory();
                            if (destDir != null) {
                                List<XFile> files2 = new ArrayList<>();
                                // Queues the directory URI itself as a single directory entry
                                // instead of the listed files one by one.
                                files2.add(new XFile(uri, true));

                                long id = FileManager.getInstance().downloadFiles(fab.getContext(), files2, new XFile(destDir, true));
                                // Only an id above zero means a task was created; otherwise no
                                // dialog is shown and the favourites task id is left unchanged.
                                if (id > 0) {
                                    TaskDialog dialog = new TaskDialog(fab.getContext(), id);
                                    dialog.setTitle(R.string.controller__downloading);
                                    dialog.show();
                                    addDirectoryToFavouritesTask = id;
                                }
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.controller__message_add_all_limit, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        new Thread(task).start();
    }

    @Override
    public boolean onOpenUri(Uri uri) { // 回调，外部打开或添加至收藏
        if (getIntent().getBooleanExtra(ARG_OPEN_FILE, false)) {
            FileUtil.openUri(this, uri);
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RETURN_URI, uri);
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    final IShareFile getShareFileImpl() {
        // Returns the first event handler of the remote control that implements IShareFile. It is
        // looked up again on every call rather than cached, so menu visibility follows the current
        // handlers.
        if (ShareFileToStudentEnabled) {
            IRemoteControl impl = Config.getRemoteControl();
            if (impl != null) {
                for (EventHandler handler : impl.getEventHandlers()) {
                    if (handler instanceof IShareFile) {
                        return (IShareFile) handler;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean onShowContextMenu(View view, File file) {
        // A long-press on a local file starts a drag carrying its file URI as a text/uri-list clip
        // and reveals the sender drop area; true is returned even when sharing is unavailable.
        if (getShareFileImpl() != null) {
            sender.setVisibility(View.VISIBLE);
            View iconView = view.findViewById(R.id.image);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_URILIST};
            ClipData clipData = new ClipData(file.getName(), mimeTypes, item);
            iconView.startDrag(clipData, new View.DragShadowBuilder(iconView), null, 0);
        }
        return true;
    }

    @Override
    public boolean onShowContextMenu(View view, FileInfo file) {
        // Unlike the File variant, directories and edit mode are excluded, and the clip carries
        // the item's own URI, which may be remote.
        if (!editMode && !file.isDirectory() && getShareFileImpl() != null) {
            sender.setVisibility(View.VISIBLE);
            View iconView = view.findViewById(R.id.icon);
            ClipData.Item item = new ClipData.Item(file.getUri());
            String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_URILIST};
            ClipData clipData = new ClipData(file.getName(), mimeTypes, item);
            iconView.startDrag(clipData, new View.DragShadowBuilder(iconView), null, 0);
        }
        return true;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                ClipDescription cd = dragEvent.getClipDescription();
                // Only text/uri-list drags are accepted, which matches the clips built by both
                // onShowContextMenu overloads.
                if (cd.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                    return true;
                }
                return false;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_ENTERED: // 进入目标区域（光标和view的中心点进入view所占区域）
                sender.setActivated(true);
                return true;
            case DragEvent.ACTION_DRAG_ENDED: // 拖拽结束
                sender.setActivated(false);
                sender.setVisibility(View.GONE);
                return true;
            case DragEvent.ACTION_DRAG_EXITED: // 离开当前区域
                sender.setActivated(false);
                return true;
            case DragEvent.ACTION_DROP: // 既 ACTION_DRAG_ENDED 之前，释放(松手) - ClipData.Item
                // Only the first clip item is used; both drag sources put exactly one item in the
                // clip.
                ClipData.Item item = dragEvent.getClipData().getItemAt(0);
                Uri uri = item.getUri();
                IShareFile impl = getShareFileImpl();
                // Sharing requires at least one online student; otherwise the drop only shows a
                // toast.
                if (impl != null && impl.getOnlineStudents().size() > 0) {
                    // A local file is first uploaded with shareToStudent set, and the links are
                    // sent to students later in onUploadSuccess.
                    if ("file".equals(uri.getScheme())) { // 本地文件上传分享
                        List<XFile> files = new ArrayList<>();
                        files.add(new XFile(uri, false));
                        upload(files, true);
                    } else {
                        // A remote URI is rewritten from FTP to HTTP, and the file array holds one
                        // null entry to pair with the single URL; nothing is sent if the rewrite
                        // returns null.
                        String[] urls = getHttpUrls(uri.toString());
                        File[] files = new File[]{null};
                        if (urls != null) {
                            impl.sendToStudent(this, files, urls);
                        }
                    }
                } else {
                    Toast.makeText(view.getContext(), R.string.controller__toast_students_offline, Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                break;
        }
        // Actions not handled above fall through to here, which clears and hides the drop area.
        sender.setActivated(false);
        sender.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void onBrowseMode(AbsBrowserFragment fragment) {
        editMode = false;
    }

    @Override
    public void onSelectMode(AbsBrowserFragment fragment) {
        editMode = true;
    }

    private String[] getHttpUrls(String... ftpUrls) {
        IConnection connection = YK.getConnection();
        if (connection != null && connection.isConnected()) {
            String ftp = connection.getFtpServer();
            String http = connection.getHttpServer();
            if (ftp != null && http != null) {
                String[] httpUrls = new String[ftpUrls.length];
                for (int i = 0; i < ftpUrls.length; i++) {
                    String ftpUrl = ftpUrls[i];
                    // Every occurrence of the FTP server string is replaced, so this relies on the
                    // URL starting with that exact server prefix; a login in either is left out.
                    httpUrls[i] = ftpUrl.replaceFirst("//[^/]*@", "//").replace(ftp.replaceFirst("//[^/]*@", "//"), http);
                }
                return httpUrls;
            }
        }
        return null;
    }

    @Override
    public void onDownloadSuccess(Task task) {
        // Assumes every finished download is an FtpDownloadTask, because getLocalFile is read
        // through that cast.
        File file = ((FtpDownloadTask) task).getLocalFile();
        long id = task.getId();
        // The favourites download replaces the favourites data with the files listed in the local
        // copy and then clicks the favourite entry; onClick skips that click when favourites is
        // already the current page.
        if (id == addDirectoryToFavouritesTask) {
            List<FileInfo> files = FileUtil.listFiles(file);
            Favorites.getInstance(this).setData(files);
            for (View menu : menus) {
                if (menu.getId() == R.id.favourite) {
                    menu.performClick();
                }
            }
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.controller__download_successful, Snackbar.LENGTH_LONG);
            // The Open action is offered only if the local result still exists.
            if (file.exists()) {
                snackbar.setAction(R.string.controller__action_open, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A downloaded directory opens in the internalSDCard page starting at that
                        // path, while a file is handed to FileUtil.openFile.
                        if (file.isDirectory()) {
                            for (View menu : menus) {
                                if (menu.getId() == R.id.internalSDCard) {
                                    setContent(menu.getId(), file.getAbsolutePath());
                                    setCurrentMenu(menu);
                                }
                            }
                        } else {
                            FileUtil.openFile(v.getContext(), file);
                        }
                    }
                });
            }
            snackbar.show();
        }
    }

    @Override
    public void onUploadSuccess(Task task) {
        // Read whenever an upload finishes, so it reflects the flag of the most recently started
        // upload.
        if (shareToStudent) {
            IConnection connection = YK.getConnection();
            String ftpServer = null, httpServer = null;
            if (connection != null && connection.isConnected()) {
                ftpServer = connection.getFtpServer();
                httpServer = connection.getHttpServer();
            }

            FtpUploadTask fut = (FtpUploadTask) task;
            File[] files = fut.getSourceFiles();
            String[] sharedLinks = fut.getSharedLinks();
            if (files != null && sharedLinks != null && ftpServer != null && httpServer != null) {
                String[] httpUrls = new String[sharedLinks.length];
                for (int i = 0; i < sharedLinks.length; i++) {
                    httpUrls[i] = sharedLinks[i].replace(ftpServer, httpServer);
                }
                IShareFile impl = getShareFileImpl();
                if (impl != null) {
                    // The links are sent together with the upload's source files, index by index.
                    handleTaskInForeground(() -> impl.sendToStudent(FileViewer.this, files, httpUrls));
                }
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.controller__upload_successful, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadCanceled(Task task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.controller__download_canceled, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadCanceled(Task task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.controller__upload_canceled, Snackbar.LENGTH_SHORT).show();
    }

    private void done() {
        // Collects the URIs of the fragment's selected items and returns them as
        // EXTRA_RETURN_URIS; the page finishes even with nothing selected, in which case no result
        // is set.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        if (fragment != null && fragment instanceof AbsBrowserFragment) {
            List<XFile> files = ((AbsBrowserFragment) fragment).getSelectedItems();
            if (files != null && files.size() > 0) {
                Uri[] uris = new Uri[files.size()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = files.get(i).getUri();
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RETURN_URIS, uris);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    private void download() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        // Acts only on the remote pages; the selection is queued into the local download folder.
        if (fragment instanceof FtpBrowserFragment || fragment instanceof CloudBrowserFragment) {
            AbsBrowserFragment absBrowserFragment = (AbsBrowserFragment) fragment;
            List<XFile> nodes = absBrowserFragment.getSelectedItems();
            Uri destDir = getDownloadDirectory();

            if (nodes.size() > 0 && destDir != null) {
                // The selection is sorted with XFile.FileComparator before it is queued.
                Collections.sort(nodes, new XFile.FileComparator());
                long id = FileManager.getInstance().downloadFiles(fab.getContext(), nodes, new XFile(destDir, true));

                if (id > 0) {
                    TaskDialog dialog = new TaskDialog(this, id);
                    dialog.setTitle(R.string.controller__downloading);
                    dialog.show();
                }
            }
            // Multi-select is turned off in all cases, even if no task was started.
            absBrowserFragment.setMultiSelectMode(false);
        }
    }

    private void upload() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        // Acts only on the local file browser; the selection is queued through the two-argument
        // upload without student sharing.
        if (fragment instanceof FileBrowserFragment) {
            FileBrowserFragment absBrowserFragment = (FileBrowserFragment) fragment;
            List<XFile> nodes = absBrowserFragment.getSelectedItems();
            if (nodes.size() > 0) {
                upload(nodes, false);
            }
            absBrowserFragment.setMultiSelectMode(false);
        }
    }

    private void upload(@NonNull List<XFile> files, boolean shareToStudent) {
        // Returns null when there is no connected FTP server, and then nothing is queued.
        Uri dest = getUploadDirectory();

        if (files.size() > 0 && dest != null) {
            // Sorts the caller's list in place before queuing it.
            Collections.sort(files, new XFile.FileComparator());
            long id = FileManager.getInstance().uploadFiles(fab.getContext(), files, new XFile(dest, true));

            if (id > 0) {
                TaskDialog dialog = new TaskDialog(this, id);
                dialog.setTitle(R.string.controller__uploading);
                dialog.show();
                // The sharing flag is recorded only after a task has actually started.
                this.shareToStudent = shareToStudent;
            }
        }
    }

    private Uri getDownloadDirectory() {
        // With a null WorkingDirectory this resolves to a relative "Download" path; the method
        // returns null only when the folder is missing and cannot be created.
        File downloadDir = new File(WorkingDirectory, "Download");
        if (!downloadDir.exists()) {
            if (!downloadDir.mkdirs()) { // 目录创建失败
                return null;
            }
        }
        Uri dest = Uri.fromFile(downloadDir);
        return dest;
    }

    private Uri getUploadDirectory() {
        // Builds the connection's FTP server URI with an "Upload" segment appended, or returns
        // null when there is no connected connection or FTP server.
        Uri dest = null;
        IConnection connection = YK.getConnection();
        if (connection != null && connection.isConnected()) {
            String uri = connection.getFtpServer();
            if (uri != null) {
                dest = Uri.parse(uri);
                dest = Uri.withAppendedPath(dest, "Upload");
            }
        }
        return dest;
    }

    /**
     * 配置FTP浏览器
     *
     * @param browserFragment 浏览器Fragment
     * @param uri             连接地址
     * @param thumbServer     协助提取缩略图的Server地址，如：http://127.0.0.1:80
     */
    public static void configure(FtpBrowserFragment browserFragment, String uri, String thumbServer) {
        browserFragment.setThumbServer(thumbServer);
        if (!TextUtils.isEmpty(uri)) {
            Uri ftpUri = Uri.parse(uri);
            String userName;
            String password;
            String userInfo = ftpUri.getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                String[] split = userInfo.split(":");
                userName = split[0];
                password = split.length > 1 ? split[1] : "anonymous";
            } else {
                userName = password = "anonymous";
            }
            browserFragment.configure(ftpUri.getHost(), ftpUri.getPort(), userName, password);
        } else {
            browserFragment.configure(null, 0, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful chooser result with a non-null URI is returned; a cancel leaves this
        // page open.
        if (REQUEST_GET_CONTENT == requestCode && RESULT_OK == resultCode && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RETURN_URI, uri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    // ################################################################
    // 左侧菜单布局

    private void initViews() {
        // Hidden at start; onPrepareOptionsMenu shows it in edit mode.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this);

        View menuLayout = findViewById(R.id.menuLayout);

        // Later code indexes these entries by position: 1 to 6 are the media and storage pages, 7
        // to 9 the remote pages, 10 the cloud page, and 11 myFiles.
        menus = new View[12];
        menus[0] = menuLayout.findViewById(R.id.favourite);
        menus[1] = menuLayout.findViewById(R.id.image);
        menus[2] = menuLayout.findViewById(R.id.video);
        menus[3] = menuLayout.findViewById(R.id.audio);
        menus[4] = menuLayout.findViewById(R.id.document);
        menus[5] = menuLayout.findViewById(R.id.internalSDCard);
        menus[6] = menuLayout.findViewById(R.id.externalSDCard);
        menus[7] = menuLayout.findViewById(R.id.computer);
        menus[8] = menuLayout.findViewById(R.id.note);
        menus[9] = menuLayout.findViewById(R.id.syncClassroom);
        menus[10] = menuLayout.findViewById(R.id.cloudResources);
        menus[11] = menuLayout.findViewById(R.id.myFiles);

        // The getContent entry opens the system chooser and is handled outside the menus array.
        View menu = menuLayout.findViewById(R.id.getContent);
        menu.setOnClickListener((v) -> {
            showFileChooser(REQUEST_GET_CONTENT, null);
        });

        // Above API 29 the media and storage pages are hidden, getContent is shown, and favourite
        // is saved as the current entry, so the restore step below starts on favourites.
        if (Build.VERSION.SDK_INT > 29) { // 高于Android Q
            menus[1].setVisibility(View.GONE);
            menus[2].setVisibility(View.GONE);
            menus[3].setVisibility(View.GONE);
            menus[4].setVisibility(View.GONE);
            menus[5].setVisibility(View.GONE);
            menus[6].setVisibility(View.GONE);

            setCurrentMenu(menus[0]);

            menuLayout.findViewById(R.id.myFiles).setVisibility(View.GONE);
            menu.setVisibility(View.VISIBLE);
        } else {
            // myFiles is hidden on every API level, and getContent is hidden below API 30.
            menuLayout.findViewById(R.id.myFiles).setVisibility(View.GONE);
            menu.setVisibility(View.GONE);
        }

        // Only cloud, favourite and the media categories are restored; a saved storage or remote
        // page falls back to favourites.
        int current = getCurrentItem();
        if (R.id.cloudResources == current || R.id.favourite == current
                || R.id.image == current || R.id.video == current
                || R.id.audio == current || R.id.document == current) {
            // 这些页面保留上次的选择
        } else {
            current = R.id.favourite;
        }

        // The cloud entry is shown only when enabled and a resource list exists; otherwise a saved
        // cloud choice falls back to favourites.
        if (BeiKeResourcesEnabled && CloudBrowserFragment.getResourceList() != null) {
            menus[10].setVisibility(View.VISIBLE); // 初始化时显示菜单
        } else {
            menus[10].setVisibility(View.GONE);
            if (current == R.id.cloudResources) {
                current = R.id.favourite;
            }
        }

        // Every entry gets the click listener, and only the entry matching the chosen id commits
        // its fragment and is marked active.
        for (View m : menus) {
            m.setOnClickListener(this);
            if (m.getId() == current) {
                setContent(m.getId());
                setCurrentMenu(m);
            }
        }

        // 仅本地存储时隐藏网络资源
        if (localStorage) {
            // Hides the computer, note and syncClassroom entries, so in local-only mode no remote
            // page can be opened from the menu.
            menus[7].setVisibility(View.GONE);
            menus[8].setVisibility(View.GONE);
            menus[9].setVisibility(View.GONE);
        } else if (EBookNameResId != 0) {
            TextView ebook = (TextView) menuLayout.findViewById(R.id.ebook);
            ebook.setVisibility(View.VISIBLE);
            ebook.setText(EBookNameResId);
            ebook.setOnClickListener(v -> {
                // The connection is checked at click time, so a click while disconnected does
                // nothing.
                IConnection connection = YK.getConnection();
                if (connection != null && connection.isConnected()) {
                    IExtension extension = connection.getExtension();
                    if (extension != null) {
                        if (EBookContentUrl != null) {
                            extension.openEbook(EBookContentUrl);
                        } else {
                            extension.openEbook();
                        }
                    }
                }
            });
        }
    }

    // 获取当前标签
    private int getCurrentItem() {
        // Falls back to the favourite id when nothing has been saved yet.
        return preferences.getInt(PREFERENCE_KEY_FILE_TYPE, R.id.favourite);
    }

    private void setCurrentMenu(View menu) {
        int id = menu.getId();
        // Uses commit, not apply, so the choice is written synchronously before the menus are
        // re-marked.
        preferences.edit().putInt(PREFERENCE_KEY_FILE_TYPE, id).commit();
        for (View m : menus) {
            m.setActivated(m.getId() == id);
        }
    }

    // ################################################################
    // static methods

    /**
     * 将Uri转为File
     *
     * @param context  ctx
     * @param uri      uri
     * @param callback 回调
     */
    private static void uri2File(Context context, Uri uri, Callback callback) {
        // A progress dialog is built only when the context is an Activity, and its decor view is
        // used to post dialog work onto that view's UI thread; other contexts run without a dialog
        // or toast.
        ProgressDialog dialog = null;
        View anchor = null;
        if (context instanceof Activity) {
            anchor = ((Activity) context).getWindow().getDecorView();
            dialog = new ProgressDialog(context);
            dialog.setMessage("正在读取文件...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        View v = anchor;
        ProgressDialog pd = dialog;
        // Copies the content URI to a local file, calling onStart, then either onSuccess with the
        // local file or onFail with a message.
        new CopyFile(context, uri).setListener(new CopyFile.StateListener() {
            @Override
            public void onStart() {
                if (v != null) {
                    v.post(pd::show);
                }
            }

            @Override
            public void onSuccess(File dest) {
                // The callback runs before the dialog dismissal is posted.
                callback.onResult(dest);
                if (v != null) {
                    v.post(pd::dismiss);
                }
            }

            @Override
            public void onFail(String msg) {
                // On failure the callback is never called; the user only sees a toast, and only
                // when an Activity context was given.
                if (v != null) {
                    v.post(() -> {
                        pd.dismiss();
                        Toast.makeText(v.getContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }

    /**
     * callback接口
     */
    private interface Callback {
        void onResult(File path);
    }

    /**
     * 在远端打开文件
     *
     * @param context context
     * @param uri     文件地址
     */
    public static void openToRemote(Context context, Uri uri) {
        IConnection connection = YK.getConnection();
        // Returns silently when there is no connected connection.
        if (connection == null || !connection.isConnected()) {
            return;
        }

        int type = getUriType(context, uri);
        switch (type) {
            case FILE_TYPE_IMAGE:
                // Content images are compressed to a local file before being opened, while other
                // schemes are passed through unchanged.
                if ("content".equals(uri.getScheme())) {
                    new ImageCompressor(context, uri)
                            .setListener(new ImageCompressor.OnCompressListener() {
                                @Override
                                public void onSuccess(File dest) {
                                    Log.i(TAG, "打开图片->" + dest.getAbsolutePath());
                                    connection.getFilePush().openImage(Uri.fromFile(dest));
                                }
                            })
                            .start();
                } else {
                    connection.getFilePush().openImage(uri);
                }
                break;
            case FILE_TYPE_AUDIO:
                if ("content".equals(uri.getScheme())) {
                    // Content audio is first copied to a local file by uri2File, and the remote
                    // open happens in the callback.
                    uri2File(context, uri, (file) -> {
                        Log.i(TAG, "打开音频->" + file.getAbsolutePath());
                        connection.getFilePush().openAudio(Uri.fromFile(file));
                    });
                } else {
                    connection.getFilePush().openAudio(uri);
                }
                break;
            case FILE_TYPE_VIDEO:
                if ("content".equals(uri.getScheme())) {
                    uri2File(context, uri, (file) -> {
                        Log.i(TAG, "打开视频->" + file.getAbsolutePath());
                        connection.getFilePush().openVideo(Uri.fromFile(file));
                    });
                } else {
                    connection.getFilePush().openVideo(uri);
                }
                break;
            case FILE_TYPE_DOCUMENT:
            // FILE_TYPE_ALL also lands here, so any unrecognised file is opened as a document.
            default:
                if ("content".equals(uri.getScheme())) {
                    uri2File(context, uri, (file) -> {
                        Log.i(TAG, "打开文档->" + file.getAbsolutePath());
                        connection.getFilePush().openDocument(Uri.fromFile(file));
                    });
                } else {
                    connection.getFilePush().openDocument(uri);
                }
                break;
        }
    }

    public static int getUriType(Context context, Uri uri) {
        // Appending a null MIME type to the empty string yields "null", so content URIs with no
        // type are classed as documents.
        String type = "";
        if ("content".equals(uri.getScheme())) {
            ContentResolver resolver = context.getContentResolver();
            type += resolver.getType(uri);
            if (type.startsWith("image")) {
                return FILE_TYPE_IMAGE;
            }
            if (type.startsWith("video")) {
                return FILE_TYPE_VIDEO;
            }
            if (type.startsWith("audio")) {
                return FILE_TYPE_AUDIO;
            }
            return FILE_TYPE_DOCUMENT;
        }
        // For other schemes the suffix of the last path segment is checked against the image,
        // video, audio and document lists in that order.
        String path = uri.getLastPathSegment();
        String suffix = FileUtil.getFileSuffix(path);
        if (FileUtil.contains(FileUtil.SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
            return FILE_TYPE_IMAGE;
        }
        if (FileUtil.contains(FileUtil.SUPPORT_VIDEO_TYPE_ARRAY, suffix)) {
            return FILE_TYPE_VIDEO;
        }
        if (FileUtil.contains(FileUtil.SUPPORT_AUDIO_TYPE_ARRAY, suffix)) {
            return FILE_TYPE_AUDIO;
        }
        if (FileUtil.contains(FileUtil.SUPPORT_DOCUMENT_TYPE_ARRAY, suffix)) {
            return FILE_TYPE_DOCUMENT;
        }
        return FILE_TYPE_ALL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause, so the request is in force only while this page is in
        // the foreground.
        YKController.getInstance().requestGlobalToolsInvisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YKController.getInstance().requestGlobalToolsInvisible(false);
    }

    /**
     * 递进式扫描目录，给每个子目录创建一条空记录
     *
     * @param file 文件或目录，递归操作
     * @param name 文件名
     */
    private static void createEmptyFileRecursive(Context context, File file, String name) {
        // Processes only directories whose names do not start with a dot, and hidden directories
        // are skipped together with everything under them. For example Document/a/b gains
        // .temp.pdf in Document, a and b, each followed by a media-scan broadcast; existing files
        // are left alone.
        if (file.isDirectory() && !file.getName().startsWith(".")) {
            File dest = new File(file, name);
            if (!dest.exists()) {
                try {
                    dest.createNewFile();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest));
                    context.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Plain files passed to the recursive call return immediately, so only subdirectories
            // add entries.
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (File file1 : files) {
                    createEmptyFileRecursive(context, file1, name);
                }
            }
        }
    }

    public static void createDocumentRootDir(Context context, File dir) {
        // Sets the static root used by the myFiles page and getDownloadDirectory, so it must be
        // called before those are used.
        FileViewer.WorkingDirectory = dir;
        File documentDir = new File(dir, "Document");
        if (!documentDir.exists()) {
            // When creating the directory fails, its placeholder files are skipped.
            if (documentDir.mkdirs()) { // 目录创建成功
                createEmptyFileRecursive(context, documentDir, ".temp.pdf");
            }
        } else {
            createEmptyFileRecursive(context, documentDir, ".temp.pdf");
        }

        File downloadDir = new File(dir, "Download");
        if (!downloadDir.exists()) {
            if (downloadDir.mkdirs()) { // 目录创建成功
                createEmptyFileRecursive(context, downloadDir, ".temp.pdf");
            }
        } else {
            createEmptyFileRecursive(context, downloadDir, ".temp.pdf");
        }
    }

    public static void closePage() {
        // Finishes the page if it is still alive, then clears the reference so repeated calls do
        // nothing.
        if (wPage != null) {
            FileViewer page = wPage.get();
            if (page != null) {
                page.finish();
            }
            wPage = null;
        }
    }
}
