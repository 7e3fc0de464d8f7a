/*
 * Dialog of links to other apps. Each of five rows opens the store listing for a fixed package
 * name, and a sixth row appears only when the locale's country is KR. goToPlayStore tries the
 * market: scheme first and falls back to the web store page when no activity can handle that
 * scheme.
 */
package com.garvevik.nav;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

import java.util.Locale;

public class InfoAppsDialog extends Dialog {

    private Context context;

    public InfoAppsDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_apps_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        showInfoReviewz();

        findViewById(R.id.goToViviBook).setOnClickListener(view -> goToPlayStore("com.enex7.vivibook"));
        findViewById(R.id.goToPOPdiary).setOnClickListener(view -> goToPlayStore("com.enex.popdiary"));
        findViewById(R.id.goToTagndiary).setOnClickListener(view -> goToPlayStore("com.enex6.tagndiary"));
        findViewById(R.id.goToPOPmemo).setOnClickListener(view -> goToPlayStore("com.enex4.popmemo"));
        findViewById(R.id.goToDecoDiary).setOnClickListener(view -> goToPlayStore("com.enex5.decodiary"));

        findViewById(R.id.toolbar_close).setOnClickListener(view -> dismiss());
        ((TextView)findViewById(R.id.toolbar_title)).setText(context.getString(R.string.info_013));
    }

    private void showInfoReviewz() {

        Configuration config = context.getResources().getConfiguration();
        // From Android N the primary locale comes from the locale list; older versions only offer
        // the single deprecated locale field.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
        // getCountry returns the region code, for example KR for a ko_KR locale. An empty region
        // simply fails the check below and leaves the row hidden.
        String locale_text = locale.getCountry();

        if(locale_text.equals("KR")) {
            findViewById(R.id.reviewz_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.goToReviewz).setOnClickListener(view -> goToPlayStore("com.enex9.reviewz"));
        }
    }

    private void goToPlayStore(String appName) {
        try {
            // If the web fallback also finds no handler, its ActivityNotFoundException propagates
            // to the click listener.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }
}
