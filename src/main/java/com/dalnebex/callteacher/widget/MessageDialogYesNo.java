/*
 * Shows a full-screen popup built from one of two layouts, with a confirm button and, in the
 * two-button variant, an optional cancel button. Each build inflates its layout, rebinds the title
 * and content views, stores the listener and installs the window settings. Button handlers call
 * the listener first and then dismiss the popup. The listener is read at click time, so a null
 * listener leaves the buttons only closing the popup.
 */
package com.dalnebex.callteacher.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;

/**
 * Full-screen popup with a confirm button and, optionally, a cancel button. Call one build
 * overload before setTitle or setContent, because build assigns title and content.
 */
public class MessageDialogYesNo extends PopupWindow {
    /**
     * confirm fires from either build's confirm button; cancel fires only from the cancel button
     * of the two-button build.
     */
    public interface MessageDialogListener {
        void confirm();

        void cancel();
    }

    /**
     * Read from the click handlers at press time, so the most recent build's listener is the one
     * notified.
     */
    private MessageDialogListener listener;
    /**
     * Null until a build runs; each build points it at the newly inflated layout.
     */
    private TextView title;
    private TextView content;

    /**
     * Kept to inflate the layouts in build.
     */
    private Context mContext;

    public MessageDialogYesNo(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * 配置同时有确定 和 取消的对话框
     */
    public MessageDialogYesNo build(MessageDialogListener listener,
            String yes, String no) {
        this.listener = listener;
        View layout = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_msg_config_y_n, null);
        title = (TextView) layout.findViewById(R.id.tv_title);
        content = (TextView) layout.findViewById(R.id.dialog_content);
        Button tvDialogConfirm = (Button) layout
                .findViewById(R.id.dialog_confirm);

        // An empty or null label keeps the layout's default confirm text.
        if (!TextUtils.isEmpty(yes))
            tvDialogConfirm.setText(yes);
        tvDialogConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it still sees the popup as showing.
                if (MessageDialogYesNo.this.listener != null)
                    MessageDialogYesNo.this.listener.confirm();
                MessageDialogYesNo.this.dismiss();
            }
        });
        Button tvDialogCancel = (Button) layout.findViewById(R.id.dialog_cancel);
        // With an empty or null label the cancel button is hidden with GONE and gets no handler,
        // so only confirm remains.
        if (!TextUtils.isEmpty(no)) {
            tvDialogCancel.setText(no);
            tvDialogCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (MessageDialogYesNo.this.listener != null)
                        MessageDialogYesNo.this.listener.cancel();
                    MessageDialogYesNo.this.dismiss();
                }
            });
            tvDialogCancel.setVisibility(View.VISIBLE);
        } else
            tvDialogCancel.setVisibility(View.GONE);

        // The popup fills the screen and takes focus; ColorDrawable(0) is fully transparent, so
        // only the inflated layout is drawn.
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        return this;
    }

    /**
     * 配置只有确定的对话框
     */
    public MessageDialogYesNo build(MessageDialogListener listener, String yes) {
        // Same steps as the two-button build but with the single-button layout, so listener.cancel
        // is never called from this variant.
        this.listener = listener;

        View layout = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_msg_config_y, null);
        title = (TextView) layout.findViewById(R.id.tv_title);
        content = (TextView) layout.findViewById(R.id.dialog_content);
        Button tvDialogConfirm = (Button) layout
                .findViewById(R.id.dialog_confirm);

        if (!TextUtils.isEmpty(yes))
            tvDialogConfirm.setText(yes);
        tvDialogConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MessageDialogYesNo.this.listener != null)
                    MessageDialogYesNo.this.listener.confirm();
                MessageDialogYesNo.this.dismiss();
            }
        });

        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        return this;
    }

    public MessageDialogYesNo setTitle(String text) {
        title.setText(text);
        // The title is forced visible, whatever visibility the layout starts it with.
        title.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Accepting a CharSequence lets styled text keep its spans in the TextView.
     */
    public MessageDialogYesNo setContent(CharSequence text) {
        content.setText(text);
        return this;
    }
}
