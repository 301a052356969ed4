/*
 * Asks for the firmware list filtered on FirmwareVersion. It hands the one element inside the
 * DataResponse reply to LockFirmwareXmlParser, which writes into the given storage.
 */
package se.jalrizo.mobile.lock;

import org.xmlpull.v1.XmlPullParser;

import se.dravavia.tesmobile.data.SttXmlParser;
import se.dravavia.tesmobile.dm80.ListRequest;

public class LockFirmwareListRequest extends ListRequest
{
	private LockFirmwareStorage lockFirmwareStorage;
	
	public LockFirmwareListRequest(String version, LockFirmwareStorage lockFirmwareStorage)
	{
		super("Firmware", "FirmwareVersion", version);
		this.lockFirmwareStorage = lockFirmwareStorage;
	}

	public void parseDataResponse(SttXmlParser parser) throws Exception
	{
      parser.require(XmlPullParser.START_TAG,"DataResponse");
      parser.nextTag();
      new LockFirmwareXmlParser(lockFirmwareStorage).parse(parser);
      // One next() step past the inner element must land on the closing DataResponse tag, or
      // require throws.
      parser.next();
      parser.require(XmlPullParser.END_TAG,"DataResponse");
	}
}
