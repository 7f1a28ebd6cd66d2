/*
 * Opens the file and writes the 24-byte global header at once, then appends one record per
 * addPacket call; close ends the file. size counts every byte written so far and is checked before
 * each record, so the file never grows past the limit.
 */
package com.lanvilio.lib.packagecapture.Pcap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 写pcap文件（libpcap格式，链路类型RAW，每个包是一个IPv4包），文件大小有上限
 */
public class PcapFileWriter {
    private static final int GLOBAL_HEADER_SIZE = 24;
    private static final int RECORD_HEADER_SIZE = 16;
    private static final int SNAPLEN = 65535;
    private static final int LINKTYPE_RAW = 101;

    private final OutputStream out;
    private long size;
    /**
     * Long.MAX_VALUE leaves the file unbounded until setLimit is called.
     */
    private long limit = Long.MAX_VALUE;

    public PcapFileWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        // The magic number, then version 2.4, then a time zone and accuracy of 0.
        writeInt(0xa1b2c3d4);
        writeShort(2);
        writeShort(4);
        writeInt(0);
        writeInt(0);
        writeInt(SNAPLEN);
        writeInt(LINKTYPE_RAW);
        // Flushed here so the header reaches the file even if no packet ever follows.
        out.flush();
        size = GLOBAL_HEADER_SIZE;
    }

    /**
     * 文件的最大尺寸（字节，包括文件头）
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * 写入一个包；写入后会超过上限时不写，返回false
     */
    public synchronized boolean addPacket(byte[] packet) throws IOException {
        long recordSize = RECORD_HEADER_SIZE + packet.length;
        // Example: with a limit of 1000, each 100-byte packet costs 116 bytes. Eight packets bring
        // size from 24 to 952, and a ninth would make 1068, so it is refused.
        if (size + recordSize > limit) {
            return false;
        }
        long now = System.currentTimeMillis();
        writeInt((int) (now / 1000));
        // The millisecond remainder becomes microseconds: 1234567 ms gives 1234 s and 567000 µs.
        writeInt((int) (now % 1000 * 1000));
        writeInt(packet.length);
        // Captured and original lengths are equal because nothing is cut.
        writeInt(packet.length);
        out.write(packet);
        // Each record is pushed out of the buffer at once, so a reader of the file sees it before
        // close.
        out.flush();
        size += recordSize;
        return true;
    }

    public synchronized void close() {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 小端序，读者按魔数判断字节序
    private void writeInt(int v) throws IOException {
        // write(int) keeps only the low 8 bits, so each shift emits one byte, lowest first.
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    private void writeShort(int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
    }
}
