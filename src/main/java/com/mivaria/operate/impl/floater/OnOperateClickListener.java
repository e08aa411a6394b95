package com.mivaria.operate.impl.floater;

/**
 * The buttons of the floating window.
 */
public interface OnOperateClickListener {
    /** Bring the game back to the front. */
    void onReturnGame();

    /** Close the floating window; the game view goes back to the game. */
    void onClose();
}
