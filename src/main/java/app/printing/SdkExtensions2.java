/*
 * Static wrappers that return SdkExtensions.getExtensionVersion for ids 30, 31, 33 and 1000000,
 * keeping the platform call in one class.
 */
package app.printing;

import android.os.ext.SdkExtensions;

public abstract class SdkExtensions2 {
    public static int getSdkExtension33() {
        return SdkExtensions.getExtensionVersion(33);
    }
    public static int getSdkExtension30() {
        return SdkExtensions.getExtensionVersion(30);
    }
    public static int getSdkExtension31() {
        return SdkExtensions.getExtensionVersion(31);
    }
    public static int getSdkExtensionCurrent() {
        return SdkExtensions.getExtensionVersion(1000000);
    }
}
