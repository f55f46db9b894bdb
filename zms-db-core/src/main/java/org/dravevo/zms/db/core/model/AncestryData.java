/*
 * Holds one ancestry node as plain mutable fields, with a no-argument constructor and an equals
 * and hashCode that use the ID alone. Serializable lets the nodes travel inside the backup's
 * object stream, keyed by Species.
 */
package org.dravevo.zms.db.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One node of a species' ancestry: a population or a generation, linked to its parents by their
 * IDs. Two nodes are equal when their IDs are equal.
 */
public class AncestryData implements Serializable {

	/**
	 * Fixed so that a backup written earlier still deserializes while the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private Date dateStart;
	private Date dateEnd;
	private String notes;
	private String generation;
	/**
	 * IDs of the parent nodes. Under updateSpeciesAncestry they may be temporary IDs of 0 or below
	 * that point at new nodes in the same list.
	 */
	private int[] parents;
	private Double originLatitude;
	private Double originLongitude;
	private Integer originRadius;

	/**
	 * Needed by ModifiedStateTracker, which keeps its checkpoint in a second instance.
	 */
	public AncestryData() {
		// Parents start as an empty array rather than null, so code that walks getParents() needs
		// no null check.
		this(0, null, null, null, null, new int[0], null, null, null);
	}

	public AncestryData(int id, Date dateStart, Date dateEnd, String notes, String generation, int[] parents,
	                    Double originLatitude, Double originLongitude, Integer originRadius) {
		this.id = id;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.notes = notes;
		this.generation = generation;
		this.parents = parents;
		this.originLatitude = originLatitude;
		this.originLongitude = originLongitude;
		this.originRadius = originRadius;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public Date getDateStart() {
		return dateStart;
	}

	public void setDateStart(Date dateStart) {
		this.dateStart = dateStart;
	}

	public Date getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Date dateEnd) {
		this.dateEnd = dateEnd;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getGeneration() {
		return generation;
	}

	public void setGeneration(String generation) {
		this.generation = generation;
	}

	/**
	 * Returns the field itself, so changing the array changes this node; setParents swaps in a new
	 * array instead.
	 */
	public int[] getParents() {
		return parents;
	}

	public void setParents(int[] parents) {
		this.parents = parents;
	}

	public Double getOriginLatitude() {
		return originLatitude;
	}

	public void setOriginLatitude(Double originLatitude) {
		this.originLatitude = originLatitude;
	}

	public Double getOriginLongitude() {
		return originLongitude;
	}

	public void setOriginLongitude(Double originLongitude) {
		this.originLongitude = originLongitude;
	}

	public Integer getOriginRadius() {
		return originRadius;
	}

	public void setOriginRadius(Integer originRadius) {
		this.originRadius = originRadius;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the ID counts, so a node with edited notes or parents still equals its stored
		// version. List contains, remove and indexOf therefore find a node by ID, as the MySQL
		// tests rely on.
		return obj instanceof AncestryData data && data.id == id;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode boxes the int, and an Integer's hash is its value, so ID 7 hashes to 7;
		// this agrees with equals.
		return Objects.hashCode(id);
	}
}
