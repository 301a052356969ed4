/*
 * Logs in to a lock by challenge and response, and can carry one more command in the same request.
 * The request (id 10) holds the key's valid period, the device's date and a time-sync flag. The
 * lock answers with a challenge, which the TBDN hashes and which is sent back as a ChallengeReply
 * (id 11). If the lock's clock falls outside the key period, handleResponse retries with a
 * 15-minute period starting at the lock date, whose hash comes from the LoginHelper's server call.
 * Failures are mapped to LockException codes, and the connection is closed at the end unless the
 * caller chose otherwise.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.commonlock.TimedOutException;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;
import se.jalrizo.mobile.lock.util.StreamUtil;
import se.dravavia.tesmobile.log.EventLog;

public class LoginCommand extends BaseCommand {
	private BaseCommand additionalCommand;
	private LoginHelper loginHelper;
	private TBDN tbdn;
	private boolean closeConnectionAfterwards = true;
	/**
	 * A value of 0 means no internet, which makes a lock date outside the key period fail with
	 * code 70 instead of trying the temporary period. Only the first constructor changes it from
	 * 1.
	 */
	private int hasInternetConnection = 1;
	
	public LoginCommand(TBDN keyInterval, LoginHelper loginHelper, BaseCommand additionalCmd, int hasInternetConnection) {
		this.loginHelper = loginHelper;
		tbdn = keyInterval;
		this.additionalCommand = additionalCmd;
		this.hasInternetConnection = hasInternetConnection;
		
	}
	
	/**
	 * Leaves hasInternetConnection at 1, so the temporary-period retry stays allowed.
	 */
	public LoginCommand(TBDN keyInterval, LoginHelper loginHelper, BaseCommand additionalCmd, boolean closeConnectionAfterwards) {
		this.loginHelper = loginHelper;
		tbdn = keyInterval;
		this.additionalCommand = additionalCmd;
		this.closeConnectionAfterwards = closeConnectionAfterwards;
		
	}
	
	public LoginCommand(TBDN keyInterval, LoginHelper loginHelper) {
		this(keyInterval, loginHelper, null, true);
	}
	
	
	@Override
	public void handleResponse(TBDN tbdn0, LockConnection connection) throws IOException { 
		try {
			LoginChallenge loginChallenge;
			Date lockDate;
			try {
				loginChallenge = new LoginChallenge(connection.inputStream());
				
				Log.debug("Lock date: "+loginChallenge.getLockDate().toString());
				lockDate = loginChallenge.getLockDate();
				// The device's own date must fall within the key period, otherwise the login fails
				// with code 71 before the lock date is checked.
				if(!tbdn0.isDateValidPeriod(loginHelper.getDate()))
						throw new LockException(71);					
				if(tbdn0.isDateValidPeriod(loginHelper.getDate())){
					if (!tbdn0.isDateWithinValidPeriod(loginChallenge.getLockDate())) {
						if(hasInternetConnection==0) {
							if(closeConnectionAfterwards)
								connection.close();
							
							throw new LockException(70);
						}

						Log.debug("Trying temporary key period.");
						final int MILLISECONDS_15_MINUTES = 15*60*1000; 
						// Example: a lock date of 10:00 gives a period from 10:00 to 10:15. This
						// key's hash defers to the server, passing the lock date and the
						// challenge.
						tbdn0 = new TBDN(lockDate, new Date(lockDate.getTime() + MILLISECONDS_15_MINUTES), tbdn0.lockAddress(), tbdn0.lockKeyCode()) {
							@Override
							public byte[] hash(byte[] challengeCode) {
								return loginHelper.doServerAuthentication(lockDate, challengeCode, this);
							}					
						};
						// The field must be updated too, because getParamData reads tbdn, not the
						// parameter, when the request is written again.
						tbdn = tbdn0;
						if (tbdn.startOfValidPeriod() == null) 
							throw new LockException(71);

						// Send the login again with the temporary period and read the new challenge
						connection.writeRequest(this);
						loginChallenge = new LoginChallenge(connection.inputStream());
					}
				}
				// Checked after any retry, so only the challenge that is actually answered is
				// tested for an error status.
				loginChallenge.throwLockExceptionIfStatusCodeWithError();

				byte[] hashedCode = tbdn0.hash(loginChallenge.getChallengeCode());
				ChallengeReply challengeReply = new ChallengeReply(hashedCode);
				connection.writeRequest(challengeReply);
				// With an additional command, that command's handler reads the reply to the
				// challenge instead of ChallengeReply's handler.
				if (additionalCommand == null)
					challengeReply.handleResponse(tbdn0, connection);
				else 
					additionalCommand.handleResponse(tbdn0, connection);
			}
			catch (TimedOutException tioe){
				 tioe.printStackTrace();
				 throw new LockException(135);
			}
			catch(LockException e){
				// A LockException passes through with its own code, while other IOExceptions
				// become code 120 and timeouts become code 135.
				e.printStackTrace();
				throw e;
			}
			catch(IOException e){
				EventLog.add("Unsuccessful, returns. Statuskod = 120 exception="+e.getMessage());
				e.printStackTrace();
				throw new LockException(120);
			}
		}
		catch(Throwable t) {
			throw t;
		}
		finally {			
			// Runs on success and on failure alike. A caller that passed false for
			// closeConnectionAfterwards keeps the connection open for further commands.
			if(closeConnectionAfterwards)
				connection.close();
		}
	}
	
	@Override
	public void writeToStream(DataOutputStream outputStream) throws IOException {
		// The additional command's bytes follow this command's bytes in the same stream, and
		// additionalCommandsIndicator flags them with 0x01.
		super.writeToStream(outputStream);
		if (additionalCommand != null) 
			additionalCommand.writeToStream(outputStream);
	}
	
	@Override
	public int cmdId() {
		return 10;
	}
	@Override
	protected byte[] getParamData() throws IOException { 
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// Writes the period start, the period end and the device date with StreamUtil.writeDate,
		// then one byte: 1 when the time is synchronized with the server and 0 otherwise.
		writeDateTime(tbdn.startOfValidPeriod(), bos);
		writeDateTime(tbdn.endOfValidPeriod(), bos);
		writeDateTime(loginHelper.getDate(), bos);
		
		bos.write(loginHelper.isTimeSynchronizedWithServer() ? 1 : 0);
		return bos.toByteArray();
	}
	@Override
	protected int additionalCommandsIndicator() {
		return additionalCommand == null ? 0 : 0x01;
	}	
	
	private void writeDateTime(Date date, OutputStream outputStream) throws IOException {
		StreamUtil.writeDate(date, outputStream);
	}
	
	public Command additionalCmd() {
		return additionalCommand;
	}
	
	public TBDN tbdn() {
		return tbdn;
	}

	public class LoginChallenge extends CommandResponse {
		public static final int CHALLENGE_FAILED = 0;
		private byte[] challengeCode;

		public LoginChallenge(DataInputStream inStream) throws IOException {
			super(inStream);
			if (dataLength() < 0)
				throw new IOException("Invalid challenge length: " + dataLength());
			// The whole reply data is taken as the challenge code.
			challengeCode = new byte[dataLength()];
			inStream.read(challengeCode);
		}
		
		public byte[] getChallengeCode() {
			return challengeCode;
		}
	}
	public class ChallengeReply extends BaseCommand {
		byte[] hashedCode;
		public ChallengeReply(byte[] hashedCode) {
			this.hashedCode = hashedCode;			
		}
		@Override
		public int cmdId() {
			return 11;
		}
		@Override
		protected byte[] getParamData() { 
			return hashedCode;		
		}
	}
	/**
	 * Supplies the device's date, the server-side hash used for the temporary period, and the
	 * time-sync flag sent in the request.
	 */
	public static interface LoginHelper {
		public Date getDate();
		public byte[] doServerAuthentication(Date lockDate, byte[] challengeCode, TBDN tbdnWithoutHash);
		public boolean isTimeSynchronizedWithServer(); 
	}
}
