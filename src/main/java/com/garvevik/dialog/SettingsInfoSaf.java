/*
 * A full-window information dialog that shows a fixed layout with a fade-in animation and a custom
 * status bar colour, closed through its close view.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

public class SettingsInfoSaf extends Dialog{
    private Context c;

    public SettingsInfoSaf(Context context) {
        super(context, R.style.TranslucentDialog);

        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_info_saf);

        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        Utils.customStatusBarColor(this, R.color.white_background);

        findViewById(R.id.saf_close).setOnClickListener(view -> dismiss());
    }
}
