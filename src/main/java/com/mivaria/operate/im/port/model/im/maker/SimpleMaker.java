package com.mivaria.operate.im.port.model.im.maker;

/**
 * Builds one value.
 */
public interface SimpleMaker<T> {
    /**
     * May block; LoopMaker returns null when it gives up.
     */
    T make();
}
