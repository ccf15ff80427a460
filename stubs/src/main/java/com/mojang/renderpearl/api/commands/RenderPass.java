// Stand-in for the host type com.mojang.renderpearl.api.commands.RenderPass (skeleton; members come from the callers).
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
