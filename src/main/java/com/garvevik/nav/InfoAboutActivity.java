/*
 * Shows an about screen with the app's version name and two actions: opening the app's store page
 * through Utils.goAppsPage, and opening the license text in an InfoAboutDialog. onCreate sets the
 * layout first and then wires the toolbar, the info rows and the back handler, because each of
 * those looks up views in that layout. The toolbar close button and the system back gesture both
 * just finish the activity.
 */
package com.garvevik.nav;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.garvevik.dialog.CustomDialog;
import com.garvevik.habitx.BaseActivity;
import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

public class InfoAboutActivity extends BaseActivity {

    CustomDialog mCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_about_activity);

        initToolbar();
        initUI();
        backPressedCallback();
    }

    private void initToolbar() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.setting_016));

        ImageView close = findViewById(R.id.toolbar_close);
        close.setOnClickListener(v -> finish());
    }

    private void initUI() {
        TextView version = findViewById(R.id.habitx_version);
        TextView checkUpdate = findViewById(R.id.check_update);
        TextView openLicense = findViewById(R.id.open_license);

        version.setText(getVersionName());
        checkUpdate.setOnClickListener(infoListener);
        openLicense.setOnClickListener(infoListener);
    }

    /**
     * Reads versionName from this package's own PackageInfo, and returns an empty string if the
     * package manager reports the name as not found.
     */
    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * One listener serves both info rows and branches on the clicked view's id, so a view with any
     * other id does nothing. Mode 2 makes InfoAboutDialog show the license layout instead of the
     * data path page.
     */
    private View.OnClickListener infoListener = v -> {
        switch(v.getId()) {
            case R.id.check_update:
                Utils.goAppsPage(this);
                break;
            case R.id.open_license:
                InfoAboutDialog infoDialog = new InfoAboutDialog(this, 2);
                infoDialog.show();
                break;
        }
    };

    private boolean isInstalledGooglePlayService () {
        try {
            this.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private View.OnClickListener installClickListener = view -> {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.sync_32));
        }
        mCustomDialog.dismiss();
    };

    private View.OnClickListener dismissClickListener = view -> mCustomDialog.dismiss();

    private void installPlayService () {
        mCustomDialog = new CustomDialog(this
                , getString(R.string.sync_30)
                , getString(R.string.sync_36)
                , getString(R.string.dialog_01)
                , getString(R.string.dialog_08), dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    /**
     * Posts the toast to the UI thread, so this helper can also be called from a background
     * thread.
     */
    private void showToast(String text) {
        runOnUiThread(() -> Utils.showToast(this, text));
    }

    private void backPressedCallback() {
        // The callback is created enabled, so back presses are routed here and simply finish the
        // activity instead of using the default back handling.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finish(); }
        };

        getOnBackPressedDispatcher().addCallback(backPressedCallback);
    }
}
