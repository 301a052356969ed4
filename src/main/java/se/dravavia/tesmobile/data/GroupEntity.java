/*
 * Holds a named group of Service items, and the list starts empty so adding needs no null check.
 */
package se.dravavia.tesmobile.data;

import java.util.ArrayList;
import java.util.List;

public class GroupEntity
{
	public List<Service>	GroupItemCollection	= new ArrayList<Service>();
	public String	        Name;

}
