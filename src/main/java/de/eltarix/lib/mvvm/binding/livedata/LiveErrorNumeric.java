/*
 * Text field holding a decimal number: it reads the text back as a Float, writes a float rounded
 * to the set precision, and its pre-check rejects negative or unparsable input, filling the error
 * info.
 */
package de.eltarix.lib.mvvm.binding.livedata;

import de.eltarix.lib.tracelog.Logger;

import java.util.Arrays;
import java.util.Locale;

import kotlin.text.StringsKt;

public class LiveErrorNumeric extends LiveErrorField<String> {
    private String m_ErrorSigned;
    private int m_Precision;
    private boolean m_Signed;

    public LiveErrorNumeric() {
        super("");
    }

    public final Float getNumericValue() {
        Float numericValue = null;
        try {
            String text = (String) getValue();
            if (text != null && !StringsKt.isBlank(text)) {
                // Null or blank text yields null rather than zero; unparsable text is logged and
                // also yields null.
                numericValue = Float.valueOf(Float.parseFloat(text));
            }
        } catch (NumberFormatException e) {
            Logger.INSTANCE.ex(e);
        }
        return numericValue;
    }

    public final void setNumericValue(float value) {
        // Locale.ROOT keeps a dot as decimal separator; with precision 2, 3.14159f becomes "3.14".
        String format = String.format(Locale.ROOT, "%." + this.m_Precision + "f", Arrays.copyOf(new Object[]{Float.valueOf(value)}, 1));
        setValue(format);
    }

    public final void setPrecision(int precision) {
        // Negative precision is clamped to 0, giving the format "%.0f".
        if (precision <= 0) {
            precision = 0;
        }
        this.m_Precision = precision;
    }

    public final void setSigned(boolean signed, String errorSigned) {
        this.m_Signed = signed;
        this.m_ErrorSigned = errorSigned;
    }

    @Override
    public boolean preCheckErrors(String newValue) {
        if (!super.preCheckErrors(newValue)) {
            return false;
        }
        try {
            // Blank text is accepted without parsing; with signed off, "-1" fails while "0" and
            // "-0" pass, since -0.0f < 0.0f is false.
            if (!this.m_Signed && !StringsKt.isBlank(newValue) && Float.parseFloat(newValue) < 0.0f) {
                String errorText = this.m_ErrorSigned;
                // Without a configured message the check still fails, but the error info is left
                // unchanged.
                if (errorText != null) {
                    getErrorInfo().set(errorText);
                }
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            getErrorInfo().set(e.toString());
            Logger.INSTANCE.ex(e);
            return false;
        }
    }
}
