// Stand-in for Minecraft's net.minecraft.util.Prediction: whether a change is predicted on the client or made by the server only.
package net.minecraft.util;

public enum Prediction {
    PREDICTED,
    SERVER_ONLY
}
