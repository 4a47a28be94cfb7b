package com.dorrelor.utility.tools;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.dorrelor.utility.interfaces.IFunction;
import com.dorrelor.utility.values.Section;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers for trimming, regex extraction, null-tolerant comparison, file-name parts
 * and reading or writing whole streams.
 */
public class TextTools {

	// # Trim
	public static final String LINE_BREAK_REGEX = "\\r\\n|[\\r\\n]";
	public static final String LINE_REGEX = "\\S+([^\\S\\r\\n]+\\S+)*"; // \S+ = non-whitespace runs; [^\S\r\n]+ = whitespace that isn't a line break
	public static final Pattern LINE_BREAK_PATTERN, LINE_PATTERN;

	static {
		Pattern linePattern = null;
		Pattern lineBreakPattern = null;

		// If compiling fails, both fields stay null and trimLines then throws
		// NullPointerException.
		try {
			lineBreakPattern = Pattern.compile(LINE_BREAK_REGEX, Pattern.MULTILINE);
			linePattern = Pattern.compile(LINE_REGEX, Pattern.MULTILINE);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		LINE_BREAK_PATTERN = lineBreakPattern;
		LINE_PATTERN = linePattern;
	}

	/**
	 * Trim whitespace and control characters from both ends of the text
	 */
	public static String trim(String in) {
		int len = in.length();
		int st = 0;
		int end = len;

		// Every char up to U+0020 counts as blank, so tabs, line breaks and other control
		// characters are stripped too.
		while ((st < len) && (in.charAt(st) <= ' ')) {
			st++;
		}
		while ((st < end) && (in.charAt(end - 1) <= ' ')) {
			end--;
		}

		// Returns the same instance when nothing was trimmed.
		return ((st > 0) || (end < len)) ? in.substring(st, end) : in;
	}

	/**
	 * Trim the whitespace around each line, keeping the line breaks between lines as "\n"
	 */
	public static CharSequence trimLines(CharSequence in) {
		final Matcher lineMatcher;

		// Scans the whole input, but the replacer narrows it to each gap between two lines and
		// emits one "\n" per break found. Example: "  a \r\n\r\n b " gives "a\n\nb", since "\r\n"
		// counts as one break. Text before the first line and after the last never reaches the
		// replacer, so leading and trailing blank lines are dropped.
		lineMatcher = LINE_BREAK_PATTERN.matcher(in);

		return extract(in, LINE_PATTERN.matcher(in), null, new IFunction<Section, CharSequence>() {
			@Override
			public CharSequence apply(Section obj) {
				lineMatcher.region(obj.s, obj.e);

				StringBuilder result = new StringBuilder(2);

				while (lineMatcher.find())
					result.append("\n");

				return result;
			}
		});
	}

	/**
	 * Extract (or possibly replace) content from text
	 * @param in the String to extract from
	 * @param matcher the Matcher
	 * @param group the group to search or null
	 * @param replacer the replacer for inverted areas or null
	 * @return the processed CharSequence
	 */
	public static CharSequence extract(final CharSequence in, final Matcher matcher, final Integer group, final IFunction<Section, CharSequence> replacer) {
		final Section temp;

		// One Section is reused for every gap, so the replacer must not keep it after apply
		// returns.
		if (replacer != null)
			temp = new Section();
		else
			temp = null;

		// Spanned input is copied into a SpannableStringBuilder so the spans of each copied range
		// are kept.
		if (in instanceof Spanned) {
			final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			int end = -1;

			// The matcher must be built on in, since its indices slice in. It continues from its
			// current state and is not reset.
			while(matcher.find()) {
				int s = (group != null) ? matcher.start(group) : matcher.start();
				int e = (group != null) ? matcher.end(group) : matcher.end();

				// Empty matches are skipped and don't move end. So is a group that didn't take
				// part, whose start and end are -1.
				if (s >= e)
					continue;

				// end stays -1 until the first kept match, so the replacer sees only gaps between
				// two kept matches, never the head or tail. A null result inserts nothing.
				if (replacer != null && end >= 0) {
					temp.s = end;
					temp.e = s;

					CharSequence invert = replacer.apply(temp);

					if (invert != null)
						spannableStringBuilder.append(invert);
				}

				spannableStringBuilder.append(in, s, e);
				end = e;
			}

			return spannableStringBuilder;

		} else {
			final StringBuilder result = new StringBuilder();
			int end = -1;

			while(matcher.find()) {
				int s = (group != null) ? matcher.start(group) : matcher.start();
				int e = (group != null) ? matcher.end(group) : matcher.end();

				if (s >= e)
					continue;

				if (replacer != null && end >= 0) {
					temp.s = end;
					temp.e = s;

					CharSequence invert = replacer.apply(temp);

					if (invert != null)
						result.append(invert);
				}

				result.append(in, s, e);
				end = e;
			}

			return result;
		}
	}

	/**
	 * Check if string is empty
	 * @param s the string to check
	 * @return if the string is null or of length 0
	 */
	public static boolean isEmpty(String s) {
		// Trims first, so a whitespace-only string counts as empty.
		return isEmpty(s, true);
	}

	/**
	 * Check if string is empty
	 * @param s the string to check
	 * @param trim with trim
	 * @return if the string is null or of length 0
	 */
	public static boolean isEmpty(String s, boolean trim) {
		if (s == null)
			return true;

		try {
			return (trim ? s.trim() : s).length() <= 0;
		} catch (Throwable t) {
            t.printStackTrace();
			return true;
        }
	}

	/**
	 * Check if string is equal
	 * @param s0 first string
	 * @param s1 second string
	 * @return if the strings are equal or both null
	 */
	public static boolean isEqual(String s0, String s1) {
		if (s0 == null && s1 == null)
			return true;
		else if (s0 == null)
			return false;

		try {
			// A null s1 with a non-null s0 gives false here.
			return s0.equals(s1);
		} catch (Throwable t) {
            t.printStackTrace();
			return false;
        }
	}

	/**
	 * Check if string is equal (ignore character case)
	 * @param s0 first string
	 * @param s1 second string
	 * @return if the strings are equal or both null
	 */
	public static boolean isEqualIgnoreCase(String s0, String s1) {
		if (s0 == null && s1 == null)
			return true;
		else if (s0 == null)
			return false;

		try {
			return s0.equalsIgnoreCase(s1);
		} catch (Throwable t) {
            t.printStackTrace();
			return false;
        }
	}

	/**
	 * Remove non alphanumeric chars from string
	 * @param s the String
	 * @return alphanumeric string or an empty String
	 */
	public static String formatString(String s) {
		if (s == null || s.length() <= 0)
			return "";

		// Only ASCII letters and digits survive, so "Über-1" becomes "ber1".
		return s.replaceAll("[^a-zA-Z0-9]", "");
	}

    /**
     * return the index of the extension beginning
     * @param in the input
     * @return -1 (not found) or the index
     */
	public static int indexOfExtension(String in) {
		// Searches the whole string, so a dot in a directory counts: "dir.d/file" gives 3.
		if (in != null)
			return in.lastIndexOf('.');

		return -1;
	}

    /**
     * Reformat a file name
     * @param in the input name
     * @return the name without extension
     */
    public static String getNameWithoutExtension(String in) {
        if (in != null) {
			// A leading dot gives index 0, so ".profile" becomes "".
			int i = in.lastIndexOf('.');

			if (i >= 0)
				in = in.substring(0, i);
		}

		return in;
    }

    /**
     * return the extension name
     * @param in the String
     * @return an empty String or the extension name
     */
	public static String getExtension(String in) {
        if (in != null) {
            int i = in.lastIndexOf('.');

            // "a.tar.gz" gives "gz", and "a." gives "".
            if (i >= 0)
                return in.substring(i + 1);
        }

        return "";
    }

    /**
     * return the extension name with point
     * @param in the String
     * @return an empty String or the extension name
     */
	public static String getFullExtension(String in) {
        if (in != null) {
            int i = in.lastIndexOf('.');

            // Keeps the dot: "a.tar.gz" gives ".gz".
            if (i >= 0)
                return in.substring(i);
        }

        return "";
    }

	/***************************************************
	 * IO
	 ***************************************************/

	/**
	 * Read a string file
	 * @param in the File
	 * @return the String or null
	 * @throws IOException
	 */
	public static String read(File in) throws IOException {
		if (in == null)
			return null;

		// The overload closes the stream it is given.
		return read(new FileInputStream(in));
	}

	/**
	 * Read a string stream
	 * @param in the InputStream
	 * @return the String or null
	 * @throws IOException
	 */
	public static String read(InputStream in) throws IOException {
		if (in == null)
			return null;

		BufferedReader reader = null;
		StringBuilder e = null;

		try {
			// No charset is given, so bytes decode with the platform default.
			reader = new BufferedReader(new InputStreamReader(in));

			String nextLine;
			// Lines are joined with "\n", so "\r\n" becomes "\n" and a trailing break is lost. An
			// empty stream leaves e null and returns null, not "".
			while((nextLine = reader.readLine()) != null) {
				if (e == null) {
					e = new StringBuilder();
					e.append(nextLine);
				} else
					e.append("\n" + nextLine);
			}
		} catch (OutOfMemoryError e2) {
			// On OutOfMemoryError the partial text is dropped and null is returned.
			if (reader != null) {
				closeWithoutFail(reader);
				reader = null;
			}

			e = null;
			System.gc();
		} finally {
			if (reader != null)
				closeWithoutFail(reader);

			// The caller's stream is closed on every path.
			closeWithoutFail(in);
		}

		return (e != null) ? e.toString() : null;
	}

	/**
	 * Read the first character from a file
	 * @param in the File
	 * @return the character
	 * @throws IOException
	 */
	public static char readFirstChar(File in) throws IOException {
		if (in == null)
			return (char) 0;

		return readFirstChar(new FileInputStream(in));
	}

	/**
	 * Read the first character from a stream
	 * @param in the InputStream
	 * @return the character
	 * @throws IOException
	 */
	public static char readFirstChar(InputStream in) throws IOException {
		if (in == null)
			return (char) 0;

		InputStreamReader inputStreamReader = null;
		char ch = 0;
		int e;

		try {
			inputStreamReader = new InputStreamReader(in);

			// Only ' ' and '\n' are skipped, so '\r' or a tab is returned. If the stream holds
			// only those two, the last one read is returned. An empty stream gives 0.
			while((e = inputStreamReader.read()) != -1) {
				ch = (char) e;

				if (ch != ' ' && ch != '\n')
					return ch;
			}
		} catch (OutOfMemoryError e2) {
			if (inputStreamReader != null) {
				closeWithoutFail(inputStreamReader);
				inputStreamReader = null;
			}

			ch = 0;
			System.gc();
		} finally {
			if (inputStreamReader != null)
				closeWithoutFail(inputStreamReader);

			closeWithoutFail(in);
		}

		return ch;
	}

	/**
	 * Write a String into file
	 * @param out the File
	 * @param content the String
	 * @throws IOException
	 */
	public static void write(File out, String content) throws IOException {
		if (out == null)
			return;

		// FileOutputStream creates or truncates the file before content is checked, so null
		// content leaves an empty file.
		write(new FileOutputStream(out), content);
	}

	/**
	 * Write a String into a stream
	 * @param out the OutputStream
	 * @param content the String
	 * @throws IOException
	 */
	public static void write(OutputStream out, String content) throws IOException {
		if (out == null)
			return;

		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(new OutputStreamWriter(out));

			// Returning here still runs finally, so out is closed.
			if (content == null)
				return;

			writer.write(content);
		} catch (OutOfMemoryError e) {
			if (writer != null) {
				closeWithoutFail(writer);
				writer = null;
			}

			System.gc();
		} finally {
			// Closing the BufferedWriter flushes its buffered text into out.
			if (writer != null)
				closeWithoutFail(writer);

			closeWithoutFail(out);
		}
	}

	private static final void closeWithoutFail(Closeable obj) {
		if (obj == null)
			return;

		// An IOException from close is ignored silently. Other throwables are only printed.
		try {
			obj.close();
		} catch (IOException ignored) {
			;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Get an error's stacktrace as a String
	 * @param t the Throwable to convert
	 * @return the stacktrace or null
	 */
	public static String errorToString(Throwable t) {
        if (t == null)
            return null;

        try {
            StringWriter sw = new StringWriter();
            PrintWriter ps = new PrintWriter(sw);

            t.printStackTrace(ps);
            ps.flush();
            ps.close();

            return sw.toString();
        } catch (Throwable t2) {
            t2.printStackTrace();
        }

        return null;
    }
}
