/*
 * Base class for the Drive sync tests. Before each test it starts a local Google server, resets
 * the static sync state, registers two Google accounts on the device, points the app's Google
 * clients at the server through GOOGLE_ROOT_URL, and reports a Wi-Fi connection. Subclasses set up
 * a returning user with syncUser, drive the app through AppHost, and call until and settle to run
 * the looper while background tasks talk to the server. started, answer and returnResult play the
 * system's part for screens started for a result. They share a list of requests that have been
 * seen but not yet answered.
 */
package com.garvevik.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevik.habitx.BaseApplication;
import com.garvevik.host.GoogleDevice;
import com.garvevik.host.GoogleStandInServer;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.testing.AppHost;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Drive tests' host: the Google stand-in server, a phone with Play services and an account, and the user's answers. */
abstract class GDriveHost {
    /**
     * The account syncUser saves; setUp also adds a second account on the device.
     */
    static final String ACCOUNT = "walker@example.com";
    GoogleStandInServer server;
    BaseApplication app;

    @Before
    public void startServer() throws Exception {
        server = new GoogleStandInServer();
        String root = server.start();
        // Static fields can carry over between tests, so the cached Drive service and the sync
        // status are reset before the app starts.
        SyncActivity.mService = null;
        NetworkUtils.syncStatus = "ready";
        app = AppHost.app();
        GoogleDevice.setUp(app, ACCOUNT);
        GoogleDevice.setUp(app, "other@example.com");
        // GOOGLE_ROOT_URL sends the app's Drive and Calendar requests to the local server's root.
        Utils.savePrefs("GOOGLE_ROOT_URL", root);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A user who set up Drive sync earlier, GET_ACCOUNTS granted. */
    void syncUser() {
        Utils.savePrefs("isIntro", true);
        Utils.savePrefs("SYNC_GDRIVE", true);
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * type is a ConnectivityManager TYPE_ constant; the shadow then reports a connected network of
     * that type as the active one.
     */
    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void habit(String title) {
        // Only the title is set, and the other fields keep Habit's defaults.
        Habit h = new Habit();
        h.setTitle(title);
        Utils.db.CreateHabit(h);
    }

    static List<String> habitTitles() {
        List<String> titles = new ArrayList<>();
        for (Habit h : Utils.db.getAllHabitList()) titles.add(h.getTitle());
        return titles;
    }

    static byte[] liveDb() throws Exception {
        return Files.readAllBytes(PathUtils.DATA_DIRECTORY_DATABASE.toPath());
    }

    /**
     * Titles in the server's Habitx/backup folder, or an empty list while that folder does not
     * exist.
     */
    List<String> backups() {
        String id = server.findId("Habitx", "backup");
        return id == null ? new ArrayList<>() : server.listTitles(id);
    }

    /** Runs the main looper and lets the tasks talk to the server until cond holds. */
    static void until(BooleanSupplier cond) {
        // Makes up to 200 idle passes, and each pass runs the queued main-looper work. A result
        // posted back from a background task is therefore seen on a later pass. The test fails if
        // cond never holds.
        for (int i = 0; i < 200; i++) {
            AppHost.idle();
            if (cond.getAsBoolean()) return;
        }
        fail("condition not reached");
    }

    /** Waits for the running Drive task to end. */
    static void settle() {
        AppHost.idle();
        // The task counts as ended once NetworkUtils.syncStatus is anything other than "sync",
        // ready for instance.
        until(() -> !"sync".equals(NetworkUtils.syncStatus));
    }

    /** Android's permission screen, answered "allow". */
    void allowAccounts(Activity activity, int requestCode) {
        // The permission is granted before the callback runs, so code in
        // onRequestPermissionsResult that checks the permission again sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
    }

    /**
     * Requests drained from activities but not yet matched. They are kept across calls, so a
     * request taken while looking for another screen can still be answered later.
     */
    private final List<ShadowActivity.IntentForResult> started = new ArrayList<>();

    /** The newest screen started for a result (from any activity) whose class name test accepts. */
    ShadowActivity.IntentForResult started(Activity activity, java.util.function.Predicate<Intent> test) {
        // Drains every pending request of this activity into started, then searches from the
        // newest and removes the match, so each request is answered only once.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) started.add(next);
        for (int i = started.size() - 1; i >= 0; i--) {
            if (test.test(started.get(i).intent)) return started.remove(i);
        }
        throw new AssertionError("no such screen started");
    }

    /** Answers the outside screen (account picker, consent) this activity started with RESULT_OK. */
    ShadowActivity.IntentForResult answer(Activity activity, Intent data) {
        // An outside screen is one whose class is not in the app and which is not the permission
        // request, such as the account picker or a consent screen.
        ShadowActivity.IntentForResult picker = started(activity, i -> !appScreen(i) && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        AppHost.idle();
        return picker;
    }

    static boolean appScreen(Intent intent) {
        // App screens are told apart by a com.garvevik class-name prefix; an intent without a
        // component counts as outside.
        return intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.garvevik");
    }

    static Activity settings(Activity calendar) {
        calendar.findViewById(com.garvevik.habitx.R.id.nav_settings).performClick();
        AppHost.idle();
        return open(calendar);
    }

    /** Starts the app screen that activity started last (not following further). */
    static Activity open(Activity activity) {
        // Skips the started intents that are not app screens until it reaches one.
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity();
        while (!appScreen(next));
        return AppHost.start(next);
    }

    static Intent account(String name) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
    }

    /** Hands the finished child's result back to the activity that started it. */
    void returnResult(Activity parent, Activity child) {
        // Finds the request by the child's exact class name, then forwards the child's result code
        // and data.
        ShadowActivity.IntentForResult request = started(parent, i -> appScreen(i) && i.getComponent().getClassName().equals(child.getClass().getName()));
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle();
    }

    /** Text of the app's latest (custom-view) toast. */
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns empty text when no toast was shown, the plain toast text when there is no custom
        // view, and otherwise the texts of the custom view.
        return t == null ? "" : t.getView() == null ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : AppHost.texts(t.getView());
    }
}
