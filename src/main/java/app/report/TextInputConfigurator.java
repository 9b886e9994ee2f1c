package app.report;

import android.widget.EditText;

import java.nio.charset.Charset;

import app.prefs3.NtripSettingsFragment;
import app.prefs3.TransformPrefsFragment;

import common.CrashReport;
import common.Intrinsics;

import serialization.ReportSerializer;

import events.ValueTransformer;

/**
 * The kind field picks which behaviour a() applies to the EditText; apply() ignores kind and
 * always turns a CrashReport into bytes.
 */
public final class TextInputConfigurator implements ValueTransformer, androidx.preference.d_2 {
    public final int kind;

    public TextInputConfigurator(int kind) {
        this.kind = kind;
    }

    @Override // androidx.preference.d_2
    public final void a(EditText editText) {
        // Kind 2 takes whole numbers only (TYPE_CLASS_NUMBER). Kind 3 hides text (TYPE_CLASS_TEXT
        // 1 plus TYPE_TEXT_VARIATION_PASSWORD 128 = 129). Every other kind takes decimals
        // (TYPE_CLASS_NUMBER 2 plus TYPE_NUMBER_FLAG_DECIMAL 8192 = 8194).
        switch (kind) {
            case 2: {
                int mode = NtripSettingsFragment.defaultMode;
                Intrinsics.checkNotNullParameter("editText", editText);
                editText.setInputType(2);
                break;
            }
            case 3: {
                int mode = NtripSettingsFragment.defaultMode;
                Intrinsics.checkNotNullParameter("editText", editText);
                editText.setInputType(129);
                break;
            }
            case 4: {
                int code = TransformPrefsFragment.requestCode;
                Intrinsics.checkNotNullParameter("it", editText);
                editText.setInputType(8194);
                break;
            }
            case 5: {
                int code = TransformPrefsFragment.requestCode;
                Intrinsics.checkNotNullParameter("it", editText);
                editText.setInputType(8194);
                break;
            }
            case 6: {
                int code = TransformPrefsFragment.requestCode;
                Intrinsics.checkNotNullParameter("it", editText);
                editText.setInputType(8194);
                break;
            }
            default: {
                int code = TransformPrefsFragment.requestCode;
                Intrinsics.checkNotNullParameter("it", editText);
                editText.setInputType(8194);
                break;
            }
        }
    }

    @Override // events.ValueTransformer
    public final Object apply(Object obj) {
        CrashReport crashReport = (CrashReport) obj;
        ReportEncoders.INSTANCE.getClass();
        String serialize = ReportSerializer.INSTANCE.serialize(crashReport);
        // Text is encoded as UTF-8, so non-ASCII characters make the byte count larger than the
        // string length.
        return serialize.getBytes(Charset.forName("UTF-8"));
    }
}
