/*
 * Builds a vertical pairing help panel whose texts depend on whether a LAN printer setup is
 * available. It contains a title, an animated step diagram, a row of three equal-width step
 * buttons, an explanation line and, without LAN, a download button. Each step button gets a
 * listener that carries its index, and the diagram gets a bridge to this view. selectStep shows
 * the matching description and restyles the buttons. onMeasure sizes the explanation to fit the
 * tallest description, so switching steps never changes the panel's height.
 */
package app.printing;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.solvador.print.L10n;

/**
 * Three-step pairing help: a diagram, step buttons, an explanation of the
 * selected step and, without LAN, a button for the Windows app.
 */
public final class PairingHelpView extends LinearLayout {
  public final Button[] stepButtons = new Button[3];
  /**
   * Indexed like stepButtons, so index i gives the text shown for button i.
   */
  public final String[] stepDescriptions;
  public final SetupStepsView diagram;
  public final TextView explanationView;

  public PairingHelpView(Activity activity, boolean hasLan) {
    super(activity);
    setOrientation(VERTICAL);
    setPadding(dp(16), dp(12), dp(16), dp(12));

    addView(
        LocalIntakeUtils.createTextView(
            activity,
            L10n.translate(
                hasLan ? "E simplu, în 3 pași" : "Conectează telefonul în 3 pași"),
            17,
            0xFF142E40,
            true));

    stepDescriptions =
        hasLan
            ? new String[] {
              L10n.translate("Conectează telefonul la Wi-Fi. Imprimanta trebuie să fie în aceeași rețea."),
              L10n.translate("Alege imprimanta găsită. O adăugăm fără alte confirmări."),
              L10n.translate("Alege un document și imprimă direct, fără calculator."),
            }
            : new String[] {
              L10n.translate("Pe calculator, deschide qri.ro/print și instalează Remote print. Codul QR apare automat."),
              L10n.translate("Scanează QR-ul sau introdu codul primit de la persoana de lângă calculator."),
              L10n.translate("După conectare, imprimantele calculatorului apar automat în telefon."),
            };

    // The diagram is given a bridge back to this view and a fixed height of 78dp.
    diagram = new SetupStepsView(activity, new IntConsumerBridge(this), hasLan);
    LayoutParams diagramParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(78));
    addView(diagram, diagramParams);

    LinearLayout stepsRow = new LinearLayout(activity);
    stepsRow.setBaselineAligned(false);
    String[] stepLabels = hasLan ? new String[3] : new String[3];
    if (hasLan) {
      stepLabels[0] = L10n.translate("1. Telefon pe Wi-Fi");
      stepLabels[1] = L10n.translate("2. Alege");
      stepLabels[2] = L10n.translate("3. Printează");
    } else {
      stepLabels[0] = L10n.translate("1. Instalează");
      stepLabels[1] = L10n.translate("2. QR sau cod");
      stepLabels[2] = L10n.translate("3. Printează");
    }
    // Exactly three buttons are built, matching the lengths of the label and description arrays.
    for (int i = 0; i < 3; i++) {
      Button button = new Button(activity);
      stepButtons[i] = button;
      button.setAllCaps(false);
      button.setText(stepLabels[i]);
      button.setTextSize(12);
      button.setSingleLine(false);
      button.setMinWidth(0);
      button.setMinimumWidth(0);
      button.setMinHeight(dp(48));
      button.setMinimumHeight(dp(48));
      button.setGravity(Gravity.CENTER);
      button.setPadding(dp(3), dp(8), dp(3), dp(8));
      // Stable tags let the buttons be found by index without holding references to them.
      button.setTag("pairing-help-step-" + i);
      // The accessibility description joins the short label and the full step text, so a screen
      // reader announces both.
      button.setContentDescription(stepLabels[i] + ". " + stepDescriptions[i]);
      final int stepIndex = i;
      button.setOnClickListener(new SelectionClickListener(this, stepIndex));
      // Zero width with weight 1 splits the row into equal thirds, whatever the label lengths.
      LayoutParams stepParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
      // A 4dp gap is placed before every button except the first.
      stepParams.setMargins(i == 0 ? 0 : dp(4), 0, 0, 0);
      stepsRow.addView(button, stepParams);
    }
    LayoutParams stepsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    addView(stepsRow, stepsParams);

    explanationView = new TextView(activity);
    explanationView.setTextSize(13);
    explanationView.setTextColor(0xFF64748B);
    explanationView.setGravity(Gravity.CENTER_VERTICAL);
    explanationView.setPadding(0, dp(4), 0, dp(4));
    explanationView.setTag("pairing-help-explanation");
    LayoutParams explanationParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    addView(explanationView, explanationParams);

    Button downloadButton = new Button(activity);
    downloadButton.setText(L10n.translate("Aplicația Windows") + " · download.example/print");
    downloadButton.setAllCaps(false);
    downloadButton.setSingleLine(false);
    downloadButton.setTextSize(14);
    downloadButton.setTextColor(0xFFFFFFFF);
    downloadButton.setBackground(roundedBackground(0xFF007782, false));
    downloadButton.setMinHeight(dp(48));
    downloadButton.setMinimumHeight(dp(48));
    downloadButton.setCompoundDrawablesWithIntrinsicBounds(
        new IconDrawable("computer", 0xFFFFFFFF, dp(22)), null, null, null);
    downloadButton.setCompoundDrawablePadding(dp(8));
    downloadButton.setPadding(dp(12), dp(8), dp(12), dp(8));
    downloadButton.setTag("pairing-help-download");
    downloadButton.setContentDescription(L10n.translate("Deschide qri.ro/print pentru descărcarea aplicației Windows"));
    downloadButton.setOnClickListener(new ActionClickListener2(3, this));
    // The button is built in both modes, but it is attached to the panel only when there is no
    // LAN.
    if (!hasLan) {
      LayoutParams downloadParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      addView(downloadButton, downloadParams);
    }
    // Called last, once explanationView and every button exist, so step 0 starts out selected.
    selectStep(0);
  }

  /**
   * Returns a new drawable on each call, with 12dp corners and, when stroke is set, a 1dp light
   * outline.
   */
  public final GradientDrawable roundedBackground(int color, boolean stroke) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(dp(12));
    if (stroke) background.setStroke(dp(1), 0xFFC8E4E7);
    return background;
  }

  /**
   * Converts dp to pixels with the screen density and rounds. For example, 16dp at density 2.75
   * gives 44px.
   */
  public final int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final void setDiagramActive(boolean active) {
    // Turning animation off also cancels the pending invalidator and clears scheduled, so the next
    // activation can schedule a redraw again. Turning it on starts with an invalidate.
    diagram.animating = active;
    if (!active) {
      diagram.removeCallbacks(diagram.invalidator);
      diagram.scheduled = false;
      return;
    }
    diagram.invalidate();
  }

  public final void selectStep(int index) {
    // Returns while explanationView is still unassigned, which covers calls that arrive before the
    // constructor finishes.
    if (explanationView == null) return;
    // index must be 0 to 2, or the array access throws.
    explanationView.setText(stepDescriptions[index]);
    for (int i = 0; i < stepButtons.length; i++) {
      boolean selected = i == index;
      stepButtons[i].setSelected(selected);
      // The selected button gets a filled teal background with white text. The others get a white
      // background, teal text and an outline.
      stepButtons[i].setTextColor(selected ? 0xFFFFFFFF : 0xFF007782);
      stepButtons[i].setBackground(
          roundedBackground(selected ? 0xFF007782 : 0xFFFFFFFF, !selected));
    }
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Runs the normal measure first, so the explanation's measured width is available for laying
    // out the text.
    int width =
        explanationView.getMeasuredWidth()
            - explanationView.getCompoundPaddingLeft()
            - explanationView.getCompoundPaddingRight();
    // With no width yet, e.g. on an early pass, the explanation keeps its current height.
    if (width <= 0) return;
    int textHeight = 0;
    for (String description : stepDescriptions) {
      // Each description is laid out with the view's own paint, padding, breaking, hyphenation and
      // spacing, and the tallest result is kept.
      textHeight =
          Math.max(
              textHeight,
              StaticLayout.Builder.obtain(
                      description,
                      0,
                      description.length(),
                      explanationView.getPaint(),
                      width)
                  .setIncludePad(explanationView.getIncludeFontPadding())
                  .setBreakStrategy(explanationView.getBreakStrategy())
                  .setHyphenationFrequency(explanationView.getHyphenationFrequency())
                  .setLineSpacing(
                      explanationView.getLineSpacingExtra(),
                      explanationView.getLineSpacingMultiplier())
                  .build()
                  .getHeight());
    }
    // The height is never less than 78dp, even when every description is short.
    int desiredHeight =
        Math.max(
            dp(78),
            textHeight
                + explanationView.getCompoundPaddingTop()
                + explanationView.getCompoundPaddingBottom());
    ViewGroup.LayoutParams parameters = explanationView.getLayoutParams();
    // Measures again only when the height actually changes, so a stable height costs no second
    // pass.
    if (parameters.height != desiredHeight) {
      parameters.height = desiredHeight;
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
