/*
 * Exercises the collector directly on a DirectoryStorage in a JUnit temporary folder, without a
 * workbench. It checks the states.json that start() writes, across two starts on the same folder
 * and after a corrupt file.
 */
package net.fenbevo.workbench.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenbevo.core.io.DirectoryStorage;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * start() and stop() outside a workbench, on storage in a temporary folder.
 */
class CathyUsageDataCollectorTest {

    @TempDir
    File dir;

    /**
     * The constructor makes this instance the one getDefault returns. Each test therefore reads
     * the sampler registration from this object.
     */
    private final FenbeVoNetWorkbench plugin = new FenbeVoNetWorkbench();

    private JSONObject states() throws Exception {
        return new JSONObject(Files.readString(new File(dir, "states.json").toPath()));
    }

    private CathyUsageDataCollector start() {
        CathyUsageDataCollector collector = new CathyUsageDataCollector(
                new DirectoryStorage(dir));
        collector.start();
        return collector;
    }

    @Test
    void startKeepsTheVisitorAndCountsSessions() throws Exception {
        // Taken in seconds, like the stored firstTimestamp, which must fall between this and the
        // time just after start.
        long before = System.currentTimeMillis() / 1000;
        CathyUsageDataCollector first = start();
        assertSame(first, plugin.getUsageDataSampler());
        JSONObject states = states();
        String visitorId = states.getString("visitorId");
        assertTrue(visitorId.matches("[0-9a-f]{32}"), visitorId);
        long firstTimestamp = states.getLong("firstTimestamp");
        assertTrue(firstTimestamp >= before
                && firstTimestamp <= System.currentTimeMillis() / 1000);
        assertEquals(1, states.getInt("sessionCount"));
        first.stop();
        // stop() is expected to unregister the sampler.
        assertNull(plugin.getUsageDataSampler());

        // The second start reuses the same folder, so the visitor and first timestamp must survive
        // and the session count goes from 1 to 2.
        CathyUsageDataCollector second = start();
        assertSame(second, plugin.getUsageDataSampler());
        states = states();
        assertEquals(visitorId, states.getString("visitorId"));
        assertEquals(firstTimestamp, states.getLong("firstTimestamp"));
        assertEquals(2, states.getInt("sessionCount"));
    }

    @Test
    void unreadableStatesStartAFirstRun() throws Exception {
        // A truncated JSON text that cannot be parsed. start() must replace it with fresh states,
        // a new non-empty visitor and a session count of 1, rather than fail.
        Files.write(new File(dir, "states.json").toPath(),
                "{visitorId".getBytes(StandardCharsets.UTF_8));
        start();
        JSONObject states = states();
        assertNotEquals("", states.getString("visitorId"));
        assertEquals(1, states.getInt("sessionCount"));
    }

}
