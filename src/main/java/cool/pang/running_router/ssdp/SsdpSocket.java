/*
 * Wraps one UDP socket bound to a free local port. send goes to the fixed target, and each receive
 * call returns one datagram, so callers loop until it throws.
 */
package cool.pang.running_router.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * 发送 SSDP 请求并接收单播应答。目的地址默认是 SSDP 组播地址，系统属性 ssdp.address
 * （"主机:端口"）可改指别处。receive 最多等 5 秒，超时关闭套接字并抛出
 * SocketTimeoutException。
 */
public class SsdpSocket {
    private static final int TIMEOUT_MS = 5000;
    private final DatagramSocket socket;
    private final InetSocketAddress target;

    public SsdpSocket() throws IOException {
        String address = System.getProperty("ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        target = new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        socket = new DatagramSocket();
        socket.setSoTimeout(TIMEOUT_MS);
    }

    public void send(String data) throws IOException {
        byte[] bytes = data.getBytes("UTF-8");
        socket.send(new DatagramPacket(bytes, bytes.length, target));
    }

    public DatagramPacket receive() throws IOException {
        // A datagram longer than 2048 bytes is cut to 2048. The packet's length gives the size
        // actually received.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(packet);
        } catch (IOException e) {
            // 超时后搜索就结束了，不再收包
            socket.close();
            throw e;
        }
        return packet;
    }

    public void close() {
        socket.close();
    }
}
