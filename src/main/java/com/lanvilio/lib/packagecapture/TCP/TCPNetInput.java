/*
 * Runs a polling loop on its own thread that services the NIO socket channels to remote TCP
 * servers and turns their events into IP/TCP packets for the client. For each ready key it finds
 * the TCPCtrlBlock through the connection key attached to it. A connectable key finishes the
 * connect and switches to read interest. A readable key is read into a pooled buffer, which gets a
 * TCP header built from the block's reference packet and sequence numbers, is copied to
 * CapturePacket when capturing, and is offered to the output queue. A key whose block has left
 * TCPCtrlBlockPool has its channel closed. quit ends the loop.
 */
package com.lanvilio.lib.packagecapture.TCP;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.lib.packagecapture.Pcap.CapturePacket;
import com.lanvilio.lib.packagecapture.utils.ByteBufferPool;

import java.io.IOException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * TCP网关输入
 */
public class TCPNetInput extends Thread {
    private static final String TAG = TCPNetInput.class.getSimpleName();
    /**
     * Volatile so the loop in run sees a quit requested from another thread.
     */
    public volatile boolean mQuit = false;

    private Selector mChannelSelector;
    /**
     * Every finished packet goes in through offer, which does not block; if a bounded queue is
     * full, the packet is not queued.
     */
    private BlockingQueue<ByteBuffer> mOutputQueue;

    public TCPNetInput(BlockingQueue<ByteBuffer> outputQueue, Selector channelSelector) {
        mOutputQueue = outputQueue;
        mChannelSelector = channelSelector;
    }

    /**
     * 中止线程
     */
    public void quit() {
        mQuit = true;
        // Interrupting wakes a sleeping loop; the InterruptedException is caught, and the loop
        // then sees mQuit and exits.
        interrupt();
        CaptureController.getCaptureController().getLogger().d(TAG,"TCPNetInput quit.");
    }

    @Override
    public void run() {
        CaptureController.getCaptureController().getLogger().d(TAG,"TCPNetInput start.");
        while (!mQuit) {
            try {
                /** 是否有就绪channel,不阻塞 */
                int readyChannels = mChannelSelector.selectNow();
                // selectNow never blocks, so with nothing ready the thread sleeps 20 ms before it
                // polls again instead of spinning.
                if (readyChannels == 0) {
                    sleep(20);
                    continue;
                }

                Set<SelectionKey> keys;
                synchronized (mChannelSelector) {
                    keys = mChannelSelector.selectedKeys();
                }

                Iterator<SelectionKey> keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    String connKey = (String) key.attachment();
                    // Because closeTCPCtrlBlock only drops the map entry, a missing block is the
                    // signal to close the channel here.
                    TCPCtrlBlock tcpCtrlBlock = TCPCtrlBlockPool.getTCPCtrlBlock(connKey);
                    if (tcpCtrlBlock == null) {
                        /** 此时，channelBlock已经关闭 */
                        key.channel().close();
                        keyIterator.remove();
                        continue;
                    }

                    if (key.isReadable()) {
                        /**
                         * 通道可读，此时将通道的数据读到ByteBuffer，
                         * 并放入outputQueue
                         */
                        translateData(tcpCtrlBlock, key, connKey);
                    } else if (key.isConnectable()) {
                        /** 与远程地址建立连接 */
                        buildConnection(tcpCtrlBlock, key);
                    } else if (key.isAcceptable()) {

                    } else if (key.isWritable()) {

                    }

                    // The selector never removes keys from its selected set itself, so without
                    // this the key would stay in the set and be handled again on the next pass.
                    keyIterator.remove();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch(CancelledKeyException e){
                CaptureController.getCaptureController().getLogger().e(TAG,"CancelledKeyException:对cancelledKey进行操作导致异常，下次调用select()函数后会移除cancelledKey");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CaptureController.getCaptureController().getLogger().d(TAG, "TCPNetInput quit");
    }

    /**
     * 从远程TCP服务器读取数据，并将数据进行TCP报文封装处理
     */
    private void translateData(TCPCtrlBlock tcpCtrlBlock, SelectionKey key, String connKey) {
        SocketChannel channel = (SocketChannel) key.channel();
        ByteBuffer recvBuffer = ByteBufferPool.acquire();
        // 预留40字节的头部空间
        recvBuffer.position(40);

        // The channel is read only when tcpStatus is 2; in any other status nothing is read or
        // queued.
        IPPacket referencePacket = tcpCtrlBlock.referencePacket;

        /** 连接建立 */
        if (tcpCtrlBlock.tcpStatus == 2) {
            int readSize;
            try {
                // A SocketException is answered with an RST to the client and tears the connection
                // down. NotYetConnectedException only closes the channel, and other failures just
                // return with the block still in the pool.
                readSize = channel.read(recvBuffer);
            } catch (SocketException e) {
                // RST
                referencePacket.updateTCPBuffer(
                        recvBuffer,
                        (byte) 4,
                        tcpCtrlBlock.mySequenceNum,
                        tcpCtrlBlock.myAcknowledgementNum,
                        0
                );

                // Flag 4 is RST, sent with the sequence number the client expects next and the
                // current acknowledgement number. The pool entry is cleared before the segment is
                // queued.
                tcpCtrlBlock.tcpStatus = 0;
                TCPCtrlBlockPool.closeTCPCtrlBlock(connKey);
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
                if (CapturePacket.isCapturing) {
                    // The copy is flipped so the capture gets bytes 0 up to the current position,
                    // while recvBuffer keeps its own position for the queue consumer.
                    ByteBuffer savePacketBuffer = CapturePacket.clone(recvBuffer);
                    savePacketBuffer.flip();
                    CapturePacket.catchPacket(savePacketBuffer);
                }
                mOutputQueue.offer(recvBuffer);
                return;
            } catch (NotYetConnectedException e) {
                try {
                    channel.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            /** 更新TCB的信息 */
            synchronized (tcpCtrlBlock) {
                // Under the block's lock, the header write and the sequence update happen together
                // for any other code that locks the same block.
                if (readSize == -1) {
                    /** 服务端关闭连接 */
                    tcpCtrlBlock.tcpStatus = 6;
                    // read returned -1; flag 17 below is 0x11, FIN 0x01 plus ACK 0x10.
                    tcpCtrlBlock.isPassiveDisConnect = false;

                    // FIN | ACK
                    referencePacket.updateTCPBuffer(
                            recvBuffer,
                            (byte) 17,
                            tcpCtrlBlock.mySequenceNum,
                            tcpCtrlBlock.myAcknowledgementNum,
                            0
                    );

                    tcpCtrlBlock.mySequenceNum++; // FIN packet消耗了1个序号
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                    if (CapturePacket.isCapturing) {
                        ByteBuffer savePacketBuffer = CapturePacket.clone(recvBuffer);
                        savePacketBuffer.flip();
                        CapturePacket.catchPacket(savePacketBuffer);
                    }
                    mOutputQueue.offer(recvBuffer);
                    return;
                }

                /** 在服务端发送的数据包中加入客户端的TCP头信息（PSH | ACK） */
                referencePacket.updateTCPBuffer(
                        recvBuffer,
                        (byte) 24,
                        tcpCtrlBlock.mySequenceNum,
                        tcpCtrlBlock.myAcknowledgementNum,
                        readSize
                );

                // Flag 24 above is 0x18, PSH 0x08 plus ACK 0x10. With mySequenceNum at 1000 and
                // 500 bytes read, this segment carries 1000 and the next carries 1500; a read of 0
                // queues an empty PSH|ACK.
                tcpCtrlBlock.mySequenceNum += readSize; // Next sequence number
                // Marks the packet's end explicitly so a flip covers the 40 header bytes plus the
                // payload: 540 bytes for a 500-byte read.
                recvBuffer.position(40 + readSize);
            }

            if (CapturePacket.isCapturing) {
                ByteBuffer savePacketBuffer = CapturePacket.clone(recvBuffer);
                savePacketBuffer.flip();
                CapturePacket.catchPacket(savePacketBuffer);
            }
            mOutputQueue.offer(recvBuffer);
        }
    }

    /**
     * 与远程地址建立连接
     *
     * @param key            当前与远程建立TCP连接的SelectionKey
     */
    private void buildConnection(TCPCtrlBlock tcpCtrlBlock, SelectionKey key) {
        try {
            SocketChannel channel = (SocketChannel) key.channel();
            /**
             * finishConnect():判断是否连接好，连接好了返回true
             */
            if (!channel.finishConnect()) {
                return;
            }
        } catch (IOException e) {
            // The remote refused or timed out: RST to the client, which already has our SYN/ACK,
            // and the flow is dropped (the failed finishConnect has closed the channel).
            e.printStackTrace();
            ByteBuffer rstBuffer = ByteBufferPool.acquire();
            tcpCtrlBlock.referencePacket.updateTCPBuffer(rstBuffer, (byte) 4,
                    tcpCtrlBlock.mySequenceNum, tcpCtrlBlock.myAcknowledgementNum, 0);
            TCPCtrlBlockPool.closeTCPCtrlBlock((String) key.attachment());
            if (CapturePacket.isCapturing) {
                ByteBuffer savePacketBuffer = CapturePacket.clone(rstBuffer);
                savePacketBuffer.flip();
                CapturePacket.catchPacket(savePacketBuffer);
            }
            mOutputQueue.offer(rstBuffer);
            return;
        } catch (Exception e) {
            // Any other exception is only logged, and execution still goes on to switch the key to
            // read interest.
            e.printStackTrace();
        }

        try{
            // Replacing the interest set drops OP_CONNECT, so later selections report the key only
            // when it is readable.
            key.interestOps(SelectionKey.OP_READ);

        } catch(CancelledKeyException e){
            CaptureController.getCaptureController().getLogger().e(TAG,"CancelledKeyException:对cancelledKey进行操作导致异常，下次调用select()函数后会移除cancelledKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
