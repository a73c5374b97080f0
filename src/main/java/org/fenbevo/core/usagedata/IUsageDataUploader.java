package org.fenbevo.core.usagedata;

/**
 * Uploads the usage data that a sampler has recorded.
 */
public interface IUsageDataUploader {

    void forceUpload();

    boolean isUploadEnabled();

    void setUploadEnabled(boolean uploadEnabled);

}
