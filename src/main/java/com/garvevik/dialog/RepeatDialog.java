/*
 * A two-option confirmation dialog whose result is read after dismissal through getPage and isOK.
 * Type 1 hides the first option, and type 2 preselects an option from Utils.currentView. The
 * buttons are kept in fields because getPage reads their checked state directly instead of
 * tracking changes, and onCheckedChanged does nothing.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

public class RepeatDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

    private int type;
    private boolean isOK;

    /**
     * Assigned in onCreate, so getPage works only after the dialog has been shown.
     */
    private RadioButton radio1;
    private RadioButton radio2;

    public RepeatDialog(Context context, int type) {
        super(context, R.style.Dialog);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_repeat);

        final TextView tv_title = findViewById(R.id.dialog_title);
        final TextView tv_positive = findViewById(R.id.positive);
        final TextView tv_negative = findViewById(R.id.negative);
        tv_positive.setOnClickListener(this);
        tv_negative.setOnClickListener(this);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radio1 = findViewById(R.id.radio_01);
        radio2 = findViewById(R.id.radio_02);

        radioGroup.clearCheck();

        switch (type) {
            case 1:
                tv_title.setText(R.string.habit_017);
                radio2.setText(R.string.habit_015);
                // With radio1 gone and nothing checked, getPage returns 1 for this type.
                radio1.setVisibility(View.GONE);
                break;

            case 2:
                tv_title.setText(R.string.habit_018);
                radio2.setText(R.string.habit_015);

                // Preselection follows Utils.currentView. Values other than Utils.CALENDAR or
                // Utils.RANKING leave both unchecked, and getPage() then returns 1.
                if (Utils.currentView == Utils.CALENDAR) {
                    radio1.setText(R.string.habit_016);
                    radio1.setChecked(true);
                }
                else if (Utils.currentView == Utils.RANKING) {
                    radio1.setVisibility(View.GONE);
                    radio2.setChecked(true);
                }
                break;
        }

        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onClick(View view) {
        // Any click dismisses; isOK is true only for the positive button and stays false when the
        // dialog is cancelled.
        switch (view.getId()) {
            case R.id.positive:
                isOK = true;
                break;

            case R.id.negative:
                isOK = false;
                break;
        }

        dismiss();
    }

    /**
     * 0 only when the first option is checked; every other state, including no selection, gives 1.
     */
    public int getPage() {
        return radio1.isChecked() ? 0 : 1;
    }

    public boolean isOK() {
        return isOK;
    }
}
