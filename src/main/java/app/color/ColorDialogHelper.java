package app.color;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ColorStateListInflaterCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.res.TypedArrayUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import app.click.ClickHandler;
import app.dialog.DialogButtonClickListener;
import app.dialog.SingleChoiceClickListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One class with three uses, chosen by constructor: shader or ColorStateList color state, alert
 * dialog settings for an Activity, or a stack trace filter chain. What target, payload and
 * lastValue hold depends on which constructor ran, and each method casts them to match. Calling a
 * method on the wrong kind throws ClassCastException.
 */
public final class ColorDialogHelper /* implements StackTraceFilter */ {
    public final Object target;
    public final Object payload;
    public int lastValue;

    /**
     * No title and no icon, so the dialog shows the app name and clears the title drawable.
     */
    public ColorDialogHelper(Activity activity) {
        this(activity, null, 0);
    }

    /**
     * Traces longer than 1024 elements go through the filters in order. The
     * StackTraceLimiter(1024, 1) in payload is the last resort.
     */
    /* This constructor and filter() below are Firebase Crashlytics' own code (its
     MiddleOutFallbackStrategy stack trace trimming) merged into this class. They need its
     StackTraceTrimmingStrategy and MiddleOutStrategy, which are in no file and no dependency here,
     and no job reaches them.
    public ColorDialogHelper(StackTraceFilter... filters) {
        this.lastValue = 1024;
        this.target = filters;
        this.payload = new StackTraceLimiter(1024, 1);
    }
    */

    /**
     * Builds a shader instance from a <gradient> root or a ColorStateList instance from a
     * <selector> root. Any other root tag throws.
     */
    /* parseFromXml is androidx.core's own code (ComplexColorCompat with
     GradientColorInflaterCompat inlined) merged into this class. It needs that class's
     package-private ColorStops (core 1.6.0, javap), and no job reaches it.
    public static ColorDialogHelper parseFromXml(Resources resources, int resId, Resources.Theme theme) throws IOException, XmlPullParserException {
        int next;
        XmlResourceParser xml = resources.getXml(resId);
        AttributeSet attrs = Xml.asAttributeSet(xml);
        // Skips to the first START_TAG (2). Reaching END_DOCUMENT (1) first means the resource has
        // no element.
        do {
            next = xml.next();
            if (next == 2) {
                break;
            }
        } while (next != 1);
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xml.getName();
        if (name.equals("gradient")) {
            String tagName = xml.getName();
            if (!tagName.equals("gradient")) {
                throw new XmlPullParserException(xml.getPositionDescription() + ": invalid gradient color tag " + tagName);
            }
            TypedArray attributes = TypedArrayUtils.obtainAttributes(resources, theme, attrs, androidx.core.R.styleable.GradientColor);
            // The second argument to each call is the index in androidx.core.R.styleable.GradientColor. A
            // missing attribute yields the default given here.
            float startX = TypedArrayUtils.getNamedFloat(attributes, xml, "startX", 8, 0.0f);
            float startY = TypedArrayUtils.getNamedFloat(attributes, xml, "startY", 9, 0.0f);
            float endX = TypedArrayUtils.getNamedFloat(attributes, xml, "endX", 10, 0.0f);
            float endY = TypedArrayUtils.getNamedFloat(attributes, xml, "endY", 11, 0.0f);
            float centerX = TypedArrayUtils.getNamedFloat(attributes, xml, "centerX", 3, 0.0f);
            float centerY = TypedArrayUtils.getNamedFloat(attributes, xml, "centerY", 4, 0.0f);
            int type = TypedArrayUtils.getNamedInt(attributes, xml, "type", 2, 0);
            // An absent color attribute counts as 0, which is a fully transparent color int.
            int startColor = TypedArrayUtils.hasAttribute(xml, "startColor") ? attributes.getColor(0, 0) : 0;
            // Whether a center color was given chooses between the two-stop and three-stop
            // fallback.
            boolean hasCenterColor = TypedArrayUtils.hasAttribute(xml, "centerColor");
            int centerColor = TypedArrayUtils.hasAttribute(xml, "centerColor") ? attributes.getColor(7, 0) : 0;
            int endColor = TypedArrayUtils.hasAttribute(xml, "endColor") ? attributes.getColor(1, 0) : 0;
            int tileModeValue = TypedArrayUtils.getNamedInt(attributes, xml, "tileMode", 6, 0);
            float gradientRadius = TypedArrayUtils.getNamedFloat(attributes, xml, "gradientRadius", 5, 0.0f);
            // The typed array is released before the child loop. Each <item> obtains its own from
            // the same attrs, which now point at the item being read.
            attributes.recycle();
            // Items must be direct children. The loop ends at the END_TAG (3) that closes the
            // gradient, or at END_DOCUMENT.
            int innerDepth = xml.getDepth() + 1;
            ArrayList offsets = new ArrayList(20);
            ArrayList colors = new ArrayList(20);
            while (true) {
                int event = xml.next();
                if (event != 1) {
                    int depth = xml.getDepth();
                    if (depth < innerDepth && event == 3) {
                        break;
                    }
                    // Only START_TAGs named "item" count. Deeper elements and other tag names are
                    // ignored.
                    if (event == 2 && depth <= innerDepth && xml.getName().equals("item")) {
                        TypedArray itemAttributes = TypedArrayUtils.obtainAttributes(resources, theme, attrs, androidx.core.R.styleable.GradientColorItem);
                        boolean hasColor = itemAttributes.hasValue(0);
                        boolean hasOffset = itemAttributes.hasValue(1);
                        // Both attributes are mandatory. One missing aborts the whole parse.
                        if (hasColor && hasOffset) {
                            int itemColor = itemAttributes.getColor(0, 0);
                            float offset = itemAttributes.getFloat(1, 0.0f);
                            itemAttributes.recycle();
                            colors.add(Integer.valueOf(itemColor));
                            offsets.add(Float.valueOf(offset));
                        } else {
                            throw new XmlPullParserException(xml.getPositionDescription() + ": <item> tag requires a 'color' attribute and a 'offset' attribute!");
                        }
                    }
                } else {
                    break;
                }
            }
            // Stops from <item> children, otherwise from the start/center/end colors
            q4_2 colorStops = colors.size() > 0 ? new q4_2(colors, offsets) : null;
            if (colorStops == null) {
                colorStops = hasCenterColor ? new q4_2(startColor, centerColor, endColor) : new q4_2(startColor, endColor);
            }
            // Type 1 is radial, 2 is sweep, anything else is linear. Tile mode 1 is REPEAT, 2 is
            // MIRROR, other values are CLAMP. Sweep takes no tile mode.
            if (type != 1) {
                if (type != 2) {
                    Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                    if (tileModeValue == 1) {
                        tileMode = Shader.TileMode.REPEAT;
                    } else if (tileModeValue == 2) {
                        tileMode = Shader.TileMode.MIRROR;
                    }
                    Shader linearGradient = new LinearGradient(startX, startY, endX, endY, (int[]) colorStops.m, (float[]) colorStops.n, tileMode);
                    return new ColorDialogHelper(linearGradient, null, 0);
                }
                Shader sweepGradient = new SweepGradient(centerX, centerY, (int[]) colorStops.m, (float[]) colorStops.n);
                return new ColorDialogHelper(sweepGradient, null, 0);
            } else {
                // gradientRadius defaults to 0, so a radial gradient without a positive radius is
                // rejected.
                if (gradientRadius <= 0.0f) {
                    throw new XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type");
                }
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                if (tileModeValue == 1) {
                    tileMode = Shader.TileMode.REPEAT;
                } else if (tileModeValue == 2) {
                    tileMode = Shader.TileMode.MIRROR;
                }
                Shader radialGradient = new RadialGradient(centerX, centerY, gradientRadius, (int[]) colorStops.m, (float[]) colorStops.n, tileMode);
                return new ColorDialogHelper(radialGradient, null, 0);
            }
        } else if (name.equals("selector")) {
            ColorStateList colorStateList = ColorStateListInflaterCompat.createFromXmlInner(resources, xml, attrs, theme);
            // lastValue starts at the default color, so updateColorForState reports a change only
            // against that.
            return new ColorDialogHelper((Shader) null, colorStateList, colorStateList.getDefaultColor());
        } else {
            throw new XmlPullParserException(xml.getPositionDescription() + ": unsupported complex color tag " + name);
        }
    }
    */

    /* Crashlytics' MiddleOutFallbackStrategy, as with the constructor above: it needs
     StackTraceTrimmingStrategy and MiddleOutStrategy, which are in no file, and no job reaches it.
    @Override
    public final StackTraceElement[] filter(StackTraceElement[] elements) {
        if (elements.length <= this.lastValue) {
            return elements;
        }
        StackTraceElement[] trimmed = elements;
        for (StackTraceFilter strategy : (StackTraceFilter[]) this.target) {
            if (trimmed.length <= this.lastValue) {
                return trimmed;
            }
            trimmed = strategy.filter(elements);
        }
        return trimmed.length > this.lastValue ? ((StackTraceLimiter) this.payload).filter(trimmed) : trimmed;
    }
    */

    /**
     * Needs the Activity form. A null title falls back to app_name. An icon id above 0 is loaded
     * and tinted with colorText1OnPrimary. Zero or below clears the title drawables. A failure
     * while loading the icon is logged and the dialog is still built.
     */
    public final MaterialAlertDialogBuilder buildAlertDialog(Activity activity, String message) {
        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(activity, R.style.AppTheme_AlertDlg);
        View titleView = activity.getLayoutInflater().inflate(R.layout.dlg_alert_title, null);
        AppCompatTextView titleText = (AppCompatTextView) titleView.findViewById(R.id.txvDlgTitle);
        if (titleText != null) {
            String title = (String) this.payload;
            titleText.setText(title == null ? activity.getString(R.string.app_name) : title);
            Resources resources = activity.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
            int iconId = this.lastValue;
            try {
                if (iconId > 0) {
                    Drawable icon = ResourcesCompat.getDrawable(resources, iconId, null);
                    if (icon != null) {
                        Drawable wrapped = DrawableCompat.wrap(icon);
                        DrawableCompat.setTint(wrapped, ResourcesCompat.getColor(resources, R.color.colorText1OnPrimary, null));
                        titleText.setCompoundDrawablesWithIntrinsicBounds(wrapped, (Drawable) null, (Drawable) null, (Drawable) null);
                    }
                } else {
                    titleText.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
                }
            } catch (Exception e) {
                Logger.INSTANCE.ex(e);
            }
        }
        builder.setCustomTitle(titleView);
        // A null or blank message leaves the builder without a message.
        if (message == null || StringsKt.isBlank(message)) {
            return builder;
        }
        builder.setMessage(message);
        return builder;
    }

    /**
     * Only a ColorStateList instance without a shader can be stateful. Shader instances always
     * return false.
     */
    public final boolean isStateful2() {
        if (((Shader) this.target) == null) {
            Object value = this.payload;
            if (((ColorStateList) value) != null && ((ColorStateList) value).isStateful()) {
                return true;
            }
        }
        return false;
    }

    /**
     * lastValue caches the color last reported. The method returns true only when the state
     * changes that color, so callers redraw only then.
     */
    public final boolean updateColorForState(int[] stateSet) {
        if (isStateful2()) {
            ColorStateList colorStateList = (ColorStateList) this.payload;
            int colorForState = colorStateList.getColorForState(stateSet, colorStateList.getDefaultColor());
            if (colorForState != this.lastValue) {
                this.lastValue = colorForState;
                return true;
            }
        }
        return false;
    }

    /**
     * Needs the Activity form, because target is cast to Activity.
     */
    public final void showAlert(String message) {
        MaterialAlertDialogBuilder builder = buildAlertDialog((Activity) this.target, message);
        ClickHandler okListener = new ClickHandler(1);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.show();
    }

    public final void showItemsDialog(CharSequence[] items, final int checkedItem, final Function1 callback) {
        Intrinsics.checkNotNullParameter(items, "items");
        MaterialAlertDialogBuilder builder = buildAlertDialog((Activity) this.target, null);
        // callback is cast to Serializable, so a callback that is not Serializable throws here.
        builder.setSingleChoiceItems(items, checkedItem, new SingleChoiceClickListener(items, (Serializable) callback, 1));
        builder.show();
    }

    public final void showConfirmDialog(String message, String positiveText, String negativeText, Function1<Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(message, "message");
        MaterialAlertDialogBuilder builder = buildAlertDialog((Activity) this.target, message);
        Function1<Boolean, Unit> handler;
        // Both buttons share the callback, told apart by 0 for positive and 1 for negative.
        builder.setPositiveButton(positiveText, new DialogButtonClickListener(handler = callback, 0));
        builder.setNegativeButton(negativeText, new DialogButtonClickListener(handler, 1));
        builder.show();
    }

    public ColorDialogHelper(Shader shader, ColorStateList colorStateList, int color) {
        this.target = shader;
        this.payload = colorStateList;
        this.lastValue = color;
    }

    /**
     * iconId is a drawable resource id. Values of 0 or below mean no icon.
     */
    public ColorDialogHelper(Activity activity, String title, int iconId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.target = activity;
        this.payload = title;
        this.lastValue = iconId;
    }
}
