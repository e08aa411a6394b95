package com.mivaria.operate.support;

/**
 * Reflection helpers.
 */
public final class Reflect {

    private Reflect() {
    }

    /**
     * A new instance of the named class through its no-argument constructor, or null when the
     * class is missing, is not of that type, or cannot be built.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            // type.cast throws ClassCastException for a wrong type, which the catch turns into
            // null. A private constructor also ends in null, since access is not forced.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            AlLog.e(e, "cannot create %s", className);
            return null;
        }
    }
}
