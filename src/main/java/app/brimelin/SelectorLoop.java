/*
 * Runs one thread over the selector owned by ConnectionManager, routing each selected key by
 * channel type. A TCP key first has its non-blocking connect started or finished, and a UDP key is
 * connected on its first writable selection. Once connected, the read and write work goes to tasks
 * on a thread pool. Session flags control whether a new task is started on each selection. The
 * shared static locks are held around the blocking select and around the key iteration. stop sets
 * a flag and wakes the selector, and run shuts the pool down once the loop exits.
 */
package app.brimelin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import packet.ErrorResponseBuilder;

/**
 * Runs the selector loop: connects pending TCP and UDP channels and hands
 * readable and writable keys to reader and writer tasks on a thread pool.
 */
public class SelectorLoop implements Runnable {
    /**
     * The same buffer queue is passed to every ReadTask.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> bufferQueue;
    private final OutputSink listener;

    public static final Object selectLock = new Object();
    public static final Object keyLock = new Object();

    /**
     * Volatile so that a stop() call from another thread is seen by the loop thread.
     */
    private volatile boolean stopRequested = false;

    private Selector selector;

    /**
     * There are 16 core threads and up to 0x7fff threads in all, and extra threads end after 10
     * seconds idle. The SynchronousQueue holds no tasks, so each execute hands work to an idle
     * thread or starts a new one. Past the maximum, execute throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(16, 0x7fff,
            10L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public SelectorLoop(OutputSink listener) {
        this.listener = listener;
        bufferQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    }

    private void dispatch(SelectionKey key, Connection session) {
        try {
            if ((key.isValid() && key.isWritable()) && !session.isWriting()) {
                if (session.isAlive() && session.hasPendingWrite()) {
                    session.setProcessing(true);
                    executor.execute(new PacketWriter(listener, session));
                }
            }

            if ((key.isValid() && key.isReadable()) && !session.isReading()) {
                // The flag is set before the task is submitted, so a readable key selected again
                // meanwhile does not start a second reader.
                session.setReading(true);
                executor.execute(new ReadTask(listener, session, bufferQueue));
            }
        } catch (CancelledKeyException e) {
            // the connection may already be closed
        }
    }

    private void handleTcpKey(SelectionKey key) throws IOException {
        if (!key.isValid()) {
            return;
        }
        SocketChannel channel = (SocketChannel) key.channel();
        Connection session = ConnectionManager.get().findConnection(channel);
        if (session == null) {
            return;
        }
        boolean success = false;
        // A connect is started only while the channel is neither connected nor pending, so it is
        // attempted once per session.
        if (!session.isConnectFinished() && key.isConnectable()) {
            if (!channel.isConnected() && !channel.isConnectionPending()) {
                String destination = AddressUtil.normalizeHost(session.getHost());
                int port = session.getPort();
                try {
                    // A non-blocking connect returns true only when it completes at once;
                    // otherwise it is left pending.
                    success = channel.connect(new InetSocketAddress(destination, port));
                } catch (UnresolvedAddressException e) {
                    // Any connect failure marks the session failed, and with success false and
                    // nothing pending the channel is not dispatched.
                    session.setFailed(true);
                } catch (UnsupportedAddressTypeException e) {
                    session.setFailed(true);
                } catch (SecurityException e) {
                    session.setFailed(true);
                } catch (IOException e) {
                    session.setFailed(true);
                }
            }
            if (success) {
                session.setConnectFinished(true);
            } else if (channel.isConnectionPending()) {
                // A refused connect is answered with a reset at once, and the flow is dropped.
                try {
                    // finishConnect returns false while the connect is still in progress, so it is
                    // tried again on a later selection.
                    success = channel.finishConnect();
                } catch (IOException e) {
                    // The reply, built from the session's source address and port, goes to the
                    // listener before the session is removed, and the return skips dispatch.
                    listener.write(ErrorResponseBuilder.build(session.getSourceIp(), session.getSourcePort(), 0));
                    ConnectionManager.get().remove(session);
                    return;
                }
                session.setConnectFinished(success);
            }
        }
        // Unconnected channels are never dispatched, so no reads or writes run before the connect
        // completes.
        if (channel.isConnected()) {
            dispatch(key, session);
        }
    }

    private void handleUdpKey(SelectionKey key) {
        if (!key.isValid()) {
            return;
        }
        DatagramChannel channel = (DatagramChannel) key.channel();
        Connection session = ConnectionManager.get().findConnection(channel);
        if (session == null) {
            return;
        }
        // A datagram channel has no OP_CONNECT: it is connected on its first writable selection.
        if (!session.isConnectFinished() && key.isWritable()) {
            String destination = AddressUtil.normalizeHost(session.getHost());
            int port = session.getPort();
            InetSocketAddress remote = new InetSocketAddress(destination, port);
            try {
                // connect returns the channel, which is stored back on the session.
                channel = channel.connect(remote);
                session.setChannel(channel);
                session.setConnectFinished(channel.isConnected());
            } catch (Exception e) {
                // Any exception marks the session failed and leaves the channel unconnected, so it
                // is not dispatched.
                session.setFailed(true);
            }
        }
        if (channel.isConnected()) {
            dispatch(key, session);
        }
    }

    private void selectLoop() {
        for (;;) {
            if (stopRequested) {
                break;
            }

            try {
                synchronized (selectLock) {
                    selector.select();
                }
            } catch (IOException e) {
                // on a select error, wait briefly before retrying
                synchronized (this) {
                    try {
                        // Pauses 100 ms; an interrupt only ends the pause early.
                        this.wait(100);
                    } catch (InterruptedException e1) {
                    }
                }
                continue;
            }

            // Checked again after select, since stop() wakes the selector to end the loop.
            if (stopRequested) {
                break;
            }

            synchronized (keyLock) {
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    SelectableChannel channel = key.channel();
                    if (channel instanceof SocketChannel) {
                        try {
                            handleTcpKey(key);
                        } catch (IOException e) {
                            synchronized (key) {
                                // An IOException from the TCP path cancels the key, so the
                                // selector drops that channel.
                                key.cancel();
                            }
                        }
                    } else if (channel instanceof DatagramChannel) {
                        handleUdpKey(key);
                    }
                    // The selector never clears its selected set, so without this remove the same
                    // key would be handled again on the next pass.
                    keys.remove();
                    if (stopRequested) {
                        // Breaking here leaves the unprocessed keys in the selected set.
                        break;
                    }
                }
            }
        }
    }

    public void stop() {
        stopRequested = true;
        // Wakes a blocked select so that the loop sees the flag without waiting for I/O.
        ConnectionManager.get().getSelector().wakeup();
    }

    @Override
    public void run() {
        selector = ConnectionManager.get().getSelector();
        selectLoop();
        // Lets submitted tasks finish but accepts no new ones, and does not wait for them.
        executor.shutdown();
    }
}
// kate: replace-tabs on; indent-width 4;
