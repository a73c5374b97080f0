/*
 * Stand-in for the licence verification plug-in, which cannot be had here. It only hands on its
 * licence agent, which never verifies a licence.
 */
package net.fenbevo.verify.internal;

public class VerifyPlugin {

    private static final VerifyPlugin DEFAULT = new VerifyPlugin();

    private final LicenseAgent licenseAgent = new LicenseAgent();

    public static VerifyPlugin getDefault() {
        return DEFAULT;
    }

    public LicenseAgent getLicenseAgent() {
        return licenseAgent;
    }

}
