/*
 * Checks that InfoActivity takes its toolbar title from the "title" extra and builds one list row
 * per entry of the paired "keys" and "values" extras, installs the toolbar as its action bar, and
 * shows the same title and rows after being recreated.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The info screen opens with its layout, its rows and the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Test
    public void infoScreenShowsItsRowsUnderItsTitle() {
        // Two keys with two values, so the list should have two rows.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("title", "About")
                .putStringArrayListExtra("keys", new ArrayList<>(Arrays.asList("Version", "Device")))
                .putStringArrayListExtra("values", new ArrayList<>(Arrays.asList("1.0", "Robolectric")));
        // The controller is kept so that this same activity can be recreated below.
        ActivityController<InfoActivity> c = Robolectric.buildActivity(InfoActivity.class, i).setup();
        InfoActivity a = c.get();

        Toolbar toolbar = a.findViewById(R.id.info_toolbar);
        assertEquals("About", toolbar.getTitle().toString());
        // The toolbar must be set as the support action bar, not just shown.
        assertNotNull(a.getSupportActionBar());
        ListView list = a.findViewById(R.id.info_list);
        assertEquals(2, list.getAdapter().getCount());

        // turned: the new instance shows the same title and rows
        a = c.recreate().get();
        assertEquals("About", ((Toolbar) a.findViewById(R.id.info_toolbar)).getTitle().toString());
        assertEquals(2, ((ListView) a.findViewById(R.id.info_list)).getAdapter().getCount());
    }
}
