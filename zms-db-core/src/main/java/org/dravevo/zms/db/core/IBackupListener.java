package org.dravevo.zms.db.core;

import java.util.List;
import java.util.Map;

import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;

/**
 * Interface called after a backup has been loaded.
 */
public interface IBackupListener {

	/**
	 * Is called when a backup has been loaded.
	 * @param backupInfo The backup data.
	 * @return Return true to restore the backup, false to cancel.
	 */
	boolean onBackupLoaded(BackupInfo backupInfo);

	/**
	 * The ancestry map is keyed by the same Species objects as the species list.
	 */
	record BackupInfo(int version,
					  long timestamp,
					  List<Species> speciesList,
					  Map<Species, List<AncestryData>> ancestryMap,
					  List<User> userList) {}
}
