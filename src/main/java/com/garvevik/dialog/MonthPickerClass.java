/*
 * Drives a month-and-year picker that lives in the hosting activity's own layout, not in a dialog.
 * init must run after that layout is set, because every view is found by id in the activity. The
 * only state is the public selectedYear and selectedMonth, which callers read back. initNumber
 * labels and sizes the twelve tiles. initPicker marks the starting tile and wires the tile and
 * arrow clicks. setClickListener makes a tap on the year text jump to the current month.
 */
package com.garvevik.dialog;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvevik.habitx.R;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthPickerClass {

    /**
     * selectedMonth uses the same numbering as the tiles' integer tags, with 1 for January as
     * setToday shows. selectedYear is never clamped, so arrow taps can move it without limit.
     */
    public int selectedYear, selectedMonth;
    private LinearLayout root;
    private TextView picker_ym;
    private Activity activity;

    public void init(Activity activity, int year, int month) {
        this.activity = activity;
        selectedYear = year;
        selectedMonth = month;
        root = activity.findViewById(R.id.month_picker_content);
        picker_ym = activity.findViewById(R.id.picker_ym);
        picker_ym.setText(String.valueOf(selectedYear));
        initNumber(activity);
        initPicker();
        setClickListener();
    }

    private void initNumber(Activity activity) {
        TextView month1 = activity.findViewById(R.id.month1);
        TextView month2 = activity.findViewById(R.id.month2);
        TextView month3 = activity.findViewById(R.id.month3);
        TextView month4 = activity.findViewById(R.id.month4);
        TextView month5 = activity.findViewById(R.id.month5);
        TextView month6 = activity.findViewById(R.id.month6);
        TextView month7 = activity.findViewById(R.id.month7);
        TextView month8 = activity.findViewById(R.id.month8);
        TextView month9 = activity.findViewById(R.id.month9);
        TextView month10 = activity.findViewById(R.id.month10);
        TextView month11 = activity.findViewById(R.id.month11);
        TextView month12 = activity.findViewById(R.id.month12);
        // Each tile's tag must be non-null and parse as an int, because initPicker and setToday
        // compare it with selectedMonth.
        TextView[] months = {month1, month2, month3, month4, month5, month6, month7, month8, month9, month10, month11, month12};
        // Outside Korean and Japanese, date formats 3 and 4 (4 when unset) shrink the month labels
        // to 15sp.
        if (!Utils.isKoJaLanguage()) {
            int format = Utils.pref.getInt("DATE_FORMAT", 4);
            if (format == 3 || format == 4) {
                for (int i = 0; i < 12; i++) {
                    months[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.f);
                }
            }
        }
        for (TextView month : months) {
            // DateUtils.format5 receives the tag string, so the visible label is derived from the
            // tag and overrides any text in the layout.
            month.setText(DateUtils.format5(month.getTag().toString()));
        }
    }

    /**
     * root holds rows of LinearLayouts, and every TextView child of a row is treated as a month
     * tile. A non-integer tag on any such child makes Integer.parseInt throw.
     */
    private void initPicker() {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout subRoot = (LinearLayout) child;
                int subChildCount = subRoot.getChildCount();
                for (int j = 0; j < subChildCount; j++) {
                    View subChild = subRoot.getChildAt(j);
                    if (subChild instanceof TextView) {
                        TextView month = (TextView) subChild;
                        // Selects the tile whose tag equals selectedMonth: init with month 5
                        // selects the tile tagged "5". A month with no matching tag leaves every
                        // tile unselected.
                        month.setSelected(selectedMonth == Integer.parseInt(month.getTag().toString()));
                    }
                }
            }
        }
        childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout subRoot = (LinearLayout) child;
                int subChildCount = subRoot.getChildCount();
                for (int j = 0; j < subChildCount; j++) {
                    View subChild = subRoot.getChildAt(j);
                    if (subChild instanceof TextView) {
                        // Each tap clears every selected tile, then selects the tapped one and
                        // stores its tag. Tapping the tile tagged "9" ends with only that tile
                        // selected and selectedMonth 9.
                        subChild.setOnClickListener(view -> {
                            Utils.playAnimateButton(view);
                            int childCountSub = root.getChildCount();
                            for (int k = 0; k < childCountSub; k++) {
                                View childSub = root.getChildAt(k);
                                if (childSub instanceof LinearLayout) {
                                    LinearLayout subRootSub = (LinearLayout) childSub;
                                    int subChildCountSub = subRootSub.getChildCount();
                                    for (int q = 0; q < subChildCountSub; q++) {
                                        View subChildSub = subRootSub.getChildAt(q);
                                        if (subChildSub instanceof TextView) {
                                            TextView monthSub = (TextView) subChildSub;
                                            if (monthSub.isSelected()) monthSub.setSelected(false);
                                        }
                                    }
                                }
                            }
                            TextView monthSub = (TextView) view;
                            monthSub.setSelected(true);
                            selectedMonth = Integer.parseInt(monthSub.getTag().toString());
                        });
                    }
                }
            }
        }
        ImageView picker_left = activity.findViewById(R.id.picker_left);
        ImageView picker_right = activity.findViewById(R.id.picker_right);
        // A tap moves the year by one; only the year text changes, and the selected month tile
        // stays as it was.
        picker_left.setOnClickListener(view -> {
            picker_ym.setText(String.valueOf(--selectedYear));
            Utils.playAnimateButton(picker_ym);
        });
        picker_right.setOnClickListener(view -> {
            picker_ym.setText(String.valueOf(++selectedYear));
            Utils.playAnimateButton(picker_ym);
        });
        // Long presses step by ten, e.g. 2024 to 2014. Returning true consumes the press, so the
        // one-step click does not also fire.
        picker_left.setOnLongClickListener(view -> {
            picker_ym.setText(String.valueOf(selectedYear -= 10));
            Utils.playAnimateButton(picker_ym);
            return true;
        });
        picker_right.setOnLongClickListener(view -> {
            picker_ym.setText(String.valueOf(selectedYear += 10));
            Utils.playAnimateButton(picker_ym);
            return true;
        });
    }

    private void setClickListener() {
        picker_ym.setOnClickListener(view -> setToday());
    }

    /**
     * Calendar.MONTH is 0-based, hence the +1: in March it is 2 and selectedMonth becomes 3. Only
     * the matching tile is passed to playAnimateButton, and every other tile is explicitly
     * deselected.
     */
    private void setToday() {
        Calendar calendar = new GregorianCalendar();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        picker_ym.setText(String.valueOf(selectedYear));
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout subRoot = (LinearLayout) child;
                int subChildCount = subRoot.getChildCount();
                for (int j = 0; j < subChildCount; j++) {
                    View subChild = subRoot.getChildAt(j);
                    if (subChild instanceof TextView) {
                        TextView month = (TextView) subChild;
                        if (selectedMonth == Integer.parseInt(month.getTag().toString())) {
                            Utils.playAnimateButton(month);
                            month.setSelected(true);
                        } else {
                            month.setSelected(false);
                        }
                    }
                }
            }
        }
    }

}
