package com.dorrelor.utility.format;

/**
 * Helpers for turning separator-delimited text into newline-delimited text.
 * <ul>
 * 		<li>A doubled {@code separation} is kept as a single literal {@code separation}.</li>
 * 		<li>A {@code newline} already present in the text is written twice.</li>
 * 		<li>An empty {@code separation} or {@code newline} has no effect.</li>
 * </ul>
 */
public final class TextFormatter
{
	private TextFormatter()
	{
		throw new UnsupportedOperationException();
	}



	private static final int MIN_LEN = 4;


	/**
	 * Replaces each {@code separation} with {@code newline} followed by {@code escape}; an {@code escape}
	 * directly after a separation is consumed instead of written again, unless {@code ignoreEscape} is set.
	 */
	public static String convertSep(String text, String separation, String newline, String escape, boolean ignoreEscape, boolean removeEmptyLines)
	{
		// With separation ";", newline "\n" and escape ">": "a;b" gives "a\n>b", "a;>b" gives
		// "a\nb", "a;;b" gives "a;b"; empty text gives an empty string.
		final int textLengthMinusOne = text.length()-1;
		final int separationLength = separation.length();
		final int newlineLength = newline.length();
		final int escapeLength = escape.length();

		int indexOfSeparation = separationLength>0?text.indexOf(separation):-1;
		int indexOfNewline = newlineLength>0?text.indexOf(newline):-1;
		int indexOfEscape = ignoreEscape || escapeLength<=0?-1:text.indexOf(escape);

		final int t_textLength = textLengthMinusOne+1;
		final int t_diff = t_textLength-separationLength+newlineLength+escapeLength;
		// Capacity hint only; the text length / MIN_LEN floor keeps it non-negative when the text
		// is shorter than the separation.
		final int estimatedLength = Math.max(t_diff, t_textLength/MIN_LEN);
		StringBuilder c = new StringBuilder(estimatedLength);

		int curIndex = 0;
		int hardEnd;

		while(true)
		{
			if(indexOfSeparation>=0) hardEnd = Math.min(indexOfSeparation,textLengthMinusOne+1);
			else hardEnd = textLengthMinusOne+1;

			int beginCutIndex = curIndex;
			int endCutIndex = hardEnd;

			// Trims chars up to ' ' from both ends of each segment; the newline between segments
			// is still written afterwards.
			if(removeEmptyLines)
			{
				while(beginCutIndex<endCutIndex && text.charAt(beginCutIndex)<=' ') beginCutIndex++;
				while(beginCutIndex<endCutIndex && text.charAt(endCutIndex-1)<=' ') endCutIndex--;
			}

			int cutEnd;

			while(true)
			{
				// The search resumes from the segment start, so only newlines inside the segment
				// are doubled; "x\ny" becomes "x\n\ny".
				if(indexOfNewline>=0 && indexOfNewline<beginCutIndex)
					indexOfNewline=text.indexOf(newline, beginCutIndex);

				if(indexOfNewline>=0) cutEnd = Math.min(indexOfNewline, endCutIndex);
				else cutEnd = endCutIndex;

				c.append(text, beginCutIndex, cutEnd);
				// A newline running past the trimmed end is not doubled; the append after this
				// loop copies its leading chars unchanged.
				if(cutEnd<endCutIndex && (beginCutIndex=cutEnd+newlineLength)<=endCutIndex)
				{
					c.append(newline).append(newline);
					continue;
				}

				break;
			}

			c.append(text, cutEnd, endCutIndex);

			// The last segment gets no trailing newline.
			if(hardEnd>=textLengthMinusOne+1) break;

			curIndex = hardEnd + separationLength;

			if(indexOfSeparation>=0) indexOfSeparation = text.indexOf(separation, curIndex);

			// A separation directly after another is written once, with no newline.
			if(indexOfSeparation>=0 && curIndex==indexOfSeparation)
			{
				c.append(separation);
				curIndex = indexOfSeparation+separationLength;
				indexOfSeparation = text.indexOf(separation, curIndex);
				continue;
			}

			if(indexOfEscape>=0 && indexOfEscape<curIndex)
				indexOfEscape = text.indexOf(escape, curIndex);

			if(indexOfEscape>curIndex)
			{
				// Only a separation longer than one char can overlap the one just passed; with
				// separation "--" and escape "E", "x---E" keeps the extra "-", checks the escape
				// after the later "--", and gives "x-" plus newline.
				int escapeStart = indexOfEscape-separationLength;
				if(escapeStart<curIndex && escapeStart>hardEnd && text.startsWith(separation, escapeStart))
				{
					c.append(text, hardEnd, escapeStart);
					curIndex = escapeStart+separationLength;

					if(indexOfSeparation>=0 && indexOfSeparation<curIndex)
						indexOfSeparation = text.indexOf(separation, curIndex);
				}
			}

			// With an empty newline, neither newline nor escape is written, and a following escape
			// stays in the text.
			if(newlineLength>0)
			{
				c.append(newline);

				if(escapeLength>0)
				{
					if(ignoreEscape || indexOfEscape<0 || curIndex!=indexOfEscape)
						c.append(escape);
					else
					{
						// An escape right after the separation is skipped instead of being written
						// twice.
						curIndex = indexOfEscape+escapeLength;

						if(indexOfSeparation>=0 && indexOfSeparation<curIndex)
							indexOfSeparation = text.indexOf(separation, curIndex);

						continue;
					}
				}
			}
		}

		return c.toString();
	}

	/**
	 * Replaces each {@code separation} with {@code newline}.
	 */
	public static String replaceSep(String text, String separation, String newline, boolean removeEmptyLines)
	{
		// Same segmenting as convertSep without the escape: "a;;b;c" with ";" and "\n" gives
		// "a;b\nc".
		final int textLengthMinusOne = text.length()-1;
		final int separationLength = separation.length();
		final int newlineLength = newline.length();

		int indexOfSeparation = separationLength>0?text.indexOf(separation):-1;
		int indexOfNewline = newlineLength>0?text.indexOf(newline):-1;

		final int t_textLength = textLengthMinusOne+1;
		final int t_diff = t_textLength-separationLength+newlineLength;
		final int estimatedLength = Math.max(t_diff, t_textLength/MIN_LEN);
		StringBuilder c = new StringBuilder(estimatedLength);

		int curIndex = 0;
		int hardEnd;

		while(true)
		{
			if(indexOfSeparation>=0) hardEnd = Math.min(indexOfSeparation,textLengthMinusOne+1);
			else hardEnd = textLengthMinusOne+1;

			int beginCutIndex = curIndex;
			int endCutIndex = hardEnd;

			if(removeEmptyLines)
			{
				while(beginCutIndex<endCutIndex && text.charAt(beginCutIndex)<=' ') beginCutIndex++;
				while(beginCutIndex<endCutIndex && text.charAt(endCutIndex-1)<=' ') endCutIndex--;
			}

			int cutEnd;

			while(true)
			{
				if(indexOfNewline>=0 && indexOfNewline<beginCutIndex)
					indexOfNewline=text.indexOf(newline, beginCutIndex);

				if(indexOfNewline>=0) cutEnd = Math.min(indexOfNewline, endCutIndex);
				else cutEnd = endCutIndex;

				c.append(text, beginCutIndex, cutEnd);
				if(cutEnd<endCutIndex && (beginCutIndex=cutEnd+newlineLength)<=endCutIndex)
				{
					c.append(newline).append(newline);
					continue;
				}

				break;
			}

			c.append(text, cutEnd, endCutIndex);

			if(hardEnd>=textLengthMinusOne+1) break;

			curIndex = hardEnd + separationLength;

			if(indexOfSeparation>=0) indexOfSeparation = text.indexOf(separation, curIndex);

			if(indexOfSeparation>=0 && curIndex==indexOfSeparation)
			{
				c.append(separation);
				curIndex = indexOfSeparation+separationLength;
				indexOfSeparation = text.indexOf(separation, curIndex);
				continue;
			}
			else
				c.append(newline);
		}

		return c.toString();
	}

	/**
	 * Replaces each substring of this string that matches the given target with the specified replacement sequence.
	 * If the target doesn't match any substring of this string, this string is returned.
	 *
	 * @param text String to parse
	 * @param target The sequence of char values to be replaced.
	 * @param replacement The replacement sequence of char values.
	 *
	 * @return The resulting String.
	 */
	public static String replace(String text, String target, String replacement)
	{
		int index = text.indexOf(target);
		if(index<0) return text;

		final int textLength = text.length();
		final int targetLen = target.length();
		// An empty target advances one char per match so the loop ends; "ab" with target "" and
		// replacement "R" gives "RaRbR".
		final int targetLenMin = Math.max(targetLen, 1);
		final int replacementLength = replacement.length();
		final int diffLength = textLength-targetLen+replacementLength;
		final int estimatedLength = Math.max(diffLength, textLength/MIN_LEN);

		StringBuilder c = new StringBuilder(estimatedLength);
		int lastIndex = 0;

		do
		{
			c.append(text,lastIndex,index).append(replacement);
			// Matches do not overlap: "aaa" with target "aa" replaces only the first. Later
			// searches start at 1 or more, so the > 0 test only rejects -1.
			lastIndex = index+targetLen;
		}
		while(lastIndex<textLength && (index=text.indexOf(target, index+targetLenMin))>0);

		c.append(text, lastIndex, textLength);

		return c.toString();
	}
}
