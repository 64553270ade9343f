/*
 * Keeps one notification that summarizes the print queue for the current session. updateWithResult
 * and reset replace the shared ActiveJob state and call startWorker, which stores the application
 * context, sets pending and, when started was false, submits a PrintQueueRunnable to a one-thread
 * executor. computeQueueStatus reads the sealed session, the job journal and printer snapshots,
 * counts the session's entries and turns those counts into a ForegroundNotification.
 * postNotification posts or cancels that notification under one fixed id, and buildNotification
 * fills it in.
 */
package app.printing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public abstract class TransferNotifier {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * startWorker sets this when it submits a runner; while it stays true, later calls only set
     * pending and submit nothing.
     */
    public static final AtomicBoolean started = new AtomicBoolean();
    /**
     * This is set on every startWorker call, including calls that submit nothing, so a refresh
     * request is marked even while a runner already exists.
     */
    public static final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Holds the owner, job id and stage of the job being sent. The initial value has no owner, an
     * empty id and stage 1, and with stage 1 no entry can take the in-progress branch.
     */
    public static volatile ActiveJob state = new ActiveJob(null, "", 1);
    public static volatile Context appContext;
    /**
     * Becomes true after a successful notify and false after the empty-queue cancel; a skipped
     * post or a SecurityException leaves it unchanged.
     */
    public static volatile boolean notified;

    /**
     * Restores the idle value (no owner, empty id, stage 1) and schedules a refresh, so any
     * in-progress text goes away on the next update.
     */
    public static void reset(Context context) { // 重置当前任务状态并刷新通知
        state = new ActiveJob(null, "", 1);
        startWorker(context);
    }

    public static void postNotification(Context context, ForegroundNotification event) { // 推送打印队列通知
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // 队列为空时取消通知
        if (event.count == 0) {
            manager.cancel(5329486);
            notified = false;
            return;
        }
        // On API 33 and later, posting needs the POST_NOTIFICATIONS permission; any result other
        // than 0 (granted) skips the post.
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) return;
        if (!manager.areNotificationsEnabled()) return;
        try {
            manager.notify(5329486, buildNotification(context, event));
            notified = true;
        } catch (SecurityException ignored) {
        }
    }

    public static ForegroundNotification computeQueueStatus(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException { // 汇总队列待处理明细数量与阻塞状态并生成通知内容
        SealedStore store = new SealedStore(context);
        JSONObject owner = store.getSessionInfo();
        JSONArray journal = KeyVerifier.getInstance(context).entries();
        JSONObject snapshotDoc = null;
        long snapshotAt = 0;
        // The stored snapshot is used only if its owner matches the session. A missing or
        // unparsable snapshot leaves snapshotDoc null and snapshotAt 0, which makes fresh false.
        try {
            JSONObject snapshot = new JSONObject(store.getSecret("private_printer_snapshot_v1", "{}"));
            if (OwnerUtils.sameOwner(snapshot.optJSONObject("owner"), owner)) {
                snapshotDoc = snapshot.optJSONObject("data");
                snapshotAt = snapshot.optLong("observed_at");
            }
        } catch (Exception ignored) {
        }
        LocalPrinterCatalog.refreshNetworkState(context, LanIppTransport.findUsableNetwork(context));
        JSONObject current = LocalPrinterCatalog.listPrinters(store, true);
        // A non-null live list replaces the document, but snapshotAt keeps the stored time, so
        // freshness still follows the saved snapshot.
        if (current != null) snapshotDoc = current;
        // The state is read once, so the owner, id and stage used below all come from one
        // ActiveJob even if another thread replaces it.
        ActiveJob active = state;
        boolean activeValid = OwnerUtils.sameOwner((JSONObject) active.owner, owner);
        boolean wifi;
        // wifi follows the internet capability of the active network, whatever its transport. No
        // manager, no active network or a RuntimeException makes it false.
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            wifi = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) {
            wifi = false;
        }
        String activeId = activeValid ? (String) active.jobId : "";
        int stage = activeValid ? active.stage : 1;
        long now = System.currentTimeMillis();
        // The snapshot is fresh only if it was observed within the last 60 seconds. Observed 45000
        // ms ago counts as fresh, 61000 ms ago does not, and 0 or a future time never does.
        boolean fresh = snapshotAt > 0 && snapshotAt <= now && now - snapshotAt <= 60000;
        int supported = 0;
        int waitingWifi = 0;
        int highlyPriority = 0;
        int failed = 0;
        long nextRetry = Long.MAX_VALUE;
        boolean foreground = false;
        boolean direct = false;
        int attention = 0;
        for (int i = 0; i < journal.length(); i++) {
            JSONObject entry = journal.optJSONObject(i);
            JSONObject input = entry == null ? null : entry.optJSONObject("input");
            if (input == null) continue;
            boolean hasOwner = input.has("owner");
            // An entry without an owner field counts as the session's; an entry with a differing
            // owner is skipped.
            boolean owned = !hasOwner || OwnerUtils.sameOwner(input.optJSONObject("owner"), owner);
            if (!owned) continue;
            JSONObject remote = entry.optJSONObject("remote");
            String remoteStatus = remote == null ? entry.optString("state") : remote.optString("status");
            if (JobStore.isFinalState(entry.optString("state")) || "submitted".equals(remoteStatus) || "cancelled".equals(remoteStatus)) continue;
            supported++;
            // An entry is ready only when its remote status is neither failed nor needs_attention
            // and it is either waiting locally or due for retry. Every other counted entry adds to
            // attention and competes for highlyPriority.
            boolean ready = !"failed".equals(remoteStatus) && !"needs_attention".equals(remoteStatus) && (Checks.isWaitingLocal(entry, owner) || Checks.isRetryPending(entry, owner));
            if (!ready) { // 统计依赖人工操作或修正的阻塞记录数量
                attention++;
                int priority;
                // The largest priority among blocked entries later picks the message. For example,
                // one entry with hold auth (100) and one with reason quota (70) give 100.
                if (!hasOwner) {
                    priority = 40;
                } else if (owner == null || owner.optString("token").isEmpty() || "auth".equals(entry.optString("hold"))) {
                    priority = 100;
                } else if ("needs_attention".equals(remoteStatus)) {
                    priority = 95;
                } else { // 按密钥/目标/配额/重试限制确定优先级
                    String reason = OwnerUtils.holdReason(entry);
                    // The first match wins, so an entry with reason quota and five failures still
                    // gets 70, not 60.
                    priority = "key_changed".equals(reason) ? 90
                            : "target".equals(reason) ? 80
                            : "quota".equals(reason) ? 70
                            : "retry_limit".equals(reason) || Checks.failureCount(entry) >= 5 ? 60
                            : "failed".equals(remoteStatus) ? 55
                            : entry.optJSONObject("target") == null || input.optJSONObject("options") == null ? 30 : 50;
                }
                highlyPriority = Math.max(highlyPriority, priority);
                continue;
            }
            // failed counts ready entries here; each one also feeds nextRetry.
            failed++;
            // A past or missing retry_at counts as now, so nextRetry is never earlier than now.
            nextRetry = Math.min(nextRetry, Math.max(now, entry.optLong("retry_at", now)));
            JSONObject target = entry.optJSONObject("target");
            JSONObject printer = target == null ? null : LocalPrinterCatalog.findPrinterByIdOrAlias(target.optString("printer_id"), snapshotDoc);
            // The entry counts as waiting only with a fresh snapshot, a found printer, a matching
            // device id and an offline flag; a stale snapshot never counts it.
            boolean lanOffline = fresh && printer != null
                    && target.optString("device_id").equals(printer.optString("device_id"))
                    && !printer.optBoolean("online");
            if (lanOffline) waitingWifi++;
            // ready is always true at this point. The entry drives the in-progress text only with
            // internet, a stage other than 1 and an id equal to the active job's id.
            if (ready && wifi && stage != 1 && entry.optString("id").equals(activeId)) {
                direct = entry.has("lan");
                foreground = true;
            }
        }
        if (supported == 0) return new ForegroundNotification(0, false, false, -1, "", "");
        String noun = supported == 1 ? " document în coadă" : " documente în coadă";
        String title = L10n.getPlural(noun, 2131427329, supported);
        long nextAt = nextRetry == Long.MAX_VALUE ? -1 : nextRetry;
        // Example outside a foreground send: failed 2, waitingWifi 1 and nextAt now+20000 give
        // true, while nextAt now+40000 gives false. Without internet or a ready entry it is always
        // false.
        boolean pendingRetry = wifi && failed > 0 && (foreground || waitingWifi < failed) && (foreground || nextAt >= 0 && nextAt - now <= 30000);
        if (foreground) { // 前台任务处于执行中时输出阶段性进度文案
            String base = stage == 4 ? L10n.translate("Transfer criptat către calculator…")
                    : stage == 5 ? L10n.translate("Așteptăm confirmarea de predare către Windows…")
                    : L10n.translate("Verificăm legătura și coada Windows…");
            String transfer = direct
                    ? L10n.translate(stage == 4 ? "Trimitere directă către imprimanta din rețeaua locală…" : "Verificăm imprimanta din rețeaua locală…")
                    : base;
            // Stage 3 shows the conversion text whatever direct is. Otherwise a direct entry shows
            // the local-network text and any other entry shows the stage 4, stage 5 or default
            // text.
            String conversion = stage == 3 ? L10n.translate("Conversie automată pe telefon") : transfer;
            String text = conversion + (attention > 0 ? L10n.translate(" Alte documente cer verificare în aplicație.") : "");
            return new ForegroundNotification(supported, true, pendingRetry, nextAt, title, text);
        }
        if (failed == 0) { // 所有任务均需用户处理时按最高优先级给出原因
            // Here every counted entry was blocked, so highlyPriority is at least 30. Priority 50
            // has no case and gets the default text.
            String text = switch (highlyPriority) {
                case 30 -> L10n.translate("Alege imprimanta și opțiunile pentru documentele păstrate. Deschide Activitate.");
                case 40 -> L10n.translate("Conectează un calculator prin codul QR din aplicația Windows. Documentele rămân pe telefon.");
                case 55 -> L10n.translate("Un document nu a putut fi predat. Trimiterea automată este oprită; verifică motivul în Activitate.");
                case 60 -> L10n.translate("Trimiterea automată este oprită după 5 încercări nereușite. Verifică Activitate; documentele rămân pe telefon.");
                case 70 -> L10n.translate("Limita planului a fost atinsă. Trimiterea automată este oprită; verifică planul în aplicație.");
                case 80 -> L10n.translate("Accesul la destinație trebuie verificat. Trimiterea automată este oprită; deschide aplicația.");
                case 90 -> L10n.translate("Asocierea calculatorului trebuie verificată. Trimiterea automată este oprită; deschide aplicația.");
                case 95 -> L10n.translate("Predarea unui document nu este sigură. Verifică Activitate și imprimanta înainte de retrimitere.");
                case 100 -> L10n.translate("Sesiunea trebuie verificată. Trimiterea automată este oprită; deschide aplicația.");
                default -> L10n.translate("Trimiterea automată este oprită. Deschide Activitate pentru motiv și acțiuni.");
            };
            return new ForegroundNotification(supported, false, false, -1,
                    title + L10n.translate(" · necesită verificare"), text);
        }
        if (!wifi) { // 无网络时提示等待联网
            return new ForegroundNotification(supported, false, false, nextAt, title, L10n.translate("Așteptăm internetul. Documentele rămân păstrate pe telefon."));
        }
        if (waitingWifi == failed) { // 所有可发送任务的打印机均离线
            return new ForegroundNotification(supported, false, false, nextAt, title, L10n.translate("Așteptăm calculatorul și imprimanta. Verifică QRI Windows și conexiunea."));
        }
        // A retry time still in the future gives the waiting text; nextAt equal to now falls
        // through to the last message.
        if (nextAt > now) {
            return new ForegroundNotification(supported, false, pendingRetry, nextAt, title, L10n.translate("Așteptăm următoarea verificare automată. Documentele rămân în coadă."));
        }
        return new ForegroundNotification(supported, false, pendingRetry, nextAt, title,
                L10n.translate("Documentele așteaptă verificarea conexiunii și preluarea de către Windows.")
                        + (attention > 0 ? L10n.translate(" Unele documente cer verificare în aplicație.") : ""));
    }

    public static Notification buildNotification(Context context, ForegroundNotification event) { // 构建打开打印队列的通知
        // 创建低重要性的通知渠道
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created on every build; creating it again with the same id updates its
        // name and description and does not add a second channel.
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    "qri_print_queue",
                    L10n.translate("Coada de imprimare"),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(L10n.translate("Starea documentelor care așteaptă predarea către Windows."));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
        // The request code equals the notification id. FLAG_UPDATE_CURRENT keeps a single
        // PendingIntent carrying the qri_open_queue extra, and SINGLE_TOP with CLEAR_TOP reuse a
        // running MainActivity.
        PendingIntent pending = PendingIntent.getActivity(context, 5329486,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("qri_open_queue", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // 锁屏上显示的公开版本
        Notification placeholder = new Notification.Builder(context, "qri_print_queue")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Remote print")
                .setContentText(L10n.translate("Activitate de imprimare. Deschide aplicația pentru detalii."))
                .setContentIntent(pending)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        // This private version holds the queue text; the placeholder above is what a locked screen
        // may show instead.
        Notification.Builder builder = new Notification.Builder(context, "qri_print_queue");
        builder.setSmallIcon(android.R.drawable.stat_sys_upload);
        String title = event.title;
        String text = event.text;
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setLocalOnly(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(placeholder);
        builder.setContentIntent(pending);
        String actionLabel = L10n.translate("Vezi coada");
        builder.addAction(new Notification.Action.Builder(null, actionLabel, pending).build());
        // Ongoing (not swipeable) only while a job is being sent.
        builder.setOngoing(event.ongoing);
        return builder.build();
    }

    public static void updateWithResult(Context ctx, JSONObject value, String id, int stage) { // 更新任务状态并刷新通知
        JSONObject owner = null;
        // If buildOwner throws, the job is stored with a null owner and the refresh still runs.
        try { owner = OwnerUtils.buildOwner(value); }
        catch (Exception ignored) { }
        state = new ActiveJob(owner, id, stage);
        startWorker(ctx);
    }

    /** The queue's state for the foreground service's start and keep-alive decisions. */
    public static QueueState peekQueueState(Context context) throws Exception {
        return computeQueueStatus(context);
    }

    /** Shows the state on the foreground service's notification (same id, so it is updated in place). */
    public static void applyQueueState(Service service, QueueState state) {
        // The cast holds for values from peekQueueState, which returns a ForegroundNotification;
        // any other QueueState throws ClassCastException.
        postNotification(service, (ForegroundNotification) state);
    }

    public static void startWorker(Context app) { // 标记待刷新并在后台线程启动通知更新
        // Only the application context is kept, so a passed Activity or Service is not held by
        // this static field.
        appContext = app.getApplicationContext();
        pending.set(true);
        if (!started.compareAndSet(false, true)) return;
        executor.execute(new PrintQueueRunnable(0));
    }
}
