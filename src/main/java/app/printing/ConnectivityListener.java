/*
 * A ConnectivityManager network callback that holds the MainActivity it was built for and
 * overrides none of the callback methods.
 */
package app.printing;

import android.net.ConnectivityManager;

import ro.solvador.print.MainActivity;

/** The activity's network callback. */
public final class ConnectivityListener extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public ConnectivityListener(MainActivity activity) {
        this.activity = activity;
    }
}
