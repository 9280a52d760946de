/*
 * Checks CallLogStore, the two call-log screens and DialerUtils.formatDuration. The app's own
 * entries are saved through CallLogStore, while system call-log rows come from FakeContacts,
 * registered as the provider for the CallLog authority, so merged listings can be checked without
 * a device log. Screen checks build CallLogActivity2 or CallLogActivity after the data is in
 * place, read rows directly from the list's CallLogAdapter, and drive selection mode through
 * long-press, the options menu and back presses. Durations are stored in milliseconds, so the
 * sample 125000 is shown as 02:05.
 */
package com.welrarel.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.CallLog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrarel.androiddialer.CallLogActivity;
import com.welrarel.androiddialer.CallLogActivity2;
import com.welrarel.androiddialer.R;
import com.welrarel.testsupport.FakeContacts;
import com.welrarel.util.DialerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FakeContacts.install();
        // Registers FakeContacts under CallLog.AUTHORITY, so queries for system call-log rows
        // return what regular() adds to ROWS.
        Robolectric.setupContentProvider(FakeContacts.class, CallLog.AUTHORITY);
    }

    /**
     * Every entry is an outgoing call named n plus its number, with a duration of 125000 ms, so
     * only the number and the time differ.
     */
    private static CallLogEntry entry(String number, long time) {
        CallLogEntry e = new CallLogEntry();
        e.setName("n" + number);
        e.setNumber(number);
        e.setPhoneType("2");
        e.setType(CallLogEntry.TYPE_OUTGOING);
        e.setTimestamp(String.valueOf(time));
        e.setDuration("125000");
        return e;
    }

    /**
     * Takes pairs of number and timestamp; an odd count would throw on the missing time.
     */
    private void save(String... numbersAndTimes) {
        CallLogStore store = new CallLogStore(app);
        for (int i = 0; i < numbersAndTimes.length; i += 2) {
            store.save(entry(numbersAndTimes[i], Long.parseLong(numbersAndTimes[i + 1])));
        }
    }

    /**
     * Adds a missed system call lasting 65 seconds. The store reports it with a negative id and a
     * duration in milliseconds.
     */
    private static void regular(long id, String number, long date) {
        Map<String, Object> row = new HashMap<>();
        row.put(CallLog.Calls._ID, id);
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, 65L);
        FakeContacts.ROWS.add(row);
    }

    private static List<String> numbers(List<CallLogEntry> entries) {
        List<String> numbers = new ArrayList<>();
        for (CallLogEntry e : entries) {
            numbers.add(e.getNumber());
        }
        return numbers;
    }

    private static List<CallLogEntry> items(Activity a) {
        CallLogAdapter adapter = adapter(a);
        List<CallLogEntry> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.call_log_list);
    }

    private static CallLogAdapter adapter(Activity a) {
        return (CallLogAdapter) list(a).getAdapter();
    }

    private static View row(Activity a, int position, int id) {
        // Builds a fresh row view for the position instead of reading an on-screen child, so text
        // and visibility reflect the adapter's current state.
        return adapter(a).getView(position, null, list(a)).findViewById(id);
    }

    private static void longPress(Activity a) {
        // Calls the long-click listener directly for position 0, which enters selection mode.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 0, 0);
    }

    /**
     * Prepares the menu, sends a default RoboMenuItem to onOptionsItemSelected, and returns the
     * first item's title afterwards. The first call returns Select all and checks every entry; the
     * next returns Uncheck all and clears them.
     */
    private static String toggleSelectAll(Activity a) {
        Menu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        a.onOptionsItemSelected(new RoboMenuItem());
        return menu.getItem(0).getTitle().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeSavesLoadsNewestFirstDeletesAndPersists() {
        CallLogStore store = new CallLogStore(app);
        CallLogEntry old = entry("100", 900), mid = entry("200", 1000);
        store.save(old);
        store.save(entry("300", 20000));
        store.save(mid);
        // Saving assigns each entry its own positive id.
        assertTrue(old.getId() > 0 && mid.getId() != old.getId());
        List<CallLogEntry> loaded = store.loadEntries();
        // Loading orders entries by timestamp, newest first, not by save order: 20000, then 1000,
        // then 900.
        assertEquals(asList("300", "200", "100"), numbers(loaded));
        CallLogEntry e = loaded.get(1);
        assertEquals(mid.getId(), e.getId());
        assertEquals("n200", e.getName());
        assertEquals("2", e.getPhoneType());
        assertEquals(CallLogEntry.TYPE_OUTGOING, e.getType());
        assertEquals("125000", e.getDuration());
        store.deleteEntry(mid.getId());
        // Closing and then reading through a new store shows the deletion was persisted, not only
        // held in memory.
        store.close();
        assertEquals(asList("300", "100"), numbers(new CallLogStore(app).loadEntries()));
    }

    @Test
    public void callLogKindsSplitAndMergeVoipAndRegularCalls() {
        save("100", "1000", "300", "3000");
        regular(7, "555", 2000);
        regular(8, "666", 500);
        CallLogStore store = new CallLogStore(app);
        // Kind 2 lists only the app's own entries, kind 3 only system rows, and kind 1 merges both
        // by time: 300 at 3000, 555 at 2000, 100 at 1000, 666 at 500.
        assertEquals(asList("300", "100"), numbers(store.getCallLog(2)));
        List<CallLogEntry> calls = store.getCallLog(3);
        assertEquals(asList("555", "666"), numbers(calls));
        CallLogEntry e = calls.get(0);
        // The system row with id 7 comes back as -7, apart from the positive store ids, and its
        // 65-second duration becomes 65000.
        assertEquals(-7, e.getId());
        assertEquals("Unknown", e.getName());
        assertEquals(CallLog.Calls.MISSED_TYPE, e.getType());
        assertEquals("2000", e.getTimestamp());
        assertEquals("65000", e.getDuration());
        assertEquals(asList("300", "555", "100", "666"), numbers(store.getCallLog(1)));
    }

    @Test
    public void spinnerFiltersListByCallType() {
        save("100", "1000");
        regular(7, "555", 2000);
        CallLogActivity2 a = Robolectric.buildActivity(CallLogActivity2.class).setup().get();
        assertEquals(asList("555", "100"), numbers(items(a)));
        Spinner spinner = a.findViewById(R.id.call_type);
        // Indexed by spinner position: 0 shows everything, 1 the app's entries, 2 the system rows.
        String[] expected = {"555,100", "100", "555"};
        // Starts away from the initial position 0, so every selection is a change, and ends back
        // on 0.
        for (int position : new int[]{1, 2, 0}) {
            spinner.setSelection(position);
            // The new filter is applied through the main looper, so the list is read only after
            // idling.
            idle();
            assertEquals(expected[position], String.join(",", numbers(items(a))));
        }
    }

    @Test
    public void selectionModeSelectAllAndDeleteChecked() {
        save("100", "1000", "200", "2000", "300", "3000");
        CallLogActivity2 a = Robolectric.buildActivity(CallLogActivity2.class).setup().get();
        View delete = a.findViewById(R.id.delete);
        assertEquals("300", ((TextView) row(a, 0, R.id.log_number)).getText().toString());
        assertEquals("n300", ((TextView) row(a, 0, R.id.log_name)).getText().toString());
        // 125000 ms is 2 minutes 5 seconds.
        assertEquals("02:05", ((TextView) row(a, 0, R.id.log_duration)).getText().toString());
        assertEquals(View.GONE, row(a, 0, R.id.log_check).getVisibility());
        // Outside selection mode the check box is gone and the delete button is invisible but
        // still takes layout space.
        assertEquals(View.INVISIBLE, delete.getVisibility());

        longPress(a);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.VISIBLE, row(a, 0, R.id.log_check).getVisibility());
        assertEquals("Select all", toggleSelectAll(a));
        for (CallLogEntry e : items(a)) {
            assertTrue(e.isChecked());
        }
        assertEquals("Uncheck all", toggleSelectAll(a));
        for (CallLogEntry e : items(a)) {
            assertFalse(e.isChecked());
        }

        // Rows 0 and 1 are 300 and 200, so deleting the checked entries leaves only 100, in both
        // the list and the store.
        row(a, 0, R.id.log_check).performClick();
        row(a, 1, R.id.log_check).performClick();
        delete.performClick();
        assertEquals(asList("100"), numbers(items(a)));
        assertEquals(asList("100"), numbers(new CallLogStore(app).loadEntries()));
    }

    @Test
    public void clickReturnsNumberAndBackLeavesSelectionModeFirst() {
        save("100", "1000");
        CallLogActivity2 a = Robolectric.buildActivity(CallLogActivity2.class).setup().get();
        longPress(a);
        // The first back press only leaves selection mode; the second one finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, row(a, 0, R.id.log_check).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(CallLogActivity2.class).setup().get();
        // A plain click finishes with RESULT_OK and puts the row's number in log-data.
        list(a).performItemClick(null, 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("100", shadowOf(a).getResultIntent().getStringExtra("log-data"));
    }

    @Test
    public void olderLogLoadsInBackgroundAndDeletesChecked() throws InterruptedException {
        save("100", "1000", "200", "2000");
        CallLogActivity a = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        // CallLogActivity fills its list after a wait, so this polls for up to 5 s, idling the
        // main looper each pass. A timeout surfaces in the assertion that follows.
        for (long end = System.currentTimeMillis() + 5000; items(a).size() < 2
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        assertEquals(asList("200", "100"), numbers(items(a)));
        longPress(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.delete).getVisibility());
        // Select all checks both entries, so delete empties both the list and the store.
        assertEquals("Select all", toggleSelectAll(a));
        a.findViewById(R.id.delete).performClick();
        assertTrue(items(a).isEmpty());
        assertTrue(new CallLogStore(app).loadEntries().isEmpty());
        // Back works as in CallLogActivity2: the first press leaves selection mode, the second
        // finishes.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void formatDurationShowsHoursOnlyWhenPresent() {
        // Input is in milliseconds: 3725000 is 3725 s, or one hour, two minutes and five seconds.
        // Hours appear only when they are non-zero.
        assertEquals("01:02:05", DialerUtils.formatDuration("3725000").toString());
        assertEquals("01:00:00", DialerUtils.formatDuration("3600000").toString());
        // Leftover milliseconds are dropped, so 125999 still shows 02:05.
        assertEquals("02:05", DialerUtils.formatDuration("125999").toString());
        assertEquals("00:00", DialerUtils.formatDuration("0").toString());
        try {
            // The input must be a plain number; a clock-style string throws NumberFormatException.
            DialerUtils.formatDuration("1:05");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
