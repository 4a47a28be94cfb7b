/*
 * Turns an integer result code into an icon and a message resource on the given holders.
 * Result.isSuccess and Result.isError decide the broad outcome. For errors, the message comes from
 * the first of a fixed list of flag checks that matches. One shared span builder makes every
 * parenthesized part of the message italic.
 */
package com.dorrelor.explorer.helper;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.text.SpannablePatternBuilder;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.SpanHolder;

public class ResultLoadingHelper {
    /**
     * Built once when the class loads; if building fails it stays null, and messages are then
     * shown without styling.
     */
    private static final SpanHolder textSpan;
    static {
        SpanHolder holder = null;
        try {
            SpannablePatternBuilder builder = new SpannablePatternBuilder();
            // The non-greedy pattern matches each bracketed group on its own; "Failed (a) and (b)"
            // gets two italic spans, and " and " stays upright.
            builder.add("\\(.*?\\)", new CharacterStyle[]{new StyleSpan(Typeface.ITALIC)}, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder = builder;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        textSpan = holder;
    }
    /**
     * The holder is cleared first so no earlier icon remains; errors and other non-success results
     * both get the warning icon.
     */
    public static void fetchResultImage(@NonNull ImageHolder holder, int result){
        if(holder == null) throw new NullPointerException("No image output attached");
        holder.clear();
        try {
            if (Result.isSuccess(result))
                holder.iconRes = R.mipmap.ic_success;
            else if (Result.isError(result))
                holder.iconRes = R.mipmap.ic_warn;
            else
                holder.iconRes = R.mipmap.ic_warn;
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * The order of checks sets priority: a result carrying both WTF_ERROR and NOT_READABLE shows
     * the wtf message. A result that is neither success nor error gets the plain failed text.
     */
    public static void fetchResultText(@NonNull TextHolder holder, int result){
        if(holder == null) throw new NullPointerException("No text output attached");
        holder.clearText();
        try {
            if (Result.isSuccess(result))
                holder.textRes = R.string.action_file_result_success;
            else if (Result.isError(result))
                if (has(result, ErrorResult.WTF_ERROR))
                    holder.textRes = R.string.action_file_result_error_wtf;
                else if (has(result, ErrorResult.OUT_OF_MEMORY_ERROR))
                    holder.textRes = R.string.action_file_result_error_out_of_memory;
                else if (has(result, ErrorResult.OUT_OF_SPACE_ERROR))
                    holder.textRes = R.string.action_file_result_error_out_of_space;
                else if (has(result, ErrorResult.ITERATOR_REMOVE_ERROR))
                    holder.textRes = R.string.action_file_result_error_remove_src;
                else if (has(result, ErrorResult.NOT_CREATED))
                    holder.textRes = R.string.action_file_result_error_not_created;
                else if (has(result, ErrorResult.NOT_REMOVED))
                    holder.textRes = R.string.action_file_result_error_not_removed;
                else if (has(result, ErrorResult.NOT_READABLE))
                    holder.textRes = R.string.action_file_result_error_not_readable;
                else if (has(result, ErrorResult.NOT_WRITABLE))
                    holder.textRes = R.string.action_file_result_error_not_writable;
                else if (has(result, ErrorResult.NO_OPEN_ENTRY))
                    holder.textRes = R.string.action_file_result_error_no_open_entry;
                else if (has(result, ErrorResult.DOES_NOT_EXIST))
                    holder.textRes = R.string.action_file_result_error_does_not_exist;
                else if (has(result, ErrorResult.ALREADY_EXISTS))
                    holder.textRes = R.string.action_file_result_error_already_exists;
                else if (has(result, ErrorResult.CLOSED))
                    holder.textRes = R.string.action_file_result_error_closed;
                else
                    holder.textRes = R.string.action_file_result_error;
            else
                holder.textRes = R.string.action_file_result_failed;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the span is set even when classifying the result throws.
            holder.span = textSpan;
        }
    }
    /**
     * True only when every bit of the mask is set; for a mask of binary 0110 and a result of 0100
     * it returns false.
     */
    private static boolean has(int result, int error){
        return (result & error) == error;
    }
}
