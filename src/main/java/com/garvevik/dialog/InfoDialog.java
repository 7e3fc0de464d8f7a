/*
 * Shows a static dialog whose layout is chosen by mode. Mode 0 inflates the update layout and
 * makes both of its buttons just dismiss. Any other value inflates the info layout, and no click
 * handlers are set here.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.garvevik.habitx.R;

public class InfoDialog extends Dialog {

    private Context c;
    private int mode;

    public InfoDialog(Context context, int mode) {
        super(context, R.style.Dialog);
        this.c = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceStace) {
        super.onCreate(savedInstanceStace);
        setContentView(mode == 0 ? R.layout.dialog_update : R.layout.dialog_info);
        if (mode == 0) {
            findViewById(R.id.info_done).setOnClickListener(view -> dismiss());
            findViewById(R.id.info_more).setOnClickListener(view -> dismiss());
        }
    }

}
