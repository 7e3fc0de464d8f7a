/*
 * Builds a confirm dialog with a tinted icon, a message and one or two buttons, all supplied to
 * the constructor. onCreate inflates the layout, looks up the views in setLayout, and only then
 * copies the stored values into them. The views exist only from onCreate on, for example after
 * show(), so the public setImage and the public button fields are usable only from then. The left
 * button is hidden when no left listener is given.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.habitx.R;

public class CrownDialog extends Dialog {

    private int id;
    private int imgResId;
    private int bgResId;
    private String hexColor;
    private String mContent;
    private String mLeftButtonText;
    private String mRightButtonText;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    private ImageView mIcon, mIconBg;
    private TextView mContentView;
    /**
     * Null until setLayout runs inside onCreate.
     */
    public TextView mLeftButton, mRightButton;

    public CrownDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public CrownDialog(Context context, int id, int imgResId, int bgResId, String hexColor, String mContent, String mLeftButtonText, String mRightButtonText, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener) {
        super(context, R.style.Dialog);
        this.id = id;
        this.imgResId = imgResId;
        this.bgResId = bgResId;
        this.hexColor = hexColor;
        this.mContent = mContent;
        this.mLeftButtonText = mLeftButtonText;
        this.mRightButtonText = mRightButtonText;
        this.mLeftClickListener = mLeftClickListener;
        this.mRightClickListener = mRightClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceStace) {
        super.onCreate(savedInstanceStace);
        setContentView(R.layout.dialog_crown);
        setLayout();

        setId(id);
        setImage(imgResId, bgResId, hexColor);
        setContent(mContent);
        setLeftButtonText(mLeftButtonText);
        setRightButtonText(mRightButtonText);
        setClickListener(mLeftClickListener, mRightClickListener);

        if (mLeftClickListener == null) mLeftButton.setVisibility(View.GONE);
    }

    private void setLayout() {
        mIcon = findViewById(R.id.dialog_icon);
        mIconBg = findViewById(R.id.dialog_icon_bg);
        mContentView = findViewById(R.id.dialog_content);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);
    }

    /**
     * hexColor must be a string Color.parseColor accepts, such as "#FF8800", or it throws
     * IllegalArgumentException. SRC_IN repaints the background image's opaque pixels in that
     * colour while keeping its shape.
     */
    public void setImage(int imgResId, int bgResId, String hexColor) {
        this.mIcon.setImageResource(imgResId);
        this.mIconBg.setImageResource(bgResId);
        this.mIconBg.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_IN);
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
     * Supplied listeners replace the default, so they must call dismiss() themselves if the dialog
     * should close. With both listeners, each button gets its own. With only the right one, only
     * the right button is wired and onCreate hides the left. With no right listener, the right
     * button just dismisses.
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

    /**
     * Only stores the value for getId to return; none of the dialog's views use it.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
