/*
 * Reasons handed to listeners along with each connection state change.
 */
package org.dravevo.zms.client;

public enum ConnectionChangeReason {
    CONNECT_REQUEST,
    DISCONNECT_REQUEST,
    AUTHENTICATION_FAILURE,
    NETWORK_FAILURE,
    INVALID_MAGIC
}
