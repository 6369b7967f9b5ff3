/*
 * Checks that ReYunExceptionHandler.createExceptionHandler chains onto the default handler
 * installed before it. An uncaught exception first reaches the listener, with reason set to the
 * throwable's toString and callstack holding the throwing frame. The same throwable then goes on
 * to the earlier handler. The real default is restored in finally because the default handler is
 * JVM-wide.
 */
package com.reyun.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReYunExceptionHandlerTest {

    @Test
    public void crashGoesToTheListenerThenToThePreviousHandler() {
        final List<String> calls = new ArrayList<String>();
        final Throwable crash = new IllegalStateException("boom");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            assertSame(crash, e);
            calls.add("previous");
        });
        try {
            ReYunExceptionHandler.createExceptionHandler(new ReYunExceptionHandler.UncaughtExceptionListener() {
                @Override
                public void onUncaughtException(Map<String, Object> extra) {
                    assertEquals("java.lang.IllegalStateException: boom", extra.get("reason"));
                    assertTrue(((String) extra.get("callstack")).contains("ReYunExceptionHandlerTest.crashGoesTo"));
                    calls.add("listener");
                }
            });
            // The new default is called by hand, so no thread dies. The crash was created in this
            // method, which is why its frame appears in callstack.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The list proves that each handler ran exactly once, with the listener first.
        assertEquals("[listener, previous]", calls.toString());
    }
}
