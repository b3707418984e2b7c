// Stand-in for the net.ihg utility library (not served by any registry): a version with optional minor revision and date.
package net.ihg.util;

import java.util.Date;
import java.util.Objects;

public class SoftwareVersion {
	private final String version;
	private final String minorRevision;
	private final Date date;

	/** From "3.2.1" or "3.2.1_5" (minor revision after the first '_'). */
	public SoftwareVersion(String s) {
		this(StringUtil.getFirstPart(s, "_"), StringUtil.getSecondPart(s, "_"), null);
	}

	public SoftwareVersion(String version, String minorRevision, Date date) {
		this.version = version;
		this.minorRevision = minorRevision;
		this.date = date;
	}

	public String getVersion() {
		return version;
	}

	/** The minor revision, or null. */
	public String getMinorRevision() {
		return minorRevision;
	}

	/** The build date, or null. */
	public Date getDate() {
		return date;
	}

	/** The version without the minor revision. */
	public String toShortString() {
		return version;
	}

	@Override
	public String toString() {
		return minorRevision == null ? version : version + "_" + minorRevision;
	}

	/** Equal when version and minor revision are (the date is ignored). */
	@Override
	public boolean equals(Object o) {
		return o instanceof SoftwareVersion && Objects.equals(version, ((SoftwareVersion) o).version)
				&& Objects.equals(minorRevision, ((SoftwareVersion) o).minorRevision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(version, minorRevision);
	}
}
