/*
 * Issues one token with SecureQuicTokenHandler and checks that validateToken accepts it only
 * unchanged, only from the same address and port, and only with the handler that issued it.
 */
package org.dravevo.zms.server.codec.quic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class SecureQuicTokenHandlerTest {

    private static final InetSocketAddress CLIENT = new InetSocketAddress("127.0.0.1", 50000);

    @Test
    void onlyUnchangedTokensFromTheirOwnServerAndAddressAreValid() {
        SecureQuicTokenHandler handler = new SecureQuicTokenHandler();
        // A 16-byte connection ID, so the token is 8 + 16 + 16 = 40 bytes, within the 44-byte
        // maximum.
        byte[] connectionId = ByteBufUtil.decodeHexDump("0123456789abcdef0123456789abcdef");
        ByteBuf token = Unpooled.buffer();
        assertTrue(handler.writeToken(token, Unpooled.wrappedBuffer(connectionId), CLIENT));
        assertTrue(token.readableBytes() <= handler.maxTokenLength());

        // slice() leaves the token's reader index untouched, so every check reads it from the
        // start. The offset returned, 24, is where the connection ID begins.
        int offset = handler.validateToken(token.slice(), CLIENT);
        assertEquals(ByteBufUtil.hexDump(connectionId), ByteBufUtil.hexDump(token, offset, token.readableBytes() - offset));

        assertEquals(-1, handler.validateToken(token.slice(), new InetSocketAddress("127.0.0.1", 50001)));
        assertEquals(-1, handler.validateToken(token.slice(), new InetSocketAddress("127.0.0.2", 50000)));
        // A new handler has its own random key, so the MAC no longer matches.
        assertEquals(-1, new SecureQuicTokenHandler().validateToken(token.slice(), CLIENT));
        ByteBuf changed = token.copy();
        // Flips the lowest bit of the last connection ID byte, which the MAC covers.
        changed.setByte(changed.writerIndex() - 1, changed.getByte(changed.writerIndex() - 1) ^ 1);
        assertEquals(-1, handler.validateToken(changed, CLIENT));
        // Ten bytes are fewer than the 24-byte header.
        assertEquals(-1, handler.validateToken(token.slice(0, 10), CLIENT));
    }
}
