package app.printing;

import java.util.List;

import ro.solvador.print.MainActivity;

/** What the printer picker needs to queue a share: the activity, the printer snapshot, the documents and the share source. */
public final class PickerState {
    public MainActivity activity;
    public JobStore queue;
    public List documents;
    public String shareKey;
}
