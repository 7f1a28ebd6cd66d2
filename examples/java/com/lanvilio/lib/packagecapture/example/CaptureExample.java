/*
 * Drives the packet-capture library end to end in one Robolectric test. Real loopback echo servers
 * play the Internet, and PhoneApp writes hand-built IPv4 packets into the TUN device. The VPN
 * service relays those packets to the real sockets and writes the replies back into the TUN
 * device. The steps follow an app's order: folder and size, startService, the service start
 * Robolectric leaves to the test, startCapture, traffic, then stopCapture and stopService. The TCP
 * exchange is played by hand: a three-way handshake, one data segment and a close, with sequence
 * numbers taken from what comes back.
 */
package com.lanvilio.lib.packagecapture.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Main.MainVpnService;
import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.stubs.tun.ShadowVpnServiceBuilder;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * What an app using the library does: capture folder and size, start the VPN service, capture;
 * the phone's apps (played through the TUN stand-in) make one TCP connection to a local echo
 * server and send one UDP datagram to a local UDP echo server; then capture and service stop.
 * Prints every packet read back from the TUN device and the pcap files written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowVpnServiceBuilder.Protect.class})
public class CaptureExample {
    // TCP flag bits: SYN is 0x02 and ACK 0x10. FIN_ACK is FIN (1) plus ACK (16), and PSH_ACK is
    // PSH (8) plus ACK (16).
    private static final int SYN = 2, ACK = 16, FIN_ACK = 17, PSH_ACK = 24;

    @Test
    public void run() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port on loopback. The backlog of 1 is enough, because the echo
        // thread accepts only one connection.
        ServerSocket tcpEcho = new ServerSocket(0, 1, local);
        DatagramSocket udpEcho = new DatagramSocket(0, local);
        startEchoServers(tcpEcho, udpEcho);

        File dir = new File(System.getProperty("captureDir", "target/capture-example")).getAbsoluteFile();
        // Clears files from an earlier run, so the final listing shows only this run's pcap files.
        // listFiles() returns null when the folder does not exist yet.
        File[] old = dir.listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();

        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowVpnService.setPrepareResult(null); // consent already given
        CaptureController controller = CaptureController.getCaptureControllerAndSetActivity(activity);
        controller.setDirName(dir.getPath());
        // Long.getLong reads -DmaxSize and falls back to 600.
        controller.setMaxPacketSize(Long.getLong("maxSize", 600));
        controller.startService();
        // Android's part: start the service the controller asked for.
        ServiceController<MainVpnService> service = Robolectric.buildService(MainVpnService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Capture starts only after Robolectric has created the service and run its start command.
        controller.startCapture();

        String phone = controller.getVpnAddress();
        PhoneApp tcp = PhoneApp.tcp(phone, 40001, local.getHostAddress(), tcpEcho.getLocalPort());
        System.out.println("TCP to the echo server on port " + tcpEcho.getLocalPort());
        // The initial sequence number is 1000. A SYN uses one sequence number, so the next
        // segments carry 1001 and acknowledge the server's sequence number plus one.
        tcp.send(SYN, 1000, 0, "");
        IPPacket synAck = print(tcp.receive(3000));
        long server = synAck.tcpHeader.sequenceNumber + 1;
        tcp.send(ACK, 1001, server, "");
        String text = "hello through the tunnel";
        tcp.send(PSH_ACK, 1001, server, text);
        // The text is ASCII, so its 24 characters are 24 UTF-8 bytes, and the next sequence number
        // is 1001 + 24 = 1025.
        long mine = 1001 + text.length();
        for (int i = 0; i < 2; i++) { // the ACK of our data and the echo, in either order
            IPPacket packet = print(tcp.receive(3000));
            // A bare ACK has no payload, so it cannot raise server. The 24-byte echo that starts
            // at server raises it to server + 24, whichever of the two packets arrives first.
            server = Math.max(server, packet.tcpHeader.sequenceNumber + PhoneApp.payload(packet).length());
        }
        tcp.send(ACK, mine, server, "");
        // Acknowledges the echo first, then closes. The reply read next is taken as the service's
        // FIN.
        tcp.send(FIN_ACK, mine, server, "");
        IPPacket fin = print(tcp.receive(3000));
        // A FIN uses one sequence number on each side, hence mine + 1 and the FIN's sequence
        // number + 1.
        tcp.send(ACK, mine + 1, fin.tcpHeader.sequenceNumber + 1, "");

        PhoneApp udp = PhoneApp.udp(phone, 40002, local.getHostAddress(), udpEcho.getLocalPort());
        System.out.println("UDP to the echo server on port " + udpEcho.getLocalPort());
        udp.send("ping over udp");
        print(udp.receive(3000));

        Thread.sleep(200);
        controller.stopCapture();
        // Cleared just before stopService(), so the wait below sees only the flag this stop sets.
        MainVpnService.mFinish = false;
        controller.stopService();
        // Polls at most 300 times 10 ms, that is three seconds, and carries on even if the flag
        // never became true.
        for (int i = 0; i < 300 && !MainVpnService.mFinish; i++) Thread.sleep(10);
        service.destroy(); // Android's part after stopSelf()
        tcpEcho.close();
        udpEcho.close();
        ShadowVpnServiceBuilder.tun().close();

        System.out.println("pcap files in " + dir + ":");
        // If the folder was never created, listFiles() returns null and Arrays.sort throws
        // NullPointerException.
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) System.out.println("  " + f.getName() + " " + f.length() + " bytes");
    }

    // Fails the test when receive() timed out. The payload is shown in quotes only when non-empty,
    // and the packet is returned so callers can read its TCP header.
    private static IPPacket print(IPPacket packet) {
        if (packet == null) throw new AssertionError("nothing came back from the TUN device");
        String payload = PhoneApp.payload(packet);
        System.out.println("  <- " + packet + (payload.isEmpty() ? "" : " \"" + payload + "\""));
        return packet;
    }

    // The UDP loop reuses one 4096-byte buffer and sends each datagram back to its sender's
    // address. It ends only when receive() throws, as it does once the socket is closed at the end
    // of run(). The daemon flag keeps the thread from holding the JVM open.
    private static void startEchoServers(ServerSocket tcpEcho, DatagramSocket udpEcho) {
        PhoneApp.echoTcp(tcpEcho);
        Thread udp = new Thread(() -> {
            try {
                byte[] buffer = new byte[4096];
                while (true) {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    udpEcho.receive(p);
                    udpEcho.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        udp.setDaemon(true);
        udp.start();
    }
}
