/*
 * Builds the base screen under Robolectric and checks its navigation drawer. It checks that the
 * drawer lists three screens in order, that choosing one starts that activity, and that choosing
 * the screen already shown starts nothing. It also checks that the parent checker keeps the drawer
 * for the material style but reports Up for the tabs style.
 */
package com.lanrelio.newappbebvoo;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer of the base screen, and when a screen goes Up instead. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void theDrawerListsTheScreensByTitleAndOpensTheChosenOne() {
        // setup() takes the activity through create, start, resume and visible, so the drawer list
        // is laid out.
        Facebook67614 activity = Robolectric.buildActivity(Facebook67614.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // Makes the ListView create item views from its adapter; performItemClick needs these to
        // click a row.
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Radio", list.getAdapter().getItem(0).toString());
        assertEquals("Facebook", list.getAdapter().getItem(1).toString());
        assertEquals("Gallery", list.getAdapter().getItem(2).toString());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // performItemClick returns true only when a click listener handled the row.
        assertTrue(shadowOf(list).performItemClick(2));
        assertEquals("com.lanrelio.newappbebvoo.Gallery194256", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Position 1 is this screen's own entry, and the started-activity queue was drained just
        // above, so null shows that no new start happened.
        shadowOf(list).performItemClick(1);
        assertNull("choosing this screen opens nothing", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTopLevelScreenShowsTheDrawerToggleNotUp() {
        Facebook67614 activity = Robolectric.buildActivity(Facebook67614.class).setup().get();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // With the material style the top-level screen has no reachable parent, so it keeps the
        // drawer toggle; the tabs style reverses that.
        assertFalse(checker.isReachable(activity, "material"));
        assertTrue("outside the drawer style a parent is reached by Up", checker.isReachable(activity, "tabs"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }
}
