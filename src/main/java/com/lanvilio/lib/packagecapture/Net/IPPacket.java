/*
 * Parses a raw IPv4 packet held in a ByteBuffer into header objects, and rewrites the header bytes
 * in place to build a reply. The usual order is: construct from a received packet, optionally call
 * swapSourceAndDestination, then call updateTCPBuffer or updateUDPBuffer on a buffer whose payload
 * already sits after the headers. The write methods take addresses and ports from the parsed
 * header objects, not from the bytes, so swapping those objects is what turns a packet around.
 * Every checksum comes from sum, the ones' complement total of 16-bit words; the TCP and UDP
 * checksums also cover the IPv4 pseudo header.
 */
package com.lanvilio.lib.packagecapture.Net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * IPv4包，带TCP或UDP头。解析后backingBuffer的position在负载的开头。
 * updateTCPBuffer/updateUDPBuffer在缓冲区开头写IPv4头（20字节）和TCP头（20字节）/UDP头（8字节），
 * 负载已经在头后面，写完position在包的末尾；包自己的头字段（序号等）不变。
 */
public class IPPacket {
    public static final int IP4_HEADER_SIZE = 20;
    public static final int TCP_HEADER_SIZE = 20;
    public static final int UDP_HEADER_SIZE = 8;

    public IP4Header ip4Header;
    /**
     * At most one of tcpHeader and udpHeader is non-null. Both stay null for other protocols or
     * when the version is not 4.
     */
    public TCPHeader tcpHeader;
    public UDPHeader udpHeader;
    public ByteBuffer backingBuffer;

    /**
     * 从下标0开始解析，不依赖缓冲区当前的position
     */
    public IPPacket(ByteBuffer buffer) throws UnknownHostException {
        backingBuffer = buffer;
        ip4Header = new IP4Header(buffer);
        // Starts at IHL times 4, so any IPv4 options are skipped. For example, IHL 6 puts the
        // transport header at 24.
        int headersLength = ip4Header.headerLength;
        if (ip4Header.version == 4 && ip4Header.protocol == IP4Header.TCP) {
            tcpHeader = new TCPHeader(buffer, headersLength);
            headersLength += tcpHeader.headerLength;
        } else if (ip4Header.version == 4 && ip4Header.protocol == IP4Header.UDP) {
            udpHeader = new UDPHeader(buffer, headersLength);
            // The UDP header has no length nibble of its own; it is always 8 bytes.
            headersLength += UDP_HEADER_SIZE;
        }
        // Capped at the limit because position beyond the limit throws IllegalArgumentException. A
        // cut-off packet whose headers claim more bytes than the buffer holds is still accepted.
        buffer.position(Math.min(headersLength, buffer.limit()));
    }

    public boolean isTCP() {
        return tcpHeader != null;
    }

    public boolean isUDP() {
        return udpHeader != null;
    }

    /**
     * 交换源和目的地址、端口（序号不变）
     */
    public void swapSourceAndDestination() {
        // Only the header objects change. The buffer bytes stay as they were until an update
        // method writes them.
        InetAddress address = ip4Header.destinationAddress;
        ip4Header.destinationAddress = ip4Header.sourceAddress;
        ip4Header.sourceAddress = address;
        if (tcpHeader != null) {
            int port = tcpHeader.destinationPort;
            tcpHeader.destinationPort = tcpHeader.sourcePort;
            tcpHeader.sourcePort = port;
        } else if (udpHeader != null) {
            int port = udpHeader.destinationPort;
            udpHeader.destinationPort = udpHeader.sourcePort;
            udpHeader.sourcePort = port;
        }
    }

    /**
     * Writes at fixed offsets: a 20-byte IP header, then a 20-byte TCP header with no options.
     * Only the flags, sequenceNum, ackNum and payloadSize come from the arguments; SYN plus ACK is
     * 0x12.
     */
    public void updateTCPBuffer(ByteBuffer buffer, byte flags, long sequenceNum, long ackNum, int payloadSize) {
        // Example: payloadSize 100 gives tcpLength 120 and an IP total length of 140.
        int tcpLength = TCP_HEADER_SIZE + payloadSize;
        writeIP4Header(buffer, IP4Header.TCP, IP4_HEADER_SIZE + tcpLength);

        buffer.putShort(20, (short) tcpHeader.sourcePort);
        buffer.putShort(22, (short) tcpHeader.destinationPort);
        // The cast keeps the low 32 bits, which is all a sequence number can hold.
        buffer.putInt(24, (int) sequenceNum);
        buffer.putInt(28, (int) ackNum);
        // 20 / 4 = 5 goes into the high nibble, giving 0x50: a data offset of five words and no
        // options.
        buffer.put(32, (byte) (TCP_HEADER_SIZE / 4 << 4));
        buffer.put(33, flags);
        // The short cast writes 65535 as the bytes 0xFFFF.
        buffer.putShort(34, (short) 65535);
        // The checksum field lies inside the bytes being summed, so it must read zero before
        // transportChecksum runs. The urgent pointer at 38 is zeroed too, then offset 36 gets the
        // real checksum.
        buffer.putShort(36, (short) 0);
        buffer.putShort(38, (short) 0);
        buffer.putShort(36, (short) transportChecksum(buffer, IP4Header.TCP, tcpLength));
        // Ends at the packet's last byte; with the example above, 140.
        buffer.position(IP4_HEADER_SIZE + tcpLength);
    }

    public void updateUDPBuffer(ByteBuffer buffer, int payloadSize) {
        // Example: payloadSize 30 gives udpLength 38 and an IP total length of 58.
        int udpLength = UDP_HEADER_SIZE + payloadSize;
        writeIP4Header(buffer, IP4Header.UDP, IP4_HEADER_SIZE + udpLength);

        buffer.putShort(20, (short) udpHeader.sourcePort);
        buffer.putShort(22, (short) udpHeader.destinationPort);
        // The UDP length counts the 8-byte header plus the payload.
        buffer.putShort(24, (short) udpLength);
        buffer.putShort(26, (short) 0);
        int checksum = transportChecksum(buffer, IP4Header.UDP, udpLength);
        // In UDP a zero checksum field means no checksum was computed, so a computed zero is sent
        // as its equal ones' complement form, 0xFFFF.
        buffer.putShort(26, (short) (checksum == 0 ? 0xFFFF : checksum));
        buffer.position(IP4_HEADER_SIZE + udpLength);
    }

    private void writeIP4Header(ByteBuffer buffer, int protocol, int totalLength) {
        // 0x45 means version 4 and IHL 5, a 20-byte header with no options.
        buffer.put(0, (byte) 0x45);
        buffer.put(1, (byte) 0);
        buffer.putShort(2, (short) totalLength);
        buffer.putInt(4, 0x4000); // identification 0, don't fragment
        // A time-to-live of 64 hops.
        buffer.put(8, (byte) 64);
        buffer.put(9, (byte) protocol);
        // Zeroed so the header sum below does not include a stale checksum.
        buffer.putShort(10, (short) 0);
        // Only 4 address bytes are copied, the size of an IPv4 address.
        buffer.put(12, ip4Header.sourceAddress.getAddress(), 0, 4);
        buffer.put(16, ip4Header.destinationAddress.getAddress(), 0, 4);
        // The short cast keeps the low 16 bits of the complemented sum.
        buffer.putShort(10, (short) ~sum(buffer, 0, IP4_HEADER_SIZE, 0));
    }

    /** 伪首部 + 传输层头 + 负载的校验和 */
    private static int transportChecksum(ByteBuffer buffer, int protocol, int length) {
        // Bytes 12 to 19 are the source and destination addresses. Protocol and length are added
        // as two more 16-bit words; for UDP with length 38, the starting value is 17 + 38 = 55.
        int pseudo = sum(buffer, 12, 8, protocol + length);
        // On an int, ~ also sets the upper 16 bits, so the mask brings the result back to 16 bits.
        return ~sum(buffer, IP4_HEADER_SIZE, length, pseudo) & 0xFFFF;
    }

    /**
     * Reads big-endian 16-bit words, pads an odd last byte with a zero low byte, and folds carries
     * back into the low 16 bits. The result is at most 0xFFFF.
     */
    private static int sum(ByteBuffer buffer, int offset, int length, int initial) {
        long sum = initial;
        int end = offset + length;
        for (int i = offset; i < end; i += 2) {
            int hi = buffer.get(i) & 0xFF;
            // Example: the three bytes AB CD EF add up as 0xABCD + 0xEF00.
            int lo = i + 1 < end ? buffer.get(i + 1) & 0xFF : 0;
            sum += (hi << 8) | lo;
        }
        // Folding can create a new carry, so it repeats. For example, 0x2FFFF becomes 0xFFFF + 2 =
        // 0x10001, which becomes 0x0001 + 1 = 0x0002.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (tcpHeader != null) {
            sb.append("TCP ").append(ip4Header.sourceAddress.getHostAddress()).append(':').append(tcpHeader.sourcePort)
                    .append(" > ").append(ip4Header.destinationAddress.getHostAddress()).append(':').append(tcpHeader.destinationPort)
                    .append(" [").append(tcpHeader.flagsString()).append("] seq=").append(tcpHeader.sequenceNumber)
                    .append(" ack=").append(tcpHeader.acknowledgementNumber)
                    .append(" len=").append(ip4Header.totalLength - ip4Header.headerLength - tcpHeader.headerLength);
        } else if (udpHeader != null) {
            sb.append("UDP ").append(ip4Header.sourceAddress.getHostAddress()).append(':').append(udpHeader.sourcePort)
                    .append(" > ").append(ip4Header.destinationAddress.getHostAddress()).append(':').append(udpHeader.destinationPort)
                    .append(" len=").append(udpHeader.length - UDP_HEADER_SIZE);
        } else {
            sb.append("IPv").append(ip4Header.version).append(" protocol ").append(ip4Header.protocol);
        }
        return sb.toString();
    }

    public static class IP4Header {
        public static final int TCP = 6;
        public static final int UDP = 17;

        public int version;
        public int headerLength;
        public int totalLength;
        public int protocol;
        public InetAddress sourceAddress;
        public InetAddress destinationAddress;

        IP4Header(ByteBuffer buffer) throws UnknownHostException {
            // The high nibble is the version. The low nibble is the header length in 32-bit words.
            int versionAndIHL = buffer.get(0) & 0xFF;
            version = versionAndIHL >> 4;
            headerLength = (versionAndIHL & 0x0F) * 4;
            // getShort is signed, so without the mask a length of 0xFFFF would read as -1.
            totalLength = buffer.getShort(2) & 0xFFFF;
            protocol = buffer.get(9) & 0xFF;
            byte[] address = new byte[4];
            buffer.get(12, address, 0, 4);
            sourceAddress = InetAddress.getByAddress(address);
            buffer.get(16, address, 0, 4);
            destinationAddress = InetAddress.getByAddress(address);
        }
    }

    public static class TCPHeader {
        public static final int FIN = 0x01;
        public static final int SYN = 0x02;
        public static final int RST = 0x04;
        public static final int PSH = 0x08;
        public static final int ACK = 0x10;

        public int sourcePort;
        public int destinationPort;
        public long sequenceNumber;
        public long acknowledgementNumber;
        public int headerLength;
        public byte flags;

        TCPHeader(ByteBuffer buffer, int offset) {
            // The mask makes ports unsigned, so 65535 does not read as -1.
            sourcePort = buffer.getShort(offset) & 0xFFFF;
            destinationPort = buffer.getShort(offset + 2) & 0xFFFF;
            // Keeps all 32 bits unsigned inside a long; 0xFFFFFFFF stays 4294967295.
            sequenceNumber = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
            acknowledgementNumber = buffer.getInt(offset + 8) & 0xFFFFFFFFL;
            // The data offset is in the high nibble: 0x80 gives 8 * 4 = 32 bytes.
            headerLength = ((buffer.get(offset + 12) & 0xF0) >> 4) * 4;
            flags = buffer.get(offset + 13);
        }

        public boolean isFIN() {
            return (flags & FIN) == FIN;
        }

        public boolean isSYN() {
            return (flags & SYN) == SYN;
        }

        public boolean isRST() {
            return (flags & RST) == RST;
        }

        public boolean isPSH() {
            return (flags & PSH) == PSH;
        }

        public boolean isACK() {
            return (flags & ACK) == ACK;
        }

        String flagsString() {
            StringBuilder sb = new StringBuilder();
            if (isSYN()) sb.append("SYN|");
            if (isFIN()) sb.append("FIN|");
            if (isRST()) sb.append("RST|");
            if (isPSH()) sb.append("PSH|");
            if (isACK()) sb.append("ACK|");
            // Drops the trailing "|": SYN plus ACK prints as "SYN|ACK", and no flags gives "".
            return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
        }
    }

    public static class UDPHeader {
        public int sourcePort;
        public int destinationPort;
        public int length;

        UDPHeader(ByteBuffer buffer, int offset) {
            sourcePort = buffer.getShort(offset) & 0xFFFF;
            destinationPort = buffer.getShort(offset + 2) & 0xFFFF;
            // Includes the 8-byte header, which is why toString subtracts it.
            length = buffer.getShort(offset + 4) & 0xFFFF;
        }
    }
}
