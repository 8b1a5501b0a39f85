/*
 * Plain JUnit tests for three utility classes: IdleTimeoutThread firing once per arming, staying
 * quiet after cancel and firing again after setTimeout; CharSplitter yielding empty fields and
 * restarting with reset; and RingDeque keeping FIFO order between a producer thread and a polling
 * consumer.
 */
package com.privitra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class UtilTest {

    @Test
    public void idleTimeoutFiresOnceAndNotAfterCancel() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        IdleTimeoutThread t = new IdleTimeoutThread(fired::incrementAndGet);
        t.setTimeout(100);
        t.start();
        // Waiting 400 ms against a 100 ms timeout shows it fires only once per arming, not once
        // per period.
        Thread.sleep(400);
        assertEquals(1, fired.get());
        t.reset();
        t.cancel();
        Thread.sleep(300);
        assertEquals(1, fired.get());
        t.setTimeout(50); // re-armed after cancel
        Thread.sleep(300);
        assertEquals(2, fired.get());
        t.interrupt();
        // Interrupting is what ends the thread; the bounded join keeps the test from hanging.
        t.join(1000);
        assertTrue(!t.isAlive());
    }

    @Test
    public void charSplitterKeepsEmptyFields() {
        // TableDump rows end with a separator and may hold empty fields
        CharSplitter s = new CharSplitter("a\t\tc\t", '\t');
        assertEquals("a", s.nextToken());
        assertEquals("", s.nextToken());
        assertEquals("c", s.nextToken());
        // A trailing separator still yields one last empty token: "a\t\tc\t" splits into a, "", c,
        // "".
        assertTrue(s.hasMore());
        assertEquals("", s.nextToken());
        assertTrue(!s.hasMore());
        assertNull(s.nextToken());
        s.reset(null, '+');
        assertNull(s.nextToken());
        s.reset("CONTROL+ALT+DELETE", '+');
        s.nextToken();
        assertEquals("ALT", s.nextToken());
    }

    @Test(timeout = 5000)
    public void ringDequeKeepsOrderAcrossThreads() throws Exception {
        RingDeque q = new RingDeque();
        Thread producer = new Thread(() -> {
            for (int i = 0; i < 1000; i++) q.addLast(i);
        });
        producer.start();
        int next = 0;
        // The consumer busy-polls, and null means the deque is empty for now; the test timeout
        // stops a hang if an item is lost.
        while (next < 1000) {
            Object o = q.pollFirst();
            if (o != null) assertEquals(next++, o);
        }
        producer.join();
        assertTrue(q.isEmpty());
    }
}
