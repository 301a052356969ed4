/*
 * Reads one FirmwareSignature element and stores its contents. Its DeviceAddress, Base64-decoded
 * Signature and FirmwareVersion children are collected in any order and unknown children are
 * skipped. The result goes to storeSignature with the parsed version.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.dravavia.tesmobile.data.SttXmlParser;
import se.dravavia.tesmobile.util.Base64;

public class LockFirmwareSignatureXmlParser
{
	LockFirmwareSignatureStorage lockFirmwareSignatureStorage;
	
	public LockFirmwareSignatureXmlParser(LockFirmwareSignatureStorage lockFirmwareSignatureStorage)
	{
		this.lockFirmwareSignatureStorage = lockFirmwareSignatureStorage; 
	}
	
	public void parse(SttXmlParser parser) throws IOException
	{
		parser.require(XmlPullParser.START_TAG,"FirmwareSignature");
		String address = null;
		byte[] signature = null;
		String version = null;
		// A child that appears twice overwrites the value read earlier.
		while(parser.nextTag() == XmlPullParser.START_TAG) 
		{
          	  String name = parser.getName();
			if("DeviceAddress".equals(name))
				address = parser.readText();
			else if("Signature".equals(name))
				signature = Base64.decode(parser.readText());
			else if("FirmwareVersion".equals(name))
				version = parser.readText();
			else
				parser.skipTag();
		} 
		parser.require(XmlPullParser.END_TAG,"FirmwareSignature");
		// Only the address and version are required. An absent Signature reaches storage as null.
		if(address == null)
			throw new IOException("Missing DeviceAddress in FirmwareSignature.");
		if(version == null)
			throw new IOException("Missing FirmwareVersion in FirmwareSignature.");
		// storeSignature strips colons from the address and names the file after the version text,
		// so FirmwareVersion.parse must succeed first.
		lockFirmwareSignatureStorage.storeSignature(address, FirmwareVersion.parse(version), signature);
	}
}
