/*
 * Stand-in for the licence agent, which cannot be had here. No licence is ever verified, so the
 * licence type is always free (1).
 */
package net.fenbevo.verify.internal;

public class LicenseAgent {

    public static final int TYPE_FREE = 1;

    public int getLicenseType() {
        return TYPE_FREE;
    }

}
