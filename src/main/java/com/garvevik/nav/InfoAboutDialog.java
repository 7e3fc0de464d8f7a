/*
 * Dialog that shows one of two information pages, chosen by the mode passed to the constructor:
 * mode 1 shows where data is stored, and mode 2 shows the license text. onCreate applies the
 * navigation bar colour before super.onCreate and sets the fade-in window animation. It then sets
 * the layout for the mode and fills in its toolbar. Any other mode leaves the dialog with no
 * content view.
 */
package com.garvevik.nav;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.habitx.R;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

public class InfoAboutDialog extends Dialog {

    private Context context;
    private int mode;

    public InfoAboutDialog(Context context, int mode) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
        this.mode = mode;
    }

    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        switch (mode) {
            case 1:
                setContentView(R.layout.info_datapath_dialog);
                // Only the path page needs initUI; the license layout only gets a title.
                initToolbar(context.getString(R.string.info_16));
                initUI();
                break;
            case 2:
                setContentView(R.layout.info_license_dialog);
                initToolbar(context.getString(R.string.info_11));
                break;
        }

    }

    private void initToolbar(String title) {
        TextView titleTv = findViewById(R.id.toolbar_title);
        titleTv.setText(title);

        ImageView close = findViewById(R.id.toolbar_close);
        close.setOnClickListener(v -> dismiss());
    }

    private void initUI() {
        TextView photoPath = findViewById(R.id.info_path_photo);
        TextView dbPath = findViewById(R.id.info_path_db);
        TextView takePicturesPath = findViewById(R.id.info_path_takepictures);
        TextView gDrivePath = findViewById(R.id.info_path_gdrive);

        // The database entry shows the backup directory constant from PathUtils.
        dbPath.setText(PathUtils.DIRECTORY_BACKUP);
        // This path is the public Pictures directory plus a fixed app subfolder, and the Drive
        // entry shows a fixed string resource rather than a computed path.
        takePicturesPath.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/PopToDo/");
        gDrivePath.setText(context.getString(R.string.info_23));
    }
}
