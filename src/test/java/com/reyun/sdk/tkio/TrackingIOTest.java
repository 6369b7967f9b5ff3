/*
 * Drives the TrackingIO entry points against the local HTTP server from StandIn and checks two
 * sides of each call: the events the server logged and the rows left in the ReYunDatabaseUtil
 * track table. setUp clears ReYunDatabaseUtil's static mInstance by reflection, so every test gets
 * a fresh singleton for its own application. waitForEvents is the shared condition: it polls until
 * the server has logged exactly the given number of events and the track table is empty. The tests
 * cover sending, reporting install only once, keeping rows while the server is down, applying a
 * server time difference, and dropping calls made before init.
 */
package com.reyun.sdk.tkio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.reyun.utils.ReYunDatabaseUtil;
import com.reyun.utils.ReYunTrackJsonHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackingIOTest {
    private Application app;
    private StandIn standIn;
    /**
     * Tests that build a second TrackingIO check what must hold across instances, such as install
     * being reported only once.
     */
    private final ITrackingIO tracking = new TrackingIO();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = ReYunDatabaseUtil.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The events the stand-in kept, GetTime left out. */
    private List<JSONObject> events() throws Exception {
        File log = new File(standIn.folder, "events.log");
        List<JSONObject> events = new ArrayList<JSONObject>();
        // The log is read again on each call, so results are in arrival order. A missing log file
        // gives an empty list instead of an exception.
        for (String line : log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList()) {
            JSONObject event = new JSONObject(line);
            if (event.has("what")) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Opens and closes its own handle around the query. ReYunDatabaseUtilTest shows that opens are
     * counted, so this close does not end a handle that is still open elsewhere. At most 100 rows
     * are counted.
     */
    private int storedRows() {
        ReYunDatabaseUtil db = ReYunDatabaseUtil.getInstance(app);
        db.open();
        int rows = db.queryDataFromTrackWithLimit(100).idList.size();
        db.close();
        return rows;
    }

    private void waitForEvents(int count) throws Exception {
        StandIn.waitFor(() -> {
            try {
                // Both halves must hold at once, so an event that is logged while its row is still
                // stored does not count as done yet.
                return events().size() == count && storedRows() == 0;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so failures from events() are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void eventsReachTheServerAndLeaveNoRows() throws Exception {
        tracking.initWithKeyAndChannelId(app, "app1", "chan1");
        tracking.setEvent("levelup", Collections.<String, Object>singletonMap("level", 3));
        tracking.setPayment("tx1", "gems", "card", 6.5f);
        // Three events are expected: the install event sent by init, then the event and the
        // payment.
        waitForEvents(3);

        JSONObject event = null;
        JSONObject payment = null;
        // Events are picked out by their what field rather than by position, so their arrival
        // order does not matter.
        for (JSONObject e : events()) {
            if (e.getString("what").equals("event")) {
                event = e;
            } else if (e.getString("what").equals("payment")) {
                payment = e;
            }
        }
        assertEquals("app1", event.getString("appid"));
        assertEquals("chan1", event.getString("channelid"));
        assertEquals("levelup", event.getJSONObject("context").getString("category"));
        assertEquals(3, event.getJSONObject("context").getInt("level"));
        assertEquals("tx1", payment.getJSONObject("context").getString("transactionid"));
        assertEquals(6.5, payment.getJSONObject("context").getDouble("amount"), 0.001);
    }

    @Test
    public void installIsReportedOnce() throws Exception {
        tracking.initWithKeyAndChannelId(app, "app1", "chan1");
        // The first install event must arrive before the second init. The second init can then
        // skip it only by knowing it was already reported, not by racing the first.
        waitForEvents(1);
        new TrackingIO().initWithKeyAndChannelId(app, "app1", "chan1");
        tracking.setRegisterWithAccountID("user1");
        waitForEvents(2);
        // A second install event would make the count 3, and waitForEvents(2) would fail before
        // these checks.
        assertEquals("install", events().get(0).getString("what"));
        assertEquals("user1", events().get(1).getString("who"));
    }

    @Test
    public void failedUploadStaysAndIsSentAtTheNextInit() throws Exception {
        // With the server stopped, the install and login events cannot be sent and must stay as
        // two rows. The sleep lets the failed attempts happen first.
        standIn.stop();
        tracking.initWithKeyAndChannelId(app, "app1", "chan1");
        tracking.setLoginSuccessBusiness("user1");
        Thread.sleep(500);
        StandIn.waitFor(() -> storedRows() == 2);

        // start picks a new free port and updates the proxy setting. The second init must then
        // send both kept rows.
        standIn.start();
        new TrackingIO().initWithKeyAndChannelId(app, "app1", "chan1");
        waitForEvents(2);
    }

    @Test
    public void keptTimeDifferenceShiftsEventTime() throws Exception {
        tracking.initWithKeyAndChannelId(app, "app1", "chan1");
        waitForEvents(1);
        long hour = 3600000L;
        // The GetTime answer is fed to the handler directly, with ts one hour ahead of this clock.
        new ReYunTrackJsonHandler("GetTime", app, -1)
                .onSuccess(200, new JSONObject().put("ts", System.currentTimeMillis() + hour));
        tracking.setPaymentStart("tx1", "gems", "card", 1f);
        waitForEvents(2);
        // shift = event time minus the current time. It is at most one hour, because the current
        // time is read after the event. The check allows up to a minute less for the time that
        // passes in between. For example, an offset of 3600000 and 200 ms elapsed give 3599800.
        long shift = events().get(1).getLong("when") - System.currentTimeMillis();
        assertTrue("shift " + shift, shift > hour - 60000 && shift <= hour);
    }

    @Test
    public void callBeforeInitIsDropped() throws Exception {
        // setProfile before any init must neither send an event nor store a row. The sleep gives
        // any wrongly queued work time to show.
        tracking.setProfile("user1", null);
        Thread.sleep(500);
        assertEquals(0, events().size());
        assertEquals(0, storedRows());
    }
}
