// Stand-in for DataFixerUpper's DSL: only the named type reference used in fixer lookups.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
    }
}
