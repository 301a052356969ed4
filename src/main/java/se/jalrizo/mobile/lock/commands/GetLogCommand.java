/*
 * Reads the lock's event log in two stages over one connection. The command itself (id 22) gets a
 * size reply that allocates logEntries. It then repeatedly runs the nested GetLogChunk (id 20),
 * whose reply parses 16-byte records into logEntries and adds to receivedLogCount. The inner
 * classes are non-static, so each response writes straight into the enclosing command's fields,
 * and logEntries() returns whatever array the last reply left.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;

public class GetLogCommand extends BaseCommand {

	/**
	 * Starts empty, so logEntries() returns an empty array rather than null before any response is
	 * read.
	 */
	private LogEntry[] logEntries = new LogEntry[0];
	private int receivedLogCount;
	
public LogEntry[] logEntries(){
	return logEntries;
}

	public GetLogCommand() {
		
		
	}


	@Override
	public int cmdId() {
		return 22;
	}
	
	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException { 
		LogSizeResponse logSizeResponse = new LogSizeResponse(connection.inputStream());
		logSizeResponse.throwLockExceptionIfStatusCodeWithError();
		
		
		
GetLogChunk getLogChunkCmd = new GetLogChunk();
receivedLogCount = 0;	
// Stops once the count reaches the array length, or when a chunk adds no entries, so an empty
// reply cannot loop forever.
while (receivedLogCount < logEntries.length) {			
			int countBefore = receivedLogCount;
			getLogChunkCmd.execute(tbdn, connection);
			if (receivedLogCount <= countBefore)
				break;
}
	}

	public class GetLogChunk extends BaseCommand{
		@Override
		public int cmdId() {
			return 20;
		}
		
		protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException { 
			LogChunkResponse logChunkResponse = new LogChunkResponse(connection.inputStream());
			logChunkResponse.throwLockExceptionIfStatusCodeWithError();
			
		};
		
		
		public class LogChunkResponse extends CommandResponse {
			public LogChunkResponse(DataInputStream inStream) throws IOException {
				super(inStream);
				// Each entry takes 16 bytes of the reply data; for example, 48 bytes give 3
				// entries.
				int logEntryCount = dataLength() / 16;
				if (logEntryCount < 0)
					throw new IOException("Invalid log chunk length: " + dataLength());
				// Replaces the array from the size reply with one sized to this chunk.
				logEntries = new LogEntry[logEntryCount];
				for (int i = 0; i < logEntries.length; i++) {
					logEntries[i] = readLogEntry(inStream);
				}
				receivedLogCount += logEntryCount;
			}
			private LogEntry readLogEntry(DataInputStream inStream) throws IOException {
				Date measurementTime = readDate(inStream);
				byte[] lockAddress = new byte[6];
				inStream.read(lockAddress);
				int eventId = inStream.read();
				int eventParam = inStream.read();
				// The last two bytes of each record are read and discarded.
				inStream.readShort();
				return new LogEntry(measurementTime, new String(lockAddress), eventId, eventParam);
			}		
		}
	}
	
	
	public class LogSizeResponse extends CommandResponse {
		public LogSizeResponse(DataInputStream inStream) throws IOException {
			super(inStream);
			// The entry count is an unsigned 16-bit value from 0 to 65535. A count of zero means
			// the chunk loop never runs.
			int size = inStream.readUnsignedShort();
			logEntries = new LogEntry[size];
		}
		
	}
}
