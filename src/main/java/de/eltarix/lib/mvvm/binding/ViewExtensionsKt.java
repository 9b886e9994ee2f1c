/*
 * Static helpers that push bound values into Android views: one copies an error-info object's text
 * into a TextInputLayout error, the other shows an image from a path string.
 */
package de.eltarix.lib.mvvm.binding;

import android.net.Uri;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.textfield.TextInputLayout;

import de.eltarix.lib.mvvm.binding.livedata.LiveErrorField;

import kotlin.text.StringsKt;

public final class ViewExtensionsKt {
    public static final void setErrorInfo(TextInputLayout textInputLayout, LiveErrorField.ErrorInfo errorInfo) {
        textInputLayout.setError(errorInfo.get());
    }

    public static final void setImagePath(AppCompatImageView appCompatImageView, String path) {
        // Null or blank path clears the image
        if (path == null || StringsKt.isBlank(path)) {
            appCompatImageView.setImageURI(null);
        } else {
            // Uri.parse does not validate the string, so any non-blank path becomes a Uri that is
            // handed to the view.
            appCompatImageView.setImageURI(Uri.parse(path));
        }
    }
}
