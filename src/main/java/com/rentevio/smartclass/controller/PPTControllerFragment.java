/*
 * Shows a remote presentation's slides as a horizontal strip of numbered thumbnails. onResume
 * registers a listener with the connection's IPPTControl and calls it once with the current
 * thumbnails and page; onPause removes it. Each update rebuilds the adapter and scrolls near the
 * current slide. Tapping a thumbnail asks the presentation to show that page. Page numbers on the
 * remote side start at 1 and list positions start at 0.
 */
package com.rentevio.smartclass.controller;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IPPTControl;
import com.rentevio.ik.compat.OnPPTThumbnailsChangedListener;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.BaseFragment;

import java.lang.ref.SoftReference;

public class PPTControllerFragment extends BaseFragment {

    /**
     * Converts the 1-based page number to a list position. Page 1 becomes position 0, and page 0
     * becomes -1, which highlights nothing and skips scrolling.
     */
    private final OnPPTThumbnailsChangedListener pptThumbnailsChangedListener = (thumbnails, pageNo)
            -> showThumbnails(thumbnails, pageNo - 1);

    private RecyclerView gallery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.controller__fragment_ppt_controller, container, false);
        gallery = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        gallery.setLayoutManager(llm);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IConnection conn = YK.getConnection();
        if (conn == null) return;

        IPPTControl ppt = conn.getPPTControl();
        if (ppt != null) {
            ppt.setThumbnailsChangedListener(pptThumbnailsChangedListener);
            // 手动更新一次缩略图
            pptThumbnailsChangedListener.onPPTThumbnailsChanged(ppt.getThumbnails(), ppt.getCurrentPage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        IConnection conn = YK.getConnection();
        if (conn == null) return;

        IPPTControl ppt = conn.getPPTControl();
        if (ppt != null) {
            ppt.setThumbnailsChangedListener(null);
        }
    }

    private void showThumbnails(String[] thumbnails, int selectedPosition) {
        // The old adapter is dropped first, so a null array leaves the strip empty.
        gallery.setAdapter(null);
        if (thumbnails != null) {
            gallery.setAdapter(new ThumbnailAdapter(this, thumbnails, selectedPosition));
            // 定位到当前位置
            if (selectedPosition >= 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int normalWidth = Math.round(256f * dm.density);
                // Treats each item as 256 dp wide to place the current slide near the middle. At
                // density 2.0 an item is 512 px, so a 1920 px screen fits 3, the offset is 1, and
                // the strip scrolls to one item before the selected one.
                int offset = (dm.widthPixels / normalWidth) / 2;
                gallery.scrollToPosition(selectedPosition - offset);
            }
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private static class ThumbnailAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        /**
         * The SoftReference keeps the adapter from holding the fragment strongly; binding skips
         * image loading once the reference has been cleared.
         */
        private SoftReference<PPTControllerFragment> sFragment;
        private String[] thumbnails;
        private int selectedPosition;

        ThumbnailAdapter(PPTControllerFragment fragment, String[] thumbnails, int selectedPosition) {
            this.sFragment = new SoftReference<PPTControllerFragment>(fragment);
            this.thumbnails = thumbnails;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void onClick(View v) {
            IConnection conn = YK.getConnection();
            if (conn == null || !conn.isConnected()) return;
            IPPTControl ppt = conn.getPPTControl();
            if (ppt == null) return;
            // The tag holds the position stored in onBindViewHolder. Nothing happens if the
            // connection is missing or disconnected.
            ppt.showPage((int) v.getTag() + 1);// 页码从1开始
        }

        @Override
        public int getItemCount() {
            return thumbnails.length;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = View.inflate(parent.getContext(), R.layout.controller__ppt_thumbnail_item, null);
            itemView.setOnClickListener(this);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Storing the position in the tag lets the one shared click listener know which
            // thumbnail was tapped.
            holder.itemView.setTag(position);
            // 设置编号
            holder.name.setText(String.valueOf(position + 1));
            // 设置图片
            holder.image.setActivated(selectedPosition == position);
            final PPTControllerFragment fragment = sFragment.get();
            if (fragment != null) {
                // Each thumbnail string is parsed as a URI and passed to onLoadImage along with
                // the default and error drawables.
                YKController.getEvent().onLoadImage(holder.image, Uri.parse(thumbnails[position]),
                        R.drawable.ic_load_image_default, R.drawable.ic_load_image_error, 0);
            }
        }

    }
}
