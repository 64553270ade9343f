package app.prefs;

import androidx.datastore.preferences.protobuf.H_2;
import androidx.datastore.preferences.protobuf.n0_2;
import androidx.datastore.preferences.protobuf.p0_2;
import androidx.datastore.preferences.protobuf.r0_2;

public abstract class PreferencesDefaults {

    public static final H_2 stringMessageEntry;

    static {
        n0_2 prefs0Descriptor = r0_2.STRING;
        p0_2 prefs1Descriptor = r0_2.MESSAGE;
        PreferenceValue defaultInstance = PreferenceValue.defaultInstance();
        stringMessageEntry = new H_2(prefs0Descriptor, prefs1Descriptor, defaultInstance);
    }
}
