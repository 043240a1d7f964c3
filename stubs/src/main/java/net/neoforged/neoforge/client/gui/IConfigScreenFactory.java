// Stand-in for the host's IConfigScreenFactory: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
