/*
 * Collects ListRequest entries and writes them as consecutive Request elements inside one
 * RequestData and RequestList body, in insertion order.
 */
package se.dravavia.tesmobile.dm80;

import java.util.ArrayList;

public class MultiListRequest extends Request
{
	private ArrayList<ListRequest> listRequests = new ArrayList<ListRequest>();

	public MultiListRequest()
	{
	}

	public void add(ListRequest req)
	{
		listRequests.add(req);
	}

	@Override
	public String getData()
	{
		// With no entries added, the body is just the empty RequestData and RequestList wrappers.
		StringBuffer sb = new StringBuffer("<RequestData><RequestList>");
		for (int i = 0; i < listRequests.size(); i++)
		{
			ListRequest req = listRequests.get(i);
			// Fields are appended as they are, without the template replacement ListRequest uses;
			// StringBuffer writes a null field as the text null.
			sb.append("<Request><Type>").append(req.type).append("</Type><Key>").append(req.key).append(
					"</Key><Value>").append(req.value).append("</Value><Param>").append(
					req.param).append("</Param></Request>");
		}
		sb.append("</RequestList></RequestData>");
		return sb.toString();
	}

	public int getSize() {
		return listRequests.size();
	}
}
