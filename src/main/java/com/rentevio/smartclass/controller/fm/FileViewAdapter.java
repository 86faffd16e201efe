/*
 * Binds a list of FileInfo entries to RecyclerView rows in either a list or a grid layout, showing
 * each entry's name, its icon or thumbnail, its size or child count, a selection checkbox and a
 * favourites control. The adapter is the click and long-click listener for every row and for each
 * row's favourite view. onBindViewHolder stores the row position in the view tags, and the
 * listeners read it back to find the item. Row taps are forwarded to the hosting fragment when it
 * implements AdapterView's item listeners. Favourite taps toggle a file in the shared Favorites
 * store, or hand a directory to the Context when it implements OnActionListener.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.controller.YKController;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

final class FileViewAdapter extends RecyclerView.Adapter<FileViewAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Implemented by the hosting Context, which onClick detects with instanceof, to receive a
     * directory whose favourite control was tapped.
     */
    interface OnActionListener {
        void onAddDirectoryToFavourites(FileInfo directory);
    }

    /**
     * Format strings used only by formatFileSize; EMPTY is its result for a size of zero or less.
     */
    private static final String B_FORMAT = "%d B";
    private static final String KB_FORMAT = "%.1f KB";
    private static final String MB_FORMAT = "%.2f MB";
    private static final String EMPTY = "0 B";

    /**
     * The adapter's own backing list: setData copies the caller's entries into it, so later
     * changes to the caller's list do not alter the rows.
     */
    private final List<FileInfo> items = new ArrayList<>();
    /**
     * Shared favourites store from Favorites.getInstance; rows query it with contains, and onClick
     * updates it with add and remove.
     */
    private final Favorites myFavorites;
    /**
     * Held softly so the adapter does not keep the fragment reachable; once get() returns null,
     * clicks are not forwarded and icons are not loaded.
     */
    private final SoftReference<Fragment> sFragment;
    /**
     * Only matters in multi-select mode, where a true value hides the checkbox on directories.
     */
    private boolean onlySelectFile;
    private boolean multiSelect;
    private boolean favoritesEnabled;
    /**
     * Fixed at construction; onCreateViewHolder reads it to pick the grid or list row layout.
     */
    private boolean gridMode;

    FileViewAdapter(Context context, Fragment fragment, boolean favoritesEnabled, boolean gridMode) {
        this.sFragment = new SoftReference<>(fragment);
        this.favoritesEnabled = favoritesEnabled;
        this.gridMode = gridMode;
        this.myFavorites = Favorites.getInstance(context);
    }

    boolean isGridMode() {
        return gridMode;
    }

    void setOnlySelectFile(boolean only) {
        onlySelectFile = only;
    }

    boolean isOnlySelectFile() {
        return onlySelectFile;
    }

    /**
     * Every bound row must be redrawn because checkbox and favourite visibility both depend on
     * this mode.
     */
    void setMultiSelect(boolean enabled) {
        multiSelect = enabled;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setData(List<FileInfo> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public FileInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Refreshes the checkbox and favourite state of an already bound row without a full rebind;
     * the view must be a row itemView whose tag holds the Integer position set in
     * onBindViewHolder, or the cast fails.
     */
    void updateItem(View view) {
        int position = (int) view.getTag();
        FileInfo fileInfo = items.get(position);
        // 勾选框
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        if (multiSelect) {
            checkBox.setChecked(fileInfo.isSelected());
            // 仅选择文件时，文件夹不显示选择框
            checkBox.setVisibility(!onlySelectFile || !fileInfo.isDirectory() ? View.VISIBLE : View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // 收藏夹
        View favouriteView = view.findViewById(R.id.favourite);
        updateFavouriteView(favouriteView, fileInfo);
    }

    /**
     * Three outcomes: a non-ftp file, with favourites enabled and outside multi-select, gets a
     * visible toggle whose activated state and text follow favourites membership; an ftp directory
     * outside multi-select gets the "add all" label when the view is a TextView; every other case
     * hides the view.
     */
    private void updateFavouriteView(View view, FileInfo fileInfo) {
        if (favoritesEnabled && !multiSelect && !fileInfo.isDirectory()) {
            if (fileInfo.getUri().getScheme().equals("ftp")) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                // onClick reads this activated flag back to decide whether a tap adds or removes
                // the file.
                view.setActivated(myFavorites.contains(fileInfo));
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    if (tv.isActivated()) {
                        tv.setText(R.string.controller__favorites_state_2);
                    } else {
                        tv.setText(R.string.controller__favorites_state_1);
                    }
                }
            }
        } else {
            // 文件夹，添加到收藏夹
            if (!multiSelect && fileInfo.isDirectory() && fileInfo.getUri().getScheme().equals("ftp") && view instanceof TextView) {
                view.setVisibility(View.VISIBLE);
                view.setActivated(false);
                ((TextView) view).setText(R.string.controller__action_add_all);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The favourite view carries the same tag as its row, so both kinds of tap resolve to the
        // same item.
        int position = (int) view.getTag();
        // 位置可能已超出当前数据范围
        if (position >= items.size()) {
            return;
        }
        if (view.getId() == R.id.favourite) {
            FileInfo fileInfo = items.get(position);
            // 文件夹，添加到收藏夹
            if (fileInfo.isDirectory()) {
                Context context = view.getContext();
                if (context instanceof OnActionListener) {
                    ((OnActionListener) context).onAddDirectoryToFavourites(fileInfo);
                }
            }
            // 文件，根据当前收藏状态进行关注
            else {
                // The toggle direction comes from the view's activated state, and
                // updateFavouriteView then re-reads myFavorites.contains to set the final state
                // and label.
                if (view.isActivated()) {
                    view.setActivated(false);
                    myFavorites.remove(fileInfo);
                } else {
                    view.setActivated(true);
                    myFavorites.add(fileInfo);
                }
                updateFavouriteView(view, fileInfo);
            }
        } else {
            Fragment fragment = sFragment.get();
            if (fragment instanceof AdapterView.OnItemClickListener) {
                ((AdapterView.OnItemClickListener) fragment).onItemClick(null, view, position, getItemId(position));
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        // 位置可能已超出当前数据范围
        if (position >= items.size()) {
            // Returning true consumes the long press even when it is ignored, so no ordinary click
            // follows it.
            return true;
        }
        Fragment fragment = sFragment.get();
        if (fragment instanceof AdapterView.OnItemLongClickListener) {
            ((AdapterView.OnItemLongClickListener) fragment).onItemLongClick(null, view, position, getItemId(position));
        }
        return true;
    }

    @Override
    public FileViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = View.inflate(parent.getContext(), isGridMode() ? R.layout.controller__file_info_item2 : R.layout.controller__file_info_item, null);
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);
        FileViewAdapter.ViewHolder holder = new ViewHolder(convertView);
        // The favourite view gets its own listener, so its taps reach onClick with the favourite
        // id instead of taking the row path.
        holder.favourite.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(FileViewAdapter.ViewHolder holder, int position) {
        FileInfo item = items.get(position);
        // The position is written to both tags on every bind, because recycled holders move
        // between positions.
        holder.itemView.setTag(position);
        holder.favourite.setTag(holder.itemView.getTag());
        holder.name.setText(item.getName());
        // Icons are loaded only while the fragment is still reachable through the soft reference.
        if (sFragment.get() != null) {
            int defaultIcon = FileUtil.getMIMETypeIcon(item);
            // Images, videos and mp4 files load their own thumbnail, cropped and passed
            // dateModified; all other types load their type icon resource stretched, with 0 in
            // place of the date.
            if (R.mipmap.core__file_type_image == defaultIcon || R.mipmap.core__file_type_video == defaultIcon || R.mipmap.core__file_type_mp4 == defaultIcon) {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                YKController.getEvent().onLoadImage(holder.image, item.getThumbnail(), defaultIcon, defaultIcon, item.dateModified);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                YKController.getEvent().onLoadImage(holder.image, Util.resourceIdToUri(holder.image.getContext(), defaultIcon), defaultIcon, defaultIcon, 0);
            }
        }
        // 显示文件大小或文件数量
        if (item.isDirectory()) {
            // A directory shows its child count, and is left blank when the count is 0 or less.
            holder.info.setText(item.count > 0 ? String.valueOf(item.count) : "");
        } else {
            holder.info.setText(formatFileSize(item.size));
        }
        // 勾选框
        if (multiSelect) {
            holder.checkBox.setChecked(item.isSelected());
            // 仅选择文件时，文件夹不显示选择框
            holder.checkBox.setVisibility(!onlySelectFile || !item.isDirectory() ? View.VISIBLE : View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // 收藏夹
        updateFavouriteView(holder.favourite, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The thresholds are strict, so 1024 gives "1024 B", 2048 gives "2.0 KB", and 1048676 (1 MiB +
     * 100) still gives "1024.1 KB"; 3145728 gives "3.00 MB". String.format uses the default
     * locale, so the decimal separator can vary.
     */
    private static String formatFileSize(long fileSize) {
        if (fileSize > 1024 * 1024 + 100) {
            return String.format(MB_FORMAT, fileSize / 1024f / 1024f);
        } else if (fileSize > 1024) {
            return String.format(KB_FORMAT, fileSize / 1024f);
        } else if (fileSize > 0) {
            return String.format(B_FORMAT, (int) fileSize);
        }
        return EMPTY;
    }

    /**
     * Caches the row's child views; the checkbox is made neither clickable nor focusable, so taps
     * on it go to the row, whose listener owns selection.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView name;
        private TextView info;
        private CheckBox checkBox;
        private View favourite;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            checkBox = itemView.findViewById(R.id.checkbox);
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            favourite = itemView.findViewById(R.id.favourite);
        }
    }
}
