package com.mivaria.operate.component.notch;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test shadow: a device with a notch. Robolectric puts no display cutout into window insets, so
 * while {@link #cutout} is set every window's insets report it.
 */
@Implements(WindowInsets.class)
public class CutoutShadow {
    public static DisplayCutout cutout;

    @RealObject
    public WindowInsets real;

    @Implementation
    protected DisplayCutout getDisplayCutout() {
        // With no cutout set, the real method answers, so tests without a notch see default
        // insets.
        return cutout != null ? cutout : reflector(InsetsReflector.class, real).getDisplayCutout();
    }

    @ForType(WindowInsets.class)
    interface InsetsReflector {
        @Direct
        DisplayCutout getDisplayCutout();
    }
}
