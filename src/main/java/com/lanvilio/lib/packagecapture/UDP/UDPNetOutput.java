/*
 * Forwards UDP payloads from local applications to remote servers and keeps one connected
 * DatagramChannel per "ip:sourcePort:destinationPort" key. A packet whose key has no UDPCtrlBlock
 * opens and protects a new channel. That channel is registered on the selector shared with
 * UDPNetInput and stored in UDPCtrlBlockPool before the payload is written. Static counters track
 * how many blocks exist, start the close timer when the first block is added and cancel it when
 * none remain.
 */
package com.lanvilio.lib.packagecapture.UDP;

import android.net.VpnService;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.lib.packagecapture.utils.ByteBufferPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.BlockingQueue;

/**
 * user datagram protocol
 * 1，send data to remote server
 * 2, plain data transaction on UDP protocol.
 * 3. UDP connection maintenance, a timer closes UDP connections that have no data transaction with remote server.
 */
public class UDPNetOutput extends Thread {
    private static final String TAG = UDPNetOutput.class.getSimpleName();
    /*
    * @mUDPInputQueue: This queue is used to receive the packet sent from application that running on local device
    */
    private BlockingQueue<IPPacket> mUDPInputQueue;

    /*
     * Vpnservice used to protect the sockets opened to the UDP server
     */
    private VpnService mVpnService;
    private Selector mChannelSelector;
    public volatile boolean mQuit = false;

    public UDPNetOutput(BlockingQueue<IPPacket> udpInputQueue, VpnService vpnService, Selector channelSelector){
        mUDPInputQueue = udpInputQueue;
        mVpnService = vpnService;
        mChannelSelector = channelSelector;
    }

    public void quit(){
        this.mQuit = true;
        this.interrupt();
        CaptureController.getCaptureController().getLogger().d(TAG, "UDPNetOutput quit.");
    }

    @Override
    public void run() {

        CaptureController.getCaptureController().getLogger().d(TAG, "UDPNetOutput start.");
        // Each packet's payload buffer goes back to the pool after translateData, whether or not
        // anything was sent.
        while (!mQuit) {
            IPPacket currentPacket = null;
            try {
                currentPacket = mUDPInputQueue.take();
            }catch (InterruptedException e){
                e.printStackTrace();
                continue;
            }catch (Exception e){
                e.printStackTrace();
                continue;
            }

            //the data to be sent
            ByteBuffer payloadBuffer = currentPacket.backingBuffer;

            InetAddress destinationAddress = currentPacket.ip4Header.destinationAddress;
            int sourcePort = currentPacket.udpHeader.sourcePort;
            int destinationPort = currentPacket.udpHeader.destinationPort;

            //key, ip:sourcePort:destinationPort
            String ipAndPort = destinationAddress.getHostAddress() + ":"
                    + sourcePort + ":" + destinationPort;

            UDPCtrlBlock udpCtrlBlock = UDPCtrlBlockPool.getUDPCtrlBlock(ipAndPort);

            //there is no connection to the destination
            if (udpCtrlBlock == null) {
                // If set-up fails, no block is stored, so the second lookup returns null and
                // translateData drops the packet.
                initUDPCtrlBlock(ipAndPort, currentPacket,
                        destinationAddress, destinationPort);
                //try to initialize the UDP connection.
                udpCtrlBlock = UDPCtrlBlockPool.getUDPCtrlBlock(ipAndPort);
            }
            translateData(ipAndPort, udpCtrlBlock, currentPacket, payloadBuffer);
            ByteBufferPool.release(payloadBuffer);
        }
        CaptureController.getCaptureController().getLogger().d(TAG, "UDPNetOutput quit");
    }

    /**
     * After the swap, the packet addresses replies from the remote server to the local
     * application, and UDPNetInput later builds its reply headers from the block's
     * referencePacket. The block enters the pool only once its channel and key are set, so lookups
     * never see a half-built block.
     */
    private void initUDPCtrlBlock(String ipAndPort, IPPacket currentPacket,
                                   InetAddress destinationAddress, int destinationPort) {

        // The scratch buffer goes straight back to the pool; only what updateUDPBuffer leaves in
        // currentPacket is kept.
        ByteBuffer buffer = ByteBufferPool.acquire();
        currentPacket.updateUDPBuffer(buffer,0);
        ByteBufferPool.release(buffer);

        currentPacket.swapSourceAndDestination();

        UDPCtrlBlock udpCtrlBlock = new UDPCtrlBlock(ipAndPort, currentPacket);
        DatagramChannel outputChannel = null;
        try {
            outputChannel = DatagramChannel.open();
            outputChannel.configureBlocking(false);
            // protect keeps this socket's traffic off the VPN interface, so forwarded datagrams do
            // not loop back into capture.
            mVpnService.protect(outputChannel.socket());
            outputChannel.connect(new InetSocketAddress(destinationAddress, destinationPort));
            // wakeup makes any blocked select return, so register does not wait on it. The
            // attachment ipAndPort is what UDPNetInput uses to find this block again.
            synchronized (mChannelSelector) {
                if (outputChannel.isConnected()) {
                    mChannelSelector.wakeup();
                    udpCtrlBlock.selectionKey =
                            outputChannel.register(mChannelSelector, SelectionKey.OP_READ, ipAndPort);
                } else {
                    mChannelSelector.wakeup();
                    udpCtrlBlock.selectionKey =
                            outputChannel.register(mChannelSelector, SelectionKey.OP_CONNECT, ipAndPort);
                }
            }

            udpCtrlBlock.datagramChannel = outputChannel;
            // A new block starts without traffic. Its first successful write in translateData sets
            // the flag, so it is not closed on the first idle check after it starts.
            udpCtrlBlock.hasTraffic = false;

            // This put raises the channel count, and it starts the close timer when this is the
            // first block.
            UDPCtrlBlockPool.putUDPCtrlBlock(ipAndPort, udpCtrlBlock);
        }catch (IOException e){
            e.printStackTrace();
            // Nothing stores a channel whose set-up failed, so it is closed here.
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the bytes between position and limit, so for example position 28 and limit 300
     * sends 272 bytes. Nothing is sent when the block is missing, the payload is empty, or the
     * channel is closed or not connected.
     */
    private void translateData(String ipAndPort, UDPCtrlBlock udpCtrlBlock, IPPacket currentPacket, ByteBuffer payloadBuffer) {
        if(udpCtrlBlock == null) {
            CaptureController.getCaptureController().getLogger().d(TAG, "UDPCtrlBlock is null when translateData!");
            return;
        }
        //how much to send
        int size = payloadBuffer.limit() - payloadBuffer.position();
        //not send a empty packet to the server.
        if (size == 0) {
            return;
        }
        // The block lock is the one UDPNetInput.transData holds while building replies from the
        // same block.
        synchronized (udpCtrlBlock) {
            DatagramChannel outputChannel = udpCtrlBlock.datagramChannel;
            if(outputChannel.isOpen() && outputChannel.isConnected()){
                try{
                    // A non-blocking write can return 0 when no buffer space is free, so the loop
                    // retries until the payload is gone.
                    while (payloadBuffer.hasRemaining()) {
                        outputChannel.write(payloadBuffer);
                    }
                    // Set only after the whole payload is written, so a failed write does not keep
                    // an idle block alive.
                    udpCtrlBlock.hasTraffic = true;
                } catch (IOException e){
                    e.printStackTrace();
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static CloseDatagramChannelTimer closeDatagramChannelTimer;
    public static int createdDatagramChannelCount = 0;
    /**
     * 30*1000 = 30000 is passed to the CloseDatagramChannelTimer constructor.
     */
    public static int intervals = 30*1000;

    /**
     * The timer is created only on the change from zero to one, so later blocks reuse the running
     * timer. Class-level synchronization keeps the count and the timer reference consistent
     * between callers.
     */
    synchronized public static void increaseDatagramChannelCount(){
        ++createdDatagramChannelCount;
        if(createdDatagramChannelCount == 1){
            closeDatagramChannelTimer = new CloseDatagramChannelTimer(intervals);
        }
    }

    /**
     * At zero blocks the timer is cancelled and cleared, so the next increase from zero creates a
     * fresh one.
     */
    synchronized public static void decreaseDatagramChannelCount(){
        --createdDatagramChannelCount;
        if(createdDatagramChannelCount == 0){
            if(closeDatagramChannelTimer!=null) {
                closeDatagramChannelTimer.cancel();
                closeDatagramChannelTimer = null;
            }
        }
    }

    /**
     * UDPCtrlBlockPool.closeAll calls this after emptying the map, so the count goes straight to
     * zero without one decrease per block.
     */
    synchronized public static void clearDatagramChannelCount() {
        createdDatagramChannelCount = 0;
        if(closeDatagramChannelTimer!=null){
            closeDatagramChannelTimer.cancel();
            closeDatagramChannelTimer = null;
        }
    }
}
