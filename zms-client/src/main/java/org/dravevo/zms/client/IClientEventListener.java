/*
 * Callback for connection state changes, invoked only when the state actually changes.
 */
package org.dravevo.zms.client;

public interface IClientEventListener {
    void onConnectionStateChanged(ConnectionState connectionState, ConnectionChangeReason reason);
}
