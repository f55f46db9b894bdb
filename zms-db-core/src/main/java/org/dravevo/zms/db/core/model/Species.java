/*
 * Holds one species as plain mutable fields, identified by its ID alone. It is Serializable so
 * that backups can carry it, and because equals and hashCode use only the ID it works as a map
 * key: restoreBackup finds each species' ancestry list by looking up the deserialized species in
 * the deserialized map.
 */
package org.dravevo.zms.db.core.model;

import java.io.Serializable;
import java.sql.Blob;
import java.util.Objects;

/**
 * A species kept in the database. Two species are equal when their IDs are equal.
 */
public class Species implements Serializable {

	/**
	 * Fixed so that earlier backups still deserialize while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String commonName;
	private String scientificName;
	private String origin;
	private String notes;
	/**
	 * writeBackup copies this into a ByteArrayBlob, with its bytes read from position 1, before
	 * serializing the species.
	 */
	private Blob image;

	/** Needed by ModifiedStateTracker, which makes its checkpoint copy with it. */
	public Species() {
	}

	public Species(int id, String commonName, String scientificName, String origin, String notes, Blob image) {
		this.id = id;
		this.commonName = commonName;
		this.scientificName = scientificName;
		this.origin = origin;
		this.notes = notes;
		this.image = image;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getScientificName() {
		return scientificName;
	}

	public void setScientificName(String scientificName) {
		this.scientificName = scientificName;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Blob getImage() {
		return image;
	}

	public void setImage(Blob image) {
		this.image = image;
	}

	/**
	 * Common name, origin and the rest are ignored, so a renamed copy with the same ID still
	 * equals the original; the MySQL test finds the reloaded row this way.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Species species && species.id == id;
	}

	@Override
	public int hashCode() {
		// The boxed int's hash is the ID itself, which agrees with equals.
		return Objects.hashCode(id);
	}
}
