/*
 * Display preferences fragment built on BasePrefsFragment for PrefsPage.Display.
 */
package app.prefs3;

import app.prefs.PrefsPage;

public final class DisplayThemedDialog extends BasePrefsFragment
{
  public DisplayThemedDialog()
  {
    super(PrefsPage.Display);
  }
}
