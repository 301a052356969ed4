/*
 * Serializable holder that pairs a service consumer with string fields for an error code, an
 * operation, its time and a battery status.
 */
package se.dravavia.tesmobile.activity;

import java.io.Serializable;

import se.dravavia.tesmobile.data.ServiceConsumer;

public class LogConsumer implements Serializable {
	
	private static final long serialVersionUID = 3795888006423093623L;
	public ServiceConsumer consumer;
	public String errorCode;
	public String operationTime;
	public String operation;
	public String batteryStatus;
}
