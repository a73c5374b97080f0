package net.fenbevo.workbench.internal;

import org.eclipse.ui.IStartup;

/**
 * Activates the usage data collector once the workbench is up.
 */
public class UsageDataStartup implements IStartup {

    @Override
    public void earlyStartup() {
        ((CathyUsageDataCollector) FenbeVoNetWorkbench.getDefault()
                .getUsageDataSampler()).activate();
    }

}
