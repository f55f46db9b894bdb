package org.dravevo.zms.server;

import io.netty.channel.Channel;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicStreamChannel;

import java.net.SocketAddress;

public class ChannelUtil {
    /**
     * Get the remote socket address of a channel. For QUIC streams, the address of the
     * parent QUIC connection is returned.
     * @param ch The netty channel
     * @return The remote socket address, as {@link SocketAddress}
     */
    public static SocketAddress getRemoteAddress(Channel ch) {
        // A stream's own address identifies the stream, not the peer, so the connection address
        // comes from the parent, which this cast requires to be a QuicChannel.
        if (ch instanceof QuicStreamChannel) {
            return ((QuicChannel) ch.parent()).remoteSocketAddress();
        }
        return ch.remoteAddress();
    }

    /**
     * Get the local socket address of a channel. For QUIC streams, the address of the
     * parent QUIC connection is returned.
     * @param ch The netty channel
     * @return The local socket address, as {@link SocketAddress}
     */
    public static SocketAddress getLocalAddress(Channel ch) {
        // Same as for the remote address: the parent connection holds the local socket address.
        if (ch instanceof QuicStreamChannel) {
            return ((QuicChannel) ch.parent()).localSocketAddress();
        }
        return ch.localAddress();
    }
}
