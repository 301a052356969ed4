/*
 * Command 40, paired with UnlockCommand's 41; adds nothing else to BaseCommand.
 */
package se.jalrizo.mobile.lock.commands;

/**
 * Locks the door.
 */
public class LockCommand extends BaseCommand {
	@Override
	public int cmdId() {
		return 40;
	}
}
