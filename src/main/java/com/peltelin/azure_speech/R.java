package com.peltelin.azure_speech;

public final class R {
    private R() {}
}
