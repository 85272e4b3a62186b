package com.weldefen;

public final class R {
    private R() {
    }
}
