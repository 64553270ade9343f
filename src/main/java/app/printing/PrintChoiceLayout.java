/*
 * Builds the "how do you want to print" setup screen: a heading, two tappable choice cards
 * (directly to a network printer, or through a computer), a free-pages note and a "later" link.
 * Each card runs its task both when the card is tapped and when its action button is tapped. The
 * direct card also holds a PrinterSearchView and an empty resultsList for found printers. On short
 * screens the compact flag, fixed once in the constructor, reduces the spacing and the height of
 * the search view.
 */
package app.printing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrintChoiceLayout extends LinearLayout {
    /**
     * compact is true when the screen is at most 720 dp tall. Because it is final, it does not
     * follow later configuration changes while the view lives.
     */
    public final boolean compact;
    public final PrinterSearchView printerView;
    public final LinearLayout resultsList;

    public PrintChoiceLayout(MainActivity context, MainActivityTask discover, MainActivityTask connectComputer, MainActivityTask later) {
        super(context);
        setOrientation(VERTICAL);
        // A screen 640 dp tall is compact, which gives a 42 dp search view and a 12 dp gap after
        // the subtitle instead of 54 dp and 20 dp.
        compact = getResources().getConfiguration().screenHeightDp <= 720;
        addView(createText(L10n.translate("Cum vrei să printezi?"), 23, 0xFF142E40, true));
        addSpacer(this, 5);
        addView(createText(L10n.translate("Alege ce ți se potrivește."), 15, 0xFF64748B, false));
        addSpacer(this, compact ? 12 : 20);

        LinearLayout direct = createChoiceRow(discover, true);
        direct.setTag("setup-direct-choice");
        printerView = new PrinterSearchView(context);
        LinearLayout.LayoutParams radarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(compact ? 42 : 54));
        radarParams.topMargin = dp(compact ? 8 : 12);
        // Added after createChoiceRow returns, the search view sits inside the direct card below
        // its action button, and resultsList follows below it.
        direct.addView(printerView, radarParams);

        resultsList = new LinearLayout(context);
        resultsList.setOrientation(VERTICAL);
        // The tag lets the results container be found with findViewWithTag, so rows can be added
        // to it.
        resultsList.setTag("lan-discovery-results");
        direct.addView(resultsList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(direct);

        addSpacer(this, compact ? 10 : 14);
        LinearLayout computer = createChoiceRow(connectComputer, false);
        computer.setTag("setup-pc-choice");
        addView(computer);

        addSpacer(this, compact ? 10 : 16);
        TextView free = createText(L10n.translate("10 pagini gratuite pe lună · Fără cont"), 12, 0xFF64748B, false);
        free.setGravity(Gravity.CENTER);
        addView(free);

        TextView skip = createText(L10n.translate("Mai târziu"), 14, 0xFF007782, true);
        skip.setGravity(Gravity.CENTER);
        // A minimum height of 48 dp keeps this text-only link a comfortable touch target.
        skip.setMinHeight(dp(48));
        skip.setOnClickListener(v -> later.run());
        addView(skip);
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 5 dp is 13.75, which becomes 14 px.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A spacer is an empty View 1 px wide and dp tall that only adds vertical gap.
     */
    public final void addSpacer(LinearLayout layout, int dp) { layout.addView(new View(getContext()), new LinearLayout.LayoutParams(1, dp(dp))); }

    public final TextView createText(String text, int sp, int color, boolean bold) {
        return LocalIntakeUtils.createTextView(getContext(), text, sp, color, bold);
    }

    public final LinearLayout createChoiceRow(Runnable action, boolean direct) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setPadding(dp(18), dp(compact ? 10 : 16), dp(18), dp(compact ? 10 : 14));
        GradientDrawable base = LocalIntakeUtils.createRoundedBackground(getContext(), 0xFFFFFFFF, 18, true);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007F8B), base, null));
        row.setClickable(true);
        row.setFocusable(true);
        // The same action is given to the button below, so tapping either the card or the button
        // runs it.
        row.setOnClickListener(new ClickAction(action, 1));

        LinearLayout top = new LinearLayout(getContext());
        top.setGravity(Gravity.CENTER_VERTICAL);
        Context context = getContext();
        String iconName = direct ? "printer" : "computer";
        ImageView icon = new ImageView(context);
        // The 28 dp icon inside 12 dp padding on each side needs 52 dp, which fits the 54 dp box
        // set below.
        icon.setImageDrawable(new IconDrawable(iconName, 0xFF007782, LocalIntakeUtils.dpToPx(context, 28)));
        icon.setPadding(LocalIntakeUtils.dpToPx(context, 12), LocalIntakeUtils.dpToPx(context, 12), LocalIntakeUtils.dpToPx(context, 12), LocalIntakeUtils.dpToPx(context, 12));
        icon.setBackground(LocalIntakeUtils.createRoundedBackground(context, 0xFFEAF7F8, 16, false));
        // The icon is hidden from accessibility because the title text beside it already names the
        // choice.
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));
        LinearLayout text = new LinearLayout(getContext());
        text.setOrientation(VERTICAL);
        text.setPadding(dp(12), 0, 0, 0);
        text.addView(createText(L10n.translate(direct ? "Direct la imprimantă" : "Prin calculator"), 19, 0xFF142E40, true));
        text.addView(createText(L10n.translate(direct ? "Fără calculator" : "De oriunde"), 12, 0xFF007782, true));
        // A width of 0 with weight 1 makes the text column take all the width left after the icon.
        top.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(top);

        addSpacer(row, compact ? 8 : 12);
        String body = direct ? "Telefonul și imprimanta sunt în aceeași rețea." : "PC-ul de lângă imprimantă trebuie să fie pornit.";
        row.addView(createText(L10n.translate(body), 14, 0xFF64748B, false));
        addSpacer(row, compact ? 10 : 14);
        row.addView(LocalIntakeUtils.createActionButton(getContext(), L10n.translate(direct ? "Caută imprimante" : "Conectează PC"), direct ? "search" : "qr", action), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
