package se.dravavia.tesmobile.dm80;

import android.text.TextUtils;

import java.util.ArrayList;

import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.alarm.AlarmStatusMessageListener;
import se.dravavia.tesmobile.alarm.NewAlarmListener;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.util.RsaCipher;

/**
 * A class used to keep track on the DM80 connections. 
 *
 */
public class Dm80ClientsCommunicator implements Dm80Client.IDm80ClientListener {
	
	/**
	 * Identifies a single DM80 client. 
	 */
	public enum Dm80Index{
		PRIMARY,
		SECONDARY
	}
	
	private static final int CONNECTION_FAILED_LIMIT = 3;
	private static final int LOGIN_RETRIES_AFTER_LOST_CONNECTION = 5;
	
	private Session mSession;
	private Dm80RequestQueue mRequestQueue;
	private Dm80Client[] mDm80Clients;
	private boolean mIsIntentionallyDisconnected;
	
	/**
	 * Constructs a <code>Dm80ClientsCommunicator</code> using the specified values. 
	 * @param session Current application session.
	 * @param requestQueue Request queue that contains all outgoing requests. 
	 * @param rsaCipherDm80 Specifies the encryption to be used. 
	 * @param newAlarmListener Listens for new alarms from DM80.
	 * @param statusListener Receives information about the current alarm status. 
	 */
	public Dm80ClientsCommunicator(Session session, Dm80RequestQueue requestQueue, RsaCipher rsaCipherDm80, 
			NewAlarmListener newAlarmListener, AlarmStatusMessageListener statusListener) { 
		mSession = session;
		mRequestQueue = requestQueue;
		// There is one client per enum value, stored at its ordinal. A new enum value needs a
		// matching client here.
		mDm80Clients = new Dm80Client[Dm80Index.values().length];
		mDm80Clients[Dm80Index.PRIMARY.ordinal()] = new Dm80Client(this, requestQueue, rsaCipherDm80, Dm80Index.PRIMARY, newAlarmListener, statusListener);
		mDm80Clients[Dm80Index.SECONDARY.ordinal()] = new Dm80Client(this, requestQueue, rsaCipherDm80, Dm80Index.SECONDARY, newAlarmListener, statusListener);
	}
	
	/**
	 * Returns the DM80 client for the specified index. 
	 */
	public Dm80Client getClient(Dm80Index index) {
		return mDm80Clients[index.ordinal()];
	}
	
	/**
	 * Sets the connection mode for the DM80 clients. 
	 * @param connectionMode The connection mode. 
	 */
	public void setConnectionMode(int connectionMode) {
		for(Dm80Client client: mDm80Clients) {
			client.setConnectionMode(connectionMode);
		}
	}
	
	/**
	 * Clears the message delay for the DM80 clients.
	 */
	public void clearMessagedelay() {
		for(Dm80Client client: mDm80Clients) {
			client.setmMSGdelay(-1);
		}
	}
	
	/**
	 *  Tells all DM80 clients to disconnect.
	 */
	public void disconnect() {
		// This is set before disconnecting so the resulting disconnect callback starts no
		// reconnect attempts. It is cleared when a client starts connecting again.
		mIsIntentionallyDisconnected = true;
		for(Dm80Client client: mDm80Clients) {
			// Only clients that are connected and have an address are told to disconnect.
			if(client.isConnected() && !TextUtils.isEmpty(client.getAddress())) {
				client.disconnect();
			}
		}
	}
	
	/**
	 * Tells the specified DM80 client to disconnect.
	 * @param index Specifies which DM80 client to disconnect.  
	 */
	public void disconnect(Dm80Index index) {
		mIsIntentionallyDisconnected = true;
		getClient(index).disconnect();
	}
	
	/**
	 * @return Returns true if at least one DM80 client is connected. 
	 */
	public boolean isAnyClientConnected() {
		boolean result = false;
		for(Dm80Client client: mDm80Clients) {
			if(client.isConnected()) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void dm80ClientConnected(Dm80Index index) {
		EventLog.add("Connected.");
		// Login is skipped when an auth or login request is already at the head of the queue, so
		// no second login is started.
		if (!(mRequestQueue.getMessage() instanceof AuthRequiredRequest) && !(mRequestQueue.getMessage() instanceof LoginRequest)) {
			login(index);
		}
		checkQueue();
	}

	@Override
	public void dm80ClientConnecting(Dm80Index index) {
		mIsIntentionallyDisconnected = false;
	}
	
	private void login(Dm80Index index) {
		if (index == Dm80Index.PRIMARY) {
			mSession.loginUser();
		} else {
			mSession.loginUserToSecondaryDm80();
		}
	}
	
	@Override
	public void dm80ClientDisconnected(Dm80Index index) {
		Dm80Client client = getClient(index);
		// Only start reconnect attempts if the user is logged in 
		// and if it was not an intentional disconnect.  
		if (mSession.isLoggedIn() && !mIsIntentionallyDisconnected) {
			EventLog.add("Lost connection.");
			// Reconnect attempts happen only in connection mode 1. With a counter starting at 0,
			// losses 1 to 5 each retry login. On the sixth loss a connect event is scheduled, the
			// client is blocked and the counter is reset.
			if (client.getConnectionMode() == 1) {
				if (client.getLoginCounter() < LOGIN_RETRIES_AFTER_LOST_CONNECTION) {	
					client.incrementLoginCounter();				
					login(index);
				} else {				
					mSession.scheduleConnectEvent(index.ordinal());
					client.setClientBlocked(true);
					client.resetLoginCounter();					
				}
			}
		}
	}

	@Override
	public void dm80ClientConnectionAttemptFailed(Dm80Index index, int connectionCounter) {
		EventLog.add("Failed to connect.");
		// After three or more consecutive failed connection attempts 
		// the client is closed. 
		if (connectionCounter >= CONNECTION_FAILED_LIMIT) {
			disconnect(index);
		}
	}

	public void resetLoginCounter(Dm80Index index) {
		getClient(index).resetLoginCounter();
	}
	
	public void dm80ClientScheduleKeepAlive() {
		EventLog.add("dm80ClientScheduleKeepAlive");
		mSession.scheduleKeepAlive();
	}
	
	/**
	 * Sets the address of the primary DM80 client. 
	 * @param primary The <code>IP address</code>.
	 */
	public void setPrimaryAddress(String primary) {
		getClient(Dm80Index.PRIMARY).setAddress(primary);
	}
	
	/**
	 * Sets the address of the secondary DM80 client. 
	 * @param secondary The <code>IP address</code>.
	 */
	public void setSecondaryAddress(String secondary) {
		getClient(Dm80Index.SECONDARY).setAddress(secondary);
	}
	
	/**
	 * Clears the message delay time for the DM80 clients.
	 */
	public void clearMSGdelayTime() {
		clearMessagedelay();		
	}
	
	/**
	 * Returns the IP address for the specified DM80 client. 
	 */
	public String getAddress(Dm80Index index) {
		return getClient(index).getAddress();
	}
	
	/**
	 * @return Returns true if any DM80 client is connected, false otherwise.
	 */
	public boolean isConnected() {
		return isAnyClientConnected();
	}
	
	/**
	 * Returns the connection status for the specified DM80 client. 
	 */
	public boolean getConnectionStatus(Dm80Index index) {
		return getClient(index).isConnected();
	}
	
	/**
	 * Sends the specified <code>OutgoingMessage</code> to a DM80 client. Any available DM80 
	 * client will be used. If no client is available, the message is added to a queue and sent later.  
	 */
	public void send(OutgoingMessage msg) {
		// Available means not busy sending and having an address. The first available client gets
		// the message, bound to its own index.
		ArrayList<Dm80Client> availableClients = getAllAvailableClients();
		boolean messageAdded = false;
		
		for(Dm80Client availableClient: availableClients) {
			if(availableClient != null){
				send(msg, availableClient.getIndex());
				messageAdded = true;
				break;
			}
		}
		// The message is queued without a client index, so any client may take it later.
		if(!messageAdded){
			// There is currently no available client so add message to queue and send 
			// it later. 
			mRequestQueue.add(msg);
		}
	}
  
	/**
	 * Sends the specified <code>OutgoingMessage</code> to the specified DM80 client. 
	 */
	public void send(OutgoingMessage msg, Dm80Index index) {
	    // Binding the index before queuing means only that client will pick the message up.
	    msg.setClientIndex(index);
	    mRequestQueue.add(msg);
	    checkQueue();
	}
	
	/**
	 * Checks the queue for waiting messages. 
	 */
	private synchronized void checkQueue() {	  
		try {
			EventLog.add("Checking request queue. Size is " + mRequestQueue.size());
			// Send a new message if any message is waiting and there is a free DM80 client. 
			ArrayList<Dm80Client> availableClients = getAllAvailableClients();
			if(mRequestQueue.size() > 0){
				for(Dm80Client availableClient: availableClients) {	
					PriorityRequest newReq = mRequestQueue.getAndRemove(availableClient.getIndex());
					if(newReq != null){
						OutgoingMessage newMsg = newReq.getMessage();
						Dm80Index msgClientIndex = newMsg.getClientIndex();
						if(msgClientIndex == null){
							msgClientIndex = availableClient.getIndex();
						}				
						// Make sure to connect to the correct DM80 to send the message. 
						try {
							getClient(msgClientIndex).send(newReq);
						} catch (Exception e) {
							EventLog.add("Failed to send request: " + e);
						}
					}
				}
			}
		} catch (Exception e) {		
		}
	}
	
	/**
	 * Returns a list containing the available DM80 clients.
	 */
	private ArrayList<Dm80Client> getAllAvailableClients() {
		ArrayList<Dm80Client> clients = new ArrayList<Dm80Client>();
		for(Dm80Client client: mDm80Clients) {
			// A client with an empty address never counts as available, so messages are never sent
			// to it.
			if(!client.isBusySendingRequest() && !TextUtils.isEmpty(client.getAddress())) {
				clients.add(client);
			}
		}
		return clients;
	}
	
	/**
	 * Cancels RSA use on the client, then sends the message and unblocks the client.
	 */
	public void sendAuthentication(OutgoingMessage msg, Dm80Index index) {
		// RSA use is cancelled before the client is unblocked and the message sent.
		getClient(index).cancelUseRsa();
		sendAndUnblock(msg, index);
	}
	
	/**
	 * Sends the specified message and unblocks the client.
	 */
	public void sendAndUnblock(OutgoingMessage msg, Dm80Index index) {
		getClient(index).setClientBlocked(false);
		send(msg, index);
	}
	
	/**
	 * Keep alive will only be sent if the specified DM80 client is unblocked. 
	 */
	public void sendKeepAlive(){
		Dm80Client primaryClient = getClient(Dm80Index.PRIMARY);
		Dm80Client secondaryClient = getClient(Dm80Index.SECONDARY);
		
		// Each client is checked on its own, and a blocked client gets no keep-alive.
		if(!primaryClient.isClientBlocked()){
			send(new KeepAliveRequest(), Dm80Index.PRIMARY);
		}
		if(!secondaryClient.isClientBlocked()){
			send(new KeepAliveRequest(), Dm80Index.SECONDARY);
		}
	}
  
	/**
	 * If the queue is empty, any stored messages are loaded into it; then the queue is checked. 
	 */
	public void sendDataWhenNotConnected(){
		// Stored requests are reloaded only into an empty queue. Reloading a non-empty queue would
		// add messages that are still queued a second time.
		if(mRequestQueue.size() == 0) {
			mRequestQueue.fillQueueWithStoredRequests();
		}
		checkQueue();
	}
	
	/**
	 * Connects the specified DM80 client if there is an internet connection. 
	 */
	public void connect(Dm80Index index) {
		// Without an internet connection this call does nothing.
		if (mSession.checkInternetConnection()) {
			getClient(index).connect();
		}
	}
	
	/**
	 * Sets the status for the specified DM80 client to logged in.
	 * @param index Specifies the DM80 client. 
	 */
	public void setServerAsLoggedIn(Dm80ClientsCommunicator.Dm80Index index) {
		getClient(index).setServerAsLoggedIn(true);
	}
	
	@Override
	public void dm80ClientAddMessageToQueue(Dm80Index index, OutgoingMessage message) {
		send(message, index);
	}
	@Override
	public void dm80ClientScheduleCheckQueue()
    {
        checkQueue();
    }
}
