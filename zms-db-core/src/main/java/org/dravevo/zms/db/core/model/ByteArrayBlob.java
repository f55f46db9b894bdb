/*
 * Holds binary data in a byte array and serves it through the JDBC Blob interface, using the
 * 1-based positions that Blob methods take. The constructor copies the given array, and later
 * writes change that copy in place without growing it; truncate and free replace it.
 */
package org.dravevo.zms.db.core.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class ByteArrayBlob implements Blob, Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] content;

	public ByteArrayBlob(byte[] content) {
		// Copying means later changes to the caller's array do not reach this blob.
		this.content = Arrays.copyOf(content, content.length);
	}

	@Override
	public long length() throws SQLException {
		return content.length;
	}

	@Override
	public byte[] getBytes(long pos, int length) {
		if (length > content.length) {
			length = content.length;
		}
		// Position 1 maps to index 0, and the end is clamped: with 5 bytes, getBytes(2, 10) clamps
		// length to 5 and returns indexes 1 to 4.
		return Arrays.copyOfRange(content, (int) pos - 1, Math.min(content.length, (int) pos - 1 + length));
	}

	@Override
	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public long position(byte[] pattern, long start) {
		if (start < 1 || start > content.length) {
			return -1;
		}
		int i = 0;
		// For example, pattern {2,3} in {1,2,3} from start 1 matches at indexes 1 and 2, returning
		// 2 + 1 - 1 = 2.
		for (int pos = (int) start - 1; pos < content.length; pos++) {
			if (content[pos] == pattern[i]) {
				if (++i == pattern.length) {
					return pos + 1 - (pattern.length - 1);
				}
			} else {
				i = 0;
			}
		}
		return -1;
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int length) {
		int i;
		// Writing stops at the end of the content or of the source array, so the returned count
		// can be less than length.
		for (i = 0; i < length && (int) pos - 1 + i < content.length && (offset + i < bytes.length); i++) {
			content[(int) pos - 1 + i] = bytes[offset + i];
		}
		return i;
	}

	@Override
	public OutputStream setBinaryStream(long pos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void truncate(long length) {
		// Keeps the first length bytes, clamped by getBytes to the current size.
		content = getBytes(1, (int) length);
	}

	@Override
	public void free() {
		content = null;
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(content, (int) pos - 1, (int) length);
	}

	@Override
	public int hashCode() {
		int result = 31 + Arrays.hashCode(content);
		result = 31 * result + content.length;
		result *= 31;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ByteArrayBlob blob) {
			// Equality depends only on the content bytes.
			return Arrays.equals(content, blob.content);
		}
		return false;
	}
}
