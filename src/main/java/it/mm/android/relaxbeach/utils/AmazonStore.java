package it.mm.android.relaxbeach.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the app was installed from the Amazon Appstore. Amazon users get the full app
 * (no ads, no Play billing) and the store links point to Amazon.
 */
public class AmazonStore {

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    private final Context context;

    public AmazonStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True only when the package manager names the Amazon Appstore as the installer. Any failure
     * (unknown package, no installer recorded) counts as false.
     */
    @SuppressWarnings("deprecation")
    public boolean isAmazonUser() {
        try {
            PackageManager pm = context.getPackageManager();
            String installer = pm.getInstallerPackageName(context.getPackageName());
            return AMAZON_INSTALLER.equals(installer);
        } catch (Exception e) {
            return false;
        }
    }
}
