/*
 * Routes taps on the app's buttons and menu rows to MainActivity, with one integer code per target
 * chosen at construction so a single listener class serves every button. Most codes forward to one
 * MainActivity method, such as showSection with a screen name, syncQueue, cancelJob or a dialog
 * method. A few build their dialog here: the language picker, the licence text, the access-code
 * dialog and the status details. Code 17 also starts the subscription purchase through the
 * PurchaseManager that getPrinterHelper returns. The second constructor leaves activity null and
 * keeps an untyped target, and onClick checks for that first.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.android.billingclient.api.BillingFlowParams;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any code not matched by a case, such as 29 or a negative
     * value, falls to the default branch.
     */
    public final int action;
    /**
     * Null only when the (kind, target) constructor was used; onClick takes the short path on that
     * null.
     */
    public final MainActivity activity;

    public ActionClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    /** The target of the (kind, target) form, which has no activity. */
    public Object target;

    /**
     * The target must match what onClick casts it to for the given kind, so kind 4 needs a
     * BannerController.
     */
    public ActionClickListener(int kind, Object target) {
        this.action = kind;
        this.activity = null;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.activity == null) {
            // 4: a tap on the "added to queue" overlay (QueueUpdateTask) dismisses it.
            if (this.action == 4) ((BannerController) this.target).dismiss();
            // Every other kind with a null activity is ignored, so no branch below ever runs with
            // a null activity.
            return;
        }
        switch (this.action) {
            // Codes 0 and 27 both call syncQueue(false), and other codes share targets too: 2, 5
            // and 16 show the terms, 4 and 6 cancel the job, and 14 and 23 show the measurement
            // consent.
            case 0:
                MainActivity mainActivity = this.activity;
                int i = MainActivity.ACCENT_RED;
                mainActivity.syncQueue(false);
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                int i2 = MainActivity.ACCENT_RED;
                mainActivity2.showSection("history");
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                int i3 = MainActivity.ACCENT_RED;
                mainActivity3.showTermsDialog();
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                // The flag is set before renderScreen so the redraw already sees the activity as
                // active.
                mainActivity4.active = true;
                mainActivity4.renderScreen();
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                int i4 = MainActivity.ACCENT_RED;
                mainActivity5.cancelJob();
                return;
            case 5:
                MainActivity mainActivity6 = this.activity;
                int i5 = MainActivity.ACCENT_RED;
                mainActivity6.showTermsDialog();
                return;
            case 6:
                MainActivity mainActivity7 = this.activity;
                int i6 = MainActivity.ACCENT_RED;
                mainActivity7.cancelJob();
                return;
            case 7:
                MainActivity mainActivity8 = this.activity;
                int i7 = MainActivity.ACCENT_RED;
                mainActivity8.showSection("devices");
                return;
            case 8:
                MainActivity mainActivity9 = this.activity;
                int i8 = MainActivity.ACCENT_RED;
                mainActivity9.showSection("local_printers");
                return;
            case 9:
                MainActivity mainActivity10 = this.activity;
                int i9 = MainActivity.ACCENT_RED;
                // The names array is cloned because slot 0 is replaced with a translated label;
                // writing into L10n.languageNames directly would change it for every later caller.
                String[] strArr = (String[]) L10n.languageNames.clone();
                strArr[0] = L10n.translate("Limba telefonului");
                // indexOf gives -1 when the saved code is not in L10n.languageCodes, and Math.max
                // below turns that into 0, so row 0 is checked; a saved code at index 3 preselects
                // row 3.
                int indexOf = Arrays.asList(L10n.languageCodes).indexOf(L10n.getSavedLanguage(mainActivity10));
                // Picking a row is handled by DialogClickHandler kind 4, and the negative button
                // has no listener, so it only closes the dialog.
                new AlertDialog.Builder(mainActivity10).setTitle(L10n.translate("Alege limba")).setSingleChoiceItems(strArr, Math.max(0, indexOf), new DialogClickHandler(mainActivity10, 4)).setNegativeButton(L10n.translate("Închide"), null).show();
                return;
            case 10:
                MainActivity mainActivity12 = this.activity;
                int i10 = MainActivity.ACCENT_RED;
                mainActivity12.showPrintFromOtherAppsHelp();
                return;
            case 11:
                Context context = this.activity;
                int i11 = MainActivity.ACCENT_RED;
                // Opens the system notification settings, with the package extra so the screen
                // shows this app's settings.
                context.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
                return;
            case 12:
                MainActivity mainActivity13 = this.activity;
                int i12 = MainActivity.ACCENT_RED;
                mainActivity13.showSection("plan");
                return;
            case 13:
                MainActivity mainActivity14 = this.activity;
                int i13 = MainActivity.ACCENT_RED;
                mainActivity14.showSection("how_it_works");
                return;
            case 14:
                MainActivity mainActivity15 = this.activity;
                int i14 = MainActivity.ACCENT_RED;
                mainActivity15.showMeasurementConsent();
                return;
            case 15:
                MainActivity mainActivity16 = this.activity;
                int i15 = MainActivity.ACCENT_RED;
                try {
                    StringBuilder sb = new StringBuilder();
                    // Both asset files are read in this order, and a blank line is appended after
                    // each; any open or read error jumps to the catch at the end and no dialog is
                    // shown.
                    String[] strArr2 = {"THIRD-PARTY-NOTICES.txt", "Apache-2.0.txt"};
                    for (int i16 = 0; i16 < 2; i16++) {
                        InputStream open = mainActivity16.getAssets().open(strArr2[i16]);
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            try {
                                // Copies the stream in 4096-byte chunks until read returns -1,
                                // then decodes the whole buffer as UTF-8 at once, so a multibyte
                                // character split across two chunks still decodes correctly.
                                byte[] bArr = new byte[4096];
                                while (true) {
                                    int read = open.read(bArr);
                                    if (read == -1) {
                                        break;
                                    }
                                    byteArrayOutputStream.write(bArr, 0, read);
                                }
                                sb.append(byteArrayOutputStream.toString("UTF-8"));
                                sb.append("\n\n");
                            } catch (Throwable th) {
                                try {
                                    byteArrayOutputStream.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                            byteArrayOutputStream.close();
                        } catch (Throwable th3) {
                            if (open != null) {
                                try {
                                    open.close();
                                } catch (Throwable th4) {
                                    th3.addSuppressed(th4);
                                }
                            }
                            throw th3;
                        }
                        open.close();
                    }
                    // The text view is placed inside a ScrollView so text taller than the dialog
                    // can be scrolled.
                    TextView makeTextView = mainActivity16.makeTextView(sb.toString(), 13, -15454656, false);
                    makeTextView.setPadding(mainActivity16.dpToPx(20.0f), mainActivity16.dpToPx(12.0f), mainActivity16.dpToPx(20.0f), mainActivity16.dpToPx(12.0f));
                    ScrollView scrollView = new ScrollView(mainActivity16);
                    scrollView.addView(makeTextView);
                    new AlertDialog.Builder(mainActivity16).setTitle(L10n.translate("Licențe componente")).setView(scrollView).setPositiveButton(L10n.translate("Închide"), null).show();
                    return;
                } catch (Exception e2) {
                    // Any exception, including a missing asset, ends here with a translated status
                    // message instead of a dialog.
                    mainActivity16.setStatusMessage(L10n.translate("Licențele nu pot fi deschise."), true);
                    return;
                }
            case 16:
                MainActivity mainActivity17 = this.activity;
                int i17 = MainActivity.ACCENT_RED;
                mainActivity17.showTermsDialog();
                return;
            case 17:
                MainActivity mainActivity18 = this.activity;
                int i18 = MainActivity.ACCENT_RED;
                PurchaseManager printerHelper = mainActivity18.getPrinterHelper();
                // When canRestoreSubscription is false, the tap does nothing.
                if (printerHelper.canRestoreSubscription()) {
                    // The purchase sheet is launched only if lastRetryTime is at most 60,000 ms
                    // (one minute) before now; otherwise verifySubscription(true, false) runs
                    // instead. elapsedRealtime keeps counting through sleep and is not affected by
                    // wall-clock changes.
                    if (SystemClock.elapsedRealtime() - printerHelper.lastRetryTime <= 60000) {
                        // connecting is set before the launch and cleared again if the launch
                        // returns a non-zero code.
                        printerHelper.connecting = true;
                        AccessCodeState accessCodeState = printerHelper.productDetails;
                        // Builds a flow for one product from the stored details and offer token,
                        // tagged with the account and profile ids taken from productDetails.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(printerHelper.purchase).setOfferToken(printerHelper.offerToken).build()))
                                .setObfuscatedAccountId(accessCodeState.accountId)
                                .setObfuscatedProfileId(accessCodeState.profileId)
                                .build();
                        // A response code of 0 means the Play purchase sheet opened, and only a
                        // prompt to confirm there is shown.
                        int i19 = printerHelper.billingClient.launchBillingFlow(printerHelper.activity, flowParams).getResponseCode();
                        if (i19 != 0) {
                            printerHelper.connecting = false;
                            // 7 is the Play Billing code for an item already owned, so
                            // restorePurchases(true, false) runs instead of showing an error;
                            // describeResponse turns any other non-zero code into text.
                            if (i19 == 7) {
                                printerHelper.restorePurchases(true, false);
                                return;
                            } else {
                                printerHelper.showStatus(PurchaseManager.describeResponse(i19));
                                return;
                            }
                        }
                        printerHelper.showStatus(L10n.translate("Confirmă abonamentul în fereastra Google Play."));
                        return;
                    }
                    printerHelper.verifySubscription(true, false);
                    return;
                }
                return;
            case 18:
                MainActivity mainActivity19 = this.activity;
                int i20 = MainActivity.ACCENT_RED;
                mainActivity19.getPrinterHelper().verifySubscription(true, true);
                return;
            case 19:
                MainActivity mainActivity20 = this.activity;
                int i21 = MainActivity.ACCENT_RED;
                mainActivity20.openSubscriptionUrl("https://play.google.com/store/account/subscriptions?sku=qri_premium&package=ro.solvador.print");
                return;
            case 20:
                MainActivity mainActivity21 = this.activity;
                int i22 = MainActivity.ACCENT_RED;
                // Nothing is shown once the activity is finishing or destroyed, because a dialog
                // cannot be attached to a window that is going away.
                if (!mainActivity21.isFinishing() && !mainActivity21.isDestroyed()) {
                    PurchaseManager billingController = mainActivity21.discoveryCallback;
                    // While the billing controller is busy, only a short toast appears, so the
                    // access-code dialog never opens during a subscription check.
                    if (billingController != null && billingController.isBusy()) {
                        Toast.makeText(mainActivity21, L10n.translate("Așteaptă finalizarea verificării abonamentului, apoi deschide codul de acces."), 0).show();
                        return;
                    }
                    PairingDialog promoCodeDialog = mainActivity21.documentList;
                    // Any earlier access-code dialog is cancelled before the new one replaces it
                    // in documentList, so only one stays referenced.
                    if (promoCodeDialog != null) {
                        promoCodeDialog.cancel();
                    }
                    PairingDialog promoDialog = new PairingDialog(mainActivity21, mainActivity21.prefs, new LicenseResultConsumer(mainActivity21));
                    mainActivity21.documentList = promoDialog;
                    AlertDialog alertDialog = promoDialog.dialog;
                    // The activity is checked again through the dialog's own reference; if it is
                    // gone, the new dialog is cancelled without being shown.
                    if (!promoDialog.activity.isFinishing() && !promoDialog.activity.isDestroyed()) {
                        alertDialog.show();
                        if (alertDialog.getWindow() != null) {
                            // Keeps the access code out of screenshots.
                            alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                        // The buttons are fetched after show because AlertDialog creates them only
                        // then; -1 is the positive button and -3 the neutral one, and
                        // PromoButtonListener handles each with its own kind.
                        alertDialog.getButton(-1).setOnClickListener(new PromoButtonListener(promoDialog, 0));
                        alertDialog.getButton(-3).setOnClickListener(new PromoButtonListener(promoDialog, 1));
                        // The keyboard action on the code field goes to EditorActionHandler kind
                        // 0, and verification starts only after every listener is set.
                        promoDialog.codeInput.setOnEditorActionListener(new EditorActionHandler(0, promoDialog));
                        promoDialog.startVerification();
                        return;
                    }
                    promoDialog.cancel();
                    return;
                }
                return;
            case 21:
                MainActivity mainActivity22 = this.activity;
                int i23 = MainActivity.ACCENT_RED;
                AccessCodeState accessCodeState2 = mainActivity22.getPrinterHelper().productDetails;
                // With no product details, an empty string is passed instead of a terms address.
                mainActivity22.openSubscriptionUrl(accessCodeState2 == null ? "" : (String) accessCodeState2.termsUrl);
                return;
            case 22:
                MainActivity mainActivity23 = this.activity;
                int i24 = MainActivity.ACCENT_RED;
                AccessCodeState accessCodeState3 = mainActivity23.getPrinterHelper().productDetails;
                mainActivity23.openSubscriptionUrl(accessCodeState3 == null ? "" : (String) accessCodeState3.privacyUrl);
                return;
            case 23:
                MainActivity mainActivity24 = this.activity;
                int i25 = MainActivity.ACCENT_RED;
                mainActivity24.showMeasurementConsent();
                return;
            case 24:
                MainActivity mainActivity25 = this.activity;
                // Details appear only when a status message exists; with an empty message the tap
                // does nothing.
                if (!mainActivity25.statusMessage.isEmpty()) {
                    // The title depends on cancelled: a translated warning title when it is true,
                    // the fixed Remote print title otherwise.
                    AlertDialog.Builder positiveButton = new AlertDialog.Builder(mainActivity25).setTitle(mainActivity25.cancelled ? L10n.translate("Verifică această informație") : "Remote print").setMessage(mainActivity25.statusMessage).setPositiveButton(L10n.translate("Am înțeles"), null);
                    JSONObject snapshot;
                    // The last printer report is copied under the PrinterDiagnostics class lock, and
                    // the dialog works only on that copy.
                    synchronized (PrinterDiagnostics.class) {
                        snapshot = PrinterDiagnostics.copyReport(PrinterDiagnostics.currentReport);
                    }
                    // The help button is added only when cancelled is true and copyReport returned
                    // a report; MainMenuListener kind 3 receives that copy.
                    if (mainActivity25.cancelled && snapshot != null) {
                        positiveButton.setNeutralButton(L10n.translate("Cere ajutor la conectare"), new MainMenuListener(mainActivity25, snapshot, 3));
                    }
                    positiveButton.show();
                    return;
                }
                return;
            case 25:
                MainActivity mainActivity26 = this.activity;
                int i26 = MainActivity.ACCENT_RED;
                mainActivity26.showSection("send");
                return;
            case 26:
                MainActivity mainActivity27 = this.activity;
                int i27 = MainActivity.ACCENT_RED;
                // Code 26 does not act immediately: it passes MainActivityTask kind 13 to
                // runAfterOnboarding.
                mainActivity27.runAfterOnboarding(new MainActivityTask(mainActivity27, 13));
                return;
            case 27:
                MainActivity mainActivity28 = this.activity;
                int i28 = MainActivity.ACCENT_RED;
                mainActivity28.syncQueue(false);
                return;
            case 28:
                MainActivity mainActivity29 = this.activity;
                int i29 = MainActivity.ACCENT_RED;
                mainActivity29.requestQrScan();
                return;
            default:
                // Any unlisted code opens the local printers section, the same as code 8.
                MainActivity mainActivity30 = this.activity;
                int i30 = MainActivity.ACCENT_RED;
                mainActivity30.showSection("local_printers");
                return;
        }
    }
}
