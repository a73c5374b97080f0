package org.fenbevo.core.usagedata;

/**
 * Records usage events, views and verify sources for a later upload.
 */
public interface IUsageDataSampler {

    void trackEvent(String category, String action);

    void trackEvent(String category, String action, String name, String value);

    void trackView(String actionName);

    void trackView(String actionName, long cost, String actionIds);

    void trackVerifySource(String featureKey);

}
