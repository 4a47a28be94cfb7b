/*
 * Turns a connection failure into user-facing text: a "connection failed" title line followed by a
 * reason string. Known handshake modes and socket timeouts map to specific reasons, and any other
 * throwable adds its trimmed error text before the unknown-reason string.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.builder.HandshakeBuilder;
import com.dorrelor.utility.tools.TextTools;

import java.net.SocketTimeoutException;

public final class Exception2TextHelper {

    public static String getHandshakeExceptionText(Throwable throwable, Context context)
    {
        boolean succ = false;
        int mode = 0;
        if(throwable instanceof HandshakeBuilder.HandshakeException)
            mode = ((HandshakeBuilder.HandshakeException) throwable).getMode();
        String text = context.getString(R.string.connection_failed),
                title_text = "";
        if(text != null)
            title_text = text + "\n";
        text = null;
        // Mode is nonzero only for a HandshakeException; modes 1, 2 and 3 select a reason, and any
        // other mode leaves text null. For example, mode 2 yields the connection_failed text, a
        // newline, then connection_fail_reason_missing_arguments.
        switch (mode)
        {
            case 1:
                text = context.getString(R.string.connection_fail_reason_unequal_version);
                succ = true;
                break;
            case 2:
                text = context.getString(R.string.connection_fail_reason_missing_arguments);
                succ = true;
                break;
            case 3:
                text = context.getString(R.string.connection_fail_reason_invalid_key);
                succ = true;
                break;
        }
        // Checked after the switch, so a timeout reason replaces any mode reason.
        if(throwable instanceof SocketTimeoutException)
        {
            text = context.getString(R.string.connection_fail_reason_timeout);
            succ = true;
        }
        // For failures with no known reason, the trimmed error text goes after the title with two
        // more newlines, followed directly by the unknown-reason string.
        if(!succ) {
            try {
                String tmp = TextTools.errorToString(throwable);
                if (tmp != null) {
                    tmp = tmp.trim();
                    if (tmp.length() > 0)
                        title_text += "\n\n" + tmp;
                }
            } catch (Throwable ignored) {}
        }
        if(text == null)
            text = context.getString(R.string.connection_fail_reason_unknown);
        return title_text + text;
    }

}
