/*
 * Offers MySQL under the name "MySQL" and builds a MySQLDatabase from host, database, username and
 * password; newInstance only stores them, so no connection opens until a method needs one.
 */
package org.dravevo.zms.db.mysql;

import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.DatabaseProvider;
import org.jetbrains.annotations.NotNull;

/**
 * A DatabaseProvider for the MySQL database.
 */
public class MySQLDatabaseProvider extends DatabaseProvider {

	@Override
	public String getName() {
		return "MySQL";
	}

	@Override
	@NotNull
	public Database newInstance(String host,
	                            String database,
	                            String username,
	                            String password) {
		return new MySQLDatabase(host, database, username, password);
	}

}
