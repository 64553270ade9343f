package app.printing;

import android.net.Network;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

import ro.solvador.print.MainActivity;

/**
 * Two posted jobs of the activity. The scroll form puts the scroll offset back after a render,
 * unless another render has replaced the content meanwhile. The search form ends a LAN search
 * when its 20 s window runs out.
 */
public final class JobSession implements Runnable {
    public final MainActivity activity;
    public final ScrollView scroll;
    public final int scrollY;
    public final String renderKey;
    public final LinearLayout content;
    public final int generation;
    public final CandidateCache cache;
    public final JSONObject session;
    public final Network network;

    public JobSession(MainActivity activity, ScrollView scroll, int scrollY, String renderKey, LinearLayout content) {
        this.activity = activity;
        this.scroll = scroll;
        this.scrollY = scrollY;
        this.renderKey = renderKey;
        this.content = content;
        this.generation = 0;
        this.cache = null;
        this.session = null;
        this.network = null;
    }

    public JobSession(MainActivity activity, int generation, CandidateCache cache, JSONObject session, Network network) {
        this.activity = activity;
        this.generation = generation;
        this.cache = cache;
        this.session = session;
        this.network = network;
        this.scroll = null;
        this.scrollY = 0;
        this.renderKey = null;
        this.content = null;
    }

    @Override
    public void run() {
        if (cache != null) {
            // onLanDiscoveryFinished ignores a search that is no longer the current one.
            activity.onLanDiscoveryFinished(generation, cache, session, network.getNetworkHandle());
            return;
        }
        if (activity.contentLayout == content && renderKey.equals(activity.lastRenderKey)) {
            scroll.scrollTo(0, scrollY);
        }
    }
}
