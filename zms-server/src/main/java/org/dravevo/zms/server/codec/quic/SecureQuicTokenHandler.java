package org.dravevo.zms.server.codec.quic;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.quic.QuicTokenHandler;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Address validation tokens for QUIC retries: the issue time, an HMAC over that time, the client's
 * address and port and the original connection ID, and then that connection ID. The key lives only
 * in this server process, so a client cannot make a token, and a token is accepted only from the
 * address it was issued to and for a short time.
 */
public class SecureQuicTokenHandler implements QuicTokenHandler {

    private static final String ALGORITHM = "HmacSHA256";
    private static final int TIMESTAMP_LENGTH = Long.BYTES;
    /**
     * The HMAC is cut to 128 bits: the QUIC client used here ignores a retry whose token is much
     * longer than that makes it.
     */
    private static final int MAC_LENGTH = 16;
    /**
     * A 256-bit HMAC key.
     */
    private static final int KEY_LENGTH = 32;
    private static final int HEADER_LENGTH = TIMESTAMP_LENGTH + MAC_LENGTH;
    /**
     * The longest connection ID that QUIC allows.
     */
    private static final int MAX_CONNECTION_ID_LENGTH = 20;
    /**
     * Tokens older than 30 seconds are refused.
     */
    private static final long MAX_TOKEN_AGE = TimeUnit.SECONDS.toMillis(30);

    private final SecretKeySpec key;

    /**
     * Each instance gets a fresh random key, so tokens from another instance or an earlier run
     * never validate.
     */
    public SecureQuicTokenHandler() {
        byte[] secret = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(secret);
        key = new SecretKeySpec(secret, ALGORITHM);
    }

    @Override
    public boolean writeToken(ByteBuf out, ByteBuf dcid, InetSocketAddress address) {
        // Copies the whole connection ID without moving the reader index of dcid.
        byte[] connectionId = new byte[dcid.readableBytes()];
        dcid.getBytes(dcid.readerIndex(), connectionId);
        long timestamp = System.currentTimeMillis();
        out.writeLong(timestamp);
        out.writeBytes(sign(timestamp, address, connectionId));
        out.writeBytes(connectionId);
        return true;
    }

    @Override
    public int validateToken(ByteBuf token, InetSocketAddress address) {
        int length = token.readableBytes();
        // Valid lengths run from 24 bytes (8 timestamp + 16 MAC, empty ID) to 44 bytes (with a
        // 20-byte ID).
        if (length < HEADER_LENGTH || length > maxTokenLength()) {
            return -1;
        }
        int start = token.readerIndex();
        long timestamp = token.getLong(start);
        long age = System.currentTimeMillis() - timestamp;
        // A timestamp in the future gives a negative age and is refused.
        if (age < 0 || age > MAX_TOKEN_AGE) {
            return -1;
        }
        byte[] mac = new byte[MAC_LENGTH];
        token.getBytes(start + TIMESTAMP_LENGTH, mac);
        byte[] connectionId = new byte[length - HEADER_LENGTH];
        token.getBytes(start + HEADER_LENGTH, connectionId);
        // Compared in constant time, so timing does not reveal how many MAC bytes matched.
        if (!MessageDigest.isEqual(mac, sign(timestamp, address, connectionId))) {
            return -1;
        }
        // The original connection ID starts at this offset in the token, which QuicTokenHandler
        // expects as the result.
        return HEADER_LENGTH;
    }

    @Override
    public int maxTokenLength() {
        return HEADER_LENGTH + MAX_CONNECTION_ID_LENGTH;
    }

    private byte[] sign(long timestamp, InetSocketAddress address, byte[] connectionId) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            // 12 bytes: the timestamp, then the port, both big-endian. The raw address bytes
            // follow, 4 for IPv4 and 16 for IPv6.
            mac.update(ByteBuffer.allocate(TIMESTAMP_LENGTH + Integer.BYTES)
                    .putLong(timestamp).putInt(address.getPort()).array());
            mac.update(address.getAddress().getAddress());
            mac.update(connectionId);
            // Only the first 16 of the 32 HMAC-SHA256 bytes are kept.
            return Arrays.copyOf(mac.doFinal(), MAC_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }
}
