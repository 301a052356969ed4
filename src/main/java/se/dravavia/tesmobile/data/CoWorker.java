/*
 * Holds a co-worker's time, name and phone, with copying and name-based equality. Each field
 * defaults to "", so none is null unless a null is assigned.
 */
package se.dravavia.tesmobile.data;

public class CoWorker 
{
	public String time = "";
	public String name = "";
	public String phone = "";
	
	public CoWorker()
	{	
	}
	
	public CoWorker(CoWorker c)
	{
		copy(c);	
	}

	/**
	 * Copies the three references from s into this object, and s must not be null.
	 */
	public void copy(CoWorker s)
	{
		time = s.time;
		phone = s.phone;
		name = s.name;
	}
	
	/**
	 * Only name is compared, and a String argument is matched directly against name.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof CoWorker)
		{
			return ((CoWorker)o).name.equals(name);
		}
		else if(o instanceof String)
		{
			return ((String)o).equals(name);
		}
			
		return false;
	}
}
