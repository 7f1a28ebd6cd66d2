/*
 * Per-flow UDP state: the flow key, the reference packet used for reply headers, the channel with
 * its selector key, and a traffic flag.
 */
package com.lanvilio.lib.packagecapture.UDP;

import com.lanvilio.lib.packagecapture.Net.IPPacket;

import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

/**
 * UDP控制块，一个流（ip:sourcePort:destinationPort）一个
 */
public class UDPCtrlBlock {
    public String ipAndPort;
    /** 从远端到本地应用方向的包，用来给回复填头 */
    public IPPacket referencePacket;
    public SelectionKey selectionKey;
    /**
     * The channel that carries this flow's datagrams, registered through selectionKey.
     */
    public DatagramChannel datagramChannel;
    /** 上次清理之后有没有收发过数据 */
    public volatile boolean hasTraffic = false;

    public UDPCtrlBlock(String ipAndPort, IPPacket referencePacket) {
        this.ipAndPort = ipAndPort;
        this.referencePacket = referencePacket;
    }
}
