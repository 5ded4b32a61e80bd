/*
 * Robolectric tests for the details panel inside MainActivity. Clicking a log row fills the
 * overview, headers, params, cookies, size and timing views from the stored entry, and the tab bar
 * and show/hide toggles switch which sections are visible. The tests seed the provider with
 * TestData.entry before starting the activity, and they reuse MainActivityTest's start and log
 * helpers.
 */
package com.quasato.apps.webd;

import static com.quasato.apps.webd.MainActivityTest.log;
import static com.quasato.apps.webd.MainActivityTest.start;
import static com.quasato.apps.webd.TestData.await;
import static com.quasato.apps.webd.TestData.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest {

    /**
     * Reads the text of a view by id. It throws ClassCastException if the id is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void selectedEntryFillsEachTab() {
        entry(10001, "e1", "/api/users", 13, 2100, "/data/debugp_1_users.json");
        MainActivity activity = start();
        // The row exists only after the log has loaded, so the click waits for one child.
        await(() -> log(activity).getChildCount() == 1);
        shadowOf(log(activity)).performItemClick(0);
        // The details fill in after the click, so the test waits for non-empty overview text
        // before reading any section.
        await(() -> text(activity, R.id.overview).length() > 0);
        assertTrue(text(activity, R.id.overview).contains("Status Code: 200 OK"));
        assertTrue(text(activity, R.id.overview).contains("Content Type : application/json"));
        // Header lines are joined with CRLF, while the same cookies appear one per line in the
        // cookies section.
        assertEquals("Host: example.com\r\nCookie: a=1; b=2", text(activity, R.id.request_headers));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.display_response_content).getVisibility());
        assertEquals("id=1\r\nname=a b", text(activity, R.id.params));
        assertEquals("Request cookies (1)", text(activity, R.id.request_cookie_header));
        assertEquals("a=1\nb=2", text(activity, R.id.request_cookies));
        assertEquals("s=1", text(activity, R.id.response_cookies));
        // The size 2100 passed to entry() is printed as "2.1 kB".
        assertTrue(text(activity, R.id.size).contains("Response content    2.1 kB"));
        assertTrue(text(activity, R.id.timing).startsWith("Connection          -"));

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.details_tab);
        // Tab index 3 shows the cookies view and hides the overview, so the tabs swap views rather
        // than stacking them.
        tabs.getTabAt(3).select();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cookies_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.overview).getVisibility());
    }

    @Test
    public void togglesHideAndShowTheirSection() {
        MainActivity activity = start();
        View headers = activity.findViewById(R.id.request_headers);
        // request_show_hide hides the request headers and request_more shows them again, so both
        // controls act on the same section.
        activity.findViewById(R.id.request_show_hide).performClick();
        assertEquals(View.GONE, headers.getVisibility());
        activity.findViewById(R.id.request_more).performClick();
        assertEquals(View.VISIBLE, headers.getVisibility());
        activity.findViewById(R.id.timing_show_hide).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.timing).getVisibility());
    }
}
