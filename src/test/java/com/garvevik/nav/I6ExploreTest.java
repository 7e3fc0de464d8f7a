package com.garvevik.nav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.garvevik.export.ExportImportJobsTest.Storage;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I6ExploreTest {
    static void back(Activity caller, Activity child) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle();
    }
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((android.widget.TextView) t.getView().findViewById(R.id.toast_msg)).getText().toString();
    }
    @Test
    public void explore() throws Exception {
        AppHost.app();
        File storage = Storage.install();
        new File(storage, "Documents").mkdirs();
        Utils.savePrefs("isIntro", true);
        Calendar cal0 = Calendar.getInstance(); cal0.add(Calendar.DAY_OF_MONTH, -2);
        Habit h = new Habit();
        h.setTitle("Walk"); h.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal0.getTime()));
        h.setEndDate("0"); h.setTime("08:00"); h.setReminder("0"); h.setRepeat("20240101000000"); h.setRule("D;0;0");
        h.setCategory("category_01―#734ACC"); h.setPoint("5"); h.setNote(""); h.setItems("");
        Utils.db.CreateHabit(h);
        Activity cal = AppHost.launch();
        System.out.println("CAL " + cal + " isSave " + Utils.isSave + " habits " + Utils.db.getAllHabitList().size());
        cal.findViewById(R.id.nav_settings).performClick();
        AppHost.idle();
        Activity set = AppHost.follow(cal);
        set.findViewById(R.id.sync_export).performClick();
        AppHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + d + " " + AppHost.texts(d.getWindow().getDecorView()));
        d.findViewById(R.id.export_button).performClick();
        ShadowActivity.IntentForResult ifr = shadowOf(set).getNextStartedActivityForResult();
        System.out.println("PICK " + ifr.intent + " " + ifr.requestCode);
        Intent data = new Intent().setData(Storage.tree("Documents")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(set).receiveResult(ifr.intent, Activity.RESULT_OK, data);
        AppHost.idle();
        System.out.println("DLG2 " + AppHost.texts(d.getWindow().getDecorView()) + " pref " + Utils.pref.getString("EXPORT_URI", ""));
        d.findViewById(R.id.toolbar_close).performClick();
        AppHost.idle();
        System.out.println("SET " + AppHost.texts(set.findViewById(R.id.sync_export)) + " " + Utils.pref.getBoolean("SYNC_EXPORT", false));
        set.findViewById(R.id.toolbar_close).performClick();
        AppHost.idle();
        back(cal, set);
        ((androidx.activity.ComponentActivity) cal).getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        System.out.println("AD " + AppHost.texts(ad.getWindow().getDecorView()));
        ad.findViewById(R.id.positive).performClick();
        AppHost.idle();
        System.out.println("finished " + cal.isFinishing());
        for (int i = 0; i < 50 && !new File(storage, "Documents/Habitx/backup").exists(); i++) AppHost.idle();
        AppHost.idle();
        java.nio.file.Files.walk(storage.toPath()).forEach(p -> System.out.println("  " + p + " " + p.toFile().length()));
        System.out.println("backup " + java.util.Arrays.toString(new File(PathUtils.DIRECTORY_BACKUP).list()));
        System.out.println("toast " + toast());
        String jsn = new File(storage, "Documents/Habitx/backup").list()[0];
        // fresh device: intro import
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Utils.db.close();
        app.deleteDatabase("habitxdb");
        Utils.pref.edit().clear().commit();
        AppHost.app();
        System.out.println("fresh habits " + Utils.db.getAllHabitList().size());
        Activity intro = AppHost.launch();
        try {
            android.net.Uri u = Storage.document("Documents/Habitx/backup/" + jsn);
            System.out.println("name " + PathUtils.getFileName(intro, u));
            android.os.ParcelFileDescriptor pfd = intro.getContentResolver().openFileDescriptor(u, "r");
            java.io.FileInputStream in = new java.io.FileInputStream(pfd.getFileDescriptor());
            System.out.println("size " + in.getChannel().size());
            in.close(); pfd.close();
        } catch (Exception e) { e.printStackTrace(System.out); }
        System.out.println("INTRO " + intro);
        intro.findViewById(R.id.restore_device).performClick();
        AppHost.idle();
        ifr = shadowOf(intro).getNextStartedActivityForResult();
        System.out.println("PICK " + ifr.intent + " " + ifr.requestCode);
        shadowOf(intro).receiveResult(ifr.intent, Activity.RESULT_OK, new Intent().setData(Storage.document("Documents/Habitx/backup/" + jsn)));
        for (int i = 0; i < 5; i++) AppHost.idle();
        System.out.println("temp " + java.util.Arrays.toString(new File(PathUtils.DIRECTORY_TEMP).list()));
        System.out.println("toast " + toast() + " habits " + Utils.db.getAllHabitList().size() + " ids " + Utils.db.getAllHabitList().stream().map(x -> x.getId() + x.getDate()).collect(java.util.stream.Collectors.toList()));
        Activity cal2 = AppHost.follow(intro);
        System.out.println("after " + cal2 + " " + Utils.pref.getBoolean("isIntro", false));
    }
}
