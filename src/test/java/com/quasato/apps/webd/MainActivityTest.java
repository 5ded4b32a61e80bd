package com.quasato.apps.webd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLogAndDetailsTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull((ListView) activity.findViewById(R.id.capture_log));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.details_tab);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Overview", tabs.getTabAt(0).getText());
    }
}
