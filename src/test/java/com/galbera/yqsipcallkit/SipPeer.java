package com.galbera.yqsipcallkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * SIPp on loopback as the test's far party, with its message log, and waiting that keeps the main looper running.
 */
final class SipPeer implements AutoCloseable {
    private final Process process;
    final File log;

    /** Starts SIPp with a scenario from src/test/resources/sipp on 127.0.0.1:port, echoing RTP. */
    SipPeer(String scenario, int port, String... extra) throws IOException {
        log = File.createTempFile("sipp", ".log");
        // The media port is the SIP port plus 1000, e.g. 5070 gives 6070; -nostdin stops SIPp from
        // reading the terminal.
        List<String> command = new ArrayList<>(Arrays.asList("sipp", "-sf", "src/test/resources/sipp/" + scenario,
                "-i", "127.0.0.1", "-p", String.valueOf(port), "-mp", String.valueOf(port + 1000), "-nostdin",
                "-trace_msg", "-message_file", log.getPath(), "-trace_err", "-error_file", log.getPath() + ".err"));
        command.addAll(Arrays.asList(extra));
        // Output goes to a file so an unread pipe cannot fill and stall SIPp.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(log.getPath() + ".out")).start();
    }

    String messages() {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Empty when SIPp has not written its message log yet, so callers can poll before it
            // exists.
            return "";
        }
    }

    /** Runs the main looper until condition holds, failing after seconds. */
    static void await(BooleanSupplier condition, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms; the assert below checks once more, so a condition met just at the
        // deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(20);
        }
        assertTrue("condition not met in " + seconds + " s", condition.getAsBoolean());
    }

    /** Lets real and looper time pass together. */
    static void idle(int millis) {
        // Advancing the paused main looper runs its due tasks; the real sleep gives the SIP
        // stack's threads and SIPp the same time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor so the port is free before the next test class starts its own SIPp on it.
        process.destroyForcibly().waitFor();
    }
}
