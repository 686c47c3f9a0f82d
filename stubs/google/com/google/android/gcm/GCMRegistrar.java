// Stand-in for the GCM client library (GCMRegistrar): no Google server here, so register() makes a
// local registration id, keeps it and hands it to the app's GCMIntentService as GCM does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Checks nothing, while the real checkDevice throws on a device without GCM support and the
     * real checkManifest throws on missing manifest entries.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = "local-" + UUID.randomUUID();
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();

        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
