package org.dravevo.zms.db.core.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dravevo.zms.util.Log;
import org.jetbrains.annotations.NotNull;

/**
 * Used to wrap data to track changes that have been made.
 * @param <T> Anything.
 */
public class ModifiedStateTracker<T> implements IModifiedStateTracker<T> {

	private static final String LOG_TAG = ModifiedStateTracker.class.getSimpleName();

	private final T data;
	private final T originalData;
	private final List<Field> fields;

	@SuppressWarnings("unchecked")
	public ModifiedStateTracker(@NotNull T data) {
		this.data = data;
		// Includes inherited non-static fields so superclass state is tracked too.
		this.fields = getAllFields(data.getClass());

		try {
			Constructor<T> constructor = (Constructor<T>) data.getClass().getDeclaredConstructor();
			// The checkpoint is a separate instance, so the type needs a no-argument constructor.
			this.originalData = constructor.newInstance();
		} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(data.getClass().getSimpleName() + " must implement a public no-argument constructor", e);
		}

		// The copy is shallow: mutable field objects are shared with the checkpoint, so changes
		// inside them are not detected.
		copyValues(data, originalData);
	}

	public T getData() {
		return data;
	}

	private List<Field> getAllFields(Class<?> targetClass) {
		List<Field> fields = new ArrayList<>();
		Class<?> currentClass = targetClass;

		while (currentClass != null) {
			for (Field field : currentClass.getDeclaredFields()) {
				if ((field.getModifiers() & Modifier.STATIC) == 0) {
					fields.add(field);
				}
			}
			currentClass = currentClass.getSuperclass();
		}

		return fields;
	}

	/**
	 * Check if the data has been changed.
	 * @return True if the data has changes applied.
	 */
	public boolean isModified() {
		for (Field field : fields) {
			field.setAccessible(true);
			try {
				// Compares with equals, so a field replaced by an equal value does not count as
				// modified.
				if (!Objects.equals(field.get(data), field.get(originalData))) {
					return true;
				}
			} catch (IllegalAccessException e) {
				// An unreadable field is logged and skipped, so it never marks the data as
				// modified.
				Log.e(LOG_TAG, "Failed to access field " + field.getName() + " in " + data.getClass().getSimpleName(), e);
			}
		}
		return false;
	}

	/**
	 * Copy all the values of src to dst.
	 * @param src Source data.
	 * @param dst Destination data.
	 */
	private void copyValues(T src, T dst) {
		for (Field field : fields) {
			field.setAccessible(true);
			try {
				field.set(dst, field.get(src));
			} catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "Failed to access field " + field.getName() + " in " + src.getClass().getSimpleName(), e);
			}
		}
	}

	/**
	 * Accept changes made to the data.
	 */
	public void applyChanges() {
		// Copies current values into the checkpoint, making them the new baseline.
		copyValues(data, originalData);
	}

	/**
	 * Discards changes by copying initial data back into the current data.
	 */
	public void discardChanges() {
		// Restores field values in place, so the tracked object itself stays the same instance.
		copyValues(originalData, data);
	}
}
