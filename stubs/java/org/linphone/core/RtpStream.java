/* Stand-in for the Linphone SDK's media streams, see README: one small RTP packet every 20 ms to the peer's SDP
 * address, received on the port of our SDP, and once a second CallStats from what was really sent and received. */
package org.linphone.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class RtpStream {
    private static final int HEADER = 12;
    private final Call call;
    private final StreamType type;
    private final DatagramSocket socket;
    private final int ssrc = new Random().nextInt();
    private final int payloadSize;
    private volatile InetSocketAddress remote;
    /** Whether packets go out; the stream keeps receiving either way. */
    volatile boolean sending;
    /** The frame size written into outgoing video packets. */
    volatile VideoDefinition definition;
    private ScheduledExecutorService timer;
    private char sequence;
    private long startNanos;
    // Counters of the current second, guarded by this.
    private long bytesSent, bytesReceived, packetsSent, packetsReceived;
    private long echoLost, echoReceived, peerLost, peerReceived, delaySum, delayCount;
    private int echoNext = -1, peerNext = -1;
    private VideoDefinition receivedDefinition;
    private double jitter, lastTransit = Double.NaN;

    RtpStream(Call call, StreamType type, InetAddress local) throws IOException {
        this.call = call;
        this.type = type;
        this.payloadSize = type == StreamType.Video ? 400 : 160;
        socket = new DatagramSocket(0, local);
    }

    int port() {
        return socket.getLocalPort();
    }

    /** Points the stream at the peer and starts it once. */
    synchronized void start(InetSocketAddress peer) {
        remote = peer;
        if (timer != null) {
            return;
        }
        startNanos = System.nanoTime();
        timer = Executors.newScheduledThreadPool(1);
        timer.scheduleAtFixedRate(this::send, 0, 20, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::report, 1, 1, TimeUnit.SECONDS);
        Thread receiver = new Thread(this::receive, "rtp-" + type);
        receiver.setDaemon(true);
        receiver.start();
    }

    synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
        }
        socket.close();
    }

    private void send() {
        if (!sending || remote == null) {
            return;
        }
        ByteBuffer packet = ByteBuffer.allocate(HEADER + payloadSize);
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
        // The payload is not encoded media: after the RTP header it holds the send time in
        // nanoseconds and, while a definition is set, the width and height, whereas the Linphone
        // SDK sends codec output and RTCP reports.
        packet.put((byte) 0x80).put((byte) (type == StreamType.Video ? 96 : 0)).putChar(sequence++)
                .putInt((int) (elapsedMs * clockRate() / 1000)).putInt(ssrc).putLong(System.nanoTime());
        VideoDefinition sent = definition;
        if (sent != null) {
            packet.putInt(sent.getWidth()).putInt(sent.getHeight());
        }
        try {
            socket.send(new DatagramPacket(packet.array(), packet.capacity(), remote));
            synchronized (this) {
                bytesSent += packet.capacity();
                packetsSent++;
            }
        } catch (IOException e) {
            Factory.log(LogLevel.Warning, "RTP send failed: " + e);
        }
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            if (datagram.getLength() < HEADER) {
                continue;
            }
            ByteBuffer packet = ByteBuffer.wrap(buffer, 0, datagram.getLength());
            int seq = packet.getChar(2);
            long timestamp = packet.getInt(4) & 0xffffffffL;
            boolean echo = packet.getInt(8) == ssrc;
            long now = System.nanoTime();
            synchronized (this) {
                bytesReceived += datagram.getLength();
                packetsReceived++;
                double transit = (now - startNanos) / 1e6 - timestamp * 1000.0 / clockRate();
                if (!Double.isNaN(lastTransit)) {
                    jitter += (Math.abs(transit - lastTransit) - jitter) / 16;
                }
                lastTransit = transit;
                if (echo) {
                    echoLost += gap(echoNext, seq);
                    echoNext = (seq + 1) & 0xffff;
                    echoReceived++;
                    if (datagram.getLength() >= HEADER + 8) {
                        // Round-trip delay comes only from our own packets that the peer sends
                        // back, recognised by our SSRC, while the SDK takes it from RTCP reports.
                        delaySum += now - packet.getLong(HEADER);
                        delayCount++;
                    }
                    if (type == StreamType.Video && datagram.getLength() >= HEADER + 16) {
                        receivedDefinition = new VideoDefinition(packet.getInt(HEADER + 8), packet.getInt(HEADER + 12));
                    }
                } else {
                    peerLost += gap(peerNext, seq);
                    peerNext = (seq + 1) & 0xffff;
                    peerReceived++;
                }
            }
        }
    }

    private static long gap(int expected, int seq) {
        int missing = (seq - expected) & 0xffff;
        return expected < 0 || missing > 1000 ? 0 : missing;
    }

    private int clockRate() {
        return type == StreamType.Video ? 90000 : 8000;
    }

    /** Turns the last second's counters into CallStats and hands them to the call. */
    private void report() {
        CallStats stats = new CallStats();
        float sentRate;
        float receivedRate;
        VideoDefinition received;
        synchronized (this) {
            stats.type = type;
            stats.uploadBandwidth = bytesSent * 8 / 1000f;
            stats.downloadBandwidth = bytesReceived * 8 / 1000f;
            // Sender loss is measured on our packets that come back, not on the peer's RTCP
            // reports as in the SDK, so it stays 0 when nothing is returned.
            stats.senderLossRate = percent(echoLost, echoReceived);
            stats.receiverLossRate = percent(peerLost, peerReceived);
            stats.roundTripDelay = delayCount == 0 ? 0 : delaySum / (float) delayCount / 1e9f;
            stats.jitterMs = (float) jitter;
            InetSocketAddress peer = remote;
            stats.ipFamilyOfRemote = peer == null ? AddressFamily.Unspec
                    : peer.getAddress() instanceof Inet6Address ? AddressFamily.Inet6 : AddressFamily.Inet;
            sentRate = packetsSent;
            receivedRate = packetsReceived;
            received = packetsReceived > 0 ? receivedDefinition : null;
            bytesSent = bytesReceived = packetsSent = packetsReceived = 0;
            echoLost = echoReceived = peerLost = peerReceived = delaySum = delayCount = 0;
        }
        call.onStats(stats, sentRate, receivedRate, sending ? definition : null, received);
    }

    private static float percent(long lost, long received) {
        return lost + received == 0 ? 0 : lost * 100f / (lost + received);
    }
}
