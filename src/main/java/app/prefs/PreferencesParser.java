package app.prefs;

import androidx.datastore.preferences.protobuf.u_2;
import androidx.datastore.preferences.protobuf.w_2;

public final class PreferencesParser extends u_2 {

    public PreferencesParser(w_2 w) {
        super(w);
    }
}
