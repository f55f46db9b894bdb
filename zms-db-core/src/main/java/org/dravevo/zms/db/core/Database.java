package org.dravevo.zms.db.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.ByteArrayBlob;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.util.IntUtil;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data store of species, their ancestry and the users, reached directly (a SQL database) or
 * through the server (the client). Failures are reported as null, false, 0 or an empty list.
 */
public abstract class Database {

	private static final String LOG_TAG = Database.class.getSimpleName();

	/**
	 * Name of the user that createDefaultUser adds to a new installation.
	 */
	public static final String DEFAULT_USER_NAME = "admin";

	/**
	 * Format version written into backups; a backup with a higher version cannot be restored.
	 */
	public static final int BACKUP_VERSION = 1;
	/**
	 * SHA-256 digests are 32 bytes long, and restoreBackup expects a digest of exactly that length
	 * at the end of every backup.
	 */
	private static final String BACKUP_HASH_ALGORITHM = "SHA-256";
	private static final int BACKUP_HASH_LENGTH = 32;
	/**
	 * Only model classes, java.util, java.lang, java.sql.Date and int, char and byte arrays may be
	 * deserialized. '!*' rejects every other class, and readObject then throws
	 * InvalidClassException.
	 */
	private static final ObjectInputFilter BACKUP_FILTER = ObjectInputFilter.Config.createFilter(
			"org.dravevo.zms.db.core.model.*;java.util.*;java.lang.*;java.sql.Date;[I;[C;[B;!*");

	/**
	 * Creates a database of the given type, such as "mysql", through the DatabaseProvider whose
	 * name matches it, ignoring case.
	 */
	@NotNull
	public static Database newInstance(String type, String host, String name, String username, String password) {
		// When several providers match the name, the first one found is used.
		for (DatabaseProvider provider : ServiceLoader.load(DatabaseProvider.class)) {
			if (provider.getName().equalsIgnoreCase(type)) {
				return provider.newInstance(host, name, username, password);
			}
		}
		throw new IllegalArgumentException("No database provider for type " + type);
	}

	public abstract boolean connect();

	public abstract boolean isConnected();

	public abstract void disconnect();

	/**
	 * @return The installed schema version, 0 when nothing is installed.
	 */
	public abstract int getVersion();

	public abstract int getRequiredVersion();

	/**
	 * Runs the upgrade step to the given version.
	 */
	public abstract boolean upgrade(int version);

	public abstract Species addSpecies(@NotNull Species species);

	public abstract List<Species> getAllSpecies();

	public abstract boolean deleteSpecies(Species species);

	public abstract boolean updateSpecies(Species species);

	public abstract List<AncestryData> getSpeciesAncestry(Species species);

	/**
	 * Replaces the species' ancestry with the given nodes. Nodes with an ID of 0 or below are new;
	 * parents may refer to them by that temporary ID.
	 */
	public abstract boolean updateSpeciesAncestry(Species species, List<AncestryData> ancestry);

	public abstract User addUser(@NotNull User user);

	public abstract List<User> getAllUsers();

	public abstract boolean deleteUser(User user);

	public abstract boolean updateUser(User user);

	@Nullable
	public abstract User getUserByName(String name);

	@Nullable
	public abstract User getUserByID(int id);

	/**
	 * Client versions only mean something where a client talks to a server; a direct connection
	 * has none.
	 */
	public int getCurrentClientVersion() {
		return 0;
	}

	public int getMinSupportedClientVersion() {
		return 0;
	}

	public int getMinSupportedServerVersion() {
		return 0;
	}

	/**
	 * @return The signed-in user, or null where nobody signs in, as on a direct connection.
	 */
	@Nullable
	public User getSelf() {
		return null;
	}

	/**
	 * Adds the first user of a new installation, named {@link #DEFAULT_USER_NAME}, with a random
	 * password that is logged once so that the operator can sign in and change it.
	 */
	public boolean createDefaultUser() {
		// 12 random bytes give a 16-character URL-safe Base64 password, because every 3 bytes
		// become 4 characters.
		byte[] secret = new byte[12];
		new SecureRandom().nextBytes(secret);
		char[] password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret).toCharArray();
		// The ID -1 lets the database assign the ID, and only the hashed form is stored.
		if (addUser(new User(-1, DEFAULT_USER_NAME, User.hashPassword(password))) == null) {
			return false;
		}
		// The password is logged only after the user was added, so a logged password always
		// belongs to a stored user.
		Log.i(LOG_TAG, "Created user \"" + DEFAULT_USER_NAME + "\" with password \"" + new String(password) + "\"");
		return true;
	}

	/**
	 * Writes every species with its ancestry and every user: the format version, the time, the
	 * content and a hash over all of these.
	 */
	public void writeBackup(OutputStream out) throws IOException {
		List<Species> speciesList = new ArrayList<>();
		Map<Species, List<AncestryData>> ancestryMap = new HashMap<>();
		for (Species species : getAllSpecies()) {
			Blob image = species.getImage();
			Species copy;
			try {
				// The image bytes are read now into a ByteArrayBlob, so the backup carries the
				// bytes and not the driver's Blob. Blob positions start at 1.
				copy = new Species(species.getID(), species.getCommonName(), species.getScientificName(),
						species.getOrigin(), species.getNotes(),
						image != null ? new ByteArrayBlob(image.getBytes(1, (int) image.length())) : null);
			} catch (SQLException e) {
				throw new IOException("Failed to read image of species " + species.getScientificName(), e);
			}
			speciesList.add(copy);
			// The map is keyed by the copy. Species equality is by ID, so after a restore the key
			// still matches the entry in the species list.
			ancestryMap.put(copy, new ArrayList<>(getSpeciesAncestry(species)));
		}

		// Everything is buffered first so that the hash covers exactly the bytes written. The
		// layout is a 4-byte version, an 8-byte time, the serialized objects and a 32-byte hash.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (DataOutputStream data = new DataOutputStream(content)) {
			data.writeInt(BACKUP_VERSION);
			data.writeLong(System.currentTimeMillis());
			// This stream is not closed itself. The flush below moves its buffered data into
			// content before data is closed.
			ObjectOutputStream objects = new ObjectOutputStream(data);
			// The order species, ancestry map, users must match the order of the reads in
			// restoreBackup.
			objects.writeObject(speciesList);
			objects.writeObject(ancestryMap);
			objects.writeObject(new ArrayList<>(getAllUsers()));
			objects.flush();
		}
		byte[] bytes = content.toByteArray();
		out.write(bytes);
		out.write(hash(bytes, bytes.length));
		out.flush();
	}

	/**
	 * Reads a backup written by writeBackup, shows it to the listener and, once the listener
	 * agrees, replaces species, ancestry and users with it. The signed-in user is kept as it is,
	 * so that the session goes on.
	 */
	@SuppressWarnings("unchecked")
	public BackupRestoreResult restoreBackup(InputStream in, IBackupListener listener) throws IOException {
		byte[] bytes = in.readAllBytes();
		// A backup needs at least 4 + 8 + 32 = 44 bytes: version, time and hash.
		if (bytes.length < Integer.BYTES + Long.BYTES + BACKUP_HASH_LENGTH) {
			throw new IOException("Backup is too short");
		}
		// The stream stops before the trailing hash, so deserialization never reads it.
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - BACKUP_HASH_LENGTH));
		int version = data.readInt();
		// The version is checked before the hash, so a newer backup is reported as unsupported
		// even when its hash would not match.
		if (version > BACKUP_VERSION) {
			return BackupRestoreResult.ERROR_UNSUPPORTED_VERSION;
		}
		byte[] storedHash = Arrays.copyOfRange(bytes, bytes.length - BACKUP_HASH_LENGTH, bytes.length);
		// The hash covers everything before it, including the version and the time.
		if (!MessageDigest.isEqual(storedHash, hash(bytes, bytes.length - BACKUP_HASH_LENGTH))) {
			return BackupRestoreResult.ERROR_HASH_MISMATCH;
		}
		long timestamp = data.readLong();
		IBackupListener.BackupInfo info;
		try {
			ObjectInputStream objects = new ObjectInputStream(data);
			// The filter must be in place before the first readObject.
			objects.setObjectInputFilter(BACKUP_FILTER);
			info = new IBackupListener.BackupInfo(version, timestamp,
					(List<Species>) objects.readObject(),
					(Map<Species, List<AncestryData>>) objects.readObject(),
					(List<User>) objects.readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Backup content is invalid", e);
		}
		// Nothing has been changed up to here, so a refusal leaves the database as it was.
		if (!listener.onBackupLoaded(info)) {
			return BackupRestoreResult.ERROR_CANCELLED;
		}

		// Every current species is deleted before any backup species is added.
		for (Species species : getAllSpecies()) {
			if (!deleteSpecies(species)) {
				throw new IOException("Failed to delete species " + species.getScientificName());
			}
		}
		for (Species species : info.speciesList()) {
			// A species with no entry in the map gets no ancestry.
			restoreSpecies(species, info.ancestryMap().getOrDefault(species, List.of()));
		}
		restoreUsers(info.userList());
		return BackupRestoreResult.OK;
	}

	private void restoreSpecies(Species species, List<AncestryData> ancestry) throws IOException {
		// -1 makes the database assign a new ID, so the backup's ID is not reused.
		Species added = addSpecies(new Species(-1, species.getCommonName(), species.getScientificName(),
				species.getOrigin(), species.getNotes(), species.getImage()));
		if (added == null) {
			throw new IOException("Failed to add species " + species.getScientificName());
		}
		// Every node gets a temporary ID, and the parent links follow it, so that the database
		// assigns new IDs and rewrites the links to them.
		Map<Integer, Integer> temporaryIds = new HashMap<>();
		for (int i = 0; i < ancestry.size(); i++) {
			// For example, nodes 17 and 42 become -1 and -2, and a parent link to 17 becomes -1.
			// Parents outside this list keep their old ID.
			temporaryIds.put(ancestry.get(i).getID(), -(i + 1));
		}
		List<AncestryData> nodes = new ArrayList<>();
		for (AncestryData node : ancestry) {
			List<Integer> parents = new ArrayList<>();
			for (int parent : node.getParents()) {
				parents.add(temporaryIds.getOrDefault(parent, parent));
			}
			nodes.add(new AncestryData(temporaryIds.get(node.getID()), node.getDateStart(), node.getDateEnd(),
					node.getNotes(), node.getGeneration(), IntUtil.toArray(parents),
					node.getOriginLatitude(), node.getOriginLongitude(), node.getOriginRadius()));
		}
		// With no nodes there is nothing to write, so the call is skipped.
		if (!nodes.isEmpty() && !updateSpeciesAncestry(added, nodes)) {
			throw new IOException("Failed to restore the ancestry of " + species.getScientificName());
		}
	}

	/**
	 * Users are matched by name, which the server keeps unique. The signed-in user is neither
	 * deleted nor changed.
	 */
	private void restoreUsers(List<User> backupUsers) throws IOException {
		User self = getSelf();
		Map<String, User> existing = new HashMap<>();
		for (User user : getAllUsers()) {
			existing.put(user.getName(), user);
		}
		for (User user : backupUsers) {
			// Removing the match leaves in existing only the users missing from the backup, and
			// those are deleted below.
			User current = existing.remove(user.getName());
			// The signed-in user keeps its current name and password.
			if (self != null && current != null && current.getID() == self.getID()) {
				continue;
			}
			boolean result = current != null
					? updateUser(new User(current.getID(), user.getName(), user.getPassword()))
					: addUser(new User(-1, user.getName(), user.getPassword())) != null;
			if (!result) {
				throw new IOException("Failed to restore user " + user.getName());
			}
		}
		for (User user : existing.values()) {
			// The signed-in user is kept even when the backup lacks it.
			if ((self == null || user.getID() != self.getID()) && !deleteUser(user)) {
				throw new IOException("Failed to delete user " + user.getName());
			}
		}
	}

	private static byte[] hash(byte[] bytes, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance(BACKUP_HASH_ALGORITHM);
			// Only the first length bytes are hashed, so the trailing hash can be left out without
			// copying the array.
			digest.update(bytes, 0, length);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(BACKUP_HASH_ALGORITHM + " is not available", e);
		}
	}
}
