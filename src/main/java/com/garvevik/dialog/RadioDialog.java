/*
 * A single-choice settings dialog that reuses one layout of six radio buttons for three modes: a
 * date format picker (1), a choice among three Calendar day codes (2), and a sound picker that
 * previews each sound on tap (3). onCreate labels the buttons for the mode and checks the one
 * matching the value passed in. onCheckedChanged then rewrites mValue as the user taps. Positive
 * and negative both dismiss and only record isDone, so a caller reads getValue and isDone after
 * dismissal, and mValue can already hold a tapped choice even when the dialog was cancelled.
 */
package com.garvevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvevik.habitx.R;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.utils.DateUtils;

import java.util.Calendar;
import java.util.Locale;

public class RadioDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

    /**
     * Context passed to the constructor; mode 3 casts it to SettingsActivity, so in that mode the
     * dialog must be created with that activity.
     */
    private Context c;

    private int mode;
    /**
     * Selected value: an index 0 to 4 in modes 1 and 3, a Calendar day code in mode 2, or -1 after
     * the extra mode-3 button is tapped. It starts as the constructor's value and keeps it if
     * nothing is tapped.
     */
    private int mValue;

    /**
     * Stays false unless the positive button closed the dialog, including when the dialog is
     * cancelled or closed by the extra mode-3 button.
     */
    private boolean isDone;

    private MediaPlayer mediaPlayer;

    public RadioDialog(Context context, int value, int mode) {
        super(context, R.style.Dialog);
        c = context;
        mValue = value;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_radio);

        final TextView tv_title = findViewById(R.id.dialog_title);
        final TextView tv_positive = findViewById(R.id.positive);
        final TextView tv_negative = findViewById(R.id.negative);
        tv_positive.setOnClickListener(this);
        tv_negative.setOnClickListener(this);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        RadioButton radio01 = findViewById(R.id.radio_01);
        RadioButton radio02 = findViewById(R.id.radio_02);
        RadioButton radio03 = findViewById(R.id.radio_03);
        RadioButton radio04 = findViewById(R.id.radio_04);
        RadioButton radio05 = findViewById(R.id.radio_05);
        RadioButton radio06 = findViewById(R.id.radio_06);

        // Mode 2 offers only three choices, so the fourth and fifth buttons are removed; their
        // codes 3 and 4 are therefore reachable only in modes 1 and 3.
        if (mode == 2) {
            radio04.setVisibility(View.GONE);
            radio05.setVisibility(View.GONE);
        }

        // Starting from no selection means a value outside the mode's known codes leaves every
        // button unchecked, e.g. mValue 7 in mode 1.
        radioGroup.clearCheck();

        switch (mode) {
            case 1:
                // Date format
                tv_title.setText(R.string.setting_176);

                Calendar calendar = Calendar.getInstance();
                // Each label is the current date rendered by DateUtils in one pattern with
                // Locale.US, so the user picks by example; the button's position, not its text, is
                // what gets stored.
                radio01.setText(DateUtils.format(calendar, "%yy%.%mm%.%dd%", Locale.US));
                radio02.setText(DateUtils.format(calendar, "%mm%.%dd%.%yy%", Locale.US));
                radio03.setText(DateUtils.format(calendar, "%dd%.%mm%.%yy%", Locale.US));
                radio04.setText(DateUtils.format(calendar, "%MM% %d%, %yy%", Locale.US));
                radio05.setText(DateUtils.format(calendar, "%d% %MM% %yy%", Locale.US));

                // Index n checks the (n+1)th button, e.g. a stored 3 checks radio04.
                switch (mValue) {
                    case 0:
                        radio01.setChecked(true);
                        break;

                    case 1:
                        radio02.setChecked(true);
                        break;

                    case 2:
                        radio03.setChecked(true);
                        break;

                    case 3:
                        radio04.setChecked(true);
                        break;

                    case 4:
                        radio05.setChecked(true);
                        break;
                }
                break;

            case 2:
                tv_title.setText(c.getString(R.string.setting_53));

                radio01.setText(c.getString(R.string.calendar_08));
                radio02.setText(c.getString(R.string.calendar_14));
                radio03.setText(c.getString(R.string.calendar_09));

                // In mode 2 the stored codes are Calendar.SUNDAY, SATURDAY and MONDAY, not
                // positions. onCheckedChanged writes the same codes back, so both mappings must
                // change together.
                switch (mValue) {
                    case Calendar.SUNDAY:
                        radio01.setChecked(true);
                        break;

                    case Calendar.SATURDAY:
                        radio02.setChecked(true);
                        break;

                    case Calendar.MONDAY:
                        radio03.setChecked(true);
                        break;
                }
                break;

            case 3:
                tv_title.setText(R.string.habit_047);

                radio01.setText(c.getString(R.string.habit_048));
                radio02.setText(c.getString(R.string.habit_049));
                radio03.setText(c.getString(R.string.habit_050));
                radio04.setText(c.getString(R.string.habit_051));
                radio05.setText(c.getString(R.string.habit_052));
                radio06.setText(c.getString(R.string.habit_056));
                radio06.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                radio06.setVisibility(View.VISIBLE);
                // This button hands off to the activity's own ringtone flow: it sets mValue to -1
                // and dismisses without setting isDone, so the caller sees isDone false.
                radio06.setOnClickListener(view -> {
                    ((SettingsActivity) c).setRingtone();

                    mValue = -1;
                    dismiss();
                });

                // Same 0-to-4 index mapping as mode 1; the sixth button has no stored index.
                switch (mValue) {
                    case 0:
                        radio01.setChecked(true);
                        break;

                    case 1:
                        radio02.setChecked(true);
                        break;

                    case 2:
                        radio03.setChecked(true);
                        break;

                    case 3:
                        radio04.setChecked(true);
                        break;

                    case 4:
                        radio05.setChecked(true);
                        break;
                }
                break;
        }

        // Registered only after the preselection above, so the setChecked calls in onCreate
        // neither overwrite mValue nor start a mode-3 preview when the dialog opens.
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button to mValue using the same codes onCreate reads; in mode 3 it also
        // creates and starts a new player for that button's sound.
        switch (checkedId) {
            case R.id.radio_01:
                if (mode == 3) {
                    mediaPlayer = MediaPlayer.create(c, R.raw.smile);
                    mediaPlayer.start();
                }

                if (mode == 2)
                    mValue = Calendar.SUNDAY;
                else
                    mValue = 0;
                break;

            case R.id.radio_02:
                if (mode == 3) {
                    mediaPlayer = MediaPlayer.create(c, R.raw.mixkit);
                    mediaPlayer.start();
                }

                if (mode == 2)
                    mValue = Calendar.SATURDAY;
                else
                    mValue = 1;
                break;

            case R.id.radio_03:
                if (mode == 3) {
                    mediaPlayer = MediaPlayer.create(c, R.raw.robo);
                    mediaPlayer.start();
                }

                if (mode == 2)
                    mValue = Calendar.MONDAY;
                else
                    mValue = 2;
                break;

            case R.id.radio_04:
                if (mode == 3) {
                    mediaPlayer = MediaPlayer.create(c, R.raw.notification);
                    mediaPlayer.start();
                }

                mValue = 3;
                break;

            case R.id.radio_05:
                if (mode == 3) {
                    mediaPlayer = MediaPlayer.create(c, R.raw.happy);
                    mediaPlayer.start();
                }

                mValue = 4;
                break;
        }
        // Each preview is released once it has played, so neither a later tap nor the dismiss
        // leaves a player behind.
        if (mode == 3 && mediaPlayer != null) mediaPlayer.setOnCompletionListener(MediaPlayer::release);
    }

    @Override
    public void onClick(View view) {
        // Either button dismisses; only the positive one marks the choice as confirmed.
        switch (view.getId()) {
            case R.id.positive:
                isDone = true;
                dismiss();
                break;

            case R.id.negative:
                isDone = false;
                dismiss();
                break;
        }
    }

    public int getValue() {
        return mValue;
    }

    public boolean isDone() {
        return isDone;
    }
}
