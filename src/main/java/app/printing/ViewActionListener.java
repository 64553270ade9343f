package app.printing;

import android.view.View;

import app.legal.LegalDocs;
import ro.solvador.print.MainActivity;

/** Opens the published terms (which 0) or privacy policy (which 1) from the legal dialog. */
public final class ViewActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LegalDocs docs;
    public final int which;

    public ViewActionListener(MainActivity activity, LegalDocs docs, int which) {
        this.activity = activity;
        this.docs = docs;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        activity.openDocumentUrl(which == 0 ? docs.termsUrl : docs.privacyUrl);
    }
}
