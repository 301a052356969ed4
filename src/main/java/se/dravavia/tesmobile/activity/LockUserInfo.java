/*
 * Serializable pairing of a service consumer with its lock info. The rssi field is not set by the
 * constructor, so it stays 0 until it is assigned.
 */
package se.dravavia.tesmobile.activity;

import java.io.Serializable;

import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;

public class LockUserInfo  implements Serializable {
	
	private static final long serialVersionUID = 2312523308225380061L;
	public LockUserInfo(ServiceConsumer consumerA, LockInfo lockInfoA) {
		consumer = consumerA;
		lockInfo= lockInfoA;
	}
	public ServiceConsumer consumer;
	public LockInfo lockInfo;
	public int rssi;
}
