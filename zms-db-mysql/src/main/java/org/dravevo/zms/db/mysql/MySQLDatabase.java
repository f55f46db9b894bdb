/*
 * Stores and reads species, ancestry nodes with their parent relations, and users in a MySQL
 * database over JDBC. All methods share one Connection: each data method first calls
 * ensureConnected, which keeps a valid connection or opens a new one. Failures are logged and
 * returned as null, false, 0 or an empty list instead of being thrown. The schema is versioned:
 * getVersion reads a one-row table, upgrade(n) runs step n and then writes n into that table, and
 * getRequiredVersion names the last step. Step 1 creates the version table, so it must run before
 * step 2 can record itself. Species deletion, ancestry sync and user deletion turn auto-commit off
 * on the shared connection so that their statements commit or roll back together.
 */
package org.dravevo.zms.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.util.DateUtil;
import org.dravevo.zms.util.IntUtil;
import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MySQLDatabase extends Database {

	private static final String LOG_TAG =
			MySQLDatabase.class.getSimpleName();
	private static final String TABLE_DRAVEVO_ZMS =
			"dravevo_zms";
	private static final String TABLE_SPECIES =
			"species";
	private static final String TABLE_ANCESTRY_NODES =
			"ancestry_nodes";
	private static final String TABLE_ANCESTRY_RELATIONS =
			"ancestry_relations";
	private static final String TABLE_USERS =
			"users";
	private final String       host;
	private final String       database;
	private final String       username;
	private final String       password;
	/**
	 * The one connection every method uses; connect replaces it, and the transactional methods
	 * switch its auto-commit off and back on.
	 */
	private       Connection   conn;

	public MySQLDatabase(String host,
	                     String database,
	                     String username,
	                     String password) {
		this.host = host;
		this.database = database;
		this.username = username;
		this.password = password;
	}

	@Override
	public boolean connect() {
		try {
			// A connection that is replaced, such as one that failed validation, is closed first.
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Failed to close the old connection", e);
		}
		try {
			// Host and database name are placed into the JDBC URL unchanged. serverTimezone=UTC
			// makes the driver treat server date and time values as UTC.
			conn = DriverManager.getConnection(
					"jdbc:mysql://" + host + "/" + database +
					"?useUnicode=true" +
					"&useJDBCCompliantTimezoneShift=true" +
					"&useLegacyDatetimeCode=false" +
					"&serverTimezone=UTC",
					username, password);
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Failed to connect to database", e);
		}
		// Reports success through isConnected rather than returning true, so both a failed open
		// and a connection that fails validation give false.
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		try {
			// isValid takes its timeout in seconds, so this waits at most 3000 s; a null connection
			// means connect never succeeded.
			return (conn != null)
					&& conn.isValid(3000);
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Failed to check connection state", e);
			return false;
		}
	}

	@Override
	public void disconnect() {
		// Only a connection that passes validation is closed here; an invalid one is left for the
		// next connect call to close.
		if (isConnected()) {
			try {
				conn.close();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to disconnect", e);
			}
		}
	}

	/**
	 * Short-circuits: a valid connection is reused as is, otherwise exactly one reconnect is
	 * tried, with no retry loop.
	 */
	private boolean ensureConnected() {
		return isConnected() || connect();
	}

	@Override
	public int getVersion() {
		if (ensureConnected()) {
			try (Statement statement = conn.createStatement()) {
				// A missing table throws, which is logged and reported as version 0, the same as
				// an empty table; upgrade(1) then installs the schema.
				ResultSet rs = statement.executeQuery("SELECT Version FROM " + TABLE_DRAVEVO_ZMS);
				if (!rs.next()) {
					return 0;
				}
				return rs.getInt("Version");
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to query version, assuming not installed", e);
				return 0;
			}
		}
		return 0;
	}

	@Override
	public int getRequiredVersion() {
		// The number of the last upgrade step; raising it needs a matching new case in upgrade.
		return 2;
	}

	@Override
	public boolean upgrade(int version) {
		boolean result = false;
		if (ensureConnected()) {
			try {
				// Each case is one schema step. A version with no case leaves result false, so
				// nothing is recorded for it.
				switch (version) {
					case 1:
						// executeUpdate returns 0 for DDL statements and 1 for a one-row INSERT,
						// so these comparisons test each statement. Because of &&, statements
						// after a failed one are skipped.
						result = conn.createStatement()
						             .executeUpdate("CREATE TABLE " + TABLE_DRAVEVO_ZMS + " (Version INT)")
						             == 0;
						// Seeds the single version row with 0; the UPDATE after the switch
						// rewrites this row and needs it to exist, since it expects one changed
						// row.
						result = result && conn.createStatement()
						                       .executeUpdate("INSERT INTO " + TABLE_DRAVEVO_ZMS + " (Version) VALUES (0)")
						                   == 1;
						result = result && conn.createStatement()
						                       .executeUpdate("CREATE TABLE " + TABLE_SPECIES + " (" +
								                                      "ID INT PRIMARY KEY AUTO_INCREMENT, " +
								                                      "CommonName VARCHAR(255), " +
								                                      "ScientificName VARCHAR(255) NOT NULL, " +
								                                      "Origin VARCHAR(255), " +
								                                      "Notes TEXT, " +
								                                      "Image LONGBLOB)")
						                   == 0;
						// Nodes reference species, and relations reference nodes, so the tables
						// must be created in this order.
						result = result && conn.createStatement()
						                       .executeUpdate("CREATE TABLE " + TABLE_ANCESTRY_NODES + " (" +
								                                      "ID INT PRIMARY KEY AUTO_INCREMENT, " +
								                                      "SpeciesID INT, " +
								                                      "DateStart DATE, " +
								                                      "DateEnd DATE, " +
								                                      "Notes TEXT, " +
								                                      "Generation varchar(255), " +
								                                      "OriginLatitude DOUBLE, " +
								                                      "OriginLongitude DOUBLE, " +
								                                      "OriginRadius INT, " +
								                                      "FOREIGN KEY(SpeciesID) REFERENCES " +
								                                      TABLE_SPECIES + "(ID))")
						                   == 0;
						result = result && conn.createStatement()
						                       .executeUpdate("CREATE TABLE " + TABLE_ANCESTRY_RELATIONS + " (" +
								                                      "ChildID INT, " +
								                                      "ParentID INT, " +
								                                      "FOREIGN KEY(ChildID) REFERENCES " +
								                                      TABLE_ANCESTRY_NODES + "(ID), " +
								                                      "FOREIGN KEY(ParentID) REFERENCES " +
								                                      TABLE_ANCESTRY_NODES + "(ID))")
						                   == 0;
						break;
					case 2:
						result = conn.createStatement()
						             .executeUpdate("CREATE TABLE " + TABLE_USERS + "(" +
								                            "ID INT PRIMARY KEY AUTO_INCREMENT, " +
								                            "Name varchar(255), Password varchar(512))")
						             == 0;
						// Step 2 also fails when the default account cannot be created, which
						// keeps the version from being raised.
						result = result && createDefaultUser();
						break;
				}
			} catch (SQLException e) {
				result = false;
				Log.e(LOG_TAG, "Failed to upgrade db to v" + version, e);
			}
			// The version is written only after every statement of the step has succeeded.
			if (result) {
				try {
					result = conn.createStatement()
					             .executeUpdate("UPDATE " + TABLE_DRAVEVO_ZMS + " SET Version = " + version)
					         == 1;
				} catch (SQLException e) {
					result = false;
					Log.e(LOG_TAG, "Failed to set db version to v" + version, e);
				}
			}
		}
		return result;
	}

	@Override
	public Species addSpecies(@NotNull Species species) {
		if (ensureConnected()) {
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE_SPECIES +
					                                                  " (ID, CommonName, ScientificName, Origin, Notes, Image) VALUES " +
					                                                  "(?, ?, ?, ?, ?, ?)",
			                                                  Statement.RETURN_GENERATED_KEYS)) {
				// A positive ID is inserted explicitly; 0 or less is sent as NULL so
				// AUTO_INCREMENT picks one. For example, a species with ID 0 might get 7, which is
				// then written back onto the same object.
				ps.setObject(1, species.getID() > 0 ? species.getID() : null);
				ps.setString(2, species.getCommonName());
				ps.setString(3, species.getScientificName());
				ps.setString(4, species.getOrigin());
				ps.setString(5, species.getNotes());
				ps.setBlob(6, species.getImage());
				// Returns null unless exactly one row was inserted. On success it returns the
				// caller's own object, with its ID updated.
				if (ps.executeUpdate() != 1) {
					return null;
				}
				ResultSet rs = ps.getGeneratedKeys();
				if (rs.next()) {
					species.setID(rs.getInt(1));
				}
				return species;
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to add species to db", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public List<Species> getAllSpecies() {
		final List<Species> species = new ArrayList<>();
		if (ensureConnected()) {
			try (Statement statement = conn.createStatement()) {
				// Columns are read by name, so the order of columns in the table does not matter.
				ResultSet rs = statement.executeQuery("SELECT * FROM " + TABLE_SPECIES);
				while (rs.next()) {
					species.add(new Species(
							rs.getInt("ID"),
							rs.getString("CommonName"),
							rs.getString("ScientificName"),
							rs.getString("Origin"),
							rs.getString("Notes"),
							rs.getBlob("Image")
					));
				}
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to query all species", e);
			}
		}
		return species;
	}

	@Override
	public boolean deleteSpecies(Species species) {
		if (ensureConnected()) {
			try {
				// Auto-commit is off so that the three deletes below succeed or fail as one unit.
				conn.setAutoCommit(false);
				// Relations go first, then nodes, then the species, in reverse order of the
				// foreign keys. This deletes any relation with either end on one of this species'
				// nodes, including links to nodes of other species.
				try (PreparedStatement ps = conn.prepareStatement("DELETE R " +
						                                                  "FROM " +
						                                                  TABLE_ANCESTRY_RELATIONS + " R, " +
						                                                  TABLE_ANCESTRY_NODES +
						                                                  " WHERE (ChildID = " + TABLE_ANCESTRY_NODES +
						                                                  ".ID OR ParentID = " + TABLE_ANCESTRY_NODES + ".ID)" +
						                                                  " AND " + TABLE_ANCESTRY_NODES + ".SpeciesID = ?")) {
					ps.setInt(1, species.getID());
					ps.executeUpdate();
				}
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE_ANCESTRY_NODES + " WHERE SpeciesID = ?")) {
					ps.setInt(1, species.getID());
					ps.executeUpdate();
				}
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE_SPECIES + " WHERE ID = ?")) {
					ps.setInt(1, species.getID());
					// Only the species delete is checked. Zero rows means the species was absent,
					// so the earlier deletes are rolled back and auto-commit is restored before
					// returning false.
					if (ps.executeUpdate() != 1) {
						conn.rollback();
						conn.setAutoCommit(true);
						return false;
					}
				}
				conn.commit();
				conn.setAutoCommit(true);
				return true;
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to delete species from db", e);
				try {
					conn.rollback();
					conn.setAutoCommit(true);
					return false;
				} catch (SQLException ex) {
					Log.e(LOG_TAG, "Failed to rollback transaction", ex);
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public boolean updateSpecies(Species species) {
		if (ensureConnected()) {
			// Every column is overwritten, so a null field on the object clears the stored value.
			try (PreparedStatement ps = conn.prepareStatement("UPDATE " + TABLE_SPECIES +
					                                                  " SET CommonName = ?," +
					                                                  " ScientificName = ?," +
					                                                  " Origin = ?," +
					                                                  " Notes = ?," +
					                                                  " Image = ? WHERE ID = ?")) {
				ps.setString(1, species.getCommonName());
				ps.setString(2, species.getScientificName());
				ps.setString(3, species.getOrigin());
				ps.setString(4, species.getNotes());
				ps.setBlob(5, species.getImage());
				ps.setInt(6, species.getID());
				// True only when exactly one row matched the ID.
				return ps.executeUpdate() == 1;
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to update species in db", e);
				return false;
			}
		}
		return false;
	}

	@Override
	public List<AncestryData> getSpeciesAncestry(Species species) {
		final List<AncestryData> ancestryData = new ArrayList<>();
		if (ensureConnected()) {
			// Runs one extra query per node to collect its parents, the ParentID of every relation
			// whose ChildID is that node. Children are not gathered here.
			try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + TABLE_ANCESTRY_NODES +
					                                                  " WHERE SpeciesID = ?")) {
				ps.setInt(1, species.getID());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					List<Integer> parents = new ArrayList<>();
					try (PreparedStatement parentPs = conn.prepareStatement("SELECT * FROM " + TABLE_ANCESTRY_RELATIONS +
							                                                        " WHERE ChildID = ?")) {
						parentPs.setInt(1, rs.getInt("ID"));
						ResultSet parentRs = parentPs.executeQuery();
						while (parentRs.next()) {
							parents.add(parentRs.getInt("ParentID"));
						}
					}
					// getObject with Double.class or Integer.class keeps SQL NULL as null, where
					// getDouble or getInt would give 0.
					ancestryData.add(new AncestryData(
							rs.getInt("ID"),
							rs.getDate("DateStart"),
							rs.getDate("DateEnd"),
							rs.getString("Notes"),
							rs.getString("Generation"),
							IntUtil.toArray(parents),
							rs.getObject("OriginLatitude", Double.class),
							rs.getObject("OriginLongitude", Double.class),
							rs.getObject("OriginRadius", Integer.class)));
				}
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to query species ancestry nodes", e);
			}
		}
		return ancestryData;
	}

	@Override
	public boolean updateSpeciesAncestry(Species species, List<AncestryData> ancestry) {
		if (!ensureConnected()) {
			return false;
		}
		// The stored state is read before the transaction starts. Old and new nodes are matched
		// with contains and indexOf, that is, through AncestryData.equals.
		List<AncestryData> previousAncestry = getSpeciesAncestry(species);
		// Maps the ID a new node had on the client to the ID the database gave it, so that parent
		// references to nodes created in this same call can be rewritten.
		HashMap<Integer, Integer> temporaryIdMap = new HashMap<>();
		try {
			// start transaction
			conn.setAutoCommit(false);
			// delete deleted nodes & relations
			for (AncestryData data : previousAncestry) {
				// A stored node missing from the new list is removed. Its relations in both
				// directions go first, because of the foreign keys.
				if (!ancestry.contains(data)) {
					try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE_ANCESTRY_RELATIONS +
							                                                  " WHERE ParentID = ? OR ChildID = ?")) {
						ps.setInt(1, data.getID());
						ps.setInt(2, data.getID());
						ps.executeUpdate();
					}
					try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE_ANCESTRY_NODES + " WHERE ID = ?")) {
						ps.setInt(1, data.getID());
						ps.executeUpdate();
					}
				}
			}
			// add created nodes
			for (AncestryData data : ancestry) {
				if (!previousAncestry.contains(data)) {
					try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE_ANCESTRY_NODES + " " +
							                                                  "(ID, SpeciesID, DateStart, DateEnd," +
							                                                  " Notes, Generation, OriginLatitude," +
							                                                  " OriginLongitude, OriginRadius) VALUES " +
							                                                  "(?, ?, ?, ?, ?, ?, ?, ?, ?)",
					                                                  Statement.RETURN_GENERATED_KEYS)) {
						// Positive IDs are inserted as given; any other ID becomes NULL and is
						// auto-assigned. For example, if a node sent with -1 receives 42, the map
						// gets -1→42 and the node's ID becomes 42.
						ps.setObject(1, data.getID() > 0 ? data.getID() : null);
						ps.setInt(2, species.getID());
						ps.setDate(3, DateUtil.convertToSqlDate(data.getDateStart()));
						ps.setDate(4, DateUtil.convertToSqlDate(data.getDateEnd()));
						ps.setString(5, data.getNotes());
						ps.setString(6, data.getGeneration());
						ps.setObject(7, data.getOriginLatitude());
						ps.setObject(8, data.getOriginLongitude());
						ps.setObject(9, data.getOriginRadius());
						// If the insert does not report exactly one row, no mapping is added and
						// no error is raised.
						if (ps.executeUpdate() == 1) {
							ResultSet rs = ps.getGeneratedKeys();
							if (rs.next()) {
								temporaryIdMap.put(data.getID(), rs.getInt(1));
								data.setID(rs.getInt(1));
							} else {
								// With no generated key, the ID maps to itself, so parent
								// references to it stay unchanged.
								temporaryIdMap.put(data.getID(), data.getID());
							}
						}
					}
				} else { // update node
					// Nodes already stored are updated in place; their SpeciesID and ID are kept.
					try (PreparedStatement ps = conn.prepareStatement("UPDATE " + TABLE_ANCESTRY_NODES + " SET " +
							                                                  "DateStart = ?," +
							                                                  " DateEnd = ?," +
							                                                  " Notes = ?," +
							                                                  " Generation = ?," +
							                                                  " OriginLatitude = ?," +
							                                                  " OriginLongitude = ?," +
							                                                  " OriginRadius = ? WHERE ID = ?")) {
						ps.setDate(1, DateUtil.convertToSqlDate(data.getDateStart()));
						ps.setDate(2, DateUtil.convertToSqlDate(data.getDateEnd()));
						ps.setString(3, data.getNotes());
						ps.setString(4, data.getGeneration());
						ps.setObject(5, data.getOriginLatitude());
						ps.setObject(6, data.getOriginLongitude());
						ps.setObject(7, data.getOriginRadius());
						ps.setInt(8, data.getID());
						ps.executeUpdate();
					}
				}
			}
			// resolve ids (created relations have temporary client ids)
			for (AncestryData data : ancestry) {
				// Rewrites the entries of the array from getParents. getOrDefault leaves IDs that
				// are not in the map, meaning nodes that already existed, unchanged. For example,
				// parents [-1, 5] become [42, 5].
				int[] parents = data.getParents();
				for (int i = 0; i < parents.length; i++) {
					parents[i] = temporaryIdMap.getOrDefault(parents[i], parents[i]);
				}
				// A new node gets one relation row for each parent. A stored node is diffed
				// instead: with previous parents [3, 5] and new parents [5, 8], the relation to 3
				// is deleted and one to 8 is inserted.
				if (!previousAncestry.contains(data)) {
					for (int parent : data.getParents()) {
						try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE_ANCESTRY_RELATIONS +
								                                                  " (ParentID, ChildID) VALUES (?, ?)")) {
							ps.setInt(1, parent);
							ps.setInt(2, data.getID());
							ps.executeUpdate();
						}
					}
				} else {
					AncestryData previousData = previousAncestry.get(previousAncestry.indexOf(data));
					// delete removed relations
					List<Integer> newParents = IntUtil.toList(data.getParents());
					for (int parent : previousData.getParents()) {
						if (!newParents.contains(parent)) {
							try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE_ANCESTRY_RELATIONS +
									                                                  " WHERE ParentID = ? AND ChildID = ?")) {
								ps.setInt(1, parent);
								ps.setInt(2, data.getID());
								ps.executeUpdate();
							}
						}
					}
					// insert added relations
					List<Integer> previousParents = IntUtil.toList(previousData.getParents());
					for (int parent : data.getParents()) {
						if (!previousParents.contains(parent)) {
							try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE_ANCESTRY_RELATIONS +
									                                                  " (ParentID, ChildID) VALUES (?, ?)")) {
								ps.setInt(1, parent);
								ps.setInt(2, data.getID());
								ps.executeUpdate();
							}
						}
					}
				}
			}
			// end transaction
			conn.commit();
			conn.setAutoCommit(true);
			return true;
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Failed to update species ancestry", e);
			try {
				conn.rollback();
				conn.setAutoCommit(true);
			} catch (SQLException ex) {
				Log.e(LOG_TAG, "Failed to rollback transaction", ex);
			}
			return false;
		}
	}

	@Override
	public User addUser(@NotNull User user) {
		if (ensureConnected()) {
			// Same ID rule as addSpecies: only a positive ID is inserted as given, otherwise the
			// database assigns one and it is written back onto the object.
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE_USERS + "(ID, Name, Password) VALUES (?, ?, ?)",
			                                                  Statement.RETURN_GENERATED_KEYS)) {
				ps.setObject(1, user.getID() > 0 ? user.getID() : null);
				ps.setString(2, user.getName());
				// The char[] password is turned into a String for the VARCHAR column; a null
				// password is stored as NULL.
				ps.setString(3, user.getPassword() != null ? new String(user.getPassword()) : null);
				if (ps.executeUpdate() != 1) {
					return null;
				}
				ResultSet rs = ps.getGeneratedKeys();
				if (rs.next()) {
					user.setID(rs.getInt(1));
				}
				return user;
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to add user to db", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public List<User> getAllUsers() {
		final List<User> users = new ArrayList<>();
		if (ensureConnected()) {
			try (Statement statement = conn.createStatement()) {
				ResultSet rs = statement.executeQuery("SELECT * FROM " + TABLE_USERS);
				while (rs.next()) {
					// Read back as a char[]; a NULL column gives a null password.
					String password = rs.getString("Password");
					users.add(new User(
							rs.getInt("ID"),
							rs.getString("Name"),
							password != null ? password.toCharArray() : null
					));
				}
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to query all users", e);
			}
		}
		return users;
	}

	@Override
	public boolean deleteUser(User user) {
		if (ensureConnected()) {
			try {
				// Auto-commit is off so that a delete that does not affect exactly one row can be
				// rolled back before false is returned.
				conn.setAutoCommit(false);
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE_USERS + " WHERE ID = ?")) {
					ps.setInt(1, user.getID());
					if (ps.executeUpdate() != 1) {
						conn.rollback();
						conn.setAutoCommit(true);
						return false;
					}
				}
				conn.commit();
				conn.setAutoCommit(true);
				return true;
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to delete user from db", e);
				try {
					conn.rollback();
					conn.setAutoCommit(true);
					return false;
				} catch (SQLException ex) {
					Log.e(LOG_TAG, "Failed to rollback transaction", ex);
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public boolean updateUser(User user) {
		if (ensureConnected()) {
			try (PreparedStatement ps = conn.prepareStatement("UPDATE " + TABLE_USERS + " SET " +
					                                                  "Name = ?," +
					                                                  " Password = ? " +
					                                                  "WHERE ID = ?")) {
				ps.setString(1, user.getName());
				// Name and password are both overwritten; a null password stores NULL.
				ps.setString(2, user.getPassword() != null ? new String(user.getPassword()) : null);
				ps.setInt(3, user.getID());
				return ps.executeUpdate() == 1;
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to update user in db", e);
				return false;
			}
		}
		return false;
	}

	@Override
	@Nullable
	public User getUserByName(String name) {
		if (ensureConnected()) {
			// The schema does not make Name unique, so if several rows match, only the first
			// returned row is used.
			try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + TABLE_USERS + " WHERE Name = ?")) {
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				if (!rs.next()) {
					return null;
				}
				String password = rs.getString("Password");
				return new User(
						rs.getInt("ID"),
						rs.getString("Name"),
						password != null ? password.toCharArray() : null
				);
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to query user by name", e);
				return null;
			}
		}
		return null;
	}

	@Override
	@Nullable
	public User getUserByID(int id) {
		if (ensureConnected()) {
			try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + TABLE_USERS + " WHERE ID = ?")) {
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				if (!rs.next()) {
					return null;
				}
				String password = rs.getString("Password");
				return new User(
						rs.getInt("ID"),
						rs.getString("Name"),
						password != null ? password.toCharArray() : null
				);
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Failed to query user by id", e);
				return null;
			}
		}
		return null;
	}

}
