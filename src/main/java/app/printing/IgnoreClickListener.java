package app.printing;

import android.net.Network;
import android.view.View;
import android.widget.PopupMenu;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/**
 * The "more" menu of a discovered LAN printer: ignoring it hides the printer and its aliases from
 * later searches on this network (ListSyncMenuListener).
 */
public final class IgnoreClickListener implements View.OnClickListener {
    public final Network network;
    public final JSONObject account;
    public final JSONObject printer;
    public final MainActivity activity;

    public IgnoreClickListener(Network network, JSONObject account, JSONObject printer, MainActivity activity) {
        this.network = network;
        this.account = account;
        this.printer = printer;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PopupMenu menu = new PopupMenu(activity, view);
        menu.getMenu().add(L10n.translate("Ignoră imprimanta"))
                .setOnMenuItemClickListener(new ListSyncMenuListener(network, account, printer, activity));
        menu.show();
    }
}
