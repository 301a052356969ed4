/*
 * Runs a firmware upgrade on a lock as one long-running command. The first request sends the
 * firmware descriptor, and handleResponse then streams the firmware in fixed-size chunks and,
 * unless cancelled, finalizes. It then closes the connection and polls every two seconds, for up
 * to three minutes, to reopen it. After a reopen it optionally logs in again and waits for the
 * lock to finish. Cancellation is checked between chunks and between reopen attempts, and progress
 * is reported to an optional observer in thousandths.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.commonlock.TimedOutException;
import se.jalrizo.mobile.lock.ProgressObserver;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.dravavia.tesmobile.log.EventLog;

public class UpgradeFirmwareCommand extends LongRunningCommand
{
    public class GetFirmwareVersion extends BaseCommand {

        @Override
        public int cmdId() {
            return 0x003C;
        }

    }

    public class WriteFirmware extends BaseCommand {

        /**
         * Chunk cursor; execute assigns it and writeParamData advances it, so it must be assigned
         * before any request for this command is written.
         */
        Firmware.ChunkEnumeration chunksEnum;

        @Override
        public int cmdId() {
            return 0x003E;
        }

        @Override
        public void execute(TBDN tbdn, LockConnection connection) throws IOException {
            chunksEnum = (Firmware.ChunkEnumeration) firmware.chunks();
            // Each pass writes one request, reads its response and throws on an error status;
            // cancellation takes effect only between chunks.
            while (chunksEnum.hasMoreElements() && !isCancelled) {
                connection.writeRequest(this);
                CommandResponse response = new CommandResponse(connection.inputStream());
                response.throwLockExceptionIfStatusCodeWithError();

                // Progress in thousandths, multiplying before dividing to keep integer precision:
                // with a 50000-byte firmware and a data index of 12500, 1000*12500/50000 gives
                // 250.
                notifyProgressObserver(1000 * chunksEnum.getCurrentDataIndex() / firmware.size());
            }
        }

        @Override
        public void writeParamData(DataOutputStream dos) throws IOException {
            // The index is read before nextChunk advances the cursor, so the offset sent is where
            // this chunk starts.
            int currentDataIndex = chunksEnum.getCurrentDataIndex();
            byte[] chunk = chunksEnum.nextChunk();
            int chunkLength = chunk.length;
            // The length field is always the maximum chunk length plus 6 (4 bytes of index and 2
            // of length), because the data below is padded to the maximum, so every request has
            // the same size; a 100-byte last chunk with a 256-byte maximum gets 156 padding bytes.
            dos.writeInt(chunksEnum.getMaxChunkLength()+6);

            dos.writeInt(currentDataIndex);
            dos.writeShort(chunkLength);

            dos.write(chunk, 0, chunkLength);

            if (chunkLength < chunksEnum.getMaxChunkLength()) {
                byte [] padding = new byte[chunksEnum.getMaxChunkLength() - chunkLength];

                for (int i = 0; i < padding.length; i++) {
                    padding[i]=(byte)(0xff);
                }

                // Pad the rest of the chunk with (byte)(0xFF) if chunk length < maxChunkLength
                dos.write(padding);
            }
        }
    }

    public class FinalizeFirmwareUpgrade extends BaseCommand {

        @Override
        public int cmdId() {
            return 0x003F;
        }
    }

    private Firmware firmware = null;
    private ProgressObserver observer;
    private LoginCommand loginCmd;

    public UpgradeFirmwareCommand(Firmware fw, LoginCommand loginCmd) {
        // A null loginCmd skips logging in again after the connection is reopened.
        super(0x0001d4c0);
        this.firmware = fw;
        this.loginCmd = loginCmd;
    }

    @Override
    protected byte[] getParamData() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // The descriptor written here is the parameter data of the initial upgrade request.
        firmware.writeDescriptorToStream(dos);

        return bos.toByteArray();
    }

    @Override
    public void handleResponse(TBDN newTbn, LockConnection connection) throws IOException {
        // This is the reply to the descriptor request; an error status stops the upgrade before
        // any chunk is sent.
        CommandResponse response = new CommandResponse(connection.inputStream());

        response.throwLockExceptionIfStatusCodeWithError();

        WriteFirmware writeCmd = new WriteFirmware();
        writeCmd.execute(newTbn, connection);

        // Finalize is skipped after a cancel, but the connection is still closed below.
        if (!isCancelled) {
            FinalizeFirmwareUpgrade finalizeCmd = new FinalizeFirmwareUpgrade();
            finalizeCmd.execute(newTbn, connection);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connection.close();

        // The deadline is 3*60*1000 = 180000 ms from now; passing it throws TimedOutException.
        long timeWhenToCancelReopen = System.currentTimeMillis()+(3*60*1000);
        // The 2 s sleep comes before each attempt, so the first reopen happens 2 s after closing;
        // an IOException from reopenUpgrade only leads to another round.
        while (!isCancelled) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (System.currentTimeMillis() > timeWhenToCancelReopen) {
                throw new TimedOutException();
            }

            boolean reopenFailed  = false;
            try {
                connection.reopenUpgrade();
            } catch (IOException e) {
                EventLog.add("Retrying in two seconds...");
                reopenFailed = true;
            }

            if (reopenFailed) {
                continue;
            }

            if (loginCmd != null) {
                try {
                    // If login fails, the connection is reopened once more and the login retried;
                    // a second failure propagates out of this method.
                    loginCmd.execute(newTbn, connection);
                } catch (Exception e) {
                    EventLog.add("Got excepetion :" + e.getMessage());
                    connection.reopenUpgradeAfterFail();
                    loginCmd.execute(newTbn, connection);
                }
            }

            // The first successful reopen ends the loop by returning; only a cancel leaves it and
            // reaches the exception below.
            waitForOperationFinish(newTbn, connection);
            return;
        }

        throw new LockException("Upgrade cancelled.");
    }

    public void setProgressObserver(ProgressObserver observer2) {
        this.observer = observer2;
    }

    /**
     * No-op when no observer has been set.
     */
    private void notifyProgressObserver(int progress)
    {
        if (observer != null) {
            observer.onProgressChanged(progress);
        }
    }

    @Override
    public int cmdId() {
        return 0x003D;
    }
}
