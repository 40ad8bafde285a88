package com.sylefen.ews;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement backend (stubs/server) at the address the build hands the app
 * (system property ews.domain), on a copy of its sample data under target/, and waits on the
 * app's background calls while the main looper runs.
 */
public final class Backend {
    public static final Path DATA = Paths.get("target/server-data");
    private static Process sProcess;

    private Backend() {
    }

    public static int port() {
        String hostPort = System.getProperty("ews.domain");
        return Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
    }

    /** Starts the server on a fresh copy of the sample data unless it is already up. */
    public static synchronized void start() throws Exception {
        if (isUp()) {
            return;
        }
        if (Files.exists(DATA)) {
            try (Stream<Path> paths = Files.walk(DATA)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        copy(Paths.get("stubs/server/data"), DATA);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        sProcess = new ProcessBuilder(java, "stubs/server/EwsServer.java", String.valueOf(port()), DATA.toString())
                .inheritIO().start();
        final Process process = sProcess;
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!isUp()) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IllegalStateException("backend did not start");
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() throws Exception {
        if (sProcess != null) {
            sProcess.destroy();
            sProcess.waitFor();
            sProcess = null;
        }
    }

    private static boolean isUp() {
        try (Socket ignored = new Socket("127.0.0.1", port())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(25);
            SystemClock.sleep(25);
        }
    }

    /** Lets the answers of released calls reach the main looper, and runs it. */
    public static void settle() throws Exception {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A server that takes every connection and answers none until release: with a response the
     * calls get it, with null they fail. Lets a test act while the app's request is in flight.
     */
    public static final class Held implements AutoCloseable {
        private final ServerSocket mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final List<Socket> mSockets = new ArrayList<>();

        public Held() throws IOException {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = mServer.accept();
                        synchronized (mSockets) {
                            mSockets.add(socket);
                        }
                    }
                } catch (IOException closed) {
                    // close() ends the loop
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + mServer.getLocalPort() + path;
        }

        /** How many calls are held now. */
        public int count() {
            synchronized (mSockets) {
                return mSockets.size();
            }
        }

        /** Answers every held call with status 200 and this body, or drops them when it is null. */
        public void release(String body) throws IOException {
            synchronized (mSockets) {
                for (Socket socket : mSockets) {
                    if (body != null) {
                        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        socket.getOutputStream().write(bytes);
                    }
                    socket.close();
                }
                mSockets.clear();
            }
        }

        @Override
        public void close() throws IOException {
            mServer.close();
            release(null);
        }
    }
}
