package com.lanvilio.lib.packagecapture.TCP;

import android.net.VpnService;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Main.MainVpnService;
import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.lib.packagecapture.Pcap.CapturePacket;
import com.lanvilio.lib.packagecapture.utils.ByteBufferPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

/**
 * Transmission Control Protocol
 * 1,establish TCP connection with remote server
 * 2,send TCP data to remote server
 * 3,answer the local client with SYN/ACK, ACK, FIN and RST packets
 * 4,stop TCP connection with remote server
 */
public class TCPNetOutput extends Thread {
    private static final String TAG = TCPNetOutput.class.getSimpleName();
    /*
    * This queue is used to store the control packets built in this class and sent back to the local client.
    */
    private BlockingQueue<ByteBuffer> mTCPCtrlQueue;
    /*
    * This queue is used to store the buffer sent from TCP application（is different from the mTCPCtrlQueue),
    * in this class, it will send to the TCP server
    */
    private BlockingQueue<IPPacket> mInputQueue;
    /*
    * Vpnservice used to protect the sockets opened to the TCP server
    */
    private VpnService mVpnService;

    /**
     * Registration on this selector happens from this thread, so each register below is preceded
     * by wakeup().
     */
    private Selector mChannelSelector;
    /**
     * Volatile so the flag set by quit() on another thread is seen by the loop.
     */
    public volatile boolean mQuit = false;

    public TCPNetOutput(BlockingQueue<IPPacket> inputQueue, BlockingQueue<ByteBuffer> ctrlQueue,

                        VpnService vpnService, Selector channelSelector) {
        mTCPCtrlQueue = ctrlQueue;
        mInputQueue = inputQueue;

        mVpnService = vpnService;
        mChannelSelector = channelSelector;
    }

    /**
     * The interrupt matters: without it a thread blocked in take() would stay blocked until the
     * next packet arrived.
     */
    public void quit(){
        this.mQuit = true;
        this.interrupt();
        CaptureController.getCaptureController().getLogger().d(TAG, "TCPNetOutput quit.");
    }

    @Override
    public void run() {
        // The try wraps the whole loop, so any exception, including the interrupt from quit(),
        // ends this thread.
        try {
            CaptureController.getCaptureController().getLogger().d(TAG, "TCPNetOutput start.");
            while (!mQuit) {
                IPPacket currentPacket = mInputQueue.take();

                ByteBuffer payloadBuffer = currentPacket.backingBuffer;
                // Bytes between position and limit are treated as TCP payload; position 40 and
                // limit 140 give 100 bytes, and equal values mean a pure control segment.
                int dataLength= payloadBuffer.limit() - payloadBuffer.position();
                ByteBuffer responseBuffer = ByteBufferPool.acquire();
                InetAddress destinationAddress =  currentPacket.ip4Header.destinationAddress;
                int sourcePort = currentPacket.tcpHeader.sourcePort;
                int destinationPort = currentPacket.tcpHeader.destinationPort;
                //ip:port:port
                String ipAndPort = destinationAddress.getHostAddress() + ":"
                        + sourcePort+ ":" + destinationPort;
                TCPCtrlBlock tcpCtrlBlock = TCPCtrlBlockPool.getTCPCtrlBlock(ipAndPort);
                // SYN is handled before the lookup result is used, so a repeated SYN replaces any
                // block already stored under this key.
                if (currentPacket.tcpHeader.isSYN()) {   //the TCP client send a SYN package to TCP server of remote server
                    initTCPCtrlBlock(ipAndPort, currentPacket, destinationAddress, destinationPort, responseBuffer);
                }else {
                    if(tcpCtrlBlock == null) {
                        // Any non-SYN segment for an unknown flow is answered with RST so the
                        // client abandons it.
                        sendRST(currentPacket, ipAndPort, dataLength, responseBuffer);
                    }else if (currentPacket.tcpHeader.isRST()) {
                        // A client RST closes the remote channel and drops the block, with no
                        // reply.
                        if (tcpCtrlBlock.selectionKey.channel() != null) {
                            tcpCtrlBlock.selectionKey.channel().close();
                            TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
                        }
                    } else if (currentPacket.tcpHeader.isFIN()) {   //finish one handshake
                        finishConnect(tcpCtrlBlock, ipAndPort, currentPacket, responseBuffer);
                    } else if (currentPacket.tcpHeader.isACK()) {
                        if (payloadBuffer.limit() == payloadBuffer.position()) {
                            // Status 2 is established, where a pure ACK needs no action.
                            if (tcpCtrlBlock.tcpStatus == 2) {   //established
                                continue;
                            }
                            //pure ACK: advance the connection state
                            transferStatus(ipAndPort, tcpCtrlBlock, currentPacket, responseBuffer);
                        } else {//accept the TCP data from client and send it to TCP server
                            translateData(ipAndPort,tcpCtrlBlock,currentPacket,payloadBuffer,responseBuffer);
                        }
                    }
                }
                ByteBufferPool.release(payloadBuffer);
            }
            CaptureController.getCaptureController().getLogger().d(TAG, "TCPNetOutput quit");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * The device create new TCP link to TCP server
    */
    private void initTCPCtrlBlock(String ipAndPort, IPPacket currentPacket,
                                  InetAddress destinationAddress,
                                  int destinationPort, ByteBuffer responseBuffer) {

        // Our initial sequence number is random in 0..32766; the acknowledgement is the client's
        // SYN sequence plus one, because SYN consumes one number (SYN seq 1000 gives ack 1001).
        TCPCtrlBlock tcpCtrlBlock = new TCPCtrlBlock(ipAndPort,
                new Random().nextInt(Short.MAX_VALUE),
                currentPacket.tcpHeader.sequenceNumber,
                currentPacket.tcpHeader.sequenceNumber + 1,
                currentPacket.tcpHeader.acknowledgementNumber, currentPacket);
        // The block is stored before the channel exists, so the IOException path must remove it
        // again.
        TCPCtrlBlockPool.putTCPCtrlBlock(ipAndPort, tcpCtrlBlock);

        try {
            // open a protected channel to the remote server
            SocketChannel outputChannel = SocketChannel.open();
            outputChannel.configureBlocking(false);
            // protect() makes this socket bypass the VPN, otherwise its traffic would be routed
            // back into the tunnel.
            mVpnService.protect(outputChannel.socket());

            // Non-blocking connect returns at once; the SYN/ACK below goes to the client before
            // the remote connection is known to have completed.
            outputChannel.connect(new InetSocketAddress(destinationAddress, destinationPort));
            tcpCtrlBlock.tcpStatus = 1;   //SYN received, waiting for the final ACK

            currentPacket.swapSourceAndDestination();
            //curentPacket: dataOffset + SYN, (data:0)

            currentPacket.updateTCPBuffer(responseBuffer, (byte) 18,   //SYN | ACK
                    tcpCtrlBlock.mySequenceNum, tcpCtrlBlock.myAcknowledgementNum, 0);
            // SYN/ACK sent with sequence 500 means the first data byte we send is 501.
            tcpCtrlBlock.mySequenceNum++; //SYN length is 1
            if (CapturePacket.isCapturing) {
                // The clone is flipped so the capture copy reads the written bytes without moving
                // responseBuffer's position.
                ByteBuffer savePacketBuffer = CapturePacket.clone(responseBuffer);
                savePacketBuffer.flip();
                CapturePacket.catchPacket(savePacketBuffer);
            }
            mTCPCtrlQueue.offer(responseBuffer);
            // If the connect already completed, listen for reads; otherwise register for
            // OP_CONNECT so the selector side finishes it. The attachment is the flow key.
            if (outputChannel.finishConnect()) {
                mChannelSelector.wakeup();
                tcpCtrlBlock.selectionKey =
                        outputChannel.register(mChannelSelector, SelectionKey.OP_READ, ipAndPort);
            } else {
                mChannelSelector.wakeup();
                tcpCtrlBlock.selectionKey = outputChannel.register(mChannelSelector, SelectionKey.OP_CONNECT, ipAndPort);
            }
        } catch (IOException e) {
            // After finishConnect/register fails the SYN/ACK is already queued in responseBuffer
            // and the packet swapped: the RST takes a buffer of its own and the client's view.
            if (tcpCtrlBlock.tcpStatus == 1) {
                currentPacket.swapSourceAndDestination();
                responseBuffer = ByteBufferPool.acquire();
            }
            // we need to send RST to close the connection
            sendRST(currentPacket, ipAndPort, 1, responseBuffer);
            TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Send a RST request to request disconnection
    */
    private void sendRST(IPPacket currentPacket, String ipAndPort, int prevPayloadSize, ByteBuffer responseBuffer) {
        currentPacket.swapSourceAndDestination();
        // A segment with ACK gets RST (4) at its acknowledgement number, one without (a SYN) gets
        // RST | ACK (20) with sequence 0; the acknowledgement covers the packet's sequence plus
        // prevPayloadSize, e.g. 2000 + 100 = 2100.
        boolean hasAck = currentPacket.tcpHeader.isACK();
        currentPacket.updateTCPBuffer(responseBuffer, (byte) (hasAck ? 4 : 20),
                hasAck ? currentPacket.tcpHeader.acknowledgementNumber : 0,
                currentPacket.tcpHeader.sequenceNumber + prevPayloadSize, 0);
        if (CapturePacket.isCapturing) {
            ByteBuffer savePacketBuffer = CapturePacket.clone(responseBuffer);
            savePacketBuffer.flip();
            CapturePacket.catchPacket(savePacketBuffer);
        }
        IPPacket newPacket = null;
        try {
            // If the response cannot be parsed, it is neither queued nor is the block removed.
            newPacket = new IPPacket(responseBuffer);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        }
        MainVpnService.showPacket(newPacket);
        mTCPCtrlQueue.offer(responseBuffer);
        // Removing the block here means callers of sendRST do not remove it themselves.
        TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
    }

    private void finishConnect(TCPCtrlBlock tcpCtrlBlock, String ipAndPort,
                               IPPacket currentPacket, ByteBuffer responseBuffer) {
        try {

            // The remote channel is closed first, whatever the TCP state.
            if (tcpCtrlBlock.selectionKey.channel() != null) {
                tcpCtrlBlock.selectionKey.channel().close();
            }
        } catch (IOException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same lock translateData holds while it reads and updates the block's state and sequence
        // numbers.
        synchronized (tcpCtrlBlock) {
            // FIN consumes one sequence number, so FIN seq 3000 is acknowledged with 3001.
            tcpCtrlBlock.myAcknowledgementNum = currentPacket.tcpHeader.sequenceNumber + 1;
            // The client closes first: answer FIN|ACK (1 | 16) and wait in status 4 for its last
            // ACK, which transferStatus turns into closed.
            if (tcpCtrlBlock.tcpStatus == 2) {  //passive disconnect
                tcpCtrlBlock.isPassiveDisConnect = true;
                tcpCtrlBlock.tcpStatus = 4;   //last ACK
                currentPacket.swapSourceAndDestination();
                currentPacket.updateTCPBuffer(responseBuffer, (byte) 17,   //FIN | ACK
                        tcpCtrlBlock.mySequenceNum, tcpCtrlBlock.myAcknowledgementNum, 0);
                tcpCtrlBlock.mySequenceNum++;
                if (CapturePacket.isCapturing) {
                    ByteBuffer savePacketBuffer = CapturePacket.clone(responseBuffer);
                    savePacketBuffer.flip();
                    CapturePacket.catchPacket(savePacketBuffer);
                }
                mTCPCtrlQueue.offer(responseBuffer);
                return;
            } else {   //active disconnect
                tcpCtrlBlock.isPassiveDisConnect = false;
                currentPacket.swapSourceAndDestination();
                currentPacket.updateTCPBuffer(responseBuffer, (byte) 16,   //ACK
                        tcpCtrlBlock.mySequenceNum, tcpCtrlBlock.myAcknowledgementNum, 0);
                tcpCtrlBlock.mySequenceNum++;
                if (tcpCtrlBlock.tcpStatus == 6) {   //FIN wait 1
                    if (currentPacket.tcpHeader.isACK()) {
                        tcpCtrlBlock.tcpStatus = 0;   //closed
                        TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
                    } else {
                        tcpCtrlBlock.tcpStatus = 8;   //closing
                    }
                } else if (tcpCtrlBlock.tcpStatus == 7) {   //FIN wait 2
                    tcpCtrlBlock.tcpStatus = 0;
                    TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
                }
            }
        }

        // The duplicate shares content with responseBuffer; flipping it leaves responseBuffer's
        // position as the queue consumer expects.
        ByteBuffer savePacketBuffer = responseBuffer.duplicate();
        savePacketBuffer.flip();
        CapturePacket.catchPacket(savePacketBuffer);
        mTCPCtrlQueue.offer(responseBuffer);
    }


    private void translateData(String ipAndPort, TCPCtrlBlock tcpCtrlBlock, IPPacket currentPacket,
                               ByteBuffer payloadBuffer, ByteBuffer responseBuffer) {
        int dataLength = payloadBuffer.limit() - payloadBuffer.position();
        synchronized (tcpCtrlBlock) {
            // Data is forwarded only in status 2; in any other state it is dropped without an ACK.
            if (tcpCtrlBlock.tcpStatus == 4) {
                return;
            } else if (tcpCtrlBlock.tcpStatus != 2) {
                return;
            }
            SelectionKey selectionKey = tcpCtrlBlock.selectionKey;
            if (selectionKey == null) {
                return;
            }
            SocketChannel outputChannel = (SocketChannel) selectionKey.channel();
            if (outputChannel.isConnected() && outputChannel.isOpen()) {
                try {
                    // A non-blocking write may send only part of the buffer, so it repeats until
                    // nothing remains.
                    while (payloadBuffer.hasRemaining()) {
                        outputChannel.write(payloadBuffer);
                    }
                } catch (IOException e) {
                    // The RST has taken responseBuffer and gone to the queue: no ACK follows.
                    sendRST(currentPacket, ipAndPort, dataLength, responseBuffer);
                    try {
                        outputChannel.close();
                    } catch (IOException ignored) {
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Not written while the remote connect is pending: no ACK, so the client sends
                // the data again.
                return;
            }
            currentPacket.swapSourceAndDestination();
            // Acknowledge everything received: seq 1000 with 200 bytes gives ack 1200. Our
            // sequence is unchanged because no data is sent back here.
            tcpCtrlBlock.myAcknowledgementNum = currentPacket.tcpHeader.sequenceNumber + dataLength;
            currentPacket.updateTCPBuffer(responseBuffer, (byte) 16,
                    tcpCtrlBlock.mySequenceNum, tcpCtrlBlock.myAcknowledgementNum, 0);
        }

        if (CapturePacket.isCapturing) {
            ByteBuffer savePacketBuffer = CapturePacket.clone(responseBuffer);
            savePacketBuffer.flip();
            CapturePacket.catchPacket(savePacketBuffer);
        }
        mTCPCtrlQueue.offer(responseBuffer);
    }

    /**
     * Handles a pure ACK outside the established state: 1 → 2 completes the handshake, 4 and 8 are
     * final ACKs that close, 6 → 7 means our FIN was acknowledged; any other state is answered
     * with RST.
     */
    private void transferStatus(String ipAndPort, TCPCtrlBlock tcpCtrlBlock,
                                IPPacket currentPacket, ByteBuffer responseBuffer) {
        if (tcpCtrlBlock.tcpStatus == 1) {
            tcpCtrlBlock.tcpStatus = 2;

        } else if (tcpCtrlBlock.tcpStatus == 4) {
            tcpCtrlBlock.tcpStatus = 0;
            TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
        } else if (tcpCtrlBlock.tcpStatus == 6) {
            tcpCtrlBlock.tcpStatus = 7;
        } else if (tcpCtrlBlock.tcpStatus == 8) {
            tcpCtrlBlock.tcpStatus = 0;
            TCPCtrlBlockPool.closeTCPCtrlBlock(ipAndPort);
        } else {
            sendRST(currentPacket, ipAndPort, 1, responseBuffer);
        }

    }
}
