/*
 * Renders a RegistrationMessage as a Registration XML body with event type, personnel, team and
 * visit times, stored for later sending with a 5000 timeout. Optional parts are left out: StopTime
 * when no stop time is set, the Activity payload when the visit id is empty, and InstanceID when
 * the instance id is empty. Comparison uses only the registration message id, so posts for the
 * same id match even if their other fields differ.
 */
package se.dravavia.tesmobile.dm80;

import android.text.TextUtils;

import se.dravavia.tesmobile.data.RegistrationMessage;
import se.dravavia.tesmobile.util.CalendarUtil;

public class RegistrationPost extends Post
{
	RegistrationMessage mRegMessage;
	
	public RegistrationPost(RegistrationMessage regMessage) {
		mRegMessage = regMessage;
		setTimeout(5000);//5 sec
		mShouldBeStored = true;
	}
	
	
	@Override
	public String getData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Registration>");
        sb.append("<EventType>");
        sb.append(mRegMessage.eventType);
        sb.append("</EventType>");
        sb.append("<PersonnelID>");
        sb.append(mRegMessage.personellID);
        sb.append("</PersonnelID>");
        sb.append("<TeamID>");
        sb.append(mRegMessage.teamID);
        sb.append("</TeamID>");
        sb.append("<StartTime>");
        // StartTime is written unconditionally, unlike StopTime.
        sb.append(CalendarUtil.getDateTimeString(mRegMessage.visitStartTime));
        sb.append("</StartTime>");
        if(mRegMessage.visitStopTime != null)
        {
	        sb.append("<StopTime>");
	        sb.append(CalendarUtil.getDateTimeString(mRegMessage.visitStopTime));
	    	sb.append("</StopTime>");
        }
        
        if(!TextUtils.isEmpty(mRegMessage.visitId))
        {
        	sb.append("<Payload>");
        	sb.append("<Activity>");
        	sb.append("<ActivityID>");
        	sb.append(mRegMessage.visitId);
        	sb.append("</ActivityID>");
        	// InstanceID is only checked inside the Activity block, so an instance id without a
        	// visit id is never sent.
        	if(!TextUtils.isEmpty(mRegMessage.instanceId))
        	{
        		sb.append("<InstanceID>");
            	sb.append(mRegMessage.instanceId);
            	sb.append("</InstanceID>");
        	}       	
        	sb.append("</Activity>");
        	sb.append("</Payload>");
        }
        sb.append("</Registration>");
        
		return sb.toString().trim();
	}


	@Override
	public String getDataToCompare()
	{
		// Concatenating with the empty string turns the id into text; an id of 42 compares as
		// "42".
		return mRegMessage.id+"";
	}	

}
