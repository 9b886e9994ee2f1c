package androidx.databinding.adapters;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for androidx.databinding.adapters.TextViewBindingAdapter (databinding-adapters, which no
 * registry here serves): the text setter and the text watcher the bindings use.
 */
public class TextViewBindingAdapter {

	/** The watcher each view got from setTextWatcher, so a new one replaces it. */
	private static final Map<TextView, TextWatcher> sWatchers = new WeakHashMap<>();

	/** Sets the text unless the view already shows the same characters (null counts as ""). */
	public static void setText(TextView view, CharSequence text) {
		final CharSequence oldText = view.getText();
		if (text == oldText || (text == null && oldText.length() == 0)) {
			return;
		}
		if (text instanceof Spanned ? text.equals(oldText) : TextUtils.equals(text, oldText)) {
			return;
		}
		view.setText(text);
	}

	/**
	 * Installs one watcher that forwards to the given callbacks; textAttrChanged hears each text
	 * change (two-way binding). The watcher set by an earlier call is removed.
	 */
	public static void setTextWatcher(TextView view, final BeforeTextChanged before, final OnTextChanged on,
			final AfterTextChanged after, final InverseBindingListener textAttrChanged) {
		TextWatcher newValue = null;
		if (before != null || on != null || after != null || textAttrChanged != null) {
			newValue = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after2) {
					if (before != null) {
						before.beforeTextChanged(s, start, count, after2);
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before2, int count) {
					if (on != null) {
						on.onTextChanged(s, start, before2, count);
					}
					if (textAttrChanged != null) {
						textAttrChanged.onChange();
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (after != null) {
						after.afterTextChanged(s);
					}
				}
			};
		}
		TextWatcher oldValue = newValue != null ? sWatchers.put(view, newValue) : sWatchers.remove(view);
		if (oldValue != null) {
			view.removeTextChangedListener(oldValue);
		}
		if (newValue != null) {
			view.addTextChangedListener(newValue);
		}
	}

	public interface BeforeTextChanged {
		void beforeTextChanged(CharSequence s, int start, int count, int after);
	}

	public interface OnTextChanged {
		void onTextChanged(CharSequence s, int start, int before, int count);
	}

	public interface AfterTextChanged {
		void afterTextChanged(Editable s);
	}
}
