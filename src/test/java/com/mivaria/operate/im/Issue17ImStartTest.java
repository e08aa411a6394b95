package com.mivaria.operate.im;

import android.content.Intent;

import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = ExampleLauncher.BackShadow.class)
public class Issue17ImStartTest {

    @After
    public void tearDown() {
        Issue17Game.stop();
    }

    /**
     * Jobs 7-9: IM starts with the SDK and takes the logged-in user's IM token; a message sent while
     * the user was away comes by sync, pushes come online, and their receipts go up when the game
     * comes back to the front; logout drops the user, exit stops IM.
     */
    @Test
    public void imFollowsTheLoginReceiptsMessagesAndStopsOnExit() throws Exception {
        Issue17Game g = Issue17Game.start();
        g.mobile();
        g.run("push " + g.uid + " {\"text\":\"while away\"}");
        g.login();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> services = new ArrayList<>();
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            services.add(i.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(HostService.class.getName()));
        BackendServer.Call token = null;
        for (BackendServer.Call call : Issue17Game.server.calls) {
            token = call.endpoint.equals("im-token") ? call : token;
        }
        assertEquals(g.uid, token.p("uid"));
        assertEquals(g.uid, ImProvider.getUid());
        assertTrue(ImProvider.getToken().startsWith("imt-"));

        g.run("push " + g.uid + " {\"text\":\"hi\"}", "home", "open");
        List<PBThee.Message> sent = Issue17Game.im.inbox.get(g.uid);
        g.await(() -> Issue17Game.receipts().contains("OFFLINE " + sent.get(0).getId())
                && Issue17Game.receipts().contains("ONLINE " + sent.get(1).getId()));

        g.run("logout");
        g.await(() -> !Issue17Game.im.isOnline(g.uid));
        assertEquals("", ImProvider.getUid());

        g.run("exit");
        g.await(() -> Issue17Game.im.online.isEmpty());
        assertEquals(HostService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
