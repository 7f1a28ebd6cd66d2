/*
 * Tests the pcap writer behind CaptureController. While capture runs, each packet given to
 * CapturePacket.catchPacket is appended to a file in the controller's directory. A size limit
 * makes it start new files, keeping only the newest two. readPcap parses a file back through its
 * global header and record headers, so tests compare exact bytes. Each test points the controller
 * at a TemporaryFolder, and stop runs after every test to end capture and restore the 2 MiB limit,
 * so neither a running capture nor a lowered limit reaches the next test.
 */
package com.lanvilio.lib.packagecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.Pcap.CapturePacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapturePacketTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CaptureController controller = CaptureController.getCaptureController();

    @After
    public void stop() {
        controller.stopCapture();
        controller.setMaxPacketSize(1024 * 1024 * 2);
    }

    /**
     * A minimal 40-byte IPv4 packet: 0x45 is version 4 with a 5-word header, byte 3 is the total
     * length, and the last byte carries n so packets can be told apart.
     */
    private static byte[] packet(int n) {
        byte[] p = new byte[40];
        p[0] = 0x45;
        p[3] = 40;
        p[39] = (byte) n;
        return p;
    }

    /** The packets of a pcap file, after checking its global header. */
    static List<byte[]> readPcap(File file) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The global header is little-endian: the magic, version 2.4, and the link type at offset
        // 20. Past the 24-byte header, each record has 16 header bytes. The first 8 (the
        // timestamp) are skipped, and the included and original lengths must match.
        assertEquals(0xa1b2c3d4, b.getInt());
        assertEquals(2, b.getShort());
        assertEquals(4, b.getShort());
        assertEquals(101, b.getInt(20)); // raw IP
        b.position(24);
        List<byte[]> packets = new ArrayList<>();
        while (b.hasRemaining()) {
            b.position(b.position() + 8);
            int included = b.getInt();
            assertEquals(included, b.getInt());
            byte[] p = new byte[included];
            b.get(p);
            packets.add(p);
        }
        return packets;
    }

    @Test
    public void startCaptureWritesPacketsToAPcapFileUntilStopped() throws Exception {
        controller.setDirName(new File(folder.getRoot(), "caps").getPath());
        assertTrue(controller.startCapture());
        CapturePacket.catchPacket(ByteBuffer.wrap(packet(1)));
        CapturePacket.catchPacket(ByteBuffer.wrap(packet(2)));
        controller.stopCapture();
        // Packet 3 arrives after stopCapture and must not appear in the file; getFileName still
        // names the stopped capture's file.
        CapturePacket.catchPacket(ByteBuffer.wrap(packet(3)));

        File file = new File(controller.getDirName(), controller.getFileName());
        List<byte[]> packets = readPcap(file);
        assertEquals(2, packets.size());
        assertArrayEquals(packet(1), packets.get(0));
        assertArrayEquals(packet(2), packets.get(1));
    }

    @Test
    public void rolloverKeepsThePreviousFullFileAndTheNewOne() throws Exception {
        controller.setDirName(folder.getRoot().getPath());
        // 24 + 2 × 56 = 136 bytes holds the header and two records, so packets 3, 5 and 7 each
        // open a new file.
        controller.setMaxPacketSize(24 + 2 * (16 + 40)); // two packets a file
        controller.startCapture();
        List<String> created = new ArrayList<>();
        created.add(controller.getFileName());
        for (int n = 1; n <= 7; n++) {
            Thread.sleep(2); // file names carry the millisecond
            CapturePacket.catchPacket(ByteBuffer.wrap(packet(n)));
            if (!created.contains(controller.getFileName())) {
                created.add(controller.getFileName());
                int count = created.size();
                // Whenever a new file appears, the folder must hold exactly that file and its
                // predecessor. For example, after packet 5 opens the third file, the first one is
                // gone.
                assertEquals(new HashSet<>(created.subList(count - 2, count)),
                        new HashSet<>(Arrays.asList(folder.getRoot().list())));
            }
        }
        assertEquals(4, created.size()); // packets 3, 5 and 7 opened new files
        controller.stopCapture();

        List<byte[]> full = readPcap(new File(folder.getRoot(), created.get(2)));
        assertEquals(2, full.size());
        assertArrayEquals(packet(5), full.get(0));
        assertArrayEquals(packet(6), full.get(1));
        List<byte[]> last = readPcap(new File(folder.getRoot(), created.get(3)));
        assertEquals(1, last.size());
        assertArrayEquals(packet(7), last.get(0));
        assertFalse(new File(folder.getRoot(), created.get(1)).exists());
    }
}
