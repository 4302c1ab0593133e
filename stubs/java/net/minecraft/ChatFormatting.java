// Stand-in for Minecraft's ChatFormatting: the styles the mod names; the console prints plain text.
package net.minecraft;

public enum ChatFormatting {
    RED, BOLD, LIGHT_PURPLE, GRAY, AQUA
}
