package com.cd.barcode.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: the framework's own ActivityGroup, so tab activities really start. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
