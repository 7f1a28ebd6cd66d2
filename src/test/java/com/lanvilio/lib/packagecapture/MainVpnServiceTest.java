/*
 * Tests the VPN relay end to end. A PhoneApp writes IPv4 packets into the TUN device that
 * ShadowVpnServiceBuilder provides, as an app on the phone would. MainVpnService relays them over
 * real loopback sockets to a TCP echo server or to a datagram socket the test answers. The packets
 * it writes back are checked for flags, sequence numbers, payload and checksums. setUp opens the
 * echo sockets, has the controller request the service and starts it as Android would; tearDown
 * stops and destroys it, closes the TUN and sockets, and resets UDPNetOutput.intervals.
 */
package com.lanvilio.lib.packagecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Main.MainVpnService;
import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.lib.packagecapture.TCP.TCPCtrlBlockPool;
import com.lanvilio.lib.packagecapture.UDP.UDPCtrlBlock;
import com.lanvilio.lib.packagecapture.UDP.UDPCtrlBlockPool;
import com.lanvilio.lib.packagecapture.UDP.UDPNetOutput;
import com.lanvilio.lib.packagecapture.example.PhoneApp;
import com.lanvilio.stubs.tun.ShadowVpnServiceBuilder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, MainVpnServiceTest.Protected.class})
public class MainVpnServiceTest {
    // TCP flag bytes: SYN 0x02, RST 0x04 and ACK 0x10. Combinations add their bits, so FIN_ACK is
    // FIN 0x01 plus ACK and PSH_ACK is PSH 0x08 plus ACK.
    private static final int SYN = 2, RST = 4, ACK = 16, FIN_ACK = 17, SYN_ACK = 18, RST_ACK = 20, PSH_ACK = 24;

    /** The TUN stand-in's protect, keeping the last datagram socket it was handed. */
    @Implements(VpnService.class)
    public static class Protected extends ShadowVpnServiceBuilder.Protect {
        /**
         * Written on the relay's thread and polled by the test thread, hence volatile.
         */
        static volatile DatagramSocket last;

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            last = socket;
            return super.protect(socket);
        }
    }

    private final InetAddress local = InetAddress.getLoopbackAddress();
    private ServerSocket tcpEcho;
    private DatagramSocket udpEcho;
    private Activity activity;
    private CaptureController controller;
    private ServiceController<MainVpnService> service;

    @Before
    public void setUp() throws Exception {
        tcpEcho = new ServerSocket(0, 1, local);
        udpEcho = new DatagramSocket(0, local);
        PhoneApp.echoTcp(tcpEcho);
        activity = Robolectric.setupActivity(Activity.class);
        // A null prepare result makes VpnService.prepare report that no user consent is needed, so
        // startService can go ahead without a dialog.
        ShadowVpnService.setPrepareResult(null);
        controller = CaptureController.getCaptureControllerAndSetActivity(activity);
        controller.startService();
        service = startNextService();
    }

    @After
    public void tearDown() throws Exception {
        controller.stopService();
        Thread.sleep(100);
        service.destroy();
        ShadowVpnServiceBuilder.tun().close();
        tcpEcho.close();
        udpEcho.close();
        // Restores the 30 s sweep interval that idleUdpFlowIsClosedBySweep lowers.
        UDPNetOutput.intervals = 30 * 1000;
    }

    /** Android's part: start the service the controller asked for. */
    private ServiceController<MainVpnService> startNextService() {
        // Under Robolectric the controller's start request is only recorded. The test builds the
        // service from that intent and runs onCreate and onStartCommand.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(MainVpnService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MainVpnService.class, intent).create().startCommand(0, 1);
    }

    private PhoneApp tcpApp(int sourcePort) throws Exception {
        return PhoneApp.tcp(controller.getVpnAddress(), sourcePort, local.getHostAddress(), tcpEcho.getLocalPort());
    }

    private PhoneApp udpApp() throws Exception {
        return PhoneApp.udp(controller.getVpnAddress(), 40002, local.getHostAddress(), udpEcho.getLocalPort());
    }

    /** Answers one datagram from the phone, upper-cased. */
    private void answerOneDatagram() throws Exception {
        byte[] buffer = new byte[1024];
        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
        udpEcho.setSoTimeout(3000);
        udpEcho.receive(p);
        // Upper-casing makes a relayed reply distinguishable from the phone's own bytes. The
        // answer goes back to the sender, which is the relay's socket.
        byte[] reply = new String(buffer, 0, p.getLength(), "UTF-8").toUpperCase().getBytes("UTF-8");
        udpEcho.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
    }

    private static IPPacket expect(PhoneApp app, int flags) throws Exception {
        IPPacket packet = app.receive(3000);
        assertNotNull("no packet from the TUN device", packet);
        assertTrue(packet.isTCP());
        assertEquals(flags, packet.tcpHeader.flags);
        assertChecksums(packet.backingBuffer);
        return packet;
    }

    /** The IPv4 header and the TCP/UDP pseudo-header sums come to 0xFFFF. */
    private static void assertChecksums(ByteBuffer b) {
        // Assumes a 20-byte IPv4 header. The total length must equal the buffer limit, and summing
        // a section together with its checksum must give 0xFFFF. The pseudo-header seed adds the
        // two addresses at offset 12, the protocol byte and the transport length. For a TCP
        // segment with 10 data bytes, length is 50 and the seed starts at 6 + 30 = 36.
        int length = b.getShort(2) & 0xFFFF;
        assertEquals(b.limit(), length);
        assertEquals(0xFFFF, sum(b, 0, 20, 0));
        int pseudo = sum(b, 12, 8, (b.get(9) & 0xFF) + length - 20);
        assertEquals(0xFFFF, sum(b, 20, length - 20, pseudo));
    }

    private static int sum(ByteBuffer b, int from, int length, int start) {
        // One's-complement sum of big-endian 16-bit words, seeded with start. An odd final byte is
        // padded with a zero low byte, and carries are folded back, so 0x1FFFE becomes 0xFFFE + 1
        // = 0xFFFF.
        long s = start;
        for (int i = from; i < from + length; i += 2) {
            s += (b.get(i) & 0xFF) << 8 | (i + 1 < from + length ? b.get(i + 1) & 0xFF : 0);
        }
        while (s >> 16 != 0) s = (s & 0xFFFF) + (s >> 16);
        return (int) s;
    }

    @Test
    public void tcpConnectionIsRelayedBothWaysAndClosed() throws Exception {
        PhoneApp app = tcpApp(40001);
        app.send(SYN, 1000, 0, "");
        IPPacket synAck = expect(app, SYN_ACK);
        // The SYN at 1000 uses one sequence number, so the SYN/ACK acknowledges 1001. The relay's
        // first data byte sits at its own sequence plus one.
        assertEquals(1001, synAck.tcpHeader.acknowledgementNumber);
        assertEquals(tcpEcho.getLocalPort(), synAck.tcpHeader.sourcePort);
        assertEquals(40001, synAck.tcpHeader.destinationPort);
        long server = synAck.tcpHeader.sequenceNumber + 1;

        app.send(ACK, 1001, server, "");
        app.send(PSH_ACK, 1001, server, "odd length");
        // the ACK of the data and the echo may come in either order
        IPPacket first = app.receive(3000), second = app.receive(3000);
        IPPacket ack = first.tcpHeader.flags == ACK ? first : second;
        IPPacket echo = ack == first ? second : first;
        assertEquals(ACK, ack.tcpHeader.flags);
        // The 10 bytes of "odd length" move the acknowledgement from 1001 to 1011. The echo starts
        // at server because the relay has sent no data yet.
        assertEquals(1011, ack.tcpHeader.acknowledgementNumber);
        assertEquals(PSH_ACK, echo.tcpHeader.flags);
        assertChecksums(echo.backingBuffer);
        assertEquals("odd length", PhoneApp.payload(echo));
        assertEquals(server, echo.tcpHeader.sequenceNumber);
        assertEquals(1011, echo.tcpHeader.acknowledgementNumber);

        app.send(ACK, 1011, server + 10, "");
        app.send(FIN_ACK, 1011, server + 10, "");
        IPPacket fin = expect(app, FIN_ACK);
        // The phone's FIN uses one number (1011 to 1012), and the relay's FIN follows its 10
        // echoed bytes at server + 10.
        assertEquals(1012, fin.tcpHeader.acknowledgementNumber);
        assertEquals(server + 10, fin.tcpHeader.sequenceNumber);
        app.send(ACK, 1012, server + 11, "");

        // the flow is gone: a late segment is refused
        app.send(PSH_ACK, 1012, server + 11, "late");
        // The 4 bytes of "late" make the refused segment end at 1012 + 4 = 1016, which the RST
        // acknowledges.
        assertEquals(1016, expect(app, RST).tcpHeader.acknowledgementNumber);
    }

    @Test
    public void segmentOfAnUnknownFlowARefusedConnectionAndAServerResetGetRst() throws Exception {
        PhoneApp app = tcpApp(40003);
        app.send(PSH_ACK, 5000, 77, "stray");
        IPPacket rst = expect(app, RST); // at the segment's acknowledgement number
        assertEquals(77, rst.tcpHeader.sequenceNumber);
        // The RST takes the stray segment's acknowledgement number, 77, as its sequence and
        // acknowledges 5000 plus the 5 bytes of "stray".
        assertEquals(5005, rst.tcpHeader.acknowledgementNumber);
        assertEquals(40003, rst.tcpHeader.destinationPort);

        // nothing listens: finishConnect fails after the SYN/ACK went out, and the RST follows it
        ServerSocket closed = new ServerSocket(0, 1, local);
        closed.close();
        PhoneApp refused = PhoneApp.tcp(controller.getVpnAddress(), 40004, local.getHostAddress(), closed.getLocalPort());
        refused.send(SYN, 7000, 0, "");
        expect(refused, SYN_ACK);
        rst = expect(refused, RST_ACK); // a SYN has no acknowledgement number: sequence 0, ACK set
        assertEquals(40004, rst.tcpHeader.destinationPort);
        // With sequence 0 the reset relies on its ACK, which covers the SYN at 7000 as 7001.
        assertEquals(0, rst.tcpHeader.sequenceNumber);
        assertEquals(7001, rst.tcpHeader.acknowledgementNumber);

        // the server resets an open connection: the RST comes at the sequence the client expects
        ServerSocket resetting = new ServerSocket(0, 1, local);
        PhoneApp reset = PhoneApp.tcp(controller.getVpnAddress(), 40005, local.getHostAddress(), resetting.getLocalPort());
        reset.send(SYN, 9000, 0, "");
        long server = expect(reset, SYN_ACK).tcpHeader.sequenceNumber + 1;
        reset.send(ACK, 9001, server, "");
        Socket accepted = resetting.accept();
        // Linger on with timeout 0 makes close send an RST instead of a FIN, so the relay sees a
        // reset.
        accepted.setSoLinger(true, 0);
        accepted.close();
        assertEquals(server, expect(reset, RST).tcpHeader.sequenceNumber);
        resetting.close();
    }

    @Test
    public void dataWhileTheConnectIsPendingIsNotAckedAndTheFailedConnectResetsTheClient() throws Exception {
        // a full accept queue drops the relay's SYN, so its connect stays pending
        ServerSocket busy = new ServerSocket(0, 1, local);
        List<Socket> queued = new ArrayList<>();
        try {
            // Connects until one attempt times out after 1000 ms, which shows the backlog-1 queue
            // is full. The timed-out socket also stays in the list and is closed at the end.
            while (true) {
                Socket s = new Socket();
                queued.add(s);
                s.connect(busy.getLocalSocketAddress(), 1000);
            }
        } catch (SocketTimeoutException queueFull) {
        }
        PhoneApp app = PhoneApp.tcp(controller.getVpnAddress(), 40006, local.getHostAddress(), busy.getLocalPort());
        app.send(SYN, 1000, 0, "");
        long server = expect(app, SYN_ACK).tcpHeader.sequenceNumber + 1;
        app.send(ACK, 1001, server, "");
        app.send(PSH_ACK, 1001, server, "early");
        // Waits 300 ms and expects nothing back, not even a bare ACK.
        assertNull(app.receive(300)); // not written to the server, so not acknowledged

        busy.close(); // the connect's next SYN is refused
        assertEquals(server, expect(app, RST).tcpHeader.sequenceNumber);
        // Flows are keyed as address:sourcePort:destinationPort; the failed connect has removed
        // this one from the pool.
        assertNull(TCPCtrlBlockPool.getTCPCtrlBlock(local.getHostAddress() + ":40006:" + busy.getLocalPort()));
        for (Socket s : queued) s.close();
    }

    @Test
    public void udpDatagramIsRelayedAndItsReplyComesBack() throws Exception {
        PhoneApp app = udpApp();
        app.send("ping");
        answerOneDatagram();
        IPPacket reply = app.receive(3000);
        assertNotNull(reply);
        assertTrue(reply.isUDP());
        assertEquals("PING", PhoneApp.payload(reply));
        assertEquals(udpEcho.getLocalPort(), reply.udpHeader.sourcePort);
        assertEquals(40002, reply.udpHeader.destinationPort);
        assertChecksums(reply.backingBuffer);
    }

    @Test
    public void channelOfAUdpFlowThatCannotConnectIsClosed() throws Exception {
        Protected.last = null;
        PhoneApp.udp(controller.getVpnAddress(), 40007, "255.255.255.255", 9).send("anyone?");
        for (int i = 0; i < 100 && (Protected.last == null || !Protected.last.isClosed()); i++) Thread.sleep(20);
        assertTrue(Protected.last.isClosed());
    }

    @Test
    public void idleUdpFlowIsClosedBySweep() throws Exception {
        // A 200 ms sweep lets idle flows be closed well within the two-second poll below.
        UDPNetOutput.intervals = 200;
        PhoneApp app = udpApp();
        app.send("ping");
        answerOneDatagram();
        assertNotNull(app.receive(3000));
        String key = local.getHostAddress() + ":40002:" + udpEcho.getLocalPort();
        UDPCtrlBlock block = UDPCtrlBlockPool.getUDPCtrlBlock(key);
        assertNotNull(block);
        // the first sweep only clears the traffic mark, the next one finds the flow idle
        for (int i = 0; i < 100 && UDPCtrlBlockPool.getUDPCtrlBlock(key) != null; i++) Thread.sleep(20);
        assertNull(UDPCtrlBlockPool.getUDPCtrlBlock(key));
        assertFalse(block.datagramChannel.isOpen());
        // Once the last flow is gone, the sweep timer field is null as well.
        assertNull(UDPNetOutput.closeDatagramChannelTimer);
    }

    @Test
    public void resetCaptureRestartsTheServiceAndStopServiceEndsIt() throws Exception {
        // The first service's TUN is kept so it can be closed after that service is destroyed. The
        // restarted service is then built from the controller's next intent.
        ShadowVpnServiceBuilder.Tun first = ShadowVpnServiceBuilder.tun();
        controller.resetCapture(); // returns once the old loop has ended
        assertTrue(MainVpnService.mFinish);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        first.close();
        service = startNextService();
        assertFalse(MainVpnService.mQuit);

        PhoneApp app = udpApp();
        app.send("again");
        answerOneDatagram();
        assertEquals("AGAIN", PhoneApp.payload(app.receive(3000)));

        // Cleared so the poll below waits for this stop rather than seeing the earlier finish.
        MainVpnService.mFinish = false;
        controller.stopService();
        for (int i = 0; i < 100 && !MainVpnService.mFinish; i++) Thread.sleep(10);
        assertTrue(MainVpnService.mFinish);
        app.send("after stop");
        // After stopService nothing may reach the echo socket, so a 300 ms timeout is the passing
        // outcome.
        udpEcho.setSoTimeout(300);
        try {
            udpEcho.receive(new DatagramPacket(new byte[64], 64));
            throw new AssertionError("a datagram was relayed after stopService");
        } catch (java.net.SocketTimeoutException expected) {
        }
    }

    @Test
    public void anErrorInThePacketLoopStopsTheServiceAndResetCaptureRestartsIt() throws Exception {
        ShadowVpnServiceBuilder.Tun first = ShadowVpnServiceBuilder.tun();
        first.write(new byte[] {0x45, 0, 0, 4}); // shorter than an IPv4 header
        // The malformed packet ends the loop. Polling up to 100 × 10 ms waits for mFinish before
        // checking that the service stopped itself.
        for (int i = 0; i < 100 && !MainVpnService.mFinish; i++) Thread.sleep(10);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        controller.resetCapture(); // returns at once: the loop has already ended
        service.destroy();
        first.close();
        service = startNextService();
    }
}
