/*
 * Sets the input type of an EditTextPreference's EditText whenever it is bound, using a fixed
 * value per kind.
 */
package app.report;

import android.widget.EditText;

import androidx.preference.EditTextPreference;

import kotlin.jvm.internal.Intrinsics;

/**
 * The kind field picks which input type onBindEditText gives the EditText.
 */
public final class TextInputConfigurator implements EditTextPreference.OnBindEditTextListener {
    public final int kind;

    public TextInputConfigurator(int kind) {
        this.kind = kind;
    }

    @Override // EditTextPreference.OnBindEditTextListener
    public final void onBindEditText(EditText editText) {
        // Only kinds 2 and 3 get their own values. Kinds 4, 5, 6 and every other kind, including 0
        // and 1, share the default value.
        switch (kind) {
            case 2: {
                // A null EditText makes this check throw before setInputType runs. The name
                // argument only shapes the error message.
                Intrinsics.checkNotNullParameter(editText, "editText");
                // setInputType replaces any type set before, so rebinding with the same kind
                // leaves the same result.
                editText.setInputType(2);
                break;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(editText, "editText");
                editText.setInputType(129);
                break;
            }
            case 4: {
                Intrinsics.checkNotNullParameter(editText, "it");
                editText.setInputType(8194);
                break;
            }
            case 5: {
                Intrinsics.checkNotNullParameter(editText, "it");
                editText.setInputType(8194);
                break;
            }
            case 6: {
                Intrinsics.checkNotNullParameter(editText, "it");
                editText.setInputType(8194);
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(editText, "it");
                editText.setInputType(8194);
                break;
            }
        }
    }
}
