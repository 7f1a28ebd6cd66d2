/*
 * Writes copies of packets into pcap files under dirName and rotates to a new timestamped file
 * whenever the current PcapFileWriter rejects a packet. All state is static. startCapturePacket
 * must run first: it resets the rotation counters and opens the first writer. catchPacket then
 * appends packets, and stopCapturePacket closes the writer and turns capturing off. Rotation
 * cycles through three path slots in filePathSet, and from the second rotation on it deletes the
 * file from the slot before the one being left, so the just-filled file and the new one are kept.
 */
package com.lanvilio.lib.packagecapture.Pcap;

import com.lanvilio.lib.packagecapture.Main.CaptureController;
import com.lanvilio.lib.packagecapture.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CapturePacket {
    private static String dirName = SDCardUtils.getSDCardPath() + "PacketCapture";
    /**
     * Paths of the three rotation slots, indexed by iFileToWrite; each new file's path is stored
     * in the current slot.
     */
    private static String[] filePathSet = new String[3];
    private static int iFileToWrite = 0;//目前正在写入的文件编号
    /**
     * Becomes true on a session's second rotation, when iFileToWrite is 1, and stays true until
     * the next start, so every later rotation deletes a file.
     */
    private static boolean toDeleteOldest = false;
    /**
     * Set before any file exists; catchPacket and TCPNetInput check it before copying a packet.
     */
    public static boolean isCapturing = false;
    private static String filePath;
    private static String fileName;
    private static File writePcapFile;

    /** The <code>PcapFileWriter</code> used to write to the dump file. */
    private static PcapFileWriter pcapFileWriter;


    public static boolean startCapturePacket() {
        isCapturing = true;
        filePathSet = new String[]{"", "", ""};
        toDeleteOldest = false;
        iFileToWrite = 0;
        File dir;
        filePath = null;

        CaptureController.getCaptureController().getLogger().d("CapturePacket", "dirName is " + dirName);

        try {
            dir = new File(dirName);
            if (dir != null && !dir.exists()) {

                dir.mkdirs();
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date curDate = new Date();
            String str = formatter.format(curDate);
            filePath = dirName + "/PackageCapture_" + str + ".pcap";

            writePcapFile = new File(filePath);
            filePathSet[0] = filePath;
            fileName = "PackageCapture_" + str + ".pcap";

            writePcapFile.createNewFile();
            pcapFileWriter = new PcapFileWriter(writePcapFile);
            pcapFileWriter.setLimit(CaptureController.getCaptureController().getMaxPacketSize());

            CaptureController.getCaptureController().getLogger().d("CapturePacket", "maxPacketSize is " + CaptureController.getCaptureController().getMaxPacketSize());
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Synchronized with nextPcapFile and stopCapturePacket so a write cannot interleave with a
     * rotation or close. It drains the buffer from position to limit, so callers pass a duplicate.
     */
    public static synchronized void catchPacket(ByteBuffer packet) {
        if (!isCapturing)
            return;

        if (pcapFileWriter == null) {
            CaptureController.getCaptureController().getLogger().d("Capture Packet", "创建文件失败");
            return;
        }
        // Starts true, so an exception from addPacket is only logged and does not cause a
        // rotation.
        boolean ret = true;
        int length = packet.remaining();
        byte[] dst = new byte[length];
        packet.get(dst, 0, length);
        try {
            ret = pcapFileWriter.addPacket(dst);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ret) {
            CaptureController.getCaptureController().getLogger().d("Capture Packet", "包达到上限");
            CaptureController.getCaptureController().getLogger().d("Capture Packet", "iFileToWrite = " + iFileToWrite);

            if (iFileToWrite == 1) {
                toDeleteOldest = true;
            }

            if (toDeleteOldest) {
                CaptureController.getCaptureController().getLogger().d("catchPacket:", "toDeleteOldest is true");
                int fileToDelete;

                // Slot before the current one: with iFileToWrite 1 this is (1+2)%3 = 0, the first
                // file; at 2 it is 1; at 0 it is 2. The file that was just filled is not touched.
                fileToDelete = (iFileToWrite + 2) % 3;
                CaptureController.getCaptureController().getLogger().d("catchPacket:", "fileToDelete = " + fileToDelete);

                PcapFileDeleter.deleteFile(filePathSet[fileToDelete]);
            } else {
                CaptureController.getCaptureController().getLogger().d("catchPacket:", "toDeleteOldest is false");
            }


            // Must advance before nextPcapFile, which stores the new path at
            // filePathSet[iFileToWrite]; 1 becomes 2, and 2 wraps to 0.
            iFileToWrite = (iFileToWrite + 1) % 3;
            nextPcapFile();

            try {
                // Retries the rejected packet in the new file; the result is not checked.
                pcapFileWriter.addPacket(dst);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static synchronized void nextPcapFile() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date curDate = new Date();
            String str = formatter.format(curDate);
            filePath = dirName + "/PackageCapture_" + str + ".pcap";

            writePcapFile = new File(filePath);
            filePathSet[iFileToWrite] = filePath;
            fileName = "PackageCapture_" + str + ".pcap";

            writePcapFile.createNewFile();

            if (pcapFileWriter != null)
                pcapFileWriter.close();

            pcapFileWriter = new PcapFileWriter(writePcapFile);
            pcapFileWriter.setLimit(CaptureController.getCaptureController().getMaxPacketSize());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void stopCapturePacket() {
        //关闭当前包
        if (pcapFileWriter != null) {
            pcapFileWriter.close();
            pcapFileWriter = null;
        }

        isCapturing = false;
    }

    public static ByteBuffer clone(ByteBuffer original) {
        // The duplicate shares the bytes but has its own position and limit, so flipping and
        // draining it leaves the original's position as it was.
        return original.duplicate();

    }


    public static void setDirName(String dirName) {
        CapturePacket.dirName = dirName;
    }

    public static String getDirName() {
        return dirName;
    }

    public static String getFileName() {
        return fileName;
    }

}
