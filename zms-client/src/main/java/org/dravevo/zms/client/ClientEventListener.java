/*
 * Base listener with an empty connection callback; subclasses override it to receive a new
 * connection state together with its cause.
 */
package org.dravevo.zms.client;

public abstract class ClientEventListener {

	public enum ConnectionState {
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED
	}

	/**
	 * Passed alongside a ConnectionState to tell why that state change happened.
	 */
	public enum ConnectionChangeReason {
		CONNECT_REQUEST,
		DISCONNECT_REQUEST,
		AUTHENTICATION_FAILURE,
		NETWORK_FAILURE,
		INVALID_MAGIC
	}

	/**
	 * Called when the client connection state changes.
	 */
	public void onConnectionStateChanged(final ConnectionState newState, final ConnectionChangeReason reason) {
	}
}
