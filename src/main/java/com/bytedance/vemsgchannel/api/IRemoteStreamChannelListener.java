package com.bytedance.vemsgchannel.api;

/**
 * Implemented by the library's caller to receive what the reader side of a stream gets.
 */
public interface IRemoteStreamChannelListener {
    void onReceiveStream(String streamId, byte[] data);

    void onFailed(int code, String msg);

    void onClosed();
}
