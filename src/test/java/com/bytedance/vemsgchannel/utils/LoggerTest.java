/*
 * Checks Logger's debug switch, its listener and what it writes to Android's log, which
 * Robolectric's ShadowLog reads back. Before each test a listener records every callback as "level
 * message". After each test debug is switched off and the listener removed, because both are
 * static on Logger and would otherwise carry over into the next test.
 */
package com.bytedance.vemsgchannel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void listen() {
        Logger.setLogListener(new Logger.LogListener() {
            @Override
            public void onVerbose(String tag, String msg) {
                mHeard.add("verbose " + msg);
            }

            @Override
            public void onDebug(String tag, String msg) {
                mHeard.add("debug " + msg);
            }

            @Override
            public void onInfo(String tag, String msg) {
                mHeard.add("info " + msg);
            }

            @Override
            public void onWarn(String tag, String msg) {
                mHeard.add("warn " + msg);
            }

            @Override
            public void onError(String tag, String msg) {
                mHeard.add("error " + msg);
            }

            @Override
            public void onError(String tag, String msg, Throwable th) {
                mHeard.add("error " + msg);
            }
        });
    }

    @After
    public void reset() {
        Logger.setDebug(false);
        Logger.setLogListener(null);
    }

    /**
     * Logs one message each at verbose, debug, warn and error on the base tag; no info call is
     * made here.
     */
    private static void logAll() {
        Logger.v("a");
        Logger.d("b");
        Logger.w("c");
        Logger.e("d");
    }

    @Test
    public void nothingIsLoggedWithDebugOff() {
        logAll();
        Logger.fi("T", "in");
        Logger.fe("T", "out");
        assertTrue(mHeard.isEmpty());
        // With debug off, neither the listener nor either tag receives anything, including fi and
        // fe on tag T.
        assertTrue(ShadowLog.getLogsForTag(Logger.BASE_TAG).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
    }

    @Test
    public void eachLevelReachesItsListenerCallAndTheLog() {
        Logger.setDebug(true);
        logAll();
        // Each level reaches the matching listener call, in call order.
        assertEquals(Arrays.asList("verbose a", "debug b", "warn c", "error d"), mHeard);
        List<LogItem> logs = ShadowLog.getLogsForTag(Logger.BASE_TAG);
        // The shadow log must hold the same four levels, in the same order as the messages.
        int[] types = {Log.VERBOSE, Log.DEBUG, Log.WARN, Log.ERROR};
        String[] msgs = {"a", "b", "c", "d"};
        assertEquals(types.length, logs.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], logs.get(i).type);
            // The method name in front counts Android's stack frames, so only the message is checked.
            assertTrue(logs.get(i).msg, logs.get(i).msg.contains(": " + msgs[i] + " ["));
        }
    }

    @Test
    public void fiAndFeNameTheCaller() {
        Logger.setDebug(true);
        Logger.fi("T", "in");
        Logger.fe("T", "out");
        List<LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(2, logs.size());
        // The caller prefix is class.method, then file and line in parentheses, then "| ". The
        // line number is matched by \d+ so edits to this file do not break the test.
        String at = "LoggerTest\\.fiAndFeNameTheCaller \\(LoggerTest\\.java:\\d+\\) \\| ";
        // fi writes at INFO and fe at ERROR, both under the caller's tag rather than the base tag.
        assertEquals(Log.INFO, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches(at + "in"));
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg, logs.get(1).msg.matches(at + "out"));
    }
}
