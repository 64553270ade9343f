/*
 * Builds and runs a printer picker dialog. The constructor filters and deep-copies the offered
 * printers, settles a supported color mode for each one, and lays out one card per printer inside
 * a height-capped scroll view. selectColorMode makes a printer the selection and restarts a
 * five-second countdown through scheduleTimeout. Touch exploration and copies mode hold that
 * countdown until the user makes an explicit pick. choosePrinter resolves the chosen printer
 * through the job store and asks the activity to enqueue the documents, while cancel closes the
 * document sessions instead. Both paths set finished, and most entry points return early once
 * finished or detached is true.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.scan.DialogCancelAction;
import app.scan.DialogClickAction;
import labels.Strings;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import app.security.KeyMaterial;

public final class PrinterPickerDialog {
    public final MainActivity activity;
    public final PickerState printContext;
    /**
     * Holds deduplicated, non-virtual copies of the source printers in source order. The cards,
     * colorModes and printerRows are all keyed by each copy's id.
     */
    public final ArrayList<JSONObject> printers = new ArrayList<>();
    /**
     * The copy whose id equals selectedId, or null when none matched. Only this printer's card
     * gets the highlighted background and the default marker in its info line.
     */
    public final JSONObject defaultPrinter;
    public final LinearLayout rowsContainer;
    public final AlertDialog dialog;
    public final TextView statusView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The countdown that scheduleTimeout starts and that stopCountdown, enableCopies and
     * selectColorMode pause. This class sets its running, startTime, version and durationMillis
     * fields directly.
     */
    public final CountdownTimer autoCloseTimer;
    /**
     * Maps each printer id to its color mode. The constructor fills it for every kept printer, so
     * choosePrinter always finds a value.
     */
    public final HashMap<String, String> colorModes = new HashMap<>();
    public final HashMap<String, View> printerRows = new HashMap<>();
    /**
     * Maps a printer id to its duplex mode. choosePrinter falls back to simplex for any id missing
     * here.
     */
    public final HashMap<String, String> duplexModes = new HashMap<>();
    /**
     * Starts as defaultPrinter and is changed by selectColorMode and preselect. While it is null,
     * the countdown cannot start and the neutral button stays disabled.
     */
    public JSONObject selectedPrinter;
    public boolean copiesEnabled;
    public boolean touchExploration;
    /**
     * True while the countdown waits for an explicit pick. scheduleTimeout will not start the
     * countdown while this is set.
     */
    public boolean awaitingSelection;
    public boolean paused;
    public boolean finished;
    public boolean detached;
    /**
     * Sent only when copiesEnabled is true. It starts at 1, matching the count label that
     * enableCopies creates.
     */
    public int copies = 1;

    public PrinterPickerDialog(MainActivity activity, JSONArray sourcePrinters, String selectedId, HashMap<String, String> selectedColors, PickerState printContext) {
        this.activity = activity;
        this.printContext = printContext;
        HashSet<String> seen = new HashSet<>();
        JSONObject selected = null;
        for (int i = 0; i < sourcePrinters.length(); i++) {
            JSONObject source = sourcePrinters.optJSONObject(i);
            // Skips non-objects, entries without an id, virtual printers and repeated ids.
            // seen.add returns false on a repeat, so the first occurrence wins; for example, ids
            // [a, a, b] keep a and b.
            if (source == null
                    || source.optString("id").isEmpty()
                    || source.optBoolean("is_virtual")
                    || !seen.add(source.optString("id"))) {
                continue;
            }
            // Works on a deep copy, so later changes to the source array do not alter the dialog's
            // printers.
            JSONObject printer = snapshot(source);
            printers.add(printer);
            String mode = selectedColors.get(printer.optString("id"));
            // An unsupported saved mode falls back to the capabilities' default color, else mono.
            // If that is also unsupported, it uses mono when the printer supports it and color
            // otherwise. Example: saved color on a mono-only printer with no defaults gives mono.
            if (!Checks.supportsColorMode(mode, printer)) {
                JSONObject capabilities = printer.optJSONObject("capabilities");
                JSONObject defaults = capabilities == null ? null : capabilities.optJSONObject("defaults");
                mode = defaults == null ? "mono" : defaults.optString("color", "mono");
                if (!Checks.supportsColorMode(mode, printer)) mode = Checks.supportsColorMode("mono", printer) ? "mono" : "color";
            }
            colorModes.put(printer.optString("id"), mode);
            // A null selectedId matches nothing, since equals(null) is false.
            if (printer.optString("id").equals(selectedId)) selected = printer;
        }
        defaultPrinter = selected;
        selectedPrinter = defaultPrinter;

        LinearLayout root = new LinearLayout(this.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(8));
        root.setBackground(roundedBackground(-787973, 20));

        TextView title = createText(L10n.translate("Unde print\u0103m?"), 23, -15321277, true);
        title.setCompoundDrawablesWithIntrinsicBounds(
                new IconDrawable("printer", -16746622, dp(28)), null, null, null);
        title.setCompoundDrawablePadding(dp(10));
        root.addView(title);

        // Starts empty. It is filled when there is no default printer, in copies mode, or when the
        // countdown is stopped.
        statusView = createText("", 14, -9930618, false);
        statusView.setPadding(0, dp(10), 0, dp(14));
        root.addView(statusView);
        LinearLayout list = new LinearLayout(this.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Sits above the printer list; enableCopies later appends the copies row into it.
        rowsContainer = list;
        root.addView(rowsContainer);

        LinearLayout choices = new LinearLayout(this.activity);
        choices.setOrientation(LinearLayout.VERTICAL);
        for (JSONObject printer : printers) {
            // Only the default printer's card is highlighted at first. selectColorMode later
            // repaints every card the same way for a new selection.
            boolean isDefault = defaultPrinter != null && printer.optString("id").equals(defaultPrinter.optString("id"));
            LinearLayout card = new LinearLayout(this.activity);
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header = new LinearLayout(this.activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            GradientDrawable background = roundedBackground(isDefault ? -1968651 : -1, 14);
            background.setStroke(dp(1), isDefault ? -16746622 : -1971217);
            // The mask is its own rounded drawable, which keeps the ripple inside the card's
            // rounded corners.
            card.setBackground(new RippleDrawable(ColorStateList.valueOf(621058468), background, roundedBackground(-1, 14)));
            card.setClickable(true);
            card.setFocusable(true);
            TextView icon = createText("", 16, -16746622, false);
            icon.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable("printer", -16746622, dp(30)), null, null, null);
            // The icon is hidden from accessibility because the header's content description
            // already names the printer.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            header.addView(icon, new LinearLayout.LayoutParams(dp(40), LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout details = new LinearLayout(this.activity);
            details.setOrientation(LinearLayout.VERTICAL);
            TextView name = createText(printer.optString("name", L10n.translate("Imprimant\u0103")), 16, -15321277, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(name);
            RouteChipView badge = new RouteChipView(this.activity, PrinterUtils.getPrinterSource(printer));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            badgeParams.topMargin = dp(4);
            details.addView(badge, badgeParams);
            String deviceName = printer.optString("device_name", L10n.translate("Calculator"));
            String availability = L10n.translate(printer.optBoolean("online") ? "Disponibil\u0103" : "Va a\u0219tepta reconectarea");
            TextView info = createText(deviceName + " \u00b7 " + availability
                    + (isDefault ? L10n.translate(" \u00b7 Implicit\u0103") : ""), 12, -9930618, false);
            info.setMaxLines(2);
            info.setPadding(0, dp(4), 0, 0);
            details.addView(info);
            header.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            // Joins the name, route label, info line and a print hint, so a screen reader
            // announces the whole header as one action.
            header.setContentDescription(printer.optString("name", L10n.translate("Imprimant\u0103")) + ". "
                    + L10n.translate(Strings.routeLabel(PrinterUtils.getPrinterSource(printer))) + ". " + info.getText()
                    + L10n.translate(". Printeaz\u0103 aici."));
            // The header and the whole card use the same listener class, with mode 0 for the
            // header and mode 1 for the card.
            header.setOnClickListener(new ItemClickListener(this, printer, 0));
            // Tags carry the printer id so that each view can be found by a stable string.
            header.setTag("quick-print-select:" + printer.optString("id"));
            card.addView(header, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            card.setOnClickListener(new ItemClickListener(this, printer, 1));
            // Stored so that selectColorMode can repaint this card and enableCopies can append a
            // duplex switch to it.
            printerRows.put(printer.optString("id"), card);
            // Printers that can do both get a mono/color toggle
            if (Checks.supportsColorMode("color", printer) && Checks.supportsColorMode("mono", printer)) {
                LinearLayout toggleRow = new LinearLayout(this.activity);
                toggleRow.setGravity(Gravity.CENTER_VERTICAL);
                toggleRow.setPadding(dp(10), dp(4), dp(10), dp(4));
                toggleRow.setBackground(roundedBackground(-1, 24));
                TextView monoLabel = createText(L10n.translate("Alb-negru"), 14, -15321277, false);
                TextView colorLabel = createText(L10n.translate("Color"), 14, -15321277, false);
                monoLabel.setGravity(Gravity.CENTER);
                colorLabel.setGravity(Gravity.CENTER);
                monoLabel.setMinHeight(dp(48));
                colorLabel.setMinHeight(dp(48));
                monoLabel.setTag("quick-print-color:" + printer.optString("id") + ":mono");
                colorLabel.setTag("quick-print-color:" + printer.optString("id") + ":color");
                Switch colorSwitch = new Switch(this.activity);
                colorSwitch.setShowText(false);
                colorSwitch.setSwitchMinWidth(dp(54));
                colorSwitch.setMinHeight(dp(48));
                colorSwitch.setTag("quick-print-color-toggle:" + printer.optString("id"));
                colorSwitch.setThumbTintList(ColorStateList.valueOf(-1));
                colorSwitch.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]},
                        new int[]{-16746622, -8680041}));
                colorSwitch.setContentDescription(L10n.translate("Alb-negru") + " / " + L10n.translate("Color"));
                // Checked means color and reflects the mode settled above.
                colorSwitch.setChecked("color".equals(colorModes.get(printer.optString("id"))));
                DispatchTask updater = new DispatchTask(colorSwitch, colorLabel, monoLabel, 18);
                // setChecked runs before the change listener is attached, so no change callback
                // fires for the initial state. The same task the handler receives is run once here
                // instead.
                updater.run();
                colorSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, updater, printer));
                monoLabel.setOnClickListener(new ColorSwitchListener(this, colorSwitch, printer, 0));
                colorLabel.setOnClickListener(new ColorSwitchListener(this, colorSwitch, printer, 1));
                toggleRow.addView(monoLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                toggleRow.addView(colorSwitch, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                toggleRow.addView(colorLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                toggleParams.topMargin = dp(10);
                card.addView(toggleRow, toggleParams);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dp(8);
            card.setLayoutParams(cardParams);
            choices.addView(card);
        }
        // With no usable printers, a hint text takes the place of the cards.
        if (printers.isEmpty()) {
            choices.addView(createText(L10n.translate("Conecteaz\u0103 un calculator \u0219i alege imprimanta \u00een aplica\u021bie."), 15, -9930618, false));
        }
        InteractionScrollView scroll = new InteractionScrollView(this, activity);
        scroll.setTag("quick-print-printers");
        scroll.setFillViewport(false);
        scroll.addView(choices);
        // The scroll height is the list's measured height, capped at 45% of the screen height, and
        // the cap is never below 90dp. Example: a 2000px screen caps at 900px, so a 600px list
        // shows in full and a 1500px list scrolls.
        int maxScrollHeight = Math.max(dp(90), (int) (this.activity.getResources().getDisplayMetrics().heightPixels * 0.45f));
        // The list is measured at most the screen width minus 88dp wide, floored at 160dp, with
        // unbounded height, to learn its natural height before the scroll view is sized.
        int availableWidth = Math.max(dp(160),
                this.activity.getResources().getDisplayMetrics().widthPixels - dp(88));
        choices.measure(
                View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(maxScrollHeight, choices.getMeasuredHeight())));
        TextView note = createText(L10n.translate("Dac\u0103 imprimanta sau calculatorul nu sunt disponibile, documentul a\u0219teapt\u0103 \u00een coada telefonului."), 12, -9930618, false);
        note.setPadding(0, dp(12), 0, 0);
        root.addView(note);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(root)
                .setNegativeButton(L10n.translate("Anuleaz\u0103"), new DialogClickAction(2, this));
        // The listener is null here because showDialog replaces the button's click handling after
        // show(). That replacement means a tap does not dismiss the dialog automatically.
        builder.setNeutralButton(L10n.translate("Mai mult timp"), null);
        dialog = builder.create();
        // Taps outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogCancelAction(1, this));
        dialog.setOnDismissListener(new DismissListener(2, this));
        autoCloseTimer = new CountdownTimer(new KeyMaterial(7),
                    new DialogHolder(this), new DialogHolder(this));
        if (defaultPrinter == null) {
            statusView.setText(L10n.translate("Alege o imprimant\u0103. Nu exist\u0103 o selec\u021bie implicit\u0103 disponibil\u0103."));
        }
    }

    /**
     * Round-trips through the JSON text to make an independent copy. A parse failure is rethrown
     * as an unchecked exception.
     */
    public static JSONObject snapshot(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(L10n.translate("Invalid printer snapshot"), e);
        }
    }

    /**
     * finished is set before any work, so any later call, including one made during the dismiss
     * below, returns at once.
     */
    public final void cancel() {
        if (finished || detached) return;
        finished = true;
        autoCloseTimer.cancel();
        if (dialog.isShowing()) dialog.dismiss();
        PickerState originalContext = printContext;
        MainActivity owner = (MainActivity) originalContext.activity;
        // Drops the activity's reference to this picker; choosePrinter does the same on its path.
        owner.dialogHolder = null;
        // Only documents with a non-null label have a session to close.
        for (PrintDocument document : (List<PrintDocument>) originalContext.documents) {
            if (document.label != null) SessionRegistry.closeSession(document.label);
        }
        owner.setStatusMessage(L10n.translate("Partajare anulat\u0103. Documentele existente \u00een coad\u0103 nu au fost modificate."), false);
    }

    // Other names the callers use for cancel(), choosePrinter(), selectColorMode() and showDialog().
    public final void cancelPicker() { cancel(); }
    public final void printWith(JSONObject printer) { choosePrinter(printer); }
    public final void selectPrinter(String mode, JSONObject printer) { selectColorMode(mode, printer); }
    public final void show() { showDialog(); }

    /** A single document that already names its printer starts with that printer selected. */
    public final void preselect() {
        // Requires a non-empty document list whose first entry has a target, or it throws. Ids are
        // unique after the constructor's filtering, so at most one printer matches.
        JSONObject target = ((PrintDocument) printContext.documents.get(0)).target;
        for (JSONObject printer : printers) {
            if (printer.optString("id").equals(target.optString("printer_id"))) selectedPrinter = printer;
        }
    }

    /**
     * Ignores the call after finishing, while paused, or while the activity is finishing or
     * destroyed. finished is then set before the dismiss, so a second choice cannot follow.
     */
    public final void choosePrinter(JSONObject printer) {
        if (finished || detached || paused) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        finished = true;
        autoCloseTimer.cancel();
        dialog.dismiss();
        // The color mode is read using the original printer's id, which is the same id as the
        // copy's.
        JSONObject chosen = snapshot(printer);
        String colorMode = colorModes.get(printer.optString("id"));
        JobStore resolver = printContext.queue;
        MainActivity owner = (MainActivity) printContext.activity;
        owner.dialogHolder = null;
        try {
            // The job store turns the chosen id, checked against a snapshot of the preferences,
            // into the print target. applyColor then builds the options from that target and the
            // chosen color mode.
            JSONObject target = resolver.findPrinterOption(chosen.optString("id"), owner.prefs.snapshot());
            JSONObject options = Checks.applyColor(colorMode, target);
            // Copies and duplex are added only in copies mode; printers whose duplex was never set
            // default to simplex.
            if (copiesEnabled) {
                options = options.put("copies", copies)
                        .put("duplex", duplexModes.getOrDefault(printer.optString("id"), "simplex"));
            }
            owner.enqueuePrint((List) printContext.documents, (String) printContext.shareKey,
                    (JSONObject) resolver.files, target, options);
        } catch (Exception e) {
            // Any failure during lookup or enqueueing is shown as an error status. The dialog
            // stays dismissed and finished stays true.
            owner.setStatusMessage(e.getMessage(), true);
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, density 2.75 turns 20 into 55.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Setting touchExploration and awaitingSelection means later calls to scheduleTimeout and
     * selectColorMode hold the countdown rather than restart it. The countdown is also paused
     * right away.
     */
    public final void enableCopies() {
        copiesEnabled = true;
        touchExploration = true;
        awaitingSelection = true;
        autoCloseTimer.pause();
        statusView.setText(L10n.translate("Alege imprimanta c\u00e2nd e\u0219ti preg\u0103tit."));
        LinearLayout copiesRow = new LinearLayout(activity);
        copiesRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView copiesLabel = createText(L10n.translate("Exemplare"), 15, -15321277, true);
        // Starts at 1, matching the initial value of the copies field.
        TextView copiesCount = createText("1", 18, -15321277, true);
        copiesCount.setGravity(Gravity.CENTER);
        Button decrease = new Button(activity);
        Button increase = new Button(activity);
        decrease.setText("\u2212");
        increase.setText("+");
        decrease.setContentDescription(L10n.translate("Mai pu\u021bine exemplare"));
        increase.setContentDescription(L10n.translate("Mai multe exemplare"));
        decrease.setOnClickListener(new QuantityStepListener(this, copiesCount, 0));
        increase.setOnClickListener(new QuantityStepListener(this, copiesCount, 1));
        copiesRow.addView(copiesLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        copiesRow.addView(decrease, new LinearLayout.LayoutParams(dp(54), dp(48)));
        copiesRow.addView(copiesCount, new LinearLayout.LayoutParams(dp(38), LinearLayout.LayoutParams.WRAP_CONTENT));
        copiesRow.addView(increase, new LinearLayout.LayoutParams(dp(54), dp(48)));
        rowsContainer.addView(copiesRow);
        for (JSONObject printer : printers) {
            JSONObject capabilities = printer.optJSONObject("capabilities");
            JSONArray modes = capabilities == null ? null : capabilities.optJSONArray("duplex_modes");
            // Long-edge duplex is preferred over short-edge
            String duplexMode = "";
            // long_edge ends the scan at once, while short_edge is kept only until long_edge
            // appears. Example: [short_edge, long_edge] gives long_edge, and [simplex] gives an
            // empty mode and no switch.
            for (int i = 0; modes != null && i < modes.length(); i++) {
                String mode = modes.optString(i);
                if ("long_edge".equals(mode)) {
                    duplexMode = mode;
                    break;
                }
                if ("short_edge".equals(mode)) {
                    duplexMode = mode;
                }
            }
            // The switch is appended to the printer's card found by id, after any color toggle
            // row.
            if (!duplexMode.isEmpty()) {
                Switch duplexSwitch = new Switch(activity);
                duplexSwitch.setText(L10n.translate("Fa\u021b\u0103-verso"));
                duplexSwitch.setMinHeight(dp(48));
                duplexSwitch.setPadding(dp(10), 0, dp(10), 0);
                duplexSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, printer, duplexMode));
                ((LinearLayout) printerRows.get(printer.optString("id"))).addView(duplexSwitch);
            }
        }
    }

    /**
     * Clears paused, and stops the countdown if touch exploration is on. It starts the countdown
     * only when the dialog is showing, a printer is selected, nothing is finished or waiting, and
     * the timer is neither running nor finished.
     */
    public final void scheduleTimeout() {
        paused = false;
        AccessibilityManager accessibility = activity.getSystemService(AccessibilityManager.class);
        if (accessibility != null && accessibility.isTouchExplorationEnabled()) {
            touchExploration = true;
            stopCountdown();
        }
        if (finished || detached || awaitingSelection || selectedPrinter == null || !dialog.isShowing()) return;
        if (autoCloseTimer.running || autoCloseTimer.finished) return;
        autoCloseTimer.running = true;
        autoCloseTimer.startTime = SystemClock.elapsedRealtime();
        // startTime is recorded before the first tick, and version is incremented so that each
        // start passes a new number to tick.
        autoCloseTimer.tick(autoCloseTimer.version += 1);
    }

    /**
     * Ignored when finished, detached or paused, or when the printer lacks the mode. Otherwise it
     * records the mode, selects this printer and repaints every card so that only this one is
     * highlighted.
     */
    public final void selectColorMode(String mode, JSONObject printer) {
        if (finished || detached || paused || !Checks.supportsColorMode(mode, printer)) return;
        colorModes.put(printer.optString("id"), mode);
        selectedPrinter = printer;
        for (Map.Entry<String, View> entry : printerRows.entrySet()) {
            boolean selected = entry.getKey().equals(printer.optString("id"));
            GradientDrawable background = roundedBackground(selected ? -1968651 : -1, 14);
            background.setStroke(dp(1), selected ? -16746622 : -1971217);
            entry.getValue().setBackground(new RippleDrawable(ColorStateList.valueOf(621058468), background, roundedBackground(-1, 14)));
        }
        // A selection resets an unfinished countdown to 5 seconds, and scheduleTimeout may then
        // start it again.
        if (!autoCloseTimer.finished) {
            autoCloseTimer.pause();
            autoCloseTimer.durationMillis = 5000L;
        }
        // With touch exploration on, awaitingSelection is cleared only so that stopCountdown
        // passes its guard, sets it again and holds the countdown.
        if (touchExploration) {
            awaitingSelection = false;
            stopCountdown();
            return;
        }
        // Clearing awaitingSelection lets scheduleTimeout start the countdown again, and the
        // neutral button is reset from its stopped state.
        awaitingSelection = false;
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(L10n.translate("Mai mult timp"));
        scheduleTimeout();
    }

    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * getButton returns null before show(), so the buttons are styled and given listeners only
     * after the dialog is shown.
     */
    public final void showDialog() {
        if (finished || detached || dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(-9930618);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(-16746622);
        // The neutral button is enabled only when a printer is selected, and it is hidden entirely
        // in copies mode.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(selectedPrinter != null);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener2(6, this));
        if (copiesEnabled) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        ViewCleaner.prepare(statusView);
        scheduleTimeout();
    }

    public final TextView createText(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        // Bold text uses the medium sans-serif family rather than a bold style.
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    // Stops the auto-print countdown until the user picks a printer.
    public final void stopCountdown() {
        // Does nothing without a selection or when already waiting, so repeated calls from
        // scheduleTimeout only take effect once.
        if (finished || detached || selectedPrinter == null || awaitingSelection) return;
        awaitingSelection = true;
        autoCloseTimer.pause();
        statusView.setText(L10n.translate("Alege imprimanta c\u00e2nd e\u0219ti preg\u0103tit."));
        // These checks keep the method from touching the buttons before show() has created them.
        if (dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(L10n.translate("Num\u0103r\u0103toare oprit\u0103"));
        }
    }
}
