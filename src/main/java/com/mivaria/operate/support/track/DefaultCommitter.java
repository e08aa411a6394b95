package com.mivaria.operate.support.track;

import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

/**
 * Posts each event to the tracker api as a form: {@code event} with the event name, plus one
 * field per attribute. Fire and forget.
 */
public class DefaultCommitter implements Tracker.Committer {
    public final String api;

    public DefaultCommitter(String api) {
        this.api = api;
    }

    @Override
    public void commit(TrackEvent event) {
        HashMap<String, String> body = new HashMap<>(event.attributes);
        body.put("event", event.name);
        Request.post()
                .api(api)
                .body(body)
                .commit();
    }
}
