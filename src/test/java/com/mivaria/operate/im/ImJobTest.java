package com.mivaria.operate.im;

import android.content.Intent;

import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;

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
public class ImJobTest {

    @After
    public void tearDown() {
        GameRig.stop();
    }

    /**
     * IM starts with the SDK and takes the logged-in user's IM token; a message sent while
     * the user was away comes by sync, pushes come online, and their receipts go up when the game
     * comes back to the front; logout drops the user, exit stops IM.
     */
    @Test
    public void imFollowsTheLoginReceiptsMessagesAndStopsOnExit() throws Exception {
        GameRig g = GameRig.start().withIm();
        // Pushed before sign-in, this message can only arrive by sync, so it is inbox entry 0 and
        // gets the OFFLINE receipt.
        g.run("push " + g.uid() + " {\"text\":\"while away\"}");
        g.signIn();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> services = new ArrayList<>();
        // Drains every started service; others may start too, so the check is contains, not
        // equals.
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            services.add(i.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(HostService.class.getName()));
        assertEquals(g.uid(), GameRig.lastCall("im-token").p("uid"));
        assertEquals(g.uid(), ImProvider.getUid());
        assertTrue(ImProvider.getToken().startsWith("imt-"));

        // Receipts go up when the game returns to the front, hence home then open.
        g.run("push " + g.uid() + " {\"text\":\"hi\"}", "home", "open");
        List<PBThee.Message> sent = GameRig.im.inbox.get(g.uid());
        // Inbox order: entry 0 is the message sent while away, entry 1 is "hi".
        g.await(() -> receipts().contains("OFFLINE " + sent.get(0).getId())
                && receipts().contains("ONLINE " + sent.get(1).getId()));

        g.run("logout");
        g.await(() -> !GameRig.im.isOnline(g.uid()));
        // After logout the uid is the empty string, not null.
        assertEquals("", ImProvider.getUid());

        g.run("exit");
        g.await(() -> GameRig.im.online.isEmpty());
        // HostService must be the first service stopped on exit.
        assertEquals(HostService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    /** The receipts the IM stand-in was sent, as "STATUS message-id" (+ " with body" if the body, which its config excludes, was kept). */
    static List<String> receipts() {
        List<String> receipts = new ArrayList<>();
        for (PBThee.ReportReq report : GameRig.im.reports) {
            for (PBThee.Event event : report.getEventsList()) {
                if (event.getType() == PBThee.Event.Type.MESSAGE_RECEIPT) {
                    PBThee.MessageReceiptEvent receipt;
                    try {
                        receipt = PBThee.MessageReceiptEvent.parseFrom(event.getData());
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        throw new IllegalStateException(e);
                    }
                    // Only a non-empty body adds " with body".
                    receipts.add(receipt.getStatus() + " " + receipt.getMessage().getId() + (receipt.getMessage().getBody().isEmpty() ? "" : " with body"));
                }
            }
        }
        return receipts;
    }
}
