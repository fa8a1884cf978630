/*
 * Records mono 16-bit microphone audio at 11025 Hz and streams it to host:port as 320-byte UDP
 * datagrams from its own thread. run creates the socket and recorder, then reads and sends in a
 * loop until stopRequested is set. shutdown is called from another thread: it sets the flag, then
 * stops and releases the recorder and closes the socket, so the loop ends at its next check.
 */
package com.belnenex.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 音频发送类
 * 录制音频并通过UDP发送到服务器
 */
public class AudioSenderThread extends Thread {
    private final String host;
    private final int port;

    private final int sampleRate = 11025;
    private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecord;
    private DatagramSocket socket;
    /**
     * volatile so the write made in shutdown on another thread is seen by the loop in run.
     */
    private volatile boolean stopRequested;

    public AudioSenderThread(String host, int port) {
        this.host = host;
        this.port = port;
    }


    /**
     * 尝试优雅关闭线程，不保证立即退出。
     */
    public void shutdown() {
        stopRequested = true;

        // 先停止并释放 AudioRecord
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException  e) {
                // 未初始化时调用 stop 会抛异常
                e.printStackTrace();
            }
        }

        // 然后关闭 socket
        if (socket != null) {
            try {
                socket.disconnect();
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 音频捕获并发送线程
     */
    @Override
    public void run() {

        try {
            socket = new DatagramSocket();
            // A 2048-byte send buffer holds about six of the 320-byte packets.
            socket.setSendBufferSize(2048);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // 256 rotating buffers of 320 bytes. Each read is 160 samples, about 14.5 ms at 11025
            // Hz, and a buffer is reused only after 255 other reads.
            byte[][] buffers = new byte[256][320];
            int index = 0;
            InetAddress address = InetAddress.getByName(host);

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioFormat, minBufferSize);
            audioRecord.startRecording();

            while (!stopRequested) {
                try {
                    //读取音频数据
                    byte[] audioData = buffers[index % buffers.length];
                    // The count returned by read is not used; the packet always carries all 320
                    // bytes.
                    audioRecord.read(audioData, 0, audioData.length);
                    DatagramPacket packet = new DatagramPacket(audioData,
                            audioData.length, address, port);
                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                index++;

            }
            // A shutdown that came before the recorder and socket existed could not release them.
            audioRecord.release();
            if (socket != null) socket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IllegalStateException  e) {
            e.printStackTrace();
        }

    }

}
