/*
 * Reports a failed background request to a PurchaseManager on the thread it is posted to. Kind 0
 * ends a restore and kind 1 ends a subscription check, which is the kind BillingConfigTask posts.
 * Each kind clears its in-progress flag even when the owner is closed. It shows a message only
 * while the owner is open and attached.
 */
package app.printing;

import ro.solvador.print.L10n;

public final class ErrorNotifier implements Runnable {
  public final int kind;
  public final PurchaseManager owner;
  public final Exception error;

  public ErrorNotifier(PurchaseManager owner, Exception error, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.error = error;
  }

  @Override public final void run() {
    switch (kind) {
      case 0:
        {
          PurchaseManager owner = this.owner;
          owner.restoring = false;
          if (!owner.closed && owner.isAttached()) {
            Exception error = this.error;
            // Errors other than HttpStatusException are shown with the message for code "".
            owner.showError(ErrorMessages.forCode(error instanceof HttpStatusException ? ((HttpStatusException) error).errorCode : ""));
          }
          break;
        }
      default:
        {
          PurchaseManager owner = this.owner;
          owner.checking = false;
          if (!owner.closed && owner.isAttached()) {
            // The previous config is dropped, so nothing goes on using details from before the
            // failed check.
            owner.productDetails = null;
            Exception error = this.error;
            // An HTTP error shows the message for its server code; any other failure, such as a
            // network error, shows the generic connectivity message.
            owner.showError(error instanceof HttpStatusException ? ErrorMessages.forCode(((HttpStatusException) error).errorCode)
                : L10n.translate("Abonamentul nu poate fi verificat momentan. Verifică internetul și reîncearcă; nu se pierde nimic din coadă."));
          }
          break;
        }
    }
  }
}
