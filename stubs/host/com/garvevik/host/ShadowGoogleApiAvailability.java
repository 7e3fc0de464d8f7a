/*
 * Host-side stand-in for the Play services availability check under Robolectric (registered in
 * src/test/resources/robolectric.properties): isGooglePlayServicesAvailable answers SUCCESS when
 * the package com.google.android.gms is installed on the Robolectric device (GoogleDevice does
 * that), SERVICE_MISSING otherwise; the real check also verifies Google's signature and version,
 * which no package under Robolectric carries.
 */
package com.garvevik.host;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(GoogleDevice.PLAY_SERVICES, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
