package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;

/**
 * The steps of Lock.upgradeToRecommendedFirmware: the lock's log, the upgrade's progress and
 * outcome, and the end of the whole run.
 */
public interface LockUpgradeCallback extends ProgressObserver {
	void onLogReceived(LogEntry[] logEntries);

	void onFirmwareUpgradeSuccess(FirmwareVersion firmwareVersion);

	void onFirmwareUpgradeFailure(FirmwareVersion firmwareVersion, int errorCode);

	void onSuccess(Lock lock);
}
