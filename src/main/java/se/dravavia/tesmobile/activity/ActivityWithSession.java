package se.dravavia.tesmobile.activity;

import se.dravavia.tesmobile.Session;

/**
 * <p>
 * Interface that is implemented by all Activity:s that want
 * to give Session handling capabilities.
 * </p>
 *
 */
public interface ActivityWithSession {

    Session session();
}
