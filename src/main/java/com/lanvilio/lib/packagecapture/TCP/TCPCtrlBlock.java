package com.lanvilio.lib.packagecapture.TCP;

import com.lanvilio.lib.packagecapture.Net.IPPacket;

import java.nio.channels.SelectionKey;

/**
 * TCP控制块，一条连接（ip:sourcePort:destinationPort）一个。
 * tcpStatus: 0 closed, 1 SYN received, 2 established, 4 last ACK, 6 FIN wait 1, 7 FIN wait 2,
 * 8 closing
 */
public class TCPCtrlBlock {
    public String ipAndPort;
    public volatile int tcpStatus = 0;
    public long mySequenceNum;
    public long theirSequenceNum;
    public long myAcknowledgementNum;
    public long theirAcknowledgementNum;
    public boolean isPassiveDisConnect = false;
    /** 从远端到本地应用方向的包，用来给回给应用的包填头 */
    public IPPacket referencePacket;
    public SelectionKey selectionKey;

    public TCPCtrlBlock(String ipAndPort, long mySequenceNum, long theirSequenceNum,
                        long myAcknowledgementNum, long theirAcknowledgementNum,
                        IPPacket referencePacket) {
        this.ipAndPort = ipAndPort;
        this.mySequenceNum = mySequenceNum;
        this.theirSequenceNum = theirSequenceNum;
        this.myAcknowledgementNum = myAcknowledgementNum;
        this.theirAcknowledgementNum = theirAcknowledgementNum;
        this.referencePacket = referencePacket;
    }
}
