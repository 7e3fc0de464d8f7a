/*
 * Builds a general text dialog with an optional title, a message and one or two buttons. Each
 * constructor fills a different subset of fields and leaves the rest null. onCreate inflates the
 * layout and looks up the views. It then copies every field into them, whether set or null.
 * Finally it hides the title when that is null or empty, and hides the left button when no left
 * listener was given.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvevik.habitx.R;

public class CustomDialog extends Dialog {

    /**
     * An int the caller attaches with setData and reads back with getData; nothing in the dialog
     * reads it.
     */
    private int data;
    private String mTitle;
    private String mContent;
    private String mLeftButtonText;
    private String mRightButtonText;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    private TextView mTitleView;
    private TextView mContentView;
    /**
     * Public, but assigned only in setLayout, so both buttons are null until onCreate has run.
     */
    public TextView mLeftButton;
    public TextView mRightButton;

    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
    }

    /**
     * Right-button form: the left listener stays null, so onCreate hides the left button.
     */
    public CustomDialog(Context context, String mTitle, String mContent, String mRightButtonText, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mRightButtonText = mRightButtonText;
        this.mRightClickListener = mRightClickListener;
    }

    /**
     * Sets listeners but no button texts; both text fields stay null and are still passed to
     * setText in onCreate.
     */
    public CustomDialog(Context context, String mTitle, String mContent, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mLeftClickListener = mLeftClickListener;
        this.mRightClickListener = mRightClickListener;
    }

    public CustomDialog(Context context, String mTitle, String mContent, String mLeftButtonText, String mRightButtonText, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mLeftButtonText = mLeftButtonText;
        this.mRightButtonText = mRightButtonText;
        this.mLeftClickListener = mLeftClickListener;
        this.mRightClickListener = mRightClickListener;
    }

    /**
     * Message-only form with no listeners: the title and the left button are hidden, and the right
     * button with the given text just dismisses.
     */
    public CustomDialog(Context context, String mContent, String mRightButtonText) {
        super(context, R.style.Dialog);
        this.mContent = mContent;
        this.mRightButtonText = mRightButtonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceStace) {
        super.onCreate(savedInstanceStace);
        setContentView(R.layout.dialog_custom);
        setLayout();

        setTitle(mTitle);
        setContent(mContent);
        setLeftButtonText(mLeftButtonText);
        setRightButtonText(mRightButtonText);
        setClickListener(mLeftClickListener, mRightClickListener);

        // TextUtils.isEmpty covers both null and "", so constructors that never set a title show
        // no title row.
        if (TextUtils.isEmpty(mTitle)) mTitleView.setVisibility(View.GONE);
        if (mLeftClickListener == null) mLeftButton.setVisibility(View.GONE);
    }

    private void setLayout() {
        mTitleView = findViewById(R.id.dialog_title);
        mContentView = findViewById(R.id.dialog_content);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);
    }

    private void setTitle(String title) {
        this.mTitleView.setText(title);
    }

    private void setContent(String content) {
        this.mContentView.setText(content);
    }

    private void setLeftButtonText(String text) {
        mLeftButton.setText(text);
    }

    private void setRightButtonText(String text) {
        mRightButton.setText(text);
    }

    /**
     * Supplied listeners do not dismiss on their own; only the fallback in the last branch calls
     * dismiss(). When the left listener is given but the right is null, the last branch runs and
     * the left button gets no handler here.
     */
    private void setClickListener(View.OnClickListener left, View.OnClickListener right) {
        if (left != null && right != null) {
            mLeftButton.setOnClickListener(left);
            mRightButton.setOnClickListener(right);
        } else if (left == null && right != null) {
            mRightButton.setOnClickListener(right);
        } else {
            mRightButton.setOnClickListener(view -> dismiss());
        }
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }

}
