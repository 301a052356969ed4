package se.dravavia.tesmobile.dm80;

import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.alarm.AlarmStatusMessageListener;
import se.dravavia.tesmobile.alarm.NewAlarmListener;
import se.dravavia.tesmobile.data.AlarmStatusMessage;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.data.SttXmlParser;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.util.Base64;
import se.dravavia.tesmobile.util.RsaCipher;
import se.dravavia.tesmobile.util.StringUtil;
import se.dravavia.tesmobile.util.SttCipher;

/**
		 * Handles connection and intercommunication with DM80.
		 * 
		 */
		public class Dm80Client implements Runnable {
			private static final int MSG_DISCONNECT = 400;
			public static final int CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY = 0;
			public static final int CONNECTION_MODE_KEEP_ALIVE = 1;
			private TimerTask keepAliveTimerTask;
			private String lastReceivedMessageID;
	
			/** Number of connects triggered by send() without an active sender. */
			private int senderConnectionCount = 0;
			
			/** Sends data to connected socket. */
			private class Sender extends Thread {
				OutgoingMessage msg;

				private OutputStream os;

				public Sender(OutputStream os) {

					this.os = os;
					start();
					setPriority(Thread.NORM_PRIORITY);
				}

				@Override
				public synchronized void run() {
					debug("Starting sender socket thread.");
					while (true) {
						if (msg == null) {
							try {
								wait();
							} catch (InterruptedException e) {
							}
						}
						if (msg != null) {
							try {
								String packagedData = wrapDataInPkg(msg
										.getDataToSend());
								if(packagedData!=null)
								{
									os.write(packagedData.getBytes("UTF-8"));
									os.flush();
									msg.onSuccessfulSend();
								}
								else
								{
									EventLog.add("enter null");
								}
							} catch (Exception ex) {
								
								if(ex!=null)
								{	
									msg.onFailureOrTimeout();
									EventLog.add("Exception :"+ ex.getMessage());
									debugError("Failed sending.", ex);
									try {
										if(ex.getMessage().contains("EPIPE"))
										{
											EventLog.add("PIPE exception");
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												disconnect();
											}
										});
										}
									} catch (Exception e) {
									}
								}

							}
							msg = null;
						} else {
							debug("Stopped sender socket thread.");
							return;
						}
					}
				}

				public synchronized boolean send(OutgoingMessage msg) {
					if (this.msg == null) {
						this.msg = msg;
						notify();
						return true;
					}
					return false;
				}

				@Override
				public synchronized void start() {
					super.start();
				}

				public synchronized void stopSender() {

					msg = null;
					notify();
				}

				private String wrapDataInPkg(String msgWithoutDocHeader) {
					String msgWithDocHeader = "<?xml version=\"1.0\"?>" + msgWithoutDocHeader;
					debug("Sending: " + msgWithDocHeader);
					mHandler.removeMessages(MSG_DISCONNECT);
					String encryptedMsg;
					try {
						byte[] bytes = msgWithDocHeader
								.getBytes("UTF-8");
						if (useRsa) {
							bytes = rsaChipher.encryptAESMessage(bytes);
						} else{
							bytes = SttCipher.EncryptMessage(bytes);
						}
						encryptedMsg = Base64.encodeBytes(bytes);
					} catch (Exception ex) {
						debugError("Failed to encrypt or encode msg.", ex);
						return null;
					}
					// Start and end of frame characters.
					char start = '\u0002';
					char end = '\u0003';
					return new StringBuilder(String.valueOf(start))
							.append(encryptedMsg).append(end).toString();
				}
			}

			/** Wraps a stream adding support for start/stop characters. */
			public static class SttStartStopStream extends FilterInputStream {

				boolean isEofReached = false;

				public SttStartStopStream(InputStream in) throws IOException {
					super(in);

				}

				@Override
				public int read(byte[] array, int off, int len)
						throws IOException {
					int pos = off;
					while (pos < off + len) {
						int value = read();
						if (value != -1) {
							array[pos++] = (byte) (value & 0xff);
						} else {
							len = pos == off ? -1 : pos - off;
							break;
						}

					}
					return len;
				}

				/**
				 * 
				 * @return The end of the message is returned as -1.
				 * @throws IOException
				 */
				@Override
				public int read() throws IOException {
					if (isEofReached) {
						return -1;
					}
					int value = in.read();
					if (value != -1) {
						value = value & 0xff;
						// End of frame character.
						if (value == 3) {
							EventLog.add("Read EOF");
							isEofReached = true;
							value = -1;
						}
					}
					return value;
				}

				public void waitForMessageStart()
						throws IOException {
					isEofReached = false;
					int value;
					do {
						value = in.read();
						if (value == -1) {
							throw new EOFException();
						}
						// Skip until the start of frame character.
					} while (value != 2);
					EventLog.add("Read SOF");
				}
			}

			/**
			 * Defines who will act when different events occur.
			 * 
			 */
			public static interface IDm80ClientListener {
				/**
				 * The client starts connecting a session.
				 * 
				 * @param currentIndex
				 */
				public void dm80ClientConnecting(Dm80Index currentIndex);

				/**
				 * Adds the specified msg to the queue.
				 * 
				 * @param msg
				 *            The msg to add.
				 */
				public void dm80ClientAddMessageToQueue(Dm80Index currentIndex,
						OutgoingMessage msg);

				/**
				 * The client has connected a session.
				 * 
				 * @param currentIndex
				 */
				public void dm80ClientConnected(Dm80Index currentIndex);

				/**
				 * A connecting attempt has failed.
				 * 
				 * @param currentIndex
				 * @param attemptNmr
				 */
				public void dm80ClientConnectionAttemptFailed(
						Dm80Index currentIndex, int attemptNmr);

				/**
				 * The client has disconnected.
				 * 
				 * @param currentIndex
				 */
				public void dm80ClientDisconnected(Dm80Index currentIndex);

				public void dm80ClientScheduleCheckQueue();
			}

			private class ConstructAndSendAck extends Ack {
				@Override
				public void onSuccessfulSend() {
					setFreeToSendRequets();
				}
			}

			/** What to do from the results from a specific connection. */
			private IDm80ClientListener listener;

			private Dm80Index mClientIndex;

			/**
			 * Information about this dm80
			 */
			private Dm80Settings mSettings = Dm80Settings.defaultSettings;

			private NewAlarmListener mAlarmListener;
			private AlarmStatusMessageListener mStatusListener;

			private int connectionCounter = 0;

			/** Number of times current request has been sent. */
			private int msgResendCount;
			/** IP number and port. */
			private String address = "";
			/** Type of connection. */
			private int connectionMode = CONNECTION_MODE_KEEP_ALIVE;

			/** Timer used for re fireing requesets if failed */
			private Timer timer;

			public static final int CONNECTION_RETRIES = 4;
			/** Remote socket. */
			private Socket socket;
			/** TCP inputstream. */
			private InputStream is;
			/** TCP outputstream. */
			private OutputStream os;
			/** Sends data to server. */
			private Sender sender;
			private boolean stop = true;
			/** Current connection state. */
			private boolean isConnected = false;

			private TimerTask responseTimerTask;
			private Dm80RequestQueue mQueue;

			private boolean mClientBlocked;
			private PriorityRequest mCurrentReq;
			private boolean useRsa;
			private RsaCipher rsaChipher;
			byte[] decryptedBuffer = new byte[204800];
			private int mMSGdelay = -1;
			private boolean connectCalled = false;
			Thread mConnectorThread = null;

			private boolean mIsLogedInToServer = false;
			private int mLoginCounter;
			public boolean isClientBlocked() {
				return mClientBlocked;
			}

			public void setClientBlocked(boolean mClientBlocked) {
				this.mClientBlocked = mClientBlocked;
			}
			
			public boolean isLoggedInToServer() {
				return mIsLogedInToServer;
			}
			
			public void setServerAsLoggedIn(boolean isLoggedInToServer) {
				this.mIsLogedInToServer = isLoggedInToServer;
			}
			
			public void setmMSGdelay(int mMSGdelay) {
				this.mMSGdelay = mMSGdelay;
			}

			public int getLoginCounter() {
				return mLoginCounter;
			}

			public void resetLoginCounter() {
				mLoginCounter = 0;
			}

			public void incrementLoginCounter() {
				mLoginCounter++;
			}

			/**
			 * Constructor
			 * 
			 * @param listener
			 * @param q
			 * @param rsaChipher
			 * @param clientIndex
			 * @param alarmListener
			 * @param statusListener
			 */
			public Dm80Client(IDm80ClientListener listener, Dm80RequestQueue q,
					RsaCipher rsaChipher, Dm80Index clientIndex,
					NewAlarmListener alarmListener,
					AlarmStatusMessageListener statusListener) {
				this.listener = listener;
				timer = new Timer();
				mQueue = q;
				useRsa = false;
				this.rsaChipher = rsaChipher;
				mClientIndex = clientIndex;
				mAlarmListener = alarmListener;
				mStatusListener = statusListener;
			}

			public void setSettings(Dm80Settings settings) {
				mSettings = settings;
			}

			public Dm80Index getIndex() {
				return mClientIndex;
			}
			
			public void cancelUseRsa() {
				useRsa = false;
			}

			private void cancelResponseMonitor() {
				cancelResponseTimer();
				msgResendCount = 0;
			}

			// Starts the connector/read thread unless already connecting or connected.
			public synchronized void connect() {
				if ((stop || sender == null) && !isConnected
						&& !connectCalled) {
					connectCalled = true;
					notifyConnectingEvent();
					stop = false;
					mConnectorThread = new Thread(this);
					mConnectorThread.setPriority(Thread.MIN_PRIORITY);
					mConnectorThread.start();
				}
			}

			public synchronized void disconnect() {
				EventLog.add("disconnect called");
				debug("Disconnecting...");
				stop();
			}

			public int getConnectionCounter() {
				return connectionCounter;
			}

			/**
			 * Returns address (ip:port) to this DM80.
			 * 
			 * @return
			 */
			public String getAddress() {
				return address;
			}

			public int getConnectionMode() {
				return connectionMode;
			}

			public boolean isConnected() {
				return isConnected;
			}

			private void debugError(String msg, Throwable t) {
				EventLog.addError(
						new StringBuffer(getSource()).append(": ").append(msg)
								.append(t != null ? t.getMessage() : "")
								.toString(), t);
			}

			public void debug(String msg) {
				EventLog.add(new StringBuffer(getSource()).append(": ").append(
						msg).toString());
			}

			private void notifyConnectedEvent() {
				isConnected = true;
				stop = false;
				
				OutgoingMessage msg = mCurrentReq != null ? mCurrentReq.getMessage() : null;
				mCurrentReq = null;
				if (msg instanceof AuthRequiredRequest) {
					listener.dm80ClientAddMessageToQueue(mClientIndex, msg);
					listener.dm80ClientConnected(mClientIndex);
				} else {
					listener.dm80ClientConnected(mClientIndex);
					if (msg != null)
						listener.dm80ClientAddMessageToQueue(mClientIndex, msg);
				}
				
			}

			private void notifyConnectingEvent() {
				listener.dm80ClientConnecting(mClientIndex);
			}

			private void notifyConnectionAttemptFailed(
					int attemptCounter) {
				isConnected = false;
				listener.dm80ClientConnectionAttemptFailed(mClientIndex, attemptCounter);
			}

			private void notifyDisconnectedEvent() {
				isConnected = false;
				listener.dm80ClientDisconnected(mClientIndex);
			}

			private void onReceivedPostData(final Object data) {

				if (data instanceof Alarm) {
					((Alarm) data).setClientIndex(mClientIndex);
					mAlarmListener.onNewAlarm((Alarm)data);
				} else if (data instanceof AlarmStatusMessage) {
					mStatusListener.onAlarmStatusMessage((AlarmStatusMessage) data);
				}
			}

			/**
			 * Returns information about this connection.
			 * 
			 * @return
			 */
			private String getSource() {
				return "DM80-" + (mClientIndex.ordinal() + 1);
			}

			private synchronized void parseXmlMessage(SttXmlParser parser)
					throws Exception {
				parser.nextTag();

				String name = parser.getName();

				if ("Error".equals(name)) {
					
					if (mCurrentReq != null && mCurrentReq.getMessage() instanceof AuthRequiredRequest) {
						System.out.println("GOT ERRORRRR");
						((AuthRequiredRequest) mCurrentReq.getMessage()).onFailureOrTimeout();
						removeMsgBeingSent();
						cancelResponseMonitor();
					} else {
						String errorMsg = parser.parseError();
						debugError("Received error msg: " + errorMsg, null);
					}
					
				} else {

					lastReceivedMessageID = parser.nextTextTag("MessageID");
					
					if (mCurrentReq!=null && mCurrentReq.getMessage() != null && !mCurrentReq.getMessage().mMsgId
							.equals(lastReceivedMessageID)) {
						mMSGdelay = 60;
						scheduleResponseTimer(false);
						debug("expected msgId="
								+ mCurrentReq.getMessage().mMsgId);
						debug("lastReceivedMessageID msgId="
								+ lastReceivedMessageID);
					}

					parser.nextTextTag("DateTime");

					if ("Ack".equals(name)) {
						debug("Received Ack with msgId=" + lastReceivedMessageID);
						if (mCurrentReq != null && mCurrentReq.getMessage() instanceof Post && lastReceivedMessageID
								.equals(mCurrentReq.getMessage().mMsgId)) {
							debug("Handling Ack with msgId=" + lastReceivedMessageID);
							final Post lastPost = (Post) mCurrentReq.getMessage();
							removeMsgBeingSent();
							cancelResponseMonitor();
							lastPost.onAck();

						} else if (mCurrentReq != null && mCurrentReq.getMessage() instanceof AuthRequiredRequest
								&& lastReceivedMessageID.equals(mCurrentReq
										.getMessage().mMsgId)) {

							final Request lastRequest = (Request) mCurrentReq
									.getMessage();
							useRsa = true;
							debug("Received Ack useRSA= " + useRsa);
							removeMsgBeingSent();
							cancelResponseMonitor();
							lastRequest.onAck();
						}else if(mCurrentReq != null && mCurrentReq.getMessage() instanceof LoginRequest
								&& lastReceivedMessageID.equals(mCurrentReq
										.getMessage().mMsgId)){
							removeMsgBeingSent();
							cancelResponseMonitor();
						}else {
							if (mCurrentReq != null)
								debug("Skipped Ack, expected msgId="
										+ mCurrentReq.getMessage());
						}
					}
					else if ("Nack".equals(name)) {
						debug("Received Nack with msgId=" + lastReceivedMessageID);
						if (mCurrentReq != null && mCurrentReq.getMessage() instanceof Post && lastReceivedMessageID.equals(mCurrentReq
								.getMessage().mMsgId)) {

							final Post lastPost = (Post) mCurrentReq.getMessage();
							removeMsgBeingSent();
							cancelResponseMonitor();
							lastPost.onNack();

						} else {
							if (mCurrentReq != null)
								debug("Skipped Nack, expected msgId="
										+ mCurrentReq.getMessage().mMsgId);
						}
					}

					parser.nextTag();
					if (parser.getName().equals("Data")) {
						while (parser.nextTag() == XmlPullParser.START_TAG) {

							if (mCurrentReq != null && mCurrentReq
									.getMessage() instanceof Request && "Response" .equals(name)
									&& lastReceivedMessageID.equals(mCurrentReq
											.getMessage().mMsgId)) {
								final OutgoingMessage msg = mCurrentReq
										.getMessage();
								cancelResponseMonitor();
								removeMsgBeingSent();
								Object data = parser.parseData();

								if (data != null) {
									((Request) msg).onResponse(data);
								} else {
									((Request) msg).onResponse();
								}

							} else if ("Post".equals(name)) {
								Object data = parser.parseData();
								if (data != null) {
									onReceivedPostData(data);
								}
							}
						}

						parser.require(XmlPullParser.END_TAG, "Data");
						parser.nextTag();
					}

					parser.require(XmlPullParser.END_TAG, name);

					if ("Post".equals(name)) {
						if (!stop) {
							sendAck(lastReceivedMessageID);
						}
					}

				}
			}

			private synchronized void removeMsgBeingSent() {

				if (mCurrentReq != null) {
					
					mQueue.deleteFromStorage(mCurrentReq);
					setFreeToSendRequets();
					listener.dm80ClientScheduleCheckQueue();
				}
			}

			/**
			 * Read thread.
			 */
			@Override
			public void run() {
				final long threadId = Thread.currentThread().getId();
				debug("THREADID******" + threadId);
				debug("Starting socket read thread.");
				connectionCounter = 0;
				debug(getSource());
				while (!stop && !isConnected) {

					connectToSocket();

				}

				// Verify that the connect was successfull or not.
				if(!stop)
				{

				SttStartStopStream sttMessageStream = null;
				try {
					sttMessageStream = new SttStartStopStream(
							new DataInputStream(is));
					while (!stop) {
						final long threadIdd = Thread.currentThread().getId();
						EventLog.add("***********THREA*********************"+ threadIdd);
						SttXmlParser parser = null;
						debug("Waiting for message.");
						sttMessageStream.waitForMessageStart();

						debug("Received message, decoding...");
						InputStream decryptedStream;
						if (useRsa) {
							decryptedStream = rsaChipher
									.decodeStream(new Base64.InputStream(
											sttMessageStream, 0));
						} else {
							decryptedStream = new SttCipher.InputStream(
									new Base64.InputStream(sttMessageStream,
											0));
						}
						try {
							parser = new SttXmlParser(decryptedStream);
						} catch (IOException ex) {
							debugError("Failed parsing XML.", ex);
							if (mCurrentReq != null) {
								mCurrentReq.getMessage().onFailureOrTimeout();
							}
						}

						if (parser != null) {
							try {
								parseXmlMessage(parser);

							} catch (Exception ex) {
								EventLog.addError("parseXmlMessage: " + ex, ex);
								resend();
								continue;
							}

							debug("Parsed message.");
						}
						System.gc();
						scheduleKeepAliveTimer();
					}
				} catch (EOFException ex) {
					if (!stop) {
						debug("The socket stream ended.");
						if (mCurrentReq != null)
							mCurrentReq.getMessage().onFailureOrTimeout();
						stop();
					}
				} catch (IOException ex) {
					if (!stop) {
						debugError("Failed receiving data.", ex);
						stop();
					}
				} catch (Exception ex) {
					if (!stop) {
						debugError("General read failure.", ex);
					} else {
						debugError("Unknown error", ex);
					}
					stop();
				}
				debug("Stopped socket read thread.");
				notifyDisconnectedEvent();
			}
			}

			/**
			 * Connects to remote socket.
			 */
			private void connectToSocket() {
				try {

					connectionCounter++;
					socket = new Socket();
					String[] parts = StringUtil.split(address, ':');
					String hostname = parts[0];
					int port = Integer.parseInt(parts[1]);
					debug("connected test: " + isConnected);
					if (!isConnected) {
						debug("Connecting to " + hostname + " at port "
								+ String.valueOf(port));
						socket.connect(new InetSocketAddress(hostname, port),SOCKET_TIME_OUT);
						is = socket.getInputStream();
						os = socket.getOutputStream();
						sender = new Sender(os);
						notifyConnectedEvent();
						senderConnectionCount = 0;
						connectionCounter = 0;
					}
				} catch (Exception e) {
					if (!stop) {
						notifyConnectionAttemptFailed(connectionCounter);
						if (connectionCounter == 1) {
							// set socket timeout shorter after first attempt
							SOCKET_TIME_OUT = 10000;
						}
						if (connectionCounter > 1 && mCurrentReq != null) {
							mCurrentReq.getMessage().onFailureOrTimeout();
						}
					}
				}
			}

			private void scheduleKeepAliveTimer() {
				if (keepAliveTimerTask != null) {
					keepAliveTimerTask.cancel();
					keepAliveTimerTask = null;
				}
				if (connectionMode != CONNECTION_MODE_KEEP_ALIVE) {
					final Message msg = mHandler
							.obtainMessage(MSG_DISCONNECT);
					mHandler.sendMessageDelayed(msg,
							SessionSettings.DEFAULT_DISCONNECT_TIMEOUT * 1000);
				}
			}

			private synchronized void cancelResponseTimer() {
				if (responseTimerTask != null) {
					try {
						responseTimerTask.cancel();
					} catch (Exception ex) {
						debugError("Failed to cancel response timer.", ex);
					}
					responseTimerTask = null;
				}
			}

			private void resend() {
				try {
					if (mCurrentReq == null) {

						msgResendCount = 0;

					} else if (msgResendCount <= getMsgMaxRetryCount(mCurrentReq
							.getMessage())) {

						debug("Response timed out.");
						msgResendCount++;
						send(mCurrentReq);

						scheduleResponseTimer(false);
					} else {

						debug("Response timed out " + (msgResendCount + 1)
								+ " times. Skipping msg.");
						msgResendCount = 0; // Clear resend count since we
											// disconnect.
						// Skip current msg and free up space for new msgs.
						mCurrentReq.getMessage().onFailureOrTimeout();
						debug("Disconnecting due to request failure.");
						disconnect();
					}
				} catch (Exception e) {
					debugError("Resend failed.", e);
					scheduleResponseTimer(false);
				}
			}

			private synchronized void scheduleResponseTimer(boolean useMaxTimeOut) {
				cancelResponseTimer();
				responseTimerTask = new TimerTask() {
					@Override
					public final void run() {
						resend();
					}
				};

				if (useMaxTimeOut) {
					timer.schedule(responseTimerTask, 120000);
				} else if(mCurrentReq!=null) {
					if(mMSGdelay>-1)
					{
						timer.schedule(responseTimerTask, mMSGdelay * 1000);
					}
					else
					{
						timer.schedule(responseTimerTask,
								getMsgTimeout(mCurrentReq.getMessage()) * 1000);
					}

				}
			}

			private long getMsgMaxRetryCount(OutgoingMessage msg) {
				return msg.getMaxRetryCount() == -1 ? mSettings
						.maxRetryCount() : msg.getMaxRetryCount();
			}

			private long getMsgTimeout(OutgoingMessage msg) {
				return msg.getTimeout() == -1 ? mSettings.requestTimeout()
						: msg.getTimeout();
			}

			private void sendAck(String msgId) {
				Ack c = new ConstructAndSendAck();

				try {
					c.mMsgId = msgId;
				} catch (NumberFormatException n) {
					
				}
				listener.dm80ClientAddMessageToQueue(mClientIndex, c);

			}

			private int SOCKET_TIME_OUT = 15000;

			/**
			 * Sends a request over the TCP connection
			 * 
			 * @param newReq
			 */
			public synchronized void send(PriorityRequest newReq) {
				mCurrentReq = newReq;
				if (sender == null) {
					EventLog.add("No sender active, doing nothing with the out queue.");

					if (!isConnected) {
						senderConnectionCount++;
						connect();
						EventLog.add("senderConnectionCount :" + senderConnectionCount);
					}
				} else {

					OutgoingMessage msg = newReq.getMessage();
					if (msg != null && sender.send(msg)) {
						if (msg instanceof LogoutPost) {
							mQueue.remove(newReq);
						} else if (msg instanceof Post) {
							msgResendCount = 0;
							mCurrentReq = newReq;
							scheduleResponseTimer(true);
						} else if (msg instanceof Request) {
							msgResendCount = 0;
							mCurrentReq = newReq;
							scheduleResponseTimer(true);
						} else if (msg instanceof Ack) {
							
							mQueue.remove(newReq);
							
							EventLog.add("Removed msg from out queue: "	+ msg.toString());
						}
					}

				}
			}

			public boolean isBusySendingRequest() {
				return mCurrentReq!=null;
			}

			private void setFreeToSendRequets() {
				mCurrentReq = null;
			}

			/**
			 * Sets ip/port adress to server.
			 * 
			 * @param address
			 */
			public void setAddress(String address) {
				this.address = address;
			}

			/**
			 * Set connection mode to either keeping alive or disconnecting
			 * after idle timeout.
			 * 
			 * @param connectionMode
			 */
			public void setConnectionMode(int connectionMode) {
				this.connectionMode = connectionMode;
			}

			private boolean stop() {

				useRsa = false;
				setServerAsLoggedIn(false);
				
				if (!stop) {
					debug("Stopping socket read thread.");
					stop = true;
					
					if ( mCurrentReq!=null) {
						try {
							
							
							mCurrentReq.getMessage().onAbort();

						} catch (Exception ex) {
							debugError("Exception in onFailureOrTimeout.", ex);
						}
						setFreeToSendRequets();
					}
					
					msgResendCount = 0;
					mQueue.removeAllRequests(mClientIndex);
					cancelResponseMonitor();
					if (mHandler != null) {
						mHandler.removeMessages(MSG_DISCONNECT);
					}

					if (keepAliveTimerTask != null) {
						keepAliveTimerTask.cancel();
						keepAliveTimerTask = null;
					}
					if (sender != null) {
						sender.stopSender();
						sender = null;
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						is = null;
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						os = null;
					}
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						socket = null;
					}
					if(mConnectorThread != null){
						debug("mConnectorThread.interrupt()");
						mConnectorThread.interrupt();
						mConnectorThread = null;
					}
					isConnected = false;
					connectCalled = false;
					return true;

				} else {
					
					return false;
				}

						}

			private final Handler mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_DISCONNECT:
						if (!stop) {
							debug("Disconnecting due to inactivity.");
							disconnect();
						}
						break;
					default:
						super.handleMessage(msg);
					}
				}
			};
		}
