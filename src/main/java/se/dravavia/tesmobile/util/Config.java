/*
 * Holds compile-time boolean switches for logging, debug mode and screenshot removal.
 */
package se.dravavia.tesmobile.util;

public class Config 
{

	public static final boolean LOGGING = true; 
	public static final boolean DEBUG = false;
	public static final boolean REMOVE_SCREEN_SHOTS = true;
	
}
