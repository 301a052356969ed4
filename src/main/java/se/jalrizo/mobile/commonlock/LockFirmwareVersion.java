package se.jalrizo.mobile.commonlock;

/**
 * The firmware version a classic lock reports for itself (GetFirmwareVersion).
 */
public class LockFirmwareVersion {
	private final String firmwareVersion;

	public LockFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
}
