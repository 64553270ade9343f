package app.prefs;

import app.collections.Iterables;
import app.continuation.Completion;
import app.coroutines.SuspendBlock;
import app.functions.TwoArgFunction;
import app.result.ResultChecks;
import app.store.PreferenceKey;
import app.store.Preferences;
import app.unit.VoidResult;

import java.util.ArrayList;
import java.util.Set;

public final class KeyAbsenceCheck extends SuspendBlock implements TwoArgFunction {
    public Object data;
    public final Set keys;

    public KeyAbsenceCheck(Set keys, Completion completion) {
        super(2, completion);
        this.keys = keys;
    }

    @Override
    public final Object invoke(Object prefs, Object continuation) {
        Preferences preferences = (Preferences) prefs;
        return ((KeyAbsenceCheck) this.create((Completion) continuation, preferences)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Completion create(Completion completion, Object value) {
        KeyAbsenceCheck check = new KeyAbsenceCheck(keys, completion);
        check.data = value;
        return check;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultChecks.throwOnFailure(result);
        Iterable storedKeys = ((Preferences) this.data).asMap().keySet();
        ArrayList names = new ArrayList<>(Iterables.sizeHint(storedKeys));
        for (PreferenceKey key : (Iterable<PreferenceKey>) storedKeys) {
            names.add(key.name);
        }
        // The shared sentinel set stands for all keys.
        if (this.keys == KeySets.ALL_KEYS) {
            return true;
        }
        // True as soon as one requested key is not among the stored ones.
        for (Object key : this.keys) {
            if (!names.contains((String) key)) {
                return true;
            }
        }
        return false;
    }
}
