package app.prefs;

import androidx.datastore.preferences.protobuf.u_2;
import androidx.datastore.preferences.protobuf.w_2;

public final class PreferencesSerializer extends u_2 {

    public PreferencesSerializer(w_2 w) {
        super(w);
    }
}
