package com.norbetro.ydbleapi.stack;

/**
 * L1层解析出的消息: ack 或 命令
 */
public class BleMessage {
    /**
     * 1 for an ack, 2 for a command (set by BleAck and BleCommand).
     */
    public int msgType;
    public int seqId;
    /**
     * 0 when the frame is good; StackL1.parseMsg sets 3 on a CRC error.
     */
    public int errorCode = 0;

    /**
     * The no-arg form leaves msgType 0, which is neither an ack nor a command.
     */
    public BleMessage() {
    }

    public BleMessage(int seqId) {
        this.seqId = seqId;
    }
}
