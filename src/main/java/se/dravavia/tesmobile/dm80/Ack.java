package se.dravavia.tesmobile.dm80;

/**
 * Tells the backend server that we have received a message from it.
 */
public class Ack extends OutgoingMessage {

	public Ack() {
		// This is the priority the queue uses when it sorts pending messages.
		mPriority = PRIO_ACK_REQ;
	}

	@Override
	public String getMsg() {
		// The body is only the common header wrapped in Ack tags.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Ack>");
		buffer.append(getHeader());		
		buffer.append("</Ack>");
		return buffer.toString();
	}
}
