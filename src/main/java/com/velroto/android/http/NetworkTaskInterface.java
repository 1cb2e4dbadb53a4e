package com.velroto.android.http;

/**
 * Receives the reply of a NetworkTask on the main thread.
 */
public interface NetworkTaskInterface {
    void networkFinish(String output);
}
