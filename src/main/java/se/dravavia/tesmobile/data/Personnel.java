package se.dravavia.tesmobile.data;

import java.io.Serializable;

/**
 * The staff member that a schedule or a latest alarm names.
 */
public class Personnel implements Serializable {
	private static final long serialVersionUID = 1L;

	public String firstName;
	public String lastName;
	public String phoneNumber;
}
