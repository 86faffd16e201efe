/*
 * Lists a directory's contents in a RecyclerView, opening directories on click, stepping back with
 * the back key, and switching between browse and multi-select modes. onCreateView picks its
 * settings from saved state, from fields that already exist, or from fragment arguments, and init
 * builds the adapter and layout manager before the first viewFiles call. viewFiles pushes the
 * previous directory onto directoryHistory and loads the listing through getFiles, either in an
 * AsyncTask or inline. A listing that finishes while the fragment is not resumed is parked in
 * pendingData and applied in onResume. Selection is held both in selectedItems and in each
 * FileInfo's selected flag, and an activity that implements the listener interfaces hears about
 * mode changes, selection changes, opens and long presses.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.controller.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public abstract class AbsBrowserFragment extends Fragment
        implements View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Keys shared by fragment arguments and the saved instance state; onCreateView reads the same
     * set from either bundle.
     */
    public static final String
            EXTRA_STRING_ROOT_PATH = "root_path",                     // 根目录路径
            EXTRA_STRING_INIT_PATH = "init_path",                     // 初始目录路径
            EXTRA_BOOLEAN_MULTI_SELECT_MODE = "multi_select_mode",    // 是否多选模式
            EXTRA_BOOLEAN_ONLY_SELECT_FILE = "only_select_file",      // 只能选择文件
            EXTRA_INTEGER_COLUMNS = "columns";                        // 列表项列数

    /**
     * 获取指定目录下的文件列表，只包含非空目录
     *
     * @param path 指定目录
     */
    protected List<FileInfo> getFiles(String path) {
        // Each entry gets a FileInfo; a directory is kept only if the same filter leaves it a
        // positive child count, while each file is kept.
        final File dir = new File(path);
        final File[] files;
        if (fileFilter != null) {
            files = dir.listFiles(fileFilter);
        } else {
            files = dir.listFiles();
        }
        // listFiles gives null for a path that is not a readable directory; that case and an empty
        // directory both return a fresh empty list, never null.
        if (files != null && files.length != 0) {
            final List<FileInfo> list = new ArrayList<>();
            for (File file : files) {
                final FileInfo info = new FileInfo(Uri.fromFile(file), file.isDirectory());
                info.size = file.length();
                // Restores the flag for entries already in selectedItems so a selection survives
                // re-listing; the match relies on FileInfo's equality.
                info.setSelected(selectedItems.contains(info));
                if (info.isDirectory()) {
                    final File[] children;
                    if (fileFilter != null) {
                        children = file.listFiles(fileFilter);
                    } else {
                        children = file.listFiles();
                    }
                    if (children != null) {
                        // count is assigned only when the child listing succeeds.
                        info.count = children.length;
                    }
                    if (info.count > 0) {
                        list.add(info);
                    }
                } else {
                    info.count = 1;
                    info.dateModified = file.lastModified();
                    list.add(info);
                }
            }
            // Order comes from FileInfo.FileComparator, not from listFiles.
            Collections.sort(list, new FileInfo.FileComparator());
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * Default hooks: async loading on, favorites off, no filter, and 0 columns, which init treats
     * as list mode because grid mode needs numColumns > 0.
     */
    protected boolean enableAsyncLoad() {
        return true;
    }

    protected boolean enableFavorites() {
        return false;
    }

    protected FileFilter createFileFilter(String path) {
        return null;
    }

    protected int getNumColumns() {
        return 0;
    }


    // 文件视图和适配器
    private FileViewAdapter adapter;
    private RecyclerView filesView;
    private ProgressBar progressBar;

    private String currentDirectory;    // 当前正在浏览的目录
    /**
     * Directories visited before the current one; index 0 is the root as read by getRootPath.
     */
    private Stack<String> directoryHistory;  // 目录浏览历史
    private boolean isMultiSelect;   // 是否多选模式
    private int numColumns;
    private List<FileInfo> selectedItems; // 已经选中的文件
    private FileFilter fileFilter;
    /**
     * Set in onPreExecute and cleared in onPostExecute; while true, viewFiles drops requests and
     * back presses are swallowed.
     */
    private boolean isLoading;  // 当前是否正在加载
    /**
     * A finished listing held while the fragment was not resumed; onResume applies it and
     * onDestroyView drops it.
     */
    private List<FileInfo> pendingData;

    /**
     * Collections are created here, not in onCreateView, so selection and history outlive a
     * recreated view.
     */
    public AbsBrowserFragment() {
        selectedItems = new ArrayList<>();
        directoryHistory = new Stack<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Context context = getActivity();
        final LinearLayoutManager layoutMgr = new LinearLayoutManager(context);
        layoutMgr.setOrientation(RecyclerView.VERTICAL);

        final FrameLayout rootView = new FrameLayout(getActivity());

        filesView = (RecyclerView) inflater.inflate(R.layout.controller__recyclerview, container, false);
        filesView.setLayoutManager(layoutMgr);
        // 处理物理按键
        filesView.setOnKeyListener(this);
        filesView.setFocusable(true);
        filesView.setFocusableInTouchMode(true);
        filesView.requestFocus();

        // 初始化
        if (savedInstanceState != null) {
            final String rootPath = savedInstanceState.getString(EXTRA_STRING_ROOT_PATH);
            final String currentPath = savedInstanceState.getString(EXTRA_STRING_INIT_PATH);
            final boolean multiSelect = savedInstanceState.getBoolean(EXTRA_BOOLEAN_MULTI_SELECT_MODE, false);
            final boolean onlySelectFile = savedInstanceState.getBoolean(EXTRA_BOOLEAN_ONLY_SELECT_FILE, false);
            final int numColumns = savedInstanceState.getInt(EXTRA_INTEGER_COLUMNS, getNumColumns());
            init(context, rootPath, currentPath, multiSelect, onlySelectFile, numColumns);
        } else if (currentDirectory != null && adapter != null) {
            if (adapter.isGridMode()) {
                final GridLayoutManager gridMgr = new GridLayoutManager(context, numColumns);
                gridMgr.setOrientation(RecyclerView.VERTICAL);
                filesView.setLayoutManager(gridMgr);
            }
            filesView.setAdapter(adapter);
            viewFiles(currentDirectory);
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                final String rootPath = args.getString(EXTRA_STRING_ROOT_PATH);
                final String currentPath = args.getString(EXTRA_STRING_INIT_PATH);
                final boolean multiSelect = args.getBoolean(EXTRA_BOOLEAN_MULTI_SELECT_MODE, false);
                final boolean onlySelectFile = args.getBoolean(EXTRA_BOOLEAN_ONLY_SELECT_FILE, false);
                final int numColumns = args.getInt(EXTRA_INTEGER_COLUMNS, getNumColumns());
                init(context, rootPath, currentPath, multiSelect, onlySelectFile, numColumns);
            } else {
                init(context, null, null, false, false, getNumColumns());
            }
        }


        // The list fills the frame and the progress bar sits centred above it, hidden until a load
        // starts.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        rootView.addView(filesView, layoutParams);
        progressBar = new ProgressBar(this.getActivity());
        progressBar.setVisibility(View.INVISIBLE);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        rootView.addView(progressBar, layoutParams);
        return rootView;
    }

    private void init(Context context, String rootPath, String currentPath, boolean multiSelect, boolean onlySelectFile, final int numColumns) {
        // An empty or null root falls back to the filesystem root.
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = File.separator;
        }
        // The filter is built from the root path and held in fileFilter, which getFiles reads for
        // every listing, including background ones.
        fileFilter = createFileFilter(rootPath);
        adapter = new FileViewAdapter(context, this, enableFavorites(), numColumns > 0);
        adapter.setOnlySelectFile(onlySelectFile);

        isMultiSelect = multiSelect;
        this.numColumns = numColumns;

        // The adapter and any listening activity are told the starting mode; unlike
        // setMultiSelectMode, this runs even before a directory is shown.
        if (multiSelect) {
            adapter.setMultiSelect(true);
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onSelectMode(this);
            }
        } else {
            adapter.setMultiSelect(false);
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onBrowseMode(this);
            }
        }

        final RecyclerView.LayoutManager layoutMgr;
        if (adapter.isGridMode()) {
            layoutMgr = new GridLayoutManager(getContext(), this.numColumns);
            ((GridLayoutManager) layoutMgr).setOrientation(RecyclerView.VERTICAL);
        } else {
            layoutMgr = new LinearLayoutManager(getContext());
            ((LinearLayoutManager) layoutMgr).setOrientation(RecyclerView.VERTICAL);
        }

        filesView.setLayoutManager(layoutMgr);
        filesView.setAdapter(adapter);
        // 浏览文件
        if (TextUtils.isEmpty(currentPath) || currentPath.equals(rootPath)) {
            viewFiles(rootPath);
        } else {
            final File file = new File(currentPath);
            if (file.exists() && file.isDirectory()) {
                directoryHistory.push(rootPath);
                viewFiles(currentPath);
            } else {
                viewFiles(rootPath);
            }
        }
        // No effect until onCreateOptionsMenu has stored the action bar.
        invalidateOptionsMenu();
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Collects the URIs of adapter items whose suffix is in FileUtil.SUPPORT_IMAGE_TYPE_ARRAY;
     * returns null rather than an empty array when there is no adapter or no match.
     */
    public Uri[] getRelatedImages() {
        if (adapter != null) {
            final int count = adapter.getItemCount();
            if (count > 0) {
                final List<Uri> images = new ArrayList<>();
                for (int i = 0; i < count; ++i) {
                    final FileInfo item = adapter.getItem(i);
                    final String ext = FileUtil.getFileSuffix(item.getName());
                    if (FileUtil.contains(FileUtil.SUPPORT_IMAGE_TYPE_ARRAY, ext)) {
                        images.add(item.getUri());
                    }
                }
                if (images.size() > 0) {
                    final Uri[] uris = new Uri[images.size()];
                    images.toArray(uris);
                    return uris;
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the history is empty, the current directory is the root; if that is null too, init
        // falls back to the filesystem root.
        outState.putString(EXTRA_STRING_ROOT_PATH, directoryHistory.isEmpty() ? getCurrentDirectory() : getRootPath());
        // Restoring pushes only the root beneath this path, so intermediate history is lost across
        // recreation.
        outState.putString(EXTRA_STRING_INIT_PATH, getCurrentDirectory());
        outState.putBoolean(EXTRA_BOOLEAN_MULTI_SELECT_MODE, isMultiSelectMode());
        outState.putBoolean(EXTRA_BOOLEAN_ONLY_SELECT_FILE, isOnlySelectFile());
        outState.putInt(EXTRA_INTEGER_COLUMNS, numColumns);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private ActionBar actionBar;

    private void invalidateOptionsMenu() {
        if (actionBar != null) {
            actionBar.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.controller__menu_file_browser, menu);
        if (getActivity() instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_multi_select);
        if (menuItem != null) {
            // Multi-select is offered only in browse mode, on API Q or lower, and when
            // FileViewer.MultiSelectEnabled is set.
            menuItem.setVisible(!isMultiSelectMode() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && FileViewer.MultiSelectEnabled);
        }

        menuItem = menu.findItem(R.id.action_refresh);
        if (menuItem != null) {
            menuItem.setVisible(!isMultiSelectMode());
            // When the multi-select item can never show, refresh is pinned to the action bar.
            if (!FileViewer.MultiSelectEnabled || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            reload();
            return true;
        } else if (itemId == R.id.action_multi_select) {
            setMultiSelectMode(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Async callbacks touch the progress bar only while resumed, so its state is resynced here
        // from isLoading.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        if (pendingData != null) {
            adapter.setData(pendingData);
            pendingData = null;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (isMultiSelect) {
                setMultiSelectMode(false);  // 多选模式，退出多选模式
                return true;
            } else if (!directoryHistory.isEmpty()) {   // 浏览模式，进入上级目录
                // Ignored while loading because viewFiles would drop the request after history had
                // already been popped.
                if (isLoading) {
                    return true;
                }
                // The target is popped, then the entry below it is popped and set as current,
                // because viewFiles pushes the current directory back. With history [/, /a] and
                // current /a/b, the result is history [/] and current /a.
                final String currentPath = directoryHistory.pop();
                if (directoryHistory.isEmpty()) {
                    setCurrentDirectory(null);
                } else {
                    final String previousPath = directoryHistory.pop();
                    setCurrentDirectory(previousPath);
                }
                viewFiles(currentPath);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final FileInfo file = adapter.getItem(i);
        if (isMultiSelect) {
            // In multi-select, directories are ignored when only files may be chosen.
            if (file.isDirectory() && adapter.isOnlySelectFile()) {
                return;
            }
            file.setSelected(!file.isSelected());
            if (file.isSelected()) {
                selectedItems.add(file);
            } else {
                selectedItems.remove(file);
            }
            notifySelectedItemChanged();
            // Only the clicked view is redrawn, not the whole list.
            adapter.updateItem(view);
        } else {
            if (file.isDirectory()) {
                viewFiles(file.getUri().getPath());
            } else {
                notifyOpenUri(view.getContext(), file.getUri());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        final FileInfo file = adapter.getItem(i);
        final FragmentActivity activity = getActivity();

        // The activity may take over a long press by showing its own menu and returning true.
        if (activity != null && activity instanceof OnInterceptActionListener) {
            if (((OnInterceptActionListener) activity).onShowContextMenu(view, file)) {
                return true;
            }
        }
        if (file.isDirectory() && adapter.isOnlySelectFile()) {
            return false;
        }
        // A long press in browse mode starts multi-select with just the pressed item selected; in
        // multi-select mode it is not consumed.
        if (isMultiSelectMode()) {
            return false;
        } else {
            clearSelectedItems();
            setMultiSelectMode(true);
            file.setSelected(true);
            selectedItems.add(file);
            notifySelectedItemChanged();
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is gone, so a parked listing is dropped.
        pendingData = null;
    }

    /**
     * 获取指定位置的文件信息
     */
    protected final FileInfo getItem(int position) {
        // Out-of-range positions or a missing adapter yield null instead of throwing.
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            return adapter.getItem(position);
        } else {
            return null;
        }
    }

    //region "内部监听器"
    public interface OnSelectedItemChangedListener {
        void onSelectedItemChanged(AbsBrowserFragment fragment);
    }

    private void notifySelectedItemChanged() {
        final FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof OnSelectedItemChangedListener) {
            ((OnSelectedItemChangedListener) activity).onSelectedItemChanged(this);
        }
    }

    public interface OnWorkingModeChangedListener {
        void onBrowseMode(AbsBrowserFragment fragment);

        void onSelectMode(AbsBrowserFragment fragment);
    }

    public interface OnInterceptActionListener {
        /**
         * 打开一个Uri
         *
         * @param uri uri地址
         * @return 如果你已经处理了uri，那么请返回true，否则请返回false
         */
        boolean onOpenUri(Uri uri);

        /**
         * 显示上下文菜单
         *
         * @param view view
         * @param file file
         * @return 如果你显示了上下文菜单，那么请返回true，否则请返回false
         */
        boolean onShowContextMenu(View view, FileInfo file);
    }

    /**
     * The activity gets first chance; FileUtil.openUri runs only when no listener claims the URI.
     */
    private void notifyOpenUri(Context context, Uri uri) {
        final FragmentActivity activity = getActivity();
        // 监听器可自行处理打开事件，listener返回true表示已经处理了打开事件
        if (activity != null && activity instanceof OnInterceptActionListener) {
            if (((OnInterceptActionListener) activity).onOpenUri(uri)) {
                return;
            }
        }
        FileUtil.openUri(context, uri);
    }
    //endregion

    /**
     * 获取根目录
     */
    private String getRootPath() {
        // Null while the current directory is the root, because the history is then empty.
        return directoryHistory.empty() ? null : directoryHistory.get(0);
    }

    private void setCurrentDirectory(final String path) {
        this.currentDirectory = path;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * 浏览指定目录下的文件
     *
     * @param path 指定目录
     */
    protected void viewFiles(String path) {
        // A request made during a load is dropped without touching history or currentDirectory.
        if (isLoading) {
            return;
        }
        final String previousDir = getCurrentDirectory();
        // Only a change of directory is pushed, so listing the same path again leaves history as
        // it is.
        if (previousDir != null && !previousDir.equals(path)) {
            directoryHistory.push(previousDir);
        }
        setCurrentDirectory(path);

        if (enableAsyncLoad()) {
            // Old entries are cleared at once, so the list is empty until the background result
            // arrives.
            adapter.clear();
            new AsyncTask<String, Void, List<FileInfo>>() {
                @Override
                protected void onPreExecute() {
                    isLoading = true;
                    if (isResumed()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected List<FileInfo> doInBackground(String... params) {
                    // getFiles runs off the main thread here, so overrides must not touch views.
                    return getFiles(params[0]);
                }

                @Override
                protected void onPostExecute(List<FileInfo> files) {
                    isLoading = false;
                    // When the fragment is paused, the result is stashed for onResume instead of
                    // being applied to the adapter.
                    if (files != null) {
                        if (isResumed()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            adapter.setData(files);
                            pendingData = null;
                        } else {
                            pendingData = files;
                        }
                    }
                }
            }.execute(path);
        } else {
            // Without async loading, the listing runs on the calling thread and is applied
            // directly.
            final List<FileInfo> files = getFiles(path);
            if (files != null) {
                adapter.setData(files);
                pendingData = null;
            }
        }
    }

    /**
     * 设置多选模式
     */
    public void setMultiSelectMode(boolean value) {
        // No-op until a directory has been shown, or when already in the requested mode.
        if (getCurrentDirectory() == null || isMultiSelect == value) {
            return;
        }

        if (value) {
            isMultiSelect = true;
            adapter.setMultiSelect(true);
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onSelectMode(this);
            }
        } else {
            isMultiSelect = false;
            // Leaving multi-select always discards the selection.
            clearSelectedItems();
            adapter.setMultiSelect(false);
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onBrowseMode(this);
            }
        }
        invalidateOptionsMenu();
    }

    private boolean isOnlySelectFile() {
        return adapter.isOnlySelectFile();
    }

    /**
     * 是否多选模式
     */
    public boolean isMultiSelectMode() {
        return isMultiSelect;
    }

    /**
     * 切换浏览的目录
     *
     * @param path 目录
     */
    public void changeDirectory(String path) {
        changeDirectory(path, false);
    }

    public void changeDirectory(String path, boolean clearHistory) {
        final String previousDir = getCurrentDirectory();
        // Ignored when the path is already current; the filter is rebuilt for the new path before
        // listing.
        if (previousDir == null || !previousDir.equals(path)) {
            fileFilter = createFileFilter(path);
            viewFiles(path);
            clearSelectedItems();
            if (clearHistory) {
                // Runs after viewFiles has pushed the previous directory, so that entry is cleared
                // too and the new path becomes the top of back navigation.
                directoryHistory.clear();
            }
        }
    }

    public void reload() {
        final String currentDir = getCurrentDirectory();
        // Reuses viewFiles with the same path, so history does not grow; ignored before any
        // directory is shown.
        if (currentDir != null) {
            viewFiles(currentDir);
        }
    }

    public void clearSelectedItems() {
        // Flags are reset on the objects themselves so adapter items that share them redraw
        // unselected.
        for (FileInfo selectedItem : selectedItems) {
            selectedItem.setSelected(false);
        }
        selectedItems.clear();
        notifySelectedItemChanged();
        adapter.notifyDataSetChanged();
    }

    public ArrayList<XFile> getSelectedItems() {
        // Copies URI, directory flag, size and count into new XFile objects; dateModified is not
        // carried over.
        final ArrayList<XFile> files = new ArrayList<>(selectedItems.size());
        for (FileInfo file : selectedItems) {
            XFile file2 = new XFile(file.getUri(), file.isDirectory());
            file2.size = file.size;
            file2.count = file.count;
            files.add(file2);
        }
        return files;
    }
}
