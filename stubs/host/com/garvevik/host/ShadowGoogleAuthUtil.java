/*
 * Host-side stand-in for the Google sign-in token under Robolectric (registered in
 * src/test/resources/robolectric.properties). GoogleAccountCredential asks Play services for an
 * OAuth token (GoogleAuthUtil.getToken) before each Drive or Calendar request; here the answer is
 * a fixed fake token, which the loopback GoogleStandInServer does not check. While a consent is
 * pending (requireConsent), getToken throws UserRecoverableAuthException with a consent Intent,
 * as Play services does; the run answers that screen as the user would: grantConsent(), then the
 * activity result RESULT_OK.
 */
package com.garvevik.host;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    public static final String TOKEN = "stand-in-token";
    public static final String ACTION_CONSENT = "com.garvevik.host.GOOGLE_CONSENT";

    private static boolean consentPending;

    /** The next token requests need the user's consent first. */
    public static void requireConsent() {
        consentPending = true;
    }

    /** The user allowed access on the consent screen. */
    public static void grantConsent() {
        consentPending = false;
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException {
        if (consentPending) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(ACTION_CONSENT).putExtra("account", accountName).putExtra("scope", scope));
        }
        return TOKEN;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
    }

    @Resetter
    public static void reset() {
        consentPending = false;
    }
}
