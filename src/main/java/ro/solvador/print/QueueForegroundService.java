package ro.solvador.print;

import app.scan.DispatchTask;

import app.printing.ApiClient;
import app.printing.ForegroundServiceTask;
import app.printing.ForegroundNotification;
import app.printing.TransferNotifier;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import app.compat.ForegroundCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QueueForegroundService extends Service {
    private static final long TIMEOUT_MS = 600_000L;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ApiClient taskQueue = new ApiClient(executor);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean pending = new AtomicBoolean();
    public final ForegroundServiceTask deferredStopTask = new ForegroundServiceTask(this, 0);
    public final ForegroundServiceTask stopTask = new ForegroundServiceTask(this, 1);
    public final ForegroundServiceTask timeoutTask = new ForegroundServiceTask(this, 2);
    public long startTime;
    public boolean stopped;
    public static volatile QueueForegroundService instance;

    public static void submitFromActivity(Activity activity) {
        Context context = activity.getApplicationContext();
        TransferNotifier.startWorker(context);
        WeakReference reference = new WeakReference<Activity>(activity);
        DispatchTask task = new DispatchTask(15, context, reference);
        taskQueue.executeOnce(task);
    }

    public void scheduleWork() {
        if (stopped) {
            return;
        }
        if (pending.compareAndSet(false, true)) {
            handler.removeCallbacks(deferredStopTask);
            ForegroundServiceTask task = new ForegroundServiceTask(this, 3);
            executor.execute(task);
        }
    }

    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        PrivateQueueService.removeListener(stopTask);
        stopForeground(2);
        stopSelf();
        PrivateQueueService.ensureScheduled(this);
        TransferNotifier.startWorker(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = SystemClock.elapsedRealtime();
        instance = this;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        PrivateQueueService.removeListener(stopTask);
        if (instance == this) {
            instance = null;
        }
        stopForeground(2);
        TransferNotifier.startWorker(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String title = L10n.translate("Remote print · coada de documente");
            String content = L10n.translate("Pregătim verificarea cozii.");
            ForegroundNotification foregroundNotification = new ForegroundNotification(1, false, false, -1L, title, content);
            Notification notification = TransferNotifier.buildNotification(this, foregroundNotification);
            int sdk = Build.VERSION.SDK_INT;
            // 1 is the data sync foreground service type, available from API 29.
            int serviceType;
            if (sdk >= 29) {
                serviceType = 1;
            } else {
                serviceType = 0;
            }
            if (sdk >= 34) {
                ForegroundCompat.startWithTypeApi34(this, notification, serviceType);
            } else if (sdk >= 29) {
                ForegroundCompat.startWithType(this, notification, serviceType);
            } else {
                startForeground(5329486, notification);
            }
        } catch (RuntimeException e) {
            stopped = true;
            stopSelf();
            PrivateQueueService.ensureScheduled(this);
            return 2;
        }
        PrivateQueueService.listeners.add(stopTask);
        handler.removeCallbacks(timeoutTask);
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        long delay = Math.max(0L, TIMEOUT_MS - elapsed);
        handler.postDelayed(timeoutTask, delay);
        scheduleWork();
        return 2;
    }

    @Override
    public void onTimeout(int i, int j) {
        shutdown();
    }
}
