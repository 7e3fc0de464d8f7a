/*
 * Runs the first-launch intro as a two-page pager: page 0 shows the app version and two icon-led
 * hint lines, and page 1 offers a restore from a Google Drive account or from a file on the
 * device. The adapter also acts as the page listener, so a swipe updates currentPosition, and
 * setIndicator reads it to highlight a dot and relabel the skip button. A successful Drive restore
 * and a successful import reported through importSuccessful both rebuild the shared database
 * handle and leave through startMainActivity, which also ends the skip path.
 */
package com.garvevik.intro;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.export.SettingsImportData;
import com.garvevik.habitx.R;
import com.garvevik.lib.shapeview.CenteredImageSpan;
import com.garvevik.sqlite.helper.HabitDBHelper;
import com.garvevik.sync.RestoreSyncGDrive;
import com.garvevik.sync.SyncActivity;
import com.garvevik.utils.PermissionUtils;
import com.garvevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends SyncActivity {

    private ViewPager mPager;
    private IntroPagerAdapter mAdapter;
    /**
     * Index of the visible page, 0 or 1, set in onCreate and onPageSelected and read by
     * setIndicator and the skip button.
     */
    private int currentPosition;
    /**
     * Time of the last back press that showed the exit toast; it starts at zero, so the first
     * press can never exit.
     */
    private long pressTime;
    private TextView intro_skip;
    private ImageView indicator1, indicator2;

    public boolean isImportSuccessful;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        indicator1 = findViewById(R.id.intro_indicator1);
        indicator2 = findViewById(R.id.intro_indicator2);
        intro_skip = findViewById(R.id.intro_skip);

        mPager = findViewById(R.id.intro_pager);
        mAdapter = new IntroPagerAdapter(this);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(mAdapter);

        // On page 0 the button only advances to page 1; on page 1 it leaves the intro for the
        // calendar.
        intro_skip.setOnClickListener(view -> {
            if (currentPosition == 0) {
                mPager.setCurrentItem(1);
            } else {
                startMainActivity();
            }
        });

        // Set before setIndicator so the first page's dot and label show at start, matching the
        // pager's initial item 0.
        currentPosition = 0;

        setIndicator();

        backPressedCallback();
    }

    /**
     * Mirrors currentPosition into the two dot views and the skip label; for example, after a
     * swipe to page 1, indicator2 is selected, indicator1 is cleared and the label switches to the
     * intro_17 string.
     */
    private void setIndicator() {
        indicator1.setSelected(currentPosition == 0);
        indicator2.setSelected(currentPosition == 1);

        intro_skip.setText(getString(currentPosition == 0 ? R.string.intro_18 : R.string.intro_17));
    }

    /**
     * Serves as both the pager's content source and its page-change listener, so page selection
     * writes straight into the activity's fields.
     */
    private class IntroPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private LayoutInflater mInflater;

        private IntroPagerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Inflates a fresh layout for each position and fills it through IntroVersion or
         * IntroAccount; the view itself is returned as the page key, which isViewFromObject
         * compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.intro_01, null);
                    IntroVersion(view);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.intro_02, null);
                    IntroAccount(view);
                    break;
            }

            container.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each key is the page view itself, so the cast holds for every page made by
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            currentPosition = position;
            setIndicator();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public int getCount() {
            // Must stay in step with the positions handled in instantiateItem and with the two
            // indicator views.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Fills page 0: the version name from Utils and two hint lines, each led by an add or check
     * icon.
     */
    @SuppressLint("SetTextI18n")
    private void IntroVersion(View view) {
        // 버전
        TextView intro_version = view.findViewById(R.id.intro_version);
        intro_version.setText(Utils.getVersionName(this));

        TextView textOne = view.findViewById(R.id.text_01);
        TextView textTwo = view.findViewById(R.id.text_02);

        textOne.setText(introSpan(getString(R.string.intro_005), R.drawable.ic_add_white));
        textTwo.setText(introSpan(getString(R.string.intro_006), R.drawable.ic_check_white));
    }

    /**
     * Prefixes the message with a placeholder and two spaces, then covers only the first character
     * with the icon span; for example "Tap" becomes "*  Tap", with the icon drawn at index 0 and
     * the spaces keeping a gap before the text.
     */
    private SpannableString introSpan(String msg, int icon) {
        String replacedMsg = "*  " + msg;
        SpannableString spannableString = new SpannableString(replacedMsg);
        // the leading "*" is replaced by the icon
        spannableString.setSpan(new CenteredImageSpan(this, icon), 0, 1, 0);
        return spannableString;
    }

    /**
     * Wires page 1's two restore routes: the account button leads to the Drive account picker, and
     * the device button hands off to SettingsImportData to choose a file.
     */
    private void IntroAccount(View view) {

        view.findViewById(R.id.intro_account).setOnClickListener(v -> {

            // Request code REQUEST_GET_ACCOUNT must match the check in onRequestPermissionsResult.
            // If the permission is already granted, the picker opens at once.
            if (PermissionUtils.checkAccountPermission(this, Utils.REQUEST_GET_ACCOUNT))
                launchGooglePicker();
        });

        view.findViewById(R.id.restore_device).setOnClickListener(v -> {
            SettingsImportData importData = new SettingsImportData(this, 0);
            importData.selectSafFile();
        });
    }

    /**
     * Second half of the account button's permission request: the picker opens only when the first
     * result is a grant, so a denial or an empty result array from a cancelled request does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Utils.REQUEST_GET_ACCOUNT && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            launchGooglePicker();
    }

    /**
     * Handles three results: the account picker, whose chosen name is saved before the Drive
     * restore screen starts; that restore screen, whose success enters the calendar; and the file
     * chooser for a local import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 계정 선택
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // A missing account name leaves the user on the intro with nothing saved.
                    if (name != null) {
                        Utils.savePrefs("ACCOUNT_NAME", name);

                        Intent intent = new Intent(IntroActivity.this, RestoreSyncGDrive.class);
                        intent.putExtra("mode", 0);
                        // Started for a result so that the REQUEST_SYNC_GDRIVE case below learns
                        // whether the restore finished.
                        startActivityForResult(intent, REQUEST_SYNC_GDRIVE);
                        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
                    }
                }
                break;
            // 복원
            case REQUEST_SYNC_GDRIVE:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the shared handle in Utils.db before leaving, so the next screen
                    // does not keep the handle opened before the restore.
                    Utils.db = HabitDBHelper.reInstance(IntroActivity.this);

                    startMainActivity();
                }
                break;

            // 로컬 복원
            case Utils.REQUEST_SAF_FILE:

                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {

                        List<Uri> uriArr = new ArrayList<>();

                        // single selection only
                        if (data.getClipData() == null) {
                            // Only a result without clip data is imported; a result carrying
                            // several items falls through and nothing is imported.
                            Uri uri = data.getData();

                            uriArr.add(uri);

                            SettingsImportData importData = new SettingsImportData(IntroActivity.this, 0);
                            importData.scopedStorage(uriArr.get(0));
                        }
                    }
                }
                break;
        }
        // Cleared after every result, whatever the request code or outcome.
        Utils.lockState2 = false;
    }

    /**
     * Public entry for reporting an import outcome: success does the same database rebuild and
     * exit as a Drive restore, and failure leaves the intro open.
     */
    public void importSuccessful(boolean success) {
        if (success) {
            Utils.db = HabitDBHelper.reInstance(IntroActivity.this);

            startMainActivity();
        }
    }

    private void requestSetting() {
        try {
            startActivityForResult(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName())), REQUEST_PERMISSION_SETTINGS);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), REQUEST_PERMISSION_SETTINGS);
        }
    }

    /**
     * Posts the toast to the main thread, so callers on any thread can use it.
     */
    public void showToast(String msg) {
        runOnUiThread(() -> Utils.showToast(IntroActivity.this, msg));
    }

    /**
     * Saving isIntro as true makes SplashActivity route straight to CalendarActivity on later
     * launches; finish removes the intro from the back stack before the fade transition is
     * applied.
     */
    private void startMainActivity() {
        Utils.isResetCalendar = true;

        Utils.savePrefs("isIntro", true);
        startActivity(new Intent(IntroActivity.this, CalendarActivity.class));
        finish();
        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    /**
     * Registered as enabled, so it replaces the default back behaviour for the whole life of the
     * activity.
     */
    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    /**
     * Two presses within 2000 ms exit the app: the first stores the time and shows a toast, and a
     * second inside the window calls finishAffinity. For example, presses at 5000 and 6500 exit,
     * while presses at 5000 and 7200 only restart the window.
     */
    private void backAction() {

        if (System.currentTimeMillis() - pressTime < 2000) {
            finishAffinity();
            return;
        }
        pressTime = System.currentTimeMillis();
        Utils.showToast(this, getString(R.string.diary_30));
    }
}
