/*
 * Checks that frames written by a MemoryFileOutputStream reach a MemoryFileInputStreamThread's
 * listener whole and in order, and that both sides end cleanly when either one closes. connect
 * builds a writer, hands its stream id, descriptor and lock to a reader thread, and turns every
 * callback into a string in a blocking queue. Each test then polls that queue with next and
 * compares events in order. The shutdown tests also wait for the threads to end and check the
 * queue is empty, so a repeated close callback fails them.
 */
package com.bytedance.vemsgchannel.datastream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MemoryFileStreamTest {
    /**
     * Writer capacity in every test and the reader capacity in most; frames longer than this are
     * refused by send.
     */
    private static final int CAPACITY = 16;

    /**
     * Blocking and thread-safe because the reader thread adds events while the test thread polls
     * them; entries look like "id:text", "failed code msg", "threadClose:id" or "closed".
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private MemoryFileOutputStream mWriter;
    private MemoryFileInputStreamThread mReader;
    private String mId;

    /** Joins a reader to a new writer as a caller does, with the writer's id, descriptor and lock. */
    private void connect(int readerCapacity) {
        mWriter = new MemoryFileOutputStream(CAPACITY);
        mId = mWriter.getStreamId();
        mReader = new MemoryFileInputStreamThread(mId, readerCapacity, mWriter.getDescriptor(),
                mWriter.getStreamLockInterface());
        mReader.setDataStreamListener(new IRemoteStreamChannelListener() {
            @Override
            public void onReceiveStream(String streamId, byte[] data) {
                mEvents.add(streamId + ":" + new String(data, UTF_8));
            }

            @Override
            public void onFailed(int code, String msg) {
                mEvents.add("failed " + code + " " + msg);
            }

            @Override
            public void onClosed() {
                mEvents.add("closed");
            }
        });
        // The thread-level close listener is separate from onClosed; the tests expect it to fire
        // first.
        mReader.setOnCloseListener(streamId -> mEvents.add("threadClose:" + streamId));
        mReader.start();
    }

    private void send(String text, int off, int len) {
        // send must report the whole slice as written; e.g. send("xxtwoyy", 2, 3) must return 3.
        assertEquals(len, mWriter.send(text.getBytes(UTF_8), off, len));
    }

    private String next() throws InterruptedException {
        // A five-second timeout makes a missing event fail the test instead of hanging it.
        String event = mEvents.poll(5, SECONDS);
        assertNotNull("no event within 5 s", event);
        return event;
    }

    private static void assertEnds(Thread thread) throws InterruptedException {
        // Joins with a timeout, then checks isAlive, so a thread that never ends fails rather than
        // blocks.
        thread.join(5000);
        assertFalse(thread.getName() + " still runs", thread.isAlive());
    }

    @Test
    public void framesReachTheListenerWholeAndInOrder() throws Exception {
        connect(CAPACITY);
        send("one", 0, 3);
        // Only bytes 2 to 4 of "xxtwoyy" are sent, so the listener must see "two", proving the
        // offset is honoured.
        send("xxtwoyy", 2, 3);
        send("three", 0, 5);
        assertEquals(mId + ":one", next());
        assertEquals(mId + ":two", next());
        assertEquals(mId + ":three", next());
    }

    @Test
    public void frameLargerThanCapacityIsRefusedAndTheStreamGoesOn() throws Exception {
        connect(CAPACITY);
        try {
            // 17 bytes against a capacity of 16 must throw, and the next send must still be
            // delivered.
            mWriter.send(new byte[CAPACITY + 1], 0, CAPACITY + 1);
            fail("a frame larger than the capacity was taken");
        } catch (IndexOutOfBoundsException expected) {
        }
        send("one", 0, 3);
        assertEquals(mId + ":one", next());
    }

    @Test
    public void frameLargerThanReaderCapacityFailsAndClosesOnce() throws Exception {
        // The reader gets capacity 2 while the writer keeps 16, so the writer accepts a 5-byte
        // frame the reader cannot take.
        connect(2);
        send("three", 0, 5);
        // The expected text carries the rejected length, 5, and must be followed by exactly one
        // close pair.
        assertEquals("failed 6 remote exception close:invalid stream data length: 5", next());
        assertEquals("threadClose:" + mId, next());
        assertEquals("closed", next());
        assertEnds(mReader);
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void closeFalseOnIdleStreamEndsBothSides() throws Exception {
        connect(CAPACITY);
        Thread sender = null;
        // The writer's sender thread is found by its name, "StreamSender_" plus the stream id, so
        // its end can be checked later.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("StreamSender_" + mId)) sender = thread;
        }
        assertNotNull(sender);
        send("one", 0, 3);
        send("two", 0, 3);
        assertEquals(mId + ":one", next());
        assertEquals(mId + ":two", next());
        // The pause leaves the stream idle, with both frames already consumed, before
        // close(false).
        Thread.sleep(200);
        mWriter.close(false);
        assertEquals("threadClose:" + mId, next());
        assertEquals("closed", next());
        assertEnds(mReader);
        assertEnds(sender);
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void readerCloseThenImmediateReleaseEndsTheReader() throws Exception {
        connect(CAPACITY);
        send("one", 0, 3);
        assertEquals(mId + ":one", next());
        while (mReader.getState() != Thread.State.WAITING) Thread.sleep(10);
        mReader.close();
        // The writer closes right after the reader; the reader must still end with a single close
        // pair.
        mWriter.close(true);
        assertEquals("threadClose:" + mId, next());
        assertEquals("closed", next());
        assertEnds(mReader);
        assertTrue(mEvents.isEmpty());
    }
}
