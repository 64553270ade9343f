/*
 * Builds every screen in code and rebuilds the whole tree whenever state changes. Most actions set
 * fields such as currentScreen, statusMessage or busy and then call renderScreen, which throws the
 * old views away and draws the body for the current state. Long work has two routes. The first is
 * startLogin or runTask, which set a guard flag and hand a task to a single-thread executor. The
 * second is LAN discovery, which runs from startNetworkScan to onLanDiscoveryFinished under the
 * connectionId generation. Queue state is built by buildUiState off the main thread and applied by
 * applyQueueSnapshot only when it is not older than what is shown. Incoming shares, deep links and
 * activity results are routed into the import, pairing and printer-picker paths.
 */
package ro.solvador.print;

import app.common.ActivityLauncher;
import app.legal.LegalDocs;
import app.printing.ActionClickListener;
import app.printing.ActionClickListener2;
import app.printing.ActivityCallbacks;
import app.printing.ApiClient;
import app.printing.AdPromptState;
import app.printing.AdsConsent;
import app.printing.AndroidCompat;
import app.printing.BackPressCallback;
import app.printing.BackgroundTask;
import app.printing.BannerController;
import app.printing.Base64Url;
import app.printing.CandidateCache;
import app.printing.ClickGuard;
import app.printing.CodePatterns;
import app.printing.ConnectivityListener;
import app.printing.ContextualTask;
import app.printing.CrossfadeLayout;
import app.printing.DailyBarsView;
import app.printing.DeferredAction;
import app.printing.DialogClickHandler;
import app.printing.DialogClickListener2;
import app.printing.DialogDismissListener;
import app.printing.DialogShowListener;
import app.printing.DirectShareClient;
import app.printing.DismissListener;
import app.printing.DismissListener2;
import app.printing.DocumentImportTask;
import app.printing.DocumentImporter;
import app.printing.EndpointAddress;
import app.printing.EntitlementInfo;
import app.printing.FieldExtractor;
import app.printing.JobHistory;
import app.printing.IconDrawable;
import app.printing.IgnoreClickListener;
import app.printing.ImportTask;
import app.printing.InsetsListener;
import app.printing.JobActionClickListener;
import app.printing.JobResultRunnable;
import app.printing.JobSession;
import app.printing.JobStore;
import app.printing.JsonCallback;
import app.printing.JsonCanonicalizer;
import app.printing.JsonSupplier;
import app.printing.LanHintUtil;
import app.printing.LanCompatibilityTask;
import app.printing.LanDiscovery;
import app.printing.LanIppTransport;
import app.printing.PairingCodes;
import app.printing.LanSearchView;
import app.printing.LegalDocsCheckTask;
import app.printing.LinkSet;
import app.printing.LocalIntakeUtils;
import app.printing.LocalPrinterCatalog;
import app.printing.MainActivityTask;
import app.printing.MainMenuClickListener;
import app.printing.MainMenuListener;
import app.printing.MimeTypes;
import app.printing.MotionSettings;
import app.printing.NavClickListener;
import app.printing.NetworkBinding;
import app.printing.OwnerUtils;
import app.printing.PairingConfirmTask;
import app.printing.PairingDialog;
import app.printing.PairingFlow;
import app.printing.PairingHelpView;
import app.printing.PairingManager;
import app.printing.PairingStep;
import app.printing.PairingTask;
import app.printing.PairingValidator;
import app.printing.PaywallState;
import app.printing.PdfConversionTask;
import app.printing.PendingShare;
import app.printing.PickerState;
import app.printing.PlaybackState;
import app.printing.PrintChoiceLayout;
import app.printing.PrintChoiceListener;
import app.printing.PrintDemoView;
import app.printing.PrintDocument;
import app.printing.PrintJob2;
import app.printing.PrintJobRunner;
import app.printing.Checks;
import app.printing.PrintPollTask;
import app.printing.TransferNotifier;
import app.printing.PrinterActionListener;
import app.printing.PrinterCapabilities2;
import app.printing.PrinterDiagnostics;
import app.printing.PrinterEntry;
import app.printing.PrinterIconView;
import app.printing.PrinterPickerDialog;
import app.printing.PrinterSearchView;
import app.printing.PrinterSyncTask;
import app.printing.PrinterUtils;
import app.printing.FileStore;
import app.printing.PrivateQueueTask;
import app.printing.PurchaseManager;
import app.printing.QueueKeys;
import app.printing.QueueSnapshot;
import app.printing.QuotaStatus;
import app.printing.ResumeChecks;
import app.printing.RingProgressState;
import app.printing.RouteChipView;
import app.printing.ScreenPanel;
import app.printing.SealedStore;
import app.printing.ShareSession;
import app.printing.SharedFiles;
import app.printing.SharedText;
import app.printing.TaskDispatcher;
import app.printing.TimedSequence;
import app.printing.UsageRingView;
import app.printing.ViewCleaner;
import app.printing.WelcomeClickListener;
import app.scan.DispatchTask;
import app.tasks.ScheduledCheck;
import com.android.billingclient.api.BillingClient;
import common.Handle;
import compat.ShortcutCompat;
import com.google.zxing.integration.android.IntentIntegrator;
import printing.ConnectionStatus;
import printing.DiscoveryListener;
import printing.SubmitTask;
import scan.ScanResult;
import tasks.PollTick;
import labels.Strings;
import web.PageRequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the main screens: the send and queue sections, LAN printer discovery, the premium paywall
 * and the header status line.
 * Single screen of the app. Most state lives in public fields so helper tasks built with `this`
 * can read and write it. Lifecycle methods pair up: what onResume posts or registers, onPause and
 * onDestroy remove.
 */
public final class MainActivity extends Activity {
    /**
     * Text color of the failed badge in renderActivity. It holds the same RGB value as
     * WARNING_COLOR, which renderScreen uses for error status.
     */
    public static final int ACCENT_RED = Color.rgb(176, 45, 48);
    /**
     * Every static executor here except fixedThreadPool is single-threaded. Work sent to one of
     * them runs in submission order and never overlaps with other work on that executor, while
     * different executors run side by side. Because they are static, they and their queued tasks
     * outlive a recreated activity.
     */
    public static final ExecutorService NETWORK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The only pool here with two threads, so two tasks submitted to it may run at the same time.
     */
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    /**
     * Set by cancelDocument before it queues a document operation. While it reads true, a second
     * cancelDocument call returns at once, and createGuardedButton builds its buttons disabled and
     * faded. Being static, the guard holds across activity instances.
     */
    public static final AtomicBoolean actionRunning = new AtomicBoolean(false);
    public static final AtomicBoolean cacheRefreshing = new AtomicBoolean(false);
    /**
     * Incremented once per buildUiState call, and the value is written into the snapshot.
     * applyQueueSnapshot compares it to drop a result built before one it has already applied for
     * the same scope.
     */
    public static final AtomicLong generationCounter = new AtomicLong();
    /**
     * Set through compareAndSet by startLogin while a task it started is running, so only one such
     * task runs at a time across all activity instances. onCreate copies it into busy, onResume
     * clears busy once it reads false, and importLocalPdf keeps retrying while it is set.
     */
    public static final AtomicBoolean cameraGranted = new AtomicBoolean(false);
    public static volatile String currentSignature = "";
    public static final Semaphore requestPermits = new Semaphore(20);
    public static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guard for refreshStatus: compareAndSet lets one status refresh run on statusExecutor at a
     * time. A caller that loses the race re-posts fileCache 15 seconds later instead of queuing a
     * second refresh.
     */
    public static final AtomicBoolean finishedFlag = new AtomicBoolean();
    public Button restoreButton;
    public EditText nameInput;
    public EditText valueInput;
    /**
     * True while a startLogin task runs. Most entry points return early on it, and createButton,
     * createMenuRow and addInputField build their controls disabled. While it is set, the header
     * shows detailText as progress.
     */
    public boolean busy;
    /**
     * When no account token is stored, true makes renderScreen show the e-mail and password
     * recovery form and use the render key suffix auth. False gives the welcome or connection
     * panel.
     */
    public boolean active;
    /**
     * True between onResume and onPause. It gates re-rendering after discovery, the side effects
     * of a changed snapshot, status refreshes and the notification permission request.
     */
    public boolean resumed;
    /**
     * Set by runTask for a non-silent task that has a label. updateHeader and renderScreen then
     * show the spinner and the sync text instead of the version badge.
     */
    public boolean connecting;
    public ScheduledCheck scheduledCheck;
    public boolean uiReady;
    /**
     * Restored from and saved under print_journey_started. refreshIfActive does nothing while it
     * is true.
     */
    public boolean finishing;
    public boolean uiReleased;
    /**
     * The live search view of the LAN screen. renderScreen and resetScanState clear it, so it is
     * non-null only while the current view tree shows a scan in progress.
     */
    public LanSearchView lanSearchView;
    public PairingFlow pairingFlow;
    public NetworkBinding networkBinding;
    /**
     * The candidate cache of the LAN scan in progress, or null. onLanDiscoveryFinished and
     * onQueueChanged compare the cache they receive with this field, so callbacks from an older
     * scan are dropped.
     */
    public CandidateCache lanDiscovery;
    public boolean initialized;
    public LanDiscovery discoveryState;
    public long createdAt;
    public LinearLayout confirmLayout;
    public CandidateCache pendingRequest;
    /**
     * Cached printer list from LocalPrinterCatalog, valid for currentScope. getDeviceInfo reloads
     * it when the scope changes, showSection nulls it, and applyQueueSnapshot replaces it with a
     * snapshot's ui_printers.
     */
    public JSONObject deviceInfo;
    public JSONObject lastStatus;
    public long lanResumeToken;
    public long pendingDiscoveryStartedAt;
    /**
     * Stays null when SealedStore cannot be built in onCreate. That is why renderScreen,
     * refreshStatus, onResume and several other methods test it before use.
     */
    public SealedStore prefs;
    /**
     * While non-null, handleIntent turns new shares away with a message asking to finish the
     * current one first.
     */
    public ShareSession shareSession;
    public LinearLayout bottomNav;
    public LinearLayout contentLayout;
    public LinearLayout headerLayout;
    public ScrollView scrollView;
    /**
     * Holds the dialog built by showMeasurementConsent. onSaveInstanceState records whether it is
     * showing so parseLaunchState can reopen it after recreation. onNewIntent dismisses it when
     * the new launch no longer wants the prompt.
     */
    public AlertDialog cameraDialog;
    public AlertDialog confirmDialog;
    public boolean scanInFlight;
    /**
     * Holds the terms dialog while it exists; showTermsDialog refuses to open a second one while
     * this one is showing.
     */
    public AlertDialog confirmDialog2;
    public boolean isScanning;
    /**
     * Holds the premium dialog. updatePremiumUi does nothing while it is null, and
     * showPremiumDialog will not stack a second one on top.
     */
    public AlertDialog alertDialog;
    /**
     * Holds whether the measurement prompt was already shown and whether it should be shown now.
     * parseLaunchState builds it in onCreate and onNewIntent.
     */
    public AdPromptState consentState;
    public TextView statusView;
    /**
     * When the device list was last synced. renderFallback uses a device's online flag only if
     * this lies within the last 90 seconds.
     */
    public long lastSyncMillis;
    public Button primaryButton;
    /**
     * Guard shared by silent runTask calls and dispatchJobs, so only one of them is in flight at a
     * time. A call that finds the guard set is dropped rather than queued.
     */
    public final AtomicBoolean syncRunning = new AtomicBoolean();
    public final AtomicBoolean resultPending = new AtomicBoolean();
    public String scanError = "";
    public String recoveryMessage = "";
    public String emailDraft = "";
    public String scannedCode = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onResume, onPause and onDestroy drive its active flag and PollTick directly. onResume posts
     * the tick with no delay only when active was false, so a second resume does not start a
     * second polling chain.
     */
    public final TaskDispatcher dispatcher = new TaskDispatcher(new ActivityCallbacks(this), new MainActivityTask(this, 5));
    public final MainActivityTask onCancel = new MainActivityTask(this, 6);
    /**
     * Added to PrivateQueueService.listeners in onResume and removed in onPause and onDestroy, so
     * the service reaches this activity only while it is in the foreground.
     */
    public final MainActivityTask cancelListener = new MainActivityTask(this, 7);
    /**
     * The section that how_it_works returns to and highlights in the bottom bar, either send or
     * settings. It is set when how_it_works opens and is restored from help_return.
     */
    public String currentTab = "send";
    /**
     * renderScreen's key for the tree it last built. When the next key is the same, the old scroll
     * offset is carried over.
     */
    public String lastRenderKey = "";
    public PairingDialog documentList;
    /**
     * Compared with safeScope in renderFallback; a device's online flag is used only when this
     * value matches the current account scope.
     */
    public String lastSignature;
    /**
     * Per-scope job history that applyQueueSnapshot updates and that the activity, plan and home
     * screens read. Its cursor, items and error start empty, so reads before the first snapshot
     * see no jobs instead of null.
     */
    public final JobHistory defaultState;
    /**
     * The local date carried by the last applied snapshot, as an ISO string. A different day makes
     * applyQueueSnapshot report a change.
     */
    public String currentDay = "";
    public String devicePassword;
    public String deviceInfoText = "";
    public String deviceKey;
    /**
     * LAN transports that closeOpenSessions closes and clears; access is synchronized on the list
     * itself.
     */
    public final ArrayList openSessions;
    /**
     * The screen key that renderScreen draws, such as send, history, settings, printers, plan,
     * devices, how_it_works, local_printers or private_queue.
     */
    public String currentScreen;
    public String pendingProduct;
    public String pendingCurrency;
    public String consentStatus;
    public String displayMode;
    public final AtomicBoolean refreshRunning;
    /**
     * Result line shown on the LAN screen once no scan is running. It is cleared when a scan
     * starts and set when one finishes.
     */
    public String lanMessage = "";
    public String lastError;
    public final ArrayList pendingFiles;
    public final AtomicBoolean pairingRunning;
    public String deviceName;
    public String shareTitle;
    public final ConnectivityListener connectivityListener;
    /**
     * One permit per document being imported, 20 in all. startImportDocuments takes one per URI up
     * front, and the picker and reprint results take one each. In this class permits are handed
     * back only when an import fails to start.
     */
    public static final Semaphore importPermits = new Semaphore(20);
    /**
     * True when statusMessage is an error. The header then uses WARNING_COLOR and a warning icon,
     * and renderScreen adds the connection help card when a diagnostic report exists.
     */
    public boolean cancelled;
    /**
     * True while the camera permission request is outstanding. It is saved across recreation and
     * cleared in onRequestPermissionsResult.
     */
    public boolean cameraPermissionPending;
    public DispatchTask dispatchTask;
    /**
     * True from startQrScan until a scan result arrives or the scanner fails to open; saved as
     * scanner_opening.
     */
    public boolean qrScanStarting;
    /**
     * The running LAN discovery, which resetScanState closes and clears.
     */
    public LanDiscovery licenseStore;
    /**
     * Generation number of LAN scans. It rises in startNetworkScan and in resetScanState, and each
     * discovery callback carries the value its scan started with. A callback from a replaced scan
     * therefore no longer matches.
     */
    public volatile int connectionId;
    /**
     * True while a LAN scan runs. startNetworkScan sets it, and resetScanState and
     * onLanDiscoveryFinished clear it.
     */
    public boolean busy2;
    /**
     * A posted DispatchTask tied to the current scan; resetScanState and onLanDiscoveryFinished
     * remove it from the handler.
     */
    public DispatchTask jobList;
    /**
     * Session info captured when the scan started. resetScanState passes it to
     * onLanDiscoveryFinished when it ends a scan early.
     */
    public JSONObject lastResponse;
    /**
     * Holds the handle of the network the scan started on. buildDeviceList tags scanned entries
     * with it and matches ignored entries against it.
     */
    public long lastRefreshMillis;
    /**
     * Wall-clock start time of the latest scan. collectRecentDevices keeps only entries observed
     * since then, unless they are added or already known. It is 0 before the first scan.
     */
    public long lastRefreshTime2;
    /**
     * The scan timeout task, posted for the cache's remaining lifetime and removed when the scan
     * ends.
     */
    public JobSession jobSession;
    /**
     * The open printer picker; there is at most one at a time. onPause pauses its auto-close
     * timer, onResume reschedules it and onDestroy detaches and dismisses it.
     */
    public PrinterPickerDialog dialogHolder;
    /**
     * Status text inside the premium dialog, refreshed by updatePremiumUi.
     */
    public TextView messageView;
    /**
     * Scope that deviceInfo belongs to; getDeviceInfo reloads when safeScope differs.
     */
    public String currentScope = "";
    public String pendingHost;
    public String statusMessage;
    /**
     * Holds the source id of a document being reprinted, saved as reprint_source_id. Result 44
     * reads it and clears it.
     */
    public String activeFilter = "";
    public String detailText;
    /**
     * Posted on resume while firstDiscoveryPending is set; removed on pause and destroy.
     */
    public final MainActivityTask scanRunnable;
    public String accountId;
    public String importMessage = "";
    /**
     * Posted in onResume with a delay that depends on the pending pairing's retry time. It is
     * removed first so that only one copy is ever queued.
     */
    public final PrintPollTask importListener;
    /**
     * Static guard so only one document-picker result is imported at a time. onActivityResult sets
     * it and clears it again on every failure it handles itself.
     */
    public static final AtomicBoolean importPending = new AtomicBoolean(false);
    public Button primaryLinkButton;
    public Button secondaryLinkButton;
    public PairingManager pairingManager;
    public DocumentImporter documentImporter;
    public volatile int requestSerial;
    /**
     * Guard for non-silent runTask calls, so only one such task runs at a time.
     */
    public final AtomicBoolean loading = new AtomicBoolean();
    public PrinterSearchView printerSearchView;
    /**
     * Time of the last queue refresh. showSection syncs again only when it is 0 or at least 30
     * seconds old.
     */
    public long lastRefreshTime;
    /**
     * Container that the discovered printer cards go into. It is null whenever the current tree
     * has no such list, which turns renderDiscoveredPrinters into a no-op.
     */
    public LinearLayout lanDiscoveryList;
    public ActivityLauncher activityLauncher;
    public JSONObject uiPrinters;
    public PairingHelpView billingHelper;
    public PaywallState paywall;
    public PrintJobRunner printJobRunner;
    public long lastPollTime;
    public Button subscribeButton;
    public final AtomicBoolean scanRunning = new AtomicBoolean();
    public String lastLocalDeviceKey = "";
    /**
     * Scope and key of the printer list last taken from a snapshot. A new printers_key counts as a
     * change in applyQueueSnapshot.
     */
    public String printersScope = "";
    public String printersKey = "";
    /**
     * The last accepted queue snapshot. Its scope, queueKey and entries start as empty values, not
     * null, because applyQueueSnapshot calls equals on them directly.
     */
    public final QueueSnapshot queueSnapshot;
    public String noticeText;
    /**
     * JSON text of the device list last drawn; renderDiscoveredPrinters skips the redraw when the
     * list is unchanged. renderScreen resets it to null so a freshly built tree is always filled.
     */
    public String lastDiscoveryKey;
    public final AtomicBoolean refreshInFlight;
    public final MainActivityTask fileCache;
    /**
     * The e-mail field of the recovery form that renderScreen builds.
     */
    public EditText codeField;
    public DispatchTask pendingDispatchTask;
    /**
     * Created lazily by getPurchaseManager and closed in onDestroy.
     */
    public PurchaseManager discoveryCallback;
    public String scanResult = "";
    public final AtomicBoolean busy3 = new AtomicBoolean();
    public final MainActivityTask onScanDone;
    /**
     * Color of error status text and icons and of the connection help card title.
     */
    public static final int WARNING_COLOR = Color.rgb(176, 45, 48);
    public static final ExecutorService PRINT_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService LAN_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean SYNC_RUNNING = new AtomicBoolean(false);
    public static final AtomicBoolean SEND_RUNNING = new AtomicBoolean();
    public EditText passwordField;
    public boolean demoShown;
    /**
     * Handle for the back callback registered on API 33 and later. renderScreen runs and clears it
     * before it may register a new one.
     */
    public DispatchTask backCallbackHandle;
    public boolean inForeground;
    public boolean refreshQueued;
    public ScreenPanel screenPanel;
    /**
     * Run once in onDestroy if it is still set, then cleared.
     */
    public DeferredAction pendingTask;
    public JSONObject accountState;
    public LinearLayout root;
    public AlertDialog activeDialog;
    public PrintDemoView demoView;
    public AlertDialog languageDialog;
    public boolean reducedMotion;
    public final AtomicBoolean refreshing = new AtomicBoolean();
    public String scope = "";
    public String pendingAction;
    public String pendingCode;
    public String pendingMessage;
    public final ArrayList historyItems;
    public String screen;
    public String lanFilter;
    /**
     * Label of the operation that startLogin is running. It is static so onCreate can put it back
     * into detailText after recreation.
     */
    public static volatile String lastPrinterId = "";
    /**
     * A weak reference lets a finished activity be garbage collected.
     * Updated on every resume so code outside the activity can reach the current instance without
     * keeping it alive.
     */
    public static WeakReference activityRef = new WeakReference<>(null);
    /**
     * True on a first launcher start with no account, token or pending pairing, or when restored
     * from first_discovery_pending. onResume then posts scanRunnable.
     */
    public boolean firstDiscoveryPending;
    public DeferredAction pendingCleanup;
    public JSONObject statusJson;
    public PendingShare shareState;
    public BannerController banner;
    /**
     * Whether the 7-day chart on the activity screen is open; saved across recreation.
     */
    public boolean activitySummaryExpanded;
    public String privateQueueId = "";
    /**
     * Id kept for a pending private import between the picker launch and result 42; saved as
     * private_import_id.
     */
    public String privateImportId;
    /**
     * Scope in force when a reprint was started. Result 44 proceeds only if it still equals
     * safeScope.
     */
    public String reprintSourceScope;
    public final ArrayList pendingDocs;
    public String printerId;
    /**
     * Posted on every resume, and after onNewIntent while resumed. It is removed on pause, on
     * destroy and at the start of onNewIntent.
     */
    public final MainActivityTask notificationTask;
    /**
     * Device list read by the devices screen and by renderFallback for a device's online state.
     */
    public JSONArray documentList2 = new JSONArray();
    public final AtomicBoolean pairingInProgress = new AtomicBoolean();
    public boolean refreshPending;
    public JSONObject currentJob;
    public AdsConsent adsConsent;
    public String activeSection = "send";
    /**
     * Remembers the last ring fraction shown and the snapshot it came from, so renderPlanSection
     * can animate from the old value.
     */
    public final RingProgressState ringState = new RingProgressState();
    /**
     * loginExecutor runs startLogin tasks, documentExecutor runs cancelDocument tasks and
     * dispatchExecutor runs dispatchJobs tasks, each strictly one after another.
     */
    public static final ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService documentExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService dispatchExecutor = Executors.newSingleThreadExecutor();
    public EditText inputField;
    public boolean pdfPending;
    public Handle authHandle;
    public Handle syncHandle;
    public JSONObject lastState;
    public SealedStore store;
    public AlertDialog infoDialog;
    public boolean uploadActive;
    public TextView statusText;
    public long lastUpdate;
    public String message = "";
    public JSONArray candidates = new JSONArray();
    public String title;
    /**
     * maybeRequestNotificationPermission re-posts it 400 ms later while a banner is still visible.
     */
    public final MainActivityTask permissionCheckTask;
    public String selectedMediaId = "auto";
    public final MainActivityTask resumeRefreshRunnable;
    public final ArrayList selectedItems;
    /**
     * onResume sets it to the same reference object as activityRef.
     */
    public static WeakReference latestInstance = new WeakReference<>(null);
    /**
     * The same AtomicBoolean object as pairingInProgress, so setting either one sets both.
     */
    public final AtomicBoolean reportSending = pairingInProgress;

    /**
     * Initializes every final field not set at its declaration, plus string defaults. The screen
     * starts at send, displayMode at auto, and string fields start empty rather than null, because
     * many methods call equals or isEmpty on them without a null check.
     */
    public MainActivity() {
        new JSONArray();
        lastSignature = "";
        JobHistory history = new JobHistory();
        history.cursor = "";
        history.items = new JSONArray();
        history.error = "";
        defaultState = history;
        currentDay = "";
        devicePassword = "";
        deviceInfoText = "";
        deviceKey = "";
        openSessions = new ArrayList<>();
        currentScreen = "send";
        pendingProduct = "";
        pendingCurrency = "";
        consentStatus = "";
        displayMode = "auto";
        refreshRunning = new AtomicBoolean();
        lanMessage = "";
        lastError = "";
        pendingFiles = new ArrayList<>();
        pairingRunning = new AtomicBoolean();
        notificationTask = new MainActivityTask(this, 8);
        scanRunnable = new MainActivityTask(this, 9);
        permissionCheckTask = new MainActivityTask(this, 10);
        fileCache = new MainActivityTask(this, 11);
        // onScanDone and resumeRefreshRunnable are the same task object as fileCache.
        // mainHandler.removeCallbacks under any of the three names therefore removes the one
        // posted instance.
        onScanDone = fileCache;
        resumeRefreshRunnable = fileCache;
        // selectedItems and pendingFiles name one list.
        selectedItems = pendingFiles;
        importListener = new PrintPollTask(this);
        QueueSnapshot snapshot = new QueueSnapshot();
        snapshot.scope = "";
        snapshot.queueKey = "";
        snapshot.entries = new JSONArray();
        queueSnapshot = snapshot;
        refreshInFlight = new AtomicBoolean();
        historyItems = new ArrayList<>();
        pendingDocs = new ArrayList<>();
        statusMessage = "";
        detailText = "";
        privateImportId = "";
        pendingHost = "";
        reprintSourceScope = "";
        deviceName = "";
        shareTitle = "";
        connectivityListener = new ConnectivityListener(this);
    }

    // Builds a JSON object from alternating key/value arguments.
    public static JSONObject buildJsonObject(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // Reads pairs two at a time. With an odd count the last key has no value, so pairs[i +
            // 1] goes out of bounds; that exception, like the ClassCastException from a non-String
            // key, comes out wrapped in IllegalArgumentException. Example: buildJsonObject("uri",
            // u, "name", n) gives an object with the keys uri and name.
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
        return object;
    }

    /**
     * True only when the job has a local_route that LocalPrinterCatalog reports online and that
     * supports the default settings built for this job. A null job, a missing route or any
     * exception from the settings check gives false. isLocalReachable forwards here.
     */
    public static boolean canUseLocalRoute(JSONObject job) {
        JSONObject route = job == null ? null : job.optJSONObject("local_route");
        if (route == null || !LocalPrinterCatalog.isOnline(route)) return false;
        try {
            return LocalPrinterCatalog.supportsSettings(route,
                    LocalPrinterCatalog.buildDefaultSettings(job));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static AdPromptState parseLaunchState(Intent intent, Bundle savedState) {
        String action = intent == null ? null : intent.getAction();
        // A launcher start counts as a user launch unless it was opened to show the queue.
        boolean userLaunch = intent != null
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !intent.getBooleanExtra("qri_open_queue", false);
        boolean pending = savedState != null && savedState.getBoolean("measurement_prompt_presented", false);
        boolean pendingPrompt = savedState != null && savedState.getBoolean("measurement_prompt_open", false);
        AdPromptState state = new AdPromptState();
        state.shown = pending;
        // shown carries over whether the prompt was already presented. pending is true when the
        // prompt was open at save time, or on a MAIN launcher start where it has not been shown
        // yet; && binds tighter than ||. Example: a first start from the icon gives shown false
        // and pending true, and a rotation with the dialog open gives pending true from the
        // bundle.
        state.pending = pendingPrompt
                || Intent.ACTION_MAIN.equals(action) && userLaunch && !state.shown;
        return state;
    }

    /**
     * Checks run in priority order: local dismissal, local stop, submitted, cancelled, and then
     * the hold reason and effective state. renderActivity compares the returned text with the same
     * translated labels to pick badge colors, so a label changed here must change there as well.
     */
    public static String describeJobStatus(JSONObject row) {
        if (row.optBoolean("dismissed")) return L10n.translate("Eliminat de pe telefon");
        if (row.optBoolean("cancelled_locally")) return L10n.translate("Oprit pe telefon");
        if (OwnerUtils.isSubmitted(row)) return L10n.translate("Predat");
        if (OwnerUtils.isCancelled(row)) return L10n.translate("Anulat");
        String reason = OwnerUtils.holdReason(row);
        String state = OwnerUtils.effectiveState(row);
        // quota gives the limit label. A failed state or a local_failed reason gives the failed
        // label. With no hold reason and a state other than needs_attention, spooling shows
        // preparing, a row without a target asks for a destination, and anything else shows as
        // queued. Any other reason, or needs_attention, gives the attention label. Example: empty
        // reason, state queued and a target set yield the queued label.
        return "quota".equals(reason) ? L10n.translate("Limită")
                : "failed".equals(state) ? L10n.translate("Eșuat")
                : "local_failed".equals(reason) ? L10n.translate("Eșuat")
                : reason.isEmpty() && !"needs_attention".equals(state) ? "spooling".equals(state) ? L10n.translate("Pregătire")
                : !row.has("target") ? L10n.translate("Destinație")
                : L10n.translate("În coadă")
                : L10n.translate("Atenție");
    }

    /**
     * Walks the tree depth first and stops ring rendering and crossfade animation in every view it
     * finds, so views about to be thrown away stop their drawing work. renderScreen and onPause
     * call it on the content layout.
     */
    public static void releaseViews(View view) {
        if (view instanceof UsageRingView) ((UsageRingView) view).cancelRendering();
        if (view instanceof CrossfadeLayout) ((CrossfadeLayout) view).cancelAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) releaseViews(group.getChildAt(i));
        }
    }

    /**
     * Builds the spoken description of the 7-day chart; labels must be at least as long as
     * weights. Example: weights {0, 2} with labels {Mo, Tu} give the translated activity word
     * followed by ". Mo: 0. Tu: 2. ".
     */
    public static String describeActivity(TimedSequence week) {
        StringBuilder summary = new StringBuilder(L10n.translate("Activitate") + ". ");
        // The clones leave the sequence's own arrays untouched.
        int[] counts = week.weights.clone();
        String[] days = week.labels.clone();
        for (int i = 0; i < counts.length; i++) {
            summary.append(days[i]).append(": ").append(counts[i]).append(". ");
        }
        return summary.toString();
    }

    /**
     * Formats an ISO-8601 instant as dd MMM, HH:mm in the app's language and the device time zone.
     * A null, empty or unparseable value, or any other failure, returns the translated
     * no-recent-activity text instead of throwing.
     */
    public static String formatTimestamp(String value) {
        try {
            Context context = L10n.appContext;
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern("dd MMM, HH:mm", context == null ? Locale.getDefault()
                            : Locale.forLanguageTag(L10n.resolveLanguage(context)))
                    .withZone(ZoneId.systemDefault());
            return formatter.format(Instant.parse(value));
        } catch (Exception ignored) {
            return L10n.translate("fără activitate recentă");
        }
    }

    public final void addTitleBlock(String title, String subtitle) {
        LinearLayout layout = createCard();
        layout.addView(makeTextView(title, 20, -15454656, true));
        addSpacer(layout, 9);
        layout.addView(makeTextView(subtitle, 14, -10193781, false));
        contentLayout.addView(layout);
    }

    /**
     * Goes through runBackgroundTask to startLogin with quiet false, so the screen is re-rendered
     * when the task starts. Its last flag is true, and that value is handed on to SubmitTask.
     */
    public final void runSilently(String label, JsonSupplier task, JsonCallback callback) {
        runBackgroundTask(label, task, callback, false, true);
    }

    /**
     * Runs action at once when a token exists. Without one, it clears the status line and then
     * takes one of two paths. When an account id is stored but its session is gone, it only
     * re-renders. Otherwise it marks onboarding as pending and runs pairing step 14, with a
     * DeferredAction holding the action. While busy, the action is dropped without any message.
     */
    public final void ensureReady(Runnable action) {
        if (busy) {
            return;
        }
        if (isReady()) {
            action.run();
            return;
        }
        clearTransientState();
        // A stored account id without a token means a lost session. The render then goes to
        // refreshConnectionPanel's recovery notes, and the action is not run.
        if (!prefs.getString("account_id", "").isEmpty()) {
            refreshScreen();
            return;
        }
        // Written before the pairing task starts, so canSendDocuments and renderScreen treat the
        // phone as onboarding even if the task then fails.
        prefs.putString("onboarding_pending_v2", "1");
        runWithProgress(L10n.translate("Preg\u0103tesc telefonul\u2026"), new PairingStep(this, 14),
                new DeferredAction(3, this, action));
    }

    /**
     * True only when both origin and account_id of route equal those of the stored account; a null
     * route gives false.
     */
    public final boolean isCurrentAccount(JSONObject route) {
        if (route == null) {
            return false;
        }
        JSONObject account = prefs.accountInfo();
        return route.optString("origin").equals(account.optString("origin"))
                && route.optString("account_id").equals(account.optString("account_id"));
    }

    /**
     * Adds a label and a single-line field to layout and returns the field. The field is disabled
     * while busy. inputType is the raw Android input type, such as 33 for e-mail or 129 for a
     * password as renderScreen passes them.
     */
    public final EditText addInputField(LinearLayout layout, String label, String value, int inputType) {
        addSpacer(layout, 12);
        layout.addView(makeTextView(label, 12, -10193781, true));
        EditText text = new EditText(this);
        text.setTextColor(-15454656);
        text.setHintTextColor(-10193781);
        text.setTextSize(16.0F);
        text.setSingleLine(true);
        text.setInputType(inputType);
        text.setText(value);
        text.setEnabled(!busy);
        text.setMinHeight(dpToPx(48));
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * Clears the status line and re-renders, unless a task is running or the activity is finishing
     * or destroyed.
     */
    public final void refreshIfActive() {
        if (!busy && !finishing && !isFinishing() && !isDestroyed()) {
            clearTransientState();
            render();
        }
    }

    /**
     * Finishes one scan. It acts only when the generation is still connectionId, the cache is
     * still lanDiscovery and the cache reports itself current, so a late callback from a replaced
     * scan changes nothing. resetScanState also calls it, before bumping connectionId, so a scan
     * that is cut short still saves what it found.
     */
    public final void onLanDiscoveryFinished(int generation, CandidateCache discovery, JSONObject route,
            long networkHandle) {
        if (generation == connectionId && lanDiscovery == discovery && discovery.isCurrent()) {
            DispatchTask check = jobList;
            if (check != null) {
                mainHandler.removeCallbacks(check);
            }
            jobList = null;
            pendingRequest = null;
            JobSession timeout = jobSession;
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            // busy2, lanDiscovery and discoveryState are cleared before anything else, so the scan
            // counts as over even if storing the results fails below.
            busy2 = false;
            lanDiscovery = null;
            discoveryState = null;
            updateDiscoveryUi();
            // The binding is detached from the field before it is closed, so later reads of
            // networkBinding cannot return the closed binding.
            NetworkBinding binding = networkBinding;
            if (binding != null) {
                networkBinding = null;
                binding.close();
            }
            Network network = LanIppTransport.findUsableNetwork(this);
            boolean sameAccount = isCurrentAccount(route);
            boolean refreshed;
            // Results are stored only for the same account, and only while the usable network is
            // still the one the scan ran on. Example: if the phone has moved to another network
            // since the scan began, the handles differ, nothing is saved and refreshed stays
            // false.
            if (sameAccount && network != null && network.getNetworkHandle() == networkHandle) {
                try {
                    LocalPrinterCatalog.bindNetwork(this, network);
                    // Stores the new candidates, then merges the cached printer list into the
                    // catalog under the same network handle and route.
                    LocalPrinterCatalog.storeCandidates(this.prefs, discovery.candidates(), networkHandle, route);
                    SealedStore store = this.prefs;
                    LocalPrinterCatalog.mergeKnownPrinters(store, LanHintUtil.listCachedPrinters(store), networkHandle, route);
                    refreshed = true;
                } catch (Exception e) {
                    lanMessage = L10n.translate("Lista local\u0103 nu poate fi actualizat\u0103.");
                    refreshed = false;
                }
            } else {
                refreshed = false;
            }
            JSONArray printers = localPrinters();
            // lanMessage is replaced only after a successful store; after a failure the message
            // set in the catch above stays.
            if (refreshed) {
                lanMessage = printers.length() > 0 ? L10n.translate("Imprimante g\u0103site: ") + printers.length()
                        : L10n.translate("Nu am g\u0103sit imprimante noi. Po\u021bi c\u0103uta din nou sau introduce o adres\u0103 IP.");
            }
            LanSearchView searchView = lanSearchView;
            if (searchView != null) {
                searchView.showResult(false, network != null, printers.length());
                showLocalPrinters(printers);
            }
            // Re-renders only when the LAN screen is showing in a live, resumed activity.
            // Otherwise the view updates above are all that changes.
            if (resumed && "local_printers".equals(currentScreen) && !isFinishing() && !isDestroyed()) {
                refreshScreen();
            }
        }
    }

    /**
     * Builds a tappable row: an icon, a title with an optional subtitle, and a trailing chevron.
     * The icon and chevron are hidden from accessibility and the row's description joins title and
     * subtitle, so a screen reader reads the row once. The listener is wrapped in ClickGuard mode
     * 1, and the row is disabled while busy.
     */
    public final LinearLayout createMenuRow(String title, String subtitle, String iconName,
            View.OnClickListener listener) {
        LinearLayout row = createRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dpToPx(56));
        row.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(570455938),
                createRoundedBackground(-1, 12), createRoundedBackground(-1, 12)));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new IconDrawable(iconName, -16746622, dpToPx(22)));
        icon.setImportantForAccessibility(2);
        row.addView(icon, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        LinearLayout texts = createTextColumn();
        texts.setPadding(dpToPx(12), 0, dpToPx(8), 0);
        texts.addView(makeTextView(title, 14, -15454656, true));
        if (!subtitle.isEmpty()) {
            addSpacer(texts, 3);
            texts.addView(makeTextView(subtitle, 12, -10193781, false));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        View arrow = makeTextView("\u203a", 24, -16746622, false);
        arrow.setImportantForAccessibility(2);
        row.addView(arrow);
        // An empty subtitle adds nothing, so the description is just the title.
        row.setContentDescription(title + (subtitle.isEmpty() ? "" : ". ".concat(subtitle)));
        row.setTag("row-" + title);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(new ClickGuard(this, listener, 1));
        row.setEnabled(!busy);
        return row;
    }

    /**
     * A blank view one pixel wide and heightDp tall, used for vertical gaps in column layouts.
     */
    public final void addSpacer(LinearLayout layout, int heightDp) {
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dpToPx(heightDp)));
    }

    public final void addSectionHeader(String title) {
        contentLayout.addView(makeTextView(title, 14, -15454656, true));
        addSpacer(contentLayout, 8);
    }

    /**
     * Dispatches a launch or share intent: deep links with the custom scheme first, then shared
     * text, then shared files. Each path that handles the intent sets its action to null, so a
     * later pass over the same Intent object finds nothing to handle.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // Only VIEW intents whose data has the qri-print scheme are treated as links. Other
            // VIEW intents fall through to the file branch below.
            if ("android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null
                    && "qri-print".equals(intent.getData().getScheme())) {
                Uri data = intent.getData();
                intent.setAction(null);
                // A pair link longer than 4096 characters is not opened. It fails the lan check
                // too and ends in the cannot-open message.
                if ("pair".equals(data.getHost()) && data.toString().length() <= 4096) {
                    handlePairingLink(data.toString(), null);
                    return;
                }
                if ("lan".equals(data.getHost())) {
                    handleLanLink(data.toString());
                    return;
                }
                showMessage(L10n.translate("Codul de conectare nu poate fi deschis."), true);
                return;
            }
            if ("android.intent.action.SEND".equals(intent.getAction())
                    || "android.intent.action.SEND_MULTIPLE".equals(intent.getAction())
                    || "android.intent.action.VIEW".equals(intent.getAction())) {
                // Only one share flow runs at a time. While shareSession exists, the new intent is
                // consumed and refused.
                if (shareSession != null) {
                    intent.setAction(null);
                    showMessage(L10n.translate("Finalizeaz\u0103 partajarea curent\u0103 \u00eenainte de a trimite alte documente."),
                            false);
                    return;
                }
                // Treated as shared text only for SEND with a text extra, no stream extra, and
                // clip data that is absent or a single item without a URI. Text that arrives
                // together with a file takes the file path.
                if ("android.intent.action.SEND".equals(intent.getAction())
                        && intent.getCharSequenceExtra("android.intent.extra.TEXT") != null
                        && !intent.hasExtra("android.intent.extra.STREAM") && (intent.getClipData() == null
                        || intent.getClipData().getItemCount() == 1
                        && intent.getClipData().getItemAt(0).getUri() == null)) {
                    String text = SharedText.normalize(intent.getCharSequenceExtra("android.intent.extra.TEXT"));
                    intent.setAction(null);
                    handleSharedText(text);
                    return;
                }
                // Files are split into those that can be queued directly and Office documents.
                List documents = SharedFiles.fromIntent(intent);
                intent.setAction(null);
                ArrayList printable = new ArrayList<>();
                ArrayList office = new ArrayList<>();
                for (PrintDocument document : (List<PrintDocument>) documents) {
                    // Category 3 marks Office documents, which cannot be queued directly.
                    if (MimeTypes.category(document.mimeType) == 3) {
                        office.add(document);
                        continue;
                    }
                    printable.add(document);
                }
                // When both kinds arrive together, the user chooses between continuing with the
                // printable files only and opening help for the Office ones.
                if (!printable.isEmpty() && !office.isEmpty()) {
                    new AlertDialog.Builder(this).setTitle(L10n.translate("PDF-uri, imagini \u0219i documente Office"))
                            .setMessage(L10n.translate("PDF-urile \u0219i imaginile se pot pune direct \u00een coad\u0103. Pentru documentele Office folose\u0219te Imprimare din aplica\u021bia care le deschide."))
                            .setPositiveButton(L10n.translate("Continu\u0103 cu PDF \u0219i imagini"),
                                    new PrintChoiceListener(this, printable, 1))
                            .setNeutralButton(L10n.translate("Ajutor Office"), new PrintChoiceListener(this, office, 2))
                            .setNegativeButton(L10n.translate("\u00cenapoi"), null).show();
                    return;
                }
                if (!printable.isEmpty()) {
                    queueDocuments("share", printable);
                    return;
                }
                if (!office.isEmpty()) {
                    showOfficeHelp(office);
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException anywhere in the handling, for example while reading the shared
            // files, also consumes the intent. The message then states the 20-file limit and the
            // way to print other formats from their own app.
            intent.setAction(null);
            showMessage(L10n.translate("Alege p\u00e2n\u0103 la 20 de PDF-uri sau imagini ca fi\u0219iere. Pentru alte documente, folose\u0219te Imprimare din aplica\u021bia care le deschide."),
                    true);
        }
    }

    /**
     * Returns a new ApiClient over prefs and the app's files directory on each call.
     */
    public final ApiClient createPrintStore() {
        return new ApiClient(prefs, getFilesDir());
    }

    public final boolean hasPendingPairing() {
        SealedStore prefs = this.prefs;
        return prefs != null && !prefs.getString("pending_pairing", "").isEmpty();
    }

    /**
     * Opens the terms dialog. The terms and privacy buttons start hidden. They are handed,
     * together with the status text and the retry button, to LegalDocsCheckTask, which runs at
     * once and again on each retry tap.
     */
    public final void showTermsDialog() {
        if (isFinishing() || isDestroyed()) return;
        if (confirmDialog2 != null && confirmDialog2.isShowing()) return;
        LinearLayout body = createTextColumn();
        body.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12));
        body.addView(makeTextView(L10n.translate(
                "Editor: Example Print SRL · CUI 00000000 · J0000000000000\n" +
                "Str. Exemplului nr. 1, Oraș, România\ncontact@print.example"),
                12, -10193781, false));
        addSpacer(body, 12);
        final TextView statusText = makeTextView(L10n.translate("Se verifică documentele de pe docs.example…"),
                14, -15454656, false);
        body.addView(statusText);
        Button terms = createStyledButton(L10n.translate("Termeni și condiții"), true, null);
        Button privacy = createStyledButton(L10n.translate("Politica de confidențialitate"), false, null);
        Button retry = createStyledButton(L10n.translate("Încearcă din nou"), false, null);
        body.addView(terms);
        body.addView(privacy);
        body.addView(retry);
        terms.setVisibility(View.GONE);
        privacy.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(L10n.translate("Termeni și confidențialitate"))
                .setView(scroll)
                .setPositiveButton(L10n.translate("Închide"), null)
                .create();
        // A new single-thread executor belongs to this dialog alone and is passed to both the
        // dismiss listener and the check task.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        dialog.setOnDismissListener(new DismissListener2(this, executor, dialog, 0));
        final LegalDocsCheckTask task = new LegalDocsCheckTask(this, dialog, executor,
                retry, terms, privacy, statusText);
        retry.setOnClickListener(new ActionClickListener2(1, task));
        // Stored before show, so a second call during the check finds it showing and returns.
        confirmDialog2 = dialog;
        dialog.show();
        task.run();
    }

    /**
     * Builds an icon-only button. Its visible text is empty; text becomes the tag and the content
     * description, so tests and screen readers can still find it. The zero minimum widths let the
     * 48 dp layout params that callers pass set the size.
     */
    public final Button createActionButton(String text, String iconName, View.OnClickListener clickListener) {
        Button button = createStyledButton("", false, clickListener);
        button.setTag("action-" + text);
        button.setContentDescription(text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        button.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(iconName,
                -16746622, dpToPx(24)), null, null, null);
        button.setCompoundDrawablePadding(0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(570455938),
                createRoundedBackground(-853766, 12),
                createRoundedBackground(-1, 12)));
        return button;
    }

    /**
     * Shows the measurement consent dialog, unless AdsConsent says it cannot be shown, the
     * activity is going away, or the dialog is already showing.
     */
    public final void showMeasurementConsent() {
        if (!AdsConsent.canShowPrompt(this) || isFinishing() || isDestroyed()) {
            return;
        }
        Dialog dialog = this.cameraDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AdPromptState state = this.consentState;
        // Marks the prompt as shown and no longer pending before the dialog appears, so
        // onSaveInstanceState and later launches do not reopen it.
        if (state != null) {
            state.pending = false;
            state.shown = true;
        }
        LinearLayout body = createCardLayout();
        body.setPadding(dpToPx(20.0f), dpToPx(8.0f), dpToPx(20.0f), dpToPx(16.0f));
        body.setTag("measurement-consent-body");
        body.addView(makeTextView(L10n.translate("Cu acordul tău, Google Analytics și Google Ads primesc identificatori tehnici și date despre dispozitiv, utilizare și abonamente, pentru măsurarea reclamelor. Google poate deduce zona din IP. Documentele și numele lor nu ajung la Google. Poți printa fără acord și îl poți retrage din Setări."), 14, -10193781, false));
        addSpacer(body, 14);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(L10n.translate("Măsurare opțională")).create();
        // Stored before its buttons are built, so the dismiss and click listeners and
        // onSaveInstanceState all reach the same dialog.
        this.cameraDialog = alertDialog;
        alertDialog.setOnDismissListener(new DialogDismissListener(this, alertDialog));
        Button accept = createStyledButton(L10n.translate("Am 18+ și accept"), true, new DialogClickListener2(this, alertDialog, 0));
        accept.setTag("measurement-consent-accept");
        accept.setMinHeight(dpToPx(50.0f));
        accept.setMinimumHeight(dpToPx(50.0f));
        body.addView(accept, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addSpacer(body, 8);
        Button decline = createStyledButton(L10n.translate("Continui fără măsurare"), false, new DialogClickListener2(this, alertDialog, 1));
        decline.setTag("measurement-consent-decline");
        decline.setMinHeight(dpToPx(50.0f));
        decline.setMinimumHeight(dpToPx(50.0f));
        body.addView(decline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addSpacer(body, 6);
        // Full explanation, hidden until "details" is tapped
        View details = makeTextView(L10n.translate("Cu acordul tău, Google Analytics și Google Ads măsoară utilizarea aplicației, prima conectare confirmată la o imprimantă sau un calculator și prima predare confirmată la imprimare, pentru evaluarea reclamelor. Google primește identificatori tehnici, informații despre aplicație și dispozitiv, evenimente de utilizare și, dacă apar, evenimente despre abonamente. Google poate deduce localizarea aproximativă din adresa IP publică; nu transmitem coordonate GPS pentru această măsurare. Nu trimitem conținutul sau numele documentelor și nu activăm personalizarea reclamelor.\n\nOpțiunea este pentru adulți. Refuzul nu afectează printarea. Poți retrage acordul oricând din Setări; retragerea oprește colectarea viitoare, fără să șteargă automat datele deja primite de Google."), 13, -10193781, false);
        // Gone, so the detailed text takes no space until the details button toggles it.
        details.setVisibility(View.GONE);
        // ActionClickListener2 mode 0 receives the hidden details view to reveal.
        View detailsButton = createStyledButton(L10n.translate("Detalii și alegere"), false, new ActionClickListener2(0, details));
        detailsButton.setTag("measurement-consent-details");
        LinearLayout row = createRowLayout();
        row.setBaselineAligned(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        row.addView(detailsButton, layoutParams);
        row.addView(createStyledButton(L10n.translate("Confidențialitate"), false, new ActionClickListener(this, 2)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        body.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        body.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(body);
        alertDialog.setView(scrollView);
        alertDialog.show();
    }

    /**
     * Imports 1 to 20 document URIs toward printer, or with no printer when it is null. It takes
     * one importPermits permit per URI before doing anything else; an empty list, more than 20
     * URIs or too few free permits all show the already-importing message. Example: with 15
     * permits held by running imports, a share of 6 finds only 5 free and is refused.
     */
    public final void startImportDocuments(List<Uri> uris, String printerName, JSONObject session, JSONObject printer, JSONObject customOptions) {
        if (uris.isEmpty() || uris.size() > 20 || !importPermits.tryAcquire(uris.size())) {
            setStatusMessage(L10n.translate("Sunt deja documente în curs de import. Așteaptă încheierea lor, apoi distribuie din nou fișierele."), true);
            return;
        }
        try {
            // Work on copies so later edits to the caller's objects do not affect this import
            JSONObject session2 = new JSONObject(session.toString());
            JSONObject identity = printer == null ? null : new JSONObject(printer.toString());
            JSONObject binding = identity == null ? null : new JSONObject(LocalPrinterCatalog.buildBinding(identity).toString());
            // Print options are none without a printer. Given customOptions are converted.
            // Otherwise the color mode resolved for this session and printer is used.
            JSONObject options = identity == null ? null : customOptions == null ? Checks.applyColor(Checks.resolveColorMode(prefs, session2, identity), identity) : OwnerUtils.buildPrintOptions(customOptions);
            JSONObject owner = session2.optString("account_id").isEmpty() ? null : OwnerUtils.buildOwner(session2);
            JSONObject jobParams = new JSONObject(OwnerUtils.buildDocumentSource(printerName, owner, options).toString());
            JSONObject current = prefs.getSessionInfo();
            // The session must still match the signed-in account and origin. If the identity
            // changed in between, the IOException below is caught like any other failure.
            if (current.optString("account_id").equals(session2.optString("account_id")) && current.optString("origin").equals(session2.optString("origin"))) {
                ArrayList ids = new ArrayList();
                // Each URI gets its own random UUID as document id.
                for (int i = 0; i < uris.size(); i++) {
                    ids.add(UUID.randomUUID().toString());
                }
                // The import must finish within 60 seconds of elapsed realtime. The permits stay
                // taken and travel on with the batch.
                queueSendJobs(uris, ids, session2, binding, jobParams, identity, SystemClock.elapsedRealtime() + 60000L);
            } else {
                throw new IOException(L10n.translate("Identitatea s-a schimbat; alege documentele din nou."));
            }
        } catch (Exception e2) {
            // Any failure before the import starts gives back every permit taken for this batch.
            importPermits.release(uris.size());
            setStatusMessage(L10n.translate("Nu pot păstra destinația acestui import. Verifică imprimanta și distribuie documentele din nou."), true);
        }
    }

    /**
     * Sets the header message and whether it is an error, then rebuilds the screen so the header
     * shows it.
     */
    public final void setStatusMessage(String newMsg, boolean isError) {
        this.statusMessage = newMsg;
        this.cancelled = isError;
        renderScreen();
    }

    /**
     * Switches to the send screen and shows a progress text for one document or for several. The
     * whole batch then goes to importExecutor as one DocumentImportTask.
     */
    public final void queueSendJobs(List<Uri> uris, List<String> ids, JSONObject session, JSONObject binding, JSONObject docSource, JSONObject printer, long receiverDeadline) {
        this.currentScreen = "send";
        this.statusMessage = uris.size() == 1 ? L10n.translate("Păstrez documentul criptat pe telefon…") : L10n.translate("Pregătesc ") + uris.size() + L10n.translate(" documente pe telefon…");
        this.cancelled = false;
        renderScreen();
        DocumentImportTask importTask = new DocumentImportTask(this, receiverDeadline, uris, session, ids, binding, docSource, printer);
        importExecutor.execute(importTask);
    }

    /**
     * The positive button reads open-document for one file and choose-document for several, and
     * its PrintChoiceListener mode 3 receives the list.
     */
    public final void showOpenInAppDialog(ArrayList<Uri> list) {
        new AlertDialog.Builder(this)
                .setTitle(L10n.translate("Printează din aplicația documentului"))
                .setMessage(L10n.translate(
                        "Acest format trebuie pregătit de aplicația care îl deschide. Alege "
                        + "Imprimare → Remote print - QR inteligente.\n\n"
                        + "Documentul convertit rămâne în coada telefonului dacă PC-ul este oprit. "
                        + "Fișierul Office nu a fost trimis sau pus în coadă aici."))
                .setNegativeButton(L10n.translate("Înapoi"), null)
                .setNeutralButton(L10n.translate("Activează serviciul QRI"),
                        new DialogClickHandler(this, 5))
                .setPositiveButton(
                        L10n.translate(list.size() == 1 ? "Deschide documentul" : "Alege documentul"),
                        new PrintChoiceListener(this, list, 3))
                .show();
    }

    /**
     * Keeps a picked PDF in the private queue once no startLogin task is running. Example: with a
     * deadline 60 s ahead and a task still busy, it retries every 150 ms; if that task outlasts
     * the deadline, the too-long message is shown instead.
     */
    public final void importLocalPdf(Uri localCopyUri, String mimeType, String fileName, long backendReceiverDeadline) {
        if (SystemClock.elapsedRealtime() > backendReceiverDeadline) {
            setStatusMessage(L10n.translate("Importul local a așteptat prea mult. Alege din nou PDF-ul."), true);
        } else if (cameraGranted.get()) {
            // Busy; retry shortly until the deadline passes
            ImportTask retryTask = new ImportTask(this, localCopyUri, mimeType, fileName, backendReceiverDeadline);
            mainHandler.postDelayed(retryTask, 150L);
        } else {
            // busy is cleared first, so the startLogin reached through showActionDialog is not
            // turned away by a stale busy flag.
            busy = false;
            showActionDialog(L10n.translate("Păstrez PDF-ul criptat…"), new PrivateQueueTask(this, fileName, localCopyUri, mimeType), new PairingStep(this, 3));
        }
    }

    /**
     * Builds and shows the premium dialog, then fills prices and button states through
     * updatePremiumUi and asks the purchase manager to refresh. The status text, buy, restore and
     * link buttons are kept in fields because updatePremiumUi changes them later.
     */
    public final void showPremiumDialog() {
        Dialog dialog = this.alertDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        LinearLayout body = createCardLayout();
        body.setPadding(dpToPx(20.0f), dpToPx(12.0f), dpToPx(20.0f), dpToPx(12.0f));
        body.addView(makeTextView(L10n.translate("Fără limită lunară de pagini"), 20, -15454656, true));
        addSpacer(body, 8);
        body.addView(makeTextView(L10n.translate("Premium se aplică acestui telefon pe toate calculatoarele asociate. Limitele tehnice de fișier rămân aplicabile."), 14, -10193781, false));
        addSpacer(body, 12);
        TextView status = makeTextView(getPrinterHelper().statusText, 14, -16746622, false);
        this.messageView = status;
        body.addView(status);
        addSpacer(body, 12);
        Button buy = createStyledButton(L10n.translate("Se verifică prețul…"), true, new ActionClickListener(this, 17));
        this.subscribeButton = buy;
        body.addView(buy);
        body.addView(makeTextView(L10n.translate("Abonament cu reînnoire automată în fiecare lună. Google Play afișează prețul local și solicită confirmarea plății. Poți anula oricând în Google Play; accesul continuă până la sfârșitul perioadei plătite."), 12, -10193781, false));
        addSpacer(body, 12);
        Button restore = createStyledButton(L10n.translate("Restabilește achiziția"), false, new ActionClickListener(this, 18));
        this.restoreButton = restore;
        body.addView(restore);
        body.addView(createStyledButton(L10n.translate("Gestionează în Google Play"), false, new ActionClickListener(this, 19)));
        body.addView(createStyledButton(L10n.translate("Cod de acces GOIC"), false, new ActionClickListener(this, 20)));
        Button terms = createStyledButton(L10n.translate("Termenii abonamentului"), false, new ActionClickListener(this, 21));
        this.primaryLinkButton = terms;
        body.addView(terms);
        Button privacy = createStyledButton(L10n.translate("Confidențialitate"), false, new ActionClickListener(this, 22));
        this.secondaryLinkButton = privacy;
        body.addView(privacy);
        addSpacer(body, 8);
        body.addView(makeTextView(L10n.translate("Pentru restabilire, folosește în Magazin Play contul care a cumpărat abonamentul. Dacă Premium este pe alt telefon, îți cerem confirmarea pentru a-l muta aici. Documentele și asocierile rămân pe fiecare telefon; nu dezinstala aplicația pentru a restabili abonamentul."), 11, -10193781, false));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(body);
        AlertDialog premium = new AlertDialog.Builder(this).setTitle("Premium").setView(scrollView).setNegativeButton(L10n.translate("Înapoi"), null).create();
        this.alertDialog = premium;
        // DismissListener mode 1 receives the activity when the dialog closes.
        premium.setOnDismissListener(new DismissListener(1, this));
        this.alertDialog.show();
        updatePremiumUi();
        getPrinterHelper().refresh(true, false);
    }

    /**
     * True on the send screen with no pending pairing, when either no token is stored or the
     * onboarding flag is 1. renderScreen uses its negation to pick the signed-in screens, so a
     * signed-in phone still in onboarding falls through to the recovery form or the connection
     * panel.
     */
    public final boolean canSendDocuments() {
        return prefs != null && !hasPendingPairing() && "send".equals(currentScreen) && (!hasToken() || "1".equals(prefs.getSecret("onboarding_pending_v2", "")));
    }

    /**
     * Opens the QR scanner for QR codes only, with no prompt text, no beep, unlocked orientation
     * and without the scanner's own missing-permission dialog. onActivityResult handles that case
     * through the MISSING_CAMERA_PERMISSION extra.
     */
    public final void startQrScan() {
        qrScanStarting = true;
        try {
            IntentIntegrator scanner = new IntentIntegrator(this);
            scanner.setCaptureActivity(QrCaptureActivity.class);
            scanner.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
            scanner.addExtra("PROMPT_MESSAGE", "");
            Boolean bool = Boolean.FALSE;
            scanner.addExtra("BEEP_ENABLED", bool);
            scanner.addExtra("SCAN_ORIENTATION_LOCKED", bool);
            scanner.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", bool);
            scanner.initiateScan();
        } catch (ActivityNotFoundException | SecurityException unused) {
            // With no scanner activity or no permission, the flag is reset and the user is pointed
            // to the manual code.
            qrScanStarting = false;
            setStatusMessage(L10n.translate("Camera nu a putut fi deschisă. Poți folosi codul manual din Windows."), true);
        }
    }

    /**
     * Scans the computer's QR code. With the camera allowed the scanner opens at once; otherwise
     * Android is asked first (request 41, answered in onRequestPermissionsResult). After a refusal
     * that Android no longer asks about, only the settings can allow the camera, which
     * showCameraDenied explains.
     */
    public final void requestQrScan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startQrScan();
            return;
        }
        SharedPreferences camera = getSharedPreferences("iqr_camera", MODE_PRIVATE);
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a refusal that may not be asked again. The stored requested flag tells these two
        // cases apart.
        if (camera.getBoolean("requested", false) && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showCameraDenied();
            return;
        }
        // Saved before asking, so the next call can recognize a permanent refusal.
        camera.edit().putBoolean("requested", true).apply();
        cameraPermissionPending = true;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 41);
    }

    /**
     * Starts a LAN scan unless one is already running. The order matters: resetScanState ends any
     * old scan and bumps connectionId, and this scan then takes the next value. Example:
     * connectionId 4 becomes 5 in resetScanState, and this scan runs as 6.
     */
    public final void startNetworkScan() {
        if (busy2) {
            return;
        }
        Network network = LanIppTransport.findUsableNetwork(this);
        LocalPrinterCatalog.refreshNetworkState(this, network);
        if (network == null) {
            setStatusMessage(L10n.translate("Conectează telefonul la o rețea Wi-Fi sau Ethernet locală."), true);
            return;
        }
        resetScanState();
        int i = connectionId + 1;
        connectionId = i;
        JSONObject sessionInfo = prefs.getSessionInfo();
        CandidateCache candidateCache = new CandidateCache(SystemClock.elapsedRealtime());
        try {
            // If clearing removed ignores fails, the scan is not started and busy2 stays false.
            LocalPrinterCatalog.clearRemovedIgnores(prefs);
        } catch (Exception unused) {
            setStatusMessage(L10n.translate("Lista locală nu poate fi actualizată."), true);
            return;
        }
        // Scan state is recorded before the render, so the LAN screen can draw the search card
        // from it.
        lanDiscovery = candidateCache;
        lastResponse = sessionInfo;
        lastRefreshMillis = network.getNetworkHandle();
        lastRefreshTime2 = System.currentTimeMillis();
        busy2 = true;
        lanMessage = "";
        renderScreen();
        // A job sync is requested alongside the scan. With syncRunning already set, dispatchJobs
        // drops it.
        syncWithServer(sessionInfo, null);
        jobSession = new JobSession(this, i, candidateCache, sessionInfo, network);
        // JobSession is posted to run when the cache's remaining lifetime is over.
        mainHandler.postDelayed(jobSession, candidateCache.remainingTtl(SystemClock.elapsedRealtime()));
        licenseStore = new LanDiscovery(this);
        // The listener carries generation i and this cache, so its results are matched against the
        // scan that started it.
        this.licenseStore.start(network, new DiscoveryListener(this, i, candidateCache, sessionInfo, network));
    }

    /**
     * Merges stored printers with the candidates in cache. Stored entries already added or known
     * stay as they are. An ignored entry from this boot and network reappears as known and not
     * ignored, and all other stored entries are left out. Each scanned candidate becomes an entry
     * with id scan_N, the scan's network handle and the boot marker. Any failure yields an empty
     * list.
     */
    public final JSONArray buildDeviceList(CandidateCache candidateCache) {
        try {
            JSONArray devices = new JSONArray();
            JSONArray storedPrinters = LocalPrinterCatalog.loadPrinterList(prefs);
            JSONArray scanned = candidateCache.snapshot();
            for (int i = 0; i < storedPrinters.length(); i++) {
                JSONObject entry = storedPrinters.getJSONObject(i);
                if (!entry.optBoolean("known_windows") && !entry.optBoolean("added")) {
                    if (entry.optBoolean("ignored") && LocalPrinterCatalog.matchesBootAndNetwork(entry, lastRefreshMillis)) {
                        devices.put(new JSONObject(entry.toString()).put("ignored", false).put("known_windows", true));
                    }
                } else {
                    devices.put(entry);
                }
            }
            for (int scanIndex = 0; scanIndex < scanned.length(); scanIndex++) {
                devices.put(new JSONObject().put("id", "scan_" + scanIndex).put("network", lastRefreshMillis).put("boot_marker", LocalPrinterCatalog.bootCount).put("info", scanned.getJSONObject(scanIndex)));
            }
            return LocalIntakeUtils.mergeDiscoveredPrinters(devices);
        } catch (Exception unused) {
            return new JSONArray();
        }
    }

    /**
     * A one-line pill label that ends in an ellipsis when too long, drawn on a rounded background
     * in fillColor.
     */
    public final TextView makeBadgeView(String text, int textColor, int fillColor) {
        TextView badge = makeTextView(text, 10, textColor, true);
        badge.setMaxLines(1);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        badge.setPadding(dpToPx(9.0f), dpToPx(5.0f), dpToPx(9.0f), dpToPx(5.0f));
        badge.setBackground(createRoundedBackground(fillColor, 20));
        return badge;
    }

    /**
     * Runs pairing steps 12 and 13 as a silent runTask. It therefore uses diskExecutor and the
     * syncRunning guard and shows no progress.
     */
    public final void requestPairing() {
        if (busy) {
            return;
        }
        runInBackground("", new PairingStep(this, 12), new PairingStep(this, 13), true);
    }

    /**
     * Stops any LAN scan and clears its state. An active scan is first finished through
     * onNetworkAvailable with the current generation so its results are saved, and only then is
     * connectionId bumped to invalidate that scan's late callbacks.
     */
    public final void resetScanState() {
        DispatchTask pendingTask = this.jobList;
        if (pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
        }
        this.jobList = null;
        this.pendingRequest = null;
        if (this.lanDiscovery != null) {
            onNetworkAvailable(this.connectionId, this.lanDiscovery, this.lastResponse, this.lastRefreshMillis);
        }
        // Invalidate callbacks still tagged with the previous scan id
        this.connectionId++;
        JobSession session = this.jobSession;
        if (session != null) {
            mainHandler.removeCallbacks(session);
        }
        LanDiscovery discovery = this.licenseStore;
        if (discovery != null) {
            discovery.close();
            this.licenseStore = null;
        }
        // Open LAN transports are closed too, and the LAN views are forgotten because the next
        // render builds new ones.
        closeOpenSessions();
        this.busy2 = false;
        this.lanSearchView = null;
        this.lanDiscoveryList = null;
        this.deviceKey = "";
    }

    /**
     * Lists stored printers for the current usable network and boot that were seen since the
     * latest scan started, plus those already added or known. Without a usable network it returns
     * an empty list. last_seen stands in when last_observed is missing. Before any scan
     * lastRefreshTime2 is 0, so every entry on that network passes the time test.
     */
    public final JSONArray collectRecentDevices() {
        JSONArray recent = new JSONArray();
        Network network = LanIppTransport.findUsableNetwork(this);
        if (network == null) {
            return recent;
        }
        JSONArray storedPrinters = LocalPrinterCatalog.loadPrinterList(prefs);
        for (int i = 0; i < storedPrinters.length(); i++) {
            JSONObject entry = storedPrinters.optJSONObject(i);
            if (entry != null && LocalPrinterCatalog.matchesBootAndNetwork(entry, network.getNetworkHandle())
                    && (entry.optLong("last_observed", entry.optLong("last_seen")) >= this.lastRefreshTime2
                    || entry.optBoolean("added") || entry.optBoolean("known_windows"))) {
                recent.put(entry);
            }
        }
        return LocalIntakeUtils.mergeDiscoveredPrinters(recent);
    }

    /**
     * Shared text factory: size in sp, color as an ARGB int, and 2 dp of extra line spacing.
     */
    public final TextView makeTextView(String text, int textSizeSp, int textColor, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);
        textView.setLineSpacing(dpToPx(2.0f), 1.0f);
        if (bold) {
            // The medium font family provides the bold look.
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return textView;
    }

    public final void addSectionTitle(String title) {
        contentLayout.addView(makeTextView(title, 24, -15454656, true));
        addSpacer(contentLayout, 12);
    }

    /**
     * True when a token secret is stored. isSignedIn, isAccountReady, isPaired, hasAccount,
     * isReady and canSync all forward here.
     */
    public final boolean hasToken() {
        SealedStore machineCredentialStore = prefs;
        return machineCredentialStore != null && !machineCredentialStore.getSecret("token", "").isEmpty();
    }

    /**
     * Returns the printer list for the current scope. It reloads the list and its canonical text
     * only when nothing is cached or the scope has changed. On failure safeScope gives an empty
     * scope, which is cached like any other.
     */
    public final JSONObject getDeviceInfo() {
        String safeScope = safeScope();
        if (deviceInfo == null || !safeScope.equals(currentScope)) {
            JSONObject listPrinters = LocalPrinterCatalog.listPrinters(prefs, true);
            deviceInfo = listPrinters;
            currentScope = safeScope;
            deviceInfoText = JsonCanonicalizer.toCanonicalString(listPrinters);
        }
        return deviceInfo;
    }

    public final void setIconDrawable(TextView target, String iconName, int color, int sizeDp) {
        target.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(iconName, color, dpToPx(sizeDp)), null, null, null);
        target.setCompoundDrawablePadding(dpToPx(10.0f));
    }

    /**
     * Redraws the discovered printer cards into lanDiscoveryList. It does nothing when the list
     * view is absent or when the JSON text equals the list last drawn, and it hides the container
     * for an empty list. Entries without an info object are skipped.
     */
    public final void renderDiscoveredPrinters(JSONArray devices) {
        if (lanDiscoveryList == null) return;
        String key = devices.toString();
        if (key.equals(lastDiscoveryKey)) return;
        lastDiscoveryKey = key;
        LinearLayout list = lanDiscoveryList;
        list.removeAllViews();
        list.setVisibility(devices.length() == 0 ? View.GONE : View.VISIBLE);
        JSONObject localState = prefs.readState();
        Network activeNetwork = LanIppTransport.findUsableNetwork(this);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject ch = devices.optJSONObject(i);
            JSONObject p = ch == null ? null : ch.optJSONObject("info");
            if (p == null) continue;
            LinearLayout card = createCardLayout();
            card.setTag("lan-discovery-card");
            card.setPadding(dpToPx(10), dpToPx(6), dpToPx(8), dpToPx(6));
            LinearLayout row = createRowLayout();
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new IconDrawable("printer", 0xFF007782, dpToPx(26)));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(dpToPx(30), dpToPx(36)));
            LinearLayout body = createColumnLayout();
            body.setPadding(dpToPx(8), 0, dpToPx(4), 0);
            TextView title = makeTextView(LocalPrinterCatalog.printerDisplayName(p), 15, 0xFF142E40, true);
            body.addView(title);
            // An endpoint that cannot be parsed leaves raw empty, which later picks the check or
            // connect-PC action instead of the use action.
            String raw = "";
            try { raw = LocalIntakeUtils.endpointOf(p).uri; } catch (Exception ignored) {}
            row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(createActionButton(L10n.translate("Mai multe opțiuni"), "more", new IgnoreClickListener(activeNetwork, localState, ch, this)), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
            card.addView(row);
            LinearLayout status = createRowLayout();
            status.setGravity(Gravity.CENTER_VERTICAL);
            // Verified, printable entries say whether PDF is accepted or converted on the phone;
            // every other entry is labelled unverified.
            String detailLabel = p.optBoolean("verified") && PrinterCapabilities2.isPrintable(p)
                ? L10n.translate(p.optBoolean("pdf_supported") ? "PDF compatibil" : "Conversie automată pe telefon") : L10n.translate("Neverificată");
            status.addView(makeTextView(detailLabel, 11, 0xFF64748B, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button action;
            if (!raw.isEmpty()) {
                long now = System.currentTimeMillis();
                JSONObject candidate = ch == null ? null : ch.optJSONObject("info");
                if (candidate != null) {
                    long seen = now - ch.optLong("last_observed", ch.optLong("last_seen"));
                    // A recent, unverified secure mDNS entry is replaced by its single matching plain mDNS alias.
                    if (seen >= 0 && seen <= 120000L && !candidate.optBoolean("verified")) {
                        JSONArray aliases = ch.optJSONArray("aliases");
                        JSONObject sameService = null;
                        try {
                            EndpointAddress exact = LocalIntakeUtils.endpointOf(candidate);
                            if (exact.isSecure() && "mdns".equals(candidate.optString("source"))) {
                                JSONObject match = null;
                                boolean ambiguous = false;
                                // Only the first 96 aliases are examined.
                                for (int a = 0; aliases != null && a < Math.min(96, aliases.length()); a++) {
                                    JSONObject alias = aliases.optJSONObject(a);
                                    if (alias == null || !"mdns".equals(alias.optString("source"))) continue;
                                    EndpointAddress clear;
                                    try {
                                        clear = LocalIntakeUtils.endpointOf(alias);
                                    } catch (Exception ignored) {
                                        continue;
                                    }
                                    if (clear.isSecure()) continue;
                                    // A plain alias must have the same address bytes and the same
                                    // path as the secure endpoint.
                                    if (!Arrays.equals(exact.getAddress(), clear.getAddress())
                                            || !exact.path.equals(clear.path)) continue;
                                    String exactUuid = LocalIntakeUtils.normalizeUuid(candidate);
                                    String clearUuid = LocalIntakeUtils.normalizeUuid(alias);
                                    // Two non-empty UUIDs that differ rule the alias out. An equal
                                    // pair matches outright; otherwise the service names must
                                    // agree.
                                    if (!exactUuid.isEmpty() && !clearUuid.isEmpty() && !exactUuid.equals(clearUuid)) continue;
                                    boolean sameUuid = !exactUuid.isEmpty() && exactUuid.equals(clearUuid);
                                    // Normalizes a service name: trimmed, in lower case, without a
                                    // trailing dot, and without a ._ipp._tcp or ._ipps._tcp
                                    // suffix, optionally followed by .local. Example:
                                    // Office._ipps._tcp.local. becomes office. An empty name
                                    // cannot match.
                                    String exactName = candidate.optString("service_identity").trim().toLowerCase(Locale.ROOT)
                                            .replaceFirst("\\.$", "")
                                            .replaceFirst("\\._ipps?\\._tcp(?:\\.local)?$", "");
                                    if (!sameUuid) {
                                        if (exactName.isEmpty()) continue;
                                        String clearName = alias.optString("service_identity").trim().toLowerCase(Locale.ROOT)
                                                .replaceFirst("\\.$", "")
                                                .replaceFirst("\\._ipps?\\._tcp(?:\\.local)?$", "");
                                        if (!exactName.equals(clearName)) continue;
                                    }
                                    // A second alias with a different endpoint makes the choice
                                    // ambiguous and stops the search. An alias with the same
                                    // endpoint just replaces the earlier one.
                                    if (match != null && !clear.equals(LocalIntakeUtils.endpointOf(match))) {
                                        ambiguous = true;
                                        break;
                                    }
                                    match = alias;
                                }
                                if (!ambiguous && match != null) sameService = new JSONObject(match.toString());
                            }
                        } catch (Exception ignored) { sameService = null; }
                        // Any failure in the search leaves sameService null, so the original
                        // candidate stays.
                        if (sameService != null) candidate = sameService;
                    }
                }
                // From here on the card and its action use the chosen entry.
                if (candidate != null) p = candidate;
                String endpoint = candidate == null ? raw : LocalIntakeUtils.endpointOf(candidate).uri;
                action = createStyledButton(L10n.translate("Folosește"), true, new PrinterActionListener(this, endpoint, p, 0));
                JSONArray aliases = ch.optJSONArray("aliases");
                JSONObject displayReport;
                // The report map is read under the PrinterDiagnostics class lock, and the copy is
                // made inside it. An alias whose endpoint cannot be parsed is compared under the
                // route string windows.
                synchronized (PrinterDiagnostics.class) {
                    JSONObject storedReport = null;
                    for (String stored : PrinterDiagnostics.reportsByRoute.keySet()) {
                        for (int a = 0; aliases != null && a < aliases.length(); a++) {
                            JSONObject alias = aliases.optJSONObject(a);
                            String aliasRoute = "windows";
                            try {
                                aliasRoute = LocalIntakeUtils.endpointOf(alias).uri;
                            } catch (Exception ignored) {}
                            if (stored.equals(aliasRoute)) storedReport = PrinterDiagnostics.reportsByRoute.get(stored);
                        }
                    }
                    displayReport = PrinterDiagnostics.copyReport(storedReport);
                }
                // The help button is added only while the status line is not an error.
                if (displayReport != null && !cancelled) card.addView(createHelpButton(displayReport));
            } else if (!PairingCodes.discoverPrinterUris(ch).isEmpty()) {
                action = createStyledButton(L10n.translate("Verifică"), true, new PrinterActionListener(this, p, ch, 1));
            } else action = createStyledButton(L10n.translate("Conectează PC"), true, new ActionClickListener(this, 26));
            action.setTag("lan-discovery-primary-action");
            action.setTextSize(12); action.setSingleLine(false);
            action.setMinWidth(dpToPx(78)); action.setMinimumWidth(dpToPx(78));
            action.setMinHeight(dpToPx(48)); action.setMinimumHeight(dpToPx(48));
            action.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
            status.addView(action, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            card.addView(status);
            list.addView(card);
            addSpacer(list, 10);
        }
    }

    /**
     * Runs when the candidate cache changes. It ignores caches other than the current scan's and
     * does nothing when no LAN view is on screen. Otherwise it updates the counts in both search
     * views and redraws the list.
     */
    public final void onQueueChanged(CandidateCache cache) {
        boolean visible = printerSearchView != null || lanSearchView != null || lanDiscoveryList != null;
        if (!visible || lanDiscovery != cache) return;

        JSONArray devices = buildDeviceList(cache);
        PrinterSearchView searchView = printerSearchView;
        if (searchView != null) searchView.setCount(devices.length());
        LanSearchView lanView = lanSearchView;
        if (lanView != null) lanView.setState(true, true, devices.length());
        if (lanDiscoveryList != null) renderDiscoveredPrinters(devices);
    }

    /**
     * Adds one bottom bar button. The button is active when section matches the section of
     * currentScreen, or of currentTab while how_it_works is open, so help opened from settings
     * keeps settings highlighted.
     */
    public final void addNavButton(String section, String label) {
        Button button = new Button(this);
        boolean active = section.equals(LocalPrinterCatalog.resolveSection("how_it_works".equals(currentScreen) ? currentTab : currentScreen));
        int color = active ? 0xFF007782 : 0xFF64748B;
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTextColor(color);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTag("nav-" + section);
        button.setSelected(active);
        button.setContentDescription(label + L10n.translate(active ? ", onglet selectat" : ", deschide secțiunea"));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x250499A4), createRoundedBackground(active ? 0xFFEAF7F8 : 0xFFFFFFFF, 14), createRoundedBackground(0xFFFFFFFF, 14)));
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(dpToPx(56)); button.setMinimumHeight(dpToPx(56));
        button.setOnClickListener(new NavClickListener(this, section, 0));
        button.setCompoundDrawablesWithIntrinsicBounds(null, new IconDrawable(section.equals("send") ? "printer" : section, color, dpToPx(21)), null, null);
        button.setCompoundDrawablePadding(dpToPx(3));
        button.setPadding(0, dpToPx(5), 0, dpToPx(5));
        bottomNav.addView(button, new LinearLayout.LayoutParams(0, dpToPx(58), 1));
    }

    /**
     * Refreshes the premium dialog from the purchase manager's state. paywall is rebuilt only
     * while the dialog exists, and nothing is touched unless the dialog, its message view and
     * paywall are all present.
     */
    public final void updatePremiumUi() {
        if (alertDialog != null) paywall = PaywallState.of(getPrinterHelper());
        if (alertDialog == null || messageView == null || paywall == null) return;
        EntitlementInfo entitlement = OwnerUtils.loadPlanSnapshot(prefs);
        // An active admin grant replaces the paywall description with a note that it is not a paid
        // subscription.
        messageView.setText(entitlement != null && entitlement.isActive() && "admin_grant".equals(entitlement.source)
                ? L10n.translate("Premium este acordat acestui telefon de Nordvale. Această activare nu este un abonament cu plată în Google Play.")
                : paywall.description);
        String label;
        // The button label says already active, shows the monthly price when one is known, or says
        // unavailable. Whether the button can be pressed comes from paywall.canSubscribe,
        // independent of the label.
        if (entitlement != null && entitlement.isActive()) {
            label = L10n.translate("Premium este deja activ");
        } else if (!paywall.monthlyPrice.isEmpty()) {
            label = L10n.translate("Abonează-te · ") + paywall.monthlyPrice + L10n.translate(" / lună");
        } else {
            label = L10n.translate("Abonament indisponibil momentan");
        }
        subscribeButton.setText(label);
        subscribeButton.setEnabled(paywall.canSubscribe());
        restoreButton.setEnabled(!paywall.isBusy());
        LinkSet links = paywall.links;
        // Each link button shows only when its URL passes the Base64Url.isSafeUrl check; a missing
        // link set counts as an empty URL.
        primaryLinkButton.setVisibility(Base64Url.isSafeUrl(links == null ? "" : (String) links.primaryUrl) ? View.VISIBLE : View.GONE);
        LinkSet currentLinks = paywall.links;
        secondaryLinkButton.setVisibility(Base64Url.isSafeUrl(currentLinks != null ? (String) currentLinks.secondaryUrl : "") ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens url only when it is the one fixed subscriptions address written here or passes the
     * Base64Url.isSafeUrl check; any other value is ignored without a message. When no app can
     * open it, a dialog explains where to manage the subscription.
     */
    public final void openSubscriptionUrl(String url) {
        if (!"https://play.google.com/store/account/subscriptions?sku=qri_premium&package=ro.solvador.print".equals(url) && !Base64Url.isSafeUrl(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            new AlertDialog.Builder(this)
                    .setMessage(L10n.translate("Deschide Magazin Play → Plăți și abonamente → Abonamente, sau contactează office@nordvale.example."))
                    .setPositiveButton(L10n.translate("Închide"), null).show();
        }
    }

    /**
     * Updates the header in place without a rebuild. Spinner and badge swap visibility, and the
     * status text changes only when no status message is showing, so a message from
     * setStatusMessage is never overwritten here.
     */
    public final void updateHeader() {
        if (headerLayout == null) return;
        boolean busyish = (busy && !detailText.isEmpty()) || connecting;
        View spinner = headerLayout.findViewWithTag("header-spinner");
        View icon = headerLayout.findViewWithTag("header-badge");
        if (spinner != null) spinner.setVisibility(busyish ? View.VISIBLE : View.INVISIBLE);
        if (icon != null) icon.setVisibility(busyish ? View.INVISIBLE : View.VISIBLE);
        TextView status = headerLayout.findViewWithTag("header-status");
        if (status != null && statusMessage.isEmpty()) status.setText(busy && !detailText.isEmpty() ? detailText : connecting ? L10n.translate("Sincronizare…") : "QR INTELIGENTE");
    }

    /**
     * Opens only URLs that LegalDocs.isDocumentUrl accepts; all others are ignored.
     */
    public final void openDocumentUrl(String url) {
        if (!LegalDocs.isDocumentUrl(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            new AlertDialog.Builder(this)
                    .setMessage(L10n.translate("Nu există un browser disponibil. Pentru documentele QRI, contactează office@nordvale.example."))
                    .setPositiveButton(L10n.translate("Închide"), null).show();
        }
    }

    public final void showPrintFromOtherAppsHelp() {
        new AlertDialog.Builder(this)
                .setTitle(L10n.translate("Imprimare din alte aplicații"))
                .setMessage(L10n.translate("În setările Android, deschide „Remote print - QR inteligente” și activează serviciul. Apoi folosește meniul Imprimare din aplicațiile compatibile și alege imprimanta noastră. Android păstrează alegerea recentă; aplicația nu poate schimba imprimanta implicită a sistemului fără tine."))
                .setNegativeButton(L10n.translate("Înapoi"), null)
                .setPositiveButton(L10n.translate("Deschide setările"), new DialogClickHandler(this, 2))
                .show();
    }

    /**
     * Switches to another screen. Leaving the LAN screen stops the scan, and entering how_it_works
     * records whether to return to settings or send. Cached printer data and the status line are
     * cleared before rendering.
     */
    public final void showSection(String name) {
        boolean openingLocalPrinters = "local_printers".equals(name) && !name.equals(currentScreen);
        if (!"local_printers".equals(name)) resetScanState();
        if ("how_it_works".equals(name)) {
            currentTab = !"settings".equals(LocalPrinterCatalog.resolveSection(currentScreen)) ? "send" : "settings";
        }
        currentScreen = name;
        uiPrinters = null;
        deviceInfo = null;
        statusMessage = "";
        renderScreen();
        // The scan starts only when the LAN screen is entered from another screen, and after the
        // render; selecting it again while it is showing does nothing.
        if (openingLocalPrinters) startNetworkScan();
        // The queue screens rebuild the local snapshot. Other screens, except help and LAN, sync
        // with the server at most every 30 seconds of elapsed realtime. Example: switching 10 s
        // after the last refresh does not sync.
        if ("history".equals(name) || "private_queue".equals(name)) {
            refreshSnapshot();
        } else if (!"how_it_works".equals(name) && !"local_printers".equals(name) && (lastRefreshTime == 0
                || SystemClock.elapsedRealtime() - lastRefreshTime >= 30_000)) {
            syncQueue(true);
        }
    }

    /**
     * Adds a header row: an optional back button to previous, a title that takes the free width,
     * and an optional action button. That button's description is the more-options text when
     * actionName is more and the refresh text otherwise.
     */
    public final void addHeaderRow(String title, String previous, String actionName, View.OnClickListener onRefresh) {
        LinearLayout row = createRowLayout();
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (previous != null) row.addView(createActionButton(L10n.translate("Înapoi"), "back", new NavClickListener(this, previous, 1)), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        TextView heading = makeTextView(title, 23, 0xFF142E40, true);
        row.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (onRefresh != null) row.addView(createActionButton(L10n.translate("more".equals(actionName) ? "Mai multe opțiuni" : "Actualizează"), actionName, onRefresh), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        contentLayout.addView(row);
        addSpacer(contentLayout, 10);
    }

    /**
     * Applies a snapshot from buildUiState and returns whether anything visible changed. A null
     * snapshot, or one for another scope, clears the stored snapshot.
     */
    public final boolean applyQueueSnapshot(JSONObject result) {
        String scope = safeScope();
        QueueSnapshot snapshot = queueSnapshot;
        boolean changed = false;
        // currentResult decides whether printers and day are taken over too. It requires the same
        // scope as now, and either a newly seen scope or a generation not older than the stored
        // one.
        final boolean currentResult = result != null && !scope.isEmpty()
                && scope.equals(result.optString("scope"))
                && (!((String) snapshot.scope).equals(scope) || snapshot.generation <= result.optLong("generation", 0L));
        if (result != null && !scope.isEmpty() && scope.equals(result.optString("scope"))) {
            // Example: with generation 7 stored, a result with 5 is ignored, changed stays false,
            // and since currentResult is false the printers and day stay too. A result with 9
            // replaces the entries.
            long generation = result.optLong("generation", 0L);
            long known;
            // An older generation of the same scope is ignored.
            if (!((String) snapshot.scope).equals(scope) || (known = snapshot.generation) <= 0L || generation >= known) {
                if (!((String) snapshot.scope).equals(scope)) {
                    snapshot.generation = 0L;
                }
                snapshot.scope = scope;
                snapshot.generation = generation;
                JSONArray entries = result.optJSONArray("entries");
                String queueKey = result.optString("queue_key");
                // An empty queue_key is rebuilt from the entries, so equal queues compare equal.
                if (queueKey.isEmpty()) {
                    queueKey = QueueKeys.keyOf(entries);
                }
                changed = !((String) snapshot.queueKey).equals(queueKey);
                snapshot.queueKey = queueKey;
                snapshot.entries = entries == null ? new JSONArray() : entries;
                // The history for this scope is updated with the new entries and the current time.
                defaultState.update(scope, snapshot.entries, System.currentTimeMillis());
            }
        } else {
            // Clearing counts as a change only if some scope was stored before.
            changed = !((String) snapshot.scope).isEmpty();
            snapshot.scope = "";
            snapshot.entries = new JSONArray();
            snapshot.generation = 0L;
            snapshot.queueKey = "";
        }
        if (currentResult && result.has("ui_printers")) {
            String observedKey = result.optString("printers_key");
            changed |= !observedKey.equals(printersKey);
            uiPrinters = result.optJSONObject("ui_printers");
            printersKey = observedKey;
            printersScope = scope;
            // getDeviceInfo's names for the same printer list, key and scope.
            deviceInfo = uiPrinters; deviceInfoText = printersKey; currentScope = scope;
        }
        if (currentResult && result.has("day")) {
            changed |= !currentDay.equals(result.optString("day"));
            currentDay = result.optString("day");
        }
        // On a change in a resumed activity, the foreground service is told and fileCache is
        // re-posted 1800 ms out. The earlier post is removed first, so the task runs once.
        if (changed && resumed && prefs != null) {
            QueueForegroundService.submitFromActivity(this);
            mainHandler.removeCallbacks(fileCache);
            mainHandler.postDelayed(fileCache, 1800);
        }
        return changed;
    }

    /**
     * Dialog for the 12-character code shown by the desktop app. The length filter allows 16
     * characters so spaces like those in the hint fit. The positive button has no listener of its
     * own; DialogShowListener mode 1 receives the dialog and the field once it is shown.
     */
    public final void showCodeDialog() {
        if (this.busy) {
            return;
        }
        EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setHint("ABCD EFGH 7284");
        editText.setTextSize(24.0f);
        editText.setTextColor(-15454656);
        editText.setGravity(Gravity.CENTER);
        // Typed text is also forced to upper case by the AllCaps filter.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(16)});
        editText.setPadding(dpToPx(24.0f), dpToPx(20.0f), dpToPx(24.0f), dpToPx(20.0f));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L10n.translate("Codul din aplicația Windows")).setMessage(L10n.translate("Introdu cele 12 caractere. Codul este valabil 5 minute.")).setView(editText).setNegativeButton(L10n.translate("Înapoi"), null).setPositiveButton(L10n.translate("Asociază"), null).create();
        dialog.setOnShowListener(new DialogShowListener(1, dialog, editText, this));
        dialog.show();
    }

    @Override
    public final void attachBaseContext(Context context) {
        // The base context is wrapped in the app's chosen language before the activity uses it, so
        // every resource lookup here is localized.
        super.attachBaseContext(L10n.createLocalizedContext(context));
    }

    /**
     * Adds the help diagram. It animates only while the activity is resumed, and onPause and
     * onResume keep that in step.
     */
    public final void showPrintHelpGuide() {
        PairingHelpView pairingHelpView = new PairingHelpView(this, true);
        this.billingHelper = pairingHelpView;
        pairingHelpView.setTag("direct-print-help-guide");
        this.billingHelper.setBackground(createRoundedBackground(-1, 18));
        this.contentLayout.addView(this.billingHelper);
        this.billingHelper.setDiagramActive(this.resumed);
    }

    public final void addSectionText(String str) {
        this.contentLayout.addView(makeTextView(str, 14, -10193781, false));
        addSpacer(this.contentLayout, 20);
    }

    /**
     * Re-checks a pending pairing when FileStore says a retry is due. It does nothing while busy,
     * without a pending pairing, or when the retry check throws.
     */
    public final void checkConnection(boolean quiet) {
        if (this.busy || !hasPendingPairing()) {
            return;
        }
        try {
            if (!new FileStore(this.prefs).isRetryDue(quiet)) {
                return;
            }
        } catch (Exception unused) {
            return;
        }
        // With quiet true the submission runs with an empty message, so no progress text is shown.
        startSubmission(quiet ? "" : L10n.translate("Verificare conectare…"), new PairingConfirmTask(this, quiet), new PairingStep(this, 2), quiet, false);
    }

    /**
     * Builds a queue snapshot for applyQueueSnapshot; refreshSnapshot runs it on IO_EXECUTOR. The
     * generation is taken first, so a build started later always carries a higher number.
     */
    public final JSONObject buildUiState() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long generation = generationCounter.incrementAndGet();
        JSONObject sessionInfo = this.prefs.getSessionInfo();
        JobStore queue = Base64Url.openQueue(this);
        JSONArray shownEntries = new JSONArray();
        JSONArray liveEntries;
        int i;
        // Under the queue lock, every entry that is not dismissed is copied, with copy_available
        // set to whether its stored file still exists.
        synchronized (JobStore.LOCK) {
            liveEntries = new JSONArray();
            JSONArray storedEntries = queue.load().getJSONArray("entries");
            HashSet storedIds = new HashSet<>(((FileStore) queue.files).listDocumentIds());
            i = 0;
            for (int index = 0; index < storedEntries.length(); index++) {
                JSONObject entry = storedEntries.getJSONObject(index);
                if (!entry.optBoolean("dismissed")) {
                    liveEntries.put(new JSONObject(entry.toString()).put("copy_available", storedIds.contains(JobStore.queueFileName(entry.getString("id")))));
                }
            }
        }
        try {
            JSONObject pendingRecords;
            // Usage counters are updated in a second locked pass, and the manifest is saved only
            // when that changed its JSON text. A failure anywhere in this block is ignored, so the
            // queue is still shown.
            synchronized (JobStore.LOCK) {
                JSONObject loadManifest = queue.load();
                String manifestBefore = loadManifest.toString();
                OwnerUtils.updatePrinterUsage(loadManifest, System.currentTimeMillis());
                if (!manifestBefore.equals(loadManifest.toString())) {
                    try {
                        queue.saveManifest(loadManifest);
                    } catch (Exception unused) {
                    }
                }
                pendingRecords = OwnerUtils.summarizePrinterUsage(loadManifest, System.currentTimeMillis());
            }
            PrinterUtils.recordUsageSnapshot(this.prefs, sessionInfo, pendingRecords);
        } catch (Exception unused2) {
        }
        // Only entries without an owner or owned by the current account are shown.
        for (; i < liveEntries.length(); i++) {
            JSONObject entry = liveEntries.getJSONObject(i);
            JSONObject input = entry.optJSONObject("input");
            // An entry without input is dropped, and an owner object must match the current
            // session.
            if (input != null && (!input.has("owner") || OwnerUtils.sameOwner(input.optJSONObject("owner"), sessionInfo))) {
                shownEntries.put(entry);
            }
        }
        JSONObject listPrinters = LocalPrinterCatalog.listPrinters(this.prefs, true);
        // scope has the same form as buildScope. queue_key and printers_key are canonical JSON
        // text, so equal content gives equal keys. day is today's local date.
        return new JSONObject().put("scope", "phone-ui:" + sessionInfo.optString("origin") + ":" + sessionInfo.optString("account_id")).put("generation", generation).put("entries", shownEntries).put("queue_key", JsonCanonicalizer.toCanonicalString(shownEntries)).put("ui_printers", listPrinters).put("printers_key", JsonCanonicalizer.toCanonicalString(listPrinters)).put("day", LocalDate.now().toString());
    }

    public final DirectShareClient buildCredentials() {
        JSONObject sessionInfo = this.prefs.getSessionInfo();
        // A client built from the stored origin and token.
        return new DirectShareClient(sessionInfo.optString("origin"), sessionInfo.optString("token"));
    }

    /**
     * Scope key of the form phone-ui:origin:account_id, for example phone-ui:o1:42. It changes
     * whenever the signed-in account or origin does.
     */
    public final String buildScope() {
        JSONObject sessionInfo = this.prefs.getSessionInfo();
        return "phone-ui:" + sessionInfo.optString("origin") + ":" + sessionInfo.optString("account_id");
    }

    /**
     * Gives the screen that back leads to, or null to let the system handle back. Example: from
     * plan it is settings, from printers it is send, and from the LAN screen it is printers with a
     * token and send without one. From send, history or settings it is null, and a pending pairing
     * gives null everywhere except the LAN screen.
     */
    public final String currentScreenName() {
        if ("local_printers".equals(this.currentScreen)) {
            return isAccountReady() ? "printers" : "send";
        }
        if (hasPendingPairing()) {
            return null;
        }
        return "how_it_works".equals(this.currentScreen) ? this.currentTab : ("printers".equals(this.currentScreen) || "private_queue".equals(this.currentScreen) || "how_it_works".equals(this.currentScreen)) ? "send" : ("devices".equals(this.currentScreen) || "plan".equals(this.currentScreen)) ? "settings" : null;
    }

    /**
     * Returns buildScope, or an empty string on any failure such as prefs being null;
     * applyQueueSnapshot treats an empty scope as no scope.
     */
    public final String safeScope() {
        try {
            return buildScope();
        } catch (Exception unused) {
            return "";
        }
    }

    public final GradientDrawable createRoundedBackground(int i, int i2) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(i);
        gradientDrawable.setCornerRadius(dpToPx(i2));
        return gradientDrawable;
    }

    /**
     * Checks a LAN printer and adds it. A running scan is stopped first. Without a token, the same
     * request is deferred through runAfterOnboarding as DeferredAction mode 0. With no usable
     * network a message is shown. Otherwise LanCompatibilityTask runs as a startLogin task, with
     * PrivateQueueTask handling its result.
     */
    public final void printOnLocalNetwork(String uri, String name, JSONObject printer, JSONObject discovered) {
        if (this.busy) {
            setStatusMessage(L10n.translate("Așteaptă încheierea verificării curente."), false);
            return;
        }
        if (this.busy2) {
            resetScanState();
        }
        if (!isAccountReady()) {
            runAfterOnboarding(new DeferredAction(this, uri, name, printer, discovered, 0));
            return;
        }
        Network network = LanIppTransport.findUsableNetwork(this);
        LocalPrinterCatalog.refreshNetworkState(this, network);
        if (network == null) {
            setStatusMessage(L10n.translate("Conectează telefonul la o rețea Wi-Fi sau Ethernet locală."), true);
            return;
        }
        JSONObject sessionInfo = this.prefs.getSessionInfo();
        showActionDialog(L10n.translate("Verific imprimanta locală…"), new LanCompatibilityTask(this, printer, uri, discovered, network, sessionInfo), new PrivateQueueTask(network, sessionInfo, printer, this));
    }

    /**
     * pairingCode comes from a scanned code and manualCode from typed entry; one of them is null.
     * While busy, it asks the user to finish the current operation and scan again.
     */
    public final void verifyComputerKey(String pairingCode, String manualCode) {
        if (this.busy) {
            setStatusMessage(L10n.translate("Așteaptă încheierea operațiunii curente și scanează din nou."), true);
        } else {
            runInBackground(L10n.translate("Verific cheia calculatorului…"), new ContextualTask(this, pairingCode, manualCode, 2), new PairingStep(this, 11));
        }
    }

    /**
     * Like createButton, but enabled only while no cancelDocument operation runs, with
     * ActionClickListener2 mode 2 in place of the ClickGuard. The busy-based enabled state set by
     * createButton is overwritten.
     */
    public final Button createGuardedButton(String str, View.OnClickListener listener) {
        Button button = createButton(str, false, listener);
        button.setEnabled(!actionRunning.get());
        button.setAlpha(button.isEnabled() ? 1.0f : 0.45f);
        button.setOnClickListener(new ActionClickListener2(2, listener));
        return button;
    }

    /**
     * Opens the printer picker for documents, one picker at a time. With no saved printers, the
     * import starts straight away without a printer. Each printer id is mapped to its resolved
     * color mode for the picker.
     */
    public final void openPrinterPicker(String shareKey, List list) {
        if (this.dialogHolder != null) {
            setStatusMessage(L10n.translate("Finalizează alegerea imprimantei pentru partajarea curentă, apoi distribuie documentele noi."), false);
            return;
        }
        try {
            JobStore choices = JobStore.fromSession(this.prefs);
            JSONObject details = (JSONObject) choices.files;
            JSONArray printers = (JSONArray) choices.crypto;
            // An unmodifiable copy, so later changes to the caller's list do not reach the picker.
            List documents = Collections.unmodifiableList(new ArrayList<>(list));
            if (printers.length() == 0) {
                startImportDocuments(documents, shareKey, details, null, null);
                return;
            }
            String tag = choices.scope;
            SealedStore sealedStore = this.prefs;
            HashMap map = new HashMap<>();
            for (int i = 0; i < printers.length(); i++) {
                JSONObject printer = printers.getJSONObject(i);
                map.put(printer.getString("id"), Checks.resolveColorMode(sealedStore, details, printer));
            }
            PickerState state = new PickerState();
            state.activity = this;
            state.queue = choices;
            state.documents = documents;
            state.shareKey = shareKey;
            this.dialogHolder = new PrinterPickerDialog(this, printers, tag, map, state);
            // A single document that already names a target starts with that printer chosen.
            if (documents.size() == 1 && ((PrintDocument) documents.get(0)).target != null) {
                this.dialogHolder.preselect();
            }
            // A document picked in the app is a manual choice, with copies and two-sided printing.
            if ("picker".equals(shareKey)) this.dialogHolder.enableCopies();
            this.dialogHolder.show();
            // A picker opened while the activity is not resumed starts paused, so its auto-close
            // timer does not run until onResume.
            if (!this.resumed) {
                PrinterPickerDialog picker = this.dialogHolder;
                picker.paused = true;
                picker.autoCloseTimer.pause();
            }
        } catch (Exception unused) {
            // Any failure leaves queued documents in place and shows a message.
            setStatusMessage(L10n.translate("Nu pot deschide lista imprimantelor. Documentele existente în coadă sunt păstrate."), true);
        }
    }

    /**
     * Names the job's printer as name · computer, but only when the cached printer with that id
     * also belongs to the same device; otherwise it gives a generic saved-destination label. A job
     * without a target gives the choose-destination label.
     */
    public final String describeTarget(JSONObject entry) {
        JSONObject target = entry.optJSONObject("target");
        if (target == null) {
            return L10n.translate("Destinație de ales");
        }
        JSONObject printers = cachedPrinters();
        JSONObject printer = LocalPrinterCatalog.findPrinter(target.optString("printer_id"), printers);
        if (printer != null && target.optString("device_id").equals(printer.optString("device_id"))) {
            return printer.optString("name", L10n.translate("Imprimantă")) + " · " + printer.optString("device_name", L10n.translate("Calculator"));
        }
        return L10n.translate("Destinația salvată");
    }

    /**
     * Created on first use and reused until onDestroy closes it.
     */
    public final PurchaseManager getPurchaseManager() {
        if (this.discoveryCallback == null) {
            this.discoveryCallback = new PurchaseManager(this, this.prefs, new ActivityCallbacks(this));
        }
        return this.discoveryCallback;
    }

    /**
     * Shared button factory. enabled and alpha come from busy at build time, so a button reflects
     * busy only after the next render. The listener is wrapped in ClickGuard mode 0.
     */
    public final Button createButton(String str, boolean primary, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(str);
        button.setTextSize(14.0f);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setElevation(0.0f);
        String icon = null;
        button.setStateListAnimator(null);
        int accent = -16746622;
        button.setTextColor(primary ? -1 : -16746622);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 905969663 : 621058468), createRoundedBackground(primary ? -16746622 : -1, 14), createRoundedBackground(-1, 14)));
        button.setMinHeight(dpToPx(48.0f));
        button.setMinimumHeight(dpToPx(48.0f));
        // The icon is chosen from the button's label.
        if (IconDrawable.isTranslationOf(str, "Scanează", "Scanează codul QR", "Scanează codul QR din Windows")) {
            icon = "qr";
        } else if (IconDrawable.isTranslationOf(str, "Introdu codul manual")) {
            icon = "keypad";
        } else if (IconDrawable.isTranslationOf(str, "Calculatoare conectate", "Conectează un calculator")) {
            icon = "computer";
        } else if (IconDrawable.isTranslationOf(str, "Activează imprimarea", "Activează imprimarea în Android", "Imprimare din alte aplicații")) {
            icon = "printer";
        } else if (IconDrawable.isTranslationOf(str, "Actualizează", "Actualizează pentru luna curentă", "Actualizează utilizarea", "Actualizează activitatea", "Actualizează starea", "Actualizează coada locală")) {
            icon = "refresh";
        }
        // A label that none of the isTranslationOf checks above accepts gets no icon.
        if (icon != null) {
            setButtonIcon(button, icon, primary ? -1 : accent, 22);
        }
        button.setPadding(dpToPx(12.0f), dpToPx(8.0f), dpToPx(12.0f), dpToPx(8.0f));
        button.setOnClickListener(new ClickGuard(this, listener, 0));
        button.setEnabled(!this.busy);
        button.setAlpha(this.busy ? 0.45f : 1.0f);
        return button;
    }

    /**
     * Runs supplier on a single-thread executor and hands its result to callback. Silent tasks use
     * diskExecutor and syncRunning, others backgroundExecutor and loading. The call is dropped
     * when busy or when its guard is already set. The scope at submit time travels with the task.
     */
    public final void runTask(String str, JsonSupplier supplier, JsonCallback callback, boolean silent) {
        AtomicBoolean flag = silent ? this.syncRunning : this.loading;
        if (!this.busy && flag.compareAndSet(false, true)) {
            String scope = safeScope();
            // Only non-silent tasks with a label show the header spinner.
            if (!silent && !str.isEmpty()) {
                this.connecting = true;
                updateProgressUi();
            }
            (silent ? diskExecutor : backgroundExecutor).execute(new JobResultRunnable(this, supplier, flag, silent, scope, callback, str));
        }
    }

    /**
     * Explains a refused camera permission, offering manual code entry or the Android settings,
     * unless the activity is going away.
     */
    public final void showCameraDenied() {
        if (!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(this).setTitle(L10n.translate("Camera nu este permisă"))
                    .setMessage(L10n.translate("Poți activa permisiunea Cameră în setările Android sau poți introduce codul manual. Nu este necesar să reinstalezi aplicația."))
                    .setNegativeButton(L10n.translate("Cod manual"), new DialogClickHandler(this, 0))
                    .setNeutralButton(L10n.translate("Înapoi"), null)
                    .setPositiveButton(L10n.translate("Setări Android"), new DialogClickHandler(this, 3)).show();
        }
    }

    /**
     * A LAN code must parse to an object with uri and name; anything else shows the invalid-code
     * message.
     */
    public final void handleManualCode(String code) {
        try {
            JSONObject printer = OwnerUtils.parseLanQr(code);
            printOnLocalNetwork(printer.getString("uri"), printer.getString("name"), printer, null);
        } catch (Exception unused) {
            setStatusMessage(L10n.translate("Codul pentru imprimanta locală nu este valid."), true);
        }
    }

    /**
     * Text that is not an HTTPS link opens SharedPageActivity with the text. An HTTPS link is
     * prepared in the background through PageRequest, but only while not busy.
     */
    public final void handleSharedText(String text) {
        if (!PairingCodes.isHttpsUrl(text)) {
            startActivity(new Intent(this, SharedPageActivity.class).putExtra("android.intent.extra.TEXT", text));
        } else if (this.busy) {
            setStatusMessage(L10n.translate("Finalizează partajarea curentă înainte de a trimite alte documente."), false);
        } else {
            JSONObject sessionInfo = this.prefs.getSessionInfo();
            runInBackground(L10n.translate("Pregătim pagina pentru imprimare…"), new PageRequest(2, text), new ContextualTask((Object) this, (Object) sessionInfo, (Object) text, 3));
        }
    }

    /**
     * Cancels and discards the pending share attempt. The id is read first and stays empty when
     * there is no store or reading fails. If cancelling throws, the request may already be queued,
     * and the user is sent to the activity screen.
     */
    public final void cancelJob() {
        String optString = "";
        try {
            if (this.prefs != null) {
                optString = createPrintStore().loadShareState().optString("id");
            }
        } catch (Exception unused) {
        }
        try {
            createPrintStore().cancelAttempt(optString);
            createPrintStore().discardAttempt(optString);
            statusMessage = L10n.translate("Trimitere anulată. Nu a fost creat un job.");
            cancelled = false;
            renderScreen();
        } catch (Exception unused2) {
            setStatusMessage(L10n.translate("Cererea poate fi deja în coadă. Verifică Activitate pentru anulare."), true);
        }
    }

    /**
     * Always schedules a status refresh first; the sync itself needs a token and no running task.
     * On the queue and history screens it runs the silent pairing steps. Elsewhere a non-silent
     * runTask syncs printers, showing progress unless quiet.
     */
    public final void syncQueue(boolean quiet) {
        scheduleStatusRefresh();
        if (this.busy || !isAccountReady()) {
            return;
        }
        if (!"private_queue".equals(this.currentScreen) && !"history".equals(this.currentScreen)) {
            DirectShareClient credentials = buildCredentials();
            JSONObject sessionInfo = this.prefs.getSessionInfo();
            runTask(quiet ? "" : L10n.translate("Sincronizare…"), new ContextualTask(this, credentials, sessionInfo, 4), new PrinterSyncTask(this, sessionInfo, 0), false);
            return;
        }
        requestPairing();
    }

    /**
     * A padded vertical card with rounded corners and a 1 dp border.
     */
    public final LinearLayout createCardLayout() {
        LinearLayout x = createVerticalLayout();
        x.setPadding(dpToPx(18.0f), dpToPx(18.0f), dpToPx(18.0f), dpToPx(18.0f));
        GradientDrawable gradientDrawable = createRoundedBackground(-1, 20);
        gradientDrawable.setStroke(dpToPx(1.0f), -1773838);
        x.setBackground(gradientDrawable);
        return x;
    }

    /**
     * Throws the content away and rebuilds the whole tree: header, the body for the current state,
     * then the bottom bar and back handling. The body is chosen in this order: LAN screen, private
     * queue, pending pairing, signed-in screens, recovery form, connection panel.
     */
    public final void renderScreen() {
        if (this.isFinishing() || this.isDestroyed() || this.prefs == null) return;
        LocalPrinterCatalog.refreshNetworkState(this, LanIppTransport.findUsableNetwork(this));
        // The same key means the same screen is rebuilt, so its scroll position is kept.
        final String key = this.safeScope() + "|" + (("private_queue".equals(this.currentScreen) || "local_printers".equals(this.currentScreen)) ? this.currentScreen : this.hasPendingPairing() ? "pairing" : !this.hasAccount() ? this.active ? "auth" : "welcome" : this.currentScreen);
        // Example: rebuilding history for the same account keeps the scroll offset, while
        // switching to settings changes the key and starts at the top.
        final int scrollY = key.equals(this.lastRenderKey) && this.scrollView != null ? this.scrollView.getScrollY() : 0;
        this.lastRenderKey = key;
        // Old views are cleaned and their animations stopped before they are dropped.
        if (this.contentLayout != null) {
            ViewCleaner.cleanup(this.contentLayout);
            this.releaseViews(this.contentLayout);
        }
        // Views from the old tree are forgotten here. Other methods test these fields for null to
        // tell whether the LAN UI is on screen.
        this.lanSearchView = null;
        this.lanDiscoveryList = null;
        this.lastDiscoveryKey = null;
        this.lanFilter = "";
        this.screenPanel = null;
        // The demo shows on the help screen, or on the send screen before any account exists. It
        // is detached from its old parent so the same instance can be added to the new tree.
        boolean showPreview = !this.hasPendingPairing() && ("how_it_works".equals(this.currentScreen) || "send".equals(this.currentScreen) && !this.hasAccount() && !this.active && this.prefs.getSecret("account_id", "").isEmpty());
        if (this.demoView != null) {
            if (!showPreview) this.demoView.setShown(false);
            if (this.demoView.getParent() instanceof ViewGroup) ((ViewGroup) this.demoView.getParent()).removeView(this.demoView);
        }
        this.root = this.createPageLayout();
        this.root.setBackgroundColor(-853766);
        this.root.setOnApplyWindowInsetsListener(new InsetsListener(this));
        LinearLayout linearLayout = this.createRowLayout();
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(this.dpToPx(16), this.dpToPx(10), this.dpToPx(16), this.dpToPx(10));
        // updateHeader finds the status, spinner and badge views in this row by their tags.
        this.headerLayout = linearLayout;
        ImageView brand = new ImageView(this);
        brand.setImageResource(2131099675);
        brand.setContentDescription("Remote print - QR inteligente");
        linearLayout.addView(brand, new LinearLayout.LayoutParams(this.dpToPx(30), this.dpToPx(30)));
        LinearLayout brandText = this.createPageLayout();
        brandText.setPadding(this.dpToPx(9), 0, 0, 0);
        brandText.addView(this.makeTextView("Remote print", 17, -15454656, true));
        // Header text priority: the status message, then the running task's label, then the sync
        // text, then the brand line.
        String headerStatus = !this.statusMessage.isEmpty() ? this.statusMessage : this.busy && !this.detailText.isEmpty() ? this.detailText : this.connecting ? L10n.tr("Sincronizare\u2026") : "QR INTELIGENTE";
        TextView status = this.makeTextView(headerStatus, 12, !this.statusMessage.isEmpty() && this.cancelled ? WARNING_COLOR : -10193781, false);
        status.setTag((Object) "header-status");
        status.setSingleLine(true);
        status.setMinHeight(this.dpToPx(20));
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setAccessibilityLiveRegion(1);
        // A status message gets an icon and becomes tappable, so the full text can be read.
        if (!this.statusMessage.isEmpty()) {
            this.setIconDrawable(status, this.cancelled ? "warning" : "help", this.cancelled ? WARNING_COLOR : -16746622, 14);
            status.setContentDescription((CharSequence) (this.statusMessage + L10n.tr(" Atinge pentru mesajul complet.")));
            status.setOnClickListener(new ActionClickListener(this, 24));
            status.setFocusable(true);
        }
        brandText.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(brandText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        JSONObject prefilledReport;
        // The current diagnostic report is copied under the PrinterDiagnostics lock.
        synchronized (PrinterDiagnostics.class) {
            prefilledReport = PrinterDiagnostics.copyReport(PrinterDiagnostics.currentReport);
        }
        TextView apkVersion = this.makeTextView("1.1.1", 10, -16746622, true);
        apkVersion.setTag((Object) "header-badge");
        apkVersion.setPadding(this.dpToPx(10), this.dpToPx(6), this.dpToPx(10), this.dpToPx(6));
        apkVersion.setBackground(this.createRoundedBackground(-1, 30));
        FrameLayout apkFrame = new FrameLayout(this);
        apkFrame.addView(apkVersion, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 17));
        ProgressBar syncSpinner = new ProgressBar(this);
        syncSpinner.setIndeterminateTintList(ColorStateList.valueOf(-16746622));
        syncSpinner.setTag((Object) "header-spinner");
        apkFrame.addView(syncSpinner, new FrameLayout.LayoutParams(this.dpToPx(22), this.dpToPx(22), 17));
        // Spinner and version badge share one frame and swap visibility under the same rule that
        // updateHeader uses.
        boolean isSyncingHeader = this.busy && !this.detailText.isEmpty() || this.connecting;
        syncSpinner.setVisibility(isSyncingHeader ? 0 : 4);
        syncSpinner.setImportantForAccessibility(2);
        apkVersion.setVisibility(isSyncingHeader ? 4 : 0);
        linearLayout.addView(apkFrame, new LinearLayout.LayoutParams(this.dpToPx(54), this.dpToPx(32)));
        this.root.addView(linearLayout);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        this.scrollView = scroll;
        this.contentLayout = this.createPageLayout();
        this.contentLayout.setPadding(this.dpToPx(16), this.dpToPx(8), this.dpToPx(16), this.dpToPx(24));
        scroll.addView(this.contentLayout);
        this.root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Shortcut to the technical report when a printer connection failed.
        if (prefilledReport != null && this.cancelled && !this.busy) {
            LinearLayout helpCard = this.createCardLayout();
            helpCard.setTag((Object) "printer-connection-help");
            helpCard.setBackground(this.createRoundedBackground(-3605, 18));
            TextView helpTitle = this.makeTextView(L10n.tr("Ai nevoie de ajutor la conectare?"), 17, WARNING_COLOR, true);
            this.setIconDrawable(helpTitle, "help", WARNING_COLOR, 24);
            helpCard.addView(helpTitle);
            this.addSpacer(helpCard, 8);
            helpCard.addView(this.makeTextView(L10n.tr("Trimite raportul tehnic \u0219i ne aju\u021bi s\u0103 corect\u0103m conectarea la imprimant\u0103."), 13, -10193781, false));
            this.addSpacer(helpCard, 10);
            helpCard.addView(this.createHelpButton(prefilledReport));
            this.contentLayout.addView(helpCard);
            this.addSpacer(this.contentLayout, 14);
        }
        // Each branch of this labelled block breaks to the shared code after it, which adds the
        // bottom bar and back handling.
        block88: {
            if ("local_printers".equals(this.currentScreen)) {
                LocalPrinterCatalog.refreshNetworkState(this, LanIppTransport.findUsableNetwork(this));
                // Back from the LAN screen leads to send during onboarding or without a token, and
                // to printers otherwise.
                this.addHeaderRow(L10n.tr("Direct la imprimant\u0103"), "1".equals(this.prefs.getSecret("onboarding_pending_v2", "")) || !this.hasAccount() ? "send" : "printers", "more", new MainMenuClickListener(this, 14));
                TextView networkStatus = this.makeTextView(L10n.tr("Re\u021beaua curent\u0103"), 13, -10193781, false);
                this.setIconDrawable(networkStatus, "wifi", -16746622, 22);
                this.contentLayout.addView(networkStatus);
                this.addSpacer(this.contentLayout, 14);
                // The live search card appears only while a scan is running with a cache.
                if (busy2 && lanDiscovery != null) {
                    LinearLayout discovery = this.createCardLayout();
                    discovery.setPadding(this.dpToPx(12), this.dpToPx(4), this.dpToPx(12), this.dpToPx(14));
                    lanSearchView = new LanSearchView(this, lanDiscovery);
                    discovery.addView(lanSearchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(200)));
                    TextView window = this.makeTextView(L10n.tr("C\u0103utarea se opre\u0219te automat dup\u0103 20 secunde."), 11, -10193781, false);
                    window.setGravity(Gravity.CENTER);
                    discovery.addView(window);
                    this.contentLayout.addView(discovery);
                    this.addSpacer(this.contentLayout, 12);
                }
                if (!busy2 && !lanMessage.isEmpty()) {
                    this.contentLayout.addView(this.makeTextView(lanMessage, 13, -10193781, false));
                    this.addSpacer(this.contentLayout, 12);
                }
                lanDiscoveryList = this.createPageLayout();
                lanDiscoveryList.setTag((Object) "lan-discovery-results");
                this.contentLayout.addView(lanDiscoveryList);
                // During a scan, the list shows the cache merged with stored entries; otherwise it
                // shows the recent devices for this network.
                JSONArray discoveredPrinters = busy2 && lanDiscovery != null ? this.snapshotCandidates(lanDiscovery) : this.dtJson();
                this.renderDiscoveredPrinters(discoveredPrinters);
                if (busy2) {
                    if (lanSearchView != null) lanSearchView.setCount(discoveredPrinters.length());
                    this.showPrintHelpGuide();
                } else {
                    if (discoveredPrinters.length() == 0 && lanMessage.isEmpty()) {
                        this.addSectionText(L10n.tr("Nu am g\u0103sit \u00eenc\u0103 o imprimant\u0103. Verific\u0103 re\u021beaua \u0219i porne\u0219te imprimanta."));
                    }
                    this.addSpacer(this.contentLayout, 8);
                    Button scan = this.createStyledButton(L10n.tr("Caut\u0103 din nou"), false, new MainMenuClickListener(this, 15));
                    this.setIconDrawable(scan, "search", -16746622, 23);
                    this.contentLayout.addView(scan);
                    this.addSpacer(this.contentLayout, 10);
                    this.contentLayout.addView(this.makeTextView(L10n.tr("Imprimantele deja asociate r\u0103m\u00e2n doar \u00een lista ta de imprimante."), 11, -10193781, false));
                    this.addSpacer(this.contentLayout, 14);
                    this.showPrintHelpGuide();
                    this.contentLayout.addView(this.createStyledButton(L10n.tr("Preferi prin calculator?"), false, new MainMenuClickListener(this, 16)));
                }
                break block88;
            }
            if ("private_queue".equals(this.currentScreen)) {
                this.renderHistory();
                break block88;
            }
            // A pending pairing shows one of five states read from the stored request: expired or
            // rejected, automatic checks paused, waiting for retry_at, no answer yet, or
            // connecting to a named computer.
            if (this.hasPendingPairing()) {
                this.addSectionTitle(L10n.tr("Conectare la calculator"));
                try {
                    final String ps = this.prefs.getSecret("pending_pairing", "");
                    JSONObject po = ps.isEmpty() ? null : new JSONObject(ps);
                    JSONObject poResponse = po.optJSONObject("response");
                    // A request with no response object yet counts as requesting.
                    final String pState = poResponse == null ? "requesting" : poResponse.optString("status");
                    LinearLayout pc = this.createCardLayout();
                    if ("expired".equals(pState) || "rejected".equals(pState)) {
                        pc.addView(this.makeTextView("rejected".equals(pState) ? L10n.tr("Conectarea a fost refuzat\u0103") : L10n.tr("Codul a expirat"), 20, -15454656, true));
                        this.addSpacer(pc, 12);
                        pc.addView(this.makeTextView(L10n.tr("Genereaz\u0103 un cod nou \u00een Windows pentru a \u00eencerca din nou."), 14, -10193781, false));
                    } else if (po.optBoolean("auto_paused")) {
                        pc.addView(this.makeTextView(L10n.tr("Verificarea automat\u0103 este oprit\u0103"), 18, -15454656, true));
                        this.addSpacer(pc, 10);
                        pc.addView(this.makeTextView(L10n.tr("Serverul a refuzat cererea. Dup\u0103 rezolvarea problemei, po\u021bi verifica manual aceea\u0219i solicitare sau o po\u021bi \u00eenchide local. Identitatea nu este schimbat\u0103 automat."), 14, -10193781, false));
                    } else if (po.optLong("retry_at") > System.currentTimeMillis()) {
                        pc.addView(this.makeTextView(L10n.tr("A\u0219tept\u0103m \u00eenainte de o nou\u0103 verificare"), 18, -15454656, true));
                        this.addSpacer(pc, 10);
                        pc.addView(this.makeTextView(L10n.tr("Serverul sau conexiunea cere o pauz\u0103. Cererea securizat\u0103 este p\u0103strat\u0103; aplica\u021bia nu trimite solicit\u0103ri repetate \u00een acest interval."), 14, -10193781, false));
                    } else if (poResponse == null) {
                        pc.addView(this.makeTextView(L10n.tr("Preg\u0103tim solicitarea de conectare"), 18, -15454656, true));
                        this.addSpacer(pc, 10);
                        pc.addView(this.makeTextView(L10n.tr("Dac\u0103 internetul se \u00eentrerupe, re\u00eencercarea folose\u0219te aceea\u0219i solicitare securizat\u0103."), 14, -10193781, false));
                    } else {
                        pc.addView(this.makeTextView(poResponse.optString("device_name", L10n.tr("Calculator")), 18, -15454656, true));
                        this.addSpacer(pc, 18);
                        pc.addView(this.makeTextView(L10n.tr("Se conecteaz\u0103\u2026 P\u0103streaz\u0103 aplica\u021bia Windows deschis\u0103."), 15, -15454656, false));
                        // After 10 seconds of connecting, a help button for older Windows versions
                        // appears.
                        if (System.currentTimeMillis() - po.optLong("started_at", 0L) > 10000L) {
                            this.addSpacer(pc, 12);
                            pc.addView(this.createStyledButton(L10n.tr("Ajutor pentru Windows mai vechi"), false, new JobActionClickListener(this, poResponse, 4)));
                        }
                    }
                    this.contentLayout.addView(pc);
                    this.addSpacer(this.contentLayout, 16);
                    // Retry is hidden for expired and rejected codes, and disabled while busy or
                    // before a retry is due.
                    if (!"expired".equals(pState) && !"rejected".equals(pState)) {
                        Button retry = this.createStyledButton(L10n.tr("Verific\u0103 din nou"), false, new MainMenuClickListener(this, 12));
                        retry.setEnabled(!this.busy && new FileStore(this.prefs).isRetryDue(false));
                        this.contentLayout.addView(retry);
                    }
                    this.contentLayout.addView(this.createStyledButton(L10n.tr("\u00cenchide asocierea"), false, new MainMenuClickListener(this, 13)));
                }
                catch (Exception pairingUiError) {
                    // A stored request that cannot be read or used ends here with the restart
                    // message.
                    this.addSectionText(L10n.tr("Solicitarea salvat\u0103 nu poate fi citit\u0103. \u00cenchide aplica\u021bia \u0219i \u00eencearc\u0103 din nou."));
                }
                break block88;
            }
            // The signed-in screens are drawn only when canSendDocuments is false. Unlisted screen
            // keys, send among them, fall to renderFallback.
            if (this.hasAccount() && !this.canSendDocuments()) {
                switch (this.currentScreen) {
                    case "printers": {
                        this.renderPrinterList();
                        break;
                    }
                    case "plan": {
                        this.addHeaderRow(L10n.tr("Planul meu"), "settings", "refresh", null);
                        this.renderPlanSection(true);
                        break;
                    }
                    case "history": {
                        this.renderHistory();
                        break;
                    }
                    case "settings": {
                        this.addSectionTitle(L10n.tr("Set\u0103ri"));
                        this.addSectionHeader(L10n.tr("Conectare"));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Calculatoare"), L10n.tr("Asociaz\u0103 sau gestioneaz\u0103 calculatoarele"), "computer", new ActionClickListener(this, 7)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Imprimante \u00een re\u021beaua local\u0103"), L10n.tr("Caut\u0103, verific\u0103 sau adaug\u0103 o adres\u0103 IP"), "printer", new ActionClickListener(this, 8)));
                        this.addSpacer(this.contentLayout, 12);
                        this.addSectionHeader(L10n.tr("Preferin\u021be"));
                        String appLanguage = L10n.currentLanguage(this);
                        // An empty language code means the phone's language; otherwise the name at
                        // the same index as the code is shown.
                        String languageSummary = appLanguage.isEmpty() ? L10n.tr("Limba telefonului") : L10n.languageNames[Arrays.asList(L10n.languageCodes).indexOf(appLanguage)];
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Limba aplica\u021biei"), languageSummary, "settings", new ActionClickListener(this, 9)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Imprimare din alte aplica\u021bii"), L10n.tr("Adaug\u0103 Remote print \u00een meniul Imprimare"), "printer", new ActionClickListener(this, 10)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Notific\u0103ri despre documente"), L10n.tr("Urm\u0103re\u0219te coada \u0219i pa\u0219ii necesari"), "notification", new ActionClickListener(this, 11)));
                        EntitlementInfo settingsPlan = OwnerUtils.loadPlanSnapshot(this.prefs);
                        // With no plan snapshot yet, the row asks to check pages; otherwise it
                        // shows premium or free wording.
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Planul meu"), L10n.tr(settingsPlan == null ? "Verific\u0103 paginile disponibile" : settingsPlan.isPremium() ? "Premium \u00b7 f\u0103r\u0103 limit\u0103 lunar\u0103 pe acest telefon" : "Free \u00b7 10 pagini pe lun\u0103 pe acest telefon"), "plan", new ActionClickListener(this, 12)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Cum func\u021bioneaz\u0103"), L10n.tr("De la telefon la imprimanta ta"), "help", new ActionClickListener(this, 13)));
                        // The ads measurement row appears only when AdsConsent finds an app id
                        // configured.
                        if (AdsConsent.hasGoogleAppId(this)) {
                            this.contentLayout.addView(this.createIconRow(L10n.tr("M\u0103surarea reclamelor"), L10n.tr(AdsConsent.isConsentEnabled(this) ? "Activat\u0103 cu acordul t\u0103u" : "Dezactivat\u0103"), "settings", new ActionClickListener(this, 14)));
                        }
                        this.addSpacer(this.contentLayout, 16);
                        this.addSectionHeader(L10n.tr("Despre aplica\u021bie"));
                        this.contentLayout.addView(this.makeTextView("Remote print - QR inteligente \u00b7 1.1.1", 13, -10193781, false));
                        this.contentLayout.addView(this.makeTextView(L10n.tr("Editor: GOIC SRL \u00b7 qri.ro"), 13, -10193781, false));
                        // The support id is the plan's installation id, or, before any plan, the
                        // first-open public id. Nothing is shown when it is empty.
                        String supportId = settingsPlan == null ? this.prefs.getSecret("first_open_public_id", "") : settingsPlan.installationId;
                        if (!supportId.isEmpty()) {
                            TextView supportView = this.makeTextView(L10n.tr("ID pentru suport: ") + supportId, 11, -10193781, false);
                            supportView.setTextIsSelectable(true);
                            this.contentLayout.addView(supportView);
                        }
                        this.addSpacer(this.contentLayout, 8);
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Licen\u021be componente"), "", "pdf", new ActionClickListener(this, 15)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("Termeni \u0219i confiden\u021bialitate"), L10n.tr("Documentele GOIC SRL de pe qri.ro"), "pdf", new ActionClickListener(this, 16)));
                        this.addSpacer(this.contentLayout, 16);
                        this.contentLayout.addView(this.makeTextView(L10n.tr("Conexiune securizat\u0103 \u2022 qri.ro"), 12, -10193781, false));
                        this.addSpacer(this.contentLayout, 8);
                        this.contentLayout.addView(this.makeTextView(L10n.tr("Info: evit\u0103 documentele confiden\u021biale. Transferul folose\u0219te temporar serverul QRI."), 11, -10193781, false));
                        break;
                    }
                    case "devices": {
                        this.addHeaderRow(L10n.tr("Calculatoare"), "settings", "refresh", new MainMenuClickListener(this, 5));
                        this.addSectionText(L10n.tr("Pentru un calculator nou, instaleaz\u0103 aplica\u021bia de pe qri.ro/print \u0219i scaneaz\u0103 codul QR afi\u0219at \u00een Windows."));
                        this.contentLayout.addView(this.createStyledButton(L10n.tr("Scaneaz\u0103 codul QR"), true, new MainMenuClickListener(this, 6)));
                        this.contentLayout.addView(this.createStyledButton(L10n.tr("Introdu codul manual"), false, new MainMenuClickListener(this, 7)));
                        this.addSpacer(this.contentLayout, 8);
                        this.addSpacer(this.contentLayout, 14);
                        if (this.documentList2.length() == 0) {
                            this.addInfoRow(L10n.tr("\u00cenc\u0103 nu ai un calculator asociat."), L10n.tr("Instaleaz\u0103 aplica\u021bia pe Windows \u0219i scaneaz\u0103 codul afi\u0219at."));
                        }
                        for (int deviceIndex = 0; deviceIndex < this.documentList2.length(); ++deviceIndex) {
                            JSONObject device = this.documentList2.optJSONObject(deviceIndex);
                            if (device == null) continue;
                            LinearLayout card = this.createCardLayout();
                            TextView name = this.makeTextView(device.optString("name", L10n.tr("Calculator")), 21, -15454656, true);
                            this.setIconDrawable(name, "computer", -16746622, 25);
                            card.addView(name);
                            this.addSpacer(card, 6);
                            boolean online = device.optBoolean("online");
                            // Offline devices show when they were last seen, as formatted by
                            // formatTimestamp.
                            card.addView(this.makeTextView(online ? L10n.tr("\u25cf  Online") : L10n.tr("\u25cb  Offline \u2022 ") + this.formatTimestamp(device.optString("last_seen_at")), 13, online ? -16746622 : -10193781, false));
                            JSONArray printers = device.optJSONArray("printers");
                            this.addSpacer(card, 12);
                            if (printers == null || printers.length() == 0) {
                                card.addView(this.makeTextView(L10n.tr("Activeaz\u0103 partajarea imprimantelor din aplica\u021bia Windows."), 14, -10193781, false));
                            } else {
                                for (int printerIndex = 0; printerIndex < printers.length(); ++printerIndex) {
                                    JSONObject printer = printers.optJSONObject(printerIndex);
                                    if (printer == null) continue;
                                    TextView printerName = this.makeTextView(printer.optString("name") + (printer.optBoolean("is_qri_default") ? L10n.tr(" \u2022 aleas\u0103 pe telefon") : "") + (printer.optBoolean("is_virtual") ? L10n.tr(" \u2022 virtual\u0103") : ""), 14, -15454656, false);
                                    this.setIconDrawable(printerName, "printer", -16746622, 21);
                                    card.addView(printerName);
                                    this.addSpacer(card, 6);
                                }
                            }
                            this.addSpacer(card, 8);
                            card.addView(this.createStyledButton(L10n.tr("Deconecteaz\u0103 calculatorul\u2026"), false, new JobActionClickListener(this, device, 2)));
                            this.contentLayout.addView(card);
                            this.addSpacer(this.contentLayout, 14);
                        }
                        break;
                    }
                    case "how_it_works": {
                        this.addHeaderRow(L10n.tr("Cum func\u021bioneaz\u0103"), this.currentTab, "refresh", null);
                        // The demo view is made once and reused across renders. reducedMotion can
                        // only switch its reduce and pause flags on, never off.
                        if (this.demoView == null) {
                            PrintDemoView demo = this.demoView = new PrintDemoView(this);
                            boolean reduced = this.reducedMotion;
                            MotionSettings motion = demo.motion;
                            motion.reduceMotion |= reduced;
                            motion.pauseAnimation = reduced | motion.pauseAnimation;
                        }
                        this.contentLayout.addView(this.demoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        this.addSpacer(this.contentLayout, 12);
                        this.demoView.setShown(this.demoShown);
                        this.addSectionText(L10n.tr("Documentul pleac\u0103 de pe telefon, ajunge la calculatorul asociat \u0219i este predat imprimantei alese."));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("1. Conecteaz\u0103 calculatorul"), L10n.tr("Instaleaz\u0103 Remote print de pe qri.ro/print \u0219i scaneaz\u0103 codul QR"), "qr", new MainMenuClickListener(this, 2)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("2. Alege imprimanta"), L10n.tr("O po\u021bi schimba ap\u0103s\u00e2nd cardul din Printeaz\u0103"), "printer", new MainMenuClickListener(this, 3)));
                        this.contentLayout.addView(this.createIconRow(L10n.tr("3. Trimite documentul"), L10n.tr("Printeaz\u0103 din aplica\u021bie sau Distribuie c\u0103tre Remote print"), "pdf", new MainMenuClickListener(this, 4)));
                        this.addSpacer(this.contentLayout, 12);
                        this.addSectionText(L10n.tr("Dac\u0103 destina\u021bia nu este disponibil\u0103, documentul a\u0219teapt\u0103 \u00een coad\u0103. Urm\u0103re\u0219te starea lui \u00een Activitate."));
                        this.contentLayout.addView(this.makeTextView(L10n.tr("Info: evit\u0103 documentele confiden\u021biale. Transferul folose\u0219te temporar serverul QRI."), 11, -10193781, false));
                        break;
                    }
                    default: {
                        this.renderFallback();
                        break;
                    }
                }
            } else if (this.active) {
                // Without a token but with active set, this draws the account recovery form.
                this.contentLayout.addView(this.createStyledButton(L10n.tr("\u00cenapoi la conectare QR"), false, new MainMenuClickListener(this, 8)));
                this.addSectionTitle(L10n.tr("Recupereaz\u0103 contul existent"));
                this.addSectionText(L10n.tr("Folose\u0219te datele contului t\u0103u anterior pentru a p\u0103stra asocierea \u0219i documentele."));
                LinearLayout auth = this.createCardLayout();
                // 33 is TYPE_CLASS_TEXT plus TYPE_TEXT_VARIATION_EMAIL_ADDRESS, and 129 is
                // TYPE_CLASS_TEXT plus TYPE_TEXT_VARIATION_PASSWORD. A typed e-mail draft takes
                // precedence over the stored e-mail.
                this.codeField = this.addTextInput(auth, L10n.tr("E-mail"), this.emailDraft.isEmpty() ? this.prefs.getSecret("email", "") : this.emailDraft, 33);
                this.passwordField = this.addTextInput(auth, L10n.tr("Parol\u0103"), this.importMessage, 129);
                this.addSpacer(auth, 10);
                auth.addView(this.createStyledButton(L10n.tr("Autentificare"), true, new MainMenuClickListener(this, 9)));
                this.contentLayout.addView(auth);
                this.addSpacer(this.contentLayout, 12);
                this.addSpacer(this.contentLayout, 22);
                TextView secure = this.makeTextView(L10n.tr("Conexiune securizat\u0103 \u2022 qri.ro"), 12, -10193781, false);
                secure.setGravity(Gravity.CENTER);
                this.contentLayout.addView(secure);
                this.addSpacer(this.contentLayout, 14);
                this.addSectionText(L10n.tr("Beta \u2022 PDF p\u00e2n\u0103 la 20 MiB\nImprimanta se asociaz\u0103 din aplica\u021bia Windows."));
                // A PDF kept as selected.pdf is mentioned, so the user knows it can be sent after
                // sign-in.
                if (new File(this.getFilesDir(), "selected.pdf").isFile()) {
                    this.addSectionText(L10n.tr("PDF preg\u0103tit: ") + this.prefs.getSecret("pdf_name", "Document.pdf") + L10n.tr(". \u00cel po\u021bi trimite dup\u0103 autentificare."));
                }
            } else {
                this.refreshConnectionPanel();
            }
        }
        boolean isLoggedIn = this.hasAccount();
        boolean isPairingRequest = this.hasPendingPairing();
        // The bottom bar exists only when signed in, with no pending pairing and with onboarding
        // finished.
        if (isLoggedIn && !isPairingRequest && !"1".equals(this.prefs.getSecret("onboarding_pending_v2", ""))) {
            View separator = new View(this);
            separator.setBackgroundColor(-1773838);
            this.root.addView(separator, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(1)));
            this.bottomNav = this.createRowLayout();
            this.bottomNav.setPadding(this.dpToPx(10), this.dpToPx(6), this.dpToPx(10), this.dpToPx(6));
            this.bottomNav.setBackgroundColor(-1);
            this.addNavButton("send", L10n.tr("Printeaz\u0103"));
            this.addNavButton("history", L10n.tr("Activitate"));
            this.addNavButton("settings", L10n.tr("Set\u0103ri"));
            this.root.addView((View)this.bottomNav);
        } else if ("private_queue".equals(this.currentScreen)) {
            // Without the bar, the private queue screen gets its own way back.
            this.contentLayout.addView(this.createStyledButton(L10n.tr("\u00cenapoi la conectare"), false, new ActionClickListener(this, 25)));
        }
        this.setContentView(this.root);
        this.root.requestApplyInsets();
        // On API 33 and later, back goes through OnBackInvokedDispatcher. The previous
        // registration is undone first, and a new callback is registered only when
        // currentScreenName has a target, so on root screens the system handles back. Older
        // versions go through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            if (this.backCallbackHandle != null) {
                this.backCallbackHandle.run();
                this.backCallbackHandle = null;
            }
            if (this.currentScreenName() != null) {
                BackPressCallback callback = new BackPressCallback(this, 0);
                AndroidCompat.registerBackCallback(this.getOnBackInvokedDispatcher(), callback);
                this.backCallbackHandle = new DispatchTask(10, this, callback);
            }
        }
        final LinearLayout post = this.contentLayout;
        // After layout, JobSession receives the saved offset, this key and the content layout so
        // it can restore the scroll position.
        scroll.post(new JobSession(this, scroll, scrollY, key, post));
    }

    /**
     * Closes every transport in openSessions and empties the list, all while holding the list's
     * lock.
     */
    public final void closeOpenSessions() {
        synchronized (openSessions) {
            ArrayList sessions = openSessions;
            int size = sessions.size();
            int index = 0;
            while (index < size) {
                Object item = sessions.get(index);
                index++;
                ((LanIppTransport) item).close();
            }
            openSessions.clear();
        }
    }

    /**
     * Adds the home card that invites a measurement choice, unless no app id is configured or a
     * choice is already stored. The stored choice is read only in the main process; elsewhere, and
     * on a read error, it counts as not made.
     */
    public final void showMeasurementChoice() {
        if (!AdsConsent.hasGoogleAppId(this)) return;
        boolean chosen;
        if (AdsConsent.isMainProcess(this)) {
            try {
                chosen = getSharedPreferences("qri_ads_measurement_v1", MODE_PRIVATE).getBoolean("choice", false);
            } catch (RuntimeException ignored) {
                chosen = false;
            }
        } else {
            chosen = false;
        }
        if (chosen) return;
        LinearLayout measureCard = createCardLayout();
        measureCard.addView(makeTextView(L10n.translate("Măsurare opțională"), 16, 0xFF142E40, true));
        addSpacer(measureCard, 8);
        measureCard.addView(makeTextView(L10n.translate("Ne ajuți să aflăm dacă reclamele aduc utilizatori care imprimă? Alegerea nu afectează printarea."), 13, 0xFF64748B, false));
        measureCard.addView(createStyledButton(L10n.translate("Detalii și alegere"), false, new ActionClickListener(this, 23)));
        contentLayout.addView(measureCard);
        addSpacer(contentLayout, 12);
    }

    /**
     * Routes results by request code: 2461 carries a studio token, 30000 to 39999 are
     * document-picker requests, 44 is reprint, 42 is private import, 49374 is the QR scanner, and
     * 40 is a single picked document.
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2461) {
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("studio_token") != null) {
                String rawValue = data.getStringExtra("studio_token");
                PrintDocument document = new PrintDocument(null, "application/pdf", null);
                // The token goes into the label of a PDF document with no URI, and the picker
                // handles it from there.
                document.label = rawValue;
                openPrinterList("picker", Collections.singletonList(document));
            }
        } else if (requestCode >= 30000 && requestCode < 40000) {
            try {
                if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                    // A cancelled pick clears the stored picker request for this code.
                    LocalIntakeUtils.clearPickerByRequestCode(prefs, requestCode);
                    return;
                }
                // Several picked files are refused: the IOException lands in the catch below and
                // shows the cannot-confirm message.
                if (data.getClipData() != null && data.getClipData().getItemCount() > 1) throw new IOException();
                // A second result while one import is pending is ignored.
                if (!importPending.compareAndSet(false, true)) return;
                JSONObject confirmed;
                try {
                    SealedStore store = prefs;
                    // The result is matched against the stored picker request and the current
                    // session. null means there is no matching request, and the import stops
                    // without a message.
                    confirmed = LocalIntakeUtils.confirmPickerRequest(store, requestCode, store.getSessionInfo(), System.currentTimeMillis());
                } catch (Exception error) {
                    importPending.set(false);
                    throw error;
                }
                if (confirmed == null) {
                    importPending.set(false);
                    return;
                }
                // Without a free permit, the picker request is cleared and the user is asked to
                // wait.
                if (!importPermits.tryAcquire(1)) {
                    importPending.set(false);
                    LocalIntakeUtils.clearPickerByOperation(prefs, confirmed.getString("operation"));
                    setStatusMessage(L10n.translate("Sunt deja documente în curs de import. Așteaptă încheierea lor, apoi distribuie din nou fișierele."), false);
                    return;
                }
                Uri source = data.getData();
                statusMessage = L10n.translate("Pregătesc documentul…"); cancelled = false; renderScreen();
                // If the executor rejects the task, the pending flag, the permit and the picker
                // request are all rolled back before the error reaches the catch.
                try {
                    importExecutor.execute(new app.printing.DispatchTask(this, source, confirmed, 2));
                } catch (RuntimeException error) {
                    importPending.set(false);
                    importPermits.release(1);
                    LocalIntakeUtils.clearPickerByOperation(prefs, confirmed.getString("operation"));
                    throw error;
                }
            } catch (Exception unavailable) {
                setStatusMessage(L10n.translate("Nu pot confirma importul. Verifică Activitate înainte de a încerca din nou."), true);
            }
        } else if (requestCode == 44) {
            // The reprint source is read and cleared before anything else, so a stale id cannot
            // leak into a later result, whatever this one holds.
            String sourceId = activeFilter, sourceScope = reprintSourceScope; activeFilter = ""; reprintSourceScope = "";
            if (resultCode != RESULT_OK || data == null || data.getData() == null || sourceId.isEmpty()) return;
            Uri source = data.getData();
            // The account must be the same one that started the reprint.
            if (sourceScope.isEmpty() || !sourceScope.equals(safeScope())) {
                setStatusMessage(L10n.translate("Identitatea s-a schimbat. Alege documentul din nou din Activitate."), true); return;
            }
            if (!importPermits.tryAcquire()) { setStatusMessage(L10n.translate("Un import este în curs. Așteaptă încheierea lui și alege din nou fișierul."), false); return; }
            JSONObject credential = prefs.getSessionInfo();
            // The conversion must finish within 60 s of elapsed realtime.
            long expiresAt = 60_000L + SystemClock.elapsedRealtime();
            PdfConversionTask importTask = new PdfConversionTask(this, sourceId, credential, sourceScope, source, expiresAt);
            UI_EXECUTOR.execute(importTask);
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null && !privateImportId.isEmpty()) {
                // Both saved values are cleared before use; a failed result clears only the id.
                String id = privateImportId, host = pendingHost; privateImportId = ""; pendingHost = "";
                importLocalPdf(data.getData(), id, host, SystemClock.elapsedRealtime() + 60_000L);
            } else privateImportId = "";
        } else if (requestCode == 49374 && resultCode == RESULT_OK && data != null && data.hasExtra("qri_manual_pairing_code")) {
            // A scanner result that carries qri_manual_pairing_code is treated as a typed code.
            qrScanStarting = false; verifyComputerKey(null, data.getStringExtra("qri_manual_pairing_code"));
        } else {
            int scanRequestCode = IntentIntegrator.REQUEST_CODE;
            ScanResult scan;
            if (requestCode == 49374) {
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                    byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                    int orientationExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                    Integer orientation = orientationExtra == Integer.MIN_VALUE ? null : Integer.valueOf(orientationExtra);
                    String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                    String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                    // Rebuilds the scanner result from its standard extras; a missing orientation
                    // becomes null.
                    scan = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath, data);
                } else {
                    scan = new ScanResult(null, null, null, null, null, null, data);
                }
            } else {
                scan = null;
            }
            if (scan != null) {
                String code = (String) scan.contents;
                qrScanStarting = false;
                if (code != null) {
                    // LAN printer codes go to handleManualCode; anything else is verified as a
                    // computer pairing code.
                    if (OwnerUtils.isLanUri(code)) handleManualCode(code);
                    else verifyComputerKey(code, null);
                } else if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
                    // No contents together with the missing-permission flag means the scanner had
                    // no camera access.
                    showCameraDeniedDialog();
                }
            } else if (requestCode == 40 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri documentUri = data.getData();
                openPrinterList("picker", Collections.singletonList(new PrintDocument(documentUri, "", null)));
            }
        }
    }

    /**
     * Goes to the screen that currentScreenName names, or lets the system handle back when it is
     * null.
     */
    @Override public final void onBackPressed() {
        String backTarget = currentScreenName();
        if (backTarget == null) super.onBackPressed();
        else showSection(backTarget);
    }

    /**
     * Sets up the store, restores saved state, publishes the share shortcut, renders, and then
     * handles the start intent and the first automatic discovery.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            prefs = new SealedStore(this);
        } catch (IllegalStateException secure) {
            // If the encrypted store cannot be built, only its message is shown and setup stops,
            // leaving prefs null.
            TextView message = new TextView(this); message.setText(secure.getMessage()); message.setTextColor(0xFF142E40);
            message.setBackgroundColor(0xFFF2F8FA); message.setPadding(dpToPx(28), dpToPx(60), dpToPx(28), dpToPx(28));
            setContentView(message); return;
        }
        // The same SealedStore as prefs, under the name that other classes read it by.
        store = prefs;
        boolean autoDiscover = false;
        // Restores the keys written by onSaveInstanceState; private_import_scope fills
        // pendingHost.
        if (savedInstanceState != null) {
            currentScreen = savedInstanceState.getString("screen", "send");
            currentTab = "settings".equals(savedInstanceState.getString("help_return")) ? "settings" : "send";
            activitySummaryExpanded = savedInstanceState.getBoolean("activity_summary_expanded", false);
            finishing = savedInstanceState.getBoolean("print_journey_started", false);
            cameraPermissionPending = savedInstanceState.getBoolean("camera_permission_pending", false);
            qrScanStarting = savedInstanceState.getBoolean("scanner_opening", false);
            privateImportId = savedInstanceState.getString("private_import_id", "");
            pendingHost = savedInstanceState.getString("private_import_scope", "");
            activeFilter = savedInstanceState.getString("reprint_source_id", "");
            reprintSourceScope = savedInstanceState.getString("reprint_source_scope", "");
        }
        // A startLogin task started by an earlier instance may still be running, so busy and its
        // label are taken from the static state.
        busy = cameraGranted.get();
        detailText = lastPrinterId;
        accountId = prefs.getSecret("printer_id", "");
        try {
            SharedPreferences shortcut = getSharedPreferences("qri_share_shortcut", MODE_PRIVATE);
            String key = "1.1.1|".concat(L10n.resolveLanguage(this));
            // The share shortcut is published once per app version and language key. The key is
            // saved only when adding succeeded, so a rate-limited or failed attempt is tried again
            // on a later start.
            if (!key.equals(shortcut.getString("version", ""))) {
                ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
                if (shortcuts != null && !shortcuts.isRateLimitingActive()) {
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, "qri-print-share").setShortLabel(L10n.translate("Printează")).setLongLabel("Remote print - QR inteligente").setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_print_share)).setCategories(Collections.singleton("ro.solvador.print.SHARE_PRINT")).setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class)).setRank(0);
                    if (Build.VERSION.SDK_INT >= 29) ShortcutCompat.applyApi29(builder);
                    if (shortcuts.addDynamicShortcuts(Collections.singletonList(builder.build()))) shortcut.edit().putString("version", key).apply();
                }
            }
        } catch (Exception ignored) {}
        consentState = parseLaunchState(getIntent(), savedInstanceState);
        Intent startIntent = getIntent();
        // A queue launch opens private_queue and removes the extra, so it is not acted on a second
        // time.
        if (startIntent != null && startIntent.getBooleanExtra("qri_open_queue", false)) {
            startIntent.removeExtra("qri_open_queue");
            currentScreen = "private_queue";
            statusMessage = "";
        }
        renderScreen();
        PrivateQueueService.ensureRunning(this);
        Intent launch = getIntent();
        // Incoming intents are handled only on a fresh create that was not started from recents,
        // so a relaunch from history does not replay an old share.
        if (launch != null && savedInstanceState == null && (launch.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) handleIncomingIntent(getIntent());
        if (isPaired()) {
            syncQueue(false);
        }
        Intent bootIntent = getIntent();
        if (savedInstanceState != null) {
            autoDiscover = savedInstanceState.getBoolean("first_discovery_pending", false);
        } else if (bootIntent != null) {
            String action = bootIntent.getAction();
            boolean fromLauncher = bootIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
            boolean paired = isPaired();
            boolean noAccount = prefs.getSecret("account_id", "").isEmpty();
            boolean pairingPending = hasPendingPairing();
            Pattern pattern = CodePatterns.pattern;
            // First discovery runs on a fresh launcher start with no token, no account id and no
            // pending pairing. onResume picks it up through scanRunnable.
            if (Intent.ACTION_MAIN.equals(action) && fromLauncher && !paired && noAccount && !pairingPending) {
                autoDiscover = true;
            }
        }
        firstDiscoveryPending = autoDiscover;
    }

    /**
     * Dismisses every dialog it holds, closes billing, runs the pending cleanup, and removes all
     * posted tasks and the queue listener.
     */
    @Override public final void onDestroy() {
        mainHandler.removeCallbacks(notificationTask); mainHandler.removeCallbacks(scanRunnable);
        if (cameraDialog != null) { cameraDialog.dismiss(); cameraDialog = null; }
        if (documentList != null) { documentList.cancel(); documentList = null; }
        if (confirmDialog2 != null) { confirmDialog2.dismiss(); confirmDialog2 = null; }
        if (confirmDialog != null) { confirmDialog.dismiss(); confirmDialog = null; }
        if (alertDialog != null) { alertDialog.dismiss(); alertDialog = null; }
        if (discoveryCallback != null) { discoveryCallback.close(); discoveryCallback = null; }
        if (pendingTask != null) { pendingTask.run(); pendingTask = null; }
        dispatcher.active = false;
        ActivityCallbacks callbacks = (ActivityCallbacks) dispatcher.callbacks;
        PollTick tick = (PollTick) dispatcher.tick;
        callbacks.activity.mainHandler.removeCallbacks(tick);
        PrivateQueueService.removeListener(cancelListener);
        mainHandler.removeCallbacks(onCancel); mainHandler.removeCallbacks(importListener);
        mainHandler.removeCallbacks(fileCache);
        if (dialogHolder != null) {
            Dialog dialog = dialogHolder.dialog;
            // The picker's cancel and dismiss listeners are removed before it is dismissed, so
            // closing it does not call back into the picker's handlers. detached keeps this block
            // from running twice.
            if (!dialogHolder.detached) {
                dialogHolder.detached = true;
                dialogHolder.autoCloseTimer.cancel();
                ViewCleaner.cleanup(dialogHolder.statusView);
                dialog.setOnCancelListener(null);
                dialog.setOnDismissListener(null);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            dialogHolder = null;
        }
        if (banner != null) { banner.dismiss(); banner = null; }
        // The demo player is stopped and released once; released guards against a second release.
        if (demoView != null && !demoView.released) {
            demoView.released = true;
            PlaybackState playback = demoView.playback;
            playback.wanted = false;
            playback.positionMs = 0;
            playback.ended = true;
            demoView.removeCallbacks(demoView.startTask);
            demoView.unregisterListeners(); demoView.releasePlayer(false); }
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the new intent. The consent prompt is re-evaluated without
     * saved state, and an open consent dialog is dismissed when the new launch does not want it.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); mainHandler.removeCallbacks(notificationTask);
        consentState = parseLaunchState(intent, null);
        if (!consentState.pending && cameraDialog != null) cameraDialog.dismiss();
        if (resumed) mainHandler.post(notificationTask);
        // A queue launch shows the private queue and refreshes it. Intents from recents are
        // ignored, and anything else goes through handleIntent.
        if (intent != null && intent.getBooleanExtra("qri_open_queue", false)) {
            intent.removeExtra("qri_open_queue");
            currentScreen = "private_queue";
            statusMessage = "";
            renderScreen();
            requestPairing();
        } else if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        else handleIncomingIntent(intent);
    }

    /**
     * Undoes what onResume started: posted tasks, the dispatcher tick and the queue listener.
     * resetScanState also saves any partial scan results. The picker's timer pauses, the banner is
     * dismissed, and animations stop.
     */
    @Override public final void onPause() {
        mainHandler.removeCallbacks(notificationTask);
        mainHandler.removeCallbacks(scanRunnable);
        mainHandler.removeCallbacks(onScanDone);
        resetScanState();
        if (billingHelper != null) {
            billingHelper.setDiagramActive(false);
        }
        resumed = false;
        dispatcher.active = false;
        ActivityCallbacks callbacks = (ActivityCallbacks) dispatcher.callbacks;
        PollTick tick = (PollTick) dispatcher.tick;
        callbacks.activity.mainHandler.removeCallbacks(tick);
        PrivateQueueService.removeListener(cancelListener);
        mainHandler.removeCallbacks(onCancel); mainHandler.removeCallbacks(importListener);
        mainHandler.removeCallbacks(fileCache);
        if (dialogHolder != null) { dialogHolder.paused = true; dialogHolder.autoCloseTimer.pause(); }
        if (banner != null) { banner.dismiss(); banner = null; }
        if (contentLayout != null) { ViewCleaner.cleanup(contentLayout); releaseViews(contentLayout); }
        if (demoView != null) demoView.setShown(false);
        super.onPause();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 43) {
            // The notification worker starts whether or not permission was granted; a denial only
            // adds a hint.
            TransferNotifier.startWorker(getApplicationContext());
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setStatusMessage(L10n.translate("Printarea continuă. Pentru a vedea coada în notificări, permite notificările QRI din setările Android."), false);
            }
        } else if (requestCode == 41) {
            cameraPermissionPending = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // On a grant the requested flag is removed, so if the permission is revoked later,
                // requestQrScan asks again instead of showing the denied dialog.
                getSharedPreferences("iqr_camera", MODE_PRIVATE).edit().remove("requested").apply();
                startQrScan();
            } else showCameraDeniedDialog();
        }
    }

    @Override public final void onResume() {
        // Both weak references point at this instance.
        super.onResume(); activityRef = new WeakReference<>(this); resumed = true;
        latestInstance = activityRef;
        scheduleStatusRefresh();
        LocalPrinterCatalog.refreshNetworkState(this, LanIppTransport.findUsableNetwork(this));
        // The static flag shows that a task left by an earlier instance has ended, so busy is
        // cleared and a sync runs if signed in.
        if (busy && !cameraGranted.get()) { busy = false; detailText = ""; renderScreen(); if (isPaired()) syncQueue(false); }
        else if (prefs != null && !busy && createPrintStore().hasPendingShare()) renderScreen();
        if (demoView != null && demoView.getParent() != null) {
            demoView.setShown(true);
        }
        mainHandler.removeCallbacks(importListener);
        // Delay before importListener runs: 15 s normally. With a pending pairing, it is 60 s when
        // automatic checks are paused, and otherwise the time until retry_at, clamped between 2.5
        // s and 1 hour. An unreadable request gives 60 s. Example: a retry_at 10 s ahead gives
        // 10000 ms, and one already passed gives 2500 ms.
        long nextMs = 15_000L;
        if (hasPendingPairing()) {
            SealedStore store = prefs;
            try {
                String pending = store.getSecret("pending_pairing", "");
                JSONObject pairing = pending.isEmpty() ? null : new JSONObject(pending);
                if (pairing != null) {
                    nextMs = pairing.optBoolean("auto_paused") ? 60_000L : Math.min(3_600_000L, Math.max(2_500L, pairing.optLong("retry_at") - System.currentTimeMillis()));
                }
            } catch (Exception ignored) {
                nextMs = 60_000L;
            }
        }
        mainHandler.postDelayed(importListener, nextMs);
        subscriptionCheck: {
            if (prefs != null) {
                PrivateQueueService.listeners.add(cancelListener);
                // The poll tick is started only if it is not already active.
                if (!dispatcher.active) {
                    dispatcher.active = true;
                    ActivityCallbacks callbacks = (ActivityCallbacks) dispatcher.callbacks;
                    PollTick tick = (PollTick) dispatcher.tick;
                    callbacks.activity.mainHandler.postDelayed(tick, 0L);
                }
                QueueForegroundService.submitFromActivity(this);
                if (isPaired()) {
                    PurchaseManager helper = getPrinterHelper();
                    // A billing connection that became ready while paused is resumed, and the
                    // periodic check is skipped for this resume.
                    if (helper.connecting && !helper.closed) {
                        BillingClient client = helper.billingClient;
                        if (client.isReady()) {
                            helper.connecting = false;
                            helper.resumeConnection(true, false);
                            break subscriptionCheck;
                        }
                    }
                    long elapsed = SystemClock.elapsedRealtime();
                    long lastCheck = helper.lastCheckTime;
                    // Otherwise the subscription is verified at most every 30 s of elapsed
                    // realtime, and always on the first resume.
                    if (elapsed - lastCheck >= 30000L || lastCheck == 0L) {
                        helper.lastCheckTime = elapsed;
                        helper.verifySubscription(false, false);
                    }
                }
            }
        }
        if (dialogHolder != null) {
            dialogHolder.scheduleTimeout();
        }
        if (prefs != null) ResumeChecks.check(this, null, false);
        // Removed before posting, so exactly one notificationTask is queued.
        mainHandler.removeCallbacks(notificationTask);
        mainHandler.post(notificationTask);
        mainHandler.postDelayed(fileCache, 1800L);
        // The first-start scan is posted after everything else is set up.
        if (firstDiscoveryPending) {
            mainHandler.removeCallbacks(scanRunnable);
            mainHandler.post(scanRunnable);
        }
        if (billingHelper != null) {
            billingHelper.setDiagramActive(true);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate and parseLaunchState.
        outState.putBoolean("measurement_prompt_presented",
                consentState != null && consentState.shown);
        outState.putBoolean("measurement_prompt_open",
                cameraDialog != null && cameraDialog.isShowing());
        outState.putBoolean("first_discovery_pending", firstDiscoveryPending);
        outState.putString("screen", currentScreen);
        outState.putString("help_return", currentTab);
        outState.putBoolean("activity_summary_expanded", activitySummaryExpanded);
        // The journey counts as started once restored as started, even when demoView is null
        // or its journey flag is still false.
        outState.putBoolean("print_journey_started", finishing || (demoView != null && demoView.playback.requested));
        outState.putBoolean("camera_permission_pending", cameraPermissionPending);
        outState.putString("private_import_id", privateImportId);
        outState.putString("private_import_scope", pendingHost);
        outState.putString("reprint_source_id", activeFilter);
        outState.putString("reprint_source_scope", reprintSourceScope);
        outState.putBoolean("scanner_opening", qrScanStarting);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus while resumed submits the queue to the foreground service again.
        if (hasFocus && resumed && prefs != null) {
            QueueForegroundService.submitFromActivity(this);
        }
    }

    public final LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Builds the home screen: the destination card with its status, the add-printer and print
     * buttons, an optional welcome test card, notices, the queue count, the compact plan card and
     * a help row.
     */
    public final void renderFallback() {
        contentLayout.addView(label(L10n.translate("Printeaz\u0103 simplu"), 24, -15454656, true));
        addSpace(contentLayout, 8);
        JSONObject printer = JobStore.lastPrinter(prefs, loadDeviceState());
        // The stored printer snapshot is trusted for 90 seconds after it was observed.
        boolean snapshotFresh;
        try {
            long observedAt = new JSONObject(prefs.getString("private_printer_snapshot_v1", "{}")).optLong("observed_at");
            long snapshotAge = System.currentTimeMillis() - observedAt;
            // A negative age, that is a timestamp ahead of the clock, counts as stale, as does a
            // missing or unreadable snapshot.
            snapshotFresh = observedAt > 0L && snapshotAge >= 0L && snapshotAge <= 90000L;
        } catch (Exception e) {
            snapshotFresh = false;
        }
        long syncAge = System.currentTimeMillis() - lastSyncMillis;
        Boolean deviceOnline = null;
        // Device online state is used only when the printer snapshot and the device list are both
        // recent, the list belongs to the current scope, and a printer is chosen. When several
        // devices match, the last one wins.
        if (snapshotFresh && lastSyncMillis > 0L && syncAge >= 0L && syncAge <= 90000L
                && lastSignature.equals(safeScope()) && printer != null && documentList2 != null) {
            for (int index = 0; index < documentList2.length(); index++) {
                JSONObject device = documentList2.optJSONObject(index);
                if (device != null && printer.optString("device_id").equals(device.optString("id"))) {
                    deviceOnline = device.optBoolean("online");
                }
            }
        }
        boolean hasPrinter = printer != null;
        boolean printerOnline = printer != null && printer.optBoolean("online");
        ConnectionStatus status;
        // Status order: no printer, unknown device state, device offline, printer offline as a
        // warning, then ready. Example: a fresh snapshot with both online gives ready, and a
        // snapshot older than 90 s gives the check-connection status.
        if (!hasPrinter) {
            status = new ConnectionStatus(L10n.translate("Conecteaz\u0103 un calculator"),
                    L10n.translate("Scaneaz\u0103 QR-ul din aplica\u021bia Windows."), false, false);
        } else if (deviceOnline == null) {
            status = new ConnectionStatus(L10n.translate("Conexiune de verificat"),
                    L10n.translate("Ultima destina\u021bie este p\u0103strat\u0103. Actualizeaz\u0103 conexiunea."), false,
                    false);
        } else if (!deviceOnline) {
            status = new ConnectionStatus(L10n.translate("Calculator indisponibil"),
                    L10n.translate("Porne\u0219te calculatorul \u0219i aplica\u021bia Windows asociat\u0103. Documentele r\u0103m\u00e2n \u00een coad\u0103."),
                    false, false);
        } else if (!printerOnline) {
            status = new ConnectionStatus(L10n.translate("Calculator conectat"),
                    L10n.translate("Windows nu confirm\u0103 momentan disponibilitatea imprimantei. Documentele r\u0103m\u00e2n \u00een coad\u0103."),
                    false, true);
        } else {
            status = new ConnectionStatus(L10n.translate("Calculator conectat"),
                    L10n.translate("Gata s\u0103 preia documentele tale."), true, false);
        }
        boolean ready = status.ready;
        JSONObject localRoute = printer == null ? null : printer.optJSONObject("local_route");
        boolean localReachable = isLocalReachable(printer);
        boolean localNetworkPrinter = printer != null && "local_network".equals(printer.optString("device_id"));
        String statusTitle;
        // A reachable local route, or a local-network printer that is not reachable, overrides the
        // computer-based title.
        if (localReachable) {
            statusTitle = L10n.translate("Imprimant\u0103 disponibil\u0103 \u00een re\u021beaua local\u0103");
        } else if (localNetworkPrinter) {
            statusTitle = L10n.translate("Imprimant\u0103 local\u0103 indisponibil\u0103");
        } else {
            statusTitle = (String) status.title;
        }
        LinearLayout card = card();
        LinearLayout selector = row();
        selector.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14.0F), dp(14.0F), dp(14.0F), dp(10.0F));
        selector.addView(new PrinterIconView(this), new LinearLayout.LayoutParams(dp(56.0F), dp(56.0F)));
        LinearLayout details = column();
        details.setPadding(dp(12.0F), 0, dp(6.0F), 0);
        TextView nameView = label(printer == null ? L10n.translate("Alege imprimanta") : printer.optString("name"), 18,
                -15454656, true);
        nameView.setMaxLines(2);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        nameView.setEllipsize(end);
        details.addView(nameView);
        addSpace(details, 3);
        if (printer != null) {
            details.addView(new RouteChipView(this, PrinterUtils.getPrinterSource(printer)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addSpace(details, 4);
            String routeText;
            // Route text: source 3 shows Wi-Fi + PC, a computer printer shows its computer name,
            // and a local-network printer shows the local network label.
            if (PrinterUtils.getPrinterSource(printer) == 3) {
                routeText = L10n.translate("Wi-Fi + PC");
            } else if (!localNetworkPrinter) {
                routeText = printer.optString("device_name");
            } else {
                routeText = L10n.translate("Re\u021bea local\u0103");
            }
            TextView deviceView = label(routeText, 12, -10193781, false);
            deviceView.setMaxLines(1);
            deviceView.setEllipsize(end);
            details.addView(deviceView);
        } else {
            details.addView(label(L10n.translate("Po\u021bi p\u0103stra PDF-uri \u0219i \u00eenainte de conectare."), 12,
                    -10193781, false));
        }
        selector.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        View chevron = label("\u203a", 26, -16746622, false);
        chevron.setImportantForAccessibility(2);
        selector.addView(chevron);
        selector.setTag("printer-destination");
        selector.setMinimumHeight(dp(64.0F));
        selector.setPadding(0, dp(4.0F), 0, dp(4.0F));
        selector.setBackground(new RippleDrawable(ColorStateList.valueOf(570455938), rounded(-1, 12), rounded(-1, 12)));
        selector.setFocusable(true);
        selector.setTag("home-printer-selector");
        selector.setContentDescription(printer == null ? L10n.translate("Alege imprimanta")
                : L10n.translate("Schimb\u0103 imprimanta. ") + printer.optString("name") + ". "
                + L10n.translate(Strings.routeLabel(PrinterUtils.getPrinterSource(printer)))
                + ". " + printer.optString("device_name"));
        selector.setOnClickListener(new MainMenuClickListener(this, 17));
        card.addView(selector);
        addSpace(card, 6);
        LinearLayout statusRow = row();
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        String statusLine;
        if (localReachable) {
            statusLine = L10n.translate("\u00cen aceea\u0219i re\u021bea");
        } else {
            statusLine = statusTitle;
        }
        // The text color is fixed when the printer is locally reachable or ready; otherwise it
        // depends on whether the status is a warning.
        TextView connectionView = label(statusLine, 12,
                !localReachable && !ready ? status.warning ? -7710192 : -10193781 : -15172763, true);
        connectionView.setMinLines(2);
        connectionView.setMaxLines(2);
        connectionView.setGravity(Gravity.CENTER_VERTICAL);
        connectionView.setEllipsize(end);
        setIcon(connectionView, localRoute == null ? "computer" : "wifi", !localReachable && !ready ? -16746622 : -15172763, 18);
        statusRow.addView(connectionView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        statusRow.addView(iconButton(L10n.translate("Actualizeaz\u0103 starea"), "refresh", new MainMenuClickListener(this, 18)),
                new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        card.addView(statusRow);
        String localDirectText = "Trimitere direct\u0103 c\u0103tre imprimant\u0103, \u00een aceea\u0219i re\u021bea local\u0103.";
        String statusDetail;
        if (localReachable) {
            statusDetail = L10n.translate("Trimitere direct\u0103 c\u0103tre imprimant\u0103, \u00een aceea\u0219i re\u021bea local\u0103.");
        } else if (localNetworkPrinter) {
            statusDetail = L10n.translate("Porne\u0219te imprimanta \u0219i conecteaz\u0103 telefonul la aceea\u0219i re\u021bea. Documentele r\u0103m\u00e2n \u00een coad\u0103.");
        } else if (ready) {
            statusDetail = L10n.translate("Totul este preg\u0103tit pentru printare.");
        } else {
            statusDetail = (String) status.detail;
        }
        connectionView.setTag("connection-detail");
        connectionView.setContentDescription(statusLine + ". " + statusDetail);
        connectionView.setOnClickListener(new PrinterActionListener(this, statusTitle, statusDetail, 3));
        JSONObject routeInfo = localRoute == null ? null : localRoute.optJSONObject("info");
        View helpButton = iconButton(L10n.translate("Cere ajutor la conectare"), "help", new JobActionClickListener(this, routeInfo, 6));
        helpButton.setTag("printer-connection-report");
        // INVISIBLE keeps the button's space. It is visible only for a chosen printer that is
        // neither locally reachable nor ready.
        helpButton.setVisibility(printer != null && !localReachable && !ready ? View.VISIBLE : View.INVISIBLE);
        statusRow.addView(helpButton, new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        contentLayout.addView(card);
        addSpace(contentLayout, 8);
        Button addPrinterButton = button(L10n.translate("Adaug\u0103 imprimant\u0103"), false, new MainMenuClickListener(this, 19));
        setIcon(addPrinterButton, "printer_add", -16746622, 24);
        addPrinterButton.setTag("home-add-printer");
        contentLayout.addView(addPrinterButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addSpace(contentLayout, 8);
        TextView printButton = button(L10n.translate("Printeaz\u0103 un document"), true, new MainMenuClickListener(this, 20));
        setIcon(printButton, "pdf", -1, 22);
        printButton.setMinHeight(dp(56.0F));
        contentLayout.addView(printButton);
        addSpace(contentLayout, 4);
        LinearLayout formatRow = row();
        formatRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView formatView = label(L10n.translate("PDF sau imagine"), 11, -10193781, false);
        formatView.setGravity(Gravity.CENTER);
        formatView.setContentDescription(L10n.translate("PDF sau imagine \u00b7 maximum 20 MiB / 200 de pagini"));
        formatRow.addView(formatView, new LinearLayout.LayoutParams(0, dp(44.0F), 1.0F));
        // More options appear only for printers that canPrintLocally accepts.
        if (hasMoreOptions(printer)) {
            formatRow.addView(iconButton(L10n.translate("Mai multe op\u021biuni"), "more", new JobActionClickListener(this, printer, 7)),
                    new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        }
        contentLayout.addView(formatRow);
        addSpace(contentLayout, 2);
        JSONObject welcome = PairingValidator.loadWelcomeOffer(prefs);
        JobHistory history = defaultState;
        // The welcome card shows while an offer exists and this scope's history has no operation
        // matching it.
        if (welcome != null && !PairingValidator.matchesPendingOperation(welcome, history.jobsFor(safeScope()))) {
            LinearLayout welcomeCard = card();
            welcomeCard.setBackground(rounded(-1575182, 18));
            TextView welcomeTitle = label(L10n.translate("E\u0219ti conectat. Hai s\u0103 s\u0103rb\u0103torim!"), 18, -15454656, true);
            setIcon(welcomeTitle, "printer", -16746622, 25);
            welcomeCard.addView(welcomeTitle);
            addSpace(welcomeCard, 8);
            boolean localWelcome = "local".equals(welcome.optString("route"));
            welcomeCard.setTag("welcome-test-offer");
            welcomeCard.addView(label(L10n.translate(!localWelcome
                    ? "De acum, printarea va fi mult mai u\u0219oar\u0103. Am preg\u0103tit o pagin\u0103 de bun venit pentru noul t\u0103u calculator."
                    : localDirectText), 14, -10193781, false));
            addSpace(welcomeCard, 12);
            // The test page can be sent directly only when the offer's device matches the chosen
            // printer; otherwise the button leads to choosing one.
            boolean canPrintTest = PairingValidator.matchesDevice(welcome, printer);
            Button testButton = button(canPrintTest ? L10n.translate("Printeaz\u0103 pagina de test \u00b7 1 pagin\u0103")
                    : L10n.translate("Alege imprimanta pentru test"), true, new WelcomeClickListener(this, canPrintTest, welcome));
            setIcon(testButton, "pdf", -1, 20);
            welcomeCard.addView(testButton);
            welcomeCard.addView(label(canPrintTest
                    ? new StringBuilder().append(L10n.translate("C\u0103tre ")).append(printer.optString("name"))
                    .append(localWelcome ? ""
                    : L10n.translate(" \u00b7 documentul a\u0219teapt\u0103 pe telefon dac\u0103 PC-ul este oprit.")).toString()
                    : localWelcome ? L10n.translate("Alege imprimanta pentru test")
                    : L10n.translate("Selecteaz\u0103 imprimanta calculatorului pe care tocmai l-ai conectat."), 12, -10193781,
                    false));
            addSpace(welcomeCard, 6);
            welcomeCard.addView(label(L10n.translate("Pagina de test este gratuit\u0103 \u0219i nu consum\u0103 paginile lunare."), 11,
                    -10193781, false));
            welcomeCard.addView(label(L10n.translate("Op\u021bional. Pagina se trimite numai dac\u0103 ape\u0219i butonul."), 11,
                    -10193781, false));
            welcomeCard.addView(button(L10n.translate("Nu acum"), false, new JobActionClickListener(this, welcome, 1)));
            contentLayout.addView(welcomeCard);
            addSpace(contentLayout, 14);
        }
        addHomeNotices();
        JSONArray jobs = history.jobsFor(safeScope());
        int queuedCount = 0;
        // Counts the jobs for this scope that are not in a final state.
        for (int index = 0; index < jobs.length(); index++) {
            JSONObject job = jobs.optJSONObject(index);
            if (job != null && !JobStore.isFinalState(job.optString("state"))) {
                queuedCount++;
            }
        }
        if (queuedCount > 0) {
            TextView queueView = label(new StringBuilder()
                    .append(L10n.plural(queuedCount == 1 ? " document \u00een coad\u0103" : " documente \u00een coad\u0103",
                    2131427329, queuedCount)).append(" \u00b7 ").append(L10n.translate("Activitate")).toString(), 12,
                    -10193781, false);
            setIcon(queueView, "history", -16746622, 18);
            contentLayout.addView(queueView);
            addSpace(contentLayout, 6);
        }
        addActivitySummary(false);
        contentLayout.addView(menuRow(L10n.translate("Cum func\u021bioneaz\u0103"),
                L10n.translate("Vezi cum ajunge documentul la imprimant\u0103"), "help", new MainMenuClickListener(this, 21)));
        addSpace(contentLayout, 12);
        contentLayout.addView(label(L10n.translate("Info: evit\u0103 documentele confiden\u021biale. Transferul folose\u0219te temporar serverul QRI."),
                11, -10193781, false));
        addSpace(contentLayout, 12);
    }

    /**
     * Completes onboarding with printerId. The printer must exist by id or alias in the current
     * list, or an IOException is thrown. It is then remembered and stored, the onboarding flag is
     * removed, and the screen returns to send with a ready message, followed by a sync.
     */
    public final void onPrinterPaired(String printerId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject printer = LocalPrinterCatalog.findPrinterByIdOrAlias(printerId, LocalPrinterCatalog.listPrinters(prefs, true));
        if (printer == null) throw new IOException();
        JobStore.rememberLastPrinter(prefs, prefs.getSessionInfo(), printer);
        accountId = printerId;
        prefs.put2("printer_id", printerId);
        prefs.put2("onboarding_pending_v2", null);
        Base64Url.get(this).update(prefs.getSessionInfo());
        currentScreen = "send";
        statusMessage = L10n.translate("Imprimanta este pregătită. Alege primul document.");
        cancelled = false;
        renderScreen();
        syncQueue(false);
    }

    public final void renderActivity() {
        addHeaderRow(L10n.translate("Activitate"), null, "refresh", new MainMenuClickListener(this, 10));
        this.contentLayout.addView(this.makeTextView(L10n.translate("Documentele tale și starea trimiterii."), 13, -10193781, false));
        this.addSpacer(this.contentLayout, 10);
        // When activitySummaryExpanded is true the chart card below is rendered and this row's subtitle offers
        // to hide it; otherwise it offers to show daily activity.
        View summaryRow = this.createIconRow(L10n.translate("Rezumat pe 7 zile"), L10n.translate(this.activitySummaryExpanded ? "Ascunde graficul" : "Vezi activitatea zilnică"), "history", new MainMenuClickListener(this, 11));
        summaryRow.setTag("activity-summary");
        this.contentLayout.addView(summaryRow);
        this.addSpacer(this.contentLayout, 12);
        if(this.activitySummaryExpanded) {
            EntitlementInfo planSnapshot = OwnerUtils.loadPlanSnapshot(this.prefs);
            TimedSequence weeklyStats = this.buildWeeklyStats(planSnapshot);
            int total = weeklyStats.total;
            // The chart shows real numbers only when a plan snapshot exists and the history for
            // this scope is ready.
            boolean histReady = (planSnapshot == null || !defaultState.isReady(this.safeScope())) ? false : true;
            LinearLayout card = this.createCardLayout();
            LinearLayout row = this.createRowLayout();
            // Lines up the title and badge on one axis.
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 lets the title take the space left beside the badge.
            row.addView(this.makeTextView(L10n.translate("Activitatea ta"), 17, -15454656, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(this.makeBadgeView(L10n.translate("7 ZILE"), -16746622, -1443848));
            card.addView(row);
            this.addSpacer(card, 5);
            card.addView(this.makeTextView(histReady ? (L10n.translate("Documente") + ": " + total) : L10n.translate("Istoricul local se încarcă…"), 13, -10193781, false));
            DailyBarsView chart = new DailyBarsView(this, ((int[]) weeklyStats.weights.clone()), ((String[]) weeklyStats.labels.clone()), histReady ? describeActivity(weeklyStats) : L10n.translate("Istoricul local se încarcă; activitatea nu este încă disponibilă."));
            card.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(145f)));
            card.addView(this.makeTextView(L10n.translate(!histReady ? "Datele încă nu sunt disponibile." : total == 0 ? "Nicio predare confirmată în aceste 7 zile." : "Istoric local disponibil · ultimele 7 zile"), 11, -10193781, false));
            this.addSpacer(card, 5);
            card.addView(this.makeTextView(L10n.translate("Trimiterea nu confirmă imprimarea pe hârtie."), 10, -10193781, false));
            this.contentLayout.addView(card);
            this.addSpacer(this.contentLayout, 18);
        }
        JSONArray history = this.defaultState.loadHistory(this.safeScope());
        if(history != null) {
            if(history.length() == 0) {
                LinearLayout card = this.createCardLayout();
                TextView heading = this.makeTextView(L10n.translate(!this.defaultState.isReady(safeScope()) ? "Verificăm istoricul local" : "Prima trimitere începe aici"), 18, -15454656, true);
                this.setIconDrawable(heading, "pdf", -16746622, 28);
                card.addView(heading);
                this.addSpacer(card, 10);
                card.addView(this.makeTextView(L10n.translate("Alege Printează din bara de jos sau folosește Distribuie din aplicația în care lucrezi."), 13, -10193781, false));
                this.contentLayout.addView(card);
            }
            else {
                // Newest entries are shown first
                for(int index = history.length() - 1; index >= 0; --index) {
                    try {
                        JSONObject entry = history.getJSONObject(index);
                        LinearLayout card = this.createCardLayout();
                        LinearLayout row = this.createRowLayout();
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        card.setPadding(this.dpToPx(12f), this.dpToPx(11f), this.dpToPx(12f), this.dpToPx(11f));
                        ImageView pdfIcon = new ImageView(this);
                        pdfIcon.setImageDrawable(new IconDrawable("pdf", -16746622, this.dpToPx(25f)));
                        pdfIcon.setPadding(this.dpToPx(8f), this.dpToPx(8f), this.dpToPx(8f), this.dpToPx(8f));
                        pdfIcon.setBackground(this.createRoundedBackground(-1378312, 12));
                        row.addView(pdfIcon, new LinearLayout.LayoutParams(this.dpToPx(43f), this.dpToPx(43f)));
                        LinearLayout label = this.createColumnLayout();
                        label.setPadding(this.dpToPx(12f), 0, this.dpToPx(8f), 0);
                        TextView nameView = this.makeTextView(entry.optString("name", L10n.translate("Document PDF")), 14, -15454656, true);
                        nameView.setMaxLines(1);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        label.addView(nameView);
                        this.addSpacer(label, 5);
                        String target = this.describeTarget(entry);
                        String status = OwnerUtils.shortStatus(entry);
                        StringBuilder pagesLabel = new StringBuilder();
                        if(!status.isEmpty()) {
                            pagesLabel.append(status);
                        }
                        else {
                            int pages = entry.optInt("pages");
                            // Page count text comes from a plurals resource
                            pagesLabel.append(L10n.getPlural(pages == 1 ? " pagină" : " pagini", 2131427328, pages));
                        }
                        TextView targetView = this.makeTextView((pagesLabel.append(" · ").append(target).toString()), 11, -10193781, false);
                        targetView.setMaxLines(1);
                        targetView.setEllipsize(TextUtils.TruncateAt.END);
                        label.addView(targetView);
                        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        String status2 = describeJobStatus(entry);
                        // Badge colors are picked by comparing the returned label with the
                        // translated labels, in this order: delivered, failed, cancelled or
                        // stopped, warning or limit, then the default.
                        int delivered = L10n.translate("Predat").equals(status2) ? 1 : 0;
                        int warning = L10n.translate("Atenție").equals(status2) || L10n.translate("Limită").equals(status2) ? 1 : 0;
                        int failed = L10n.translate("Eșuat").equals(status2) ? 1 : 0;
                        int queued = L10n.translate("Anulat").equals(status2) || L10n.translate("Oprit pe telefon").equals(status2) ? 1 : 0;
                        TextView statusBadge = this.makeBadgeView(status2, delivered != 0 ? -15172763 : failed != 0 ? ACCENT_RED : queued != 0 ? -10193781 : warning != 0 ? -6594542 : -16746622, delivered != 0 ? -1575185 : failed != 0 ? -201750 : queued != 0 ? -986123 : warning != 0 ? -3365 : -1378824);
                        statusBadge.setMaxWidth(this.dpToPx(92f));
                        row.addView(statusBadge);
                        card.addView(row);
                        card.setContentDescription(entry.optString("name", L10n.translate("Document PDF")) + ", " + targetView.getText() + ", " + status2 + ". " + OwnerUtils.describeStatus(entry) + L10n.translate(" Atinge pentru detalii și acțiuni."));
                        card.setFocusable(true);
                        card.setOnClickListener(new JobActionClickListener(this, entry, 3));
                        this.contentLayout.addView(card);
                        this.addSpacer(this.contentLayout, 8);
                    }
                    catch(Exception ignoredException) {
                        // A broken entry becomes a placeholder line, and the loop goes on with the
                        // next entry.
                        this.addSectionText(L10n.translate("O intrare nu poate fi afișată; rămâne păstrată local."));
                    }
                }
            }
        }
        else {
            // A missing history shows the same empty card as an empty one.
            LinearLayout card = this.createCardLayout();
            TextView heading = this.makeTextView(L10n.translate(!this.defaultState.isReady(this.safeScope()) ? "Verificăm istoricul local" : "Prima trimitere începe aici"), 18, -15454656, true);
            this.setIconDrawable(heading, "pdf", -16746622, 28);
            card.addView(heading);
            this.addSpacer(card, 10);
            card.addView(this.makeTextView(L10n.translate("Alege Printează din bara de jos sau folosește Distribuie din aplicația în care lucrezi."), 13, -10193781, false));
            this.contentLayout.addView(card);
        }
        this.addSpacer(this.contentLayout, 14);
        this.contentLayout.addView(this.makeTextView(L10n.translate("Istoric local disponibil. Atinge un document pentru detalii."), 11, -10193781, false));
        this.addSpacer(this.contentLayout, 10);
        this.contentLayout.addView(this.makeTextView(L10n.translate("Info: evită documentele confidențiale. Transferul folosește temporar serverul QRI."), 11, -10193781, false));
    }

    /**
     * Asks for consent before sending a printer diagnostic. Only responses with a diagnostic
     * object open the dialog. The message lists what will be sent, plus the document formats when
     * present.
     */
    public final void showDiagnosticDialog(final JSONObject response) {
        if(response == null || this.busy) {
            return;
        }
        JSONObject diagnostic = response.optJSONObject("diagnostic");
        if(diagnostic == null) {
            return;
        }
        String message = L10n.translate("Trimiți către GOIC SRL pe qri.ro versiunea aplicației și Android, modelul imprimantei, protocolul și codurile tehnice ale erorii. Nu trimitem documente, numele lor, adrese IP, parole sau logul integral al telefonului. Raportul este șters când marcăm cazul rezolvat, sau după cel mult 30 de zile.") + "\n\n" + diagnostic.optString("vendor") + " " + diagnostic.optString("model") + " · " + diagnostic.optString("route") + "\n" + diagnostic.optString("failure") + " · Android API " + diagnostic.optInt("os_api") + " · " + diagnostic.optString("app_version");
        JSONArray formats = diagnostic.optJSONArray("document_formats");
        if(formats != null) {
            message = message + "\n" + L10n.translate("Formate acceptate") + ": " + formats;
        }
        new AlertDialog.Builder(this).setTitle(L10n.translate("Ajutor la conectarea imprimantei")).setMessage(message).setNegativeButton(L10n.translate("Nu acum"), null).setPositiveButton(L10n.translate("Sunt de acord. Trimite"), new MainMenuListener(this, response, 1)).show();
    }

    /**
     * Draws the plan card. focusPurchase true gives the full plan screen; false gives the compact
     * home card, which is clickable and shows a 7-day bar chart.
     */
    public final void renderPlanSection(boolean focusPurchase) {
        EntitlementInfo e = OwnerUtils.loadPlanSnapshot(prefs);

        LinearLayout root = createCardLayout();
        if (!focusPurchase) {
            root.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        }
        LinearLayout top = createRowLayout();
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Titles: the compact card says activity for premium and this month otherwise. The full
        // card says Premium or Free plan, or shows a generic title when there is no snapshot.
        String title = !focusPurchase
                ? e != null && e.isPremium()
                    ? L10n.translate("Activitatea ta")
                    : L10n.translate("Luna aceasta")
                : e != null
                    ? e.isPremium() ? "Premium" : L10n.translate("Plan Free")
                    : L10n.translate("Planul tău");
        TextView txt = makeTextView(title, 17, 0xFF142E40, true);
        top.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView premiumBadge = makeTextView(e != null && e.isPremium() ? "PREMIUM" : L10n.translate(focusPurchase ? "PAGINI" : "Plan Free"), 10, 0xFF007782, true);
        premiumBadge.setPadding(dpToPx(9), dpToPx(5), dpToPx(9), dpToPx(5));
        premiumBadge.setBackground(createRoundedBackground(0xFFF2F7FA, 20));
        if (!focusPurchase) {
            premiumBadge.append(" ›");
            premiumBadge.setMinHeight(dpToPx(48));
            premiumBadge.setGravity(Gravity.CENTER);
            premiumBadge.setTag("subscription-link");
            premiumBadge.setFocusable(true);
            premiumBadge.setContentDescription(L10n.translate("Planul meu"));
            premiumBadge.setOnClickListener(new MainMenuClickListener(this, 22));
        }
        top.addView(premiumBadge);
        root.addView(top);

        addSpacer(root, focusPurchase ? 12 : 8);
        if (e == null) {
            root.addView(makeTextView(L10n.translate("Utilizarea nu poate fi verificată încă."), 14, 0xFF64748B, false));
        } else {
            QuotaStatus limit = PrinterUtils.evaluateQuota(e, System.currentTimeMillis());
            boolean limitKnown = limit.known;
            TimedSequence stats = buildWeeklyStats(e);
            int unknown = stats.span;
            int month = stats.offset;
            boolean historyLoaded = defaultState.isLoaded(getAccountKey());
            LinearLayout usageRow = createRowLayout();
            usageRow.setGravity(Gravity.CENTER_VERTICAL);
            // The big number is the document count for premium once history has loaded, or the
            // remaining pages for free when the limit is known; otherwise it is a dash.
            String value = "—";
            if (e.isPremium()) {
                if (historyLoaded) {
                    value = String.valueOf(stats.total);
                }
            } else if (limitKnown) {
                value = String.valueOf(limit.remaining);
            }
            String label;
            if (e.isPremium()) {
                label = L10n.translate("Documente");
            } else if (limitKnown) {
                label = L10n.translate("din ") + L10n.getPlural(limit.monthlyLimit == 1 ? " pagină" : " pagini", 2131427328, limit.monthlyLimit);
            } else {
                label = L10n.translate("Neverificat");
            }
            float ratio;
            if (e.isPremium()) {
                // The premium ring fraction is month over total, or 0 when nothing is loaded; free
                // plans use the limit's fraction.
                ratio = historyLoaded && stats.total > 0 ? month / (float) stats.total : 0f;
            } else {
                ratio = limit.fraction;
            }
            // The fingerprint changes with the account, plan and month, and with whether the data
            // is known.
            String fingerprint = getAccountKey() + "|" + e.plan + "|" + e.month + "|"
                    + (e.isPremium() ? historyLoaded : limitKnown);
            // The ring starts from the value last shown for the same snapshot.
            RingProgressState ring = this.ringState;
            float startRatio;
            // Example: with the same fingerprint, a previous 0.4 and a new 0.6, the ring starts at
            // 0.4. A new fingerprint starts at 0.6. A non-finite ratio clears the key and starts
            // at 0.
            if (!Float.isFinite(ratio)) {
                ring.key = null;
                startRatio = 0f;
            } else {
                float clamped = Math.max(0f, Math.min(1f, ratio));
                if (fingerprint != null && !fingerprint.isEmpty()) {
                    startRatio = fingerprint.equals(ring.key) ? ring.fraction : clamped;
                    ring.key = fingerprint;
                    ring.fraction = clamped;
                } else {
                    ring.key = null;
                    startRatio = clamped;
                }
            }
            String description;
            if (e.isPremium()) {
                description = !historyLoaded
                        ? L10n.translate("Istoricul local se încarcă; numărul documentelor nu este încă disponibil.")
                        : L10n.translate("Activitate") + ": " + month + L10n.translate(" PDF, ") + unknown + L10n.translate(" necunoscute");
            } else {
                description = limitKnown
                        ? L10n.translate("Pagini rămase") + ": " + limit.remaining + " / " + limit.monthlyLimit
                        : L10n.translate("Utilizare neverificată pentru luna curentă");
            }
            UsageRingView usageRing = new UsageRingView(this, startRatio, ratio, value, label, description);
            long now = System.currentTimeMillis();
            Pattern pattern = CodePatterns.pattern;
            QuotaStatus current;
            // When free pages are known and down to zero, the ring crossfades with a round upgrade
            // button.
            boolean exhaustedUpgradeButton = !e.isPremium()
                    && (current = PrinterUtils.evaluateQuota(e, now)).known && current.remaining == 0;
            View primaryUsage;
            if (exhaustedUpgradeButton) {
                Button upgrade = createStyledButton(L10n.translate("Fă upgrade\nacum"), true, new MainMenuClickListener(this, 23));
                upgrade.setTextSize(14);
                upgrade.setMinHeight(0);
                upgrade.setMinimumHeight(0);
                upgrade.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xFF007782);
                upgrade.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), circle, null));
                upgrade.setContentDescription(L10n.translate("Fă upgrade acum. Paginile Free pentru luna curentă sunt epuizate. Deschide informațiile Premium."));
                primaryUsage = new CrossfadeLayout(this, usageRing, upgrade, startRatio > 0f);
            } else {
                primaryUsage = usageRing;
            }
            usageRow.addView(primaryUsage, new LinearLayout.LayoutParams(dpToPx(focusPurchase ? 130 : 112), dpToPx(focusPurchase ? 130 : 112)));

            LinearLayout summary = createColumnLayout();
            summary.setPadding(dpToPx(14), 0, 0, 0);
            summary.addView(makeTextView(e.isPremium() ? L10n.translate("Documente") : L10n.translate(exhaustedUpgradeButton ? "Continuă cu Premium" : "Pagini gratuite rămase"), focusPurchase ? 17 : 14, 0xFF142E40, true));
            addSpacer(summary, 6);
            if (focusPurchase) {
                summary.addView(makeTextView(L10n.translate(e.isPremium()
                        ? "Fără limită lunară"
                        : exhaustedUpgradeButton
                            ? "Ai folosit sau rezervat paginile Free ale lunii."
                            : limitKnown ? "Disponibile luna aceasta" : "Actualizează pentru luna curentă"), 12, 0xFF64748B, false));
            }
            if (e.isPremium()) {
                addSpacer(summary, focusPurchase ? 8 : 2);
                summary.addView(makeTextView(historyLoaded ? L10n.translate("PDF  ·  ") + month : L10n.translate("Istoricul se încarcă…"), 12, 0xFF007782, true));
                if (historyLoaded && unknown > 0) {
                    summary.addView(makeTextView(L10n.translate("Necunoscut  ·  ") + unknown, 12, 0xFF64748B, false));
                }
            }
            if (!focusPurchase) {
                // The compact chart relabels the days with two-letter weekday names in the
                // configuration's locale, today last.
                int[] values = stats.weights.clone();
                String[] labels = new String[7];
                java.time.LocalDate first = java.time.LocalDate.now().minusDays(6);
                java.util.Locale locale = getResources().getConfiguration().getLocales().get(0);
                for (int i = 0; i < labels.length; i++) {
                    String day = first.plusDays(i).getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, locale);
                    labels[i] = day.substring(0, Math.min(2, day.length()));
                }
                String activityDescription = historyLoaded ? describeActivity(stats) : L10n.translate("Istoricul local se încarcă; activitatea nu este încă disponibilă.");
                DailyBarsView bars = new DailyBarsView(this, values, labels, activityDescription);
                summary.addView(bars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(76)));
                summary.addView(makeTextView((historyLoaded ? L10n.translate("Activitate") + " · " + L10n.translate("7 ZILE") : L10n.translate("Istoricul se încarcă…")), 10, 0xFF64748B, false));
            }
            usageRow.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(usageRow);

            addSpacer(root, 10);
            if (focusPurchase && e.isPremium()) root.addView(makeTextView(L10n.translate("Istoric local · 7 zile. Inclusiv PDF generat de Android; format original necunoscut."), 11, 0xFF64748B, false));
            if (focusPurchase || !e.isPremium() && !limitKnown) root.addView(makeTextView(e.isPremium()
                    ? ("admin_grant".equals(e.source) ? L10n.translate("Premium oferit de administrator") : L10n.translate("Plan Premium activ"))
                    : !limitKnown
                        ? L10n.translate("Datele salvate nu confirmă utilizarea lunii curente.")
                        : L10n.translate("Pagini utilizate") + ": " + e.usedPages + " · " + L10n.translate("Rezervate") + ": " + e.reservedPages, 12, 0xFF64748B, false));
            ZoneId zone = ZoneId.systemDefault();
            Context context = L10n.appContext;
            Locale dateLocale;
            if (context == null) {
                dateLocale = Locale.getDefault();
            } else {
                dateLocale = Locale.forLanguageTag(L10n.languageTag(context));
            }
            // Renewal line: free plans show the reset date in the plan's time zone. The play
            // source with an expiry and a renewal flag shows the next renewal or the valid-until
            // date, the play source without them shows a generic line, and other sources show
            // none.
            String renewal;
            if (!e.isPremium()) {
                renewal = L10n.translate("Paginile gratuite se reînnoiesc: ");
                renewal += DateTimeFormatter.ofPattern(
                        "d MMM yyyy", dateLocale)
                        .withZone(ZoneId.of(e.timezone)).format(Instant.parse(e.resetAt));
            } else if ("play".equals(e.source) && e.expiresAt != null && e.autoRenewing != null) {
                String prefix = L10n.translate(e.autoRenewing ? "Următoarea reînnoire: " : "Valabil până la: ");
                renewal = prefix + DateTimeFormatter.ofPattern(
                        "d MMM yyyy, HH:mm", dateLocale)
                        .withZone(zone).format(e.expiresAt);
            } else if ("play".equals(e.source)) {
                renewal = L10n.translate("Premium activ în Google Play");
            } else {
                renewal = null;
            }
            if (focusPurchase && renewal != null) { addSpacer(root, 6); root.addView(makeTextView(renewal, 11, 0xFF64748B, false)); }
            // The last-update time comes from observed_at in plan_snapshot; unreadable data shows
            // nothing.
            try {
                JSONObject diagnostics = new JSONObject(prefs.getString("plan_snapshot", "{}"));
                long observedAt = diagnostics.optLong("observed_at");
                if (focusPurchase && observedAt > 0) root.addView(makeTextView(L10n.translate("Ultima actualizare: ") + formatTimestamp(Instant.ofEpochMilli(observedAt).toString()), 10, 0xFF64748B, false));
            } catch (Exception ignored) {
            }
            if (focusPurchase) {
                addSpacer(root, 14);
                root.addView(makeTextView(L10n.translate("ID dispozitiv"), 11, 0xFF007782, true));
                TextView installationId = makeTextView(e.installationId, 12, 0xFF64748B, false);
                installationId.setTextIsSelectable(true);
                root.addView(installationId);

                addSpacer(root, 10);
                root.addView(makeTextView(L10n.translate("Limita este verificată de server. Paginile PDF × exemplare; față-verso nu înjumătățește numărul. Premium elimină plafonul lunar; limitele tehnice ale fișierelor rămân aplicabile."), 12, 0xFF64748B, false));
            }
        }
        addSpacer(root, 9);
        if (focusPurchase) {
            root.addView(createStyledButton(L10n.translate(e != null && e.isPremium() ? "Gestionează Premium" : "Vezi abonamentul Premium"),
                    true, new MainMenuClickListener(this, 24)));
            Button usageRefresh = createStyledButton(L10n.translate("Actualizează utilizarea"), false, new ActionClickListener(this, 0));
            root.addView(usageRefresh);
        } else {
            // In the compact card, the whole card opens the activity screen, with a ripple drawn
            // over its existing background.
            root.setClickable(true);
            root.setFocusable(true);
            root.setTag("activity-dashboard");
            root.setContentDescription(L10n.translate("Activitate"));
            root.setOnClickListener(new ActionClickListener(this, 1));
            root.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007782), root.getBackground(), createRoundedBackground(Color.WHITE, 20)));
            TextView activity = makeTextView(L10n.translate("Activitate") + " ›", 13, 0xFF007782, true);
            setIconDrawable(activity, "history", 0xFF007782, 18);
            root.addView(activity);
        }
        contentLayout.addView(root);
        addSpacer(contentLayout, 18);
    }

    public final Button createHelpButton(JSONObject printer) {
        Button report = createStyledButton(L10n.translate("Cere ajutor la conectare"), true,
                new JobActionClickListener(this, printer, 5));
        report.setTag("printer-help-report-button");
        report.setMinHeight(dpToPx(56));
        setIconDrawable(report, "help", Color.WHITE, 24);
        return report;
    }

    /**
     * Lists saved printers as selectable cards, followed by the connect, search and clean-up
     * buttons.
     */
    public final void renderPrinterList() {
        addHeaderRow(L10n.translate("Alege imprimanta"), "send", "refresh",
                new ActionClickListener(this, 27));
        TextView choosePrinter = makeTextView(L10n.translate("Imprimantele tale"), 14, 0xFF142E40, true);
        contentLayout.addView(choosePrinter);
        addSpacer(contentLayout, 10);

        JSONObject lastPrinter = JobStore.lastPrinter(prefs, getDeviceInfo());
        String randomChoice;
        // The recommended printer is the last one used, or the stored printer id when none is
        // remembered.
        if (lastPrinter == null) {
            randomChoice = accountId;
        } else {
            randomChoice = lastPrinter.optString("id");
        }

        JSONObject info = getDeviceInfo();
        JSONArray printers = info == null ? null : info.optJSONArray("printers");
        int rendered = 0;
        if (printers != null) {
            for (int i = 0; i < printers.length(); i++) {
                JSONObject printer = printers.optJSONObject(i);
                // Virtual printers and printers without capabilities are not listed.
                if (printer == null || printer.optBoolean("is_virtual") || printer.optJSONObject("capabilities") == null) continue;
                final String printerAccountId = printer.optString("id");
                String printerName = printer.optString("name");
                String deviceName = printer.optString("device_name");
                final boolean online = printer.optBoolean("online");
                final boolean isDefault = printer.optBoolean("is_qri_default");
                final PrinterEntry caps = new PrinterEntry(printerAccountId, printer.optJSONObject("capabilities"));
                rendered++;
                final boolean randomRecommended = printerAccountId.equals(randomChoice);
                PrinterActionListener status = new PrinterActionListener(this, printer, caps, 2);
                int source = PrinterUtils.getPrinterSource(printer);
                LinearLayout card = createRowLayout();
                card.setTag("saved-printer-card");
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding(dpToPx(14), dpToPx(14), dpToPx(12), dpToPx(14));
                card.setMinimumHeight(dpToPx(98));
                GradientDrawable cardBackground = createRoundedBackground(
                        randomRecommended ? 0xFFF0FAFA : Color.WHITE, 18);
                cardBackground.setStroke(dpToPx(1), randomRecommended ? 0xFF55B5BC : 0xFFE4EEF2);
                card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007782),
                        cardBackground, createRoundedBackground(Color.WHITE, 18)));

                ImageView printerIcon = new ImageView(this);
                printerIcon.setImageDrawable(new IconDrawable("printer", 0xFF007782, dpToPx(32)));
                printerIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(printerIcon, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(40)));

                LinearLayout details = createColumnLayout();
                details.setPadding(dpToPx(12), 0, dpToPx(8), 0);
                TextView name = makeTextView(printerName, 16, 0xFF142E40, true);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                details.addView(name);
                addSpacer(details, 5);
                RouteChipView routeChip = new RouteChipView(this, source);
                details.addView(routeChip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                addSpacer(details, 4);
                String telemetry;
                // Source 2 shows whether the local route is reachable. Source 3 with a usable
                // local route shows Wi-Fi + PC. All others show the computer name and
                // availability.
                if (source == 2) {
                    telemetry = canUseLocalRoute(printer)
                            ? L10n.translate("În aceeași rețea")
                            : L10n.translate("Va aștepta reconectarea");
                } else if (source == 3 && canUseLocalRoute(printer)) {
                    telemetry = L10n.translate("Wi-Fi + PC");
                } else {
                    telemetry = deviceName + " · "
                            + (online ? L10n.translate("Disponibilă")
                                : L10n.translate("Va aștepta reconectarea"));
                }
                String detailText = telemetry + "\n" + L10n.translate("Tipăriri · 30 zile:")
                        + " " + printer.optInt("usage_30_days");
                TextView detail = makeTextView(detailText, 12, 0xFF64748B, false);
                detail.setMaxLines(3);
                detail.setEllipsize(TextUtils.TruncateAt.END);
                details.addView(detail);
                card.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                ImageView affordance = new ImageView(this);
                affordance.setImageDrawable(new IconDrawable(randomRecommended ? "check" : "back",
                        randomRecommended ? 0xFF007782 : 0xFF64748B, dpToPx(22)));
                if (!randomRecommended) affordance.setRotation(180f);
                affordance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(affordance, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
                Button menu = createActionButton(L10n.translate("Mai multe opțiuni"), "more",
                        new JobActionClickListener(this, printer, 0));
                card.addView(menu, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
                card.setSelected(randomRecommended);
                card.setClickable(true);
                card.setFocusable(true);
                card.setEnabled(!busy);
                card.setContentDescription(L10n.translate(randomRecommended
                        ? "Imprimanta aleasă. " : "Alege imprimanta. ") + printerName + ". "
                        + L10n.translate(Strings.routeLabel(source)) + ". " + telemetry);
                card.setOnClickListener(new ClickGuard(this, status, 2));
                contentLayout.addView(card);
                addSpacer(contentLayout, 8);
            }
        }
        if (rendered == 0) {
            addInfoRow(L10n.translate("Nicio imprimantă disponibilă încă."),
                    L10n.translate("Conectează un calculator și activează partajarea imprimantei în aplicația Windows."));
        }
        addSpacer(contentLayout, 14);
        Button connectPc = createStyledButton(L10n.translate("Conectează PC"), true,
                new ActionClickListener(this, 28));
        setIconDrawable(connectPc, "computer", Color.WHITE, 24);
        connectPc.setMinHeight(dpToPx(54));
        connectPc.setTag("connect-pc-direct");
        contentLayout.addView(connectPc);
        addSpacer(contentLayout, 8);
        Button scanButton = createStyledButton(L10n.translate("Caută imprimante"), true,
                new ActionClickListener(this, 29));
        setIconDrawable(scanButton, "search", Color.WHITE, 24);
        scanButton.setMinHeight(dpToPx(54));
        contentLayout.addView(scanButton);
        addSpacer(contentLayout, 8);
        // Counts the printers flagged as unused for 30 days for the remove button, which is
        // disabled at zero or while busy.
        int unused = 0;
        for (int i = 0; printers != null && i < printers.length(); i++)
            if (printers.optJSONObject(i) != null && printers.optJSONObject(i).optBoolean("unused_30_days")) unused++;
        addSpacer(contentLayout, 10);
        Button removeUnused = createStyledButton(L10n.translate("Elimină neutilizate (30 zile)") + " (" + unused + ")", false,
                new MainMenuClickListener(this, 0));
        removeUnused.setEnabled(!busy && unused > 0);
        setIconDrawable(removeUnused, "history", 0xFF007782, 20);
        contentLayout.addView(removeUnused);
        boolean hasHiddenAliases;
        // The hidden list is read under the PrinterUtils class lock; any failure hides the restore
        // button.
        synchronized (PrinterUtils.class) {
            try {
                hasHiddenAliases = PrinterUtils.getPrinterListState(prefs).getJSONObject("hidden").length() > 0;
            } catch (Exception ignored) {
                hasHiddenAliases = false;
            }
        }
        if (hasHiddenAliases) {
            addSpacer(contentLayout, 6);
            contentLayout.addView(createStyledButton(L10n.translate("Restabilește imprimantele eliminate"),
                    false, new MainMenuClickListener(this, 1)));
        }
        addSpacer(contentLayout, 10);
        contentLayout.addView(makeTextView(L10n.translate("Alegerea se aplică documentelor noi. Documentele deja în coadă își păstrează imprimanta."), 11, 0xFF64748B, false));
    }

    /**
     * Starts a document operation on s in documentExecutor: mode 2 deletes it from the phone, mode
     * 3 prepares a new copy, and any other mode cancels it. Only one runs at a time, and the
     * status text names the chosen operation.
     */
    public final void cancelDocument(String s, int mode) {
        if (!actionRunning.compareAndSet(false, true)) {
            return;
        }
        JSONObject identity = prefs.identity();
        String key = accountKey();
        boolean deleteFromPhone;
        if (mode == 2) {
            deleteFromPhone = true;
        } else {
            deleteFromPhone = false;
        }
        statusMessage = L10n.tr(deleteFromPhone ? "\u0218terg documentul de pe telefon\u2026"
                : mode == 3 ? "Preg\u0103tesc un exemplar nou\u2026" : "Anulez documentul\u2026");
        cancelled = false;
        render();
        PairingTask task = new PairingTask(this, key, deleteFromPhone, s, identity, mode);
        documentExecutor.execute(task);
    }

    public final void refreshConnectionPanel() {
        boolean signedIn = isSignedIn();
        boolean transportReady = true;
        if (!signedIn && !prefs.getString("account_id", "").isEmpty()) {
            // The account exists but its session was lost: offer recovery only.
            showTitle(L10n.tr("Conectarea trebuie recuperat\u0103"));
            addNote(L10n.tr("Identitatea \u0219i planul telefonului sunt p\u0103strate. Nu crea o asociere anonim\u0103 nou\u0103 \u0219i nu \u0219terge datele aplica\u021biei. Contacteaz\u0103 administratorul pentru recuperarea sesiunii."));
            // Signing in again is offered only when an e-mail is stored.
            if (!prefs.getString("email", "").isEmpty()) {
                contentLayout.addView(createButton(L10n.tr("Autentific\u0103 din nou acela\u0219i cont"), true, new ActionClickListener(this, 3)));
            }
            if (pendingDocument().hasPendingShare()) {
                boolean queued = false;
                try {
                    queued = "queued".equals(pendingDocument().readState().optString("phase"));
                } catch (Exception e) {}
                if (!queued) {
                    addNote(L10n.tr("PDF-ul netrimis este p\u0103strat privat."));
                    contentLayout.addView(createButton(L10n.tr("Anuleaz\u0103 documentul partajat"), false, new ActionClickListener(this, 4)));
                    return;
                }
            }
        } else {
            // Otherwise the three-way choice layout is shown. Its search view and result list
            // become the fields that discovery updates.
            PrintChoiceLayout choices = new PrintChoiceLayout(this, new MainActivityTask(this, 0), new MainActivityTask(this, 1), new MainActivityTask(this, 2));
            printerSearchView = choices.printerView;
            lanDiscoveryList = choices.resultsList;
            CandidateCache cache;
            JSONArray array;
            if (busy2 && (cache = this.lanDiscovery) != null) {
                array = candidatesFor(cache);
            } else {
                array = loadCandidates();
            }
            // The search view receives the scanning state, whether a usable network exists, and
            // the candidate count.
            printerSearchView.bind(busy2, LanIppTransport.findUsableNetwork(this) == null ? false : transportReady, array.length());
            showCandidates(array);
            contentLayout.addView(choices);
            addSpacer(contentLayout, 8);
            View view = createText(L10n.tr("La deschidere, QRI \u00eenregistreaz\u0103 un identificator aleator, modelul, versiunea \u0219i etapele utiliz\u0103rii. Confiden\u021bialitate"),
                    11, -10193781, false);
            view.setOnClickListener(new ActionClickListener(this, 5));
            contentLayout.addView(view);
            renderFooter();
            if (new File(getFilesDir(), "selected.pdf").isFile()) {
                addNote(L10n.tr("PDF preg\u0103tit: ") + prefs.getString("pdf_name", "Document.pdf")
                        + L10n.tr(". \u00cel po\u021bi trimite dup\u0103 conectare."));
            }
            if (pendingDocument().hasPendingShare()) {
                boolean queued = false;
                try {
                    queued = "queued".equals(pendingDocument().readState().optString("phase"));
                } catch (Exception e) {}
                if (!queued) {
                    addNote(L10n.tr("PDF-ul este p\u0103strat privat. Conecteaz\u0103 telefonul pentru a-l trimite la imprimanta implicit\u0103."));
                    contentLayout.addView(createButton(L10n.tr("Anuleaz\u0103 documentul partajat"), false, new ActionClickListener(this, 6)));
                }
            }
        }
    }

    /**
     * Returns the stored route with the candidate's id, but only when device_id and printer_key
     * also match; otherwise null.
     */
    public final JSONObject matchingRoute(JSONObject candidate) {
        JSONObject catalog = LocalPrinterCatalog.load(prefs);
        JSONObject route = LocalPrinterCatalog.find(candidate.optString("id"), catalog);
        if (route != null && candidate.optString("device_id").equals(route.optString("device_id"))
                && candidate.optString("printer_key").equals(route.optString("printer_key"))) {
            return route;
        }
        return null;
    }

    /**
     * Starts a status refresh on statusExecutor while resumed. Any posted fileCache is removed
     * first. If another refresh holds finishedFlag, fileCache is posted 15 s later instead.
     */
    public final void refreshStatus() {
        if (prefs != null && resumed && !isFinishing() && !isDestroyed()) {
            Handler handler = this.mainHandler;
            MainActivityTask task = fileCache;
            handler.removeCallbacks(task);
            // Another refresh is running: try again later.
            if (!finishedFlag.compareAndSet(false, true)) {
                handler.postDelayed(task, 15000L);
                return;
            }
            MainActivityTask refresh = new MainActivityTask(this, 12);
            statusExecutor.execute(refresh);
        }
    }

    /**
     * Sends jobs for session on dispatchExecutor. It needs a token and the syncRunning guard;
     * otherwise the call is dropped.
     */
    public final void dispatchJobs(JSONObject session, JSONArray jobs) {
        if (session != null && !session.optString("token").isEmpty() && syncRunning.compareAndSet(false, true)) {
            app.printing.DispatchTask task = new app.printing.DispatchTask(this, session, jobs, 5);
            dispatchExecutor.execute(task);
        }
    }

    // Counts the documents printed on each of the last seven days.
    public final TimedSequence weeklyStats(EntitlementInfo entitlement) {
        JSONArray array = defaultState.load(accountKey());
        JSONObject identity = prefs.identity();
        String installationId;
        if (entitlement == null) {
            installationId = "";
        } else {
            installationId = entitlement.installationId;
        }
        long currentTimeMillis = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        Instant now = Instant.ofEpochMilli(currentTimeMillis);
        // The window is the last seven local days, today included; index 0 is six days ago.
        LocalDate firstDay = now.atZone(zone).toLocalDate().minusDays(6L);
        int[] counts = new int[7];
        String[] labels = new String[7];
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);
        for (int i = 0; i < 7; i++) {
            labels[i] = firstDay.plusDays(i).format(formatter);
        }
        HashMap<String, Boolean> shared = new HashMap<>();
        ArrayList<PrintJob2> jobs = new ArrayList<>();
        // Only entries owned by the signed-in identity and carrying a lowercase UUID id are
        // counted.
        if (array != null && identity != null && !identity.optString("account_id").isEmpty()) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    JSONObject input = entry.optJSONObject("input");
                    if (input != null && OwnerUtils.sameOwner(input.optJSONObject("owner"), identity)) {
                        String operationId = entry.optString("id");
                        if (operationId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
                            // An operation counts as shared when its source is share, picker or
                            // system and parseBoundedInt reads a positive page count with bound
                            // 200.
                            int fromShare = input.optString("source").matches("share|picker|system")
                                    && PrinterUtils.parseBoundedInt(200, entry.opt("pages")) > 0 ? 1 : 0;
                            shared.put(operationId, shared.getOrDefault(operationId, Boolean.FALSE) || fromShare != 0);
                            JSONObject lan = entry.optJSONObject("lan");
                            JSONObject lanJob;
                            if (lan == null) {
                                lanJob = null;
                            } else {
                                lanJob = lan.optJSONObject("job");
                            }
                            JSONObject lanResult;
                            if (lan == null) {
                                lanResult = null;
                            } else {
                                lanResult = lan.optJSONObject("result");
                            }
                            // A LAN delivery needs state delivered, phase submitted, the same
                            // operation id in the LAN job, and a positive printer job id. Such
                            // entries never fall through to the remote check.
                            if ("delivered".equals(entry.optString("state")) && lan != null && ("submitted"
                                    .equals(lan.optString("phase")) && lanJob != null
                                    && operationId.equals(lanJob.optString("operation_id")) && lanResult != null
                                    && PrinterUtils.parseBoundedInt(Integer.MAX_VALUE, lanResult.opt("job_id")) > 0)) {
                                long acceptedAt = entry.optLong("accepted_at", entry.optLong("copy_retained_at", 0L));
                                // accepted_at, or copy_retained_at in its place, must be positive
                                // and not in the future.
                                if (acceptedAt > 0L && acceptedAt <= currentTimeMillis) {
                                    int pages = PrinterUtils.parseBoundedInt(200, lanJob.opt("pages"));
                                    int copies = PrinterUtils.parseBoundedInt(99, lanJob.opt("copies"));
                                    // The page count is kept only if the LAN job and the entry
                                    // agree on it; otherwise it becomes 0.
                                    int verifiedPages = pages != PrinterUtils.parseBoundedInt(200, entry.opt("pages")) ? 0 : pages;
                                    String key = "lan:".concat(operationId);
                                    Instant time = Instant.ofEpochMilli(acceptedAt);
                                    jobs.add(new PrintJob2(operationId, key, time, verifiedPages, copies));
                                }
                                continue;
                            }
                            JSONObject remote = entry.optJSONObject("remote");
                            // A remote delivery needs a 32-hex installation id equal to the
                            // plan's, the operation id as its idempotency key, a 32-hex remote id,
                            // and an updated_at that is not after now.
                            if (remote != null && "submitted".equals(remote.optString("status")) && installationId != null
                                    && installationId.matches("[a-f0-9]{32}") && installationId.equals(remote.optString("installation_id"))
                                    && operationId.equals(remote.optString("idempotency_key"))) {
                                String remoteId = remote.optString("id");
                                if (remoteId.matches("[a-f0-9]{32}")) {
                                    try {
                                        Instant time = Instant.parse(remote.getString("updated_at"));
                                        if (!time.isAfter(now)) {
                                            String key = "remote:" + remoteId;
                                            int pages = PrinterUtils.parseBoundedInt(200, remote.opt("verified_pages"));
                                            int copies = PrinterUtils.parseBoundedInt(99, remote.opt("copies"));
                                            jobs.add(new PrintJob2(operationId, key, time, pages, copies));
                                        }
                                    } catch (Exception e) {}
                                }
                            }
                        }
                    }
                }
            }
        }
        // Jobs are sorted by the field that FieldExtractor 0 selects, so among duplicates the
        // first in that order is the one counted.
        jobs.sort(Comparator.comparing(new FieldExtractor(0)));
        HashSet<String> seenOperations = new HashSet<>();
        HashSet<String> seenKeys = new HashSet<>();
        int size = jobs.size();
        int i = 0;
        int sharedCount = 0;
        while (i < size) {
            PrintJob2 job = jobs.get(i);
            i++;
            String operationId = job.operationId;
            String key = job.key;
            // Each operation and each printer job is counted once.
            if (!seenOperations.contains(operationId) && !seenKeys.contains(key)) {
                seenOperations.add(operationId);
                seenKeys.add(key);
                // Days are counted from the window start in the device zone. Example: a job from
                // yesterday gives 5 and one from today gives 6, while older jobs fall outside 0 to
                // 6.
                long between = ChronoUnit.DAYS.between(firstDay, job.time.atZone(zone).toLocalDate());
                if (between >= 0L && between < 7L) {
                    counts[(int) between]++;
                    if (shared.getOrDefault(operationId, Boolean.FALSE)) {
                        sharedCount++;
                    }
                    if (job.pages > 0) {
                        int copies = job.copies;
                    }
                }
            }
        }
        shared.size();
        return new TimedSequence(sharedCount, labels, counts);
    }

    /**
     * Asks for notification permission on API 33 and later, once ever. It asks only when the
     * activity is resumed and focused, shows no picker or dialog, has no pending consent prompt,
     * and has at least one job not in a final state.
     */
    public final void maybeRequestNotificationPermission() {
        if (resumed && prefs != null && hasWindowFocus() && dialogHolder == null && activeDialog == null) {
            AdPromptState adPrompt = this.consentState;
            if ((adPrompt == null || !adPrompt.pending) && !isFinishing() && !isDestroyed() && Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                BannerController banner = this.banner;
                if (banner != null && !banner.dismissed) {
                    View bannerView = banner.container;
                    // Wait until the visible banner is gone before asking.
                    if (bannerView != null && bannerView.isAttachedToWindow()) {
                        Handler handler = this.mainHandler;
                        MainActivityTask task = permissionCheckTask;
                        handler.removeCallbacks(task);
                        handler.postDelayed(task, 400L);
                        return;
                    }
                }
                int i = 0;
                SharedPreferences sharedPreferences = getSharedPreferences("iqr_notifications", 0);
                // permission_requested is saved before asking, so the request is not repeated even
                // if the user dismisses it.
                if (!sharedPreferences.getBoolean("permission_requested", false)) {
                    JSONArray array = defaultState.load(accountKey());
                    int hasOpenJob = 0;
                    for (; i < array.length(); i++) {
                        JSONObject job = array.optJSONObject(i);
                        if (job != null && !JobStore.isFinalState(job.optString("state"))) {
                            hasOpenJob = 1;
                        }
                    }
                    if (hasOpenJob != 0) {
                        sharedPreferences.edit().putBoolean("permission_requested", true).apply();
                        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
                    }
                }
            }
        }
    }

    public final LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * True only for a signed-in phone whose job has an added, valid local route with at least one
     * binding, and only when that route supports the job's settings with paper auto and one copy.
     * Any exception gives false.
     */
    public final boolean canPrintLocally(JSONObject job) {
        try {
            JSONObject route;
            if (job == null) {
                route = null;
            } else {
                route = job.optJSONObject("local_route");
            }
            if (isSignedIn() && route != null && route.optBoolean("added") && LocalPrinterCatalog.isValid(route)
                    && route.optJSONArray("bindings") != null && route.getJSONArray("bindings").length() > 0
                    && LocalPrinterCatalog.supports(route, LocalPrinterCatalog.settingsOf(job).put("paper", "auto").put("copies", 1))) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Calls startLogin with quiet false and flag false.
     */
    public final void login(String operation, JsonSupplier supplier, JsonCallback callback) {
        startLogin(operation, supplier, callback, false, false);
    }

    /**
     * Converts dp to pixels, rounded. Example: at density 2.75, 16 dp gives 44 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Runs one exclusive background task. Both busy and the static cameraGranted flag must be
     * free, or the call is dropped. The label goes into detailText and the static lastPrinterId,
     * so a recreated activity shows it too. quiet skips the immediate render.
     */
    public final void startLogin(String operation, JsonSupplier supplier, JsonCallback callback, boolean quiet, boolean flag) {
        if (!busy && cameraGranted.compareAndSet(false, true)) {
            busy = true;
            detailText = operation;
            lastPrinterId = operation;
            if (!quiet) {
                render();
            }
            loginExecutor.execute(new SubmitTask(1, this, supplier, callback, flag));
        }
    }

    public final void clearTransientState() {
        // The status line and its warning flag belong to the screen that set them.
        statusMessage = "";
        cancelled = false;
    }

    public final void addHomeNotices() {
        showMeasurementChoice();
    }

    public final void renderFooter() {
        addSpacer(contentLayout, 12);
        contentLayout.addView(makeTextView(L10n.translate("Info: evită documentele confidențiale. Transferul folosește temporar serverul QRI."), 11, -10193781, false));
    }

    public final void addCloudPrinterAfterPairing() {
        // Reached from "upgrade now" and "see Premium" (MainMenuClickListener 23 and 24).
        showPremiumDialog();
    }

    public final void showManualPrinterDialog() {
        if (busy) {
            return;
        }
        EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setHint("192.168.1.20");
        editText.setTextColor(-15454656);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setPadding(dpToPx(24.0f), dpToPx(20.0f), dpToPx(24.0f), dpToPx(20.0f));
        new AlertDialog.Builder(this).setTitle(L10n.translate("Adaugă adresă IP"))
                .setMessage(L10n.translate("Introdu adresa IP a imprimantei din aceeași rețea."))
                .setView(editText).setNegativeButton(L10n.translate("Înapoi"), null)
                .setPositiveButton(L10n.translate("Adaugă"), (dialog, which) -> {
                    String address = editText.getText().toString().trim();
                    try {
                        // A bare address gets the IPP scheme and the usual /ipp/print path. The
                        // endpoint check accepts only private addresses.
                        String uri = EndpointAddress.parse(address.contains("://") ? address : "ipp://" + address + "/ipp/print").uri;
                        // The typed text becomes the display name, and a minimal descriptor of uri
                        // and name stands in for a discovered printer. A parse failure shows the
                        // invalid-address message.
                        printOnLocalNetwork(uri, address, buildJsonObject("uri", uri, "name", address), null);
                    } catch (Exception e) {
                        setStatusMessage(L10n.translate("Adresa IP nu este validă."), true);
                    }
                }).show();
    }

    public final void refreshSnapshot() {
        // The queue state is built off the main thread and applied there when it arrives.
        IO_EXECUTOR.execute(() -> {
            try {
                JSONObject state = buildUiState();
                mainHandler.post(() -> {
                    // Renders only when the snapshot changed something.
                    if (applyQueueSnapshot(state)) renderScreen();
                });
            } catch (Exception ignored) {
                // A failure only sets an error status line.
                mainHandler.post(() -> setStatusMessage(L10n.translate("Lista local\u0103 nu poate fi actualizat\u0103."), true));
            }
        });
    }

    public final void finishRequest() {
        // Ends the operation shown in the header.
        busy = false;
        detailText = "";
        updateHeader();
    }

    /**
     * The one-line members below are extra names that forward to the methods above, so their
     * callers share those methods' guards and checks.
     */
    public final int dpToPx(float value) { return dp(value); }
    public final void addSpace(LinearLayout layout, int heightDp) { addSpacer(layout, heightDp); }
    public final TextView label(String text, int textSizeSp, int textColor, boolean bold) { return makeTextView(text, textSizeSp, textColor, bold); }
    public final TextView createText(String text, int textSizeSp, int textColor, boolean bold) { return makeTextView(text, textSizeSp, textColor, bold); }
    public final Button button(String text, boolean primary, View.OnClickListener listener) { return createButton(text, primary, listener); }
    public final Button createStyledButton(String text, boolean primary, View.OnClickListener listener) { return createButton(text, primary, listener); }
    public final GradientDrawable rounded(int color, int radiusDp) { return createRoundedBackground(color, radiusDp); }
    public final LinearLayout card() { return createCardLayout(); }
    public final LinearLayout createCard() { return createCardLayout(); }
    public final LinearLayout row() { return createRow(); }
    public final LinearLayout createRowLayout() { return createRow(); }
    public final LinearLayout createColumnLayout() { return column(); }
    public final LinearLayout createTextColumn() { return column(); }
    public final LinearLayout createVerticalLayout() { return column(); }
    public final LinearLayout createPageLayout() { return column(); }
    public final LinearLayout createDialogContent() { return column(); }
    public final void setIcon(TextView target, String iconName, int color, int sizeDp) { setIconDrawable(target, iconName, color, sizeDp); }
    public final void setButtonIcon(TextView target, String iconName, int color, int sizeDp) { setIconDrawable(target, iconName, color, sizeDp); }
    public final LinearLayout menuRow(String title, String subtitle, String iconName, View.OnClickListener listener) { return createMenuRow(title, subtitle, iconName, listener); }
    public final LinearLayout createIconRow(String title, String subtitle, String iconName, View.OnClickListener listener) { return createMenuRow(title, subtitle, iconName, listener); }
    public final LinearLayout createChoiceCard(String title, String subtitle, String iconName, View.OnClickListener listener) { return createMenuRow(title, subtitle, iconName, listener); }
    public final Button iconButton(String text, String iconName, View.OnClickListener listener) { return createActionButton(text, iconName, listener); }
    public final void addNote(String text) { addSectionText(text); }
    public final void showTitle(String title) { addSectionTitle(title); }
    public final void addInfoRow(String title, String subtitle) { addTitleBlock(title, subtitle); }
    public final EditText addTextInput(LinearLayout layout, String label, String value, int inputType) { return addInputField(layout, label, value, inputType); }
    public final void showMessage(String message, boolean isError) { setStatusMessage(message, isError); }
    public final void refreshScreen() { renderScreen(); }
    public final void render() { renderScreen(); }
    public final void render(boolean keepScroll) { renderScreen(); }
    public final void renderHistory() { renderActivity(); }
    public final void handleIncomingIntent(Intent intent) { handleIntent(intent); }
    /**
     * The pairing link is verified through ensureReady, so it waits for onboarding; extra is not
     * used.
     */
    public final void handlePairingLink(String link, JSONObject extra) { runAfterOnboarding(() -> verifyComputerKey(link, null)); }
    public final void handleLanLink(String link) { handleManualCode(link); }
    public final void scanPrinterQr() { startQrScan(); }
    public final void showCameraDeniedDialog() { showCameraDenied(); }
    public final void scheduleStatusRefresh() { refreshStatus(); }
    public final void requestNotificationPermissionIfNeeded() { maybeRequestNotificationPermission(); }
    public final void runAfterOnboarding(Runnable action) { ensureReady(action); }
    public final boolean isSameAccount(JSONObject route) { return isCurrentAccount(route); }
    public final PurchaseManager getPrinterHelper() { return getPurchaseManager(); }
    /**
     * Applies the same generation and cache checks as onLanDiscoveryFinished.
     */
    public final void onNetworkAvailable(int generation, CandidateCache discovery, JSONObject route, long networkHandle) { onLanDiscoveryFinished(generation, discovery, route, networkHandle); }
    public final void showLocalPrinters(JSONArray devices) { renderDiscoveredPrinters(devices); }
    public final void showCandidates(JSONArray devices) { renderDiscoveredPrinters(devices); }
    public final JSONArray snapshotCandidates(CandidateCache cache) { return buildDeviceList(cache); }
    public final JSONArray candidatesFor(CandidateCache cache) { return buildDeviceList(cache); }
    public final JSONArray localPrinters() { return collectRecentDevices(); }
    public final JSONArray dtJson() { return collectRecentDevices(); }
    public final JSONArray loadCandidates() { return collectRecentDevices(); }
    public final JSONObject cachedPrinters() { return getDeviceInfo(); }
    public final JSONObject loadDeviceState() { return getDeviceInfo(); }
    public final void updateDiscoveryUi() { updateHeader(); }
    public final void updateProgressUi() { updateHeader(); }
    public final void showOfficeHelp(ArrayList documents) { showOpenInAppDialog(documents); }
    public final void handlePrintRequest(String uri, String name, JSONObject descriptor, JSONObject pairing) { printOnLocalNetwork(uri, name, descriptor, pairing); }
    public final void runDocumentOperation(String id, int mode) { cancelDocument(id, mode); }
    public final TimedSequence buildWeeklyStats(EntitlementInfo entitlement) { return weeklyStats(entitlement); }
    public final String accountKey() { return safeScope(); }
    public final String getAccountKey() { return safeScope(); }
    public final String currentScope() { return safeScope(); }
    public final String currentToken() { return safeScope(); }
    public static JSONObject jsonOf(Object... pairs) { return buildJsonObject(pairs); }
    public final void openPrinterList(String shareKey, List documents) { openPrinterPicker(shareKey, documents); }
    public final void queueDocuments(String shareKey, List documents) { openPrinterPicker(shareKey, documents); }
    public final void enqueuePrint(List documents, String printerName, JSONObject session, JSONObject printer, JSONObject options) { startImportDocuments(documents, printerName, session, printer, options); }
    public final void importDocuments(List documents, List<String> ids, JSONObject session, JSONObject binding, JSONObject source, JSONObject printer, long deadline) { queueSendJobs(documents, ids, session, binding, source, printer, deadline); }
    public static boolean isLocalReachable(JSONObject job) { return canUseLocalRoute(job); }
    public final boolean isLocalRouteReady(JSONObject job) { return canPrintLocally(job); }
    public final boolean hasMoreOptions(JSONObject printer) { return canPrintLocally(printer); }
    public final boolean isSignedIn() { return hasToken(); }
    public final boolean isAccountReady() { return hasToken(); }
    public final boolean isPaired() { return hasToken(); }
    public final boolean hasAccount() { return hasToken(); }
    public final boolean isReady() { return hasToken(); }
    public final boolean canSync() { return hasToken(); }
    public final boolean isPrintScreen() { return "send".equals(currentScreen); }
    public final ApiClient pendingDocument() { return createPrintStore(); }
    public final JSONObject findMatchingStoredJob(JSONObject candidate) { return matchingRoute(candidate); }
    public final void continueOnboarding(String printerId) throws Exception { onPrinterPaired(printerId); }
    public final void addActivitySummary(boolean focusPurchase) { renderPlanSection(focusPurchase); }
    public final void syncWithServer(JSONObject session, JSONArray devices) { dispatchJobs(session, devices); }
    public final JSONObject refreshQueue() throws Exception { return buildUiState(); }
    /**
     * All of these reach startLogin through login and share its busy guard; a call made while a
     * task runs is dropped.
     */
    public final void runWithProgress(String label, JsonSupplier worker, JsonCallback callback) { login(label, worker, callback); }
    public final void showActionDialog(String label, JsonSupplier worker, JsonCallback callback) { login(label, worker, callback); }
    public final void submitDocument(String label, JsonSupplier worker, JsonCallback callback) { login(label, worker, callback); }
    public final void runUpdate(String label, JsonSupplier worker, JsonCallback callback) { login(label, worker, callback); }
    public final void runInBackground(String label, JsonSupplier worker, JsonCallback callback) { login(label, worker, callback); }
    /**
     * The four-argument runInBackground goes through runTask instead, with its own guards and
     * executors.
     */
    public final void runInBackground(String label, JsonSupplier worker, JsonCallback callback, boolean silent) { runTask(label, worker, callback, silent); }
    public final void startSubmission(String label, JsonSupplier worker, JsonCallback callback, boolean quiet, boolean flag) { startLogin(label, worker, callback, quiet, flag); }
    public final void runBackgroundTask(String label, JsonSupplier worker, JsonCallback callback, boolean quiet, boolean flag) { startLogin(label, worker, callback, quiet, flag); }
    public final Button createEnabledButton(String text, View.OnClickListener listener) { return createGuardedButton(text, listener); }
    public final void showNotice(String message, boolean isError) { setStatusMessage(message, isError); }
}
