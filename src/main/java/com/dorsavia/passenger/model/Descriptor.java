package com.dorsavia.passenger.model;

/**
 * Immutable keyed value with an enabled flag and a start/end pair.
 */
public class Descriptor {

	public final String key;
	public final String value;
	public final boolean enabled;
	public final int start;
	public final int end;

	public Descriptor(String key, String value, boolean enabled, int start, int end) {
		this.key = key;
		this.value = value;
		this.enabled = enabled;
		this.start = start;
		this.end = end;
	}

	/**
	 * Two null keys or two null values count as equal; start and end are not compared.
	 */
	public boolean sameAs(Descriptor other) {
		return other != null
			&& enabled == other.enabled
			&& (key != null || other.key == null) && (key == null || other.key != null) && (key == null || key.equals(other.key))
			&& (value != null || other.value == null) && (value == null || other.value != null) && (value == null || value.equals(other.value));
	}

}
