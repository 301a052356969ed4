/*
 * Request codes that MainActivity.onActivityResult uses to route selection results.
 */
package se.dravavia.tesmobile.core;

public class RequestCodes {
    public static final int LOCK_SELECTION = 1;
    public static final int UPGRADE_SELECTION = 2;
}
