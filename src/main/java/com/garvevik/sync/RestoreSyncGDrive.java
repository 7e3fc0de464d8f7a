/*
 * Restores the app's database from a Google Drive backup kept in a "backup" folder inside a folder
 * titled "Habitx", driven by the "mode" intent extra. In mode 1 it lists the backups and restores
 * the one the user confirms; in mode 0 it hides the list and restores the greatest-titled backup
 * directly. Control runs from onCreate through launchSyncDiaryGDrive and initService (account pick
 * or Drive client build) into syncDiaryGDrive, which checks the network and starts one of three
 * background tasks. Those tasks share fields such as mService, folderBackup, dbName, errorCode,
 * syncType and authException, setting them in the background and reading them in onPostExecute.
 * Account-picker and authorization results come back through onActivityResult, which reruns the
 * step recorded in syncType.
 */
package com.garvevik.sync;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.garvevik.dialog.CustomDialog;
import com.garvevik.habitx.BaseActivity;
import com.garvevik.habitx.R;
import com.garvevik.lib.errorview.ErrorView;
import com.garvevik.lib.shapeview.CircularLoadingView;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RestoreSyncGDrive extends BaseActivity {

    /**
     * Read from the intent in initTheme before super.onCreate; 0 selects the direct-restore flow
     * with no list, 1 the backup list flow.
     */
    private int mode;

    private Animation fadeIn, fadeOut;
    private LinearLayout intro05, intro01;
    private ImageView intro_05_img;
    private TextView intro_05_txt, intro_05_btn, intro_15_btn;
    private RelativeLayout intro_05_check;
    private CheckBox intro_05_checkbox;
    private CircularLoadingView loading;

    private ListView gDriveList;
    private ErrorView emptyView;
    private GDriveAdapter gDriveAdapter;

    private View toolbar, headerView;

    private restoreTodoGDriveNetwork restoreGDriveNetwork;
    private ArrayList<GDrive> gDriveArray = new ArrayList<>();
    /**
     * errorCode is reset to 0 by every task's onPreExecute, then set by the lookups (10 for no
     * match, 11 for several matching folders) and turned into text by ShowErrorMessage. syncType
     * records which step (1 list, 2 restore) to rerun after a retry tap, an account pick or an
     * authorization screen.
     */
    private int j, totalDrive, errorCode, syncType = 1;

    private Drive mService = null;
    private String mAccountName = null;
    /**
     * Filled by the background folder lookups; the restore task builds its query from
     * folderBackup's id, so a listing or check task must have set it first.
     */
    private File parent = null, folderBackup = null;
    /**
     * Title of the backup the user tapped; in mode 1 the restore query matches exactly this title.
     */
    private String dbName = "";

    /**
     * authException is set when an authorization screen is launched so the onPostExecute handlers
     * skip their error display while it is pending; an OK authorization result clears it.
     */
    private boolean isMainVisible = false, authException = false;

    /**
     * initTheme runs before super.onCreate so that the full-screen theme for mode 0 is in place
     * before the layout is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_gdrive);
        findViews();
        initUI();
        launchSyncDiaryGDrive();
        backPressedCallback();
    }

    private void findViews() {
        gDriveList = findViewById(R.id.gdriveList);
        loading = findViewById(R.id.gdrive_loading);
        emptyView = findViewById(R.id.gdrive_empty);

        toolbar = findViewById(R.id.gDrive_toolbar);

        intro01 = findViewById(R.id.intro_01);
        intro05 = findViewById(R.id.intro_05);
        intro_05_txt = findViewById(R.id.intro_05_txt);
        intro_05_img = findViewById(R.id.intro_05_img);
        intro_05_btn = findViewById(R.id.intro_05_btn);
        intro_15_btn = findViewById(R.id.intro_15_btn);
        intro_05_check = findViewById(R.id.intro_05_check);
        intro_05_checkbox = findViewById(R.id.intro_05_checkbox);
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.intro_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.intro_fade_out);
    }

    private void initTheme() {
        // A missing extra falls back to 1, the backup list flow.
        mode = getIntent().getIntExtra("mode", 1); // 0: 동기화, 1: 백업 복원

        if (mode == 0){
            setTheme(R.style.NotchFullScreenActivity);
        }
    }

    private void initToolbar(){
        ImageView toolbarClose = findViewById(R.id.toolbar_close);
        toolbarClose.setOnClickListener(v -> backAction());

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.vivi_082));
    }

    private void initUI() {
        // In mode 0 the list and toolbar stay hidden, so progress and errors appear only in the
        // intro panels.
        if (mode == 0){
            toolbar.setVisibility(View.GONE);
            gDriveList.setVisibility(View.GONE);
        } else {
            initToolbar();
        }

        // The checkbox mirrors the stored preference, and each tap on the row saves the new value
        // at once, so the next network check in syncDiaryGDrive already uses it.
        boolean useData = Utils.pref.getBoolean("SYNC_USE_DATA", false);
        intro_05_checkbox.setChecked(useData);

        intro_05_check.setOnClickListener(v -> {
            intro_05_checkbox.setChecked(!intro_05_checkbox.isChecked());
            Utils.savePrefs("SYNC_USE_DATA", intro_05_checkbox.isChecked());
        });

        // The retry button reruns the step that showErrorMessage stored in syncType; a value other
        // than 1 or 2 does nothing.
        intro_05_btn.setOnClickListener(v -> {
            switch (syncType) {
                case 1: syncDiaryGDrive(1); break;
                case 2: syncDiaryGDrive(2); break;
            }
        });

        intro_15_btn.setOnClickListener(v -> finish());

        // The empty view's retry action sends an email through Utils instead of repeating the
        // lookup.
        emptyView.setRetryListener(() -> Utils.sendEmail(RestoreSyncGDrive.this));
    }

    /**
     * With a built service and account it lists backups; otherwise it builds the service when the
     * Play services package is present, or else offers to install it.
     */
    private void launchSyncDiaryGDrive() {

        if (mService != null && mAccountName != null) {
            syncDiaryGDrive(1);
        } else if (isInstalledGooglePlayService()) {
            initService(1);
        } else {
            installPlayService(RestoreSyncGDrive.this);
        }
    }

    /**
     * After the network check, mode 0 always starts CheckGDriveNetwork whatever the type, while
     * mode 1 lists backups for type 1 and restores dbName for type 2. When the check fails, the
     * type goes to showErrorMessage so the retry button repeats the same step.
     */
    private void syncDiaryGDrive(int type) {
        boolean useData = Utils.pref.getBoolean("SYNC_USE_DATA", false);
        int currentNetwork = NetworkUtils.getConnectivityStatus(this);
        // Without SYNC_USE_DATA only Wi-Fi counts as usable; with it, Wi-Fi or mobile data. Any
        // other connection type always fails this check.
        boolean isNetworkEnable = !useData
                ? currentNetwork == NetworkUtils.TYPE_WIFI
                : currentNetwork == NetworkUtils.TYPE_WIFI || currentNetwork == NetworkUtils.TYPE_MOBILE;

        if (isNetworkEnable) {

            if (mode == 0){
                new CheckGDriveNetwork().execute();
            } else {
                switch (type) {
                    case 1:
                        new SyncHabitGDriveDbList().execute();
                        break;
                    case 2:
                        restoreGDriveNetwork = new restoreTodoGDriveNetwork();
                        restoreGDriveNetwork.execute();
                        break;
                }
            }
        } else {
            showErrorMessage(type, getString(R.string.intro_09));
        }
    }

    /**
     * Hides the list and shows the network panel with the given text; storing type in syncType is
     * what lets the retry button repeat the failed step.
     */
    private void showErrorMessage(int type, String message){
        gDriveList.setVisibility(View.GONE);

        intro_05_img.setImageResource(R.drawable.iv_intro_wifi);
        intro_05_txt.setText(message);
        intro05.setVisibility(View.VISIBLE);
        intro05.startAnimation(fadeIn);
        syncType = type;
    }

    /**
     * The credential is limited to the drive.file scope. With no saved account name it opens an
     * account chooser and returns at once; onActivityResult saves the choice and calls back here
     * with syncType. With a saved name it builds the Drive client and goes on to
     * syncDiaryGDrive(type).
     */
    private void initService(int type) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        if (mAccountName == null) {

            try {
                // Stored before the chooser starts because the result handler passes syncType back
                // into initService.
                syncType = type;
                Intent intent;

                // On API 23 and above the platform chooser, filtered to Google accounts, is used;
                // on older versions the credential supplies its own chooser intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            null, null, null, null);
                } else {
                    intent = credential.newChooseAccountIntent();
                }

                startActivityForResult(intent, Utils.REQUEST_SERVICE_ACCOUNT_PICKER);
            } catch (ActivityNotFoundException e) {
                // When no activity can show the chooser, a snackbar offers to open the store page
                // for Play services.
                ShowSnackbar03(getString(R.string.sync_50), getString(R.string.dialog_04));
            }

        } else {
            credential.setSelectedAccountName(mAccountName);
            mService = getDriveService(credential);
            syncDiaryGDrive(type);
        }
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        // The preference GOOGLE_ROOT_URL can override the API root; without it the library default
        // is used.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(Utils.pref.getString("GOOGLE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Lists the non-trashed children of the folder whose titles contain "habitx.20", following
     * page tokens until the token is null or empty. An IOException on any page returns null
     * without touching errorCode; an empty result sets errorCode 10 and returns null. Otherwise
     * each file is appended to the gDriveArray field, which is sorted and returned itself rather
     * than as a new list.
     */
    private ArrayList<GDrive> searchGDriveDbArray(File folder) throws IOException, IllegalArgumentException, SecurityException {
        List<File> fileList = new ArrayList<>();

        Drive.Files.List request = mService.files().list().setQ("title contains 'habitx.20' and '"
                + folder.getId() + "' in parents and trashed = false");

        do {

            try {
                FileList files = request.execute();

                fileList.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());

            } catch (IOException e) {
                request.setPageToken(null);
                return null;
            }

        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        // Each entry keeps the Drive title as its name and a formatted timestamp, from the
        // description or the title, as its date.
        if (!fileList.isEmpty()) {

            for (File item : fileList){
                gDriveDbArray(item.getTitle(), getDescription(item));
            }

            gDriveSortArray();
            return gDriveArray;
        } else {
            errorCode = 10;
        }
        return null;
    }
    
    /**
     * Titles matched by the "habitx.20" query have at least nine characters, so substring(7) stays
     * in range for them.
     */
    private String getDescription(File item){
        String date = item.getDescription();

        // When the Drive description is empty, the title after "habitx." is used as the
        // timestamp instead.
        if (TextUtils.isEmpty(date)){
            date = item.getTitle().substring(7);
        }

        return date;
    }

    private void gDriveDbArray(String title, String date) {
        // dateFormat can return null, and that null is stored as the entry's date unchanged.
        GDrive gDrive = new GDrive(title, dateFormat(date));
        gDriveArray.add(gDrive);
    }

    /**
     * Sorts by title ignoring case, then reverses, so the greatest title comes first. For titles
     * made of "habitx." plus a yyyyMMddHHmmss timestamp, lexical order equals time order, so the
     * newest backup heads the list.
     */
    private void gDriveSortArray() {
        Comparator<GDrive> comparator =
                (gDrive1, gDrive2) -> gDrive1.getGDriveName().compareToIgnoreCase(gDrive2.getGDriveName());
        Collections.sort(gDriveArray, comparator);
        Collections.reverse(gDriveArray);
    }

    /**
     * Same descending title order for raw Drive files; the restore task takes index 0, the
     * greatest title.
     */
    private void GDriveFileSortArray(List<File> dbFile) {
        Collections.sort(dbFile, (file, t1) -> file.getTitle().compareToIgnoreCase(t1.getTitle()));
        Collections.reverse(dbFile);
    }

    // 백업 데이터가 없을 경우 나타나는 화면
    private void emptyGDriveList() {
        // Shows exactly one of the empty view and the list, depending on whether any backup
        // entries were collected.
        boolean isFilesEmpty = gDriveArray.isEmpty();
        emptyView.setVisibility(isFilesEmpty ? View.VISIBLE : View.GONE);
        gDriveList.setVisibility(isFilesEmpty ? View.GONE : View.VISIBLE);
    }
    
    private String todayFormat(){
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The first switch chooses the text and the second the image and panel. Code 10 shows no
     * panel: in mode 1 it reveals the empty view, and in mode 0 it returns RESULT_OK and finishes,
     * because there is nothing to restore. Code 15 gets the network image, and every other code
     * gets the failure image.
     */
    private void ShowErrorMessage() {

        switch (errorCode) {
            case 10:
                if (mode == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    setResult();
                    finish();
                }
                break;
            case 11:
                intro_05_txt.setText(getString(R.string.intro_21));
                break;
            case 15:
                intro_05_txt.setText(getString(R.string.intro_15));
                break;
            default:
                intro_05_txt.setText(getString(R.string.intro_12));
                break;
        }

        switch (errorCode) {
            case 10:
                // 불러오기할 파일이 없습니다.
                break;
            case 15:
                intro_05_img.setImageResource(R.drawable.iv_intro_wifi);
                intro05.setVisibility(View.VISIBLE);
                intro05.startAnimation(fadeIn);
                break;
            default:
                intro_05_img.setImageResource(R.drawable.iv_intro_fail);
                intro05.setVisibility(View.VISIBLE);
                intro05.startAnimation(fadeIn);
                break;
        }
    }

    /**
     * The library's recovery intent asks the user to grant access; its result arrives as
     * REQUEST_AUTHORIZATION_SYNC in onActivityResult, which reruns syncType.
     */
    private void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
        authException = true;
        startActivityForResult(e.getIntent(), Utils.REQUEST_AUTHORIZATION_SYNC);
    }

    // 구글 드라이브에서 Habitx 폴더를 찾는다.
    public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
        // Unlike searchGDriveDbArray, an IOException here clears the page token and is rethrown,
        // so the calling task's catch blocks report it. Exactly one matching folder is returned;
        // two or more set errorCode 11, none sets 10, and both return null.
        List<File> fileList = new ArrayList<>();

        Drive.Files.List request = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' "
                + "and title = 'Habitx' and trashed = false");

        do {

            try {
                FileList files = request.execute();
                fileList.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                request.setPageToken(null);
                throw e;
            }

        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        if (fileList.size() == 1) {
            return fileList.get(0);
        } else if (fileList.size() > 1) {
            errorCode = 11;
        } else {
            errorCode = 10;
        }
        return null;
    }

    /**
     * Same paging and result rules as _isParentExists, limited to children of parent. A null
     * parent sets errorCode 10 and returns null without any request, which lets a failed parent
     * lookup pass straight through.
     */
    public File _isFolderExists(String folder_name, File parent) throws IOException, IllegalArgumentException, SecurityException {
        List<File> fileList = new ArrayList<>();

        if (parent != null) {
            Drive.Files.List request = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' "
                    + "and title = '" + folder_name + "' and '" + parent.getId() + "'"
                    + " in parents and trashed = false");

            do {
                try {
                    FileList files = request.execute();
                    fileList.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    request.setPageToken(null);
                    throw e;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            if (fileList.size() == 1) {
                return fileList.get(0);
            } else if (fileList.size() > 1) {
                errorCode = 11;
            } else {
                errorCode = 10;
            }
        } else {
            errorCode = 10;
        }
        return null;
    }

    /**
     * Recurses into subdirectories and deletes each plain file it reaches; directory entries
     * themselves are not deleted.
     */
    public void removeDirectory(java.io.File dir) {
        if (dir.isDirectory()) {
            java.io.File[] files = dir.listFiles();
            for (java.io.File file : files) {
                removeDirectory(file);
            }
        } else {
            dir.delete();
        }
    }

    /**
     * The return value of delete is ignored, so a failed deletion goes unnoticed.
     */
    private void DeleteFile(String filePath) {
        java.io.File file = new java.io.File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Parses the raw value as yyyyMMddHHmmss in the US locale and rewrites it for the UI language.
     * Japanese and Korean use fixed patterns with a 12-hour clock and an am/pm marker, so hour 13
     * prints as 01 with the PM marker. Any other language returns DateUtils.format3 of the raw
     * string. Empty input or a parse failure yields null.
     */
    private String dateFormat(String format_string) {
        if (!TextUtils.isEmpty(format_string)) {
            final SimpleDateFormat org = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String lang = getResources().getConfiguration().locale.getLanguage();
            SimpleDateFormat dest;

            switch (lang) {
                case "ja":
                    dest = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
                    break;
                case "ko":
                    dest = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
                    break;
                default:
                    return DateUtils.format3(format_string);
            }

            try {
                return dest.format(org.parse(format_string));
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /***** 플레이서비스가 설치되었는지 확인 *****/

    private boolean isInstalledGooglePlayService() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored){}
        return false;
    }

    private void installPlayService(Context context) {

        // The negative button only closes the dialog; the positive one opens the store page for
        // Play services.
        mCustomDialog = new CustomDialog(RestoreSyncGDrive.this,
                getString(R.string.sync_30),
                getString(R.string.sync_31),
                getString(R.string.dialog_01), getString(R.string.dialog_08),
                dismissClickListener, installClickListener);
        mCustomDialog.show();

    }

    /**
     * Shared by every dialog on this screen; each new dialog replaces it, so the shared dismiss
     * listener always closes the one shown last.
     */
    private CustomDialog mCustomDialog;

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * setPackage limits the intent to the Play Store app, so a device without it raises
     * ActivityNotFoundException and gets a toast instead. NO_HISTORY keeps the store screen out of
     * the back stack.
     */
    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                marketIntent.setPackage("com.android.vending");
                startActivity(marketIntent);
            } catch (ActivityNotFoundException ex) {
                showToast(getString(R.string.sync_32));
            }
            mCustomDialog.dismiss();
        }
    };

    /**
     * Posts to the UI thread because the background tasks call this from doInBackground.
     */
    public void showToast(final String message) {
        runOnUiThread(() -> Utils.showToast(RestoreSyncGDrive.this, message));
    }

    // 플레이서비스 설치하는라인 스낵비로 알려주는거!
    private Snackbar snackbar;

    /**
     * Kept in a field so that backAction can dismiss a visible snackbar before doing anything
     * else.
     */
    private void ShowSnackbar03(String message, String actionText) {
        snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                message, Snackbar.LENGTH_LONG)
                .setAction(actionText, view -> {

                    try {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        marketIntent.setPackage("com.android.vending");
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException ex) {
                        showToast(getString(R.string.sync_32));
                    }

                });

        Utils.snackBarStyle(RestoreSyncGDrive.this, snackbar);
        snackbar.show();
    }

    /***** 액션 인터페이스 *****/

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case Utils.REQUEST_SERVICE_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK) {
                    mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (mAccountName != null) {
                        Utils.savePrefs("ACCOUNT_NAME", mAccountName);
                        initService(syncType);
                    }
                } else {
                    mService = null;
                    finish();
                }
                break;
            case Utils.REQUEST_AUTHORIZATION_SYNC:
                if (resultCode == RESULT_OK) {
                    authException = false;
                    syncDiaryGDrive(syncType);
                } else {
                    mService = null;
                    finish();
                }
                break;
        }
    }

    /**
     * Mode 1 listing: finds the Habitx folder, then its backup folder, then the backups inside.
     * Every failure path returns null. A recoverable auth error sets syncType to 1 before
     * launching the recovery screen, so the list is rebuilt after consent; other errors show a
     * toast.
     */
    private class SyncHabitGDriveDbList extends AsyncTaskExecutorService<Void, Integer, ArrayList<GDrive>> {
        
        protected void onPreExecute () {
            intro05.setVisibility(View.GONE);

            loading.setVisibility(View.VISIBLE);
            loading.startAnim();

            // While syncStatus is "sync", backAction asks for confirmation instead of finishing.
            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
        }

        protected ArrayList<GDrive> doInBackground(Void unused) {
            if (mService != null) {
                try {
                    parent = _isParentExists();
                    folderBackup = _isFolderExists("backup", parent);

                    if (folderBackup != null) {
                        return searchGDriveDbArray(folderBackup);
                    }

                } catch (UserRecoverableAuthIOException e) {
                    syncType = 1;
                    catchUserRecoverableAuthIOException(e);
                } catch (IOException e) {
                    showToast(getString(R.string.backup_53));
                } catch (Exception e) {
                    showToast(getString(R.string.sync_29));
                }
            }
            return null;
        }

        /**
         * The parameter hides the field of the same name, but on success it is that same field
         * list, returned by searchGDriveDbArray.
         */
        protected void onPostExecute(ArrayList<GDrive> gDriveArray) {

            loading.setVisibility(View.GONE);
            loading.stopAnim();

            NetworkUtils.syncStatus = "ready";

            if (gDriveArray != null) {

                // The headerView guard adds the header only once; a second successful run would
                // otherwise stack another header on the list.
                if (headerView == null) {
                    View view = getLayoutInflater().inflate(R.layout.restore_list_header, null, false);
                    TextView infoText = view.findViewById(R.id.info_list_text);
                    // Non-breaking spaces stop the TextView from wrapping the header text at those
                    // spaces.
                    infoText.setText(getString(R.string.backup_39).replace(" ", "\u00A0"));
                    gDriveList.addHeaderView(view, null, false);
                    headerView = view;
                }

                gDriveAdapter = new GDriveAdapter(RestoreSyncGDrive.this,
                                                  R.layout.restore_gdrive_item, gDriveArray);
                gDriveList.setAdapter(gDriveAdapter);
                emptyGDriveList();

                gDriveList.setOnItemClickListener((parent, view, position, id) -> {
                    // After addHeaderView, the AdapterView's adapter is the header wrapper, so
                    // getItem(position) already skips the header row, which was added as not
                    // selectable.
                    GDrive item = (GDrive) parent.getAdapter().getItem(position);
                    String date = item.getGDriveDate();
                    dbName = item.getGDriveName();

                    // Confirming opens resroreGdriveClickListener, which restores the tapped title
                    // stored in dbName.
                    mCustomDialog = new CustomDialog(RestoreSyncGDrive.this,
                            getString(R.string.backup_40),
                            String.format(getString(R.string.backup_41), date),
                            getString(R.string.dialog_01), getString(R.string.dialog_11),
                                                    dismissClickListener, resroreGdriveClickListener);
                    mCustomDialog.show();
                });

            } else {

                // A null result with a service shows the error panel unless an authorization
                // screen is pending; without a service, the account setup starts again for the
                // listing step.
                if (mService != null) {

                    if (!authException) {
                        ShowErrorMessage();
                    }

                } else {
                    initService(1);
                }
            }
        }
    }

    /**
     * Mode 0 check that the backup folder exists before restoring. With no service it reports
     * success, and with no folder found onPostExecute returns RESULT_OK and finishes without
     * restoring. Errors other than a recoverable auth error are swallowed and count as failure,
     * which also ends with RESULT_OK unless authorization is pending.
     */
    private class CheckGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        protected void onPreExecute () {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();

            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
        }

        protected Boolean doInBackground(Void unused) {

            if (mService != null) {
                try {
                    parent = _isParentExists();
                    folderBackup = _isFolderExists("backup", parent);

                    return folderBackup != null;

                } catch (UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e);
                } catch (Exception ignored){}
            } else {
                return true;
            }

            return false;
        }

        protected void onPostExecute(Boolean success) {

            loading.setVisibility(View.GONE);
            loading.stopAnim();

            NetworkUtils.syncStatus = "ready";

            if (success) {

                if (folderBackup != null) {
                    restoreGDriveNetwork = new restoreTodoGDriveNetwork();
                    restoreGDriveNetwork.execute();
                } else {
                    setResult();
                    finish();
                }

            } else {

                if (!authException) {
                    setResult();
                    finish();
                }

            }
        }
    }

    /**
     * Downloads one backup over the database file and restores it. In mode 0 the query takes every
     * "habitx.20" backup in the folder, and in mode 1 only the exact title in dbName; either way
     * the greatest title after sorting is used. A recoverable auth error sets syncType to 2, so a
     * successful authorization repeats the restore.
     */
    private class restoreTodoGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        protected void onPreExecute () {

            // The list is hidden only in mode 1, where it was shown; intro01 then takes its place
            // as the progress panel.
            if (mode == 1) {
                gDriveList.setVisibility(View.GONE);
            }

            if (intro05.getVisibility() == View.VISIBLE){
                intro05.setVisibility(View.GONE);
            }

            intro01.setVisibility(View.VISIBLE);
            intro01.startAnimation(fadeIn);
            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
        }

        protected Boolean doInBackground(Void unused) {

            if (mService != null) {

                try {
                    List<File> fileList = new ArrayList<>();
                    Drive.Files.List request;

                    if (mode == 0) {
                        request = mService.files().list().setQ("title contains 'habitx.20' "
                                + "and '" + folderBackup.getId() + "' in parents and trashed = false");
                    } else {
                        // 쿼리 문자열 안의 역슬래시와 작은따옴표를 이스케이프한다.
                        String escapedName = dbName.replace("\\", "\\\\").replace("'", "\\'");
                        request = mService.files().list().setQ("title = '" + escapedName + "' and '"
                                + folderBackup.getId() + "' in parents and trashed = false");
                    }

                    do {
                        try {
                            FileList files = request.execute();
                            fileList.addAll(files.getItems());
                            request.setPageToken(files.getNextPageToken());
                        } catch (IOException e) {
                            request.setPageToken(null);
                            return false;
                        }
                    } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                    if (!fileList.isEmpty()) {
                        GDriveFileSortArray(fileList);

                        File file = fileList.get(0);
                        // Fetches the file again by id so that the download works from the full
                        // file resource rather than the list entry.
                        file = mService.files().get(file.getId()).execute();
                        // The backup is written as "habitxdb" in the database directory before
                        // DbExportRestore.restoreDb runs, and the task's result is restoreDb's
                        // return value.
                        java.io.File target = new java.io.File(PathUtils.DIRECTORY_DATABASE + "habitxdb");

                        DownloadManager downloadManager = new DownloadManager(file, target);
                        downloadManager.download(mService);

                        return DbExportRestore.restoreDb();
                    } else {
                        return false;
                    }

                } catch (UserRecoverableAuthIOException e) {
                    syncType = 2;
                    catchUserRecoverableAuthIOException(e);
                } catch (IOException e) {
                    showToast(getString(R.string.backup_53));
                } catch (Exception e) {
                    showToast(getString(R.string.sync_29));
                }
            } else {
                initService(2);
            }

            return false;
        }

        /**
         * On success it stores the account name, one timestamp for both SYNC_TIME and SAVE_TIME,
         * and the status flags, committing synchronously before returning RESULT_OK. On failure
         * with a service, the progress panel is swapped for the error panel unless authorization
         * is pending or errorCode is 1.
         */
        protected void onPostExecute(Boolean success) {

            NetworkUtils.syncStatus = "ready";

            if (success) {
                String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                Utils.edit.putString("SYNC_NAME", mAccountName);
                Utils.edit.putString("SYNC_TIME", date);
                Utils.edit.putString("SAVE_TIME", date);
                Utils.edit.putBoolean("SYNC_STATUS", true);
                Utils.edit.putBoolean("isIntro", true);
                Utils.edit.commit();

                setResult();
                finish();
            } else {
                if (mService != null){

                    if (!authException && errorCode != 1) {

                        if (intro01.getVisibility() == View.VISIBLE){
                            intro01.setVisibility(View.GONE);
                            intro01.startAnimation(fadeOut);
                        }

                        intro05.setVisibility(View.VISIBLE);
                        intro05.startAnimation(fadeIn);
                        ShowErrorMessage();
                    }

                } else {
                    initService(2);
                }
                
            }
        }
    }

    private View.OnClickListener resroreGdriveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Type 2 routes through the network check, so a failed check sets the retry button to
            // repeat the restore rather than the listing.
            syncDiaryGDrive(2);
            mCustomDialog.dismiss();
        }
    };

    /**
     * Used by the confirmation that backAction shows during a task. Only the restore task is
     * referenced, so only it can be shut down here before the screen finishes.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (restoreGDriveNetwork != null && !restoreGDriveNetwork.isCancelled()) {
                restoreGDriveNetwork.shutDown();
            }

            mCustomDialog.dismiss();
            finish();

            String message = getString(R.string.backup_71);
            Utils.showToast(RestoreSyncGDrive.this, message);
        }
    };

    /**
     * Rows are reused through a holder stored in the view tag, so findViewById runs only when a
     * row is first inflated.
     */
    private class GDriveAdapter extends ArrayAdapter<GDrive> {
        private LayoutInflater inflater;
        private ArrayList<GDrive> GDriveArray = new ArrayList<>();
        private int layoutResourceId;

        private GDriveAdapter(Context context, int layoutResourceId, ArrayList<GDrive> objects) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            GDriveArray = objects;
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            GDriveHolder holder;
            GDrive gdrive = GDriveArray.get(position);

            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new GDriveHolder();
                holder.name = row.findViewById(R.id.gdrive_name);
                holder.date = row.findViewById(R.id.gdrive_date);
                row.setTag(holder);
            } else {
                holder = (GDriveHolder) row.getTag();
            }

            holder.name.setText(gdrive.getGDriveName());
            holder.date.setText(gdrive.getGDriveDate());

            return row;
        }

        private class GDriveHolder {
            TextView name, date;
        }
    }

    /**
     * One list entry: the Drive title as the name and the formatted, possibly null, timestamp as
     * the date.
     */
    private class GDrive {
        private String gDrive_name, gDrive_date;

        private GDrive() {
        }

        private GDrive(String name, String date) {
            this.gDrive_name = name;
            this.gDrive_date = date;
        }

        private String getGDriveName() {
            return this.gDrive_name;
        }

        private void setGdriveName(String name) {
            this.gDrive_name = name;
        }

        private String getGDriveDate() {
            return this.gDrive_date;
        }

        private void setGdriveDate(String date) {
            this.gDrive_date = date;
        }
    }

    /**
     * Returns RESULT_OK with the launching intent as the result data.
     */
    private void setResult(){
        setResult(RESULT_OK, getIntent());
    }

    private void backPressedCallback(){
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    /**
     * Back first dismisses a visible snackbar; otherwise, while a task is marked "sync", it asks
     * before cancelling, and in any other case it simply finishes.
     */
    private void backAction(){

        if (snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        } else if (NetworkUtils.syncStatus.equals("sync")) {

            mCustomDialog = new CustomDialog(RestoreSyncGDrive.this,
                    getString(R.string.backup_67),
                    getString(R.string.backup_68),
                    getString(R.string.backup_69), getString(R.string.backup_70),
                    cancelClickListener, dismissClickListener);
            mCustomDialog.show();

        } else {
            finish();
        }
    }
}
