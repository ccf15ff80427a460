// Stand-in for the renderpearl CompareOp: depth comparison functions.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL
}
