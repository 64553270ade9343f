/*
 * Thin static wrappers that forward to Android APIs with every argument passed in explicitly:
 * typed reads of the EXTRA_STREAM Uri or Uri list from an Intent, DNS-SD service discovery bound
 * to a given network and executor, and back-callback registration at default priority. The class
 * holds no state and exposes only static methods.
 */
package app.printing;

import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public abstract class AndroidCompat {
    public static Object getStreamExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList getStreamListExtra(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static void discoverServices(NsdManager manager, String serviceType, Network network, Executor executor, NsdManager.DiscoveryListener listener) {
        manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, network, executor, listener);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void registerBackCallbackCompat(OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
