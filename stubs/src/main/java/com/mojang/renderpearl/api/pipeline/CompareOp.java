// Stand-in for the renderpearl CompareOp: depth comparison functions.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
