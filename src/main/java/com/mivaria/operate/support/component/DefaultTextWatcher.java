package com.mivaria.operate.support.component;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text watcher with empty bodies; subclasses override what they need.
 */
public class DefaultTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Changing s here triggers the watchers again, so overrides that edit it need a guard.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }
}
