// Stand-in for Fabric's Version: a mod's version as its metadata writes it, written from the mod's calls.
package net.fabricmc.loader.api;

public final class Version {
    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }

    @Override
    public String toString() {
        return friendlyString;
    }
}
