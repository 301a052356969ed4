package se.dravavia.tesmobile.visit;

import java.util.Vector;

import se.dravavia.tesmobile.data.ServiceConsumer;

/**
 * A shared visit that serves several consumers at once, stored in COMMON_VISIT_INFO.
 */
public class CommonVisit extends Visit {
	private static final long serialVersionUID = 1L;

	/** The consumers of the visit. */
	public Vector<ServiceConsumer> patiensArray;
}
