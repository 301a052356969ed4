/*
 * Wraps one lock's persistent LockInfo record and runs operations against the physical lock over
 * Bluetooth and against the TES backend. Each Bluetooth operation (lock, unlock, reading or saving
 * configuration, reading firmware version, upgrading) starts a new worker thread. That thread
 * opens a LockConnection through SttLockConnector, executes one or more commands, closes the
 * connection in a finally block and reports through LockCommandCallback or LockUpgradeCallback.
 * Bluetooth callbacks therefore run on that worker thread, not on the caller's thread. Backend
 * operations send Post or request objects through the session's DM80 communicator and react in
 * their onAck, onNack, onFailureOrTimeout or onResponse handlers. Configurations read from the
 * lock, BLE generic values and the running upgrade command are transient, so only mLockInfo
 * survives serialization.
 */
package se.jalrizo.mobile.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;
import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.FirmwareReader;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockConnector;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.commands.BaseCommand;
import se.jalrizo.mobile.lock.commands.GetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.GetExtendedConfigurationCommand;
import se.jalrizo.mobile.lock.commands.GetFirmwareversionCommand;
import se.jalrizo.mobile.lock.commands.GetLogCommand;
import se.jalrizo.mobile.lock.commands.LockCommand;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.commands.SetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.SetExtendedConfigurationCommand;
import se.jalrizo.mobile.lock.commands.UnlockCommand;
import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;
import se.jalrizo.mobile.lock.util.Log;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.ble.data.BleConfigurationValues;
import se.dravavia.tesmobile.ble.data.GenericValues;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.LockMessage;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.dm80.ListRequest;
import se.dravavia.tesmobile.dm80.LockMessagePost;
import se.dravavia.tesmobile.dm80.Post;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.util.Base64;
import se.dravavia.tesmobile.util.CalendarUtil;
import se.dravavia.tesmobile.util.XmlWriter;

public class Lock implements Serializable {

	/**
	 * Registration status codes; the backend callbacks in registerLockInBackend pass them as the
	 * registered argument of savelockinDataBase.
	 */
	public static final int LOCK_REGISTERED_IN_TES = 0;
	public static final int LOCK_REGISTERATION_ONGONIG = 1;
	public static final int LOCK_REGISTERED_IN_TES_FAIL = 2;
	
	/**
	 * Failure codes given to onFailure by the backend posts. Bluetooth operations report a
	 * LockException's own code instead, -1 for I/O errors and -2 for other exceptions.
	 */
	public static final int LOCK_ERROR_FAILED_REGISTER = 0;
	public static final int LOCK_ERROR_FAILED_UNINSTALL = 1;
	public static final int LOCK_ERROR_FAILED_GET_KEY = 2;
	private static final long serialVersionUID = -3949992745252503079L;
	/**
	 * Non-null only while upgrade is running, so cancelUpgrade can reach the command. The other
	 * transient fields cache values read from the lock or set by callers and are lost on
	 * serialization.
	 */
	private transient UpgradeFirmwareCommand upgradeCmd;
	private transient LockConfiguration lockConfig;
	private transient ExtendedLockConfiguration extendedlockConfig;
	private transient GenericValues bleGenericValues;
	
	/**
	 * The only serialized state: the lock's address, type, key, validity period, battery info and
	 * firmware versions all live here.
	 */
	private LockInfo mLockInfo;

	public Lock(String deviceAddress)  {
		mLockInfo = new LockInfo();
		mLockInfo.address = deviceAddress;
	}
	
	/**
	 * Same as the single-argument constructor but also records the device type, which decides the
	 * registration payload shape and the main-lock update.
	 */
	public Lock(String deviceAddress, int deviceType) {
		mLockInfo = new LockInfo();
		mLockInfo.address = deviceAddress;
		mLockInfo.deviceType = deviceType;
	}
	
	/**
	 * Wraps an existing record without copying it, so changes made by this object's operations are
	 * visible to whoever else holds li.
	 */
	public Lock(LockInfo li) {
		mLockInfo = li;
	}

	public LockInfo getLockInfo() {
		return mLockInfo;
	}
	
	/**
	 * Battery fields come from the battery info that performOperation refreshes in its finally
	 * block just before calling this.
	 */
	private void sendLockMessage(int event, int status, Session session) {
		LockMessage lm = new LockMessage();
		lm.batteryStatus = mLockInfo.getBatteryInfo().getLastBatteryStatus();
		lm.batteryCode = mLockInfo.getBatteryInfo().getBatteryCode();
		
		sendLockMessage(event, status, lm, session);
	}
	
	/**
	 * Maps BLE configuration values onto the message: battery_state becomes the battery code, the
	 * millivolt reading the battery status, and the lock's own status the result code.
	 */
	public void sendLockMessage(BleConfigurationValues values, int event, int status, Session session) {
		LockMessage lm = new LockMessage();
		lm.batteryCode = values.battery_state;
		lm.batteryStatus = values.batteryVoltage_mv;
		lm.resultCode = values.status;
		lm.currentDraw = values.energyUsage_uAh;
		lm.temprature = values.temperature;
		lm.warnings = values.warnings;
		sendLockMessage(event, status, lm, session);
	}

	/**
	 * Sends LockMessage with the provided data to TES.
	 * @param event lock event code
	 * @param status result of the operation
	 * @param lm LockMessage object
	 * @param session TES Session
	 */
	private void sendLockMessage(int event, int status,
			LockMessage lm, Session session) {
		// Nothing is sent unless lock messages are enabled in the settings. Colons are stripped
		// from the address, so "AA:BB:CC" is sent as "AABBCC". The time is taken at send time, not
		// when the operation ran.
		if (session.getSettings().lockMessageEnabled) {

			if ( this.mLockInfo.address != null ){
				lm.lockAddress = this.mLockInfo.address.replaceAll("[:]", "");
			}
			lm.lockEvent = event;
			lm.lockStatus = status;
			lm.time = CalendarUtil.getDateTimeString();
			lm.personnelId = session.getPersonnelId();

			session.getDm80ClientsCommunicator().send(new LockMessagePost(lm));
		}
	}
	
	public LockConfiguration lockConfiguration() {
		return lockConfig;
	}

	public void setLockConfiguration(LockConfiguration lockConfig) {
		this.lockConfig = lockConfig;
	}
	
	public ExtendedLockConfiguration extendedlockConfiguration() {
		return extendedlockConfig;
	}

	public void setExtendedLockConfiguration(ExtendedLockConfiguration lockConfig) {
		this.extendedlockConfig = lockConfig;
	}
	
	public GenericValues getBleGenericValues() {
		return bleGenericValues;
	}
	
	public void setBleGenericValues(GenericValues value) {
		this.bleGenericValues = value;
	}
	
	/**
	 * Returns at once; the outcome arrives later through lockCmdCallback on a worker thread.
	 */
	public void lock(final String userName, final SttLoginHelper loginHelper,
			final boolean hasInternetConnection, final Session session, final LockCommandCallback lockCmdCallback) {
		LockCommand lockCmd = new LockCommand();

		performLockOperation(lockCmd, userName, lockCmdCallback, loginHelper,
				hasInternetConnection, session);
	}

	public void unlock(final String userName,final SttLoginHelper loginHelper,
			final boolean hasInternetConnection, final Session session, final LockCommandCallback lockCmdCallback) {
		UnlockCommand unlockCmd = new UnlockCommand();

		performLockOperation(unlockCmd, userName, lockCmdCallback, loginHelper,
				hasInternetConnection, session);
	}
	

	/**
	 * The login path is used only when the lock both has a key and is saved in TES; otherwise the
	 * command runs over an admin connection. The boolean internet flag becomes 1 or 0 because
	 * LoginCommand takes it as an int.
	 */
	private void performLockOperation(final BaseCommand command, final String userName,
			final LockCommandCallback lockCmdCallback, final SttLoginHelper loginHelper,
			final boolean hasInternetConnection, final Session session) {
		final boolean withLogin = mLockInfo.hasLockKey() && mLockInfo.isSavedInTes();
		int internetConnection = 0;
		if (hasInternetConnection) {
			internetConnection = 1;
		}
		performOperation(userName, command, lockCmdCallback, withLogin, loginHelper , internetConnection , session);
	}

	private void performOperation(final String userName, final BaseCommand cmd,
			final LockCommandCallback lockCmdCallback, final boolean withLogin, final SttLoginHelper loginHelper, final int   hasInternetConnection, final Session session) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				final TBDN tbdn = mLockInfo.tbdn();
				LockConnection connection =null;
				int result=0;
				String cmdName= ""; 
				try {
					Log.debug("Performing "+ cmdName+" on "+tbdn.lockAddress());
					// On the login path LoginCommand receives cmd and executes it as part of the
					// login exchange. On the admin path getAdminConnection has already run a
					// configuration read before cmd executes.
					if (withLogin) {
						connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), false);
						new LoginCommand(tbdn, loginHelper , cmd , hasInternetConnection).execute(tbdn, connection);
					} else {
						connection = getAdminConnection(tbdn);
						cmd.execute(tbdn, connection);
					}
					Log.debug("Succeeded.");
					// onSuccess is called before the finally block, so the callback runs while the
					// connection is still open and before any lock message is sent.
					lockCmdCallback.onSuccess(Lock.this);
				} catch (LockException e) {
					// Any failure sets result to 1, which the finally block reports as the lock
					// message status; a success leaves it at 0.
					result=1;
					if (cmd != null) {
						lockCmdCallback.onFailure(Lock.this, e.getCode());
					}
				} catch (IOException e) {
					result=1;
					if (cmd != null) {
						lockCmdCallback.onFailure(Lock.this, -1);
					}
				} catch (Exception e) {
					result=1;
					if (cmd != null) {
						lockCmdCallback.onFailure(Lock.this, -2);
					}
				} finally {
					// The battery status is taken from cmd even when the command failed, and this
					// runs before sendLockMessage reads it back out of the battery info.
					mLockInfo.getBatteryInfo().setBatteryStatus(cmd);
					if (connection != null) {
						connection.close();
					}
					// report the outcome of lock (event 0) and unlock (event 1) commands
					switch (cmd.cmdId()) {
					case 40:
						sendLockMessage(0, result, session);
						break;
					case 41:
						sendLockMessage(1, result, session);
						break;
					}
				}
			}
		});
		t.start();
	}
	/**
	 * All three reads share one connection opened without login. The cached configurations and the
	 * firmware version are stored only after every read succeeds, so a failure leaves the previous
	 * values in place.
	 */
	public void requestConfiguration(final LockCommandCallback lockCmdCallback) {
		final TBDN tbdn = mLockInfo.tbdn();
		Thread t = new Thread(new Runnable() {		
			LockConnection connection;
			public void run() {
				try {
					Log.debug("Getting configuration from "+tbdn.lockAddress());
					GetConfigurationCommand cmd = new GetConfigurationCommand();
					GetExtendedConfigurationCommand  cmdExtended = new GetExtendedConfigurationCommand();
					GetFirmwareversionCommand firmversionCmd = new GetFirmwareversionCommand();
					connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), false);
					cmd.execute(tbdn, connection);
					cmdExtended.execute(tbdn, connection);
					firmversionCmd.execute(tbdn, connection);
					setLockConfiguration(cmd.getConfiguration());
					setExtendedLockConfiguration(cmdExtended.getConfiguration());
					mLockInfo.setLockFirmwareVersion(firmversionCmd.getConfiguration());
					mLockInfo.getBatteryInfo().setBatteryStatus(cmd);
					lockCmdCallback.onSuccess(Lock.this);
				} catch (LockException e) {
					lockCmdCallback.onFailure(Lock.this, e.getCode());
				} catch (IOException e) {
					lockCmdCallback.onFailure(Lock.this, -1);
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
		});
		t.start();
	}
	/**
	 * Runs a configuration read as the connection's first exchange. Only an IOException closes the
	 * connection here before it is rethrown; on success the caller owns the returned connection
	 * and must close it.
	 */
	private LockConnection getAdminConnection(TBDN tbdn) throws IOException {
		LockConnection connection = SttLockConnector.getInstance()
				.open(tbdn.lockAddress(), false);
		try {
			GetConfigurationCommand getCmd = new GetConfigurationCommand();
			getCmd.execute(tbdn, connection);
		} catch (IOException ex) {
			connection.close();
			throw ex;
		}
		return connection;
	}
	/**
	 * Writes the cached base and extended configurations, then reads them back over the same admin
	 * connection. Only the base configuration read back replaces lockConfig.
	 */
	public void saveConfiguration(final LockCommandCallback lockCmdCallback) {
		final TBDN tbdn = mLockInfo.tbdn();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				LockConnection connection = null;		
				try {
					Log.debug("Saving configuration from "+tbdn.lockAddress());
					connection = getAdminConnection(tbdn);
					// lockConfig and extendedlockConfig are sent as they are, so they must have
					// been set first through requestConfiguration or the setters.
					SetConfigurationCommand setCmd = new SetConfigurationCommand(lockConfig);
					SetExtendedConfigurationCommand  cmdsetExtended = new SetExtendedConfigurationCommand(extendedlockConfig);
					setCmd.execute(tbdn, connection);
					cmdsetExtended.execute(tbdn, connection);
					GetConfigurationCommand cmd = new GetConfigurationCommand();
					GetExtendedConfigurationCommand getExtendedCmd = new GetExtendedConfigurationCommand();
					cmd.execute(tbdn, connection);
					getExtendedCmd.execute(tbdn, connection);
					setLockConfiguration(cmd.getConfiguration());
					mLockInfo.getBatteryInfo().setBatteryStatus(cmd);
					// Closing and nulling here releases the lock before the callback runs and
					// keeps the finally block from closing the connection a second time.
					if (connection != null) {
						connection.close();
						connection = null;
					}
					lockCmdCallback.onSuccess(Lock.this);
				} catch (LockException e) {
					lockCmdCallback.onFailure(Lock.this, e.getCode());
				} catch (IOException ex) {
					lockCmdCallback.onFailure(Lock.this, -1);
					// The I/O failure is both reported to the callback and recorded in the event
					// log; LockException failures are only reported to the callback.
					EventLog.addError("Failed saving the configuration.",ex);
					ex.printStackTrace();
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
		});
		t.start();
	}


	/**
	 * Inserts the record into local storage on a new thread. For every device type except gates it
	 * also marks the consumer's person key through updateMainLock with 1. An IOException is only
	 * printed, and no caller is told about it.
	 */
	private void savelockinDataBase(final ServiceConsumer consumer, final int registered ,final Context context){
		
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
		    		LockInfoStorage lis = new LockInfoStorage(context);
		    		lis.insertLockInfo(mLockInfo);
		    		if(mLockInfo.deviceType != LockInfo.LOCK_TYPE_GATE){
		    			PersonInfoStorage infoStorage = new PersonInfoStorage(context);
		    			infoStorage.updateMainLock(consumer.personKeyId, 1);
				    }
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
    
		
	}
	
	
	/**
	 * Posts a RegisterLock XML document. Ack, nack and failure or timeout all store the lock
	 * locally; only an ack also fetches the installed key (when role 1 is set) and reports
	 * success. Nack and failure or timeout report LOCK_ERROR_FAILED_REGISTER.
	 */
	public void registerLockInBackend(final ServiceConsumer personInfo, final Session session, final LockCommandCallback lockCommandCallback,
			final Context context) {
		session.getDm80ClientsCommunicator().send(new Post() {

			@Override
			public void onAck() {
				savelockinDataBase(personInfo, Lock.LOCK_REGISTERED_IN_TES, context);
				if(session.getSettings().isRoleSet(1, false)){
					getnewInstalledKey(personInfo, session, context);
				}
				if (lockCommandCallback != null) {
					lockCommandCallback.onSuccess(Lock.this);
				}
			}

			@Override
			public void onNack() {
				savelockinDataBase(personInfo, Lock.LOCK_REGISTERED_IN_TES_FAIL, context);
				if (lockCommandCallback != null) {
					lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_REGISTER);
				}
			}

			@Override
			public void onFailureOrTimeout() {
				savelockinDataBase(personInfo, Lock.LOCK_REGISTERED_IN_TES_FAIL, context);
				if (lockCommandCallback != null) {
					lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_REGISTER);
				}

			}

			@Override
			public String getData() {
				// Builds one of three payloads: BLE with generic values read, BLE without them
				// (empty configuration, battery "0"), or any other type with the Base64-encoded
				// base configuration.
				if (mLockInfo.deviceType == LockInfo.LOCK_TYPE_BLE) {
					if(bleGenericValues != null){
						XmlWriter writer = new XmlWriter("RegisterLock");
						// The serial number is sent only when it contains "S"; otherwise the tag
						// is sent empty.
						if(bleGenericValues.serialNumber.contains("S")){
							writer.addTag("SerialNumber",bleGenericValues.serialNumber);	
						}else{
							writer.addTag("SerialNumber","");
						}
						writer.addTag("DeviceAddress", mLockInfo.tbdn().lockAddress().replaceAll("[:]", ""));
						writer.addTag("LockConfiguration", "");
						writer.addTag("PersonGuid", ""+personInfo.personKeyId);
						writer.addTag("PersonnelGuid", session.getPersonnelId());
						writer.addTag("BatteryStatus",""+bleGenericValues.battery_level_mv);
						if(!TextUtils.isEmpty(mLockInfo.description)){
							writer.addTag("Description",mLockInfo.description);
						}
						// For any lock_type other than 2 the hold time is forced to 0, and a hold
						// time of -1 omits the tag. For example, type 1 with 10 s sends HoldTime
						// "0", and type 2 with -1 sends no HoldTime. The field itself is
						// overwritten, and getDataToCompare calls this again, which gives the same
						// result.
						if(bleGenericValues.lock_type != 2){
							bleGenericValues.lock_hold_time_s = 0;		 	
						 }
						 if(bleGenericValues.lock_hold_time_s != -1){  	
							 writer.addTag("HoldTime",""+bleGenericValues.lock_hold_time_s);
						 }
						writer.endTag();
						return writer.toString();
					}else{
						XmlWriter writer = new XmlWriter("RegisterLock");
						writer.addTag("DeviceAddress", mLockInfo.tbdn().lockAddress().replaceAll("[:]", ""));
						writer.addTag("LockConfiguration", "");
						writer.addTag("PersonGuid", ""+personInfo.personKeyId);
						writer.addTag("PersonnelGuid", session.getPersonnelId());
						writer.addTag("BatteryStatus","0");
						writer.endTag();
						return writer.toString();
					}
				} else {
				// The configuration is serialized into memory first. If lockConfig is null, the
				// LockConfiguration tag carries the encoding of an empty byte array and the
				// SerialNumber tag is left out.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					if (lockConfig != null) {
						lockConfig.writeToStream(dos);
					}
				} catch (IOException e) {
				}
				XmlWriter writer = new XmlWriter("RegisterLock");
				if (lockConfig != null) {
					writer.addTag("SerialNumber", lockConfig.serialNumber());
				}
				writer.addTag("DeviceAddress", mLockInfo.tbdn().lockAddress().replaceAll("[:]", ""));
				writer.addTag("LockConfiguration",
						Base64.encodeBytes(baos.toByteArray()));
				writer.addTag("PersonGuid", ""+personInfo.personKeyId);
				writer.addTag("PersonnelGuid", session.getPersonnelId());
				writer.addTag("BatteryStatus",""+mLockInfo.getBatteryInfo().getLastBatteryStatus());
				if(!TextUtils.isEmpty(mLockInfo.description)){
					writer.addTag("Description",mLockInfo.description);
				}
				writer.endTag();
				return writer.toString();
				}
			}

			@Override
			public String toString() {
				return "RegisterLockPost";
			}
			
			// Rebuilds the same XML as getData on each call rather than caching it.
			@Override
			public String getDataToCompare() {
				return getData();
			}

		});
	}

	/**
	 * Opens a first connection, closes it at once, then turns the Bluetooth adapter off and on
	 * with 5 s waits before reopening through connector. The LoginCommand is built with a null
	 * command, so it performs only the login before the upgrade command runs. upgradeCmd is
	 * exposed for cancelUpgrade during this and cleared in finally.
	 */
	private void upgrade(LockConnector connector, Firmware firmware,
			ProgressObserver progressObserver, Session session)
			throws IOException {
		TBDN tbdn = mLockInfo.tbdn();
		Log.debug("Upgrading lock: " + tbdn.lockAddress());
		String cmdName = "";

		Log.debug("Performing "+ cmdName+" on "+tbdn.lockAddress());
		BaseCommand command = null;
		LockConnection connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), true);
		final LoginCommand.LoginHelper loginHelper = session.getSttLoginHelper();
		LoginCommand loginCmd = new LoginCommand(tbdn, loginHelper, command , false);
		upgradeCmd = new UpgradeFirmwareCommand(firmware, loginCmd);
		upgradeCmd.setProgressObserver(progressObserver);
		try {
			// restart Bluetooth before connecting for the upgrade
			connection.close();
			connection = null;
			BluetoothAdapter b= BluetoothAdapter.getDefaultAdapter();;
			b.disable();
			Thread.sleep(5000);
			b.enable();
			Thread.sleep(5000);
			connection = connector.open(tbdn.lockAddress(), 60000, 60000 ,true);
			loginCmd.execute(tbdn, connection);
			upgradeCmd.execute(tbdn, connection);
		} catch (InterruptedException e) {
			// An interrupt during either wait ends the method normally, without logging in or
			// upgrading.
			return;
		} finally {
			upgradeCmd = null;
			if (connection != null) {
				connection.close();
			}
		}
	}
	
	/**
	 * The version command runs inside the login exchange; its result is written into mLockInfo
	 * before the callback is told of success.
	 */
	public void getFirmwareVersion(final LockCommandCallback lockCmdCallback, final Session session) {
		final TBDN tbdn = mLockInfo.tbdn();
		Thread t = new Thread(new Runnable() {
			LockConnection connection;

			public void run() {
				try {
					Log.debug("getFirmwareVersionfrom " + tbdn.lockAddress());
					connection =  SttLockConnector.getInstance().open(tbdn.lockAddress(), false);
					GetFirmwareversionCommand versionCmd = new GetFirmwareversionCommand();
					LoginCommand loginCmd = new LoginCommand(tbdn, session.getSttLoginHelper() , versionCmd , true);
					loginCmd.execute(tbdn, connection);
					mLockInfo.setLockFirmwareVersion(versionCmd.getConfiguration());
					 lockCmdCallback.onSuccess(Lock.this);
				} catch (LockException e) {
					lockCmdCallback.onFailure(Lock.this, e.getCode());
				} catch (IOException e) {
					lockCmdCallback.onFailure(Lock.this, -1);
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Reads the field once into a local, so a concurrent reset to null in upgrade's finally block
	 * cannot happen between the check and the cancel call.
	 */
	public void cancelUpgrade() {
		UpgradeFirmwareCommand cmd = upgradeCmd;
		if(cmd != null){
			cmd.cancel();
		}
	}
	
	/**
	 * Runs synchronously on the calling thread; upgradeToRecommendedFirmware calls it from its own
	 * worker thread. The log entries are read inside the login exchange.
	 */
	public LogEntry[] requestLog(LockConnector connector, SttLoginHelper loginHelper) throws IOException {
		GetLogCommand getLogCmd = new GetLogCommand();
		TBDN tbdn = mLockInfo.tbdn();
		LoginCommand loginCmd = new LoginCommand(tbdn, loginHelper, getLogCmd, true);
		LockConnection connection = connector.open(tbdn.lockAddress(), true);
		loginCmd.execute(tbdn, connection);
		return getLogCmd.logEntries();
	}
	
	
	/**
	 * The recommended version is parsed from the session's "lockHwIdOther" entry and recorded on
	 * the LockInfo before the thread starts. The worker first fetches the log and passes it on,
	 * upgrades only when the installed and recommended versions differ, then calls onSuccess in
	 * both cases. Any exception becomes onFirmwareUpgradeFailure, with the LockException code or
	 * -1.
	 */
	public void upgradeToRecommendedFirmware(final Session session,final LockConnector connector, final LockUpgradeCallback lockUpgradeCallback) {
		final FirmwareVersion installedFirmwareVersion = mLockInfo.getInstalledFirmwareVersion();
		final FirmwareVersion recommendedVersion = FirmwareVersion.parseVersion(session.getRecommendedVersion("lockHwIdOther"));
		mLockInfo.setRecommendedVersion(recommendedVersion);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					LogEntry[] logEntries = requestLog(SttLockConnector.getInstance() , session.getSttLoginHelper());
					lockUpgradeCallback.onLogReceived(logEntries);
					if (installedFirmwareVersion.equals(recommendedVersion) == false) {
						LockFirmwareRecordStoreStorage firmwareStorage = new LockFirmwareRecordStoreStorage();
						// The signature is looked up by lock address and recommended version for
						// the event log; the reader receives its own lookup along with the storage
						// it reads firmware from.
						byte[] sig = firmwareStorage.getSignature(
								mLockInfo.address, recommendedVersion);
						EventLog.add("*****sig is: " + sig);
						FirmwareReader reader = new SttLockFirmwareReader(
								recommendedVersion,
								firmwareStorage.getSignature(
										mLockInfo.address, recommendedVersion),
								firmwareStorage);
						Firmware firmware = reader.firmware();
						upgrade(connector, firmware, lockUpgradeCallback ,session);
						lockUpgradeCallback.onFirmwareUpgradeSuccess(recommendedVersion);
					} 
					lockUpgradeCallback.onSuccess(Lock.this);
					
				} catch (LockException e) {
					EventLog.add("upgradeToRecommendedFirmware: Run: LockException: " + e.toString());
					lockUpgradeCallback.onFirmwareUpgradeFailure(recommendedVersion, e.getCode());
				} catch (Exception e) {
					e.printStackTrace();
					EventLog.add("upgradeToRecommendedFirmware: Run: Exception: " + e.toString());
					lockUpgradeCallback.onFirmwareUpgradeFailure(recommendedVersion, -1);
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Sends the same RegisterLock post type with an empty PersonGuid and the previous person in
	 * PrevPersonGUID. The outcome only reaches the callback; local storage is not changed here.
	 */
	public void unInstallLockInTes(final ServiceConsumer personInfo , final Session session , final LockCommandCallback lockCommandCallback){
		  session.getDm80ClientsCommunicator().send(new Post(){
				
				@Override
				public void onAck() {
					if(lockCommandCallback != null){
						lockCommandCallback.onSuccess(Lock.this);
					}
				}

				@Override
				public void onNack() {
					if(lockCommandCallback != null){
						lockCommandCallback.onFailure(Lock.this , LOCK_ERROR_FAILED_UNINSTALL);
					}
				}
				@Override
				public void onFailureOrTimeout() {
					if(lockCommandCallback != null){
						lockCommandCallback.onFailure(Lock.this , LOCK_ERROR_FAILED_UNINSTALL);
					}
				}
				@Override
				public String getData() {

						XmlWriter writer = new XmlWriter("RegisterLock");
						writer.addTag("DeviceAddress", mLockInfo.tbdn().lockAddress().replaceAll("[:]", ""));
						writer.addTag("PersonGuid", "");
						writer.addTag("PrevPersonGUID", personInfo.personKeyId);
						writer.addTag("PersonnelGuid", session.getPersonnelId());
						writer.endTag();
						return writer.toString();
				}

				@Override
				public String toString() {
					return "RegisterLockPost";
				}
				
				@Override
				public String getDataToCompare() {
					return getData();
				}

			});
		  
	}
	
	
	/**
	 * Asks the backend for LockInfo using the colon-free address and the user's personnel id. A
	 * response is used only when this lock already has a key: the device name is copied into
	 * mLockInfo, and the returned record is stored with the person's key id on a new thread. A
	 * null response, a failure or a timeout does nothing.
	 */
	public void getnewInstalledKey(final ServiceConsumer personInfo , final Session session , final Context context){
		 session.getDm80ClientsCommunicator().send(new LockInfoRequest(mLockInfo.address.replaceAll("[:]", ""),session.getUser().personnelId) { 
							@Override
						 public void onResponse(Object data) {
							 if(data != null){
								 LockInfo info = (LockInfo)data;
								 if(mLockInfo.hasLockKey()){
									 mLockInfo.deviceName = info.deviceName;
									 new Thread(new Runnable() {	
										@Override
										public void run() {
											LockInfoStorage lis = new LockInfoStorage(context);
											try {
												info.personKeyId = personInfo.personKeyId();
												lis.insertLockInfo(info);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}).start();
								 }
							 }
						 }
						@Override
						public void onFailureOrTimeout() {
							
						}
						});
	}
	
	/**
	 * The period is half-open: with validUntil at 12:00, a check at exactly 12:00 returns false,
	 * while a check at exactly validFrom returns true.
	 */
	public boolean isDateWithinValidPeriod() {
		Date date = Calendar.getInstance().getTime();

		return (date.getTime() >= mLockInfo.validFrom.getTime()) && date.getTime() < mLockInfo.validUntil.getTime();
	}
	

	/**
	 * Inner (non-static) request class; it always targets "LockInfo" and passes its two arguments
	 * straight to ListRequest.
	 */
	public class LockInfoRequest extends ListRequest {
		public LockInfoRequest(String column, String value) {
			super("LockInfo", column, value);
		}		
	}
}
