package app.prefs3;

import app.prefs.PrefsPage;

public final class TcpIpPrefsFragment extends BasePrefsFragment {
    /**
     * Binds the base preference page to ExtraTcpIp and adds nothing else.
     */
    public TcpIpPrefsFragment() {
        super(PrefsPage.ExtraTcpIp);
    }
}
