// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: the kinds of saved data the data fixer upgrades.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
