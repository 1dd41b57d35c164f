package com.peltelin.jl_opus;

public final class R {
    private R() {}
}
