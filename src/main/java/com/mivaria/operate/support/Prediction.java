package com.mivaria.operate.support;

/**
 * A test on one value, as java.util.function.Predicate, which is not available at the minimum SDK.
 */
public interface Prediction<T> {
    /**
     * True when t passes; what null means is up to each implementation.
     */
    boolean test(T t);
}
