/*
 * Asks for firmware signatures filtered on DeviceAddress and FirmwareVersion, sent as comma-joined
 * field names and values such as "AA:BB,7.10.1". Each FirmwareSignature element in the reply is
 * parsed into the given signature storage.
 */
package se.jalrizo.mobile.lock;

import org.xmlpull.v1.XmlPullParser;

import se.dravavia.tesmobile.data.SttXmlParser;
import se.dravavia.tesmobile.dm80.ListRequest;

public class LockFirmwareSignatureListRequest extends ListRequest
{
	private LockFirmwareSignatureStorage signatureStorage;
	
	public LockFirmwareSignatureListRequest(String deviceAddress, String version, LockFirmwareSignatureStorage signatureStorage)
	{
		super("FirmwareSignature","DeviceAddress,FirmwareVersion", deviceAddress+","+version);
		this.signatureStorage = signatureStorage;
	}

	public void parseDataResponse(SttXmlParser parser) throws Exception
	{
              parser.require(XmlPullParser.START_TAG,"DataResponse");
              LockFirmwareSignatureXmlParser signatureParser = new LockFirmwareSignatureXmlParser(signatureStorage);
              // The loop runs while the next tag opens a new element, so any number of signatures,
              // including zero, is handled before the closing DataResponse tag is required.
              while(parser.nextTag() == XmlPullParser.START_TAG)
              {
                 signatureParser.parse(parser); 
              }
              parser.require(XmlPullParser.END_TAG,"DataResponse");
	}
}
