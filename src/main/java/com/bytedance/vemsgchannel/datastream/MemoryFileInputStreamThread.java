/*
 * Runs the receiving side of a shared-memory stream as its own thread, reading one frame per
 * handshake with the writer in another process. Each pass blocks on the remote lock until a frame
 * is published, reads a 4-byte length header and the payload from the start of the shared file,
 * and hands the bytes to the listener. It then acknowledges with readCompleted so the writer may
 * reuse the memory. The listener field is read and replaced only under this object's monitor, so
 * close can clear it while run is delivering.
 */
package com.bytedance.vemsgchannel.datastream;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.vemsgchannel.IStreamLockInterface;
import com.bytedance.vemsgchannel.api.IRemoteStreamChannelListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryFileInputStreamThread extends Thread {
    private final String mStreamId;
    private final int mCapacity;
    private final ParcelFileDescriptor mDescriptor;
    private IRemoteStreamChannelListener mDataStreamListener;
    private final FileInputStream mFileInputStream;
    /**
     * Set by close and checked at the top of each pass, so the loop stops only after the current
     * frame is done.
     */
    private AtomicBoolean mClose = new AtomicBoolean();
    private IStreamLockInterface mRemoteLock;
    /**
     * Reused for every header; its size matches the writer's header so both sides agree on where
     * the payload starts.
     */
    private byte[] mControlBuffer = new byte[MemoryFileOutputStream.CONTROL_BYTE_LENGTH];

    private OnCloseListener mListener;

    public MemoryFileInputStreamThread(
            String streamId,
            int capacity, ParcelFileDescriptor descriptor, IStreamLockInterface remoteLock) {
        super("DataStream_" + streamId);
        mStreamId = streamId;
        mCapacity = capacity;
        mDescriptor = descriptor;
        // The stream and its channel share one file position, so moving the channel sets where the
        // next read starts.
        mFileInputStream = new FileInputStream(mDescriptor.getFileDescriptor());
        mRemoteLock = remoteLock;
    }

    public void setDataStreamListener(IRemoteStreamChannelListener streamListener) {
        // Locking on this keeps a swap from racing a callback in run or the clear in close.
        synchronized (this) {
            this.mDataStreamListener = streamListener;
        }
    }

    @Override
    public void run() {
        while (!mClose.get()) {
            try {
                // Blocks in the writer's process until it has published a frame or EOF.
                mRemoteLock.waitRemoteStreamReady();
                // The writer always puts the header at offset 0 and the payload right after it, so
                // each pass starts again from the beginning.
                mFileInputStream.getChannel().position(0);
                mFileInputStream.read(mControlBuffer, 0, MemoryFileOutputStream.CONTROL_BYTE_LENGTH);
                // ByteBuffer reads big-endian, as the writer's putInt writes; for example bytes 00
                // 00 01 00 give 256.
                int length = ByteBuffer.wrap(mControlBuffer).getInt();
                if (length != MemoryFileOutputStream.EOF) {
                    // A length outside 0..capacity would point past the payload area, so it is
                    // treated as a failure; a length of 0 gives an empty frame.
                    if (length < 0 || length > mCapacity) {
                        throw new IOException("invalid stream data length: " + length);
                    }
                    byte[] b = new byte[length];
                    int read = mFileInputStream.read(b);
                    if (read != MemoryFileOutputStream.EOF) {
                        synchronized (this) {
                            if (mDataStreamListener != null) {
                                mDataStreamListener.onReceiveStream(mStreamId, b);
                            }
                        }
                    }
                } else {
                    // An EOF header ends the stream, but the acknowledgement below still runs so
                    // the writer can finish its shutdown.
                    close();
                }
                // Lets the writer clear its published flag and write the next frame.
                mRemoteLock.readCompleted();
            } catch (RemoteException | IOException e) {
                // On failure the writer gets no acknowledgement; the listener hears code 6 and the
                // loop ends.
                e.printStackTrace();
                synchronized (this) {
                    if (mDataStreamListener != null)
                        mDataStreamListener.onFailed(6,
                                "remote exception close:" + e.getMessage());
                }
                close();
            }
        }
    }

    public void close() {
        // Setting the flag first means run exits after its current pass; the listener gets
        // onClosed only once because it is cleared afterwards.
        mClose.set(true);
        if (mListener != null) {
            mListener.onThreadClose(mStreamId);
        }
        synchronized (this) {
            if (mDataStreamListener != null) mDataStreamListener.onClosed();
            mDataStreamListener = null;
        }
    }

    public void setOnCloseListener(OnCloseListener listener){
        this.mListener = listener;
    }

    /**
     * Lets the owner drop the stream by its id when the reader stops.
     */
    public interface OnCloseListener{
        void onThreadClose(String streamId);
    }
}
