/*
 * Builds a settings row by inflating R.layout.settings_layout into this RelativeLayout and keeping
 * its switch, title and summary views in fields. Constructors that receive XML attributes apply
 * the title, summary, checked state and two visibility flags from R.styleable.SettingsLayout.
 * Afterwards, package-level setters change text, drawables, colors, visibility and the switch
 * state directly on those child views. initView must run before any attribute or setter call,
 * because every other method dereferences the three fields.
 */
package com.garvevik.nav;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garvevik.habitx.R;
import com.garvevik.lib.SwitchButton;

public class SettingsLayout extends RelativeLayout {
    SwitchButton switchButton;
    TextView title, summary;

    /**
     * A row created in code reads no attributes, so its texts and visibility stay as inflated.
     */
    public SettingsLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public SettingsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    /**
     * defStyleAttrs is not passed to super; it reaches only the attribute lookup in getAttrs.
     */
    public SettingsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs, defStyleAttrs);
    }

    private void initView() {
        // Inflating with attachToRoot false gives the child layout params built for this
        // RelativeLayout, and the addView call below then adds it exactly once.
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settings_layout, this, false);
        addView(v);

        switchButton = v.findViewById(R.id.switchButton);
        title = v.findViewById(R.id.title);
        summary = v.findViewById(R.id.summary);
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsLayout);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        // Attributes missing from attrs can be filled from the theme style that defStyle points
        // to; 0 means there is no fallback style resource.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsLayout, defStyle, 0);
        setTypeArray(typedArray);
    }

    // indices into R.styleable.SettingsLayout: 0 checked, 1 summary, 2 summary visible, 3 switch visible, 4 title
    private void setTypeArray(TypedArray array) {
        // getString returns null for an absent attribute, and setText shows null as empty text.
        // When attributes are absent, the defaults are unchecked, summary shown and switch hidden.
        String text = array.getString(R.styleable.SettingsLayout_titleText);
        title.setText(text);
        text = array.getString(R.styleable.SettingsLayout_summary);
        summary.setText(text);
        boolean checked = array.getBoolean(R.styleable.SettingsLayout_checked, false);
        switchButton.setChecked(checked);
        boolean summaryVisible = array.getBoolean(R.styleable.SettingsLayout_summaryVisible, true);
        if (summaryVisible) {
            summary.setVisibility(View.VISIBLE);
        } else {
            summary.setVisibility(View.GONE);
        }
        boolean switchVisible = array.getBoolean(R.styleable.SettingsLayout_switchVisible, false);
        if (switchVisible) {
            switchButton.setVisibility(View.VISIBLE);
        } else {
            switchButton.setVisibility(View.GONE);
        }
        // Recycling returns the array to the pool, so it must come last; nothing may read the
        // array afterwards.
        array.recycle();
    }

    void setTitle(String text) {
        title.setText(text);
    }

    void setTitle(SpannableStringBuilder builder) {
        title.setText(builder);
    }

    /**
     * Puts the drawable on the title's right side and adds dimen_8 padding; resId 0 removes both
     * the drawable and the padding.
     */
    void setTitleDrawable(int resId) {
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        title.setCompoundDrawablePadding(resId != 0 ? getContext().getResources().getDimensionPixelSize(R.dimen.dimen_8) : 0);
    }

    void setSummary(String text) {
        summary.setText(text);
    }

    void setSummary(SpannableStringBuilder builder) {
        summary.setText(builder);
    }

    /**
     * Works like setTitleDrawable, but on the summary's left side.
     */
    void setSummaryDrawable(int resId) {
        summary.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        summary.setCompoundDrawablePadding(resId != 0 ? getContext().getResources().getDimensionPixelSize(R.dimen.dimen_8) : 0);
    }

    void setChecked(boolean condition) {
        switchButton.setChecked(condition);
    }

    /**
     * color is a color resource id, not an ARGB value; ContextCompat resolves it against the
     * context.
     */
    void setSummary(String text, int color) {
        summary.setText(text);
        summary.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * GONE, rather than INVISIBLE, lets a hidden summary free its layout space.
     */
    void setSummaryVisible(boolean condition) {
        if (condition) {
            summary.setVisibility(View.VISIBLE);
        } else {
            summary.setVisibility(View.GONE);
        }
    }

    void setSwitchVisible(boolean condition) {
        if (condition) {
            switchButton.setVisibility(View.VISIBLE);
        } else {
            switchButton.setVisibility(View.GONE);
        }
    }

    boolean isChecked() {
        return switchButton.isChecked();
    }

    /**
     * true selects R.color.black_01 and false selects R.color.bluegrey_01.
     */
    void setTitleColor(boolean condition) {
        title.setTextColor(ContextCompat.getColor(getContext(), condition ? R.color.black_01 : R.color.bluegrey_01));
    }

    void setCheckedSwitchColor(boolean condition) {
        switchButton.setCheckedSwitchColor(condition);
    }

}
