/*
 * Launches the real workbench twice through start.sh, sharing one workspace. An in-process HTTP
 * receiver, pointed to by TRACKER_URL, records each upload round as a list of query strings. All
 * launches happen once in launchTwice. Each test then inspects the recorded rounds, the exit codes
 * and the workspace files. firstLaunchRounds splits the rounds between the two launches. The first
 * launch also installs a fragment whose startup class drives the tracking API.
 */
package net.fenbevo.workbench.internal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the plug-in in the workbench that start.sh puts together: two launches on one workspace,
 * the first with a fragment whose startup class uses the tracking API, each closed as a window
 * manager would close it. A receiver in place of the tracker answers the first round with status
 * 500 and keeps the queries of every round.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorkbenchIT {

    /**
     * Resolved once so that logs, the fragment jar, the workspace and test classes are all found
     * under target whatever the process's working directory.
     */
    private final Path target = Path.of("target").toAbsolutePath();

    private Path workspace;

    /**
     * Written on the receiver's handler thread while launch polls its size, hence the
     * copy-on-write list.
     */
    private final List<List<String>> rounds = new CopyOnWriteArrayList<List<String>>();

    private HttpServer receiver;

    /**
     * Rounds from index 0 to this value belong to the first launch, and the rest to the second.
     */
    private int firstLaunchRounds;

    /**
     * An exit code of -1 means the workbench did not exit within 60 seconds of being closed.
     */
    private int firstExit;

    private int secondExit;

    /**
     * With the per-class lifecycle, this runs once on the shared instance, so every test sees the
     * same two launches.
     */
    @BeforeAll
    void launchTwice() throws Exception {
        // Both launches use this workspace, so the second finds the state the first stored.
        workspace = Files.createTempDirectory(target, "it-workspace");
        // Port 0 lets the system pick a free port, which TRACKER_URL later reads back from the
        // address.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/", exchange -> {
            JSONArray requests = new JSONObject(new String(exchange.getRequestBody()
                    .readAllBytes(), UTF_8)).getJSONArray("requests");
            List<String> round = new ArrayList<String>();
            for (int i = 0; i < requests.length(); i++)
                round.add(requests.getString(i));
            rounds.add(round);
            // The size is read after this round was added, so only the first round received gets
            // 500. A response length of -1 means no body.
            exchange.sendResponseHeaders(rounds.size() == 1 ? 500 : 200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            // Waiting for two rounds covers the rejected round and at least one more.
            firstExit = launch(1, 2, fragment().toString());
            firstLaunchRounds = rounds.size();
            // Waits for one round beyond those of the first launch, so the second launch has
            // uploaded at least once.
            secondExit = launch(2, firstLaunchRounds + 1);
        } finally {
            // The receiver stops even if a launch throws, freeing its port.
            receiver.stop(0);
        }
    }

    /**
     * Starts the workbench, closes it once the receiver holds the given number of rounds, and
     * gives its exit code.
     */
    private int launch(int n, int roundsBeforeClose, String... bundles) throws Exception {
        // Each bundle path becomes an extra argument to start.sh; the second launch passes none.
        List<String> command = new ArrayList<String>(List.of("bash", "start.sh"));
        command.addAll(List.of(bundles));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(target.resolve("it-launch-" + n + ".log").toFile());
        builder.environment().put("WORKSPACE", workspace.toString());
        builder.environment().put("TRACKER_URL", "http://127.0.0.1:"
                + receiver.getAddress().getPort() + "/piwik.php");
        Process workbench = builder.start();
        // The wait ends on the third condition after 120 seconds, or earlier when the count is
        // reached or the workbench exits by itself.
        long deadline = System.currentTimeMillis() + 120000;
        while (rounds.size() < roundsBeforeClose && workbench.isAlive()
                && System.currentTimeMillis() < deadline)
            Thread.sleep(200);
        // The close script runs in every case, and this call waits for it to finish before waiting
        // on the workbench.
        new ProcessBuilder("/usr/bin/python3", target.resolve("test-classes/close-workbench.py")
                .toString()).inheritIO().start().waitFor();
        if (!workbench.waitFor(60, TimeUnit.SECONDS)) {
            workbench.destroyForcibly();
            return -1;
        }
        return workbench.exitValue();
    }

    /**
     * A fragment of the plug-in whose org.eclipse.ui.startup class is TrackingApiStartup.
     */
    private Path fragment() throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "org.fenbevo.cathy.tests;singleton:=true");
        attributes.putValue("Bundle-Version", "1.0.0");
        // Attaches the fragment to the plug-in whose id is FenbeVoNetWorkbench.PLUGIN_ID, so
        // TrackingApiStartup loads with the plug-in's classes.
        attributes.putValue("Fragment-Host", "org.fenbevo.cathy");
        String startup = TrackingApiStartup.class.getName();
        String startupClass = startup.replace('.', '/') + ".class";
        Path jar = target.resolve("org.fenbevo.cathy.tests.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // Registers TrackingApiStartup under the org.eclipse.ui.startup extension point that
            // the workbench runs at start.
            out.putNextEntry(new JarEntry("fragment.xml"));
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><?eclipse version=\"3.4\"?>"
                    + "<fragment><extension point=\"org.eclipse.ui.startup\"><startup class=\""
                    + startup + "\"/></extension></fragment>").getBytes(UTF_8));
            out.putNextEntry(new JarEntry(startupClass));
            // Copies the compiled class from test-classes, so the test classes must be built
            // before this test runs.
            out.write(Files.readAllBytes(target.resolve("test-classes/" + startupClass)));
        }
        return jar;
    }

    /**
     * The distinct queries of rounds from, inclusive, to to, exclusive, as fields.
     */
    private List<Map<String, String>> queries(int from, int to) {
        // A failed round is sent again, so the same query can occur in several rounds. The set
        // keeps one copy of each, in the order first seen.
        LinkedHashSet<String> distinct = new LinkedHashSet<String>();
        for (List<String> round : rounds.subList(from, to))
            distinct.addAll(round);
        List<Map<String, String>> queries = new ArrayList<Map<String, String>>();
        for (String query : distinct) {
            Map<String, String> fields = new HashMap<String, String>();
            // substring(1) drops the leading "?" of each query.
            for (String pair : query.substring(1).split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            queries.add(fields);
        }
        return queries;
    }

    private static Map<String, String> find(List<Map<String, String>> queries, String key,
            String value) {
        for (Map<String, String> query : queries)
            if (value.equals(query.get(key)))
                return query;
        // The message lists every query searched, to show what did arrive.
        throw new AssertionError("No query with " + key + "=" + value + " in " + queries);
    }

    @Test
    void firstLaunchTracksInstallStartAndActive() {
        List<Map<String, String>> queries = queries(0, firstLaunchRounds);
        for (String action : List.of("Install", "applicationStart", "applicationActive")) {
            // The expectations are the same for all three actions, including visit count 1 and
            // visitor id equal to dimension2.
            Map<String, String> event = find(queries, "e_a", action);
            assertEquals("Application", event.get("e_c"));
            assertEquals("1", event.get("rec"));
            assertEquals("6", event.get("idsite"));
            assertTrue(event.get("_id").matches("[0-9a-f]{32}"), event.get("_id"));
            assertEquals(event.get("_id"), event.get("dimension2"));
            assertEquals("1", event.get("_idvc"));
            assertEquals("linux", event.get("dimension5"));
            assertEquals("free", event.get("dimension1"));
            if (!action.equals("Install")) // tracked on the UI thread
                assertTrue(event.get("res").matches("\\d+x\\d+"), event.get("res"));
        }
    }

    @Test
    void roundThatFailedIsSentAgain() {
        // Two rounds at least: the first, which got 500, and a later one.
        assertTrue(firstLaunchRounds >= 2, rounds.toString());
        assertFalse(rounds.get(0).isEmpty());
        // The later round must still carry every query of the rejected round.
        assertTrue(rounds.get(1).containsAll(rounds.get(0)), rounds.toString());
    }

    @Test
    void forcedRoundLeavesOneUploadThread() {
        // The value is the thread count that TrackingApiStartup sent two seconds after forcing a
        // round.
        assertEquals("1", find(queries(0, firstLaunchRounds), "e_a", "uploadThreads").get("e_v"));
    }

    @Test
    void closingSendsShutdownInALastRound() {
        assertEquals(0, firstExit);
        // Only the last round of the first launch is searched, from firstLaunchRounds - 1 to
        // firstLaunchRounds.
        find(queries(firstLaunchRounds - 1, firstLaunchRounds), "e_a", "applicationShutdown");
    }

    @Test
    void secondLaunchKeepsTheVisitor() {
        // The visitor id comes from the first launch's Install event. Every query of the second
        // launch must carry it, with visit count 2, and none may be an Install.
        String visitor = find(queries(0, firstLaunchRounds), "e_a", "Install").get("_id");
        List<Map<String, String>> queries = queries(firstLaunchRounds, rounds.size());
        assertEquals(0, secondExit);
        find(queries, "e_a", "applicationStart");
        for (Map<String, String> query : queries) {
            assertEquals(visitor, query.get("_id"));
            assertEquals("2", query.get("_idvc"));
            assertNotEquals("Install", query.get("e_a"));
        }
    }

    @Test
    void trackingApiOfTheRegisteredSampler() throws Exception {
        List<Map<String, String>> queries = queries(0, firstLaunchRounds);
        // TrackingApiStartup tracked "pdf" three times and "export" once. The view is expected to
        // carry "pdf" in dimension12.
        Map<String, String> view = find(queries, "action_name", "Welcome");
        assertEquals("42", view.get("gt_ms"));
        assertEquals("v1", view.get("pv_id"));
        assertEquals("pdf", view.get("dimension12"));
        // Only the view tracked with a cost carries gt_ms, so the call trackView(null) adds none.
        assertEquals(1, queries.stream().filter(query -> query.containsKey("gt_ms")).count());
        Map<String, String> save = find(queries, "e_a", "save");
        assertEquals("Editor", save.get("e_c"));
        assertEquals("java", save.get("e_n"));
        assertEquals("3", save.get("e_v"));
        // The event tracked with a null category is expected to arrive with category "Others".
        assertEquals("Others", find(queries, "e_a", "open").get("e_c"));
        // The verify source counts must also be stored in the workspace, with 3 for pdf and 1 for
        // export.
        JSONObject sources = new JSONObject(Files.readString(workspace.resolve(
                ".metadata/.plugins/org.fenbevo.cathy/piwikData/verifySources.json")));
        assertEquals(3, sources.getInt("pdf"));
        assertEquals(1, sources.getInt("export"));
    }

}
