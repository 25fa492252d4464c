package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in for DataFixerUpper's map codec (not the real library): rebuilds a value from its properties. */
public record MapCodec<A>(Function<?, A> factory) {
}
