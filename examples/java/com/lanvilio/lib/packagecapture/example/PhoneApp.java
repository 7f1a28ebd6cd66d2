/*
 * Each instance is one flow whose 40-byte header template fixes protocol, addresses and ports at
 * construction. Each send() copies the payload into a fresh buffer after the headers and lets the
 * template fill the header fields through IPPacket's own update methods. The raw bytes are then
 * written into the TUN device. receive() parses the next packet the service wrote back. The caller
 * keeps track of sequence and acknowledgement numbers between sends.
 */
package com.lanvilio.lib.packagecapture.example;

import com.lanvilio.lib.packagecapture.Net.IPPacket;
import com.lanvilio.stubs.tun.ShadowVpnServiceBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One app on the phone with one flow: builds its IPv4/TCP or IPv4/UDP packets with the library's
 * own IPPacket and writes them into the TUN device; reads back what the service sends it.
 */
public class PhoneApp {
    private final ShadowVpnServiceBuilder.Tun tun;
    private final IPPacket template;

    private PhoneApp(ShadowVpnServiceBuilder.Tun tun, int protocol, String source, int sourcePort,
                     String destination, int destinationPort) throws Exception {
        this.tun = tun;
        // Bytes 0 to 19 are an IPv4 header without options and bytes 20 to 39 a TCP header. 0x45
        // means version 4 with a header length of 5 words (20 bytes), byte 9 is the protocol, and
        // bytes 12 and 16 hold the four-byte IPv4 source and destination addresses.
        ByteBuffer header = ByteBuffer.allocate(40);
        header.put(0, (byte) 0x45).put(9, (byte) protocol);
        header.put(12, java.net.InetAddress.getByName(source).getAddress());
        header.put(16, java.net.InetAddress.getByName(destination).getAddress());
        // Ports open both the TCP and the UDP header. The short cast keeps the low 16 bits, so
        // 40001 is stored as 0x9C41 even though it is negative as a short.
        header.putShort(20, (short) sourcePort).putShort(22, (short) destinationPort);
        // The high nibble is the TCP data offset: 5 words, a 20-byte TCP header. The byte lies
        // past the 8-byte UDP header, so UDP flows also carry it.
        header.put(32, (byte) 0x50);
        template = new IPPacket(header);
    }

    public static PhoneApp tcp(String source, int sourcePort, String destination, int destinationPort) throws Exception {
        return new PhoneApp(ShadowVpnServiceBuilder.tun(), IPPacket.IP4Header.TCP, source, sourcePort, destination, destinationPort);
    }

    public static PhoneApp udp(String source, int sourcePort, String destination, int destinationPort) throws Exception {
        return new PhoneApp(ShadowVpnServiceBuilder.tun(), IPPacket.IP4Header.UDP, source, sourcePort, destination, destinationPort);
    }

    /** Echoes back, on a daemon thread, what the first connection to the server sends. */
    public static void echoTcp(ServerSocket server) {
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[4096];
                // Copies each chunk back as it arrives until read() returns -1 at end of stream.
                // try-with-resources then closes the socket.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    /** A TCP segment with the given flags (IPPacket.TCPHeader constants) and payload. */
    public void send(int flags, long seq, long ack, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // The payload starts at offset 40, right after the 20-byte IP header and the 20-byte TCP
        // header. The whole backing array, headers included, is written.
        ByteBuffer buffer = ByteBuffer.allocate(40 + data.length);
        buffer.put(40, data);
        template.updateTCPBuffer(buffer, (byte) flags, seq, ack, data.length);
        tun.write(buffer.array());
    }

    /** A UDP datagram. */
    public void send(String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // The UDP header is 8 bytes, so the payload starts at 20 + 8 = 28.
        ByteBuffer buffer = ByteBuffer.allocate(28 + data.length);
        buffer.put(28, data);
        template.updateUDPBuffer(buffer, data.length);
        tun.write(buffer.array());
    }

    /** The next packet the service writes to the TUN device, parsed; null after timeoutMs. */
    public IPPacket receive(long timeoutMs) throws Exception {
        byte[] packet = tun.read(timeoutMs);
        // Null means nothing arrived within the timeout.
        return packet == null ? null : new IPPacket(ByteBuffer.wrap(packet));
    }

    /** The payload of a packet from {@link #receive}. */
    public static String payload(IPPacket packet) {
        // duplicate() shares the bytes but has its own position, so reading the remaining bytes
        // leaves the packet's buffer as it was. An empty remainder gives an empty string.
        ByteBuffer buffer = packet.backingBuffer.duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
