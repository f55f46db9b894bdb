package org.dravevo.zms.db.core.model;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A user of the server. The password is kept in its stored form,
 * {@code PBKDF2$iterations$salt$hash}, which {@link #hashPassword(char[])} makes and
 * {@link #verifyPassword(String)} checks; the plain text is never kept.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final String PREFIX = "PBKDF2";
	/**
	 * The count is stored with each password, and verifyPassword uses the stored count. Passwords
	 * hashed with an older count therefore still check.
	 */
	private static final int ITERATIONS = 120000;
	private static final int SALT_BYTES = 16;
	/**
	 * 32 bytes of hash and 16 bytes of salt give 44 and 24 Base64 characters. The stored form is
	 * 14 + 24 + 1 + 44 = 83 characters, well under the 512-character Password column.
	 */
	private static final int HASH_BITS = 256;

	private int id;
	private String name;
	private char[] password;

	public User(int id, String name, char[] password) {
		this.id = id;
		this.name = name;
		this.password = password;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	/**
	 * Turns a plain password into the form that is stored and that verifyPassword checks.
	 */
	public static char[] hashPassword(char[] password) {
		byte[] salt = new byte[SALT_BYTES];
		new SecureRandom().nextBytes(salt);
		Base64.Encoder base64 = Base64.getEncoder();
		// The standard Base64 alphabet has no '$', so the stored form always splits into exactly
		// four parts.
		return (PREFIX + '$' + ITERATIONS + '$' + base64.encodeToString(salt) + '$'
				+ base64.encodeToString(derive(password, salt, ITERATIONS))).toCharArray();
	}

	/**
	 * Checks a plain password against the stored form; a missing or malformed stored password
	 * matches nothing.
	 */
	public boolean verifyPassword(String password) {
		if (this.password == null || password == null) {
			return false;
		}
		// split takes a regex, hence the escaped '$'.
		String[] parts = new String(this.password).split("\\$");
		if (parts.length != 4 || !PREFIX.equals(parts[0])) {
			return false;
		}
		try {
			byte[] salt = Base64.getDecoder().decode(parts[2]);
			byte[] expected = Base64.getDecoder().decode(parts[3]);
			// A bad count throws NumberFormatException, and bad Base64 or a count of 0 or below
			// throws IllegalArgumentException. Both are caught below.
			byte[] actual = derive(password.toCharArray(), salt, Integer.parseInt(parts[1]));
			// isEqual takes the same time whatever byte differs first.
			return MessageDigest.isEqual(expected, actual);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static byte[] derive(char[] password, byte[] salt, int iterations) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BITS);
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(ALGORITHM + " is not available", e);
		}
	}
}
