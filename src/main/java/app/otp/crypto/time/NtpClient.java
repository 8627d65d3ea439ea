/*
 * Sends one client-mode SNTP packet over UDP, waits up to timeout milliseconds for the reply, and
 * keeps the server's transmit time as a Date. request must run before readTime, which returns null
 * until a reply has been read. close releases the socket that request opened.
 */
package app.otp.crypto.time;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

/**
 * A small SNTP client (RFC 4330): request() asks a time server, readTime() gives its answer.
 */
public class NtpClient {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public int timeout = 10000;
    public int port = 123;
    private DatagramSocket socket;
    private Date time;

    // null / -1 = any local address / port
    public void request(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        // Math.max maps a negative local port to 0, so InetSocketAddress accepts it and the system
        // picks a port.
        socket = new DatagramSocket(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        socket.setSoTimeout(timeout);
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
        socket.send(new DatagramPacket(buffer, buffer.length, host, port));
        DatagramPacket response = new DatagramPacket(new byte[48], 48);
        socket.receive(response);
        byte[] data = response.getData();
        // The low three bits of the first byte are the mode, and 4 means server. A packet shorter
        // than 48 bytes or with any other mode is rejected.
        if (response.getLength() < 48 || (data[0] & 0x7) != 4) {
            throw new IOException("not an NTP server answer");
        }
        // transmit timestamp: seconds and fraction since 1900 at offset 40
        long seconds = readUnsigned(data, 40) - SECONDS_1900_TO_1970;
        long fraction = readUnsigned(data, 44);
        // The 32-bit fraction is scaled to milliseconds: 0x80000000 * 1000 / 0x100000000 = 500 ms.
        // Subtracting 2208988800 s moves the epoch from 1900 to 1970.
        time = new Date(seconds * 1000 + fraction * 1000 / 0x100000000L);
    }

    private static long readUnsigned(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian assembly; the 0xFF mask stops sign extension, so bytes FF FF FF FF give
            // 4294967295, not -1.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public Date readTime() {
        return time;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
