/*
 * Describes a department: its id and name, two display flags, and the module and role strings that
 * apply to it. Constants name the known modules and roles. The class is Serializable, so all
 * instance fields persist with it.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.Vector;

public class Department implements Serializable
{
	public static final String	MODULE_ALARM					= "Alarm";
	public static final String	MODULE_LOCK						= "Lock";
	public static final String	MODULE_PLANNING					= "Planning";
	public static final String	MODULE_ACTION_REGISTRATION		= "ActionReg";

	public static final String	ROLE_ALARM_OPERATOR				= "AlarmOp";
	public static final String	ROLE_PERFORMER					= "Performer";
	public static final String	ROLE_REGISTER_RFID				= "RegisterRfid";
	public static final String	ROLE_LOCK_INSTALLER				= "LockInstall";
	private static final long	serialVersionUID				= -7494420886518003337L;

	/**
	 * Returns mName, so any text rendering shows the name, or "null" if it was never set.
	 */
	@Override
	public String				toString()
	{
		return mName;
	}

	public boolean				mShowAlarmAction;

	public boolean				mShowAlarmReason;

	public String				mGuid;

	public String				mName;

	/**
	 * Both vectors are public and may be null, so code that checks for a module or role must
	 * handle that case.
	 */
	public Vector<String>		mModules;

	public Vector<String>		mRoles;

}
