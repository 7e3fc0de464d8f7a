/*
 * Shows where backups will be exported and lets the user pick a new folder with the system
 * document-tree picker. The picker is launched through Utils.callActivityForResult on the owning
 * SettingsActivity with REQUEST_SAF_DIR, so the dialog's context must be that activity or the cast
 * throws. setTextExportPath turns a saved tree URI into a readable label, and isValidPath checks
 * that label to tell whether a real folder is set.
 */
package com.garvevik.export;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.garvevik.habitx.R;
import com.garvevik.nav.SettingsActivity;
import com.garvevik.utils.Utils;

public class SettingsExportDialog extends Dialog {
    private Context c;
    private TextView exportPath;

    public SettingsExportDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initToolbar();
    }

    private void initToolbar() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(c.getString(R.string.settings_060));
        findViewById(R.id.toolbar_close).setOnClickListener(v -> dismiss());
        findViewById(R.id.toolbar_menu).setVisibility(View.GONE);

        findViewById(R.id.export_button).setOnClickListener(v -> safForDirPermission());
        exportPath = findViewById(R.id.export_path);
        String exportPathStr = Utils.pref.getString("EXPORT_URI", "");
        setTextExportPath(exportPathStr);
    }

    private void safForDirPermission() {
        Intent storage_permissions_intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Utils.callActivityForResult((SettingsActivity) c, storage_permissions_intent, Utils.REQUEST_SAF_DIR);
    }

    /**
     * For an empty path, the text shows the "not set" string that isValidPath rejects.
     */
    public void setTextExportPath(String path) {
        if (TextUtils.isEmpty(path)) {
            exportPath.setText(c.getString(R.string.vivi_113));
            return;
        }

        // For external-storage trees, the text after "tree/" names the volume ("primary" or
        // another), and the text after the encoded colon "%3A" is the folder path. For example,
        // "tree/primary%3ADocuments%2FHabitx" gives "Documents/Habitx", and the label becomes the
        // storage name followed by "Documents/Habitx/backup/", matching the rule in exportBackup.
        if (path.startsWith("content://com.android.externalstorage.documents/tree/")) {
            String treePath = path.substring("content://com.android.externalstorage.documents/tree/".length());
            String storageName = treePath.startsWith("primary") ? c.getString(R.string.habit_043) : c.getString(R.string.habit_044);
            String rootPath = treePath.substring(treePath.indexOf("%3A") + 3);
            rootPath = rootPath.replaceAll("%2F", "/");

            String dstPath = "/";
            if (rootPath.endsWith("/Habitx")) {
                dstPath = "/backup/";
            } else if (!rootPath.endsWith("/Habitx/backup")) {
                dstPath = "/Habitx/backup/";
            }

            exportPath.setText(storageName + rootPath + dstPath);

        } else {
            // For other providers, the tree's display name is shown, or a fallback string when the
            // tree cannot be resolved.
            Uri uri = Uri.parse(path);
            DocumentFile tree = DocumentFile.fromTreeUri(c, uri);
            if (tree != null) {
                exportPath.setText(tree.getName());
            } else {
                exportPath.setText(c.getString(R.string.habit_045));
            }
        }
    }

    /**
     * Returns false for empty text and for either fallback string set by setTextExportPath.
     */
    public boolean isValidPath() {
        String path = exportPath.getText().toString();
        return !path.equals("")
                && !path.equals(c.getString(R.string.vivi_113))
                && !path.equals(c.getString(R.string.habit_045));
    }

    public String getPathStr() {
        return exportPath.getText().toString();
    }
}
