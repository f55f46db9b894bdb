package org.dravevo.zms.db.core;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for providing database instances.
 */
public abstract class DatabaseProvider {

	/**
	 * Get the name of the database provider.
	 */
	public abstract String getName();

	/**
	 * Create a new database instance.
	 */
	@NotNull
	public abstract Database newInstance(String host, String database, String username, String password);
}
