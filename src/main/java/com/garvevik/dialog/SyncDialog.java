/*
 * A sync status dialog whose look depends on type: type 1 asks the user to pick one of two sync
 * choices, read back with getSync, and type 3 shows an error with a help link. onCreate looks up
 * the views, applies the title, content and button listeners given to the constructor, then
 * configures the type. The help link is a two-step state machine stored in type itself. The first
 * tap in type 3 swaps in help text and moves type to 7, and the next tap opens an external app or
 * its store page and dismisses.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvevik.habitx.R;

public class SyncDialog extends Dialog {
    private Context context;

    private int type;
    /**
     * 0 until a type-1 choice is made, then 1 or 2 by button.
     */
    private int selectedSync;

    private TextView mTitleView;
    private TextView mContentView;

    private TextView mLeftButton;
    private TextView mRightButton;

    private ImageView helpIcon;
    private TextView helpText;

    private String mTitle;
    private String mContent;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    public SyncDialog(Context context, int type, String title, String content, View.OnClickListener leftClickListener, View.OnClickListener rightClickListener) {
        super(context, R.style.Dialog);
        this.context = context;
        this.type = type;

        mTitle = title;
        mContent = content;

        mLeftClickListener = leftClickListener;
        mRightClickListener = rightClickListener;
    }

    /**
     * Leaves the right listener null, which lets setSingleButton hide the right button in type 3.
     */
    public SyncDialog(Context context, int type, String title, String content, View.OnClickListener leftClickListener) {
        super(context, R.style.Dialog);
        this.context = context;
        this.type = type;

        mTitle = title;
        mContent = content;

        mLeftClickListener = leftClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sync);

        mTitleView = findViewById(R.id.sync_dia_title);
        mContentView = findViewById(R.id.sync_dia_content);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);

        final TextView tv_errorCode = findViewById(R.id.sync_error_code);

        final RadioGroup radioGroup = findViewById(R.id.radiogroup_sync);

        final ImageView iv_stateImage = findViewById(R.id.sync_state_image);

        final LinearLayout ll_help = findViewById(R.id.sync_dia_help);
        helpIcon = findViewById(R.id.sync_dia_help_icon);
        helpText = findViewById(R.id.sync_dia_help_text);

        // These must follow the findViewById calls above, since the helpers write into the
        // looked-up views.
        setTitle(mTitle);
        setContent(mContent);
        setClickListener(mLeftClickListener, mRightClickListener);
        ll_help.setOnClickListener(helpOnClickListener);

        // Types other than 1 and 3 keep the layout's default visibility, and their help link
        // reacts only if type is 3 or 7.
        switch (type) {
            case 1:
                iv_stateImage.setBackgroundResource(R.drawable.sync_info);
                tv_errorCode.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                ll_help.setVisibility(View.GONE);

                radioGroup.clearCheck();
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

                    switch (checkedId) {
                        case R.id.radio91:
                            selectedSync = 1;
                            break;

                        case R.id.radio92:
                            selectedSync = 2;
                            break;
                    }
                });
                break;

            case 3:
                setSingleButton();
                iv_stateImage.setBackgroundResource(R.drawable.sync_error);

                tv_errorCode.setText(R.string.sync_41);
                break;
        }
    }

    /**
     * Reads type on every tap rather than capturing it, so the state change made in case 3 decides
     * what the next tap does.
     */
    private View.OnClickListener helpOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (type) {
                case 3:
                    helpIcon.setBackgroundResource(R.drawable.ic_iv_gdrive_f);
                    helpText.setText(context.getString(R.string.sync_57));
                    setContent(context.getString(R.string.sync_56));

                    type = 7;
                    break;

                case 7:
                    // Opens the installed app if a launch intent exists for that package;
                    // otherwise sends the user to its store listing via a market URI.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                    if (intent != null) {
                        context.startActivity(intent);
                    } else {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
                    }

                    dismiss();
                    break;
            }
        }
    };

    /**
     * Collapses to one button only when no right listener was given; the left button then gets the
     * single-button label.
     */
    private void setSingleButton() {
        if (mRightClickListener == null) {
            mRightButton.setVisibility(View.GONE);
            mLeftButton.setText(context.getString(R.string.dialog_13));
        }
    }

    /**
     * The String parameter makes onCreate's call pick this overload over
     * Dialog.setTitle(CharSequence), so the text goes to the custom title view rather than the
     * window title.
     */
    private void setTitle(String title) {
        mTitleView.setText(title);
    }

    private void setContent(String content) {
        mContentView.setText(content);
    }

    private void setClickListener(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        mLeftButton.setOnClickListener(leftListener);
        mRightButton.setOnClickListener(rightListener);
    }

    public int getSync() {
        return selectedSync;
    }
}
