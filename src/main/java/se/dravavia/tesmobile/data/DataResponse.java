/*
 * Pairs a response tag with a string value and an optional list of any element type. The value
 * starts as "" in both constructors, and the list stays null unless one is given.
 */
package se.dravavia.tesmobile.data;

import java.util.Vector;

public class DataResponse 
{
	private String mTag;
	private String mValue;
	/**
	 * The element type is a wildcard, so readers must cast the elements themselves.
	 */
	private Vector<?> mDataList;
	
	public DataResponse(String tag) {
		mTag = tag;
		mValue = "";
	}
	
	public DataResponse(String tag, Vector<?> dataList) {
		mTag = tag;
		mValue = "";
		mDataList = dataList;
	}
	
	public String getTag() {
		return mTag;
	}

	public void setValue(String val) {
		mValue = val;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public void setDataList(Vector<?> dataList) {
		mDataList = dataList;
	}
	
	public Vector<?> getDataList() {
		return mDataList;
	}
}
