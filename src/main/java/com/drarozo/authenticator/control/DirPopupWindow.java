/*
 * Shows a list of TokenInfo entries as image folders in a focusable popup. When one is tapped, it
 * reports that entry's path, lists the .jpg, .png and .jpeg files under its url, marks it as the
 * only valid entry, refreshes the adapter and closes. The four-argument constructor must be used,
 * because it keeps the context and content view that initViews and setDirectories rely on.
 * setDirectories and setOnDirectorySelectedListener must run before any item is tapped.
 */
package com.drarozo.authenticator.control;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.adapter.DirAdapter;
import com.drarozo.authenticator.data.TokenInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    private Context context;
    private ListView dirListView;
    private DirAdapter adapter;
    private List<TokenInfo> directories;
    private OnDirectorySelectedListener listener; // 回调的监听者
    /**
     * Holds the popup's own content view, which is both searched for the list and used as the
     * parent when showing.
     */
    private View anchorView;

    // 构造函数
    public DirPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 构造函数
    public DirPopupWindow(Context context, View contentView, int width, int height) {
        super(contentView, width, height);
        this.context = context;
        this.anchorView = contentView;

        // 初始化视图
        initViews();

        // 设置一些PopupWindow的属性
        setBackgroundDrawable(new BitmapDrawable());
        // Together with the background set above, these let a touch outside the popup dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
    }

    /**
     * 初始化视图和监听
     */
    public void initViews() {
        dirListView = anchorView.findViewById(R.id.imagegrid_dirlist_lv_dirlist);
        dirListView.setOnItemClickListener(this);
    }

    /**
     * 设置回调的监听者
     * @param listener 目录选择监听者
     */
    public void setOnDirectorySelectedListener(OnDirectorySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置图片目录列表
     * @param directories 目录列表
     */
    public final void setDirectories(List<TokenInfo> directories) {
        // A null or empty list is ignored, keeping whatever list and adapter were set before.
        if (directories == null || directories.size() <= 0) {
            return;
        }
        this.directories = directories;
        // A new adapter is built on each call, using the application context.
        adapter = new DirAdapter(context.getApplicationContext(),
                directories);
        dirListView.setAdapter(adapter);
    }

    /**
     * 在指定的View位置显示PopupWindow
     */
    public void showAtAnchor() {
        // After the AttributeSet constructor this is null, so the call does nothing.
        if (anchorView == null) {
            return;
        }
        // The popup is shown at 0,0.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener hears the chosen path before the folder is scanned.
        listener.onDirectorySelected(directories.get(position).getPath());
        // 回调当前目录的图片列表
        File[] files = new File(directories.get(position).getUrl()).listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // The match is case-sensitive on the name's ending, so photo.jpg is kept
                        // but IMG.JPG is skipped.
                        return (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"));
                    }
                });
        // A folder that is gone or unreadable lists nothing.
        List<File> images = files == null ? new ArrayList<File>() : Arrays.asList(files);

        // 更新当前选择的目录信息
        for (int i = 0; i < directories.size(); i++) {
            // Exactly one entry ends up valid: tapping position 2 of 4 clears all four, then sets
            // entry 2.
            directories.get(i).setValid(false);
        }
        directories.get(position).setValid(true);
        // 刷新下列表
        adapter.setDirs(directories);
        // Images reach the listener after the list is refreshed, and then the popup closes.
        listener.onImagesSelected(images);
        dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * 目录选择监听者接口，用于返回当前目录的图像列表
     */
    public interface OnDirectorySelectedListener {
        // 获取目录下的所有图像
        void onImagesSelected(List<File> images);
        // 获取选择的目录路径
        void onDirectorySelected(String name);
    }

}
