/*
 * Opens classic Bluetooth lock links through one lazily created shared instance. open picks the
 * timeouts, and BluetoothLockConnection connects an RFCOMM socket while a timer guards the
 * connect. Incoming bytes then pass from the socket through TimedInputStream and FrameInputStream
 * to a DataInputStream. Requests go straight to the socket's output stream as whole frames, and
 * reopening closes the socket and connects again, building new streams.
 */
package se.jalrizo.mobile.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockConnector;
import se.jalrizo.mobile.commonlock.TimedOutException;
import se.jalrizo.mobile.lock.commands.BaseCommand;

/**
 * Connects to classic Bluetooth locks: an RFCOMM socket to the Serial Port Profile service of the
 * lock's address, carrying the frames described in BaseCommand.
 */
public class SttLockConnector implements LockConnector {
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Timeouts in milliseconds: 30 s to connect, 20 s per byte read, 60 s per byte for
	 * long-running sessions.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 20000;
	private static final int LONG_RUNNING_READ_TIMEOUT = 60000;

	private static SttLockConnector instance;

	public static synchronized SttLockConnector getInstance() {
		if (instance == null) {
			instance = new SttLockConnector();
		}
		return instance;
	}

	@Override
	public LockConnection open(String address, boolean longRunning) throws IOException {
		// longRunning changes only the read timeout, 60 s instead of 20 s; the connect timeout on
		// this path is always 30 s.
		return open(address, CONNECT_TIMEOUT, longRunning ? LONG_RUNNING_READ_TIMEOUT : READ_TIMEOUT, longRunning);
	}

	@Override
	public LockConnection open(String address, int connectTimeoutMs, int readTimeoutMs, boolean longRunning) throws IOException {
		BluetoothLockConnection connection = new BluetoothLockConnection(address, connectTimeoutMs, readTimeoutMs);
		connection.connect();
		return connection;
	}

	private static class BluetoothLockConnection implements LockConnection {
		private final String address;
		private final int connectTimeoutMs;
		private final int readTimeoutMs;
		private BluetoothSocket socket;
		private DataInputStream inputStream;
		private OutputStream outputStream;

		BluetoothLockConnection(String address, int connectTimeoutMs, int readTimeoutMs) {
			this.address = address;
			this.connectTimeoutMs = connectTimeoutMs;
			this.readTimeoutMs = readTimeoutMs;
		}

		/**
		 * A connect that has not succeeded within the connect timeout is ended by closing the
		 * socket.
		 */
		void connect() throws IOException {
			final BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			// A daemon timer, so a pending guard never keeps the process alive; closing the socket
			// from the timer thread makes the blocked connect throw an IOException.
			Timer guard = new Timer(true);
			guard.schedule(new TimerTask() {
				@Override
				public void run() {
					closeQuietly(s);
				}
			}, connectTimeoutMs);
			try {
				s.connect();
			} catch (IOException e) {
				closeQuietly(s);
				throw e;
			} finally {
				// Cancelled in every case, so after a successful connect the timer cannot close
				// the live socket later.
				guard.cancel();
			}
			socket = s;
			outputStream = s.getOutputStream();
			// TimedInputStream limits the wait for each raw byte, and FrameInputStream then
			// removes framing, escaping and checksum.
			inputStream = new DataInputStream(new BaseCommand.FrameInputStream(new TimedInputStream(s.getInputStream(), readTimeoutMs)));
		}

		@Override
		public DataInputStream inputStream() {
			return inputStream;
		}

		@Override
		public void writeRequest(BaseCommand command) throws IOException {
			command.writeFrame(outputStream);
		}

		@Override
		public void close() {
			// socket is set to null after closing, so a second close does nothing.
			if (socket != null) {
				closeQuietly(socket);
				socket = null;
			}
		}

		@Override
		public void reopenUpgrade() throws IOException {
			// connect replaces inputStream, so callers must call inputStream() again after
			// reopening.
			close();
			connect();
		}

		@Override
		public void reopenUpgradeAfterFail() throws IOException {
			// Does the same as a plain reopen: close, then connect with the stored timeouts.
			reopenUpgrade();
		}

		private static void closeQuietly(BluetoothSocket s) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Throws TimedOutException when no byte arrives within the read timeout.
	 */
	private static class TimedInputStream extends InputStream {
		private final InputStream in;
		private final int timeoutMs;

		TimedInputStream(InputStream in, int timeoutMs) {
			this.in = in;
			this.timeoutMs = timeoutMs;
		}

		@Override
		public int read() throws IOException {
			// The deadline restarts with each byte, so a whole frame may take longer than
			// timeoutMs as long as bytes keep arriving.
			long deadline = System.currentTimeMillis() + timeoutMs;
			// Polls available() every 10 ms, about 2000 checks for a 20 s timeout, rather than
			// blocking in read.
			while (in.available() == 0) {
				if (System.currentTimeMillis() >= deadline) {
					throw new TimedOutException();
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Turns an interrupt into an IOException, so callers handle it like any other
					// link failure.
					throw new InterruptedIOException();
				}
			}
			return in.read();
		}
	}
}
