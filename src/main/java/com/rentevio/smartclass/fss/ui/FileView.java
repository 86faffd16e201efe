/*
 * Browses a remote shared file tree in a grid. When attached, it gets the FileShareEventHander
 * from the remote control, registers a listener and requests the file list. The listener stores
 * the new root and reopens the current directory if it still exists, or the root otherwise.
 * onChangeDirectory passes a directory's children to the FileAdapter. Taps open folders or
 * open/download files, and long taps open a delete, download and details menu. Delete and download
 * run as FileTask subclasses that return to the UI through the view's handler.
 */
package com.rentevio.smartclass.fss.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.R;
import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.fss.OnFileShareListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileView extends FrameLayout {
    private FileAdapter adapter;
    private OnFileActionListener fileActionListener;
    private FileShareEventHander dataSource;
    private GridLayoutManager layoutManager;
    /**
     * 设定网格的宽度，自动优先根据这个宽度计算出列数，如果设定了列数，则优先使用列数
     */
    private int gridItemWidth;
    /**
     * Optional sort order applied in setData; setting it does not resort entries already shown.
     */
    private Comparator<FileInfo> comparator;
    /**
     * 根目录
     */
    private FileInfo rootDir;
    /**
     * 当前打开的目录
     */
    private FileInfo currentDirectory;
    /**
     * 列数
     */
    private int columnCount;

    public FileView(Context context) {
        this(context, null);
    }

    public FileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Defaults come from resources; the gridItemWidth and fileIconSize XML attributes can
        // override them.
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.default_file_icon_size);
        gridItemWidth = context.getResources().getDimensionPixelSize(R.dimen.default_grid_item_width);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FileView, 0, 0);
            gridItemWidth = a.getDimensionPixelSize(R.styleable.FileView_gridItemWidth, gridItemWidth);
            iconSize = a.getDimensionPixelSize(R.styleable.FileView_fileIconSize, iconSize);
            a.recycle();
        }
        inflate(context, R.layout.core__file_view, this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Starts with one column; onLayout sets the real span count once the width is known.
        layoutManager = new GridLayoutManager(getContext(), 1);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new FileAdapter(this, iconSize));
    }

    /**
     * An explicit column count wins. Otherwise it fits as many gridItemWidth cells as possible, at
     * least one: a width of 1080 with 300-wide items gives 3 columns, and width 0 before layout
     * gives 1.
     */
    private int getSpanCount() {
        if (this.columnCount > 0) {
            return this.columnCount;
        }
        return Math.max(1, getWidth() / gridItemWidth);
    }

    /**
     * Zero or a negative value returns to width-based columns.
     */
    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        layoutManager.setSpanCount(getSpanCount());
    }

    /**
     * @return RecyclerView.ViewHolder 的子类
     */
    protected Class<? extends ViewHolder> getViewHolder() {
        return ViewHolder.class;
    }

    protected int getItemLayout() {
        return R.layout.core__file_view_grid_item;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the bounds changed and have a size, so a pass with no size does not
        // reset the grid to one column.
        if (changed && getWidth() > 0 && getHeight() > 0) {
            layoutManager.setSpanCount(getSpanCount());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The file list is requested every time the view is attached.
        onListFiles();
    }

    /**
     * 获取当前页面的返回键，返回上一层目录
     *
     * @return 是否处理
     */
    public boolean onBackPressed() {
        // Returns false at the top of the tree or before any listing, so the caller can handle
        // back itself.
        if (this.currentDirectory != null) {
            FileInfo parent = this.currentDirectory.getParent();
            if (parent != null) {
                onChangeDirectory(parent);
                return true;
            }
        }
        return false;
    }

    protected void onItemClick(View view, FileInfo info) {
        if (info.isDirectory()) {
            onChangeDirectory(info);
        } else {
            // A file with a URL is offered to the listener first; if it is not handled, the file
            // is downloaded and then opened.
            if (info.getUrl() != null && this.fileActionListener != null && this.fileActionListener.onOpenUrl(view.getContext(), info.getUrl(), info.getType())) {
                return;
            }
            downloadFile(info, true);
        }
    }

    protected void onItemLongClick(View view, FileInfo info) {
        onShowMenu(view, info);
    }

    /**
     * Each call registers a new listener on the handler, then requests an asynchronous listing. A
     * handler found earlier is still asked to list even if the remote control is now missing.
     */
    protected void onListFiles() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            this.dataSource = remoteControl.findEventHandler(FileShareEventHander.class);
            this.dataSource.setOnFileShareListener(new OnFileShareListener() {
                @Override
                public void onSharedFilesList(final FileInfo rootDir) {
                    FileView.this.rootDir = rootDir;
                    FileInfo[] fileList = rootDir.getChildren();
                    if (fileList != null && currentDirectory != null) {
                        // The new tree holds new objects, so the current directory is located by
                        // equals. Since onChangeDirectory compares by identity, the match is then
                        // shown with its fresh children.
                        FileInfo dir = findFile(fileList, currentDirectory);
                        if (dir != null) {
                            onChangeDirectory(dir);
                            return;
                        }
                    }
                    // 不是同一个根目录
                    onChangeDirectory(rootDir);
                }
            });
        }
        if (this.dataSource != null) {
            this.dataSource.listFilesAsync();
        }
    }

    protected void onRefreshDirectory() {
        onListFiles();
    }

    public FileInfo getCurrentDirectory() {
        return this.currentDirectory;
    }

    public boolean canBack() {
        // False at the root, even if the root itself has a parent.
        return this.currentDirectory != null && this.currentDirectory != this.rootDir && this.currentDirectory.getParent() != null;
    }

    /**
     * The same object is ignored by identity. Otherwise the children replace the list, or it is
     * cleared when there are none, and the listener is told.
     */
    protected void onChangeDirectory(FileInfo info) {
        if (this.currentDirectory != info) {
            this.currentDirectory = info;
            FileInfo[] fileList = info.getChildren();
            if (fileList != null) {
                // When a comparator is set, setData sorts this list in place, and Arrays.asList
                // writes that order into the array returned by getChildren.
                setData(Arrays.asList(fileList));
            } else {
                clearData();
            }
            if (this.fileActionListener != null) {
                this.fileActionListener.onCurrentDirectoryChanged(info);
            }
        }
    }

    private void openFile(File file) {
        // An open the listener does not handle is only logged.
        if (this.fileActionListener != null && this.fileActionListener.onOpenFile(getContext(), file)) {
            return;
        }
        Log.w(FileView.class.getSimpleName(), "未处理打开文件：" + file.getAbsolutePath());
    }

    /**
     * Details are always offered. Download is hidden for folders, and delete is hidden unless this
     * device owns the entry.
     */
    private void onShowMenu(View view, final FileInfo info) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.core__menu_file_view, popupMenu.getMenu());
        if (info.isDirectory()) { // 文件夹只能删除与查看详情
            popupMenu.getMenu().findItem(R.id.download).setVisible(false);
        }
        if (!isMyFile(info)) { // 不是我的文件，不能删除
            popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (R.id.delete == itemId) {
                    deleteFile(info);
                    return true;
                } else if (R.id.download == itemId) {
                    downloadFile(info, false);
                    return true;
                } else if (R.id.detail == itemId) {
                    showDetail(info);
                    return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Overridable. Folders get the folder icon, files get an icon for their type, and Other gets
     * the default icon.
     */
    protected void onBindFileIcon(ImageView imageView, FileInfo item) {
        if (item.isDirectory()) {
            imageView.setImageResource(R.mipmap.core__file_type_folder);
        } else {
            FileInfo.Type type = item.getType();
            if (type == FileInfo.Type.Image) {
                imageView.setImageResource(R.mipmap.core__file_type_image);
            } else if (type == FileInfo.Type.Video) {
                imageView.setImageResource(R.mipmap.core__file_type_video);
            } else if (type == FileInfo.Type.Audio) {
                imageView.setImageResource(R.mipmap.core__file_type_audio);
            } else if (type == FileInfo.Type.Document) {
                imageView.setImageResource(R.mipmap.core__file_type_document);
            } else {
                imageView.setImageResource(R.mipmap.core__file_type_default);
            }
        }
    }

    public final void setFilterKeywords(String keywords) {
        this.adapter.setFilter(keywords);
    }

    public final void setComparator(Comparator<FileInfo> comparator) {
        this.comparator = comparator;
    }

    /**
     * Sorts the caller's list in place before handing it on, so the list must be modifiable
     * whenever a comparator is set.
     */
    public final void setData(List<FileInfo> data) {
        if (this.comparator != null) {
            Collections.sort(data, this.comparator);
        }
        this.adapter.setData(data);
    }

    public final void clearData() {
        this.adapter.clearData();
    }

    public final void removeItem(FileInfo item) {
        this.adapter.removeItem(item);
    }

    public final void refresh() {
        onRefreshDirectory();
    }

    public void setOnFileActionListener(OnFileActionListener listener) {
        this.fileActionListener = listener;
    }

    private void showDetail(FileInfo info) {
        IRemoteControl rc = Config.getRemoteControl();
        String serverIp = rc != null ? rc.getServerIp() : null;
        // Fills the detail text with the server IP (empty when unknown), the absolute path and the
        // size in bytes.
        String detailInfo = String.format(this.getResources().getString(R.string.core__file_detail_info), serverIp == null ? "" : serverIp, info.getAbsolutePath(), String.valueOf(info.length()));
        (new AlertDialog.Builder(getContext())).setTitle(R.string.core__file_action_detail).setMessage(detailInfo).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void deleteFile(final FileInfo info) {
        // getHandler returns null while the view is not attached, so nothing happens then, or when
        // no data source exists yet.
        final Handler handler = this.getHandler();
        if (dataSource == null || handler == null) {
            return;
        }
        (new FileTask(handler) {
            // This task gets no Context, so deleting shows no progress dialog and its cancel does
            // nothing.
            @Override
            void start() {
                FileView.this.dataSource.removeFile(info, this);
            }

            @Override
            void cancel() {
            }

            @Override
            public void onSuccess(FileShareEventHander source, String filePath) {
                super.onSuccess(source, filePath);
                // After a successful delete, the listing is requested again and the entry is
                // removed from the grid at once on the UI thread.
                FileView.this.dataSource.listFilesAsync();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileView.this.removeItem(info);
                    }
                });
            }
        }).start();
    }

    private void downloadFile(final FileInfo info, final boolean open) {
        final Handler handler = this.getHandler();
        if (dataSource == null || handler == null) {
            return;
        }
        (new FileTask(this.getContext(), handler, R.string.core__file_action_download) {
            // This task has a Context, so it shows a cancellable progress dialog titled with the
            // download label.
            @Override
            void start() {
                FileView.this.dataSource.getFile(info, this);
            }

            @Override
            void cancel() {
                // Cancelling passes this operation's session to the data source.
                FileView.this.dataSource.cancel(this.getSession());
            }

            @Override
            public void onFail(FileShareEventHander source, int errorCode) {
                super.onFail(source, errorCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getContext here is FileTask's weakly held Context, so the toast is
                        // skipped once that Context is gone.
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        Toast.makeText(context, R.string.core__toast_download_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(FileShareEventHander source, final String result) {
                super.onSuccess(source, result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        // result is the local path; a null result becomes the path "null", which
                        // is not a file, so the failure toast is shown.
                        File file = new File(String.valueOf(result));
                        // open is true for taps, which open the file; downloads from the menu only
                        // confirm with a toast.
                        if (file.isFile() && open) {
                            FileView.this.openFile(file);
                        } else if (file.isFile()) {
                            Toast.makeText(context, R.string.core__toast_download_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.core__toast_download_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Depth-first search by equals through the tree; returns the first match or null.
     */
    private static FileInfo findFile(FileInfo[] infos, FileInfo item) {
        FileInfo result = null;
        for (FileInfo fi : infos) {
            if (fi.equals(item)) {
                result = fi;
            } else if (fi.isDirectory() && fi.getChildren() != null) {
                result = findFile(fi.getChildren(), item);
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * True only when a remote control exists and the entry's owner id equals this device's client
     * id.
     */
    static boolean isMyFile(FileInfo info) {
        IRemoteControl rc = Config.getRemoteControl();
        return rc != null && info.getOwnerId() != null && info.getOwnerId().equals(rc.getClientDeviceId());
    }
}
