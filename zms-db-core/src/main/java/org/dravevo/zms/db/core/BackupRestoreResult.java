package org.dravevo.zms.db.core;

/**
 * Result of a backup restore operation.
 */
public enum BackupRestoreResult {

	/**
	 * OK is the only value meaning the backup was restored; every other value is a failure.
	 */
	OK,
	ERROR_UNSUPPORTED_VERSION,
	ERROR_CANCELLED,
	ERROR_HASH_MISMATCH
}
