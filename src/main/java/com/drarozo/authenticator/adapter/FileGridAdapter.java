/*
 * Shows image files in a grid, newest first, with each cell loading its file's path through
 * ImageLoader. Tapping a cell reports that file's path to the registered OnFileClickListener. The
 * list is sorted in place on construction and on every updateFiles call.
 */
package com.drarozo.authenticator.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.data.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Points at the caller's own list, which the sort reorders in place.
     */
    private List<File> files = new ArrayList<File>();
    public OnFileClickListener fileClickListener;

    public interface OnFileClickListener {
        void onFileClick(String path);
    }

    public FileGridAdapter(Context cx, List<File> data) {
        this.context = cx;
        this.files = data;
        sortByModified(data);
    }

    // 按修改时间倒序排列
    private void sortByModified(List<File> files2) {
        Collections.sort(files2, new Comparator<File>() {
            public int compare(File file, File newFile) {
                // Uses the sign of the difference instead of casting the long to int, which could
                // overflow. For example, a file modified at 2000 against one at 1000 gives diff
                // 1000 and returns -1, so the newer file comes first.
                long diff = file.lastModified() - newFile.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }
        });
    }

    public void updateFiles(List<File> location) {
        this.files = location;
        sortByModified(files);
        notifyDataSetChanged();
    }

    @Override
    public File getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Always 1, and every position inflates the same single layout.
        int type = getItemViewType(position);
        FileViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.imagegrid_item_single, null);
            holder = new FileViewHolder();
            holder.imageView = convertView.findViewById(R.id.imagegrid_item_single_iv_default);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        // The default background, a null color filter and a fresh click listener are set on each
        // bind, because the view may be recycled from another position.
        holder.imageView.setBackgroundResource(R.drawable.imagegrid_default);

        ImageLoader imageLoader = ImageLoader.getInstance(3, ImageLoader.TaskOrder.LIFO);
        imageLoader.display(files.get(position).getPath(), holder.imageView);

        holder.imageView.setColorFilter(null);
        holder.imageView.setOnClickListener(new FileClickListener(holder, position));

        return convertView;

    }

    class FileViewHolder {
        ImageView imageView;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * ListView needs every returned view type to be below this count, so type 1 needs a count of
     * at least 2.
     */
    @Override
    public int getViewTypeCount() {
        // Count of different layouts
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // type 1 for single layout
        return 1;
    }

    class FileClickListener implements View.OnClickListener {
        int position;

        FileClickListener(FileViewHolder viewHolder, int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Looks up the path in the current files list at click time, using the position
            // captured at bind time. A listener must be registered before any click.
            fileClickListener.onFileClick(files.get(position).getPath());
        }

    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        this.fileClickListener = listener;
    }

}
