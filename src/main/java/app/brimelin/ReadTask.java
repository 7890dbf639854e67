package app.brimelin;

import packet.ErrorResponseBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads what the remote end sent on a connection's channel and writes it to the output sink as
 * packets to the app: TCP in segments of at most MSS bytes within the app's window, UDP as one
 * datagram. Buffers are taken from and given back to the shared queue.
 */
class ReadTask implements Runnable {
    private static final int MSS = 1460;

    private final OutputSink output;
    private final Connection session;
    private final ConcurrentLinkedQueue<ByteBuffer> buffers;

    ReadTask(OutputSink output, Connection session, ConcurrentLinkedQueue<ByteBuffer> buffers) {
        this.output = output;
        this.session = session;
        this.buffers = buffers;
    }

    @Override
    public void run() {
        ByteBuffer buffer = buffers.poll();
        if (buffer == null) buffer = ByteBuffer.allocate(0x10000);
        buffer.clear();
        AbstractSelectableChannel channel = session.getChannel();
        try {
            if (channel instanceof SocketChannel) {
                buffer.limit(Math.max(0, Math.min(buffer.capacity(), session.getSendWindow())));
                int n = ((SocketChannel) channel).read(buffer);
                if (n > 0) session.setAnswered();
                for (int off = 0; off < n; off += MSS) {
                    byte[] data = Arrays.copyOfRange(buffer.array(), off, Math.min(n, off + MSS));
                    output.write(session.packet(Connection.PSH | Connection.ACK, Connection.WINDOW, data));
                }
                if (n < 0) {
                    PacketWriter.recordHost(session);
                    if (session.closeFromRemote()) ConnectionManager.get().remove(session);
                }
            } else if (channel instanceof DatagramChannel) {
                int n = ((DatagramChannel) channel).read(buffer);
                if (n > 0) output.write(session.datagram(Arrays.copyOf(buffer.array(), n)));
            }
        } catch (IOException e) {
            if (channel instanceof SocketChannel) {
                PacketWriter.recordHost(session);
                output.write(ErrorResponseBuilder.build(session.getSourceIp(), session.getSourcePort(), 0));
            }
            session.setFailed(true);
        } finally {
            buffers.offer(buffer);
            session.setReading(false);
        }
    }
}
