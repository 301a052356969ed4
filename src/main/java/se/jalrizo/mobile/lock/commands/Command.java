package se.jalrizo.mobile.lock.commands;

/**
 * A request to a classic lock, identified by its command code.
 */
public interface Command {
	int cmdId();
}
