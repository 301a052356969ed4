/*
 * Wraps a list of TesListItem entries as one Serializable object, so the whole list can be stored
 * or passed as a single unit.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.Vector;

public class AlarmReasonList implements Serializable {

	private static final long serialVersionUID = 8966996647818096844L;
	
	/**
	 * The field is public and starts null, so callers must assign a Vector before reading from it.
	 */
	public Vector<TesListItem> reasonList;
}
