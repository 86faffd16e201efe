/*
 * RecyclerView adapter for the FileView grid. It keeps every entry in data and shows only the
 * entries in result that pass the current name filter. setData, setFilter, clearData and
 * removeItem keep the two lists in step and refresh the grid. Each bound item view carries its
 * position as a tag, which the click handlers use to look up the entry in result and pass it to
 * the FileView. The item layout and holder class come from the FileView, so FileView subclasses
 * can supply their own.
 */
package com.rentevio.smartclass.fss.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.core.R;
import com.rentevio.smartclass.fss.FileInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

final class FileAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Held weakly so the adapter does not keep the view reachable; every use goes through
     * getFileView and tolerates null.
     */
    private WeakReference<FileView> fileViewRef;
    /**
     * The filtered entries actually shown; item count and positions refer to this list, not to
     * data.
     */
    private final List<FileInfo> result;
    private final List<FileInfo> data; // 未过滤的所有数据
    /**
     * The last filter, kept so that setData can reapply it to new entries.
     */
    private String keyword;
    private final int iconSize;

    private FileView getFileView() {
        return this.fileViewRef != null ? this.fileViewRef.get() : null;
    }

    FileAdapter(@NonNull FileView fileView, int iconSize) {
        this.fileViewRef = new WeakReference<>(fileView);
        this.result = new ArrayList<>();
        this.data = new ArrayList<>();
        this.iconSize = iconSize;
    }

    /**
     * Rebuilds result from data. A null or empty key shows everything; otherwise names are matched
     * case-insensitively by substring, so "rep" keeps "Report.pdf".
     */
    void setFilter(final String key) {
        this.keyword = key;
        if (key == null || key.length() <= 0) {
            this.result.clear();
            this.result.addAll(this.data);
        } else {
            this.result.clear();
            for (FileInfo info : this.data) {
                if (info.getName().toLowerCase().contains(key.toLowerCase())) {
                    this.result.add(info);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    void setData(List<FileInfo> data) {
        this.data.clear();
        this.data.addAll(data);
        setFilter(this.keyword);
    }

    void clearData() {
        this.data.clear();
        this.result.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Removes by equals from both lists, but only refreshes when the item was visible.
     */
    void removeItem(FileInfo item) {
        this.data.remove(item);
        if (this.result.remove(item)) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int pos = (int) tag;
            // The bounds check guards against a tag left over from an earlier, longer list.
            if (pos >= 0 && pos < this.result.size()) {
                FileView fileView = getFileView();
                if (fileView != null) {
                    fileView.onItemClick(v, this.result.get(pos));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int pos = (int) tag;
            if (pos >= 0 && pos < this.result.size()) {
                FileView fileView = getFileView();
                if (fileView != null) {
                    fileView.onItemLongClick(v, this.result.get(pos));
                }
                // The long click is consumed for any valid position, even when the FileView is
                // gone.
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return this.result.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder;
        FileView fileView = getFileView();
        View view;
        if (fileView != null) {
            view = View.inflate(parent.getContext(), fileView.getItemLayout(), null);
            try {
                // The holder class needs a constructor taking a View; setAccessible allows a
                // non-public one, and any failure falls back to the base ViewHolder.
                Constructor<? extends ViewHolder> cons = fileView.getViewHolder().getDeclaredConstructor(View.class);
                cons.setAccessible(true);
                holder = cons.newInstance(view);
            } catch (Exception e) {
                e.printStackTrace();
                holder = new ViewHolder(view);
            }
        } else {
            view = View.inflate(parent.getContext(), R.layout.core__file_view_grid_item, null);
            holder = new ViewHolder(view);
        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // A positive icon size, taken from the FileView attributes, overrides the icon size set in
        // the item layout.
        if (this.iconSize > 0) {
            ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
            lp.width = this.iconSize;
            lp.height = this.iconSize;
            holder.icon.setLayoutParams(lp);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileInfo info = this.result.get(position);
        // onClick and onLongClick read this position tag back.
        holder.itemView.setTag(position);
        holder.name.setText(info.getName());
        FileView fileView = getFileView();
        if (fileView != null) {
            fileView.onBindFileIcon(holder.icon, info);
        }
        // Runs after the name and icon are set, so a holder subclass can bind further fields.
        holder.onBind(info);
    }
}
