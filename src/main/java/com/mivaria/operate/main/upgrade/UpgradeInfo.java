package com.mivaria.operate.main.upgrade;

/**
 * What a version check delivers; {@link UpgradeModel} is the one kind there is.
 */
public interface UpgradeInfo {
}
