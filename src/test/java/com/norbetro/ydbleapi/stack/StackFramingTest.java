/*
 * Checks StackL1's frame building and parsing, and BleStack.parse on top of it. A request frame's
 * header is read at fixed offsets with BytesUtilsBE: 0xAB, 0, payload length, CRC and sequence id.
 * parseMsg must return a BleCommand or BleAck with the right type, sequence id and data.
 * Corruption is made by flipping the low bit of the last payload byte, which leaves the header
 * intact.
 */
package com.norbetro.ydbleapi.stack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The L1 framing the lock protocol rests on: header layout, CRC-16/CCITT-FALSE over the payload,
 * a corrupted frame flagged with errorCode 3 (BleStack gives null for it), and the ack frame.
 */
@RunWith(RobolectricTestRunner.class)
public class StackFramingTest {

    /**
     * Nine ASCII bytes, the standard input for CRC check values.
     */
    private static final byte[] PAYLOAD = "123456789".getBytes();

    @Test
    public void requestFrameParsesBackWithItsPayloadAndSeqId() {
        byte[] frame = StackL1.constructRequest(PAYLOAD);

        // Masked with 0xff to compare the byte as unsigned.
        assertEquals(0xAB, frame[0] & 0xff);
        assertEquals(0, frame[1]);
        // Bytes 2 and 3 hold 9, the payload length.
        assertEquals(PAYLOAD.length, BytesUtilsBE.getShort(frame[2], frame[3]));
        // CRC-16/CCITT-FALSE check value of "123456789"
        assertEquals(0x29B1, BytesUtilsBE.getShort(frame[4], frame[5]));

        BleMessage msg = StackL1.parseMsg(frame);
        assertTrue(msg instanceof BleCommand);
        // Type 2 is a command frame; the ack test below expects type 1.
        assertEquals(2, msg.msgType);
        assertEquals(0, msg.errorCode);
        // The parsed seqId must equal the value in header bytes 6 and 7.
        assertEquals(BytesUtilsBE.getShort(frame[6], frame[7]), msg.seqId);
        assertArrayEquals(PAYLOAD, ((BleCommand) msg).data);
    }

    @Test
    public void corruptedPayloadIsFlaggedWithCrcError() {
        byte[] frame = StackL1.constructRequest(PAYLOAD);
        frame[frame.length - 1] ^= 0x01;

        BleCommand cmd = (BleCommand) StackL1.parseMsg(frame);
        assertEquals(3, cmd.errorCode);
        // On a CRC error the data is left null.
        assertNull(cmd.data);
    }

    @Test
    public void corruptedFrameAloneGivesNullAndTheNextFrameStillParses() throws Exception {
        Field buffer = BleStack.class.getDeclaredField("mBuffer");
        buffer.setAccessible(true);
        // Clears BleStack's static buffer so leftovers from earlier parses cannot affect this one.
        buffer.set(null, null);
        // The first byte 0x91 is read back below as cmdid 145.
        byte[] utcTimeReply = {(byte) 0x91, 0, 1, 0, 1, 0};
        byte[] frame = StackL1.constructRequest(utcTimeReply);
        frame[frame.length - 1] ^= 0x01;
        // The bad frame yields null rather than an exception.
        assertNull(BleStack.parse(frame));

        // The same payload, intact, parses after the bad frame, so the buffer was not left holding
        // it.
        BleCommand cmd = (BleCommand) BleStack.parse(StackL1.constructRequest(utcTimeReply));
        assertEquals(145, cmd.cmdid);
    }

    @Test
    public void ackFrameParsesAsAckWithItsSeqId() {
        BleMessage msg = StackL1.parseMsg(StackL1.constructAck(0x1234, true));

        assertTrue(msg instanceof BleAck);
        assertEquals(1, msg.msgType);
        // 0x1234 round-trips through constructAck and parseMsg.
        assertEquals(0x1234, msg.seqId);
    }
}
