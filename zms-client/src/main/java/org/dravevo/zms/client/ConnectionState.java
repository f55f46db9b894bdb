/*
 * Connection states that the client reports to its registered listeners.
 */
package org.dravevo.zms.client;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
