/*
 * Displays the favorites as a grid and switches between a browse mode, where tapping opens an
 * entry, and a multi-select mode, where taps toggle entries for deletion. The fragment builds the
 * RecyclerView and FavoritesAdapter, receives item clicks back from the adapter, and keeps
 * selectedItems in step with each Item's selected flag. Mode changes go through
 * setMultiSelectMode, which updates the adapter, notifies a hosting activity that implements
 * OnWorkingModeChangedListener, and refreshes the options menu. Opening files and showing context
 * menus are delegated to the activity through OnOpenFileListener and OnInterceptActionListener.
 */
package com.rentevio.smartclass.controller.fm;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.controller.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹Fragment
 */
public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private FavoritesAdapter adapter;
    private ActionBar actionBar;
    /**
     * Holds the same Item objects as the shared list whose selected flag is true; it is passed
     * straight to adapter.remove, which relies on object identity.
     */
    private final List<Favorites.Item> selectedItems = new ArrayList<>();

    /**
     * 获取里面列数
     */
    private int getNumColumns() {
        // Divides the screen width, minus the menu_min_width dimension, by a 144 dp cell. For
        // example, at density 2.0 a cell is 288 px, and with 1080 px width and a 200 px dimension
        // this gives 880 / 288 = 3 columns.
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int cellWidth = Math.round(144f * displayMetrics.density);
        int itemPadding = resources.getDimensionPixelSize(R.dimen.controller__menu_min_width);
        int width = displayMetrics.widthPixels - itemPadding;
        return width / cellWidth;
    }

    public interface OnInterceptActionListener {
        /**
         * Returning true means the activity handled the long press, and the fragment does not
         * enter multi-select mode.
         */
        boolean onShowContextMenu(View v, File file);
    }

    public interface OnOpenFileListener {
        /**
         * 收藏列表中的文件被打开
         *
         * @param uri 要打开文件的引用
         */
        boolean onOpenUri(Uri uri);
    }

    public interface OnWorkingModeChangedListener {
        /**
         * 当切换到多选工作模式
         *
         * @param fragment 当前fragment
         */
        void onSelectMode(FavoritesFragment fragment);

        /**
         * 当切换到浏览工作模式
         *
         * @param fragment 当前fragment
         */
        void onBrowseMode(FavoritesFragment fragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The column count is fixed when the view is created and is not recomputed later.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, getNumColumns());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new FavoritesAdapter(activity, this);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.controller__recyclerview, container, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * Does nothing until onCreateOptionsMenu has found a support ActionBar.
     */
    private void invalidateOptionsMenu() {
        if (actionBar != null) {
            actionBar.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // 收藏夹菜单
        inflater.inflate(R.menu.controller__menu_favorites, menu);
        // 获取ActionBar
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // 设置多选状态
        MenuItem multiSelect = menu.findItem(R.id.action_multi_select);
        if (multiSelect != null) {
            multiSelect.setVisible(!adapter.isEditMode());
        }
        // 设置文件操作状态
        MenuItem action_file_tasks = menu.findItem(R.id.action_file_tasks);
        if (action_file_tasks != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof FileViewer) {
                // File tasks are shown only in browse mode and only when the host FileViewer
                // provides a share implementation; with any other host, the item's visibility is
                // left as it is.
                action_file_tasks.setVisible(!adapter.isEditMode() && ((FileViewer) activity).getShareFileImpl() != null);
            }
        }
        // 设置删除按钮状态
        MenuItem action_clear = menu.findItem(R.id.action_clear);
        if (action_clear != null) {
            // In edit mode the clear action sits directly in the action bar, where it deletes the
            // selection; in browse mode it stays in the overflow menu, where it clears everything.
            if (multiSelect != null && !multiSelect.isVisible()) {
                action_clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                action_clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (R.id.action_clear == itemId) { // 清空或者删除
            new AlertDialog.Builder(getContext())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.controller__toast_clear_favorites)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        // The same confirmation covers both cases: in edit mode only the selected
                        // items are removed, and then the fragment returns to browse mode;
                        // otherwise the whole list is cleared.
                        if (adapter.isEditMode()) { // 删除
                            adapter.remove(selectedItems);
                            setMultiSelectMode(false);
                        } else { // 清空
                            adapter.clear();
                        }
                    })
                    .show();
            return true;
        } else if (R.id.action_multi_select == itemId) { // 多选状态
            setMultiSelectMode(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 切换多选模式
     */
    public void setMultiSelectMode(boolean selected) {
        if (adapter.isEditMode() == selected) return;
        if (selected) {
            adapter.setEditMode(true);
            // 通知Activity状态变化
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onSelectMode(this);
            }
        } else {
            for (Favorites.Item item : selectedItems) {
                item.setSelected(false);
            }
            selectedItems.clear();
            adapter.setEditMode(false);
            // 通知Activity状态变化
            if (getActivity() instanceof OnWorkingModeChangedListener) {
                ((OnWorkingModeChangedListener) getActivity()).onBrowseMode(this);
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid is rebound on resume, so changes made to the shared list from elsewhere appear.
        handleTaskInForeground(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public boolean onBackPressed() {
        if (adapter.isEditMode()) { // 取消编辑状态
            setMultiSelectMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a long press is consumed and does nothing.
        if (adapter.isEditMode()) return true;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof OnInterceptActionListener) {
            String uri = adapter.getItem(position).path;
            // A file-scheme path is turned into a plain filesystem path; any other string is
            // passed to File unchanged.
            if (uri.startsWith("file://")) {
                uri = Uri.parse(uri).getPath();
            }
            if (((OnInterceptActionListener) activity).onShowContextMenu(view, new File(uri))) {
                return true;
            }
        }
        // 清空之前选中的项目
        for (Favorites.Item item : selectedItems) {
            item.setSelected(false);
        }
        selectedItems.clear();
        Favorites.Item item = adapter.getItem(position);
        item.setSelected(true);
        selectedItems.add(item);
        setMultiSelectMode(true);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap toggles the item; the adapter then redraws its checkbox through
        // updateItem.
        if (adapter.isEditMode()) {
            Favorites.Item item = adapter.getItem(position);
            item.setSelected(!item.isSelected());
            if (item.isSelected()) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
        } else {
            String itemUri = String.valueOf(adapter.getItem(position).path);
            Uri uri = Uri.parse(itemUri);
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof OnOpenFileListener) {
                if ("file".equals(uri.getScheme())) { // 本地文件判断是否存在
                    File file = new File(uri.getPath());
                    // A missing local file shows a short Snackbar and is not passed to the
                    // activity.
                    if (!file.exists()) { // 文件不存在
                        View content = getActivity().findViewById(android.R.id.content);
                        if (content != null) {
                            Snackbar.make(content, R.string.controller__toast_file_not_found, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                        Log.d("Favorites", "文件不存在" + itemUri);
                        return;
                    }
                }
                Log.d("Favorites", "打开文件" + itemUri);
                ((OnOpenFileListener) activity).onOpenUri(uri);
            } else {
                // Reached when the host activity does not implement OnOpenFileListener, so the tap
                // opens nothing.
                Log.e("Favorites", "内部错误");
            }
        }
    }
}
