/*
 * Keeps the app's single database file in step with a "Habitx" folder on Google Drive and its
 * "backup" subfolder, by uploading, downloading or choosing between the two. Entry points check
 * the account permission, Play Services and the account name, then build the shared static Drive
 * client. syncGDrive checks the network and the account, then starts one of four background tasks.
 * Each task calls setPreExecute first, does Drive work off the UI thread, then calls
 * setPostExecute. These steps share state through instance fields (timeStamp, authStatus,
 * folderError, driveSyncTime), through NetworkUtils.syncStatus and through preferences keys such
 * as SAVE_TIME, SYNC_TIME and SYNC_NAME.
 */
package com.garvevik.sync;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.dialog.CustomDialog;
import com.garvevik.dialog.SyncDialog;
import com.garvevik.habitx.BaseActivity;
import com.garvevik.habitx.R;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.PermissionUtils;
import com.garvevik.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base activity holding the sync logic. The inner task classes are non-static so that they can
 * reach its fields and Drive helpers.
 */
@SuppressLint("StaticFieldLeak")
public class SyncActivity extends BaseActivity {

    /**
     * Request code for the account chooser opened by launchGooglePicker and initService.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 21;
    /**
     * Request codes 22 to 24 tell apart which Drive operation raised the consent screen: sync
     * (also used by the account-change task), backup or restore.
     */
    public static final int REQUEST_AUTHORIZATION_SYNC = 22;
    public static final int REQUEST_AUTHORIZATION_BACKUP = 23;
    public static final int REQUEST_AUTHORIZATION_RESTORE = 24;
    public static final int REQUEST_PERMISSION_SETTINGS = 20;
    public static final int REQUEST_SYNC_GDRIVE = 2500;

    /**
     * Static, so one Drive client is shared by every instance of this activity. While it is null,
     * each task calls initService instead of doing Drive work.
     */
    public static Drive mService;
    public String mAccountName = null;
    /**
     * Stamp of the current operation in yyyyMMddHHmmss form. setPreExecute sets it to now; a
     * restore replaces it with the backup's stamp, and an equal-stamp sync with driveSyncTime.
     * setPostExecute stores it as SAVE_TIME on success.
     */
    public String timeStamp = "";
    /**
     * Set true when Drive work begins and kept true on a plain IOException. It is cleared on a
     * recoverable auth error, any other exception or a missing client. setPostExecute uses it to
     * decide whether to show the red failure state.
     */
    public boolean authStatus = false;
    /**
     * Set when a folder lookup finds more than one matching folder. Once set, folder creation is
     * refused and the IOException toast is suppressed. setPreExecute resets it.
     */
    public boolean folderError;
    /**
     * Stamp of the newest Drive backup, read from its description or title.
     */
    public String driveSyncTime;
    public CustomDialog mCustomDialog;
    public Snackbar mSnackBar;
    public SyncDialog syncDialog;
    public TextView sync_date, sync_account;
    public ImageView sync_icon, sync_fail;

    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the activity is
     * in the foreground.
     */
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    public View.OnClickListener dismissSyncClickListener = view -> syncDialog.dismiss();

    /**
     * Handles the choice made in the account-change SyncDialog. Choice 1 uploads the local data
     * over this account's backups, choice 2 restores the newest backup. Any other value only
     * closes the dialog.
     */
    public View.OnClickListener setSyncClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int type = syncDialog.getSync();
            switch (type) {
                case 1: // Backup
                    new backupDiaryGDriveNetwork().execute();
                    break;
                case 2: // Restore
                    new restoreDiaryGDriveNetwork().execute();
                    break;
            }

            syncDialog.dismiss();
        }
    };

    /**
     * Opens the Play Services page, restricted to the Play Store package so that no browser is
     * offered. A toast is shown if the store is absent. The dialog is dismissed in both cases.
     */
    public View.OnClickListener installClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(SyncActivity.this, getString(R.string.sync_32));
            }

            mCustomDialog.dismiss();
        }
    };

    /**
     * Relies on CalendarActivity.PopActivity being a CalendarActivity.
     */
    private View.OnClickListener goSettingsListener = v -> {
        mCustomDialog.dismiss();
        ((CalendarActivity) CalendarActivity.PopActivity).openSettings();
    };

    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * On API 23 and later the system chooser is limited to Google accounts. Older releases use the
     * credential's own chooser intent. Either way the pick comes back under
     * REQUEST_ACCOUNT_PICKER, and a missing chooser leads to a snackbar that offers the Play
     * Store.
     */
    public void launchGooglePicker() {

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(SyncActivity.this,
                Collections.singletonList(DriveScopes.DRIVE_FILE));

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
            } else {
                startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }
        } catch (ActivityNotFoundException e) {
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }

    }

    /**
     * Silent variant for automatic sync: does nothing when Drive sync is turned off.
     */
    public void startSyncGDrive() {
        if (Utils.isSyncGoogleDrive()) {
            goSyncGDrive(1); // start Sync
        }
    }

    /**
     * User-triggered variant: shows a toast instead of syncing when Drive sync is off.
     */
    public void launchSyncGDrive() {
        if (!Utils.isSyncGoogleDrive()) {
            Utils.showToast(SyncActivity.this, getString(R.string.deco_032));
        } else {
            goSyncGDrive(1); // start Sync
        }
    }

    /**
     * Called after local saves. With Drive sync off, it only counts saves toward a reminder, and
     * only when export is also off. With Drive sync on, it runs a backup (type 2).
     */
    public void launchBackupDataToGDrive() {
        if (!Utils.isSyncGoogleDrive()) {

            if (!Utils.isSyncExport()) {
                disableSyncDiaryGDrive();
            }

        } else {
            goSyncGDrive(2);
        }

    }

    /**
     * Type selects the work: 1 sync, 2 backup, 4 restore. Nothing happens unless PermissionUtils
     * grants the account permission. A client is built first when the static service or the
     * account name is missing, and Play Services must be installed for that.
     */
    public void goSyncGDrive(int type) {
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        if (PermissionUtils.checkAccountPermission(SyncActivity.this, type)) {

            if (mService == null || mAccountName == null) {

                if (isInstalledGooglePlayService()) {
                    initService(type);
                } else {
                    installPlayService(SyncActivity.this);
                }

            } else {
                syncGDrive(type);
            }

        }

    }

    /**
     * Precondition: mAccountName is non-null, which both callers ensure. With SYNC_USE_DATA off
     * only Wi-Fi is accepted; with it on, Wi-Fi or mobile. An empty SYNC_NAME, meaning no earlier
     * successful sync, counts as the same account. A different account runs
     * accountChangeGDriveNetwork whatever the type. Types other than 1, 2 and 4 start no task.
     */
    public void syncGDrive(int type) {

        boolean sync3G = Utils.pref.getBoolean("SYNC_USE_DATA", false);
        int conn = NetworkUtils.getConnectivityStatus(SyncActivity.this);
        String syncAccount = Utils.pref.getString("SYNC_NAME", "");

        if (!sync3G) {
            if (conn == NetworkUtils.TYPE_WIFI) {
                if (mAccountName.equals(syncAccount) || syncAccount.length() == 0) {
                    switch (type) {
                        case 1: // sync
                            new syncDiaryGDriveNetwork().execute();
                            break;
                        case 2: // backup
                            new backupDiaryGDriveNetwork().execute();
                            break;
                        case 4: // restore
                            new restoreDiaryGDriveNetwork().execute();
                            break;
                    }
                } else {
                    new accountChangeGDriveNetwork().execute();
                }
            } else {
                showToastOnUiThread(getString(R.string.sync_10));
            }
        } else {
            if (conn == NetworkUtils.TYPE_WIFI || conn == NetworkUtils.TYPE_MOBILE) {
                if (mAccountName.equals(syncAccount) || syncAccount.length() == 0) {
                    switch (type) {
                        case 1: // sync
                            new syncDiaryGDriveNetwork().execute();
                            break;
                        case 2: // backup
                            new backupDiaryGDriveNetwork().execute();
                            break;
                        case 4: // restore
                            new restoreDiaryGDriveNetwork().execute();
                            break;
                    }
                } else {
                    new accountChangeGDriveNetwork().execute();
                }
            } else {
                showToastOnUiThread(getString(R.string.sync_15));
            }
        }

    }

    /**
     * Counts saves in SAVE_COUNT and shows the settings reminder on every fifteenth. For example,
     * a stored 14 becomes 15, 15 % 15 is 0, the dialog is posted after 100 ms, and 15 is saved;
     * the next save stores 16 with no dialog.
     */
    public void disableSyncDiaryGDrive() {
        int cnt = Utils.pref.getInt("SAVE_COUNT", 0);
        ++cnt;

        if (cnt % 15 == 0) {
            new Handler().postDelayed(() -> {
                mCustomDialog = new CustomDialog(SyncActivity.this, getString(R.string.settings_059),
                        getString(R.string.ss_046), getString(R.string.dialog_19),
                        getString(R.string.dialog_20), dismissClickListener, goSettingsListener);
                mCustomDialog.show();

            }, 100);

        }

        Utils.savePrefs("SAVE_COUNT", cnt);
    }

    /**
     * Records the save time first, so that a following sync sees the device as newer. The backup
     * is skipped while a task has syncStatus set to "sync", and otherwise delayed 100 ms.
     */
    public void saveTime_launchBackupData() {
        saveTime();

        if (!NetworkUtils.syncStatus.equals("sync")) {
            new Handler().postDelayed(this::launchBackupDataToGDrive, 100);
        }

    }

    public void saveTime() {
        // This local timeStamp shadows the field, which keeps the stamp of the last Drive
        // operation.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        Utils.savePrefs("SAVE_TIME", timeStamp);
        Utils.isSave = true;
    }

    /**
     * Must run before any Drive work. backupDiaryGDrive and restoreDiaryGDrive return false unless
     * syncStatus is "sync", which is set here.
     */
    public void setPreExecute() {

        // The view changes are posted to the UI thread through runOnUiThread.
        Thread myThread = new Thread(() -> runOnUiThread(() -> {

            sync_icon.setColorFilter(ContextCompat.getColor(SyncActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
            Animation rotateAnimation = AnimationUtils.loadAnimation(SyncActivity.this, R.anim.rotate_around);
            sync_icon.startAnimation(rotateAnimation);
            sync_fail.setVisibility(View.GONE);
            sync_date.setTextColor(ContextCompat.getColor(SyncActivity.this, R.color.white));
            sync_date.setText(getString(R.string.sync_01));

        }));

        myThread.start();

        // One stamp is used for both SYNC_TIME (last attempt, shown by setSyncDate) and the field
        // that names a new backup.
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

        Utils.savePrefs("SYNC_TIME", timeStamp);

        NetworkUtils.syncStatus = "sync";
        folderError = false;

    }

    /**
     * Always resets syncStatus to "ready", which stops the spinner and allows the next backup. On
     * success it saves SYNC_STATUS, SYNC_NAME and SAVE_TIME in one commit, so SAVE_TIME matches
     * the stamp now on Drive and a later sync finds the two equal.
     */
    public void setPostExecute(Boolean result) {
        sync_icon.clearAnimation();
        NetworkUtils.syncStatus = "ready";

        if (result) {

            setSyncDate();

            Utils.edit.putBoolean("SYNC_STATUS", true);
            Utils.edit.putString("SYNC_NAME", mAccountName);
            Utils.edit.putString("SAVE_TIME", timeStamp);
            Utils.edit.commit();

        } else {

            Utils.savePrefs("SYNC_STATUS", false);

            // Only failures with authStatus true, such as network errors, show the red icon and
            // date. The duplicate-folder dialog appears only when folderError is set and the
            // calendar activity is still alive.
            if (authStatus) {
                sync_icon.setColorFilter(ContextCompat.getColor(SyncActivity.this, R.color.date_red), PorterDuff.Mode.SRC_IN);
                sync_fail.setVisibility(View.VISIBLE);
                sync_date.setTextColor(ContextCompat.getColor(SyncActivity.this, R.color.date_red));
                setSyncDate();

                Utils.savePrefs("AUTH_STATUS", true);

                if (CalendarActivity.PopActivity != null && !CalendarActivity.PopActivity.isFinishing() && folderError) {
                    syncDialog = new SyncDialog(CalendarActivity.PopActivity, 3, getString(R.string.sync_37), getString(R.string.sync_38), dismissSyncClickListener);
                    syncDialog.show();
                }
            } else {
                Utils.savePrefs("AUTH_STATUS", false);
            }

        }

    }

    public void setSyncDate() {
        String syncTime = Utils.pref.getString("SYNC_TIME", "");
        sync_date.setText(String.format(getString(R.string.vivi_087), DateUtils.format7(syncTime)));
    }

    public void initAccount() {
        sync_account.setText(Utils.pref.getString("ACCOUNT_NAME", getString(R.string.profile_004)));
    }

    /**
     * Launches the consent intent carried by the exception and clears authStatus, so the failure
     * is not shown as a sync error.
     */
    public void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException exception, int requestCode) {
        // requestCode (22 to 24) is for the consent screen the exception carries.
        Utils.callActivityForResult(SyncActivity.this, exception.getIntent(), requestCode);
        authStatus = false;
    }

    /**
     * When folderError is set, the toast is left out because the duplicate-folder dialog in
     * setPostExecute reports the problem instead.
     */
    public void catchSecurityIOException(IOException exception) {
        if (!folderError) {
            showToastOnUiThread(getString(R.string.backup_53));
        }
        authStatus = true;
    }

    public void catchSecurityException(Exception exception) {
        showToastOnUiThread(getString(R.string.sync_52));
        authStatus = false;
    }

    /**
     * Uploads the exported database as "habitx." plus timeStamp into Habitx/backup, creating
     * either folder if it is missing, and then prunes old backups. Returns true only when the
     * insert returned a file. It returns false when no parent folder can be had, when the export
     * fails, or when an exception is turned into a status by the catch helpers.
     */
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    public boolean backupDiaryGDrive() {

        if (NetworkUtils.syncStatus.equals("sync")) {

            try {
                authStatus = true;

                File fileMetadata;
                File file = null;

                File parentMetadata = _createParent();

                if (parentMetadata != null) {

                    // exportDb is expected to leave the database copy at DIRECTORY_DATABASE +
                    // "habitxdb", which is the file uploaded below.
                    boolean result = DbExportRestore.exportDb();

                    if (result) {

                        java.io.File checkFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "habitxdb");

                        FileContent mediaContent = new FileContent("", checkFile);

                        // get or create the backup folder at Google Drive
                        File backupMetadata = _createFolder("backup", parentMetadata);

                        if (backupMetadata != null) {

                            fileMetadata = new File();
                            // The stamp goes into both the title and the description.
                            // getDescription prefers the description and falls back to the title
                            // suffix.
                            fileMetadata.setTitle("habitx." + timeStamp);
                            fileMetadata.setMimeType("");
                            fileMetadata.setDescription(timeStamp);
                            fileMetadata.setParents(Collections.singletonList(new ParentReference().setId(backupMetadata.getId())));

                            file = mService.files().insert(fileMetadata, mediaContent).execute();

                            // delete oldest files
                            deleteOldGDriveDb(backupMetadata);

                        }

                        // The local export copy is removed whether or not the upload happened.
                        removeDirectory(checkFile);

                        if (file != null) {
                            return true;
                        }

                    } else {
                        return false;
                    }

                }

            } catch (UserRecoverableAuthIOException e) {

                catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_BACKUP);
                return false;

            } catch (IOException e) {

                catchSecurityIOException(e);
                return false;

            } catch (Exception e) {
                catchSecurityException(e);
                return false;
            }

        }

        return false;

    }

    /**
     * Downloads the newest backup in Habitx/backup over the local export path and hands it to
     * DbExportRestore.restoreDb. timeStamp becomes that backup's stamp, so setPostExecute records
     * it as SAVE_TIME. Lookups here never create folders, and a missing folder or empty list gives
     * false.
     */
    public boolean restoreDiaryGDrive() {

        if (NetworkUtils.syncStatus.equals("sync")) {

            try {
                authStatus = true;

                File parentMetadata = _isParentExists();

                if (parentMetadata != null) {

                    final File backupMetadata = _isFolderExists("backup", parentMetadata);

                    if (backupMetadata != null) {

                        List<File> result = new ArrayList<File>();
                        Files.List request;

                        // Only titles containing "habitx.20" in the backup folder that are not
                        // trashed are listed. A failed page ends the restore with false.
                        request = mService.files().list().setQ("title contains 'habitx.20' and '" + backupMetadata.getId() + "' in parents and trashed = false");
                        do {
                            try {

                                FileList files = request.execute();
                                result.addAll(files.getItems());
                                request.setPageToken(files.getNextPageToken());

                            } catch (IOException e) {
                                request.setPageToken(null);
                                return false;
                            }
                        } while (request.getPageToken() != null && request.getPageToken().length() > 0);


                        if (!result.isEmpty()) {

                            // After sorting, index 0 is the backup with the greatest stamp.
                            GDriveFileSortArray(result);

                            // get first file
                            File file = result.get(0);

                            // Full metadata is fetched again by id for the DownloadManager.
                            File remoteFile = mService.files().get(file.getId()).execute();

                            java.io.File localFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "habitxdb");

                            DownloadManager downloadManager = new DownloadManager(remoteFile, localFile);
                            downloadManager.download(mService);

                            timeStamp = getDescription(remoteFile);

                            boolean restored = DbExportRestore.restoreDb();

                            if (restored) {
                                // Clears the files left in the database working directory once the
                                // restore has succeeded.
                                removeDirectory(new java.io.File(PathUtils.DIRECTORY_DATABASE));
                                return true;
                            } else {
                                return false;
                            }

                        }

                    }

                }

            } catch (UserRecoverableAuthIOException e) {

                catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_RESTORE);

            } catch (IOException e) {

                catchSecurityIOException(e);
                return false;

            } catch (Exception e) {
                catchSecurityException(e);
                return false;
            }

        }

        return false;
    }

    /**
     * Builds the Drive client for the stored account and continues straight to syncGDrive. With no
     * stored account it opens the account chooser instead, so the requested operation does not run
     * now.
     */
    public void initService(int type) {
        // Initialize sync service
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(SyncActivity.this,
                Collections.singletonList(DriveScopes.DRIVE_FILE));

        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        if (mAccountName != null) {
            credential.setSelectedAccountName(mAccountName);
            mService = getDriveService(credential);
            syncGDrive(type);

        } else {

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
                } else {
                    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                }

            } catch (ActivityNotFoundException e) {
                ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
            }

        }
    }

    /**
     * Play Services counts as installed when its package can be looked up. The flag 0 asks for no
     * extra information.
     */
    public boolean isInstalledGooglePlayService() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * The GOOGLE_ROOT_URL preference can point the client at another endpoint; the library default
     * is used otherwise.
     */
    public Drive getDriveService(GoogleAccountCredential credential) {
        return new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(Utils.pref.getString("GOOGLE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Sorts titles case-insensitively, then reverses, giving newest first. This works because
     * every stamp has the same 14-digit width: two titles that first differ at a digit 3 and a
     * digit 7 put the 7 title ahead.
     */
    private void GDriveFileSortArray(List<File> itemsList) {
        Collections.sort(itemsList, (first, second) -> first.getTitle().compareToIgnoreCase(second.getTitle()));
        Collections.reverse(itemsList);
    }

    /**
     * Falls back to the title with its first 7 characters removed, which is the length of
     * "habitx.". So "habitx." followed by a stamp yields the stamp alone.
     */
    public String getDescription(File file) {

        String name = file.getDescription();

        if (TextUtils.isEmpty(name)) {
            name = file.getTitle().substring(7);
        }

        return name;
    }

    /**
     * Returns the single "Habitx" folder, matched by name anywhere in the Drive, or creates one
     * with no parent set. If duplicates were found it returns null rather than adding a third.
     */
    public File _createParent() throws IOException, IllegalArgumentException, SecurityException {

        File file = _isParentExists();

        if (file != null) {
            return file;
        }

        if (folderError) {
            return null;
        }

        File metadata = new File();
        metadata.setTitle("Habitx");
        metadata.setMimeType("application/vnd.google-apps.folder");

        return mService.files().insert(metadata).execute();

    }

    /**
     * Same pattern as _createParent, limited to folders directly inside the given parent. A null
     * parent yields null.
     */
    public File _createFolder(String title, File parent) throws IOException, IllegalArgumentException, SecurityException {

        if (parent != null) {

            File file = _isFolderExists(title, parent);

            if (file != null) {
                return file;
            }

            if (folderError) {
                return null;
            }

            File folder = new File();
            folder.setTitle(title);
            folder.setMimeType("application/vnd.google-apps.folder");
            folder.setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));

            return mService.files().insert(folder).execute();

        }

        return null;
    }

    /**
     * Collects every page of matches. The loop repeats while the response gives a non-empty
     * next-page token. Exactly one match is returned; several set folderError; none, or several,
     * give null.
     */
    public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {

        List<File> result = new ArrayList<File>();
        Files.List request;

        request = mService.files()
                .list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'Habitx' and trashed = false");

        do {
            try {
                FileList files = request.execute();

                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());

            } catch (IOException e) {
                // The token is cleared before the exception is rethrown, so the caller's catch
                // handles it.
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        if (result.size() == 1) {
            return result.get(0);
        } else if (result.size() > 1) {
            folderError = true;
        }

        return null;

    }

    /**
     * Same lookup as _isParentExists but for a folder of the given title within the parent. A null
     * parent, as when no Habitx folder was found, returns null without calling Drive.
     */
    public File _isFolderExists(String title, File parent) throws IOException, IllegalArgumentException, SecurityException {

        if (parent != null) {

            List<File> result = new ArrayList<File>();
            Files.List request;

            request = mService.files()
                    .list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + title + "' and '" + parent.getId()
                            + "' in parents and trashed = false");
            do {
                try {
                    FileList files = request.execute();

                    result.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());

                } catch (IOException e) {
                    request.setPageToken(null);
                    throw e;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            if (result.size() == 1) {
                return result.get(0);
            } else if (result.size() > 1) {
                folderError = true;
            }

        }

        return null;
    }

    /**
     * Returns true without touching Drive, so the equal-stamp case in a sync counts as a success.
     */
    public boolean syncGDriveFiles(File parentMetada) throws IOException, IllegalArgumentException, SecurityException {
        return true;
    }

    /**
     * Upload task. Without a client it calls initService with type 2 and reports failure.
     */
    @SuppressLint("StaticFieldLeak")
    public class backupDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params) {

            Boolean result = false;

            if (mService != null) {
                result = backupDiaryGDrive();
            } else {

                initService(2);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setPostExecute(result);
        }

    }

    /**
     * Restore task. On success it also refreshes the calendar views through updateRestoreSync.
     */
    @SuppressLint("StaticFieldLeak")
    public class restoreDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params) {

            Boolean result = false;

            if (mService != null) {
                result = restoreDiaryGDrive();
            } else {
                initService(4);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setPostExecute(result);

            if (result) {
                updateRestoreSync();
            }

        }

    }

    /**
     * Two-way sync. It compares the newest Drive stamp with the local SAVE_TIME and moves data in
     * the direction of the newer side.
     */
    @SuppressLint("StaticFieldLeak")
    public class syncDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        /**
         * Marks that the sync chose a download, so onPostExecute knows to refresh the views.
         */
        boolean restore = false;

        @Override
        protected void onPreExecute() {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params) {
            Boolean result = false;

            if (mService != null) {
                try {
                    authStatus = true; // check auth status

                    File parentMetadata = _isParentExists();

                    // _isFolderExists accepts the null parent returned when no Habitx folder
                    // exists, and returns null for it.
                    final File backupMetadata = _isFolderExists("backup", parentMetadata);

                    if (backupMetadata != null) {
                        List<File> fileList = new ArrayList<File>();
                        Files.List request;

                        request = mService.files().list().setQ("title contains 'habitx.20' and '" + backupMetadata.getId() + "' in parents and trashed = false");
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

                            // get first file
                            File file = fileList.get(0);

                            driveSyncTime = getDescription(file);
                            // When no local save time is stored, a fixed stamp is used instead.
                            String saveTime = Utils.pref.getString("SAVE_TIME", "20230424200000");

                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            // A stamp that does not fit the pattern makes parse throw. The general
                            // catch then reports it through catchSecurityException.
                            Date gDriveDate = df.parse(driveSyncTime);
                            Date devDate = df.parse(saveTime);

                            // A newer Drive copy triggers a restore and an older one a backup. For
                            // equal stamps, timeStamp takes the Drive value so that setPostExecute
                            // saves the same SAVE_TIME.
                            if (gDriveDate.after(devDate)) {
                                restore = true;
                                result = restoreDiaryGDrive();
                            } else if (devDate.after(gDriveDate)) {
                                result = backupDiaryGDrive();
                            } else {
                                timeStamp = driveSyncTime;
                                result = syncGDriveFiles(parentMetadata);
                            }

                        } else {
                            result = backupDiaryGDrive();
                        }

                    } else {
                        // With no backup folder, the first backup also creates the folders. This
                        // is skipped when duplicate folders were found.
                        if (!folderError) {
                            boolean backup = backupDiaryGDrive();

                            if (backup) {
                                result = true;
                            }
                        }
                    }

                } catch (UserRecoverableAuthIOException e) {

                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);
                    return false;

                } catch (IOException e) {

                    catchSecurityIOException(e);
                    return false;

                } catch (Exception e) {
                    catchSecurityException(e);
                    return false;
                }

            } else {
                initService(1);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setPostExecute(result);

            if (result) {

                if (restore) {
                    updateRestoreSync();
                }

            }

        }

    }

    /**
     * Runs when the signed-in account differs from SYNC_NAME. If the new account's Drive has no
     * backups, the local data is uploaded. Otherwise the newest stamp is recorded, success stays
     * false, and the user chooses in a dialog.
     */
    @SuppressLint("StaticFieldLeak")
    public class accountChangeGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        /**
         * True when the new account already has backups, which means the dialog must be shown.
         */
        boolean syncRadio = false;

        @Override
        protected void onPreExecute() {
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void params) {
            Boolean success = false;

            if (mService != null) {
                try {

                    authStatus = true;

                    File parentMetadata = _isParentExists();

                    File backupMetadata = _isFolderExists("backup", parentMetadata);

                    if (backupMetadata != null) {
                        List<File> fileList = new ArrayList<File>();
                        Files.List request;

                        request = mService.files().list().setQ("title contains 'habitx.20' and '" + backupMetadata.getId() + "' in parents and trashed = false");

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

                            // get first file
                            File file = fileList.get(0);

                            driveSyncTime = getDescription(file);

                            syncRadio = true;

                        } else {

                            boolean backup = backupDiaryGDrive();

                            if (backup) {
                                success = true;
                            }
                        }

                    } else {

                        boolean backup = backupDiaryGDrive();

                        if (backup) {
                            success = true;
                        }

                    }

                } catch (UserRecoverableAuthIOException e) {

                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);
                    return false;

                } catch (IOException e) {

                    catchSecurityIOException(e);
                    return false;

                } catch (Exception e) {
                    catchSecurityException(e);
                    return false;
                }

            } else {

                initService(1);
                authStatus = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setPostExecute(result);

            // The dialog only appears after a false result, because the backups-found path never
            // sets success.
            if (!result && CalendarActivity.PopActivity != null && !CalendarActivity.PopActivity.isFinishing()) {
                if (syncRadio) {

                    String year = "", month = "", days = "";
                    if (!TextUtils.isEmpty(driveSyncTime)) {
                        // The stamp is laid out as yyyyMMddHHmmss, so characters 0–4, 4–6 and 6–8
                        // give the year, month and day shown in the message.
                        year = driveSyncTime.substring(0, 4);
                        month = driveSyncTime.substring(4, 6);
                        days = driveSyncTime.substring(6, 8);
                    }

                    String msg = String.format(getString(R.string.sync_53), mAccountName, year, month, days);
                    syncDialog = new SyncDialog(CalendarActivity.PopActivity, 1, getString(R.string.sync_17), msg, dismissSyncClickListener, setSyncClickListener);
                    syncDialog.show();
                }

            }

        }

    }

    /**
     * Runs after an upload, so the listing includes the new file. Titles are sorted newest first.
     * Every title at index Utils.DRIVE_DB_SIZE or later is looked up again by exact name and
     * deleted, including any copies with the same title. Returns true when any backup was listed,
     * and false when the list is empty or a page fails.
     */
    public boolean deleteOldGDriveDb(File backupMetadata) throws IOException, IllegalArgumentException, SecurityException {

        List<File> fileList = new ArrayList<File>();
        Files.List request;

        request = mService.files().list().setQ("title contains 'habitx.20' and '" + backupMetadata.getId() + "' in parents and trashed = false");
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

            ArrayList<String> names = new ArrayList<>();

            for (File f : fileList) {
                names.add(f.getTitle());
            }

            ArrayList<String> files = driveDbSortArray(names);

            if (files.size() > Utils.DRIVE_DB_SIZE) { // keep the 10 newest

                // Walks from the oldest title toward the cutoff. If the limit were 10 and 12
                // titles existed, indices 11 and 10 would be removed.
                for (int i = files.size() - 1; i >= Utils.DRIVE_DB_SIZE; i--) {

                    fileList = new ArrayList<File>();

                    request = mService.files().list().setQ("title = '" + files.get(i) + "' and '" + backupMetadata.getId()
                            + "' in parents and trashed = false");

                    do {
                        try {

                            FileList filelist = request.execute();

                            fileList.addAll(filelist.getItems());
                            request.setPageToken(filelist.getNextPageToken());

                        } catch (IOException e) {
                            request.setPageToken(null);
                            return false;
                        }
                    } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                    if (!fileList.isEmpty()) {
                        for (File f : fileList) {
                            deleteDriveFile(mService, f.getId());
                        }
                    }

                }

            }

            return true;
        }

        return false;
    }

    /**
     * Sorts in place and returns the same list: case-insensitive ascending, then reversed to
     * newest first.
     */
    public ArrayList<String> driveDbSortArray(ArrayList<String> arr) {
        Collections.sort(arr, (s1, s2) -> s1.compareToIgnoreCase(s2));
        Collections.reverse(arr);

        return arr;
    }

    /**
     * An IOException on one delete is swallowed, so the remaining deletions in the pruning loop
     * still run.
     */
    public void deleteDriveFile(Drive service, String fileId) {
        try {
            service.files().delete(fileId).execute();
        } catch (IOException e) {
        }
    }

    /**
     * Deletes every file under a directory recursively. The directories themselves are not
     * deleted.
     */
    public void removeDirectory(java.io.File f) {

        if (f.isDirectory()) {
            for (java.io.File c : f.listFiles())
                removeDirectory(c);
        } else {
            f.delete();
        }

    }

    /**
     * Makes a local backup: copies the database into the backup directory as "habitx." plus the
     * current stamp. Returns false if creating or copying fails.
     */
    public boolean exportDatabase() {

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

        java.io.File mediaStorageDir = PathUtils.createDirectory(PathUtils.DIRECTORY_BACKUP);

        java.io.File file = new java.io.File(mediaStorageDir, "habitx." + timeStamp);

        try {
            file.createNewFile();
            this.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, file);

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Copies the whole file in one transferTo call, from offset 0 for the source channel's size.
     * Both channels are closed in the finally block even when the transfer throws.
     */
    public void CopyFile(java.io.File fromFile, java.io.File toFile) throws IOException {
        FileInputStream fromFileInputStream = new FileInputStream(fromFile);
        FileOutputStream toFileOutputStream = new FileOutputStream(toFile);
        FileChannel fromChannel = fromFileInputStream.getChannel();
        FileChannel toChannel = toFileOutputStream.getChannel();

        try {
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            if (fromChannel != null) {
                fromChannel.close();
            }

            if (toChannel != null) {
                toChannel.close();
            }
        }

    }

    /**
     * Keeps the 10 names that sort last in the local backup directory, using case-sensitive
     * natural order. With 13 files, indices 12, 11 and 10 are deleted, from the oldest up.
     */
    public void deleteOldestFile() {

        java.io.File directory = new java.io.File(PathUtils.DIRECTORY_BACKUP);
        ArrayList<String> arr = new ArrayList<String>(Arrays.asList(directory.list()));

        Collections.sort(arr);
        Collections.reverse(arr);

        if (arr.size() > 10) { // keep the 10 newest

            for (int i = arr.size() - 1; i >= 10; i--) {
                String file = arr.get(i);
                new java.io.File(PathUtils.DIRECTORY_BACKUP, file).delete();
            }

        }

    }

    /**
     * Relies on CalendarActivity.PopActivity being a CalendarActivity.
     */
    public void updateRestoreSync() {
        ((CalendarActivity) CalendarActivity.PopActivity).restoreUpdateViews();
    }

    /**
     * commit writes the cleared "savedstate" preferences synchronously.
     */
    public void clearSaved() {
        SharedPreferences preferences = getSharedPreferences("savedstate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.clear();
        editor.commit();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted request code between 1 and 9 is passed back to goSyncGDrive as the sync type,
        // so the request that was waiting on the permission can proceed.
        if (requestCode > 0 && requestCode < 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            goSyncGDrive(requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        // Unregisters before the superclass call, matching the registration made in onResume.
        unregisterReceiver(networkChangeReceiver);
        super.onPause();
    }

    /**
     * Lets background tasks show toasts, which must be created on the UI thread.
     */
    public void showToastOnUiThread(String msg) {
        runOnUiThread(() -> Utils.showToast(SyncActivity.this, msg));
    }

    /**
     * Asks the user to install Play Services. The install button goes to installClickListener and
     * the other button only dismisses.
     */
    public void installPlayService(Context context) {
        mCustomDialog = new CustomDialog(SyncActivity.this, getString(R.string.sync_30),
                getString(R.string.sync_31), getString(R.string.dialog_01),
                getString(R.string.dialog_08), dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    /**
     * message is shown and actionText labels the action. The action opens the Play Store page for
     * Play Services, or shows a toast if the store is missing.
     */
    public void ShowSnackBarPlayService(String message, String actionText) {
        mSnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction(actionText, view -> {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utils.showToast(SyncActivity.this, getString(R.string.sync_32));
                    }

                });

        // Utils.snackBarStyle is applied before show, so the snackbar appears already styled.
        Utils.snackBarStyle(SyncActivity.this, mSnackBar);
        mSnackBar.show();
    }

}
