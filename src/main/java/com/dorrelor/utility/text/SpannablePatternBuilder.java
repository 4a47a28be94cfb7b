/*
 * Attaches character styles and optional click handlers to every regex match in a piece of text.
 * Callers register SpanPattern entries under string keys in a shared map guarded by its own
 * monitor, either choosing the key with put or letting add generate one. Applying the builder
 * walks every entry and finds each match of its pattern. On each match range it sets wrapped
 * copies of the entry's styles, plus a StyledClickableSpan carrying the entry's key when a
 * listener is set. into rewrites a TextView's text this way and enables link movement so clicks
 * reach the listener, while build returns a styled copy instead.
 */
package com.dorrelor.utility.text;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvitec.interfaces.SpanHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannablePatternBuilder implements SpanHolder {
    /**
     * Every method here synchronizes on this map, and its keys are the span ids handed to click
     * listeners.
     */
    public final Map<String, SpanPattern> spanMap = new HashMap<>();
    /**
     * Next candidate number for generated keys; it only grows, so keys freed by remove below it
     * are not reused.
     */
    private long id = 1;

    /**
     * Returns the first unused key at or above the counter without reserving it, so two calls with
     * no put in between return the same key. With SPAN_1 and SPAN_2 present and id at 1, the loop
     * increments twice and returns SPAN_3, leaving id at 3.
     */
    public String genNextKey() {
        synchronized(spanMap) {
            // Keeps the counter non-negative, so generated keys are never below SPAN_0.
            id = Math.max(id, 0);
            while(true) {
                if(!spanMap.containsKey(genKey(id))) {
                    return genKey(id);
                }
                else {
                    id++;
                }
            }
        }
    }

    /**
     * Returns the removed pattern, or null if the key was absent; spans already set on text stay
     * there.
     */
    public SpanPattern remove(@NonNull String key) {
        if(key == null) {
            throw new NullPointerException();
        }
        synchronized(spanMap) {
            return spanMap.remove(key);
        }
    }

    /**
     * These overloads forward to the matching SpanPattern constructor; each returns the pattern
     * previously stored under the key, or null.
     */
    public SpanPattern put(@NonNull String key, String regex, CharacterStyle[] spans, int spanFlags) {
        return put(key, new SpanPattern(regex, spans, spanFlags));
    }

    public SpanPattern put(@NonNull String key, String regex, int patternFlags, CharacterStyle[] spans, int spanFlags) {
        return put(key, new SpanPattern(regex, patternFlags, spans, spanFlags));
    }

    public SpanPattern put(@NonNull String key, Pattern pattern, CharacterStyle[] spans, int spanFlags) {
        return put(key, new SpanPattern(pattern, spans, spanFlags));
    }

    public SpanPattern put(@NonNull String key, String regex, CharacterStyle[] spans, int spanFlags, OnClickListener spanOnClickListener) {
        return put(key, new SpanPattern(regex, spans, spanFlags, spanOnClickListener));
    }

    public SpanPattern put(@NonNull String key, String regex, int patternFlags, CharacterStyle[] spans, int spanFlags, OnClickListener spanOnClickListener) {
        return put(key, new SpanPattern(regex, patternFlags, spans, spanFlags, spanOnClickListener));
    }

    public SpanPattern put(@NonNull String key, Pattern pattern, CharacterStyle[] spans, int spanFlags, OnClickListener spanOnClickListener) {
        return put(key, new SpanPattern(pattern, spans, spanFlags, spanOnClickListener));
    }

    /**
     * Replaces any existing entry for the key and returns the old one.
     */
    public SpanPattern put(@NonNull String key, @NonNull SpanPattern spanPattern) {
        if(key == null || spanPattern == null) {
            throw new NullPointerException();
        }
        else {
            synchronized(spanMap) {
                return spanMap.put(key, spanPattern);
            }
        }
    }

    /**
     * Like the put overloads, but the key is generated; each returns the new key so the entry can
     * later be removed or recognised in click callbacks.
     */
    public String add(String regex, CharacterStyle[] spans, int spanFlags) {
        return add(new SpanPattern(regex, spans, spanFlags));
    }

    public String add(String regex, int patternFlags, CharacterStyle[] spans, int spanFlags) {
        return add(new SpanPattern(regex, patternFlags, spans, spanFlags));
    }

    public String add(Pattern pattern, CharacterStyle[] spans, int spanFlags) {
        return add(new SpanPattern(pattern, spans, spanFlags));
    }

    public String add(String regex, CharacterStyle[] spans, int spanFlags, OnClickListener spanOnClickListener) {
        return add(new SpanPattern(regex, spans, spanFlags, spanOnClickListener));
    }

    public String add(String regex, int patternFlags, CharacterStyle[] spans, int spanFlags, OnClickListener spanOnClickListener) {
        return add(new SpanPattern(regex, patternFlags, spans, spanFlags, spanOnClickListener));
    }

    public String add(Pattern pattern, CharacterStyle[] spans, int spanFlags, OnClickListener spanOnClickListener) {
        return add(new SpanPattern(pattern, spans, spanFlags, spanOnClickListener));
    }

    public String add(@NonNull SpanPattern spanPattern) {
        if(spanPattern == null) {
            throw new NullPointerException();
        }
        else {
            // Key generation and insertion share one lock hold, so another thread cannot claim the
            // same key in between; the nested lock taken in genNextKey is reentrant.
            synchronized(spanMap) {
                String key = genNextKey();
                spanMap.put(key, spanPattern);
                return key;
            }
        }
    }

    /**
     * Returns false on a null view or any failure, otherwise the combined result of applying all
     * patterns.
     */
    public boolean into(TextView targetTextView) {
        if(targetTextView == null) {
            return false;
        }
        else {
            try {
                // Works on a mutable copy so spans can be added whatever text type the view
                // currently holds.
                Spannable charSequence = new SpannableStringBuilder(targetTextView.getText());
                boolean result = SpanHolder.applyTo(this, charSequence);
                targetTextView.setText(charSequence);
                try {
                    // LinkMovementMethod routes touch events to ClickableSpans; without it
                    // StyledClickableSpan.onClick is never invoked. A failure here is only logged
                    // and does not change the returned result.
                    targetTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }
                return result;
            }
            catch(Throwable e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns a new spannable copy with all patterns applied; the success flag is discarded, so a
     * failing pattern just leaves fewer spans.
     */
    @NonNull
    public Spannable build(@NonNull CharSequence text) {
        if(text == null) {
            throw new NullPointerException();
        }
        else {
            Spannable charSequence = new SpannableStringBuilder(text);
            SpanHolder.applyTo(this, charSequence);
            return charSequence;
        }
    }

    /**
     * Copies only text from start to end, so match offsets in the result and in click callbacks
     * count from the copy's start, not from the original's.
     */
    @NonNull
    public Spannable build(@NonNull CharSequence text, int start, int end) {
        if(text == null) {
            throw new NullPointerException();
        }
        else {
            Spannable charSequence = new SpannableStringBuilder(text, start, end);
            SpanHolder.applyTo(this, charSequence);
            return charSequence;
        }
    }

    /**
     * Applies every entry within start to end, where -1 for either bound means the whole text. The
     * result is true only if every pattern reported success; an exception from one pattern is
     * logged and makes the result false, but the remaining patterns still run.
     */
    @Override
    public boolean applyTo(@NonNull Spannable text, int start, int end) {
        if(text == null) {
            throw new NullPointerException();
        }
        else {
            try {
                boolean result = true;
                synchronized(spanMap) {
                    // HashMap order is unspecified, so patterns are not applied in the order they
                    // were added, and overlapping styles may stack in any order.
                    Iterator<Map.Entry<String, SpanPattern>> iterator = spanMap.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry<String, SpanPattern> pair = iterator.next();
                        String key = pair.getKey();
                        SpanPattern value = pair.getValue();
                        if(value == null) {
                            // Drops null values, which can only come from direct writes to the
                            // public map, since put and add reject null.
                            iterator.remove();
                        }
                        else {
                            try {
                                result &= value.applyTo(text, key, start, end);
                            }
                            catch(Throwable e) { e.printStackTrace(); result = false; }
                        }
                    }
                }
                return result;
            }
            catch(Throwable e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Keys have the form SPAN_ followed by a number; keys of that form inserted through put count
     * as taken in genNextKey.
     */
    private static String genKey(long id) {
        return "SPAN_" + id;
    }

    /**
     * One regex with the styles to set on each match and an optional click listener. The spans
     * array is kept by reference, so later changes to it show up on the next application.
     */
    public static class SpanPattern {
        public final Pattern pattern;
        public final CharacterStyle[] spans;
        public final int spanFlags;
        /**
         * Mutable; changing it affects only later applications, since each StyledClickableSpan
         * keeps the listener it was created with.
         */
        public OnClickListener onClickListener;

        public SpanPattern(@NonNull String regex, @NonNull CharacterStyle[] spans, int spanFlags) {
            if(regex == null || spans == null) {
                throw new NullPointerException();
            }
            else {
                this.pattern = Pattern.compile(regex);
                this.spans = spans;
                this.spanFlags = spanFlags;
                this.onClickListener = null;
            }
        }

        public SpanPattern(@NonNull String regex, int patternFlags, @NonNull CharacterStyle[] spans, int spanFlags) {
            if(regex == null || spans == null) {
                throw new NullPointerException();
            }
            else {
                this.pattern = Pattern.compile(regex, patternFlags);
                this.spans = spans;
                this.spanFlags = spanFlags;
                this.onClickListener = null;
            }
        }

        public SpanPattern(@NonNull Pattern pattern, @NonNull CharacterStyle[] spans, int spanFlags) {
            if(pattern == null || spans == null) {
                throw new NullPointerException();
            }
            else {
                this.pattern = pattern;
                this.spans = spans;
                this.spanFlags = spanFlags;
                this.onClickListener = null;
            }
        }

        /**
         * The listener is not checked, and a null one behaves as having no click handler.
         */
        public SpanPattern(@NonNull String regex, @NonNull CharacterStyle[] spans, int spanFlags, @NonNull OnClickListener spanOnClickListener) {
            if(regex == null || spans == null) {
                throw new NullPointerException();
            }
            else {
                this.pattern = Pattern.compile(regex);
                this.spans = spans;
                this.spanFlags = spanFlags;
                this.onClickListener = spanOnClickListener;
            }
        }

        public SpanPattern(@NonNull String regex, int patternFlags, @NonNull CharacterStyle[] spans, int spanFlags, @NonNull OnClickListener spanOnClickListener) {
            if(regex == null || spans == null) {
                throw new NullPointerException();
            }
            else {
                this.pattern = Pattern.compile(regex, patternFlags);
                this.spans = spans;
                this.spanFlags = spanFlags;
                this.onClickListener = spanOnClickListener;
            }
        }

        public SpanPattern(@NonNull Pattern pattern, @NonNull CharacterStyle[] spans, int spanFlags, @NonNull OnClickListener spanOnClickListener) {
            if(pattern == null || spans == null) {
                throw new NullPointerException();
            }
            else {
                this.pattern = pattern;
                this.spans = spans;
                this.spanFlags = spanFlags;
                this.onClickListener = spanOnClickListener;
            }
        }

        public void setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
        }

        /**
         * Applies to the whole text.
         */
        public boolean applyTo(@NonNull Spannable text, String spanId) {
            return applyTo(text, spanId, -1, -1);
        }

        /**
         * The search is limited to the given region only when both start and end differ from -1.
         * Returns false when anything throws, or when a listener is set, spanId is null and at
         * least one match is found. Spans set on earlier matches before a throw remain on the
         * text.
         */
        public boolean applyTo(@NonNull Spannable text, String spanId, int start, int end) {
            if(text == null) {
                throw new NullPointerException();
            }
            else {
                try {
                    Matcher matcher = pattern.matcher(text);
                    if(start != -1 && end != -1) {
                        // With the default anchoring bounds, ^ and $ match at the region's edges.
                        matcher.region(start, end);
                    }
                    boolean result = true;
                    while(matcher.find()) {
                        int spanStart = matcher.start();
                        int spanEnd = matcher.end();
                        for(CharacterStyle span : spans) {
                            if(span != null) {
                                // wrap gives each match its own span object, since setting one
                                // instance twice would move it instead of adding a second range;
                                // null entries are skipped.
                                text.setSpan(CharacterStyle.wrap(span), spanStart, spanEnd, spanFlags);
                            }
                        }
                        // True when there is no listener, meaning no click span is needed.
                        boolean alreadyApplied = onClickListener == null;
                        if(!alreadyApplied && spanId != null) {
                            text.setSpan(new StyledClickableSpan(text, spanId, onClickListener), spanStart, spanEnd, spanFlags);
                        }
                        else {
                            // Reached with a listener and a null spanId, where the click span is
                            // skipped and the result becomes false; without a listener this ANDs
                            // in true.
                            result &= alreadyApplied;
                        }
                    }
                    return result;
                }
                catch(Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

    /**
     * Click target set over one match; it keeps the spannable it was set on so a click can look up
     * its current range there.
     */
    private static final class StyledClickableSpan extends ClickableSpan {
        public final Spannable spannable;
        public final String key;
        public OnClickListener onClickListener;

        public StyledClickableSpan(@NonNull Spannable spannable, @NonNull String key) {
            if(spannable == null || key == null) {
                throw new NullPointerException();
            }
            else {
                this.spannable = spannable;
                this.key = key;
                this.onClickListener = null;
            }
        }

        public StyledClickableSpan(@NonNull Spannable spannable, @NonNull String key, OnClickListener onClickListener) {
            if(spannable == null || key == null) {
                throw new NullPointerException();
            }
            else {
                this.spannable = spannable;
                this.key = key;
                this.onClickListener = onClickListener;
            }
        }

        public void setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
        }

        @Override
        public void onClick(View widget) {
            // Stays -1 if the lookup throws; getSpanStart and getSpanEnd also return -1 when this
            // span is not attached to that spannable.
            int start = -1;
            int end = -1;
            try {
                start = spannable.getSpanStart(this);
                end = spannable.getSpanEnd(this);
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
            try {
                // Read once so a concurrent setOnClickListener cannot null it between the check
                // and the call.
                OnClickListener listener = onClickListener;
                if(listener != null) {
                    listener.onClick(widget, key, start, end);
                }
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called with the clicked view, the key of the entry that created the span, and the span's
     * range in the spannable it was set on.
     */
    public interface OnClickListener {
        void onClick(View widget, String spanId, int start, int end);
    }
}
