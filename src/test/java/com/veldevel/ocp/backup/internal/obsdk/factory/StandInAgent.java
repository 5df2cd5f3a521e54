package com.veldevel.ocp.backup.internal.obsdk.factory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent stand-in (stubs/agent/agent_stub.py) on a free loopback port, started and awaited as the tests use it;
 * a host row points at it with {@code publish_ports} = {@link #getPort()} + ",1".
 */
public final class StandInAgent implements AutoCloseable {

    private final int port;
    private final Process process;

    /**
     * Starts the stand-in; a null root leaves its file backup root at the default /obbackup.
     */
    public StandInAgent(Path fileBackupRoot) throws IOException, InterruptedException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("python3", "stubs/agent/agent_stub.py", "--port",
                String.valueOf(port), "--bind", "127.0.0.1"));
        if (fileBackupRoot != null) {
            command.addAll(List.of("--file-backup-root", fileBackupRoot.toString()));
        }
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("agent stand-in did not start on port " + port);
    }

    public int getPort() {
        return port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
