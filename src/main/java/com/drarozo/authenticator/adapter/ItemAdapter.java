/*
 * Feeds ListItem rows to a RecyclerView and picks one of four layouts from each item's type: 0 a
 * button row, 1 a title with optional description and checkbox, 2 an image row, 3 a text row.
 * Unknown types fall back to the button row. Binding sets content only for types 0 and 1. Button
 * taps and checkbox changes go to the ItemListener, filtered by one 500 ms window that all rows
 * share through lastClickTime.
 */
package com.drarozo.authenticator.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.recyclerview.widget.RecyclerView;

import com.drarozo.authenticator.R;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Owned by the adapter: setItems copies the caller's elements into it, so later changes to the
     * caller's list are not seen.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * Must be set before any row is tapped or checked, since the holders call it directly.
     */
    public ItemListener listener;

    /**
     * Shared by every holder, so an accepted tap on one row also blocks taps and checkbox changes
     * on all other rows for the next 500 ms.
     */
    private long lastClickTime = 0;


    public ItemAdapter(Context cx) {
        context = cx;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        ItemType type = ItemType.ITEM1;
        if (item.getType() == 0) {
            type = ItemType.ITEM1;
        } else if (item.getType() == 1) {
            type = ItemType.ITEM2;
        } else if (item.getType() == 2) {
            type = ItemType.ITEM3;
        } else if (item.getType() == 3) {
            type = ItemType.ITEM4;
        } else {
            type = ItemType.ITEM1;
        }
        // The enum ordinal is the view type, and onCreateViewHolder matches on the same ordinals,
        // so the two agree even if ItemType is reordered.
        return type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        ListItem item = items.get(pos);
        if (item.getType() == 0) {
            ItemButtonHolder bHolder = (ItemButtonHolder) holder;
            bHolder.button.setText(item.getTitle());
            // The title goes to both the real button and the tmp button.
            bHolder.tmpButton.setText(item.getTitle());
            if (item.isEnabled()) {
                // Enabled items show the next arrow at the button's right. Disabled ones clear
                // every compound drawable, so a recycled view drops an arrow it showed before.
                bHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.global_app_btn_next), null);
            } else {
                bHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // The content color is a color resource id taken from the item; empty content clears
            // any text left by a recycled row.
            if (!TextUtils.isEmpty(item.getContent())) {
                bHolder.text.setText(item.getContent());
                bHolder.text.setTextColor(context.getResources().getColor(item.getTextColor()));
            } else {
                bHolder.text.setText("");
            }

            // Only tipType 20 shows the tip.
            if (item.getTipType() == 20) {
                bHolder.tip.setVisibility(View.VISIBLE);
            } else {
                bHolder.tip.setVisibility(View.GONE);
            }

            bHolder.button.setOnClickListener(bHolder);
            // The tag holds the bind position, but onClick reads getAdapterPosition instead.
            bHolder.button.setTag(pos);
        }

        if (item.getType() == 1) {
            ItemCheckHolder cHolder = (ItemCheckHolder) holder;
            cHolder.title.setText(item.getTitle());

            SpannableStringBuilder spannableTitle = item.getSpannableTitle();
            // A null or empty spannable title hides the description.
            if (TextUtils.isEmpty(spannableTitle)) {
                cHolder.desc.setVisibility(View.GONE);
            } else {
                cHolder.desc.setVisibility(View.VISIBLE);
                cHolder.desc.setText(spannableTitle);
                // A transparent highlight hides the selection color that LinkMovementMethod paints
                // over a tapped link.
                cHolder.desc.setHighlightColor(context.getResources().getColor(R.color.transparent));
            }
            // The checkbox is shown only when the item's data equals CheckBox.class; its state
            // comes from a Boolean tag, and any other tag leaves the state unchanged.
            if (item.getData().equals(CheckBox.class)) {
                cHolder.checkBox.setVisibility(View.VISIBLE);
                if (item.getTag() instanceof Boolean) {
                    boolean checked = (boolean) item.getTag();
                    cHolder.checkBox.setChecked(checked);
                }
                cHolder.checkBox.setOnCheckedChangeListener(cHolder);
                cHolder.checkBox.setTag(pos);
            } else {
                cHolder.checkBox.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ItemType.ITEM1.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_rvlist_item, parent, false);
            return new ItemButtonHolder(itemView);
        }

        if (viewType == ItemType.ITEM2.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_rvlist_item2cb, parent, false);
            return new ItemCheckHolder(itemView);
        }

        if (viewType == ItemType.ITEM3.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_rvlist_item2img, parent, false);
            return new ItemImageHolder(itemView);
        }

        if (viewType == ItemType.ITEM4.ordinal()) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_rvlist_item2txt, parent, false);
            return new ItemTextHolder(itemView);
        }
        // Not reached for values from getItemViewType, since every type maps to one of the four
        // ordinals.
        return null;
    }

    public void setItems(List<ListItem> item) {
        // A null list leaves the adapter empty.
        synchronized (items) {
            items.clear();
        }
        if (item != null) {
            items.addAll(item);
        }
        notifyDataSetChanged();
    }


    private class ItemButtonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView text;
        public final Button button;
        public final TextView tip;
        public final TextView tmpButton;

        public ItemButtonHolder(View itemView) {
            super(itemView);
            Flow flow = itemView.findViewById(R.id.flow);
            button = itemView.findViewById(R.id.customer_btn);
            tmpButton = itemView.findViewById(R.id.customer_btn_tmp);
            text = itemView.findViewById(R.id.customer_tv);
            tip = itemView.findViewById(R.id.customer_tip);
        }

        @Override
        public void onClick(View view) {
            // For example, after a tap accepted at 1000 ms, a tap at 1300 ms is ignored and one at
            // 1600 ms is accepted; ignored taps do not move lastClickTime.
            long tmpTime = System.currentTimeMillis();
            if ((tmpTime - lastClickTime) > 500) {
                lastClickTime = tmpTime;
                int position = getAdapterPosition();
                // A negative position means the holder is no longer bound to an item, so the tap
                // is dropped.
                if (position < 0) return;
                ListItem item = items.get(position);
                if (view.getId() == R.id.customer_btn) {
                    listener.onItemClick(position, item);
                    // Rebinds every row after the listener runs, so any changes it made to the
                    // items show up.
                    ItemAdapter.this.notifyDataSetChanged();
                }
            }

        }
    }


    private class ItemTextHolder extends RecyclerView.ViewHolder {

        public ItemTextHolder(View itemView) {
            super(itemView);
            Flow flow = itemView.findViewById(R.id.flow);
            TextView title = itemView.findViewById(R.id.customer_txt);
            TextView tv = itemView.findViewById(R.id.customer_tv);
        }
    }

    private class ItemImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ItemImageHolder(View itemView) {
            super(itemView);
            Flow flow = itemView.findViewById(R.id.flow);
            Button button = itemView.findViewById(R.id.customer_btn);
            button.setOnClickListener(this);
            ImageView icon = itemView.findViewById(R.id.customer_img);
            TextView tip = itemView.findViewById(R.id.customer_tv);
        }

        @Override
        public void onClick(View view) {
            long tmpTime = System.currentTimeMillis();
            if ((tmpTime - lastClickTime) > 500) {
                lastClickTime = tmpTime;
                int position = getAdapterPosition();
                if (position < 0) return;
                ListItem item = items.get(position);
                if (view.getId() == R.id.customer_btn) {
                    listener.onItemClick(position, item);
                    ItemAdapter.this.notifyDataSetChanged();
                }
            }

        }
    }

    private class ItemCheckHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {

        public final TextView title;
        public final TextView desc;
        public final CheckBox checkBox;

        public ItemCheckHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.customer_tv);
            desc = itemView.findViewById(R.id.customer_desc);
            // Lets links in the spannable description respond to taps.
            desc.setMovementMethod(LinkMovementMethod.getInstance());
            checkBox = itemView.findViewById(R.id.customer_cb);
        }

        @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        long tmpTime = System.currentTimeMillis();
        if ((tmpTime - lastClickTime) > 500) {
            lastClickTime = tmpTime;
            int position = getAdapterPosition();
            if (position < 0) {
                // Reverts the toggle so the checkbox matches the state no callback reported. The
                // same revert happens below for changes inside the 500 ms window.
                compoundButton.setChecked(!isChecked);
                return;
            }
            ListItem item = items.get(position);
            // Passes the item's own stored position, not the adapter position that onItemClick
            // receives.
            listener.onItemChecked(item.getPosition(), compoundButton, isChecked);
        } else {
            compoundButton.setChecked(!isChecked);
        }
    }

        @Override
        public void onClick(View view) {

        }
    }


    private enum ItemType {
        ITEM1, ITEM2, ITEM3, ITEM4;
    }
}
