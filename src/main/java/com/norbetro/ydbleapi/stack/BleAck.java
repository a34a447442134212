package com.norbetro.ydbleapi.stack;

/**
 * L1层的ack消息
 */
public class BleAck extends BleMessage {

    public BleAck(int seqId) {
        // Only msgType differs from a plain BleMessage; seqId is stored unchanged.
        super(seqId);
        // msgType 1 marks this message as an ack.
        this.msgType = 1;
    }
}
