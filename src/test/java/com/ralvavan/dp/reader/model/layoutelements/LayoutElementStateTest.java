/*
 * Checks that a sub-layout state survives a trip through an Intent extra with its content index,
 * its scroll and its nested child states. It also checks that a sub-layout description holds an
 * injected state until it is replaced or cleared. The state goes into the Intent through
 * putExtra's Serializable overload, so state classes and their fields must stay serializable.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.states.LEImageComparatorState;
import com.ralvavan.dp.reader.model.layoutelements.states.LESubLayoutState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutElementStateTest {

    @Test
    public void savesASubLayoutWithItsChildrenAndGivesItBack() {
        Constants.Point scroll = new Constants.Point(0, 240);
        LESubLayoutState state = new LESubLayoutState();
        state.setContentIndex(2);
        state.setScroll(scroll);
        LEImageComparatorState comparator = new LEImageComparatorState();
        comparator.setCursorPosition(5000);
        comparator.setBeforeGalleryPosition(1);
        // The child is stored under a key, and the restored state gives it back under that key.
        state.addChildState("comparator", comparator);
        // The saved scroll doesn't follow later moves of the container.
        scroll.y = 0;

        // States travel in intents (full screen, nested reader).
        Intent intent = new Intent().putExtra("state", state);
        // The restored scroll still reads 240 even though the original point was set to 0
        // afterwards.
        LESubLayoutState restored = (LESubLayoutState) intent.getSerializableExtra("state");
        assertEquals(2, restored.getContentIndex());
        assertEquals(240, restored.getScroll().y, 0);
        LEImageComparatorState child = (LEImageComparatorState) restored.getChildrenStates().get("comparator");
        assertEquals(5000, child.getCursorPosition());
        assertEquals(1, child.getBeforeGalleryPosition());
        // The after-gallery position was never set and reads -1.
        assertEquals(-1, child.getAfterGalleryPosition());

        // A description keeps the state given to it until its element restores it.
        LESubLayoutDescription description = new LESubLayoutDescription();
        description.injectState(restored);
        assertSame(restored, description.getInjectedState());
        // Injecting null clears the held state.
        description.injectState(null);
        assertNull(description.getInjectedState());
    }
}
