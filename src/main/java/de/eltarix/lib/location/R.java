package de.eltarix.lib.location;

public final class R {
    private R(){}
}
