/*
 * Wraps raw PCM audio in a 44-byte RIFF/WAVE header so it can be played as a .wav file.
 * copyWaveFile takes the input's byte length, writes the header through WriteWaveFileHeader, then
 * copies the samples after it unchanged. The format is fixed at 16 kHz, mono, 16 bits per sample,
 * and the input is not inspected, so it must already be in that format.
 */
package com.dorrobex.aliyunrealtimevoicemodule;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmToWav {

    private final static int RECORDER_BPP = 16;
    private static int frequency = 16000;
    private static int recBufSize = 640;
    public static void copyWaveFile(String sInput, String sOutput) throws IOException {
        long totalAudioLen;
        long totalDataLen;
        long longSampleRate = frequency;
        int channels = 1;
        // 16 bits × 16000 samples × 1 channel / 8 gives 32000 bytes per second.
        long byteRate = RECORDER_BPP * frequency * channels / 8;
        byte[] data = new byte[recBufSize];
        try (FileInputStream in = new FileInputStream(sInput);
             FileOutputStream out = new FileOutputStream(sOutput)) {
            // The header needs the data length before any samples are written, so the size is read
            // from the channel up front. For example, 64000 audio bytes give a RIFF size of 64036
            // and a 64044-byte file.
            totalAudioLen = in.getChannel().size();
            // RIFF块数据长度
            totalDataLen = totalAudioLen + 36;

            // 填入参数
            WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            int len;
            // The data is copied in 640-byte reads. The last read may be shorter, so only len
            // bytes are written.
            while ((len = in.read(data)) != -1) {
                out.write(data, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // 前44个字节分别表示内容
    private static void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        // Every multi-byte field is little-endian, low byte first.
        byte[] header = new byte[44];
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // A RIFF size of 64036 (0xFA24) is stored as 0x24, 0xFA, 0x00, 0x00.
        header[4] = (byte) (totalDataLen & 0xff);// 数据大小
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';// WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // FMT Chunk
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // 数据大小
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // 编码方式 1为PCM编码格式
        header[20] = 1; // format = 1
        header[21] = 0;
        header[22] = (byte) channels;// 通道数
        header[23] = 0;
        // 16000 is 0x3E80, stored as 0x80, 0x3E, 0x00, 0x00.
        header[24] = (byte) (longSampleRate & 0xff);// 采样率，每个通道的播放速度
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        // 32000 is 0x7D00, stored as 0x00, 0x7D, 0x00, 0x00.
        header[28] = (byte) (byteRate & 0xff);// 音频数据传送速率,采样率*通道数*采样深度/8
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align is fixed at 2, which is 1 channel × 16 bits / 8. It does not follow channels
        // if that argument changes.
        header[32] = (byte) (2); // block align 块对齐（字节）=通道数×采样位数 /8
        header[33] = 0;
        header[34] = RECORDER_BPP;  //采样位数
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data chunk size is the raw audio length, which is 8 bytes less than the RIFF size
        // written above.
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        out.write(header, 0, 44);
    }

}
