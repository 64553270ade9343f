/*
 * Keeps process-wide SecretKeyHolder sessions under random UUID keys, with every method
 * synchronized on the class. At most two sessions may be held at once. register also schedules a
 * QueueCleanupTask for the new key after ten minutes. take removes the entry, so each key can be
 * taken only once.
 */
package app.printing;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import app.scan.QueueCleanupTask;
import ro.solvador.print.L10n;

public abstract class SessionRegistry {
    public static final HashMap sessions = new HashMap();

    public static synchronized void closeSession(String key) {
        SecretKeyHolder secretKeyHolder = (SecretKeyHolder) sessions.remove(key);
        // Unknown or already-taken keys are ignored.
        if (secretKeyHolder != null) {
            secretKeyHolder.close();
        }
    }

    public static synchronized String register(SecretKeyHolder secretKeyHolder) throws IOException {
        HashMap hashMap;
        String uuid;
        hashMap = sessions;
        // With two sessions outstanding, a third registration fails with IOException.
        if (hashMap.size() >= 2) {
            throw new IOException(L10n.translate("Finalizează partajarea curentă înainte de a trimite alte documente."));
        }
        uuid = UUID.randomUUID().toString();
        hashMap.put(uuid, secretKeyHolder);
        new Handler(Looper.getMainLooper()).postDelayed(new QueueCleanupTask(16, uuid), 600000L);
        return uuid;
    }

    public static synchronized SecretKeyHolder take(String key) throws IOException {
        SecretKeyHolder secretKeyHolder;
        secretKeyHolder = (SecretKeyHolder) sessions.remove(key);
        // An expired, closed or already-taken key gives the same error.
        if (secretKeyHolder == null) {
            throw new IOException(L10n.translate("Pregătirea a expirat. Alege documentul din nou."));
        }
        return secretKeyHolder;
    }
}
