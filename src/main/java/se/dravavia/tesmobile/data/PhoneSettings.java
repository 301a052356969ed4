package se.dravavia.tesmobile.data;

import java.io.Serializable;

/**
 * Serializable set of device and server details: identifiers, SIM operator, primary and secondary
 * server addresses, phone number, OS version, model, manufacturer and name. All of them start
 * null.
 */
public class PhoneSettings implements Serializable {

	private static final long serialVersionUID = 9034617247459644039L;

	public String IMEI;
	
	public String IMSI;
	
	public String SIMCardOperator;
	
	public String ServerAddress;
	
	public String SecondaryServerAddress;
	
	public String PhoneNumber;

	public String OSVersion;
	
	public String PhoneModel;
	
	public String Manufacturer;
	
	public String PhoneName;
	

}
