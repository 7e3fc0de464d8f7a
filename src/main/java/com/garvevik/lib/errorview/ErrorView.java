/*
 * Inflates its own child views into this vertical layout and reads the styled attributes once, in
 * the constructor, to fill them and decide what shows. Button clicks go to whichever RetryListener
 * is set at click time. After construction, only setRetryListener changes anything, and only the
 * button's visibility.
 */
package com.garvevik.lib.errorview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garvevik.habitx.R;

/**
 * Empty-state panel: an image, a title, a line of text and a button, stacked and centred. The
 * parts come from the app:ev_image, app:ev_title, app:ev_subtitle and app:ev_retryText attributes;
 * a part without a value stays hidden. The button shows once a RetryListener is set.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final Button retryButton;
    private RetryListener retryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // With attachToRoot true the inflated views become children of this view, so this view's
        // findViewById finds them.
        LayoutInflater.from(context).inflate(R.layout.errorview_layout, this, true);

        ImageView image = findViewById(R.id.errorview_image);
        TextView title = findViewById(R.id.errorview_title);
        TextView subtitle = findViewById(R.id.errorview_subtitle);
        retryButton = findViewById(R.id.errorview_retry);

        // Recycling in finally returns the TypedArray even if a setter throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ErrorView);
        try {
            Drawable drawable = a.getDrawable(R.styleable.ErrorView_ev_image);
            if (drawable != null) {
                image.setImageDrawable(drawable);
                // Without an image attribute, the image keeps whatever visibility the layout
                // resource gives it.
                image.setVisibility(VISIBLE);
            }
            showText(title, a.getString(R.styleable.ErrorView_ev_title));
            showText(subtitle, a.getString(R.styleable.ErrorView_ev_subtitle));
            String retryText = a.getString(R.styleable.ErrorView_ev_retryText);
            // Missing or empty retry text leaves the button with the text from the layout
            // resource.
            if (!TextUtils.isEmpty(retryText)) retryButton.setText(retryText);
        } finally {
            a.recycle();
        }

        // The listener is read at click time, so replacing it later takes effect without
        // rebinding.
        retryButton.setOnClickListener(v -> {
            if (retryListener != null) retryListener.onRetry();
        });
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // Both null and empty text hide the view with GONE, so it takes no space in the stack.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
        // Passing null hides the button again.
        retryButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }
}
