/*
 * Shows a promotional dialog whose picture, text and store link all depend on whether one
 * particular package is installed. onCreate calls isAvailable once and hands that single result to
 * the image, the text and both tap handlers, so they always agree. Tapping the image or the text
 * dismisses the dialog and opens a store page through goAppPage.
 */
package com.garvevik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;

public class AdDialog extends Dialog {

    private Activity activity;

    public AdDialog(Activity activity) {
        super(activity, R.style.Dialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad);
        ImageView image = findViewById(R.id.ad_imageView);
        boolean available = isAvailable();
        image.setImageResource(available ? R.drawable.info_ad_decodiary : R.drawable.info_ad_vivibook);
        image.setOnClickListener(view -> {
            dismiss();
            goAppPage(available);
        });
        TextView adText = findViewById(R.id.ad_text);
        adText.setText(activity.getString(available ? R.string.comment_11 : R.string.comment_10));
        findViewById(R.id.ad_text_layout).setOnClickListener(view -> {
            dismiss();
            goAppPage(available);
        });
        findViewById(R.id.negative).setOnClickListener(view -> dismiss());
        // The cast requires the dialog to have been built with a CalendarActivity; any other
        // Activity throws ClassCastException on this tap.
        findViewById(R.id.positive).setOnClickListener(view -> {
            dismiss();
            ((CalendarActivity) activity).finishActivity();
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is mapped to
     * false.
     */
    private boolean isAvailable() {
        boolean result;
        try {
            activity.getPackageManager().getPackageInfo("com.enex7.vivibook", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException ignored) {
            result = false;
        }
        return result;
    }

    public void goAppPage(boolean available) {
        // True means the checked package is installed, so a different package is advertised; false
        // advertises the checked package itself.
        String appPackage = available ? "com.enex5.decodiary" : "com.enex7.vivibook";
        try {
            // The market: URI needs a store app to handle it; without one startActivity throws,
            // and the https store page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch(ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

}
