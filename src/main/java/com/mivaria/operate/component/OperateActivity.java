package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

/**
 * The SDK's own activity: it hosts the entry fragment named in its intent (AbsActivity does the
 * work).
 */
public class OperateActivity extends AbsActivity {
}
