/*
 * Binds a list of TokenInfo entries to imagegrid_dirlist_item rows. Each row shows a header image
 * loaded by ImageLoader from the entry's getSecret value, getPath as the name, getDigits plus a
 * suffix as the count, and a marker shown when isValid is true.
 */
package com.drarozo.authenticator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.data.ImageLoader;
import com.drarozo.authenticator.data.TokenInfo;

import java.util.List;

public class DirAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied; setDirs replaces it and refreshes the list.
     */
    private List<TokenInfo> dirs;

    public DirAdapter(Context cx, List<TokenInfo> data) {
        dirs = data;
        context = cx;
    }

    public void setDirs(List<TokenInfo> dirs) {
        this.dirs = dirs;
        notifyDataSetChanged();
    }

    @Override
    public TokenInfo getItem(int i) {
        return dirs.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a holder is created only along with a new view; otherwise it is
        // read back from the view's tag.
        DirViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.imagegrid_dirlist_item, null);
            holder = new DirViewHolder();
            holder.choosed = convertView.findViewById(R.id.dirlist_item_iv_choosed);
            holder.header = convertView.findViewById(R.id.dirlist_item_iv_header);
            holder.name = convertView.findViewById(R.id.dirlist_item_tv_name);
            holder.count = convertView.findViewById(R.id.dirlist_item_tv_count);
            convertView.setTag(holder);
        } else {
            holder = (DirViewHolder) convertView.getTag();
        }


        // Every holder field is set on each bind, because a recycled view still shows the previous
        // row's image, text and marker.
        ImageLoader imageLoader = ImageLoader.getInstance(3, ImageLoader.TaskOrder.LIFO);
        imageLoader.display(dirs.get(position).getSecret(), holder.header);

        holder.name.setText(dirs.get(position).getPath());
        holder.count.setText(dirs.get(position).getDigits() + "张");

        // INVISIBLE, unlike GONE, keeps the marker's space, so rows line up whether or not it is
        // shown.
        if (dirs.get(position).isValid()) {
            holder.choosed.setVisibility(View.VISIBLE);
        } else {
            holder.choosed.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return dirs.size();
    }

    class DirViewHolder {
        ImageView choosed;
        ImageView header;
        TextView name;
        TextView count;
    }

}
