/*
 * Describes the keep-alive timeout, maximum retry count and request timeout as long values that
 * callers can query.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.data.SessionSettings;

public interface Dm80Settings
{
	public long keepAliveTimeout();
	public long maxRetryCount();
	public long requestTimeout();
	
	/**
	 * Interface fields are implicitly static and final, so this anonymous instance is one shared
	 * constant whose getters return the SessionSettings defaults.
	 */
	public static Dm80Settings defaultSettings = new Dm80Settings()
	{
		@Override
		public long keepAliveTimeout()
		{
			return SessionSettings.DEFAULT_DISCONNECT_TIMEOUT;
		}
		
		@Override
		public long maxRetryCount()
		{
			return SessionSettings.DEFAULT_REQUEST_MAX_RETRY_COUNT;
		}
		
		@Override
		public long requestTimeout()
		{
			return SessionSettings.DEFAULT_REQUEST_TIMEOUT;
		}
	};
}
