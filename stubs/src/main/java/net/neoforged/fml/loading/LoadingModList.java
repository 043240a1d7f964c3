// Stand-in for the host's LoadingModList: a plain placeholder written from the mod's calls.
package net.neoforged.fml.loading;

public class LoadingModList {
}
