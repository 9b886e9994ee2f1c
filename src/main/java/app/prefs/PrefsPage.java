package app.prefs;

/**
 * The settings pages of PrefsActivity, in the order its showPage and the tab page numbers use:
 * the main page, its six entries and the System page, then the sub-pages of the input sources.
 */
public enum PrefsPage {
    Main, Licence, Input, Transform, NTRIP, Mocking, Display, System,
    ExtraSimu, ExtraUSB, ExtraBlueSPP, ExtraBlueLE, ExtraTcpIp
}
