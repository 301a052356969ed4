/*
 * Command 41, paired with LockCommand's 40; adds nothing else to BaseCommand.
 */
package se.jalrizo.mobile.lock.commands;

/**
 * Unlocks the door.
 */
public class UnlockCommand extends BaseCommand {
	@Override
	public int cmdId() {
		return 41;
	}
}
