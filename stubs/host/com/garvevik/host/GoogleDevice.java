/*
 * Host-side stand-in for the Google parts of a phone, for runs under Robolectric: Play services
 * (the package com.google.android.gms) installed, and a Google account (type "com.google") in the
 * AccountManager, as on a phone signed in to Google. Robolectric starts each test with neither.
 * The token and availability answers are ShadowGoogleAuthUtil and ShadowGoogleApiAvailability.
 */
package com.garvevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public final class GoogleDevice {

    public static final String PLAY_SERVICES = "com.google.android.gms";
    public static final String ACCOUNT_TYPE = "com.google";

    private GoogleDevice() {
    }

    /** Installs Play services and adds the Google account accountName. */
    public static void setUp(Context context, String accountName) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PLAY_SERVICES;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = PLAY_SERVICES;
        shadowOf(context.getPackageManager()).installPackage(gms);
        shadowOf(AccountManager.get(context)).addAccount(new Account(accountName, ACCOUNT_TYPE));
    }
}
