/*
 * Holds what ItemAdapter needs to draw one row. type selects the layout; title, content, spannable
 * title, tip type, enabled flag and text color fill it; data and tag drive the checkbox of type 1
 * rows.
 */
package com.drarozo.authenticator.adapter;

import android.text.SpannableStringBuilder;

import com.drarozo.authenticator.R;

/**
 * Recycler列表项的实体类
 */
public class ListItem<T> {
    private T data; // 数据
    private String title; // 标题
    private String path;
    private Object tag; // 一个辅助变量
    /**
     * ItemAdapter maps 0 to 3 to its four layouts and any other value to the button layout.
     */
    private int type; // 列表类型
    /**
     * ItemAdapter reports this to onItemChecked in place of the adapter position.
     */
    private int position; // 列表下标位置
    private String content;

    /**
     * Only 20 makes ItemAdapter show the tip view.
     */
    private int tipType = 0; //提示类型
    private boolean enabled = true; //是否可用
    /**
     * A color resource id, resolved through the context's resources, not an ARGB value.
     */
    private int textColor = R.color.grayf88; // 颜色
    private SpannableStringBuilder spannableTitle; //扩展标题

    public T getData() {
        return data;
    }

    /**
     * ItemAdapter calls getData().equals for type 1 items.
     */
    public void setData(T lastData) {
        this.data = lastData;
    }

    public Object getTag() {
        return tag;
    }

    public int getTipType() {
        return tipType;
    }

    public int getPosition() {
        return position;
    }

    public String getContent() {
        return content;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public SpannableStringBuilder getSpannableTitle() {
        return spannableTitle;
    }

    public int getType() {
        return type;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
