/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), the base of the crash and analytics kits.
 * Fabric's services are not served here.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
