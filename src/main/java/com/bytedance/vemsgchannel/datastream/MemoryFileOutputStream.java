/*
 * Writes byte frames into a shared memory file for a reader in another process, one frame at a
 * time. send copies each frame into a two-slot queue; a sender thread takes them in order, writes
 * a 4-byte length header at offset 0 and the payload after it, then sets mWriteCompleted and wakes
 * the reader. The reader, through the binder stub returned by getStreamLockInterface, clears the
 * flag with readCompleted, which lets the sender write again. After close the sender drains the
 * queue, writes an EOF header, waits for its acknowledgement and closes the memory file.
 */
package com.bytedance.vemsgchannel.datastream;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.utils.FileDescriptorUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryFileOutputStream {
    static final boolean DEBUG = false;
    /**
     * Header value that marks the end of the stream; the reader also compares read results with
     * it.
     */
    public static final int EOF = -1;
    public static final int CONTROL_BYTE_LENGTH = 4;
    /**
     * Serves as both the queue capacity and the most beans kept in the pool.
     */
    private static final int BUFFER_SIZE = 2;

    private String mStreamId;
    private ParcelFileDescriptor mDescriptor;
    private MemoryFile mMemoryFile;
    private StreamSenderThread mSenderThread;
    private final Object mWriteLock = new Object();
    private final Object mRemoteReadLock = new Object();
    private final ByteBuffer mControlBuffer = ByteBuffer.allocate(CONTROL_BYTE_LENGTH);
    private final BlockingQueue<StreamBean> mStreamBeanQueue = new ArrayBlockingQueue<>(BUFFER_SIZE);
    /**
     * True from the moment a frame is published until the reader acknowledges it; both locks wait
     * on this one flag.
     */
    private final AtomicBoolean mWriteCompleted = new AtomicBoolean();
    private final IStreamLockInterface mStreamLockInterface = new IStreamLockInterface.Stub() {

        @Override
        public void waitRemoteStreamReady() throws RemoteException {
            // If a frame is already published the reader returns at once; the check runs under the
            // same lock the sender holds while setting the flag, so the notify cannot be missed.
            synchronized (mRemoteReadLock) {
                if (!mWriteCompleted.get()) {
                    try { //wait for send data completed
                        mRemoteReadLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void readCompleted() throws RemoteException {
            synchronized (mWriteLock) {
                // Clearing the flag under mWriteLock before notify keeps the sender's
                // check-then-wait from missing the acknowledgement.
                mWriteCompleted.set(false);
                mWriteLock.notify();
            }
        }
    };

    public MemoryFileOutputStream(int capacity) {
        try {
            mStreamId = FileDescriptorUtils.generateId();
            // Room for the header plus the largest frame; a capacity of 1024 makes a 1028-byte
            // file.
            mMemoryFile = new MemoryFile(mStreamId, capacity + CONTROL_BYTE_LENGTH);
            mDescriptor = FileDescriptorUtils.getParcelFileDesc(mMemoryFile);
            // A constructor failure releases what was made and surfaces as IllegalStateException.
            if (mDescriptor == null) throw new IOException("no descriptor for " + mStreamId);
            mSenderThread = new StreamSenderThread();
            mSenderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            throw new IllegalStateException("cannot create stream " + mStreamId, e);
        }
    }

    public IStreamLockInterface getStreamLockInterface() {
        return mStreamLockInterface;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public ParcelFileDescriptor getDescriptor() {
        return mDescriptor;
    }

    public int send(byte[] b, int off, int len) {
        // The sender could not write a larger frame after the header, so it is refused here.
        if (len > mMemoryFile.length() - CONTROL_BYTE_LENGTH) {
            throw new IndexOutOfBoundsException("frame of " + len + " bytes exceeds the capacity");
        }
        StreamBean bean = StreamBean.obtain();
        try {
            // keep the bytes up to off + len so the write from offset stays in range
            bean.data = Arrays.copyOf(b, off + len);
            bean.offset = off;
            bean.size = len;

            // Blocks while the queue is full. If interrupted, the frame is not queued and 0 is
            // returned.
            mStreamBeanQueue.put(bean);
        } catch (InterruptedException e) {
            e.printStackTrace();
            StreamBean.recycle(bean);
            Thread.currentThread().interrupt();
            return 0;
        }
        // The full length is reported once the frame is queued, before it has been written to
        // memory.
        return len;
    }

    /**
     * With true the memory file is closed at once and a waiting reader is woken; otherwise the
     * sender thread releases it after the EOF is acknowledged.
     */
    public void close(boolean releaseImmediate) {
        if (releaseImmediate)
            release();
        if (mSenderThread != null) {
            mSenderThread.close();
        }
    }

    /**
     * The notify wakes a reader still blocked in waitRemoteStreamReady so it does not wait forever
     * on a closed file.
     */
    private void release() {
        if (mMemoryFile != null)
            mMemoryFile.close();
        synchronized (mRemoteReadLock){
            mRemoteReadLock.notify();
        }
    }

    private static class StreamBean {
        /**
         * A static pool shared by every stream, guarded by the synchronized obtain and recycle.
         */
        private static LinkedList<StreamBean> buffer = new LinkedList<StreamBean>();
        private byte[] data;
        private int size;
        private int offset;

        private String from, to;

        static synchronized StreamBean obtain() {
            return (buffer.size() > 0) ? buffer.poll() : new StreamBean();
        }

        static StreamBean obtain(String from, String to) {
            StreamBean bean = obtain();
            bean.from = from;
            bean.to = to;
            return bean;
        }

        /**
         * References are cleared before pooling; beyond BUFFER_SIZE pooled beans the extra one is
         * left to the garbage collector.
         */
        static synchronized void recycle(StreamBean bean) {
            bean.data = null;
            bean.size = 0;
            bean.offset = 0;
            if (buffer.size() < BUFFER_SIZE) {
                buffer.offer(bean);
            }
        }
    }

    private class StreamSenderThread extends Thread {
        private AtomicBoolean mClose = new AtomicBoolean();

        public StreamSenderThread() {
            super("StreamSender_" + mStreamId);
        }

        @Override
        public void run() {
            // Keeps running after close until the queue is empty, so frames already queued are
            // still sent.
            while (!mClose.get() || mStreamBeanQueue.size() > 0) {
                try {
                    // block current writing thread for waiting last data published and read
                    synchronized (mWriteLock) {
                        // Waits while the previous frame is not yet acknowledged, since the next
                        // write would overwrite it.
                        if (mWriteCompleted.get()) {
                            try { //wait for the last data completely read
                                mWriteLock.wait();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Waits a short while for a frame, then goes round again so close() is seen
                    // on an idle stream too.
                    StreamBean bean = mStreamBeanQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (bean == null) continue;

                    writeControlInfo(bean.size);
                    // The payload goes to destination offset 4, straight after the header.
                    mMemoryFile.writeBytes(bean.data, bean.offset, CONTROL_BYTE_LENGTH, bean.size);
                    StreamBean.recycle(bean);

                    synchronized (mRemoteReadLock) {//publish data to remote reader
                        // Set under mRemoteReadLock so the reader's check and wait see it
                        // consistently.
                        mWriteCompleted.set(true);
                        mRemoteReadLock.notify();
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                    // A failed write ends the loop once the queue is drained, then the EOF path
                    // still runs.
                    close();
                }
            }
            // block current writing thread for waiting last data published and read
            synchronized (mWriteLock) {
                try { //wait for the last data completely read
                    if (mWriteCompleted.get()) mWriteLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                writeControlInfo(EOF);//write EOF
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (mRemoteReadLock) {
                mWriteCompleted.set(true);
                mRemoteReadLock.notify(); //notify remote reader of EOF
            }
            // block current writing thread for waiting last data published and read
            synchronized (mWriteLock) {
                try { //wait for the last data completely read
                    if (mWriteCompleted.get()) mWriteLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            release();
        }

        private void writeControlInfo(int length) throws IOException {
            // clear resets the position to 0 so putInt fills bytes 0..3; for example 256 becomes
            // 00 00 01 00.
            mControlBuffer.clear();
            mControlBuffer.putInt(length);
            mMemoryFile.writeBytes(mControlBuffer.array(), 0, 0, CONTROL_BYTE_LENGTH);
        }

        public void close() {
            mClose.set(true);
        }

    }

}
