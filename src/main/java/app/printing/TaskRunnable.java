package app.printing;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import events.EventContext;
import ro.solvador.print.PrintStudioActivity;
import storage.EventRepository;
import storage.EventStore;
import sync.CriticalSectionGuard;
import sync.LockException;
import tasks.StoreTask;
import upload.EventStoreHolder;
import upload.ScheduleRetryTask;

/**
 * Runs one of two jobs chosen by kind. Kind 0 hands a finished preview bitmap to
 * PrintStudioActivity. Any other kind processes an event through an EventStoreHolder. The untyped
 * fields are cast per kind, so callers must pass matching types.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final int scanGeneration;
    public final Object target;
    public final Object view;

    /**
     * Argument order is target, payload, generation, view, kind.
     */
    public TaskRunnable(Object obj, Object obj2, int i, Object obj3, int i2) {
        this.kind = i2;
        this.target = obj;
        this.payload = obj2;
        this.scanGeneration = i;
        this.view = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PrintStudioActivity printStudioActivity = (PrintStudioActivity) this.target;
                Bitmap bitmap = (Bitmap) this.payload;
                ImageView imageView = (ImageView) this.view;
                int i = PrintStudioActivity.initialState;
                // A null bitmap is ignored and nothing changes.
                if (bitmap == null) {
                    return;
                }
                // A result from an outdated request is dropped
                if (printStudioActivity.destroyed || printStudioActivity.refreshCount != this.scanGeneration) {
                    // The stale bitmap is recycled here because it is never attached to a view.
                    bitmap.recycle();
                    return;
                } else {
                    // The old preview is cleared before the new bitmap takes its place.
                    printStudioActivity.clearPreview();
                    printStudioActivity.previewBitmap = bitmap;
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            default:
                EventStoreHolder eventStoreHolder = (EventStoreHolder) this.target;
                EventContext eventContext = (EventContext) this.payload;
                Runnable runnable = (Runnable) this.view;
                CriticalSectionGuard guard = eventStoreHolder.guard;
                try {
                    EventStore eventStore = (EventStore) guard;
                    EventRepository repository = eventStoreHolder.repository;
                    // The StoreTask always runs under the store lock before the network is
                    // checked.
                    eventStore.runLocked(new StoreTask(8, repository));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) eventStoreHolder.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    // Fetches immediately only on a connected network. Otherwise a retry is
                    // scheduled, also under the lock.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        eventStoreHolder.fetchFollow(eventContext, this.scanGeneration);
                    } else {
                        eventStore.runLocked(new ScheduleRetryTask(eventStoreHolder, eventContext, this.scanGeneration));
                    }
                } catch (LockException unused) {
                    // If the lock cannot be taken, the event is rescheduled with the generation
                    // raised by one.
                    eventStoreHolder.scheduler.schedule(eventContext, this.scanGeneration + 1, false);
                } finally {
                    // The completion callback runs on every path, including lock failure and
                    // unexpected exceptions.
                    runnable.run();
                }
        }
    }
}
