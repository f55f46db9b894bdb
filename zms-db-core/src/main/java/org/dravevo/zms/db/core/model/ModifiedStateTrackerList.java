package org.dravevo.zms.db.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Tracks a list of objects that can either have their properties change, or have items added and removed.
 * @param <T> Any object.
 */
public class ModifiedStateTrackerList<T> implements IModifiedStateTracker<List<T>> {

	private final List<T> data;
	private final List<ModifiedStateTracker<T>> trackers = new ArrayList<>();

	public ModifiedStateTrackerList(List<T> data) {
		this.data = data;
		createTrackers();
	}

	public List<T> getData() {
		return data;
	}

	public boolean isModified() {
		// Check each tracker to see if any of the items have changed.
		for (ModifiedStateTracker<T> tracker : trackers) {
			// A tracked item missing from the list means it was removed.
			if (tracker.isModified() || !data.contains(tracker.getData())) {
				return true;
			}
		}

		// Now check to see if the data list has had items added/removed. Each item takes a tracker
		// of its own, so an equal item added again or one of two equal items removed is seen too.
		List<ModifiedStateTracker<T>> unmatched = new ArrayList<>(trackers);
		for (T item : data) {
			boolean found = false;
			for (ModifiedStateTracker<T> tracker : unmatched) {
				if (Objects.equals(item, tracker.getData())) {
					found = true;
					unmatched.remove(tracker);
					break;
				}
			}
			// A list item with no tracker was added after the last checkpoint.
			if (!found) {
				return true;
			}
		}

		// A tracker left over means an item was removed.
		return !unmatched.isEmpty();
	}

	public void applyChanges() {
		// Rebuilds trackers so the current items and their values become the baseline.
		createTrackers();
	}

	public void discardChanges() {
		// Restores the checkpointed items and their order, dropping added items and reinserting
		// removed ones.
		data.clear();
		for (ModifiedStateTracker<T> tracker : trackers) {
			tracker.discardChanges();
			data.add(tracker.getData());
		}
	}

	private void createTrackers() {
		trackers.clear();
		for (T item : data) {
			trackers.add(new ModifiedStateTracker<>(item));
		}
	}
}
