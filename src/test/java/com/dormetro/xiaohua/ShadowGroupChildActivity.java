package com.dormetro.xiaohua;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Answers getParent() as a device does: the ActivityGroup that LocalActivityManager attached the child to (Robolectric keeps its own, empty, field). */
@Implements(Activity.class)
public class ShadowGroupChildActivity extends ShadowActivity {
    @RealObject
    private Activity real;

    @Override
    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(real, "mParent");
    }
}
