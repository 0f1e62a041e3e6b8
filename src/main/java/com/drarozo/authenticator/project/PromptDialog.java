/*
 * Wraps one non-cancelable Dialog whose content buildView rebuilds on each call. The prompt_grade
 * layout has a title, a description and cancel and OK buttons; prompt_normal has a title, a
 * description and one button. Button handlers dismiss the dialog, then notify whatever listener is
 * set at click time. Callers therefore set the listener before buildView, which also hands the
 * grade buttons to it, and call show afterwards.
 */
package com.drarozo.authenticator.project;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarozo.authenticator.R;

/**
 * 提示窗口
 */
public class PromptDialog {
    private Context context;
    private LayoutInflater inflater;
    private Dialog dialog;
    private View view = null;

    private PromptListener listener;

    public PromptDialog(Context context, LayoutInflater inflater, int style) {
        this.context = context;
        this.inflater = inflater;
        dialog = new Dialog(this.context, style);
    }

    /**
     * Any other layout id is inflated and shown with no text filled in and no clicks wired. A null
     * or empty title keeps the layout's own title, and a null desc shows as empty text.
     */
    public void buildView(int layoutId, String title, CharSequence desc) {
        this.view = inflater.inflate(layoutId, null);
        switch (layoutId) {
            case R.layout.prompt_grade:
                // 设置弹出菜单标题
                if(title != null && !"".equals(title)) {
                    TextView titleTextView = this.view.findViewById(R.id.title_select_prompt);
                    titleTextView.setText(title);
                }
                // 设置弹出菜单描述内容
                TextView descTextView = this.view.findViewById(R.id.desc_select_prompt);
                descTextView.setText(desc == null ? "" : desc);
                // 获取底部的分割式按键
                Button cancelButton = this.view.findViewById(R.id.cancel_select_prompt);
                cancelButton.setOnClickListener(new CancelClickListener(this.dialog, this.view));
                Button okButton = this.view.findViewById(R.id.ok_select_prompt);
                okButton.setOnClickListener(new OkClickListener(this.dialog, this.view));

                // The listener gets both buttons after their clicks are wired, so it may restyle
                // them or replace those handlers.
                if(this.listener != null) {
                    this.listener.onButtonsReady(cancelButton, okButton);
                }
            break;
            case R.layout.prompt_normal:
                // 设置弹出菜单标题
                if(title != null && !"".equals(title)) {
                    TextView titleTextView = this.view.findViewById(R.id.title_prompt);
                    titleTextView.setText(title);
                }
                // 设置弹出菜单描述内容
                TextView descTextView2 = this.view.findViewById(R.id.desc_prompt);
                descTextView2.setText(desc == null ? "" : desc);
                // 获取底部的确定按键
                Button okPromptButton = this.view.findViewById(R.id.ok_prompt);
                // The single button uses CancelClickListener, so it reports onCancel, not
                // onConfirm.
                okPromptButton.setOnClickListener(new CancelClickListener(this.dialog, this.view));
                break;
        }
        // The back button cannot close the dialog, so only the wired buttons dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(this.view);
    }

    public void setListener(PromptListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    /**
     * 确定按钮的点击回调
     */
    private class OkClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

        private Dialog dialog;

        public OkClickListener(Dialog dialog, View view) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // The dialog is dismissed before onConfirm runs, so the listener can rebuild and show
            // the same dialog again. The which value 0 is not read.
            this.onClick(this.dialog, 0);
            if(listener == null) {
                return;
            }
            listener.onConfirm();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * 取消按钮的点击回调
     */
    private class CancelClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

        private Dialog dialog;

        public CancelClickListener(Dialog dialog, View view) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // Dismisses first, then reports onCancel if a listener is set. A null listener just
            // closes the dialog.
            this.onClick(this.dialog, 0);
            if(listener == null) {
                return;
            }
            listener.onCancel();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * 提示框按钮的动作通知
     */
    public interface PromptListener {
        /**
         * 按钮初始化完毕的回调方法
         * @param cancelButton 取消按钮
         * @param okButton 确定按钮
         */
        void onButtonsReady(Button cancelButton, Button okButton);

        /**
         * 按钮确定被点击的回调方法
         */
        void onConfirm();

        /**
         * 按钮取消被点击的回调方法
         */
        void onCancel();
    }
}
