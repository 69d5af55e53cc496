package cool.pang.running_router.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

/** The multi-thread download against a small HTTP server on this machine. */
public class DownloaderTest {
    /**
     * The values repeat every 251 bytes, so a 1000-byte piece written 1000 bytes off does not
     * match BODY, because 1000 is not a multiple of 251.
     */
    private static final byte[] BODY = new byte[3000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i % 251);
        }
    }

    private final AtomicInteger served = new AtomicInteger();
    /**
     * The name is made unique by nanoTime and resolved against the working directory, where the
     * download is expected to land under the URL's last segment.
     */
    private final File file = new File("downloader-test-" + System.nanoTime() + ".bin");
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Closing the socket makes the blocked accept throw, and the accept loop then returns
        // because isClosed is true.
        server.close();
        Files.deleteIfExists(file.toPath());
    }

    @Test
    public void serverIgnoringRangeStillGivesTheWholeFileOnce() throws Exception {
        // Every request gets the full 200 answer whatever its range; the four awaited answers are
        // taken as one plain request and three ranged ones.
        serve(range -> answer("200 OK", "Content-Length: " + BODY.length, BODY));
        new Downloader().download(url(), 3, true);
        waitForAnswers(4);
        // The file must be exactly the 3000 bytes once, not one copy per thread.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void chunkCutOffIsNotReportedAsDone() throws Exception {
        // the chunks break off after their first 500 bytes
        serve(range -> range == null ? answer("200 OK", "Content-Length: " + BODY.length, BODY)
                : answer("206 Partial Content", "Transfer-Encoding: chunked",
                ("1f4\r\n" + new String(BODY, 0, 500, StandardCharsets.ISO_8859_1) + "\r\n").getBytes(StandardCharsets.ISO_8859_1)));
        // 1f4 is hex for 500, and no zero-length closing chunk follows, so each ranged answer ends
        // early when the connection closes.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The downloader's reports are read from standard output, so it is swapped for a buffer
        // here and restored in finally even when an assertion or wait fails.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new Downloader().download(url(), 3, true);
            waitForAnswers(4);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // The start message must appear, but the completion message must not, since every chunk
        // broke off.
        assertTrue(text, text.contains("启动下载"));
        assertFalse(text, text.contains("完成下载"));
    }

    private String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + file.getName();
    }

    /**
     * Connection: close makes the client read the body to end of stream, and ISO-8859-1 maps each
     * header character to exactly one byte.
     */
    private static byte[] answer(String status, String header, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("HTTP/1.1 " + status + "\r\n" + header + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** Answers each request by its Range header (null without one), then closes the connection. */
    private void serve(Function<String, byte[]> answer) throws Exception {
        // Port 0 picks a free port, with a backlog of 10 on the loopback address only.
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String range = null;
                    // Header lines are read up to the blank line and the body is never read; if
                    // several Range lines come, the last one wins.
                    for (String line; (line = request.readLine()) != null && !line.isEmpty(); ) {
                        if (line.toLowerCase().startsWith("range:")) {
                            range = line;
                        }
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.apply(range));
                    out.flush();
                    // The count rises only after the answer is written and flushed, so
                    // waitForAnswers counts complete answers.
                    served.incrementAndGet();
                } catch (Exception closed) {
                    // Errors while the server is open are dropped and the loop keeps accepting;
                    // after close the thread ends.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if a test leaves the server running.
        accept.setDaemon(true);
        accept.start();
    }

    /** Waits for the server's answers, then a while for the threads to write and report. */
    private void waitForAnswers(int count) throws Exception {
        // This caps the wait at ten seconds, and the failure message carries how many answers were
        // served.
        long deadline = System.currentTimeMillis() + 10000;
        while (served.get() < count) {
            assertTrue("served " + served.get(), System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        Thread.sleep(1000);
    }
}
