package com.mivaria.operate.action;

/**
 * Builds the trace the store app gets in the "intent_external_trace" extra: where in the SDK the
 * user came from, as "/"-separated parts (e.g. "Update from the store").
 */
public class FromPathBuilder {
    public final StringBuilder path = new StringBuilder();

    public FromPathBuilder append(String part) {
        // No separator goes before the first part: "a" then "b" gives "a/b".
        if (path.length() > 0) {
            path.append('/');
        }
        path.append(part);
        return this;
    }

    public String build() {
        return path.toString();
    }
}
