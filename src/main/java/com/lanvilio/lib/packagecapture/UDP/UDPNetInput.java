/*
 * Reads datagrams that remote servers send back over the selector's DatagramChannels and wraps
 * each one in IP and UDP headers. The headers are built from the reference packet of the matching
 * UDPCtrlBlock. Each finished packet goes on the output queue, and a copy goes to the capture when
 * capturing is on. It shares the selector with UDPNetOutput, which registers channels with the
 * "ip:port:port" key as attachment, and it shares each block's lock with UDPNetOutput's writes.
 */
package com.lanvilio.lib.packagecapture.UDP;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Pcap.CapturePacket;
import com.lanvilio.lib.packagecapture.utils.ByteBufferPool;

import java.io.IOException;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Receive the response data from UDP server and send it to byte queue &
 * prepare to transmit back to operating system.
 */
public class UDPNetInput extends Thread {
    private static final String TAG = UDPNetInput.class.getSimpleName();
    private BlockingQueue<ByteBuffer> mOutputQueue;
    private Selector mChannelSelector;
    public volatile boolean mQuit = false;

    public UDPNetInput(BlockingQueue<ByteBuffer> outputQueue, Selector channelSelector) {
        mOutputQueue = outputQueue;
        mChannelSelector = channelSelector;
    }

    public void quit(){
        this.mQuit = true;
        this.interrupt();
        CaptureController.getCaptureController().getLogger().d(TAG, "UDPNetInput quit.");
    }

    @Override
    public void run() {
        CaptureController.getCaptureController().getLogger().d(TAG, "UDPNetInput start.");
        // quit sets mQuit and interrupts, which can end the 20 ms sleep early. The loop then
        // checks the flag and ends, since each exception is caught inside the loop.
        while (!mQuit) {
            try {
                // selectNow never blocks, so the 20 ms sleep keeps an idle selector from spinning
                // the thread.
                if (mChannelSelector.selectNow() == 0) {
                    Thread.sleep(20);
                    continue;
                }
                Set<SelectionKey> keys;
                // UDPNetOutput registers channels while holding the same selector lock.
                synchronized (mChannelSelector) {
                    keys = mChannelSelector.selectedKeys();
                }
                Iterator<SelectionKey> keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // No block means the pool has already removed this connection, for example
                    // after checkUDPCtrlBlock found it idle, so its channel is closed and the key
                    // is dropped.
                    UDPCtrlBlock udpCtrlBlock = UDPCtrlBlockPool.getUDPCtrlBlock((String) key.attachment());
                    if(udpCtrlBlock == null){
                        key.channel().close();
                        keyIterator.remove();
                        continue;
                    }

                    if (key.isConnectable()) {
                        buildConnection(udpCtrlBlock,key);
                    } else if (key.isAcceptable()) {

                    } else if (key.isReadable()) {
                        transData(udpCtrlBlock, key);
                    } else if (key.isWritable()) {
                    }
                    // The selector never clears selectedKeys itself, so without this remove the
                    // same key would be handled again on the next pass.
                    keyIterator.remove();
                }
            } catch (InterruptedException e) {
                CaptureController.getCaptureController().getLogger().d("UDPNetInput run()", "InterruptedException");
            } catch (CancelledKeyException e) {
                CaptureController.getCaptureController().getLogger().d("UDPNetInput run()", "Selection key is cancelled");
            }catch (IOException e) {
                CaptureController.getCaptureController().getLogger().d("UDPNetInput run()", "IOException");
            } catch (Exception e) {
                CaptureController.getCaptureController().getLogger().d("UDPNetInput run()", "Other Exception");
            }
        }
        CaptureController.getCaptureController().getLogger().d(TAG, "UDPNetInput quit");
    }

    /**
     * Fills one pooled buffer with a reply datagram and queues it. The buffer is released on every
     * early return, so the pool keeps its buffers on failure.
     */
    private void transData(UDPCtrlBlock udpCtrlBlock, SelectionKey key) {

        DatagramChannel inputChannel = null;
        try{
            inputChannel = (DatagramChannel) key.channel();
        }catch (CancelledKeyException e){
            CaptureController.getCaptureController().getLogger().d("UDPNetInput transData", "Selection key is cancelled");
            return;
        }catch (Exception e){
            CaptureController.getCaptureController().getLogger().d("UDPNetInput transData", "Other Exception");
            return;
        }

        ByteBuffer receiveBuffer = ByteBufferPool.acquire();
        // leave room for the IP (20) and UDP (8) headers
        receiveBuffer.position(28);
        int readBytes = 0;
        try {
            // A connected DatagramChannel read takes at most one datagram and returns 0 when none
            // is waiting. Setting hasTraffic keeps the block alive through the next idle check.
            readBytes = inputChannel.read(receiveBuffer);
            udpCtrlBlock.hasTraffic = true;
        }catch (PortUnreachableException e){
            try {
                inputChannel.close();
            } catch (IOException e1) {
                CaptureController.getCaptureController().getLogger().d("UDPNetInput transData", "IOException");
            }
            ByteBufferPool.release(receiveBuffer);
            return;
        }catch (IOException e) {
            ByteBufferPool.release(receiveBuffer);
            return;
        }catch (Exception e){
            CaptureController.getCaptureController().getLogger().d("UDPNetInput transData", "Other Exception");
            ByteBufferPool.release(receiveBuffer);
            return;
        }

        // The lock is the one UDPNetOutput.translateData takes, so header building and writes on
        // the same block do not interleave. Setting position to 28 + readBytes marks the end of
        // the packet, for example 100 bytes read gives 128, which the flipped capture copy uses as
        // its limit.
        synchronized (udpCtrlBlock) {
            udpCtrlBlock.referencePacket.updateUDPBuffer(receiveBuffer, readBytes);
            receiveBuffer.position(28 + readBytes);
        }

        if (CapturePacket.isCapturing) {
            ByteBuffer savePacketBuffer = CapturePacket.clone(receiveBuffer);
            savePacketBuffer.flip();
            CapturePacket.catchPacket(savePacketBuffer);
        }
        synchronized (mOutputQueue) {
            mOutputQueue.offer(receiveBuffer);
        }
    }

    /**
     * OP_CONNECT keys switch to OP_READ only once the channel reports connected; otherwise the key
     * is left as it is for a later pass.
     */
    private void buildConnection(UDPCtrlBlock udpCtrlBlock, SelectionKey key) {
        try{
            DatagramChannel inputChannel = (DatagramChannel) key.channel();
            if (!inputChannel.isConnected()) {
                CaptureController.getCaptureController().getLogger().d("buildConnection","Channel is not connected");
                return;
            }
            key.interestOps(SelectionKey.OP_READ);
        }catch (CancelledKeyException e){
            CaptureController.getCaptureController().getLogger().d("buildConnection", "Key is cancelled");
        }catch (Exception e){
            CaptureController.getCaptureController().getLogger().d("buildConnection", "Other Exception");
        }

    }

}
