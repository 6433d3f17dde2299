// Stand-in for the Fabric SDK's kit base class (io.fabric.sdk.android).
package io.fabric.sdk.android;

public abstract class Kit {
}
