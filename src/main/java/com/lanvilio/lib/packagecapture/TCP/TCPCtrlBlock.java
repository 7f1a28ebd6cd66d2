/*
 * Per-connection TCP state: the current status, the sequence and acknowledgement numbers carried
 * between packets, the reference packet used for header fields, and the connection's selector key.
 */
package com.lanvilio.lib.packagecapture.TCP;

import com.lanvilio.lib.packagecapture.Net.IPPacket;

import java.nio.channels.SelectionKey;

/**
 * TCP控制块，一条连接（ip:sourcePort:destinationPort）一个。
 * tcpStatus: 0 closed, 1 SYN received, 2 established, 4 last ACK, 6 FIN wait 1, 7 FIN wait 2,
 * 8 closing
 * 构造参数里的连接标识和对方的序号、确认号没有人读，不保存。
 */
public class TCPCtrlBlock {
    /**
     * Volatile, so a status written on one thread is seen by another without locking.
     */
    public volatile int tcpStatus = 0;
    /**
     * Stored as long so the full unsigned 32-bit range read by TCPHeader fits.
     */
    public long mySequenceNum;
    public long myAcknowledgementNum;
    public boolean isPassiveDisConnect = false;
    /** 从远端到本地应用方向的包，用来给回给应用的包填头 */
    public IPPacket referencePacket;
    /**
     * Links this connection to its registration with a Selector.
     */
    public SelectionKey selectionKey;

    public TCPCtrlBlock(String ipAndPort, long mySequenceNum, long theirSequenceNum,
                        long myAcknowledgementNum, long theirAcknowledgementNum,
                        IPPacket referencePacket) {
        this.mySequenceNum = mySequenceNum;
        this.myAcknowledgementNum = myAcknowledgementNum;
        this.referencePacket = referencePacket;
    }
}
