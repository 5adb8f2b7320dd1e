package com.cd.barcode.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: the framework's own TabActivity, whose getTabHost() is the layout's. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
