// Stand-in for DataFixerUpper's Type: the handle a fixer type lookup returns.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
