/*
 * Runs the test server in a test's folder, feeds it console lines and collects everything it
 * prints in one in-memory buffer. run() moves a mark to the buffer's end, so printed(), await()
 * and code() see only output after the latest run(). await() polls for text that arrives
 * asynchronously, such as bot replies. close() stops the server and fails the test if "Exception"
 * appears anywhere in the output.
 */
package com.alvanor.linkingmc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

/** The stand-in server with LinkingMC, started in a test's folder as the README's start command starts it. */
final class Console implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Server server;
    private int mark;

    Console(Path folder, boolean withDiscord) throws Exception {
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(withDiscord);
        if (withDiscord) {
            // With the bot, construction blocks until /verify is registered, so tests can verify
            // at once.
            await("the bot registered the slash command /verify");
        }
    }

    /** Runs console lines; printed() and await() then look only at what came after. */
    Console run(String... lines) {
        mark = all().length();
        for (String line : lines) {
            server.command(line);
        }
        return this;
    }

    void expect(String line, String text) {
        assertTrue(run(line).printed().contains(text), printed());
    }

    String printed() {
        return all().substring(mark);
    }

    String await(String text) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, for about ten seconds, then fails showing both the
        // recent and the full output.
        for (int tries = 0; tries < 500 && !printed().contains(text); tries++) {
            Thread.sleep(20);
        }
        if (!printed().contains(text)) {
            fail("Waited for \"" + text + "\" in:\n" + printed() + "\nALL:\n" + all());
        }
        return printed();
    }

    String code() {
        // Takes the first six word characters after "Verification code: " in the recent output.
        // fail() throws, so no value comes back when there is no code.
        Matcher matcher = Pattern.compile("Verification code: (\\w{6})").matcher(printed());
        return matcher.find() ? matcher.group(1) : fail("No code in:\n" + printed());
    }

    private String all() {
        return output.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.command("stop");
        // Checked after stop, so exceptions logged during shutdown also fail the test.
        assertFalse(all().contains("Exception"), all());
    }
}
