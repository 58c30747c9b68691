package com.melrinex.btaudio;

public final class R {
    private R() {}
}
