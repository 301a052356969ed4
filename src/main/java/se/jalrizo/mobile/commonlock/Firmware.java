package se.jalrizo.mobile.commonlock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A firmware image ready to be sent to a lock: its version, the lock-specific signature, the
 * server's checksum, and the image itself in chunks of at most maxChunkLength bytes.
 */
public class Firmware {
	private final FirmwareReader reader;
	private final FirmwareVersion version;
	private final byte[] signature;
	private final int checksum;
	private final int maxChunkLength;

	public Firmware(FirmwareReader reader, FirmwareVersion version, byte[] signature, int checksum, int maxChunkLength) {
		this.reader = reader;
		this.version = version;
		this.signature = signature;
		this.checksum = checksum;
		this.maxChunkLength = maxChunkLength;
	}

	public int size() {
		return reader.size();
	}

	/**
	 * A new ChunkEnumeration, reading the image from its start.
	 */
	public Enumeration chunks() throws IOException {
		return new ChunkEnumeration(reader.openStream());
	}

	/**
	 * The Upgrade request's parameters: u16 length n + n bytes version text, s32 image size,
	 * s32 checksum, u16 length m + m bytes signature.
	 */
	public void writeDescriptorToStream(DataOutputStream out) throws IOException {
		out.writeUTF(version.toString());
		out.writeInt(size());
		out.writeInt(checksum);
		out.writeShort(signature.length);
		out.write(signature);
	}

	/**
	 * Reads the image in order. Every chunk is full except the last one.
	 */
	public class ChunkEnumeration implements Enumeration {
		private final InputStream in;
		private int currentDataIndex;

		ChunkEnumeration(InputStream in) {
			this.in = in;
		}

		@Override
		public boolean hasMoreElements() {
			return currentDataIndex < size();
		}

		@Override
		public Object nextElement() {
			try {
				return nextChunk();
			} catch (IOException e) {
				throw new NoSuchElementException(e.getMessage());
			}
		}

		public byte[] nextChunk() throws IOException {
			byte[] chunk = new byte[Math.min(maxChunkLength, size() - currentDataIndex)];
			int read = 0;
			while (read < chunk.length) {
				int n = in.read(chunk, read, chunk.length - read);
				if (n < 0) {
					throw new IOException("Firmware image ends at " + (currentDataIndex + read));
				}
				read += n;
			}
			currentDataIndex += read;
			if (!hasMoreElements()) {
				in.close();
			}
			return chunk;
		}

		/**
		 * The number of image bytes handed out so far.
		 */
		public int getCurrentDataIndex() {
			return currentDataIndex;
		}

		public int getMaxChunkLength() {
			return maxChunkLength;
		}
	}
}
