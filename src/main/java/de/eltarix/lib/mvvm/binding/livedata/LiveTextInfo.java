/*
 * String field carrying two further strings, a format value and an extra text, both starting empty
 * and stored as given.
 */
package de.eltarix.lib.mvvm.binding.livedata;

public final class LiveTextInfo extends LiveDataField<String> {
    private String formatValue = "";
    private String extraText = "";

    public final String getExtraText() {
        return this.extraText;
    }

    public final String getFormatValue() {
        return this.formatValue;
    }

    public final void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public final void setFormatValue(String formatValue) {
        this.formatValue = formatValue;
    }
}
