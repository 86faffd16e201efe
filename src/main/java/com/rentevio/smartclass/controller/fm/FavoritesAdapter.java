/*
 * Shows the shared favorites list as grid cells, each with a name, an icon or thumbnail, and a
 * checkbox that appears only in edit mode. The adapter reads the live list from the Favorites
 * singleton, so remove and clear go through Favorites and then refresh the whole grid. Clicks and
 * long clicks on a cell are forwarded to FavoritesFragment using the position stored in the cell's
 * tag during binding. The fragment is held through a SoftReference, and events are dropped once
 * that reference has been cleared.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.controller.YKController;

import java.lang.ref.SoftReference;
import java.util.List;

final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The same list object that Favorites owns, so getItemCount and getItem always see its current
     * contents.
     */
    private final List<Favorites.Item> data;
    private final Favorites favorites;
    private boolean editMode;
    private final SoftReference<FavoritesFragment> sFragment;

    FavoritesAdapter(Context context, FavoritesFragment fragment) {
        sFragment = new SoftReference<>(fragment);
        favorites = Favorites.getInstance(context);
        data = favorites.getData();
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        // The grid is rebound only when the mode actually changes, so each cell can show or hide
        // its checkbox.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    public void remove(List<Favorites.Item> items) {
        // The items must be the instances from this list, because Favorites removes by identity.
        favorites.remove(items);
        notifyDataSetChanged();
    }

    public void clear() {
        favorites.clear();
        notifyDataSetChanged();
    }

    public Favorites.Item getItem(int position) {
        return data.get(position);
    }

    @Override
    public void onClick(View v) {
        FavoritesFragment fragment = sFragment.get();
        if (fragment != null) {
            // The tag holds the adapter position set in onBindViewHolder.
            int position = (int) v.getTag();
            fragment.onItemClick(null, v, position, getItemId(position));
            // 更新item选中状态
            updateItem(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        FavoritesFragment fragment = sFragment.get();
        if (fragment != null) {
            int index = (int) v.getTag();
            fragment.onItemLongClick(null, v, index, getItemId(index));
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private void updateItem(View view) {
        // Rechecks the tapped cell after the fragment has toggled the item's selected flag, so the
        // checkbox reflects the new state without rebinding the grid.
        Favorites.Item item = getItem((int) view.getTag());
        // 更新复选框状态
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        if (editMode) {
            checkBox.setChecked(item.isSelected());
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single listener instance, the adapter itself, serves every cell, which tells the cells
        // apart by their tag.
        View view = View.inflate(parent.getContext(), R.layout.controller__favorite_item, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Favorites.Item item = data.get(position);
        // Storing the position here is what lets onClick, onLongClick and updateItem find the item
        // for a cell.
        holder.itemView.setTag(position);
        holder.text.setText(item.name);
        if (editMode) {
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        FavoritesFragment fragment = sFragment.get();
        // Without a live fragment, the cell keeps its text and checkbox, but the image load is
        // skipped.
        if (fragment == null) return;
        // The icon is chosen from the path's suffix. Image and video types load the item itself as
        // a cropped thumbnail, passing dateModified along with it; every other type shows its type
        // icon stretched to fill, with 0 in that place.
        final int mimeTypeIcon = FileUtil.getMIMETypeIcon(FileUtil.getFileSuffix(item.path));
        if (R.mipmap.core__file_type_image == mimeTypeIcon
                || R.mipmap.core__file_type_video == mimeTypeIcon
                || R.mipmap.core__file_type_mp4 == mimeTypeIcon) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            YKController.getEvent().onLoadImage(holder.image, Uri.parse(item.path), mimeTypeIcon, mimeTypeIcon, item.dateModified);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            YKController.getEvent().onLoadImage(holder.image, Util.resourceIdToUri(holder.image.getContext(), mimeTypeIcon), mimeTypeIcon, mimeTypeIcon, 0);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        CheckBox checkBox;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            checkBox = itemView.findViewById(R.id.checkbox);
            // The checkbox cannot take clicks or focus, so taps fall through to the cell view,
            // whose listener toggles the selection.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
        }
    }
}
