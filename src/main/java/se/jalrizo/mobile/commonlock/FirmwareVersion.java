package se.jalrizo.mobile.commonlock;

import java.io.Serializable;

/**
 * A firmware version as the server names it, e.g. in file names "version#crc.dat" and
 * "version_ADDRESS.sig". The text is kept as it is, so toString() gives back what was parsed.
 */
public class FirmwareVersion implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String version;

	private FirmwareVersion(String version) {
		this.version = version;
	}

	/**
	 * @return null for a null or empty text
	 */
	public static FirmwareVersion parse(String version) {
		if (version == null || version.length() == 0) {
			return null;
		}
		return new FirmwareVersion(version);
	}

	public static FirmwareVersion parseVersion(String version) {
		return parse(version);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FirmwareVersion && version.equals(((FirmwareVersion) o).version);
	}

	@Override
	public int hashCode() {
		return version.hashCode();
	}

	@Override
	public String toString() {
		return version;
	}
}
