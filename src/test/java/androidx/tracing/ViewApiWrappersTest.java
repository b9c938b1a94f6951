/*
 * Checks under Robolectric that two wrappers pass their arguments through unchanged:
 * setContentMimeTypes stores the array it is given, and newTouchDelegateInfo builds a
 * TouchDelegateInfo whose single region equals the map's key.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewApiWrappersTest {
    @Test
    public void theWrappersHandTheirArgumentsToThePlatform() {
        EditorInfo info = new EditorInfo();
        String[] types = {"image/png"};
        ViewApiWrappers.setContentMimeTypes(info, types);
        // assertSame, not assertEquals: the field must hold the very array passed in, not an equal
        // copy.
        assertSame(types, info.contentMimeTypes);

        Region region = new Region(0, 0, 10, 10);
        Map<Region, View> targets = Collections.singletonMap(region, new View(RuntimeEnvironment.getApplication()));
        AccessibilityNodeInfo.TouchDelegateInfo delegate = ViewApiWrappers.newTouchDelegateInfo(targets);
        assertEquals(1, delegate.getRegionCount());
        assertEquals(region, delegate.getRegionAt(0));
    }
}
