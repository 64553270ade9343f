/*
 * Maps a server or billing error code to a localized message through L10n.translate. Each known
 * billing code has its own text, and any other code gets a generic message asking the user to
 * check the connection and retry.
 */
package app.printing;

import ro.solvador.print.L10n;

/** Texts for the error codes that the server and billing give; an unknown or empty code gets the generic one. */
public final class ErrorMessages {
    /**
     * Holds only a static method, so it is never instantiated.
     */
    private ErrorMessages() {
    }

    public static String forCode(String code) {
        // A switch on a null String throws NullPointerException, so null is turned into the empty
        // string, which reaches the default text.
        switch (code == null ? "" : code) {
            // Each case returns at once, so no case falls through into the next.
            case "billing_pending":
                return L10n.translate("Plata este în așteptare în Google Play. Premium se activează după ce plata este confirmată.");
            case "billing_unavailable":
                return L10n.translate("Abonamentul Premium nu este disponibil momentan pe acest telefon. Planul Free rămâne activ.");
            case "billing_restore_expired":
                return L10n.translate("Abonamentul Google Play a expirat. Poți alege din nou Premium.");
            case "billing_restore_conflict":
                return L10n.translate("Abonamentul este folosit de alt cont. Verifică abonamentele în Google Play sau contactează support@mail.example.");
            case "billing_restore_limited":
                return L10n.translate("Abonamentul a fost mutat de prea multe ori în ultima vreme. Reîncearcă mai târziu sau contactează support@mail.example.");
            case "billing_restore_inactive":
                return L10n.translate("Abonamentul Google Play nu este activ. Verifică plata în Google Play.");
            case "billing_identity_mismatch":
                return L10n.translate("Achiziția aparține altui cont Google Play sau altei conectări. Premium nu s-a schimbat.");
            case "billing_purchase_invalid":
                return L10n.translate("Google Play nu a confirmat această achiziție. Premium nu a fost activat și nu s-a făcut o plată nouă.");
            // Null, empty and unrecognised codes all land here, including server codes that are
            // not billing codes.
            default:
                return L10n.translate("Abonamentul nu poate fi verificat momentan. Verifică internetul și reîncearcă; nu se pierde nimic din coadă.");
        }
    }
}
