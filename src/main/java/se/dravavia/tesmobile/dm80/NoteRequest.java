/*
 * Requests customer notes for one person, placing the given person id as the PersonID value in a
 * fixed RequestData body.
 */
package se.dravavia.tesmobile.dm80;

public class NoteRequest extends Request
{
	private String mServerID;
	
	public NoteRequest(String personId)
	{
		mServerID = personId;
	}

	@Override
	public String getData()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<RequestData><RequestList><Request><Type>CustomerNotes</Type><Key>PersonID</Key><Value>");
		sb.append(mServerID);
		sb.append("</Value></Request></RequestList></RequestData>");
		return sb.toString();
	}
}
