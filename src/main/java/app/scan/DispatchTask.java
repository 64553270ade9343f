/*
 * A single Runnable type that carries a kind and two untyped arguments, and run casts both
 * arguments according to the kind. Kind 0 turns a barcode scan into a SCAN result intent and stops
 * capture. Kinds 5, 15 and 16 do background work (an entitlement fetch, a queue-state read, a
 * foreground-service refresh) and either post the result to the main thread or reschedule. The
 * remaining kinds are short UI or bookkeeping steps: refreshing MainActivity, unregistering back
 * callbacks, hiding a banner, returning a studio token, finishing a job, cancelling a call, and
 * setting or clearing flags.
 */
package app.scan;

import app.printing.BackPressCallback;
import app.printing.BannerController;
import app.printing.CandidateCache;
import app.printing.DirectShareClient;
import app.printing.EntitlementInfo;
import app.printing.ForegroundServiceTask;
import app.printing.JobSubmitTask;
import app.printing.PairingDialog;
import app.printing.TransferNotifier;
import app.printing.QueueState;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.QueueForegroundService;

// Runs one of several small tasks, selected by kind.
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run; values with no case (1 to 4, negatives, anything above 17) make
     * run do nothing.
     */
    public final int kind;
    /**
     * Cast in run to the type the kind expects; a wrong type throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.first;
        Object obj2 = this.second;
        // Stays null unless the kind-0 branch manages to write the frame to a cache file, so the
        // image-path extra is added only on success.
        String imagePath = null;
        switch (i) {
            case 0:
                ScanCallback taskHolder = (ScanCallback) obj;
                BarcodeResult scanResult = (BarcodeResult) obj2;
                ScanController scanController = taskHolder.owner;
                CaptureActivity captureActivity = scanController.activity;
                // The frame is saved only when the controller's saveImage flag is set.
                if (scanController.saveImage) {
                    // The library's frame bitmap: a quality-90 JPEG of the preview decoded at half
                    // size, then rotated upright.
                    Bitmap bitmap = scanResult.getBitmap();
                    try {
                        // createTempFile makes a unique name in the activity's cache directory, so
                        // repeated scans do not overwrite each other's images.
                        File imageFile = File.createTempFile("barcodeimage", ".jpg", captureActivity.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        imagePath = imageFile.getAbsolutePath();
                    } catch (IOException e9) {
                        Log.w("m", "Unable to create temporary file and store bitmap! " + e9);
                    }
                }
                // Uses the ZXing SCAN action and its extra names, so a caller expecting that
                // result format can read these extras.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("SCAN_RESULT", scanResult.getText());
                Result decodeResult = scanResult.getResult();
                intent.putExtra("SCAN_RESULT_FORMAT", decodeResult.getBarcodeFormat().toString());
                byte[] rawBytes = decodeResult.getRawBytes();
                // Absent or empty raw bytes are left out, so receivers can test whether the extra
                // is present.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                Map map = decodeResult.getResultMetadata();
                // Each metadata extra is added only when its key is present; with no metadata map,
                // only text, format and image path are sent.
                if (map != null) {
                    ResultMetadataType metadataKey = ResultMetadataType.UPC_EAN_EXTENSION;
                    if (map.containsKey(metadataKey)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", map.get(metadataKey).toString());
                    }
                    Number number = (Number) map.get(ResultMetadataType.ORIENTATION);
                    if (number != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", number.intValue());
                    }
                    String errorCorrectionLevel = (String) map.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }
                    Iterable iterable = (Iterable) map.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (iterable != null) {
                        int segmentIndex = 0;
                        // Each segment gets its own numbered extra; for example, two segments
                        // become SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                        for (byte[] segment : (Iterable<byte[]>) iterable) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, segment);
                            segmentIndex++;
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                }
                // stopCapture then finishes the activity or marks it as finishing.
                captureActivity.setResult(Activity.RESULT_OK, intent);
                scanController.stopCapture();
                return;
            case 5:
                PairingDialog pairingDialog = (PairingDialog) obj;
                String str3 = (String) obj2;
                EntitlementInfo entitlementInfo = null;
                Exception exc = null;
                try {
                    // Cancellation is checked before the fetch and again after it, so a dialog
                    // cancelled during the fetch gets no UI callback.
                    if (pairingDialog.cancelled) {
                        return;
                    }
                    entitlementInfo = pairingDialog.request.fetchEntitlement(str3);
                } catch (Exception e11) {
                    exc = e11;
                    entitlementInfo = null;
                }
                if (!pairingDialog.cancelled) {
                    // The result is handled on the activity's UI thread, since this branch runs
                    // the fetch off it.
                    pairingDialog.activity.runOnUiThread(new app.printing.DispatchTask(pairingDialog, exc, entitlementInfo, 0));
                    return;
                }
                return;
            case 6:
                AtomicBoolean cancelled = (AtomicBoolean) obj;
                okhttp3.Call call = (okhttp3.Call) obj2;
                // The call is cancelled only if the flag is already set when this runs; otherwise
                // nothing happens.
                if (cancelled.get()) {
                    call.cancel();
                    return;
                }
                return;
            case 7:
                JobSubmitTask jobSubmitTask = (JobSubmitTask) obj;
                AtomicBoolean started = (AtomicBoolean) obj2;
                jobSubmitTask.run();
                // The flag is set only after run returns normally; an exception from run leaves it
                // false.
                started.set(true);
                return;
            case 8:
                MainActivity mainActivity = (MainActivity) obj;
                JSONObject account = (JSONObject) obj2;
                // Discards stale work: the account must match the current one, and the activity
                // must be resumed and neither finishing nor destroyed.
                if (!mainActivity.isSameAccount(account) || !mainActivity.resumed || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                CandidateCache cachedCandidates;
                // With busy2 set and a cached lanDiscovery, the cache goes through onQueueChanged;
                // otherwise only the local_printers, send and printers screens are re-rendered.
                if (!mainActivity.busy2 || (cachedCandidates = mainActivity.lanDiscovery) == null) {
                    if ("local_printers".equals(mainActivity.currentScreen) || "send".equals(mainActivity.currentScreen) || "printers".equals(mainActivity.currentScreen)) {
                        mainActivity.renderScreen();
                        return;
                    }
                    return;
                }
                mainActivity.onQueueChanged(cachedCandidates);
                return;
            case 9:
                MainActivity mainActivity2 = (MainActivity) obj;
                CandidateCache candidateCache = (CandidateCache) obj2;
                // The job list and pending request are cleared in every case, but onQueueChanged
                // runs only if the given cache is still the activity's lanDiscovery, so a replaced
                // cache is ignored.
                mainActivity2.jobList = null;
                mainActivity2.pendingRequest = null;
                if (mainActivity2.lanDiscovery == candidateCache) {
                    mainActivity2.onQueueChanged(candidateCache);
                    return;
                }
                return;
            case 10:
                ((MainActivity) obj).getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((BackPressCallback) obj2);
                return;
            case 11:
                BannerController bannerController = (BannerController) obj;
                if (!bannerController.dismissed) {
                    ((FrameLayout) obj2).postDelayed(bannerController.hideTask, 180);
                }
                return;
            case 12:
                PrintStudioActivity printStudioActivity = (PrintStudioActivity) obj;
                String[] strArr = (String[]) obj2;
                // Only the first element is returned as studio_token; an empty array throws
                // ArrayIndexOutOfBoundsException.
                printStudioActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("studio_token", strArr[0]));
                printStudioActivity.finish();
                return;
            case 13:
                ((PrintStudioActivity) obj).getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((BackPressCallback) obj2);
                return;
            case 14:
                PrivateQueueService privateQueueService = (PrivateQueueService) obj;
                JobParameters jobParameters = (JobParameters) obj2;
                AtomicReference atomicReference = PrivateQueueService.wakeToken;
                // Passing true to jobFinished asks the job scheduler to reschedule the job.
                privateQueueService.jobFinished(jobParameters, true);
                return;
            case 15:
                Context context = (Context) obj;
                WeakReference weakReference = (WeakReference) obj2;
                ExecutorService executorService = QueueForegroundService.executor;
                QueueState queueState2;
                try {
                    // Any exception while reading the queue state drops this update silently, and
                    // nothing is posted.
                    queueState2 = TransferNotifier.peekQueueState(context);
                } catch (Exception unused) {
                    return;
                }
                // The state is read on the calling thread, and only the hand-off to the weak
                // reference and context happens on the main looper.
                new Handler(Looper.getMainLooper()).post(new app.printing.DispatchTask(weakReference, queueState2, context, 17));
                return;
            case 16:
                QueueForegroundService queueForegroundService = (QueueForegroundService) obj;
                QueueState queueState3 = (QueueState) obj2;
                // Cleared before the stopped check, so the flag is reset even when the service has
                // already stopped.
                queueForegroundService.pending.set(false);
                if (!queueForegroundService.stopped) {
                    TransferNotifier.applyQueueState(queueForegroundService, queueState3);
                    long elapsedRealtime = SystemClock.elapsedRealtime() - queueForegroundService.startTime;
                    // Refreshing continues only while the queue is active and less than 600000 ms
                    // (10 minutes) have passed since startTime; a negative elapsed time also leads
                    // to shutdown.
                    if (queueState3.active && elapsedRealtime >= 0 && elapsedRealtime < 600000) {
                        PrivateQueueService.submitRefresh(queueForegroundService);
                        Handler handler = queueForegroundService.handler;
                        ForegroundServiceTask foregroundServiceTask = queueForegroundService.deferredStopTask;
                        long currentTimeMillis = System.currentTimeMillis();
                        long j;
                        // Delay choice: 15000 ms when quick; otherwise 30000 ms, or, when a
                        // deadline is set (>= 0), the time left until it clamped to 5000 to 30000
                        // ms. For example, 12 s left gives 12000, and 2 s left or a past deadline
                        // gives 5000.
                        if (queueState3.quick) {
                            j = 15000;
                        } else {
                            long j9 = 30000;
                            long j10 = queueState3.deadline;
                            if (j10 >= 0) {
                                j9 = Math.max(5000L, Math.min(30000L, j10 - currentTimeMillis));
                            }
                            j = j9;
                        }
                        handler.postDelayed(foregroundServiceTask, j);
                    } else {
                        queueForegroundService.shutdown();
                    }
                }
                return;
            case 17:
                DirectShareClient directShareClient = (DirectShareClient) obj;
                Runnable runnable2 = (Runnable) obj2;
                // The source is used as a busy flag, and the finally block clears it whether the
                // runnable returns or throws.
                AtomicBoolean atomicBoolean3 = (AtomicBoolean) directShareClient.source;
                try {
                    runnable2.run();
                    return;
                } finally {
                    atomicBoolean3.set(false);
                }
        }
    }
}
