/*
 * A full-window information dialog that inflates a manual layout with a fade-in window animation,
 * offering a toolbar close icon to dismiss it.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

public class SettingsInfoManual extends Dialog{
    private Context c;

    public SettingsInfoManual(Context context) {
        super(context, R.style.TranslucentDialog);

        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
        setContentView(R.layout.settings_info_manual);

        initToolbar(c.getString(R.string.settings_046));
    }

    /**
     * Fills the toolbar title with the given text and wires the close icon to dismiss the dialog.
     */
    private void initToolbar(String title) {
        final TextView tv_title = findViewById(R.id.toolbar_title);
        tv_title.setText(title);

        ImageView close = findViewById(R.id.toolbar_close);
        close.setOnClickListener(view -> dismiss());
    }
}
