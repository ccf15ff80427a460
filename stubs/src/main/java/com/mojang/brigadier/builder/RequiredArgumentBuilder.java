// Stand-in for the host type com.mojang.brigadier.builder.RequiredArgumentBuilder (skeleton; members come from the callers).
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder {
}
