package net.fenbevo.workbench.internal;

import org.eclipse.ui.IStartup;
import org.fenbevo.core.usagedata.IUsageDataSampler;

/**
 * Uses the tracking API as another plug-in would, through the sampler that the plug-in
 * registered. WorkbenchIT installs it in a fragment of the plug-in. Once the upload thread runs, it
 * forces a round and tracks how many upload threads are left.
 */
public class TrackingApiStartup implements IStartup {

    @Override
    public void earlyStartup() {
        IUsageDataSampler sampler = FenbeVoNetWorkbench.getDefault().getUsageDataSampler();
        for (int i = 0; i < 3; i++)
            sampler.trackVerifySource("pdf");
        sampler.trackVerifySource("export");
        sampler.trackView("Welcome", 42, "v1");
        sampler.trackEvent("Editor", "save", "java", "3");
        sampler.trackEvent(null, "open");
        sampler.trackView(null);
        new Thread(() -> {
            try {
                while (uploadThreads() == 0)
                    Thread.sleep(100);
                ((CathyUsageDataCollector) sampler).forceUpload();
                Thread.sleep(2000);
                sampler.trackEvent("Test", "uploadThreads", null, uploadThreads() + "");
            } catch (InterruptedException e) {
                // the workbench is closing
            }
        }).start();
    }

    private static long uploadThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName()
                .equals(CathyUsageDataCollector.class.getSimpleName())).count();
    }

}
