package net.fenbevo.workbench.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.fenbevo.core.usagedata.IUsageDataSampler;
import org.osgi.framework.BundleContext;

/**
 * The activator of this plug-in: starts the usage data collector with the bundle.
 */
public class FenbeVoNetWorkbench extends Plugin {

    public static final String PLUGIN_ID = "org.fenbevo.cathy"; //$NON-NLS-1$

    private static FenbeVoNetWorkbench plugin;

    private CathyUsageDataCollector collector;

    private IUsageDataSampler usageDataSampler;

    public FenbeVoNetWorkbench() {
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        collector = new CathyUsageDataCollector();
        collector.setUploadEnabled(true);
        collector.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        collector.stop();
        super.stop(context);
    }

    public static FenbeVoNetWorkbench getDefault() {
        return plugin;
    }

    public IUsageDataSampler getUsageDataSampler() {
        return usageDataSampler;
    }

    public void setUsageDataSampler(IUsageDataSampler usageDataSampler) {
        this.usageDataSampler = usageDataSampler;
    }

    /**
     * True when the debug option of this plug-in, its id plus the given option, is "true". Outside
     * a running platform there are no options, and this gives false.
     */
    public static boolean isDebugging(String option) {
        return "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + option)); //$NON-NLS-1$
    }

    public static void log(Throwable e, String message) {
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }

}
