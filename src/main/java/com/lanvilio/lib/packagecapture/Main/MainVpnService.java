/*
 * Runs a VPN service whose interface takes all IPv4 traffic. One loop thread reads packets from
 * the interface, hands a copy to the capture code while capturing is on, and queues each TCP or
 * UDP packet for its worker threads. Buffers that the workers put on the shared output queue are
 * written back to the interface by the same loop. onStartCommand opens the selectors, builds the
 * interface, queues and workers, then starts the loop and the workers. The static flags mQuit and
 * mFinish let outside code stop the loop and wait for it to finish, and onDestroy stops the
 * workers and empties the pools through close().
 */
package com.lanvilio.lib.packagecapture.Main;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.lib.packagecapture.Pcap.CapturePacket;
import com.lanvilio.lib.packagecapture.TCP.TCPCtrlBlockPool;
import com.lanvilio.lib.packagecapture.TCP.TCPNetInput;
import com.lanvilio.lib.packagecapture.TCP.TCPNetOutput;
import com.lanvilio.lib.packagecapture.UDP.UDPCtrlBlockPool;
import com.lanvilio.lib.packagecapture.UDP.UDPNetInput;
import com.lanvilio.lib.packagecapture.UDP.UDPNetOutput;
import com.lanvilio.lib.packagecapture.utils.ByteBufferPool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The service object is also the Runnable for the interface loop, which onStartCommand starts on a
 * new thread, so run() uses the same fields that onStartCommand set up.
 */
public class MainVpnService extends VpnService implements Runnable {
    private static final String TAG = MainVpnService.class.getSimpleName();
    /**
     * These are static, so the TCP and UDP worker pairs share one selector per protocol. Every
     * start replaces them with new selectors.
     */
    public static Selector mTCPChannelSelector = null;
    public static Selector mUDPChannelSelector = null;
    private LinkedBlockingQueue<IPPacket> mTCPInputQueue;
    private LinkedBlockingQueue<IPPacket> mUDPInputQueue;
    /**
     * The TCP input, TCP output and UDP input workers each receive this queue. run() takes one
     * buffer from it per pass, writes it to the interface and returns it to ByteBufferPool.
     */
    private LinkedBlockingQueue<ByteBuffer> mOutputQueue;
    private ParcelFileDescriptor mInterface;
    private TCPNetInput mTCPNetInput;
    private TCPNetOutput mTCPNetOutput;
    private UDPNetInput mUDPNetInput;
    private UDPNetOutput mUDPNetOutput;
    /**
     * Passed to Builder.setMtu, and so it sets the largest packet the interface hands to run().
     */
    private final int theMTU = 65500;//最大传输单元
    /**
     * 退出标志
     */
    public volatile static boolean mQuit = false;
    /**
     * Set to true only in run()'s finally block, after the interface and channels are closed.
     * Cleared by onStartCommand.
     */
    public volatile static boolean mFinish = false;

    /**
     * Filled in onCreate from InetAddress.getLocalHost(). If that lookup throws, it keeps its
     * previous value, which is null on the first create.
     */
    public static String REAL_ADDRESS;
    private static String VPN_ADDRESS = "110.222.55.66";//必须是合理的ip


    public static String getVpnAddress(){
        return VPN_ADDRESS;
    }

    /**
     * On API 21 and above, establish() returns null if the app is not prepared for VPN. Below API
     * 21 mInterface is set to null. In both cases run() sees null and only calls close().
     */
    private void setupVpn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Builder builder = new Builder()
                    .setSession("MainVpnService")
                    .setMtu(theMTU)
                    .addAddress(VPN_ADDRESS, 32)
                    .addRoute("0.0.0.0", 0);
            mInterface = builder.establish();
        } else {
            mInterface = null;
            CaptureController.getCaptureController().getLogger().e("MainVpnService", "当前版本的android 不支持vpnservice");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CaptureController.getCaptureController().getLogger().d(TAG, "MainVpnService onCreate");

        try {
            REAL_ADDRESS = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CaptureController.getCaptureController().getLogger().d(TAG, "MainVpnService onStartCommand");
        // Cleared on each start because stopService and resetCapture leave mQuit true, and the
        // last loop left mFinish true.
        mQuit = false;
        mFinish = false;
        try {
            // If opening a selector fails, the field keeps its old value, null on the first start,
            // and the workers below are built with that value.
            mTCPChannelSelector = Selector.open();
            mUDPChannelSelector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before the loop thread starts, because run() checks mInterface once on entry.
        setupVpn();
        mUDPInputQueue = new LinkedBlockingQueue<IPPacket>();
        mOutputQueue = new LinkedBlockingQueue<ByteBuffer>();
        mTCPInputQueue = new LinkedBlockingQueue<IPPacket>();
        mTCPNetInput = new TCPNetInput(mOutputQueue, mTCPChannelSelector);
        mTCPNetOutput = new TCPNetOutput(mTCPInputQueue, mOutputQueue, this, mTCPChannelSelector);

        mUDPNetInput = new UDPNetInput(mOutputQueue, mUDPChannelSelector);
        mUDPNetOutput = new UDPNetOutput(mUDPInputQueue, this, mUDPChannelSelector);
        // The loop thread starts before the workers, so it may queue packets before they run. The
        // queues are unbounded, so put() does not block.
        new Thread(this).start();

        mTCPNetOutput.start();//TCP的转换线程
        mTCPNetInput.start();//TCP输送出的线程

        mUDPNetOutput.start();
        mUDPNetInput.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        // With no interface the loop never runs. close() stops whatever workers exist, and mFinish
        // is not set on this path.
        if (mInterface == null) {
            close();
        } else {
            // Both streams wrap the same file descriptor. Reads give packets sent by apps, and
            // writes deliver packets back to them.
            FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());//将底层的FILE DESCRIPtOR 转换输入数据文件流
            FileOutputStream out = new FileOutputStream(mInterface.getFileDescriptor());//将底层的FILE DESCRIPtOR 转换输出数据文件流
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            try {
                boolean hasWrite;
                // 上一轮读到数据时，缓冲区已交给队列，需要重新取一个
                boolean hasRead = true;
                //ByteBuffer 类比数组，缓冲区，双向
                ByteBuffer bufferToNetwork = null;
                // Each pass reads at most one packet and writes at most one buffer. For example,
                // if nothing is read and nothing is queued, the thread sleeps 50 ms before the
                // next pass.
                while (!mQuit) {
                    hasWrite = false;
                    //读
                    if (hasRead) {
                        // After a successful read, the last buffer is owned by the IPPacket now in
                        // a worker queue, so a fresh one must be taken from the pool.
                        bufferToNetwork = ByteBufferPool.acquire();
                    } else {
                        // Nothing was read into this buffer last pass, so it is still unowned and
                        // can be reused after clear().
                        bufferToNetwork.clear();//没读到数据，复用这个缓冲区
                    }
                    // Any result of 0 or less, including -1 at end of stream, counts as nothing
                    // read.
                    int readBytes = inChannel.read(bufferToNetwork);//read from inchannel and put it to buffer
                    if (readBytes > 0) {
                        // For example, after reading 60 bytes, position 60 becomes limit 60 and
                        // position 0, so IPPacket parses just those bytes.
                        bufferToNetwork.flip();//缩减limit到position，然后position回到0,flip就是翻转了
                        IPPacket packet = new IPPacket(bufferToNetwork);
                        if (packet.isTCP()) {
                            if (CapturePacket.isCapturing) {
                                // The capture code gets its own copy with position 0, so its
                                // reading does not move the position of the buffer handed to the
                                // TCP worker.
                                ByteBuffer clone = CapturePacket.clone(bufferToNetwork);//复制一份交给抓包
                                clone.position(0);
                                CapturePacket.catchPacket(clone);
                                showPacket(packet);//输出packet的信息
                            }
                            mTCPInputQueue.put(packet);
                        } else if (packet.isUDP()) {
                            if (CapturePacket.isCapturing) {
                                ByteBuffer clone = CapturePacket.clone(bufferToNetwork);//复制一份交给抓包
                                clone.position(0);
                                CapturePacket.catchPacket(clone);
                                showPacket(packet);//输出packet的信息
                            }
                            mUDPInputQueue.put(packet);
                        }
                        hasRead = true;
                    } else {
                        hasRead = false;
                    }

                    //写
                    ByteBuffer bufferFromNetwork = mOutputQueue.poll();
                    // poll() does not wait, so an empty queue never stalls the read side.
                    if (bufferFromNetwork != null) {
                        // Workers leave position at the end of the data they wrote, and flip()
                        // turns that into the range to send.
                        bufferFromNetwork.flip();
                        // A single write may send only part of the buffer, so it repeats until
                        // nothing remains.
                        while (bufferFromNetwork.hasRemaining()) {
                            //remaining返回当前位置和limit的差值，也就是还有多少能用的bytebuffer容量
                            outChannel.write(bufferFromNetwork);//写回虚拟网卡
                        }
                        ByteBufferPool.release(bufferFromNetwork);
                        hasWrite = true;
                    }

                    // Sleeps only when the pass did nothing, so a busy link is served without
                    // delay.
                    if (!hasRead && !hasWrite) {
                        Thread.sleep(50);
                    }
                }
                CaptureController.getCaptureController().getLogger().d(TAG, "MainVpnService quit");
                if (mInterface != null) {
                    mInterface.close();
                    mInterface = null;
                }
                inChannel.close();
                outChannel.close();
                // stopSelf() leads to onDestroy, which calls close() to stop the worker threads.
                stopSelf();
                CaptureController.getCaptureController().getLogger().d(TAG, "stopSelf()");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the normal one; closing an already closed
                // FileChannel has no effect. After an exception the interface is still open: it
                // is closed and the service stopped here, as on quit.
                try {
                    // On the normal path mInterface is already null here, so stopSelf() is not
                    // called a second time.
                    if (mInterface != null) {
                        mInterface.close();
                        mInterface = null;
                        stopSelf();
                    }
                    inChannel.close();
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // mFinish is set only here, after the interface and channels are closed and
                // stopSelf was called, so resetCapture cannot restart before the old interface is
                // gone.
                mFinish = true;
            }
        }
    }

    /**
     * Each worker is told to quit, and the thread then busy-waits in 10 ms steps with no timeout
     * until that worker has ended. The order is TCP output, TCP input, UDP output, then UDP input.
     * After that the TCP input and output queues are emptied and nulled, and the connection pools
     * and buffer pool are cleared.
     */
    public void close() {
        if (mTCPNetOutput != null) {
            mTCPNetOutput.quit();
            while (mTCPNetOutput.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mTCPNetOutput = null;
        }
        if (mTCPNetInput != null) {
            mTCPNetInput.quit();
            while (mTCPNetInput.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mTCPNetInput = null;
        }
        if (mUDPNetOutput != null) {
            mUDPNetOutput.quit();
            while (mUDPNetOutput.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mUDPNetOutput = null;
        }
        if (mUDPNetInput != null) {
            mUDPNetInput.quit();
            while (mUDPNetInput.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mUDPNetInput = null;
        }

        if (mTCPInputQueue != null) {
            mTCPInputQueue.clear();
            mTCPInputQueue = null;
        }
        if (mOutputQueue != null) {
            mOutputQueue.clear();
            mOutputQueue = null;
        }
        CaptureController.getCaptureController().getLogger().d(TAG, "VpnService quit");
        // Runs after all worker threads have ended, so no worker is still using a control block
        // when it is closed.
        TCPCtrlBlockPool.closeAll();
        UDPCtrlBlockPool.closeAll();
        ByteBufferPool.clear();
    }

    @Override
    public void onDestroy() {
        CaptureController.getCaptureController().getLogger().d(TAG, "MainVpnService onDestroy");
        close();
        super.onDestroy();
    }

    /***************************************************************************
     * static method
     **************************************************************************/
    private static int packetNumber = 1;

    /**
     * Synchronized so that each logged packet gets its own number. packetNumber starts at 1 and is
     * not reset when the service restarts.
     */
    public static synchronized void showPacket(IPPacket packet) {
        CaptureController.getCaptureController().getLogger().d("包", "No." + packetNumber + " " + packet.toString());
        packetNumber++;
    }
}
