/*
 * Imports habits from a .jsn backup the user picks through the storage access framework, as a
 * chain of background tasks where each task's post-execute step starts the next.
 * ScopedStorageAsync copies the picked document into the temp directory, DecFileByKey decrypts it
 * there into jsn.json, importJSonFile reads that text and JsonParsingAsync inserts habits whose
 * ids are not yet in the database. On success, repeat entries are saved for today and the hosting
 * activity is told. A failing stage instead shows a toast with its own error number: 411, 412, 414
 * or 415.
 */
package com.garvevik.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.garvevik.habitx.R;
import com.garvevik.habitx.RepeatUtils;
import com.garvevik.intro.IntroActivity;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsImportData {
    private Context context;
    /**
     * 0 means the context is an IntroActivity and any other value a SettingsActivity; a mismatched
     * context makes the casts in selectSafFile and JsonParsingAsync throw ClassCastException.
     */
    private int mode = 0;

    public SettingsImportData(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void selectSafFile() {
        // Opens the system picker for one openable document of any MIME type; the .jsn extension
        // is only checked after a file is chosen.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        if (mode == 0) {
            Utils.callActivityForResult((IntroActivity) context, intent, Utils.REQUEST_SAF_FILE);
        } else {
            Utils.callActivityForResult((SettingsActivity) context, intent, Utils.REQUEST_SAF_FILE);
        }
    }

    /**
     * Starts the import chain for a Uri from the picker; the work runs off the main thread and
     * reports only through toasts and the hosting activity.
     */
    public void scopedStorage(Uri uri) {
        SettingsImportData.ScopedStorageAsync task = new SettingsImportData.ScopedStorageAsync(uri);
        task.execute();
    }

    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        Uri uri;
        File tempDir;

        protected ScopedStorageAsync(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // The temp directory is emptied first, so the scan in onPostExecute only finds the
            // file copied in this run.
            tempDir = PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
            PathUtils.cleanDirectory(tempDir);
        }

        @Override
        protected Boolean doInBackground(Void param) {
            try {
                String name = PathUtils.getFileName(context, uri);
                String extension = PathUtils.getExtension(name);
                // Any other extension copies nothing yet still returns true, so onPostExecute
                // finds no .jsn file and the import stops without a message.
                if (extension.equalsIgnoreCase(".jsn")) {
                    ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                    FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    // Taking getName of the display name keeps only its last path segment, so the
                    // copy lands directly in the temp directory.
                    File file = new File(PathUtils.DIRECTORY_TEMP, new File(name).getName());
                    file.createNewFile();

                    FileChannel src = inputStream.getChannel();
                    FileChannel dst = new FileOutputStream(file).getChannel();
                    try {
                        // Copies the whole document from position 0 to its size in one channel
                        // transfer; an IOException here returns false after the finally block
                        // closes the channels, stream and descriptor.
                        src.transferTo(0, src.size(), dst);
                    } catch (IOException e) {
                        return false;
                    } finally {
                        try {
                            if (src != null) src.close();
                            if (dst != null) dst.close();

                            inputStream.close();
                            parcelFileDescriptor.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving the name or opening the descriptor ends as error
                // 411.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                File[] tempList = tempDir.listFiles();
                // Only the first .jsn file found is decrypted, into jsn.json in the same
                // directory; the break stops further matches.
                for (File val : tempList) {
                    String name = val.getName();
                    String ext = PathUtils.getExtension(name);
                    if (".jsn".equalsIgnoreCase(ext)) {
                        DecFileByKey decFileByKey = new DecFileByKey(tempDir + File.separator + name, tempDir + File.separator + "jsn.json");
                        decFileByKey.execute();
                        break;
                    }
                }
            } else {
                showErrorMessage(411);
            }
        }
    }

    private void importJSonFile(String fileName) {
        // An IOException in getJsonString yields an empty string, which leads to error 414 just
        // like an empty file.
        final String json = getJsonString(fileName);
        if (!TextUtils.isEmpty(json)) {
            SettingsImportData.JsonParsingAsync asyncTask = new SettingsImportData.JsonParsingAsync(json);
            asyncTask.execute();
        } else {
            showErrorMessage(414);
        }
    }

    /**
     *  Get Json String from file
     * @return String
     */
    private String getJsonString(String fileName) {
        String json = "";
        // try to open the file for reading
        try {
            BufferedInputStream f = new BufferedInputStream(new FileInputStream(PathUtils.DIRECTORY_TEMP + fileName));
            // The buffer is sized from available(), which for a local file is its remaining
            // length, and the bytes are decoded as UTF-8.
            byte[] byteArray = new byte[f.available()];
            f.read(byteArray);
            f.close();
            json = new String(byteArray, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    private class JsonParsingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String json;
        int count;

        private JsonParsingAsync(String json) {
            this.json = json;
        }

        @Override
        protected void onPreExecute() {
            // Reset before each run so the toast reports only the habits added by this import.
            count = 0;
        }

        @Override
        protected Boolean doInBackground(Void params) {

            try {
                JSONObject resultJson = new JSONObject(json);
                // Both "app" and the "habit" array are required; a missing key throws
                // JSONException and gives error 415.
                String app = resultJson.getString("app");
                JSONArray habit = resultJson.getJSONArray("habit");
                for (int i = 0; i < habit.length(); i++) {
                    JSONObject task = habit.getJSONObject(i);
                    int id = task.getInt("id");
                    // A habit whose id already exists is skipped, so importing the same backup
                    // twice adds nothing; for example ids 1, 2 and 3 with 2 already present insert
                    // two habits and count ends at 2.
                    List<Habit> habitList = Utils.db.getExistingHabits(id);
                    if (habitList.isEmpty()) {
                        createHabitAction(app, task);
                        count++;
                    }
                }

            } catch (JSONException e) {
                // Habits inserted before the failing entry stay in the database.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Utils.showToast(context, String.format(context.getString(R.string.vivi_130), count));
                // Runs only after a successful parse, so repeat habits just imported also get
                // today's entry saved.
                todaySaveRepeat();
                // Mode 0 tells the intro screen the import succeeded; otherwise the settings
                // screen's restoreUpdate field is set to 2.
                if (mode == 0) {
                    ((IntroActivity) context).importSuccessful(true);
                } else {
                    ((SettingsActivity) context).restoreUpdate = 2;
                }
            } else {
                showErrorMessage(415);
            }
        }
    }

    public void todaySaveRepeat() {
        // For each running repeat definition, the most recent habit of that series is handed to
        // RepeatUtils to save today's occurrence; a definition with no last habit is skipped.
        List<String> repeatList = Utils.db.getRunningRepeatList();
        for (String repeatDefine : repeatList) {
            Habit repeatHabit = Utils.db.getLastRepeatHabit(repeatDefine);
            if (repeatHabit != null) {
                RepeatUtils repeatUtils = new RepeatUtils(context);
                repeatUtils.todaySaveRepeat(repeatHabit);
            }
        }
    }

    /**
     * Every listed key must be present, since one missing field throws JSONException and aborts
     * the whole parse loop. The id is copied from the file, the same value the duplicate check in
     * JsonParsingAsync looks up.
     */
    private boolean createHabitAction(String app, JSONObject task) throws JSONException {
        Habit habit = new Habit();
        habit.setId(task.getInt("id"));
        habit.setTitle(task.getString("title"));
        habit.setDate(task.getString("date"));
        habit.setEndDate(task.getString("endDate"));
        habit.setTime(task.getString("time"));
        habit.setReminder(task.getString("reminder"));
        habit.setRepeat(task.getString("repeat"));
        habit.setRule(task.getString("rule"));
        habit.setCategory(task.getString("category"));
        habit.setPoint(task.getString("point"));
        habit.setNote(task.getString("note"));
        habit.setItems(task.getString("items"));
        habit.setFavorite(task.getInt("favorite"));
        habit.setStatus(task.getInt("status"));
        habit.setCrown(task.getInt("crown"));
        Utils.db.CreateHabit(habit);
        return true;
    }


    private class DecFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String sourcePath;
        String destPath;

        private DecFileByKey(String sourcePath, String destPath) {
            this.sourcePath = sourcePath;
            this.destPath = destPath;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                FileInputStream inputStream = new FileInputStream(sourcePath);
                FileOutputStream outputStream = new FileOutputStream(destPath);

                // The cipher comes from AES.decFileByKey and decrypts the bytes as
                // CipherInputStream reads them.
                Cipher cipher = AES.decFileByKey("PLACEHOLDER_KEY_");
                CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
                byte[] buf = new byte[1024];
                int bytesRead;

                // read returns -1 only at end of stream, so a read of zero bytes just loops again.
                while ((bytesRead = cipherInputStream.read(buf)) >= 0) {
                    outputStream.write(buf, 0, bytesRead);
                }

                outputStream.flush();
                outputStream.close();
                // Closing the CipherInputStream also closes the underlying FileInputStream.
                cipherInputStream.close();

                return true;
            } catch (Exception e) {
                // Any exception, such as a missing source file or a failed cipher setup, becomes
                // error 412.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Hands the decrypted file's name to the reading and parsing stage.
                importJSonFile("jsn.json");
            } else {
                showErrorMessage(412);
            }
        }
    }

    private void showErrorMessage(int errorNumber) {
        // vivi_129 is a format string that takes the error number, so the toast shows which stage
        // failed.
        Utils.showToast(context, String.format(context.getString(R.string.vivi_129), errorNumber));
    }
}
