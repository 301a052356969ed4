package se.dravavia.tesmobile.dm80;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class used to keep track of the request queue. 
 *
 */
public class Dm80RequestQueue {
	private ArrayList<PriorityRequest> mPriorityRequests; 
	private Dm80RequestStorage mStorage;
	
	public Dm80RequestQueue(){
		mPriorityRequests = new ArrayList<PriorityRequest>();
		mStorage = new Dm80RequestStorage();
		// Messages stored earlier are queued again whenever a new queue is created.
		fillQueueWithStoredRequests();
	}
	
	/**
	 * Adds all stored requests to the queue. 
	 */
	public synchronized void fillQueueWithStoredRequests() {
		Vector<OutgoingMessage> outgoingMessages = mStorage.loadAll();
		
		for(OutgoingMessage msg : outgoingMessages){
			add(msg);
		}
	}
	
	/**
	 * Adds a <code>OutgoingMessage</code> to the queue. 
	 * @param msg The <code>OutgoingMessage</code> to be added to the queue.
	 */
	public synchronized void add(OutgoingMessage msg){
		PriorityRequest newReq = new PriorityRequest(msg);
		PriorityRequest reqToBeReplaced = null;
		
		// If this is a message that should be unique in the queue, the queue is 
		// searched to see if any request that will be replaced exists. 
		if(msg.shouldBeUniqueInQueue()) {	
			for (PriorityRequest request : mPriorityRequests) {	
				if(newReq.getMessage().getClass().equals(request.getMessage().getClass()) && 
						newReq.getMessage().getClientIndex().equals(request.getMessage().getClientIndex())){
					reqToBeReplaced = request;
				}
			}
		}
		if(reqToBeReplaced != null) {
			remove(reqToBeReplaced);
			deleteFromStorage(reqToBeReplaced);
		}
		// Add the message to the queue. 
		mPriorityRequests.add(newReq);
		// Sort the list to make sure high priority messages are sent first. 
		Collections.sort(mPriorityRequests);
		if(msg.shouldBeStored()){
			mStorage.store(msg);
		}
	}
	
	/**
	 *  Return the first request in the queue. 
	 */
	public synchronized PriorityRequest get(){
		PriorityRequest request = null;
		if(!mPriorityRequests.isEmpty()){
			request = mPriorityRequests.get(0);
		}
		return request;
	}
	
	/**
	 * Returns the first request that is available for the specified DM80 client.
	 */
	public synchronized PriorityRequest getAndRemove(Dm80ClientsCommunicator.Dm80Index index) {
		PriorityRequest priorityRequest = null;
		
		for (PriorityRequest request : mPriorityRequests) {
			Dm80ClientsCommunicator.Dm80Index msgClientIndex = request.getMessage().getClientIndex();
			// A message with no client index matches any client. Only the first match in sorted
			// order is removed and returned.
			if(msgClientIndex  == index || msgClientIndex == null) {
				priorityRequest = request;
				remove(request);
				break;
			}
		}
		return priorityRequest;
	}
	
	/**
	 * Returns the first <code>OutgoingMessage</code> in the queue.
	 */
	public synchronized OutgoingMessage getMessage() {
		PriorityRequest req = get();
		OutgoingMessage msg = null;
		if(req != null){
			msg = req.getMessage();
		}
		return msg;
	}
	
	/**
	 * Removes a request from the queue.
	 */
	public synchronized void remove(PriorityRequest req){
		// This does not delete the stored file. deleteFromStorage does that separately.
		mPriorityRequests.remove(req);
	}
	
	public synchronized void removeAllRequests(Dm80ClientsCommunicator.Dm80Index index) {
		Iterator<PriorityRequest> it = mPriorityRequests.iterator();
		while(it.hasNext()) {
			PriorityRequest request = it.next();
			// Messages with no client index are kept.
			if(index.equals(request.getMessage().getClientIndex())) {
				it.remove();
			}
		}
	}
	
	/**
	 * Removes a stored request.
	 */
	public synchronized void deleteFromStorage(PriorityRequest req){
		mStorage.delete(req.getMessage());
	}
	
	/**
	 * Returns the current size of the queue.
	 */
	public synchronized int size(){
		return mPriorityRequests.size();
	}
	
	/**
	 * Sends failure or timeout to all <code>OutgoingMessages</code> in the request queue.
	 */
	public synchronized void sendFailureOrTimeOut() {
	    PriorityRequest existingReq;
	    Iterator<PriorityRequest> iter  = mPriorityRequests.iterator();
	    while(iter.hasNext()) {
	    	existingReq = iter.next();
	        // Messages stay in the queue after being notified.
	        existingReq.getMessage().onFailureOrTimeout();
	    }
	}
}
