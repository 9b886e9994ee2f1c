package de.eltarix.lib.base;

public final class R {

    private R() {
    }
}
