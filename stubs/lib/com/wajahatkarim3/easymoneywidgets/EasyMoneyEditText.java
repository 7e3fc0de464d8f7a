// Stand-in for the unserved library com.wajahatkarim3.easymoneywidgets (EasyMoneyEditText),
// written from its caller in this app (habitx/HabitAddActivity). Not the library's code; no
// currency symbol and none of its app: attributes.
package com.wajahatkarim3.easymoneywidgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText for amounts: while typing, the whole-number part is grouped by thousands with ","
 * (and "." starts the decimals); getValueString gives the plain number back, e.g. "1,234.5" gives
 * "1234.5" and an empty field gives "".
 */
public class EasyMoneyEditText extends AppCompatEditText {
    private boolean formatting = false;

    public EasyMoneyEditText(Context context) {
        super(context);
        init();
    }

    public EasyMoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EasyMoneyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                String raw = s.toString();
                String formatted = group(plain(raw));
                if (formatted.equals(raw)) return;
                // The cursor keeps its place among the digits after it.
                int selection = getSelectionEnd();
                if (selection < 0 || selection > raw.length()) selection = raw.length();
                int digitsAfter = countDigits(raw.substring(selection));
                formatting = true;
                s.replace(0, s.length(), formatted);
                formatting = false;
                setSelection(positionBefore(formatted, digitsAfter));
            }
        });
        // Text set before the listener (e.g. android:text) is grouped too.
        if (getText() != null && getText().length() > 0) setText(getText().toString());
    }

    /** The typed number without grouping: digits and at most one ".", or "" when empty. */
    public String getValueString() {
        return getText() == null ? "" : plain(getText().toString());
    }

    /** Keeps the digits and the first "."; drops leading zeros of the whole part. */
    private static String plain(String text) {
        StringBuilder sb = new StringBuilder();
        boolean dot = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            } else if (ch == '.' && !dot) {
                dot = true;
                sb.append(ch);
            }
        }
        int zeros = 0;
        while (zeros < sb.length() - 1 && sb.charAt(zeros) == '0' && sb.charAt(zeros + 1) != '.') zeros++;
        return sb.substring(zeros);
    }

    /** Inserts "," every three digits of the whole part of a plain number. */
    private static String group(String plain) {
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) sb.append(',');
            sb.append(whole.charAt(i));
        }
        if (dot >= 0) sb.append(plain.substring(dot));
        return sb.toString();
    }

    private static int countDigits(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= '0' && ch <= '9') || ch == '.') count++;
        }
        return count;
    }

    /** The index in text that has the given number of digits and dots after it. */
    private static int positionBefore(String text, int count) {
        int pos = text.length();
        while (pos > 0 && count > 0) {
            pos--;
            if (text.charAt(pos) != ',') count--;
        }
        return pos;
    }
}
