package org.dravevo.zms.db.core.model;

/**
 * Records a checkpoint of the data so later edits can be detected, accepted or rolled back.
 */
public interface IModifiedStateTracker<T> {

	/**
	 * Gets the data being tracked for change state.
	 * @return The data.
	 */
	T getData();

	/**
	 * Checks if the data has been modified.
	 * @return True if modified.
	 */
	boolean isModified();

	/**
	 * Checkpoints the current state of the data.
	 */
	void applyChanges();

	/**
	 * Copies the original data back into the current data.
	 */
	void discardChanges();
}
