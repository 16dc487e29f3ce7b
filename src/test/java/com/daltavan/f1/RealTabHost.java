/*
 * Neither class declares an @Implementation method, so every TabHost and TabSpec call falls
 * through to the real Android code rather than to a shadow's.
 */
package com.daltavan.f1;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host support: Robolectric's own TabHost shadow never adds the tab views. These empty shadows,
 * registered in robolectric.properties, take its place so that the real TabHost runs.
 */
public class RealTabHost
{
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec
    {
    }
}
