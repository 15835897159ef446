package com.bytedance.vemsgchannel;

/**
 * Lets the writer and the reader of a shared-memory stream take turns.
 */
interface IStreamLockInterface {
    /**
     * Blocks the reader until the writer has published a frame, or until it wakes it on release.
     */
    void waitRemoteStreamReady();

    /**
     * Tells the writer that the published frame has been read.
     */
    void readCompleted();
}
