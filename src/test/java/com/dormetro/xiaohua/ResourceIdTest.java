/*
 * Checks every R entry of the app and of com.weibo.android.R against the runtime resource table of
 * package com.dormetro.xiaohua. Each static int field of each nested class except styleable is
 * looked up by name and type, and each one found must have the same id and map back to its own
 * name.
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Every resource that res/ defines carries the id that the checked-in R classes give it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {

    @Test
    public void definedResourcesKeepTheIdsOfBothRClasses() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[] {R.class, com.weibo.android.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                // styleable holds attribute indexes and arrays, not resource ids, so it is
                // skipped.
                if (type.getSimpleName().equals("styleable")) {
                    continue;
                }
                for (Field f : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                        continue;
                    }
                    int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.dormetro.xiaohua");
                    // getIdentifier returns 0 for a name that res/ does not define, so such fields
                    // are passed over and not counted.
                    if (id != 0) {
                        assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
                        assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
                        checked++;
                    }
                }
            }
        }
        // The floor stops the test from passing on almost nothing, for example if every lookup
        // returned 0.
        assertTrue("resources checked: " + checked, checked > 200);
    }
}
