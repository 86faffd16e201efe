/*
 * Shows the file transfer tasks of the first event handler that implements IShareFile, either as a
 * dialog or as an embedded view. onResume reloads the task list from that handler and starts
 * refreshAction. refreshAction repaints the rows and asks the handler for fresh task data once a
 * second until onPause stops it. Rows show name, size and progress; the status button opens a
 * finished task or cancels a running one, and tapping a row opens its local file.
 */
package com.rentevio.smartclass.controller.basic;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileTaskFragment extends DialogFragment {

    private View emptyHint;
    private DownloadAdapter adapter;
    /**
     * Main-thread handler created in onCreateView; onResume and onPause use it to schedule and
     * stop refreshAction.
     */
    private Handler handler;
    /**
     * Set by reload to the first IShareFile handler found, and kept from earlier if a later lookup
     * finds none.
     */
    private IShareFile shareFileImpl;

    public FileTaskFragment() {
    }

    public static FileTaskFragment newInstance() {
        Bundle args = new Bundle();
        FileTaskFragment fragment = new FileTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.controller__fragment_file_task, container, false);
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // The toolbar is shown only when the fragment runs as a dialog.
        if (getDialog() != null) {
            toolbar.setTitle(R.string.controller__file_tasks);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        emptyHint = root.findViewById(R.id.emptyHint);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        handler = new Handler(Looper.getMainLooper());
        recyclerView.setAdapter(adapter = new DownloadAdapter());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 如果是通过 Activity 显示的，关闭Activity
        Context context = getContext();
        if (context != null && context instanceof FileTaskActivity) {
            ((FileTaskActivity) context).finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
        // Posted at once, so the first repaint and update request happen immediately; onPause
        // removes the callback again.
        handler.post(refreshAction);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshAction);
    }

    /**
     * Returns early without touching the list when there is no adapter, no IShareFile handler, or
     * the fragment is detached.
     */
    final void reload() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            for (EventHandler eh : remoteControl.getEventHandlers()) {
                if (eh instanceof IShareFile) {
                    shareFileImpl = (IShareFile) eh;
                    break;
                }
            }
        }

        if (adapter == null || shareFileImpl == null || !isAdded()) {
            return;
        }

        // Tasks the handler adds after this point appear only at the next reload, which happens on
        // resume; refreshAction repaints but never calls getTasks.
        adapter.setData(shareFileImpl.getTasks());
        if (adapter.getItemCount() > 0) {
            // Visibility is set only when it differs from the wanted state.
            if (emptyHint != null && emptyHint.getVisibility() != View.INVISIBLE) {
                emptyHint.setVisibility(View.INVISIBLE);
            }
        } else {
            if (emptyHint != null && emptyHint.getVisibility() != View.VISIBLE) {
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 每秒钟刷新一次列表
     */
    private final Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            // Repaints only while attached and resumed, but the update request and the next post
            // run regardless, every 1000 ms, until onPause removes the callback.
            if (adapter != null && isAdded() && isResumed()) {
                adapter.notifyDataSetChanged();
            }
            if (shareFileImpl != null) {     // 请求更新任务数据
                shareFileImpl.requestUpdateTasks();
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Static, so it holds no fragment reference and looks up the IShareFile handler itself when a
     * button is pressed.
     */
    private static class DownloadAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        /**
         * Holds the same FileTask objects that getTasks returned, so changes made to them show on
         * the next repaint.
         */
        private List<FileTask> data = new ArrayList<>();

        public void setData(Collection<FileTask> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        FileTask getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        private IShareFile getShareFileImpl() {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                for (EventHandler eh : remoteControl.getEventHandlers()) {
                    if (eh instanceof IShareFile) {
                        return (IShareFile) eh;
                    }
                }
            }
            return null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.controller__item_file_task, null);
            view.setOnClickListener(this);
            ViewHolder holder = new ViewHolder(view);
            // The position comes from the tag set in onBindViewHolder. A task at 100 is opened;
            // otherwise a cancel is requested unless the task is already marked cancelled.
            holder.status.setOnClickListener(v -> {
                IShareFile shareFileImpl = getShareFileImpl();
                if (shareFileImpl != null) {
                    FileTask task = getItem((int) v.getTag());
                    if (task.getProgress() == 100) {     // 打开
                        shareFileImpl.requestOpenTask(task);
                    } else {
                        if (!task.isCancelled()) {  // 取消
                            shareFileImpl.requestCancelTask(task);
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FileTask task = getItem(position);
            holder.itemView.setTag(position);
            holder.name.setText(task.getFileName());
            long fileSize = task.getFileSize();
            int progress = task.getProgress();
            // A negative size shows "--". A positive size below 100% shows transferred over total,
            // with transferred = fileSize / 100 * progress in integer math: 12345 bytes at 40%
            // gives 123 * 40 = 4920 bytes. Size 0 or 100% shows the total alone.
            if (fileSize < 0) {
                holder.info.setText("--");
            } else if (fileSize > 0 && progress != 100) {
                String text = FileUtil.formatFileSize(fileSize / 100 * progress) + " / " + FileUtil.formatFileSize(fileSize);
                holder.info.setText(text);
            } else {
                holder.info.setText(FileUtil.formatFileSize(fileSize));
            }

            holder.progress.setProgress(task.getProgress());

            holder.status.setTag(position);
            // 100% takes precedence over the cancelled flag, so a finished task shows the open
            // action even if cancelled was set.
            if (progress == 100) {
                holder.status.setText(R.string.controller__file_action_open);
                holder.status.setTextColor(Color.WHITE);
                holder.status.setBackgroundResource(R.drawable.controller__bg_file_action_open);
            } else if (task.isCancelled()) {
                holder.status.setText(R.string.controller__task_state_canceled);
                holder.status.setTextColor(Color.BLACK);
                holder.status.setBackgroundResource(R.drawable.controller__bg_file_status);
            } else {
                holder.status.setText(R.string.controller__file_action_cancel);
                holder.status.setTextColor(Color.WHITE);
                holder.status.setBackgroundResource(R.drawable.controller__bg_file_action_cancel);
            }
        }

        @Override
        public void onClick(View v) {
            // Tasks without a local file ignore the row tap.
            FileTask task = getItem((int) v.getTag());
            File file = task.getLocalFile();
            if (file != null) {
                CFileProvider.openFile(v.getContext(), file);
            }
        }
    }

    /**
     * Caches the four views of one task row, looked up once per created holder.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progress;
        TextView name;
        TextView info;
        TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.progress);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            status = itemView.findViewById(R.id.status);
        }
    }
}
