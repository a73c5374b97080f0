/*
 * Records application and view events as flat key/value maps, queues them, and periodically posts
 * them to a tracking endpoint as URL-encoded query strings inside one JSON body. Callers on any
 * thread hand events to trackEvent or trackView, which build the map at once and push a job onto a
 * concurrent queue. A low-priority daemon upload thread drains that queue into events, turns
 * events into eventQueries with visitor and dimension fields, and sends them. start must run
 * before tracking or activate, because it loads the persisted states and verify-source counts that
 * event building reads. activate then hooks workbench lifecycle and shell focus on the UI thread
 * and starts the upload thread, and a shutdown hook runs one last round.
 */
package net.fenbevo.workbench.internal;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fenbevo.core.AccountManager;
import net.fenbevo.verify.internal.LicenseAgent;
import net.fenbevo.verify.internal.VerifyPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.Bundle;
import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.io.DirectoryStorage;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.http.HttpRequest;
import org.fenbevo.core.net.http.JSONEntity;
import org.fenbevo.core.net.internal.EncodingUtils;
import org.fenbevo.core.net.util.LinkUtils;
import org.fenbevo.core.usagedata.IUsageDataSampler;
import org.fenbevo.core.usagedata.IUsageDataUploader;

/**
 * Collects usage events and uploads them to a Piwik tracking service.
 */
@SuppressWarnings("restriction")
public class CathyUsageDataCollector implements IUsageDataSampler,
        IUsageDataUploader {

    /**
     * Symbolic name of the bundle whose state location holds the persisted files;
     * loadDefaultStorage falls back to in-memory storage when this bundle is absent.
     */
    private static final String STORAGE_BUNDLE_NAME = "org.fenbevo.cathy";

    /**
     * Subfolder under the bundle state location, also used as the tag at the start of every
     * console log line.
     */
    private static final String PATH_USAGE_DATA = "piwikData";

    /**
     * Storage entry holding the visitor id, first timestamp and session count as one JSON object.
     */
    private static final String PATH_STATES = "states.json";

    /**
     * Storage entry holding the per-feature counts gathered by trackVerifySource, rewritten on
     * every upload round.
     */
    private static final String PATH_VERIFY_SOURCES = "verifySources.json";

    private static final String KEY_VISITOR_ID = "visitorId";

    private static final String KEY_SESSION_COUNT = "sessionCount";

    private static final String KEY_FIRST_TIMESTAMP = "firstTimestamp";

    private static final String DIMENSION_PREFIX = "dimension";

    /**
     * Pause in milliseconds between upload rounds, one minute; the debug value below is five
     * seconds.
     */
    private static final int SLEEP_INTERVALS = 60000;

    private static final int SLEEP_INTERVALS_TEST = 5 * 1000;

    /**
     * Wait before the first round started through activate; forceUpload starts a thread without
     * it.
     */
    private static final int FIRST_UPLOAD_DELAY = 60000;

    private static final int FIRST_UPLOAD_DELAY_TEST = 20 * 1000;

    /**
     * Connect timeout in milliseconds passed to each HTTP request.
     */
    private static final int REQUEST_TIMEOUT = 10000;

    /**
     * Upper bound on already built queries kept across failed uploads; the oldest ones are dropped
     * first.
     */
    private static final int MAX_QUEUE_LENGTH = 1000;

    /**
     * Period of the repeated applicationActive event while a shell is active: 30 * 60 * 1000 =
     * 1,800,000 ms, or 30 minutes; the debug value is two minutes.
     */
    private static final int ACTIVATE_EVENT_INTERVALS = 30 * 60 * 1000;

    private static final int ACTIVATE_EVENT_INTERVALS_TEST = 2 * 60 * 1000;

    private static final String PIWIK_TRACK_URL_NET = "https://piwik.tracker.example/piwik.php";

    private static final String PIWIK_TRACK_URL_NET_TEST = "https://test-piwik.tracker.example/piwik.php";

    private static final String PIWIK_TRACK_URL_CN = "https://www.tracker-cn.example/piwik.php";

    private static final String PIWIK_TRACK_URL_CN_TEST = "https://test-www.tracker-cn.example/piwik.php";

    /**
     * Sent as idsite in every built query.
     */
    private static final int ID_SITE = 6;

    private static final int REC_VALUE = 1;

    /**
     * Read once at class load, so the three intervals below are fixed for the life of the class.
     */
    private static boolean DEBUGGING = FenbeVoNetWorkbench.isDebugging("/debug");

    private static int sleepIntervals = (DEBUGGING ? SLEEP_INTERVALS_TEST
            : SLEEP_INTERVALS);

    private static int firstUploadDelay = (DEBUGGING ? FIRST_UPLOAD_DELAY_TEST
            : FIRST_UPLOAD_DELAY);

    private static int activateEventIntervals = (DEBUGGING ? ACTIVATE_EVENT_INTERVALS_TEST
            : ACTIVATE_EVENT_INTERVALS);

    /**
     * Never null, because the constructor replaces a null argument with in-memory storage.
     */
    private final IStorage storage;

    /**
     * Concurrent so any thread may add jobs; only runJobs removes them, which moves queued events
     * into events on the draining thread.
     */
    private Queue<Runnable> jobQueue;

    /**
     * These data won't be uploaded unless this value is true.
     */
    private boolean uploadEnabled;

    /**
     * Identity of the live upload thread; a loop ends when this no longer points at it, which is
     * how the shutdown path and forceUpload retire an old thread.
     */
    private volatile Thread uploadThread;

    /**
     * Written by the upload thread in sleep and read by the shutdown wait loop to find a moment
     * between rounds.
     */
    private volatile boolean uploadSleeping;

    /**
     * Persisted JSON loaded and updated in start, then read by buildEvent for the visitor fields.
     */
    private JSONObject states;

    private JSONObject verifySources;

    /**
     * Seconds since the epoch when start ran; sent as _viewts, and left out while it is still -1.
     */
    private long lastTimestamp = -1;

    private IWorkbench workbench;

    /**
     * Recreated on each shell activation and cancelled on deactivation or stop.
     */
    private Timer activateEventTimer;

    /**
     * Keys of the form dimensionN, set once in start and merged into every built query.
     */
    private Map<String, String> stableDimensions = new HashMap<String, String>();

    /**
     * Raw event maps waiting to be built; touched only from the synchronized runJobs and upload.
     */
    private List<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();

    /**
     * Built queries waiting for a successful POST; kept on failure and cleared only after status
     * 200.
     */
    private List<HashMap<String, String>> eventQueries = new ArrayList<HashMap<String, String>>();

    public CathyUsageDataCollector() {
        // loadDefaultStorage returns null when the bundle or its data area is missing, so this
        // instance then ends up with in-memory storage.
        this(loadDefaultStorage());
    }

    public CathyUsageDataCollector(IStorage storage) {
        // A null storage gives a ByteArrayStorage, so nothing reaches disk and the states start
        // empty on each run.
        this.storage = (storage == null ? new ByteArrayStorage() : storage);
        this.jobQueue = new ConcurrentLinkedQueue<Runnable>();
        // Uploads stay off until setUploadEnabled(true); until then each round discards queued
        // events.
        this.uploadEnabled = false;
        this.uploadThread = null;
    }

    /**
     * The interrupt wakes the current upload thread from its sleep and ends its loop. The new
     * thread starts a round at once, without the first-upload delay.
     */
    public void forceUpload() {
        this.uploadThread.interrupt();
        startUploadThread();
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        if (loggingGeneral())
            System.out.println("[" + PATH_USAGE_DATA //$NON-NLS-1$
                    + "] Upload enablement changed: " //$NON-NLS-1$
                    + uploadEnabled);
        // Read by upload on the upload thread at the start of each round, so a change takes effect
        // at the next round.
        this.uploadEnabled = uploadEnabled;
    }

    public void start() {

        // load states
        this.states = loadStates();
        this.verifySources = loadVerifySources();
        // Missing keys yield the sentinels null or -1, which mark a first run; readObject returns
        // an empty object when the file is absent or unreadable, which gives the same result.
        String visitorId = this.states.optString(KEY_VISITOR_ID, null);
        int sessionCount = this.states.optInt(KEY_SESSION_COUNT, -1);
        long firstDate = this.states.optLong(KEY_FIRST_TIMESTAMP, -1);

        // generate a visitor id for the first time
        if (visitorId == null) {
            // Install is tracked only when no visitor id was stored; the event is queued and waits
            // for the first upload round.
            this.states.put(KEY_VISITOR_ID, getVisitorId());

            // send application install event
            trackEvent("Application", "Install");
        }

        // store the first visiting time for the first time
        if (firstDate == -1) {
            this.states.put(KEY_FIRST_TIMESTAMP, timestamp());
        }

        // increment session count
        if (sessionCount == -1) {
            // Example: a stored count of 4 becomes 5, and a missing count starts at 1.
            this.states.put(KEY_SESSION_COUNT, 1);
        } else {
            this.states.put(KEY_SESSION_COUNT, sessionCount + 1);
        }

        // save states
        saveStates(this.states);

        // set last timestamp
        this.lastTimestamp = timestamp();

        // set stable dimensions which will be not changed
        setStableDimensions();

        if (loggingGeneral()) {
            System.out.println("[" + PATH_USAGE_DATA //$NON-NLS-1$
                    + "] Starting...."); //$NON-NLS-1$
            System.out.println("[" + PATH_USAGE_DATA //$NON-NLS-1$
                    + "] States: " + this.states.toString()); //$NON-NLS-1$
        }
        FenbeVoNetWorkbench.getDefault().setUsageDataSampler(this);
    }

    public void stop() {
        // Unregisters the sampler and stops the repeating active event; the daemon upload thread
        // is not stopped here.
        FenbeVoNetWorkbench.getDefault().setUsageDataSampler(null);
        if (activateEventTimer != null)
            activateEventTimer.cancel();
        if (loggingGeneral())
            System.out.println("[" + PATH_USAGE_DATA //$NON-NLS-1$
                    + "] Stopped."); //$NON-NLS-1$
    }

    /**
     * Must run after start; the work is posted to the UI thread with asyncExec because the
     * listeners and filters need the Display, and the first upload waits firstUploadDelay.
     */
    public void activate() {
        workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                addApplicationLifecycleSupport();
                addApplicationActiveSupport();
                startUploadThread(firstUploadDelay);
            }
        });
    }

    private void addApplicationLifecycleSupport() {
        // send "application start" event
        trackEvent("Application", "applicationStart"); //$NON-NLS-1$

        // preShutdown returns true, so this listener never vetoes shutdown; the final upload
        // blocks inside it until it finishes or times out.
        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {

            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced) {
                // send "application shutdown" event
                trackEvent("Application", "applicationShutdown"); //$NON-NLS-1$

                uploadBeforeApplicationExit();

                return true;
            }

            @Override
            public void postShutdown(IWorkbench workbench) {
                // do nothing
            }
        });

    }

    private void uploadBeforeApplicationExit() {
        // workbench is set in activate, so this path relies on activate having run.
        final Display display = workbench.getDisplay();
        final ProgressMonitorDialog runner = new ProgressMonitorDialog(
                display.getActiveShell());
        runner.setCancelable(true);
        // The dialog does not open when run starts; the timerExec below opens it only if the final
        // upload is still going 100 ms later, so quick uploads show no dialog.
        runner.setOpenOnRun(false);
        // One-element array so the anonymous classes can share a mutable flag.
        final boolean[] lastUploading = new boolean[1];
        display.timerExec(100, new Runnable() {
            public void run() {
                if (lastUploading[0]) {
                    runner.open();
                }
            }
        });
        SafeRunner.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                // fork set to true runs the runnable on a separate thread while the dialog keeps
                // the UI responsive; the second true makes it cancelable.
                runner.run(true, true, new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException, InterruptedException {
                        try {
                            lastUploading[0] = true;
                            final long TIME_OUT = 20000;
                            final long start = System.currentTimeMillis();
                            long current = System.currentTimeMillis();

                            // Waits, polling every 500 ms, until the upload thread sits in its
                            // sleep between rounds or 20 s have passed, so a running round is not
                            // cut off in the middle of a send.
                            while (!(uploadSleeping || current - start >= TIME_OUT)) {
                                Thread.sleep(500);
                                current = System.currentTimeMillis();
                            }

                            // Interrupting ends the sleep, and nulling uploadThread fails the
                            // loop's identity check, so the old thread exits without starting
                            // another round.
                            uploadThread.interrupt();
                            uploadThread = null;

                            // Captured before the watchdog starts, so the watchdog interrupts this
                            // forked runnable thread and not itself.
                            Thread lastUploadThread = Thread.currentThread();
                            // Watchdog for the final round: once more than 20 s have passed, it
                            // interrupts the thread running the round, then itself to end. It is a
                            // daemon, so it does not keep the JVM alive after exit.
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    final long UPLOAD_TIME_OUT = 20000;
                                    long uploadStart = System.currentTimeMillis();
                                    long uploadCurrent = System.currentTimeMillis();
                                    while (true) {
                                        try {
                                            if (uploadCurrent - uploadStart > UPLOAD_TIME_OUT) {
                                                lastUploadThread.interrupt();
                                                Thread.currentThread().interrupt();
                                            }
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        uploadCurrent = System.currentTimeMillis();
                                    }
                                }
                            };
                            t.setDaemon(true);
                            t.start();

                            // Runs the final drain and send on this thread; both methods are
                            // synchronized, so if the old upload thread is still inside a round
                            // this call waits for it.
                            runJobs();
                            upload();
                        } finally {
                            // Clearing the flag keeps the delayed timerExec from opening the
                            // dialog once the work is done.
                            lastUploading[0] = false;
                        }
                    }

                });
            }
        });
    }

    private void addApplicationActiveSupport() {
        // first send application active event
        // this event is re-sent periodically by a Timer while active
        trackEvent("Application", "applicationActive"); //$NON-NLS-1$

        final Display display = workbench.getDisplay();
        // Starts true because applicationActive was just tracked; it keeps focus moves between the
        // application's own shells from sending extra events.
        final boolean[] applicationActive = { true };

        // The filter sees Activate on every Shell; the check runs in a later asyncExec so
        // getActiveShell reflects the settled focus.
        display.addFilter(SWT.Activate, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.widget instanceof Shell) {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Only a move from no active shell to an active one sends the event;
                            // the timer below is restarted on every activation, which resets its
                            // period.
                            if (!applicationActive[0] && display.getActiveShell() != null) {
                                // send application active event
                                trackEvent("Application", "applicationActive"); //$NON-NLS-1$
                                applicationActive[0] = true;
                            }
                            if (activateEventTimer != null) {
                                activateEventTimer.cancel();
                                activateEventTimer = null;
                            }
                            activateEventTimer = new Timer();
                            // First runs after one full interval, then every
                            // activateEventIntervals ms; TimerTask runs on the Timer's own thread,
                            // where Display.getCurrent is null, so those events carry no res and
                            // no DPI dimension.
                            activateEventTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // send application active event
                                    trackEvent("Application", "applicationActive"); //$NON-NLS-1$
                                }
                            }, activateEventIntervals, activateEventIntervals);
                        }
                    });
                }
            }
        });

        display.addFilter(SWT.Deactivate, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.widget instanceof Shell) {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Sent only when no shell of this display stays active; switching
                            // between two of the workbench's windows leaves an active shell and
                            // sends nothing.
                            if (applicationActive[0] && display.getActiveShell() == null) {
                                // send application deactive event
                                trackEvent("Application", "applicationDeactive"); //$NON-NLS-1$
                                applicationActive[0] = false;
                                // cancel activateEventTimer
                                if (activateEventTimer != null) {
                                    activateEventTimer.cancel();
                                    activateEventTimer = null;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private String getVisitorId() {
        // A random UUID with its hyphens removed, 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ $NON-NLS-2$
    }

    private long timestamp() {
        // Seconds since the epoch, truncated: 1,700,000,999 ms gives 1,700,000.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Called from start after states are saved, so dimension2 gets the visitor id generated on a
     * first run rather than an empty string.
     */
    private void setStableDimensions() {
        setStableDimension(2, states.optString(KEY_VISITOR_ID));
        setStableDimension(3, System.getProperty("org.fenbevo.product.buildid")); //$NON-NLS-1$
        setStableDimension(5, getOsName());
        setStableDimension(6, getOSArch());
        setStableDimension(7, System.getProperty("os.version")); //$NON-NLS-1$
        setStableDimension(11,
                System.getProperty("org.fenbevo.product.distribution.id")); //$NON-NLS-1$
    }

    private String getOsName() {
        // Maps the SWT windowing platform to an OS name: win32 stays, cocoa becomes macosx, gtk
        // becomes linux, and any other platform name is returned unchanged.
        String platform = SWT.getPlatform();
        String osName = platform;
        if ("win32".equals(platform)) { //$NON-NLS-1$
            osName = "win32"; //$NON-NLS-1$
        } else if ("cocoa".equals(platform)) { //$NON-NLS-1$
            osName = "macosx"; //$NON-NLS-1$
        } else if ("gtk".equals(platform)) { //$NON-NLS-1$
            osName = "linux"; //$NON-NLS-1$
        }
        return osName;
    }

    private void setStableDimension(int key, String value) {
        stableDimensions.put(DIMENSION_PREFIX + key, value);
    }

    private String getOSArch() {
        String arch = Platform.getOSArch();
        // When the ProgramFiles(x86) variable is present on Windows, x86_64 is reported whatever
        // Platform.getOSArch returned.
        if (System.getProperty("os.name").contains("Windows") //$NON-NLS-1$ $NON-NLS-2$
                && System.getenv("ProgramFiles(x86)") != null) { //$NON-NLS-1$
            arch = "x86_64"; //$NON-NLS-1$
        }
        return arch;
    }

    private void startUploadThread() {
        startUploadThread(0);
    }

    /**
     * Replaces uploadThread before starting, so any older loop sees the mismatch and stops at its
     * next check.
     */
    private void startUploadThread(final int firstDelay) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (firstDelay > 0) {
                    sleep(firstDelay);
                }
                runUploadLoop();
            }
        }, CathyUsageDataCollector.class.getSimpleName());
        // Daemon and minimum priority, so uploads neither keep the JVM alive nor compete with the
        // UI thread.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        uploadThread = t;
        t.start();
    }

    /**
     * Runs while this thread is uploadThread and is not interrupted.
     */
    private void runUploadLoop() {
        // Each round drains jobs, uploads, then sleeps; sleep restores an interrupt so this
        // condition sees it and the loop ends.
        while (uploadThread == Thread.currentThread()
                && !Thread.currentThread().isInterrupted()) {
            runJobs();
            upload();
            sleep(sleepIntervals);
        }
    }

    /**
     * Synchronized with upload so events is filled and emptied by one thread at a time; jobs added
     * while draining are also run before returning.
     */
    private synchronized void runJobs() {
        while (true) {
            Runnable job = jobQueue.poll();
            if (job == null)
                return;
            runJob(job);
        }
    }

    private void runJob(Runnable job) {
        // Any Throwable from a job is swallowed, so one bad job cannot end the drain or the upload
        // thread.
        try {
            job.run();
        } catch (Throwable e) {
            if (loggingRecords())
                e.printStackTrace();
        }
    }

    private synchronized void upload() {
        // verifySources is persisted every round, even while uploads are disabled.
        saveVerifySources(verifySources);

        if (!uploadEnabled) {
            // With uploads disabled, pending events and any built queries are discarded, not kept
            // for later.
            events.clear();
            eventQueries.clear();
            return;
        }

        if (events.size() > 0 || eventQueries.size() > 0) {

            // drop the oldest queued queries beyond MAX_QUEUE_LENGTH
            int spareLen = eventQueries.size() - MAX_QUEUE_LENGTH;

            if (spareLen > 0) {
                for (int i = 0; i < spareLen; i++) {
                    eventQueries.remove(0);
                }
            }

            try {
                // On failure send keeps eventQueries, so they are sent again next round.
                send();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                FenbeVoNetWorkbench.log(null,
                        "Failed to upload usage report (Url is malformed)"); //$NON-NLS-1$
            } catch (InterruptedException e) {
                e.printStackTrace();
                FenbeVoNetWorkbench.log(null,
                        "Failed to upload usage report (Thread is interrupted)"); //$NON-NLS-1$
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is not rethrown, but stays set for the upload loop.
     * uploadSleeping is true only while the thread is inside Thread.sleep, which is what the
     * shutdown wait checks.
     */
    private void sleep(int millisecond) {
        try {
            uploadSleeping = true;
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            uploadSleeping = false;
        }
    }

    /**
     * Builds queued events into eventQueries, posts them all in one JSON body under requests, and
     * clears them only on status 200; InterruptedException propagates to upload, while other
     * request failures return and leave the queries for the next round.
     */
    private void send() throws MalformedURLException, InterruptedException {
        // create parameters object
        JSONObject parameters = new JSONObject();

        // read all events from objects then add to requests
        buildEvents();

        // get requests then add them to parameters
        List<String> queries = urlEncodeEventQueries();
        parameters.put("requests", new JSONArray(queries)); //$NON-NLS-1$

        String uploadUrl = getUploadUrl();
        // POST with the JSON entity and a connectTimeout of REQUEST_TIMEOUT ms.
        HttpRequest request = new HttpRequest(new URL(uploadUrl), "POST", null, //$NON-NLS-1$
                new JSONEntity(parameters), new FieldSet().put("connectTimeout", //$NON-NLS-1$
                        REQUEST_TIMEOUT), null);

        if (loggingUploads())
            System.out.println("["//$NON-NLS-1$
                    + PATH_USAGE_DATA
                    + "] Uploading report to '" + uploadUrl + "' with:\n" //$NON-NLS-1$ $NON-NLS-2$
                    + parameters.toString());

        try {
            request.execute(new NullProgressMonitor());
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions are logged only when upload logging is on; either way the round
            // ends without throwing.
            if (loggingUploads()) {
                e.printStackTrace();
                FenbeVoNetWorkbench.log(e, "Failed to upload usage report");//$NON-NLS-1$
            }
            return;
        }

        // Any status other than 200 counts as failure and is logged regardless of debug options.
        if (request.getStatusCode() != 200) {
            FenbeVoNetWorkbench
                    .log(null,
                            "Failed to upload usage report (Status Code: " //$NON-NLS-1$
                                    + request.getStatusCode() + ")"); //$NON-NLS-1$
            return;
        }

        eventQueries.clear();
        if (loggingUploads())
            System.out.println("[" + PATH_USAGE_DATA //$NON-NLS-1$
                    + "] Report uploaded successfully.");//$NON-NLS-1$
    }

    /**
     * Region comes from the account's flag when signed in, otherwise from the UI language. Debug
     * option testUrl switches to the test host of the same region. The system property
     * org.fenbevo.usagedata.url, when set, replaces the chosen URL.
     */
    private String getUploadUrl() {
        boolean cn = false;
        boolean authenticated = AccountManager.getPrimaryAccount()
                .isAuthenticated();
        if (authenticated) {
            cn = AccountManager.getPrimaryAccount().isCnUser();
        } else {
            cn = LinkUtils.isCnLanguage();
        }

        String trackUrl = null;
        // Example: signed out, LinkUtils.isCnLanguage true and testUrl on gives
        // PIWIK_TRACK_URL_CN_TEST, unless the system property overrides it.
        if (isTestUrl()) {
            trackUrl = cn ? PIWIK_TRACK_URL_CN_TEST : PIWIK_TRACK_URL_NET_TEST;
        } else {
            trackUrl = cn ? PIWIK_TRACK_URL_CN : PIWIK_TRACK_URL_NET;
        }
        // a system property points runs and tests at another tracker
        return System.getProperty("org.fenbevo.usagedata.url", trackUrl); //$NON-NLS-1$
    }

    /**
     * Moves every raw event into eventQueries in order, then empties events so nothing is built
     * twice.
     */
    private void buildEvents() {
        for (Map<String, String> event : events) {
            eventQueries.add(buildEvent(event));
        }
        events.clear();
    }

    /**
     * Combines the common site and visitor fields, the event's own non-empty entries and the
     * stable dimensions into one map for a single query.
     */
    private HashMap<String, String> buildEvent(Map<String, String> event) {
        HashMap<String, String> eventQuery = new HashMap<String, String>();
        // set common attributes
        eventQuery.put("rec", REC_VALUE + ""); //$NON-NLS-1$ $NON-NLS-2$
        eventQuery.put("idsite", ID_SITE + ""); //$NON-NLS-1$ $NON-NLS-2$
        // Visitor fields come from states: _id is the visitor id, _idts the first timestamp in
        // seconds, _idvc the session count.
        eventQuery.put("_id", states.optString(KEY_VISITOR_ID)); //$NON-NLS-1$
        eventQuery.put("_idts", states.optLong(KEY_FIRST_TIMESTAMP) + ""); //$NON-NLS-1$ $NON-NLS-2$
        eventQuery.put("_idvc", states.optInt(KEY_SESSION_COUNT) + ""); //$NON-NLS-1$ $NON-NLS-2$

        if (lastTimestamp != -1) {
            eventQuery.put("_viewts", lastTimestamp + ""); //$NON-NLS-1$ $NON-NLS-2$
        }

        // add attributes of event
        for (Map.Entry<String, String> entry : event.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Null or empty keys and values are skipped, so unset names, values and dimensions do
            // not appear in the query.
            if (key != null && !key.equals("") && value != null //$NON-NLS-1$
                    && !value.equals("")) //$NON-NLS-1$
                eventQuery.put(key, value);
        }

        // add stable dimensions
        for (Map.Entry<String, String> dimension : stableDimensions.entrySet()) {
            // Stable dimensions are added after the event's entries and replace any event entry
            // with the same key.
            if (dimension.getValue() != null)
                eventQuery.put(dimension.getKey(), dimension.getValue());
        }

        // remove empty values
        Iterator<Map.Entry<String, String>> iterator = eventQuery.entrySet()
                .iterator();
        // Guard so that no entry with a null value reaches urlEncodeEventQueries.
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            if (next.getValue() == null)
                iterator.remove();
        }

        return eventQuery;
    }

    private List<String> urlEncodeEventQueries() {
        List<String> queries = new ArrayList<String>();
        // Each query becomes key=value pairs after a ?, in HashMap order, each followed by &; for
        // example a map holding only rec=1 yields ?rec=1&.
        for (HashMap<String, String> eventQuery : eventQueries) {
            StringBuilder builder = new StringBuilder();
            builder.append("?"); //$NON-NLS-1$
            for (Map.Entry<String, String> entry : eventQuery.entrySet()) {
                builder.append(EncodingUtils.urlEncode(entry.getKey()));
                builder.append("="); //$NON-NLS-1$
                builder.append(EncodingUtils.urlEncode(entry.getValue()));
                builder.append("&"); //$NON-NLS-1$
            }
            queries.add(builder.toString());
        }
        return queries;
    }

    @Override
    public void trackVerifySource(String featureKey) {
        // Null or empty keys are ignored; otherwise the count starts at 0 and rises by one, so two
        // calls with the same key store 2.
        if (featureKey == null || featureKey.equals(""))//$NON-NLS-1$
            return;
        // Locks the JSONObject itself, the same lock that saveVerifySources and
        // getMaxCountVerifySource take.
        synchronized (verifySources) {
            int count = verifySources.optInt(featureKey, 0);
            verifySources.put(featureKey, count + 1);
        }
    }

    @Override
    public void trackEvent(String category, String action, String name,
            String value) {
        // The map is built on the calling thread, so resolution and DPI are filled only when
        // called from the UI thread; adding it to events is deferred to the upload thread through
        // the job queue.
        final HashMap<String, String> event = doTrackEvent(category, action,
                name, value);
        jobQueue.add(new Runnable() {
            @Override
            public void run() {
                events.add(event);
            }
        });
    }

    @Override
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null, null);
    }

    @Override
    public void trackView(String actionName, long cost, String actionIds) {
        final HashMap<String, String> event = doTrackView(actionName, cost,
                actionIds);
        // doTrackView returns null for a null action name, and then nothing is queued.
        if (event != null)
            jobQueue.add(new Runnable() {
                @Override
                public void run() {
                    events.add(event);
                }
            });
    }

    @Override
    public void trackView(String actionName) {
        // This overload sends gt_ms as -1.
        trackView(actionName, -1, null);
    }

    private HashMap<String, String> doTrackEvent(String category, String action,
            String name, String value) {
        HashMap<String, String> event = new HashMap<String, String>();
        // A null category becomes Others; a null action, name or value is dropped later in
        // buildEvent.
        event.put("e_c", category != null ? category : "Others"); //$NON-NLS-1$
        event.put("e_a", action); //$NON-NLS-1$
        event.put("e_n", name); //$NON-NLS-1$
        event.put("e_v", value); //$NON-NLS-1$
        setTimeAttributes(event);
        setResolutionAttribute(event);
        setCloudSite(event);
        setUnstableDimensions(event);
        return event;
    }

    private HashMap<String, String> doTrackView(String actionName, long gt_ms,
            String pv_id) {
        if (actionName != null) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("action_name", actionName); //$NON-NLS-1$
            // gt_ms is stored as a string in every view event, including -1 when no cost was
            // given.
            event.put("gt_ms", gt_ms + ""); //$NON-NLS-1$ $NON-NLS-2$
            event.put("pv_id", pv_id); //$NON-NLS-1$
            setTimeAttributes(event);
            setResolutionAttribute(event);
            setCloudSite(event);
            setUnstableDimensions(event);
            return event;
        }
        return null;
    }

    private void setTimeAttributes(HashMap<String, String> event) {
        Date now = new Date();
        // Holds UTC strings: the full timestamp, then the unpadded hour, minute and second, so
        // 02:05:09 UTC gives h 2, m 5, s 9.
        String[] timeArr = getISO8601TimeStrings(now);
        event.put("cdt", timeArr[0]); //$NON-NLS-1$
        event.put("h", timeArr[1]); //$NON-NLS-1$
        event.put("m", timeArr[2]); //$NON-NLS-1$
        event.put("s", timeArr[3]); //$NON-NLS-1$
    }

    /**
     * A fresh SimpleDateFormat is created for each field on every call, so no formatter is shared
     * between threads.
     */
    private String[] getISO8601TimeStrings(Date date) {
        String[] timeArr = new String[4];
        TimeZone tz = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
        DateFormat df;
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
        df.setTimeZone(tz);
        timeArr[0] = df.format(date);
        df = new SimpleDateFormat("H"); //$NON-NLS-1$
        df.setTimeZone(tz);
        timeArr[1] = df.format(date);
        df = new SimpleDateFormat("m"); //$NON-NLS-1$
        df.setTimeZone(tz);
        timeArr[2] = df.format(date);
        df = new SimpleDateFormat("s"); //$NON-NLS-1$
        df.setTimeZone(tz);
        timeArr[3] = df.format(date);
        return timeArr;
    }

    private void setResolutionAttribute(HashMap<String, String> event) {
        // Only the UI thread has a current Display; a 1920 by 1080 primary monitor gives res
        // 1920x1080.
        if (Display.getCurrent() != null) {
            Rectangle bounds = Display.getCurrent().getPrimaryMonitor()
                    .getBounds();
            event.put("res", bounds.width + "x" + bounds.height); //$NON-NLS-1$ $NON-NLS-2$
        }
    }

    private void setCloudSite(HashMap<String, String> event) {
        // A null cloud_site property leaves a null value, which buildEvent drops.
        event.put("cloud_site", (String) AccountManager.getPrimaryAccount()
                .getProperty("cloud_site"));
    }

    /**
     * Recomputed for every event, unlike the stable dimensions set once in start.
     */
    private void setUnstableDimensions(HashMap<String, String> event) {
        setUnstableDimension(1, getLicenseType(), event);
        setUnstableDimension(8, System.getProperty("user.country"), event);//$NON-NLS-1$
        setUnstableDimension(9, getNL(), event);
        setUnstableDimension(10, (String) AccountManager.getPrimaryAccount()
                .getProperty("user"), event);
        // getMaxCountVerifySource returns null for a null verifySources, so the dimension is then
        // dropped.
        setUnstableDimension(12, getMaxCountVerifySource(verifySources), event);
        setUnstableDimension(13, getDPI(), event);
    }

    private void setUnstableDimension(int key, String value,
            HashMap<String, String> event) {
        event.put(DIMENSION_PREFIX + key, value);
    }

    private String getLicenseType() {
        String licenseType = null;
        LicenseAgent licenseAgent = VerifyPlugin.getDefault().getLicenseAgent();
        if (licenseAgent == null)
            return null;
        int type = licenseAgent.getLicenseType();
        // Only the codes 1, 2, 4 and 8 map to names; any other code gives null and the dimension
        // is left out.
        if (type == 1) {
            licenseType = "free"; //$NON-NLS-1$
        } else if (type == 2) {
            licenseType = "subscription"; //$NON-NLS-1$
        } else if (type == 4) {
            licenseType = "pro"; //$NON-NLS-1$
        } else if (type == 8) {
            licenseType = "plus"; //$NON-NLS-1$
        }
        return licenseType;
    }

    private String getNL() {
        // Only the first underscore becomes a hyphen: zh_CN gives zh-CN, and a null property stays
        // null.
        String nl = System.getProperty("osgi.nl"); //$NON-NLS-1$
        if (nl != null) {
            nl = nl.replaceFirst("_", "-"); //$NON-NLS-1$ $NON-NLS-2$
        }
        return nl;
    }

    /**
     * Returns the key with the highest positive count; on a tie the key met first in keySet order
     * wins, and an empty object or counts all at zero or below give null.
     */
    private String getMaxCountVerifySource(JSONObject verifySources) {
        String verifySource = null;
        if (verifySources != null) {
            int maxCount = 0;
            synchronized (verifySources) {
                for (String key : verifySources.keySet()) {
                    int count = verifySources.optInt(key, 0);
                    if (count > maxCount) {
                        verifySource = key;
                        maxCount = count;
                    }
                }
            }
            return verifySource;
        }
        return verifySource;
    }

    private String getDPI() {
        Display display = Display.getCurrent();
        if (display != null) {
            Point dpi = display.getDPI();
            // scale the reported DPI by the device zoom
            double zoom = DPIUtil.getDeviceZoom() / 100D;
            dpi.x = (int) (dpi.x * zoom);
            dpi.y = (int) (dpi.y * zoom);
            return dpi.x + "x" + dpi.y; //$NON-NLS-1$
        }
        return null;
    }

    private JSONObject loadStates() {
        return readObject(PATH_STATES);
    }

    private void saveStates(JSONObject object) {
        writeObject(object, PATH_STATES);
    }

    private JSONObject loadVerifySources() {
        return readObject(PATH_VERIFY_SOURCES);
    }

    private void saveVerifySources(JSONObject object) {
        synchronized (object) {
            writeObject(object, PATH_VERIFY_SOURCES);
        }
    }

    /**
     * A missing entry or any read or parse error yields a new empty object, never null.
     */
    private JSONObject readObject(String path) {
        IInputSource source = storage.getInputSource();
        if (source.hasEntry(path)) {
            try {
                InputStream stream = source.openEntryStream(path);
                try {
                    return new JSONObject(new JSONTokener(
                            new InputStreamReader(stream, "UTF-8"))); //$NON-NLS-1$
                } finally {
                    stream.close();
                }
            } catch (Throwable e) {
                if (loggingIOErrors())
                    e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Errors are swallowed and printed only with IO error logging on, so callers never see a
     * failure.
     */
    private void writeObject(JSONObject object, String path) {
        try {
            OutputStream stream = storage.getOutputTarget().openEntryStream(
                    path);
            try {
                Writer writer = new OutputStreamWriter(stream, "UTF-8"); //$NON-NLS-1$
                try {
                    object.write(writer);
                } finally {
                    writer.close();
                }
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
            if (loggingIOErrors())
                e.printStackTrace();
        }
    }

    /**
     * Each helper asks FenbeVoNetWorkbench.isDebugging when called, unlike DEBUGGING, which is
     * read once at class load.
     */
    private static boolean loggingUploads() {
        return FenbeVoNetWorkbench.isDebugging("/debug/udc/log/uploads"); //$NON-NLS-1$
    }

    private static boolean loggingIOErrors() {
        return FenbeVoNetWorkbench.isDebugging("/debug/udc/log/ioerrors"); //$NON-NLS-1$
    }

    private static boolean loggingGeneral() {
        return FenbeVoNetWorkbench.isDebugging("/debug/udc/log/general"); //$NON-NLS-1$
    }

    private static boolean loggingRecords() {
        return FenbeVoNetWorkbench.isDebugging("/debug/udc/log/records"); //$NON-NLS-1$
    }

    /**
     * Selects the test host of the chosen region in getUploadUrl.
     */
    private static boolean isTestUrl() {
        return FenbeVoNetWorkbench.isDebugging("/debug/udc/testUrl"); //$NON-NLS-1$
    }

    /**
     * Returns null instead of failing when the bundle is absent or has no state location; the
     * constructor then uses in-memory storage.
     */
    private static IStorage loadDefaultStorage() {
        final Bundle bundle = Platform.getBundle(STORAGE_BUNDLE_NAME);
        if (bundle == null) {
            if (loggingGeneral())
                System.out
                        .println("[" //$NON-NLS-1$
                                + PATH_USAGE_DATA
                                + "] Storage bundle (" + STORAGE_BUNDLE_NAME + ") not found. In-memory storage is used."); //$NON-NLS-1$ $NON-NLS-2$
            return null;
        }
        IPath stateLocation;
        try {
            stateLocation = Platform.getStateLocation(bundle);
        } catch (Exception e) {
            if (loggingGeneral())
                e.printStackTrace();
            System.err
                    .println("[" //$NON-NLS-1$
                            + PATH_USAGE_DATA
                            + "] Storage bundle (" + STORAGE_BUNDLE_NAME + ") has not data area. In-memory storage is used."); //$NON-NLS-1$ $NON-NLS-2$
            return null;
        }
        File storageDir = stateLocation.append(PATH_USAGE_DATA).toFile();
        if (loggingGeneral())
            System.out.println("[" + PATH_USAGE_DATA //$NON-NLS-1$
                    + "] Storage path: " + storageDir.getAbsolutePath()); //$NON-NLS-1$
        return new DirectoryStorage(storageDir);
    }

}
