// Stand-in for Fabric API's RemapException: a registry remap that failed, written from the mod's calls.
package net.fabricmc.fabric.impl.registry.sync;

public class RemapException extends Exception {
    public RemapException(String message) {
        super(message);
    }
}
