/*
 * Restores a PopToDo backup folder into the app-specific external files directory and then offers
 * a database restore. There are two routes. When the isLegacy extra is set, the folder is read
 * straight from shared external storage. Otherwise the user picks the folder in the document tree
 * picker, and the result arrives in onActivityResult. Both routes check that the folder holds a
 * non-empty backup entry, then run ScopedStorageAsync, which copies everything on a background
 * thread through one of the two DirCopy overloads. Success then saves the scopedStorage preference
 * and shows RestoreDbDialog, which decides whether this activity returns RESULT_OK.
 */
package com.garvevik.sync;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.documentfile.provider.DocumentFile;

import com.garvevik.dialog.SettingsInfoSaf;
import com.garvevik.habitx.BaseActivity;
import com.garvevik.habitx.R;
import com.garvevik.lib.shapeview.CircularLoadingView;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RestoreStorage extends BaseActivity {

    /**
     * Read once from the launching intent, defaulting to false. It selects direct file access
     * instead of the tree picker.
     */
    private boolean isLegacy;
    /**
     * These views are changed by ScopedStorageAsync on the main thread while a copy runs and after
     * it ends.
     */
    private TextView title;
    private CircularLoadingView loading;
    private TextView button;
    private TextView more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_restore_stroage);

        // Must run after setContentView, because it looks up views in that layout.
        initUI();
        backPressedCallback();
    }

    private void initUI(){
        isLegacy = getIntent().getBooleanExtra("isLegacy",false);
        title = findViewById(R.id.restore_title);
        loading = findViewById(R.id.restore_loading);
        button = findViewById(R.id.restore_button);
        more = findViewById(R.id.restore_more);

        button.setOnClickListener(v -> startSafForDirPermission());
        more.setOnClickListener(v -> new SettingsInfoSaf(this).show());

        // Legacy mode never shows the picker. It hides the button and help link and starts the
        // restore at once.
        if(isLegacy){
            title.setText(getString(R.string.settings_053));
            button.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            startLegacyStorage();
        }
    }

    private void startSafForDirPermission(){
        // The chosen tree comes back through onActivityResult under REQUEST_SAF_DIR. It is
        // accepted only if the chosen folder is PopToDo itself.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Utils.callActivityForResult(this,intent,Utils.REQUEST_SAF_DIR,R.anim.n_fade_in);
    }

    /**
     * Reuses a tree URI stored under the uriTree preference and takes persistable permission on it
     * before restoring. An empty preference or a SecurityException falls back to the picker.
     */
    public void getDirPermission() {
        String uriString = Utils.pref.getString("uriTree","");
        if(TextUtils.isEmpty(uriString)){
            startSafForDirPermission();
        }else {
            try {
                Uri uri = Uri.parse(uriString);
                // Keeps only the read and write grant bits, the only modes
                // takePersistableUriPermission accepts.
                final int takeFlags = getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                startScopedStorage(uri);
            }catch(SecurityException e){
                startSafForDirPermission();
            }
        }
    }

    /**
     * Logs the tree's URI and name and each direct child's name and size, without recursing or
     * changing anything.
     */
    private void getDirInfo(Uri uri) {
        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
        // List all existing files inside picked directory
        Log.e("Dir Info","Uri: "+pickedDir.getUri()+"\n"+"Name: "+pickedDir.getName());
        for (DocumentFile file : pickedDir.listFiles()){
            Log.e("result", "Found file "+file.getName()+" with size "+file.length());
        }
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, leaving the screen unchanged.
        if (requestCode == Utils.REQUEST_SAF_DIR && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
                if(uri != null){
                    startScopedStorage(uri);
                }
            }
        }
    }

    private void startLegacyStorage(){
        String popToDoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "PopToDo";
        File popToDoDir = new File(popToDoPath);
        boolean isBackup = false;

        if(popToDoDir.exists()) {
            // listFiles returns null for a path that is not a readable directory, so each level is
            // checked before iterating.
            if(popToDoDir.listFiles() != null) {
                for (File f : popToDoDir.listFiles()) {
                    if ("backup".equals(f.getName())) {
                        if (f.listFiles() != null) {
                            // A single entry of any kind inside backup is enough; the loop stops
                            // at the first one.
                            for (File l : f.listFiles()) {
                                isBackup = true;
                                break;
                            }
                        }
                        // Only the first child named backup is examined; the search ends here
                        // whether or not it held entries.
                        break;
                    }
                }
            }
        }

        if(isBackup){
            // The whole PopToDo folder, not just backup, is handed to the copy.
            new ScopedStorageAsync(popToDoDir).execute();
        }else{
            Utils.showToast(this,getString(R.string.settings_055));
        }
    }

    /**
     * Each failed check shows its own toast: settings_054 when the tree cannot be opened,
     * settings_052 when the folder is not named PopToDo, and settings_055 when backup is absent or
     * empty.
     */
    private void startScopedStorage(Uri uri){
        // List all existing files inside picked directory
        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
        if(pickedDir != null){
            if("PopToDo".equals(pickedDir.getName())){
                boolean isBackup = false;
                for (DocumentFile file : pickedDir.listFiles()){
                    if("backup".equals(file.getName())){
                        DocumentFile[] files = file.listFiles();
                        if(files != null && files.length > 0){
                            isBackup = true;
                            break;
                        }
                    }
                }

                if(isBackup){
                    new ScopedStorageAsync(uri).execute();
                }else{
                    Utils.showToast(this,getString(R.string.settings_055));
                }
            }else{
                Utils.showToast(this,getString(R.string.settings_052));
            }
        }else{
            Utils.showToast(this,getString(R.string.settings_054));
        }
    }

    /**
     * Recursively copies every child of src into out under the same names, so src/backup/a.db
     * becomes out/backup/a.db. Existing files are overwritten because FileOutputStream truncates.
     * The first failing file returns false and leaves earlier copies in place.
     */
    public static boolean DirCopy(File src, File out) {
        File[] files = src.listFiles();
        for (File file : files) {
            File out_file = new File(out.getAbsolutePath() + File.separator + file.getName());
            if (file.isDirectory()) {
                // An existing directory is reused. If creation fails otherwise, opening the first
                // file inside throws and the copy returns false.
                out_file.mkdir();
                if (!DirCopy(file, out_file)) return false;
            } else {
                FileInputStream fileInputStream = null;
                FileOutputStream fileOutputStream = null;

                FileChannel fileChannelInput = null;
                FileChannel fileChannelOutput = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    fileOutputStream = new FileOutputStream(out_file);

                    fileChannelInput = fileInputStream.getChannel();
                    fileChannelOutput = fileOutputStream.getChannel();

                    fileChannelInput.transferTo(0, fileChannelInput.size(), fileChannelOutput);
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        if (fileChannelInput != null) {
                            fileChannelInput.close();
                        }
                        if (fileChannelOutput != null) {
                            fileChannelOutput.close();
                        }
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses the same recursive layout as the File overload. Each document is read through a
     * content-resolver file descriptor because tree documents have no file path, which is also why
     * this method is an instance method. The recursive call resolves back to this overload.
     */
    public boolean DirCopy(DocumentFile src, File out) {
        DocumentFile[] files = src.listFiles();
        for (DocumentFile file : files) {
            File out_file = new File(out.getAbsolutePath() + File.separator + file.getName());
            if (file.isDirectory()) {
                out_file.mkdir();
                if (!DirCopy(file, out_file)) return false;
            } else {
                ParcelFileDescriptor parFile;
                try {

                    // Opened read-only. Any exception here or during the transfer, including a
                    // null descriptor, makes the whole copy return false.
                    parFile = getContentResolver().openFileDescriptor(file.getUri(), "r");
                    FileInputStream inputPFD = new FileInputStream(parFile.getFileDescriptor());
                    FileChannel src1 = inputPFD.getChannel();
                    FileChannel dst = new FileOutputStream(out_file).getChannel();
                    try {
                        src1.transferTo(0, src1.size(), dst);
                    } finally {
                        try {
                            if (src1 != null) {
                                src1.close();
                            }
                            if (dst != null) {
                                dst.close();
                            }
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exactly one of uri or root is set, depending on the constructor. A null uri marks the legacy
     * route in every callback.
     */
    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        Uri uri;
        File root;

        protected ScopedStorageAsync(Uri uri) {
            super();
            this.uri = uri;
        }

        protected ScopedStorageAsync(File root) {
            super();
            this.root = root;
        }

        @Override
        protected void onPreExecute() {
            // Only the picker route needs the controls hidden here; initUI already did this in
            // legacy mode.
            if(uri != null) {
                title.setText(getString(R.string.settings_053));
                more.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected Boolean doInBackground(Void aVoid) {
            // Runs on the executor thread. A null directory means shared storage is unavailable,
            // which counts as a failed copy.
            File dstFile = getExternalFilesDir(null);
            if(dstFile != null) {
                boolean isCopy;
                if(uri == null){
                    isCopy = DirCopy(root, dstFile);
                }else {
                    DocumentFile doc = DocumentFile.fromTreeUri(RestoreStorage.this, uri);
                    if(doc != null) {
                        isCopy = DirCopy(doc, dstFile);
                    }else{
                        isCopy = false;
                    }
                }
                return isCopy;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Called on the main thread through the handler, so views can be touched directly.
            loading.stopAnim();
            loading.setVisibility(View.GONE);

            if(aBoolean){
                // The flag is saved as soon as the files are copied, before the dialog opens, so
                // it stays set even if no database is restored.
                Utils.savePrefs("scopedStorage",true);
                RestoreDbDialog restoreDbDialog = new RestoreDbDialog(RestoreStorage.this);
                // The activity always finishes when the dialog closes. RESULT_OK with the original
                // intent is set only when the dialog reports a restore.
                restoreDbDialog.setOnDismissListener(dialog -> {
                    if(restoreDbDialog.isRestore()){
                        Intent i = getIntent();
                        setResult(Activity.RESULT_OK, i);
                    }
                    finish();
                });
                restoreDbDialog.show();
            }else{
                // The picker route shows the controls again so another folder can be picked. The
                // legacy route has no picker, so only the title reports the failure.
                if(uri != null) {
                    title.setText(getString(R.string.settings_050));
                    more.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    Utils.showToast(RestoreStorage.this, getString(R.string.drive_036));
                }else{
                    title.setText(getString(R.string.drive_036));
                }
            }

        }
    }

    private void backPressedCallback(){
        // Enabled from registration, so back simply finishes the activity with whatever result is
        // already set.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish(); // 백버튼 눌렀을 때 할 행동
            }
        });
    }
}
