/*
 * Drives one end-to-end Robolectric scenario of the IM companion page through the GameRig harness:
 * after sign-in, page script commands open a portrait OperateActivity, then exercise push
 * delivery, photo picking, uploading and rotating back. Each step is issued with g.run and checked
 * through g.lastScript(), the javascript: URL most recently run in the page, so every assertion
 * must follow the command that produced it. The image helper writes small PNG files into the app
 * cache for the picker to offer. GameRig.stop runs after every test.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.impl.GameToolJobsTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes image() create and compress real bitmaps, so the picked files hold
 * real PNG bytes; the landscape qualifier gives the opener a landscape screen for the companion
 * page to leave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = ExampleLauncher.BackShadow.class)
public class ImCompanionJobTest {

    @After
    public void tearDown() {
        GameRig.stop();
    }

    /**
     * The page's toggleRotate opens the IM companion page in portrait, which gets
     * pushes; a pick returns the chosen image as JSON, and its upload reaches the back end; back
     * on the opener page, its rotate handler runs.
     */
    @Test
    public void companionPageInPortraitPicksAndUploadsMedia() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        // The rotate-back handler is registered before toggleRotate, so onRotateBack is known when
        // the companion page closes at the end of the test.
        g.run("tap thee_ope_id_fab", "js ssbq_chat registerEvent chat_rotate_event|onRotateBack", "js ssbq_chat toggleRotate ?room=guild");
        Activity companion = g.device.top().get();
        assertTrue(companion instanceof OperateActivity);
        // The companion page asks for portrait even though the device configuration is landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, companion.getRequestedOrientation());
        // The text given to toggleRotate ("?room=guild") is appended to the base URL plus
        // /page/im.
        assertEquals(GameRig.server.baseUrl() + "/page/im?room=guild", shadowOf(g.device.page()).getLastLoadedUrl());
        // The chat_msg_event handler has to be registered before the push; the push body then
        // arrives as the single quoted argument of window.onChat.
        g.run("js ssbq_chat registerEvent chat_msg_event|onChat", "push " + g.uid() + " {\"text\":\"in portrait\"}");
        assertEquals("javascript:window.onChat('{\"text\":\"in portrait\"}');", g.lastScript());

        File a = image("a.png");
        File b = image("b.png");
        // Two files are offered while photoMaxNum is 1, so only the first, a, comes back, as
        // checked below.
        g.run("js ssbq_chat openPhotoAlbum {\"photoMaxNum\":1,\"successFuncName\":\"onPicked\"}", "pick " + a + " " + b);
        String script = g.lastScript();
        assertTrue(script, script.startsWith("javascript:window.onPicked('"));
        // scriptArg strips the window.onPicked(' ... ') wrapper, leaving the JSON array text.
        JSONArray picked = new JSONArray(GameToolJobsTest.scriptArg(script));
        assertEquals(1, picked.length());
        JSONObject item = picked.getJSONObject(0);
        assertEquals("image/png", item.getString("mimeType"));
        assertTrue(item.getString("fileData").startsWith("data:image/jpg;base64,/9j/"));
        File stashed = new File(item.getString("filePath"));
        // filePath names a copy in the stash, not a itself; its bytes match a exactly.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(stashed.toPath()));

        // The same command is reused below: once with b's path swapped in, once unchanged after
        // the stashed copy is gone.
        String upload = "js ssbq_chat uploadFile {\"filePath\":\"" + stashed + "\",\"successFuncName\":\"onUploaded\",\"failFuncName\":\"onUploadFailed\"}";
        g.run(upload);
        assertTrue(g.lastScript(), g.lastScript().startsWith("javascript:window.onUploaded("));
        // The last entry of the server's recorded uploads is taken as the one just sent.
        byte[] sent = GameRig.server.uploads.values().toArray(new byte[0][])[GameRig.server.uploads.size() - 1];
        assertArrayEquals(Files.readAllBytes(a.toPath()), sent);
        // A successful upload deletes the stashed copy it sent.
        assertFalse(stashed.exists());
        // a file outside the stash is neither sent nor deleted
        g.run(upload.replace(stashed.toString(), b.toString()));
        assertTrue(g.lastScript(), g.lastScript().startsWith("javascript:window.onUploadFailed("));
        assertTrue(b.exists());
        // the uploaded file is gone, so a second upload fails
        g.run(upload);
        assertTrue(g.lastScript(), g.lastScript().startsWith("javascript:window.onUploadFailed("));
        // a file of no known type (the gallery gives none) is picked all the same
        g.run("js ssbq_chat openPhotoAlbum {\"photoMaxNum\":1,\"successFuncName\":\"onPicked\"}", "pick " + image("c"));
        // The picked path keeps the extensionless name c; JSON escapes each slash as \/, and
        // scriptArg leaves that escaping in place.
        assertTrue(g.lastScript(), g.lastScript().startsWith("javascript:window.onPicked(") && GameToolJobsTest.scriptArg(g.lastScript()).contains("\\/stash\\/c\""));

        // A second toggleRotate from the companion page finishes it and calls the handler
        // registered at the start.
        g.run("js ssbq_chat toggleRotate x");
        assertTrue(companion.isFinishing());
        assertEquals("javascript:window.onRotateBack();", g.lastScript());
    }

    /**
     * Writes an 8x8 single-colour bitmap as PNG into the app cache under the given name, replacing
     * any file already there; the name may have no extension, as with "c". PNG compression ignores
     * the quality value of 100.
     */
    static File image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
