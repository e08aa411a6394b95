/*
 * Exercises the SDK's small persistence helpers against the Robolectric application. These are
 * typed settings with defaults, a shared preference store, serialization of a class to its own
 * file, and properties files in nested directories that have not yet been made.
 */
package com.mivaria.operate.support.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PersistTest {
    private Context context;

    /**
     * This runs before each test, so every test starts with Options built on the application
     * context.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        new AlContext.Options(context);
    }

    @Test
    public void publicSettingReadsWhatWasSetAndDefaultsWithoutContext() {
        // set is called with an int, a boolean and a String, and get returns the type of the
        // default it is given.
        PublicSetting.set(context, "sdk_api_env", 2);
        PublicSetting.set(context, "sdk_username_login", true);
        PublicSetting.set(context, "sdk_api_domain", "http://127.0.0.1:1");
        assertEquals(2, PublicSetting.get("sdk_api_env", 0));
        assertTrue(PublicSetting.get("sdk_username_login", false));
        assertEquals("http://127.0.0.1:1", PublicSetting.get("sdk_api_domain", ""));
        // A key that was never set gives back the default.
        assertEquals(7, PublicSetting.get("absent", 7));

        // With no app context, get returns the default 0 although 2 was stored, so reads depend on
        // AlContext.appContext.
        AlContext.appContext = null;
        assertEquals(0, PublicSetting.get("sdk_api_env", 0));
    }

    @Test
    public void sdkPreferenceRoundTripSharesOneStore() {
        // The value is stored through the static helper and is read below both through get and
        // through the store that instance() returns.
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_AUTO_LOGIN_SOURCE");
        SdkPreference.set("guide", true);
        SdkPreference.set("clicker_click_Floating_x", 42);
        assertEquals("KEY_AUTO_LOGIN_SOURCE", SdkPreference.get("KEY_LOGIN_SOURCE", ""));
        assertTrue(SdkPreference.get("guide", false));
        // An int written with set can be read with getInt on the same store.
        assertEquals(42, SdkPreference.instance().getInt("clicker_click_Floating_x", 0));
        assertEquals("", SdkPreference.get("absent", ""));
    }

    public static class Entity implements Serializable {
        public String token;
    }

    @Test
    public void serializeRoundTripAndNullWhenAbsent() {
        // The file is deleted first, so the null case holds whatever an earlier run left behind;
        // fileOf gives the path used for that class.
        SdkSerialize.fileOf(Entity.class).delete();
        assertNull(SdkSerialize.deserialize(Entity.class));

        Entity entity = new Entity();
        entity.token = "t-1";
        // serialize reports success with true, and deserialize reads the same class's file back.
        assertTrue(SdkSerialize.serialize(entity));
        assertEquals("t-1", SdkSerialize.deserialize(Entity.class).token);
    }

    @Test
    public void propertiesStoreAndLoadThroughATouchedFile() {
        // The directories a/b do not exist yet, and touchIfNeed is expected to create them
        // together with the file.
        File file = new File(context.getCacheDir(), "a/b/record.properties");
        assertTrue(SdkFileIO.touchIfNeed(file));
        assertTrue(SdkFileIO.accessible(file));
        // A path that does not exist is reported as not accessible.
        assertFalse(SdkFileIO.accessible(new File(context.getCacheDir(), "none")));

        Properties properties = new Properties();
        properties.put("api.example", "123");
        SdkProperties.store(file, properties);
        // A key containing dots survives the store and load round trip unchanged.
        assertEquals("123", SdkProperties.load(file).getProperty("api.example"));
    }
}
