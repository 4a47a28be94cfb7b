/*
 * A PatternDialog that passes its constructor arguments straight to the superclass and throws away
 * every result, because onResult has an empty body.
 */
package com.dorrelor;

import android.content.Context;

import com.dorrelor.explorer.container.TextSuggestion;
import com.dorrelor.explorer.dialogs.custom.PatternDialog;
import com.dorrelor.utility.text.TextPattern;

import java.util.concurrent.Executor;

class TestRunner$1 extends PatternDialog 
{
	TestRunner$1(Context context, Executor expl, PatternDialog.State s, TextSuggestion[] sgs) {
		super(context, expl, s, sgs);
	}

	@Override
	protected void onResult(TextPattern result)
	{
	}
}
