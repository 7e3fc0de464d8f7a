/*
 * Asks for one line of text in a dialog titled titleStr, prefilled with nameStr, and keeps the
 * result in nameStr for getName. A single onClick serves both buttons, telling them apart by view
 * id.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvevik.habitx.R;

public class InputDialog extends Dialog implements View.OnClickListener {

    private Context c;
    private String titleStr;
    private String nameStr;
    private EditText input;

    public InputDialog(Context c, String titleStr, String nameStr) {
        super(c, R.style.Dialog);
        this.c = c;
        this.titleStr = titleStr;
        this.nameStr = nameStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceStace) {
        super.onCreate(savedInstanceStace);
        setContentView(R.layout.dialog_input);
        input = findViewById(R.id.dialog_input);
        if (!TextUtils.isEmpty(nameStr)) input.setText(nameStr);
        input.requestFocus();
        // Focus plus a cursor at the end lets typing continue after the prefilled name; with no
        // prefill the length is 0.
        input.setSelection(input.length());

        ((TextView) findViewById(R.id.dialog_title)).setText(titleStr);

        TextView negativeButton = findViewById(R.id.negative);
        TextView positiveButton = findViewById(R.id.positive);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.positive) {
            // Trimmed, so an all-space entry becomes "". It is stored before dismiss(), so
            // anything reacting to the dismissal already sees the new value.
            nameStr = input.getText().toString().trim();
            dismiss();
        } else if (id == R.id.negative) {
            // Cancel keeps nameStr exactly as it was passed in.
            dismiss();
        }
    }

    /** The entered text after the positive button, else the name it was opened with. */
    public String getName() {
        return nameStr;
    }

}
