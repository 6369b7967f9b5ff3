/*
 * Checks ReYunDatabaseUtil's track and game queues directly. Rows go in with insertToTrack or
 * insertToGame, come out in insert order through the WithLimit queries as an id list plus a JSON
 * array of their values, and are removed by id. setUp resets the static mInstance by reflection,
 * so each test gets a new singleton bound to its own application. The second test covers the
 * counted open and close that callers rely on.
 */
package com.reyun.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReYunDatabaseUtilTest {
    private ReYunDatabaseUtil db;

    @Before
    public void setUp() throws Exception {
        Field instance = ReYunDatabaseUtil.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = ReYunDatabaseUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * value holds the JSON text as bytes, which the queries return inside jsonStr. priority is
     * always 0 here.
     */
    private static ContentValues row(String what, String json) {
        ContentValues values = new ContentValues();
        values.put("what", what);
        values.put("value", json.getBytes());
        values.put("priority", 0);
        return values;
    }

    @Test
    public void queuesQueriesAndDeletesInBothTables() throws Exception {
        db.open();
        long first = db.insertToTrack(row("a", "{\"n\":1}"));
        // A line break inside a stored value must still parse once the value is joined into the
        // array, as the check on element 1 shows.
        long second = db.insertToTrack(row("b", "{\"n\":\n2}"));
        // A value that is not JSON comes back as JSON null at its place in the array, as the check
        // on element 2 shows, and does not break the whole result.
        db.insertToTrack(row("c", "not json"));
        db.insertToGame(row("g", "{\"n\":9}"));

        // With limit 2, only the first two ids come back, in insert order.
        ReYunDatabaseUtil.QueryData two = db.queryDataFromTrackWithLimit(2);
        assertEquals(Arrays.asList(String.valueOf(first), String.valueOf(second)), two.idList);
        JSONArray json = new JSONArray(two.jsonStr);
        assertEquals(2, json.getJSONObject(1).getInt("n"));
        ReYunDatabaseUtil.QueryData all = db.queryDataFromTrackWithLimit(10);
        assertEquals(3, all.idList.size());
        assertEquals(org.json.JSONObject.NULL, new JSONArray(all.jsonStr).get(2));

        // Ids are passed back as the same strings the queries return. Deleting from one table
        // leaves the other table's rows alone.
        db.deleteFromTrackById(String.valueOf(first));
        assertEquals(2, db.queryDataFromTrackWithLimit(10).idList.size());
        ReYunDatabaseUtil.QueryData game = db.queryDataFromGameWithLimit(10);
        assertEquals(1, game.idList.size());
        db.deleteFromGameById(game.idList.get(0));
        assertEquals(0, db.queryDataFromGameWithLimit(10).idList.size());
        db.close();
    }

    @Test
    public void closedDatabaseRefusesWork() {
        // Before open, an insert gives -1 and a query gives null rather than throwing.
        assertEquals(-1, db.insertToTrack(row("a", "{}")));
        assertNull(db.queryDataFromTrackWithLimit(1));

        db.open();
        db.open();
        db.close();
        // Each open is counted: the handle stays open until the second close.
        long id = db.insertToTrack(row("a", "{}"));
        // This second close ends the handle, so the next insert fails. Reopening then shows that
        // the row added between the two closes was kept.
        db.close();
        assertEquals(-1, db.insertToTrack(row("a", "{}")));
        db.open();
        assertEquals(Arrays.asList(String.valueOf(id)), db.queryDataFromTrackWithLimit(10).idList);
        db.close();
    }
}
