/*
 * Builds an encrypted backup of every habit and places it in the storage folder the user granted.
 * createJsonFile reads all habits, turns them into one JSON object and writes it to a temporary
 * .json file. A background task then encrypts that file into a .jsn file with the same base name.
 * Once encryption succeeds, the .jsn file is copied into the tree saved under the EXPORT_URI
 * preference and older .jsn backups are pruned. The plain .json file is deleted on success or
 * failure.
 */
package com.garvevik.export;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportData {
    private final Context c;
    public static final String EXPORT_NAME = "habitx_";
    private TextView positive, negative, percent, description, content;
    private int mode;
    private ProgressBar progressBar;
    private ArrayList<Habit> habitArray;
    private String exportPath;
    private String period;

    public ExportData(Context context) {
        this.c = context;
    }

    public void createJsonFile() {
        PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
        // The .json and .jsn files share this base name, so they differ only by extension.
        String fileName = EXPORT_NAME + Utils.getTime();
        JSONObject json = toJSonObject(Utils.db.getAllHabitList());
        // toJSonObject returns null when there are no habits or the JSON cannot be built, and then
        // nothing is written or exported.
        if (json != null) {
            String jsonPath = PathUtils.DIRECTORY_TEMP + fileName + ".json";

            if (writeJSonToFile(json, jsonPath)) {
                String encPath = PathUtils.DIRECTORY_TEMP + fileName + ".jsn";
                // The JSON file is fully written before the task starts, because the task reads it
                // from disk.
                new EncFileByKey(jsonPath, encPath, 1).execute();
            }
        }
    }

    /**
     * Encrypts one file in doInBackground, then exports the result and cleans up in onPostExecute,
     * which uses the outer ExportData fields and methods.
     */
    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String inputPath, outputPath;
        int fileType;

        private EncFileByKey(String input, String output, int fileType) {
            inputPath = input;
            outputPath = output;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                InputStream inputStream = new FileInputStream(inputPath);
                OutputStream outputStream = new FileOutputStream(outputPath);

                // The key string's bytes become the AES key, so the file is encrypted with the
                // same mode, padding and iv as the AES string methods.
                Cipher encCipher = AES.encFileByKey("PLACEHOLDER_KEY_");
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, encCipher);

                byte[] data = new byte[1024];
                int read;
                // Copies in 1024-byte chunks; the CipherOutputStream encrypts each chunk as it is
                // written.
                while ((read = inputStream.read(data)) != -1) {
                    cipherOutputStream.write(data, 0, read);
                }

                cipherOutputStream.flush();
                // Closing the CipherOutputStream finishes the cipher and writes the final padded
                // block, and it also closes the underlying file stream.
                cipherOutputStream.close();
                inputStream.close();

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Passing the new file's name makes pruning skip the backup that was just written.
            if (result) {
                exportBackup(outputPath);
                deleteOldestFile(new File(outputPath).getName());
            }
            // The plain JSON copy is removed either way, so only the encrypted file is kept.
            PathUtils.DeleteFile(inputPath);
        }
    }

    public void exportBackup(String filePath) {
        // An empty value means no folder has been granted yet, so nothing is exported.
        String uriStr = Utils.pref.getString("EXPORT_URI", "");
        if (uriStr.length() == 0) {
            return;
        }

        // Only "%2F" is decoded, which is enough to check how the tree path ends.
        String decodedUriStr = uriStr.replaceAll("%2F", "/");
        String dstPath = "/";
        // Chooses where the backup goes within the granted tree: a tree ending in "/Habitx" gets
        // "/backup/", one ending in "/Habitx/backup" gets "/", and any other tree gets
        // "/Habitx/backup/". For example, a tree ending in "%2FHabitx" leads to
        // "/backup/habitx_<time>.jsn".
        if (decodedUriStr.endsWith("/Habitx")) {
            dstPath = "/backup/";
        } else if (!decodedUriStr.endsWith("/Habitx/backup")) {
            dstPath = "/Habitx/backup/";
        }

        File srcFile = new File(filePath);
        DocumentFile dstFile;

        String dstPathAndRoot = dstPath + srcFile.getName();

        Uri uri = Uri.parse(uriStr);
        DocumentFile tree = DocumentFile.fromTreeUri(c, uri);
        //dst 파일 생성
        dstFile = getDocumentFile(tree, dstPathAndRoot, true);
        copyFile(srcFile, dstFile);
    }

    /**
     * Walks a slash-separated path under a granted tree one segment at a time and creates whatever
     * is missing. It returns null when grantedDir is null, and returns grantedDir itself once the
     * path is empty. For "Habitx/backup/a.jsn", it matches or creates "Habitx", then "backup",
     * then creates "a.jsn" as a file. An existing child with the same name is returned as is.
     */
    public DocumentFile getDocumentFile(DocumentFile grantedDir, String filenameAndPath, boolean isFile) {
        if (grantedDir == null) {
            return null;
        }
        String separator = "/";

        filenameAndPath = removeSlash(filenameAndPath);

        if (TextUtils.isEmpty(filenameAndPath)) {
            return grantedDir;
        }

        String[] parts = filenameAndPath.split(separator);
        DocumentFile[] fileList = grantedDir.listFiles();

        if (parts.length > 0) {
            String file = parts[0];
            // restPath keeps its leading slash, for example "/backup/a.jsn"; the recursive call
            // strips it through removeSlash.
            String restPath = filenameAndPath.substring(parts[0].length());

            for (DocumentFile f : fileList) {
                if (f.getName() != null && f.getName().equals(file)) {
                    return getDocumentFile(f, restPath, isFile);
                }
            }
            // Only the last segment becomes a file, created with an empty MIME type. Every earlier
            // segment becomes a directory.
            if (parts.length == 1 && isFile) {
                return grantedDir.createFile("", file);
            } else {
                DocumentFile createdFolder = grantedDir.createDirectory(file);
                return getDocumentFile(createdFolder, restPath, isFile);
            }
        }
        return grantedDir;
    }

    private String addSlash(String path) {
        String ret = path;
        if (!ret.startsWith("/")) {
            ret = "/" + ret;
        }
        if (!ret.endsWith("/")) {
            ret = ret + "/";
        }
        return ret;
    }

    /**
     * Strips at most one leading and one trailing slash, so "/a/" becomes "a" while "//a" becomes
     * "/a".
     */
    private String removeSlash(String path) {
        String ret = path;

        if (ret.startsWith("/")) {
            ret = ret.substring(1);
        }
        if (ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }

        return ret;
    }

    /**
     * The destination is opened through the ContentResolver because a DocumentFile is addressed by
     * URI rather than by filesystem path.
     */
    public void copyFile(File src, DocumentFile dst) {
        try {
            InputStream in = new FileInputStream(src);
            ContentResolver contentResolver = c.getContentResolver();
            OutputStream out = contentResolver.openOutputStream(dst.getUri());
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 입력 스트림(input) 데이터를 출력 스트림(output)으로 전송하는 메소드
    private void copy(InputStream input, OutputStream output) {
        try {
            try {
                byte[] buffer = new byte[1024];
                int read;

                while (true) {
                    read = input.read(buffer);
                    if (read == -1)
                        break;
                    output.write(buffer, 0, read);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects .jsn files from the three layouts exportBackup can write into: tree/Habitx/backup,
     * tree/backup and the tree root. The file named ignoredFileName is left out.
     */
    public void deleteOldestFile(String ignoredFileName) {
        ArrayList<DocumentFile> fileArrayList = new ArrayList<>();

        String exportUriStr = Utils.pref.getString("EXPORT_URI", "");
        if (exportUriStr.length() == 0) {
            return;
        }

        Uri uri = Uri.parse(exportUriStr);
        DocumentFile tree = DocumentFile.fromTreeUri(c, uri);

        //tree 폴더 검색
        if (tree != null) {
            DocumentFile[] files = tree.listFiles();
            for (DocumentFile file : files) {
                if ("Habitx".equals(file.getName())) {
                    DocumentFile[] files2 = file.listFiles();
                    for (DocumentFile file2 : files2) {
                        if ("backup".equals(file2.getName())) {
                            // backup 폴더 검색
                            DocumentFile[] files3 = file2.listFiles();
                            for (DocumentFile file3 : files3) {
                                String backupFile3 = file3.getName();
                                if (backupFile3.endsWith(".jsn")) {
                                    if (!backupFile3.equals(ignoredFileName)) // 마지막 백업한 파일 제외하기 위해
                                        fileArrayList.add(file3);
                                }
                            }
                        }
                    }
                    // Once a Habitx folder has been searched, the remaining entries of the tree
                    // are not scanned.
                    break;
                } else if ("backup".equals(file.getName())) {
                    // backup 폴더 검색
                    DocumentFile[] files2 = file.listFiles();
                    for (DocumentFile file2 : files2) {
                        String backupFile2 = file2.getName();
                        if (backupFile2.endsWith(".jsn")) {
                            if (!backupFile2.equals(ignoredFileName)) // 마지막 백업한 파일 제외하기 위해
                                fileArrayList.add(file2);
                        }
                    }
                } else {
                    String treeFile = file.getName();
                    if (treeFile.endsWith(".jsn")) {
                        if (!treeFile.equals(ignoredFileName)) // 마지막 백업한 파일 제외하기 위해
                            fileArrayList.add(file);
                    }
                }
            }
        }

        // The list leaves out the newest file, so with 12 older backups the items at indices 10
        // and 11 after sorting are deleted. That leaves 10 older backups plus the new one. With
        // exactly 10, nothing is removed.
        if (fileArrayList.size() >= 10) {
            sortArray(fileArrayList);
            deleteFiles(fileArrayList); //sort된 파일 중 최신 10개 외 지우기
        }
    }

    private void sortArray(ArrayList<DocumentFile> fileArrayList) {
        // Sorts names in descending order, ignoring case, so the newest come first only when names
        // sort by their time part.
        Collections.sort(fileArrayList, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        Collections.reverse(fileArrayList);
    }

    private void deleteFiles(ArrayList<DocumentFile> fileList) {
        // Deletes from the end back to index 10, keeping indices 0 to 9.
        for (int i = fileList.size() - 1; i >= 10; i--) {
            fileList.get(i).delete();
        }
    }

    /**
     * Produces {"app":"habitx","habit":[...]} with one object of 15 fields per habit. It returns
     * null for an empty list or on a JSONException.
     */
    public JSONObject toJSonObject(ArrayList<Habit> habitArrayList) {
        if (habitArrayList.isEmpty())
            return null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app", "habitx");

            JSONArray jsonArray = new JSONArray();

            for (Habit habitObject : habitArrayList) {
                JSONObject subObj = new JSONObject();

                subObj.put("id", habitObject.getId());
                subObj.put("title", habitObject.getTitle());
                subObj.put("date", habitObject.getDate());
                subObj.put("endDate", habitObject.getEndDate());
                subObj.put("time", habitObject.getTime());
                subObj.put("reminder", habitObject.getReminder());
                subObj.put("repeat", habitObject.getRepeat());
                subObj.put("rule", habitObject.getRule());
                subObj.put("category", habitObject.getCategory());
                subObj.put("point", habitObject.getPoint());
                subObj.put("note", habitObject.getNote());
                subObj.put("items", habitObject.getItems());
                subObj.put("favorite", habitObject.getFavorite());
                subObj.put("status", habitObject.getStatus());
                subObj.put("crown", habitObject.getCrown());

                jsonArray.put(subObj);
            }
            jsonObject.put("habit", jsonArray);

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false only when opening or writing the file throws; a failure while closing is
     * printed and still returns true.
     */
    private boolean writeJSonToFile(JSONObject jsonObject, String absolutePath) {
        boolean result = true;
        File file = new File(absolutePath);
        FileWriter fileWriter = null;

        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(jsonObject.toString());
        } catch (IOException e) {
            result = false;
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Animates the bar's progress property linearly to the given value over 100 ms.
     */
    protected void progressUpdate(Integer progress) {
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress);
        progressAnimator.setDuration(100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }
}
