package com.zenvitec.holder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.interfaces.SpanHolder;

/**
 * A text given directly or as a string resource, followed by an optional suffix holder. The direct
 * text wins over the resource. A SpanHolder set as span is applied to the whole resolved text.
 */
public class TextHolder {
    public CharSequence text;
    public Integer textRes;
    public Object span;
    private TextHolder suffix;

    public TextHolder() {
    }

    public TextHolder(CharSequence text) {
        this.text = text;
    }

    public TextHolder(Integer textRes) {
        this.textRes = textRes;
    }

    public TextHolder(TextHolder src) {
        if (src != null)
            src.applyTo(this);
    }

    public static TextHolder create() {
        return new TextHolder();
    }

    public static TextHolder of(TextHolder src) {
        return new TextHolder(src);
    }

    public static TextHolder withText(CharSequence text) {
        return new TextHolder(text);
    }

    public static TextHolder withTextRes(int textRes) {
        return new TextHolder((Integer) textRes);
    }

    public TextHolder setText(CharSequence text) {
        this.text = text;
        this.textRes = null;
        return this;
    }

    public TextHolder setTextRes(Integer textRes) {
        this.text = null;
        this.textRes = textRes;
        return this;
    }

    /**
     * The holder of the leading text, which is this holder itself; the suffix is held apart.
     */
    public TextHolder getSrc() {
        return this;
    }

    /**
     * The holder appended after this text, created on first use.
     */
    public TextHolder getSuffix() {
        if (suffix == null)
            suffix = new TextHolder();
        return suffix;
    }

    public boolean hasText() {
        return text != null || textRes != null;
    }

    /**
     * The text with its suffix and span, or null when neither this holder nor its suffix has text.
     */
    public CharSequence getText(Context context) {
        CharSequence own = text != null ? text : (textRes != null ? context.getText(textRes) : null);
        CharSequence end = suffix != null ? suffix.getText(context) : null;
        if (own == null && end == null)
            return null;

        if (!(span instanceof SpanHolder) && end == null)
            return own;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (own != null)
            builder.append(own);
        if (end != null)
            builder.append(end);
        if (span instanceof SpanHolder)
            SpanHolder.applyTo((SpanHolder) span, builder);
        return builder;
    }

    public CharSequence getText(Context context, CharSequence def) {
        CharSequence result = getText(context);
        return result != null ? result : def;
    }

    public String getTextAsString(Context context) {
        CharSequence result = getText(context);
        return result != null ? result.toString() : null;
    }

    public void applyTo(TextView view) {
        view.setText(getText(view.getContext()));
    }

    /**
     * Shows the text, or hides the view with GONE when there is none.
     */
    public static void applyToOrHide(TextHolder holder, TextView view) {
        CharSequence result = holder != null ? holder.getText(view.getContext()) : null;
        if (result == null || result.length() <= 0) {
            view.setText(null);
            view.setVisibility(View.GONE);
        } else {
            view.setText(result);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies text, resource, span and a copy of the suffix.
     */
    public void applyTo(TextHolder dest) {
        dest.text = text;
        dest.textRes = textRes;
        dest.span = span;
        dest.suffix = suffix != null ? new TextHolder(suffix) : null;
    }

    /**
     * Drops text and resource and empties the suffix, but keeps the span.
     */
    public void clearText() {
        text = null;
        textRes = null;
        if (suffix != null)
            suffix.clear();
    }

    public void clear() {
        clearText();
        span = null;
    }
}
