package app.status;

/**
 * Tilt state of the PPM receiver; StatusStateHandler switches on this order.
 */
public enum PpmTiltState {
    Off, PowerOn, InitNoFix, Initialze, Active
}
