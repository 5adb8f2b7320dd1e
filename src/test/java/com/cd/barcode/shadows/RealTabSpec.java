package com.cd.barcode.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host configuration: the framework's own TabHost.TabSpec. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
