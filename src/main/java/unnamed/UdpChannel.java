/*
 * Sends and receives Frames over a UDP socket bound to a local port and connected to one remote
 * address, so datagrams from other senders are not delivered. Both receive paths read into the
 * same 4096-byte buffer and wrap it without copying, so a returned Frame is overwritten by the
 * next receive unless copied first. A timeout yields null. Errors on a socket that is already
 * closed become null or false instead of exceptions.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpChannel {

    private final byte[] receiveBuffer = new byte[4096];
    private final DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    private DatagramSocket socket;

    public UdpChannel(int port, InetSocketAddress remote) throws SocketException {
        socket = new DatagramSocket(port);
        socket.setSoTimeout(1);
        // Rebuilds the address from its host string, so remote must be resolved; an unresolved
        // address makes getAddress return null and this line throw.
        socket.connect(new InetSocketAddress(remote.getAddress().getHostAddress(), remote.getPort()));
    }

    public Frame receive(int timeout, boolean reuse) throws IOException {
        try {
            DatagramPacket dp;
            if (reuse) {
                dp = receivePacket;
            }
            else {
                int length = receiveBuffer.length;
                dp = new DatagramPacket(receiveBuffer, length);
            }

            // The timeout is in milliseconds and stays set for later calls; 0 blocks until a
            // datagram arrives.
            socket.setSoTimeout(timeout);
            socket.receive(dp);
            return new Frame(dp.getData(), dp.getLength());
        }
        catch (SocketTimeoutException ignored) {
        }
        catch (IOException e) {
            if (!socket.isClosed()) {
                throw new IOException(e);
            }
        }
        return null;
    }


    public void close() {
        socket.close();
    }

    /**
     * A failure to set the timeout is ignored, and the previous value stays in force.
     */
    public void setTimeout(int timeout) {
        try {
            socket.setSoTimeout(timeout);
        }
        catch (SocketException e) {

        }
    }


    public boolean send(Frame frame) throws IOException {
        try {
            socket.send(new DatagramPacket(frame.getBuffer(), frame.getLength()));
            return true;
        }
        catch (IOException e) {
            if (!socket.isClosed()) {
                throw new IOException(e);
            }
            return false;
        }

    }
}
