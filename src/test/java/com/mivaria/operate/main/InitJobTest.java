package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.mivaria.operate.main.initialize.StartupJobsRig;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

/** The init job through TheeOperate, as the example game calls it, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {
    StartupJobsRig rig;

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void initWithTheStandInsGameEndsInSuccessOnceAfterTheConfigRequest() throws Exception {
        rig = new StartupJobsRig();
        int before = rig.server.calls.size();
        rig.initToSuccess();
        rig.device.settle();

        assertEquals(Arrays.asList("true/0"), rig.inits);
        assertTrue(rig.server.calls.subList(before, rig.server.calls.size()).stream().anyMatch(c -> c.endpoint.equals("conf")
                && c.device.optString("GAME_KEY").equals(BackendServer.GAME_ID)));
    }

    @Test
    public void unknownGameShowsTheConfigErrorWhoseQuitEndsInCode11() throws Exception {
        rig = new StartupJobsRig();
        rig.init("99999");
        rig.until(() -> rig.shown("Unknown game: 99999"), "config error dialog");

        rig.device.tap("Quit game");

        assertEquals(Arrays.asList("false/11"), rig.inits);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
