package com.dorrelor.utility.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Looks up theme colors by attribute, falling back to given defaults.
 */
public class UIUtils {

	/**
	 * Static helpers only, never instantiated.
	 */
	private UIUtils() {
	}

	/**
	 * Get the processed color with default theme
	 * @param c the context with theme
	 * @param attr the attribute res
	 * @return the color as integer or null
	 */
	public static Integer getColor(Context c, int attr) {
		return getColor(c, attr, null);
	}

	/**
	 * Get the processed color with default theme
	 * @param c the context with theme
	 * @param attr the attribute res
	 * @return the color as integer
	 * @param def the default color or null
	 */
	public static Integer getColor(Context c, int attr, Integer def) {
		// A null context yields def, while a null theme in the overload below throws.
		if (c != null)
			return getColor(c.getTheme(), attr, def);

		return def;
	}

	/**
	 * Get the processed color
	 * @param theme the theme
	 * @param attr the attribute res
	 * @return the color as integer or null
	 */
	public static Integer getColor(Resources.Theme theme, int attr) {
		return getColor(theme, attr, null);
	}

	/**
	 * Get the processed color
	 * @param theme the theme
	 * @param attr the attribute res
	 * @return the color as integer
	 * @param def the default color or null
	 */
	public static Integer getColor(Resources.Theme theme, int attr, Integer def) {
		if (theme == null)
			throw new NullPointerException("No theme attached");

		// Exceptions are swallowed quietly and other throwables printed. Both fall back to def.
		try {
			TypedValue typedValue = new TypedValue();

			// resolveRefs true follows references to the final value. An attribute that doesn't
			// resolve gives def.
			return (theme.resolveAttribute(attr, typedValue, true)) ? Integer.valueOf(typedValue.data) : def;
		} catch (Exception e) {
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return def;
	}

	/**
	 * Get the processed colors with default theme
	 * @param c the context with theme
	 * @param attr the attribute res array
	 * @return the color as integer list
	 */
	public static Integer[] getColors(Context c, int[] attr) {
		return getColors(c, attr, (Integer[]) null);
	}

	/**
	 * Get the processed colors with default theme
	 * @param c the context with theme
	 * @param attr the attribute res array
	 * @return the color as integer list
	 * @param def the default color or null
	 */
	public static Integer[] getColors(Context c, int[] attr, Integer def) {
		// A single default is wrapped so that it fills every slot.
		return getColors(c, attr, (def != null) ? new Integer[] { def } : null);
	}

	/**
	 * Get the processed colors with default theme
	 * @param c the context with theme
	 * @param attr the attribute res array
	 * @return the color as integer list
	 * @param def the default colors
	 */
	public static Integer[] getColors(Context c, int[] attr, Integer[] def) {
		if (c != null)
			return getColors(c.getTheme(), attr, def);

		return def;
	}

	/**
	 * Get the processed colors
	 * @param theme the theme
	 * @param attr the attribute res array
	 * @return the color as integer list
	 */
	public static Integer[] getColors(Resources.Theme theme, int[] attr) {
		return getColors(theme, attr, (Integer[])null);
	}

	/**
	 * Get the processed colors
	 * @param theme the theme
	 * @param attr the attribute res array
	 * @return the color as integer list
	 * @param def the default color
	 */
	public static Integer[] getColors(Resources.Theme theme, int[] attr, Integer def)
	{
		return getColors(theme, attr, (def != null) ? new Integer[] { def } : null);
	}

	/**
	 * Get the processed colors
	 * @param theme the theme
	 * @param attr the attribute res array
	 * @return the color as integer list
	 * @param def the default colors
	 */
	public static Integer[] getColors(Resources.Theme theme, int[] attr, Integer[] def) {
		if (attr == null)
			throw new NullPointerException("No attributes attached");

		Integer[] result = new Integer[attr.length];

		// Defaults line up by index, and when def is shorter its last entry repeats. For example,
		// def {A, B} with four attrs gives A, B, B, B. A null or empty def leaves every slot null.
		if (def != null && def.length > 0) {
			int len = result.length;
			int defLen = def.length;
			Integer d = null;

			for(int i = 0; i < len; i++) {
				if (i < defLen)
					d = def[i];

				result[i] = d;
			}
		}

		// A null theme returns only the defaults, unlike getColor, which throws.
		if (theme != null) {
			TypedValue typedValue = new TypedValue();

			for(int i = 0; i < result.length; i++) {
				try {
					// typedValue is reused, and its data is read only right after a successful
					// resolve. Attributes that don't resolve keep their default.
					if (theme.resolveAttribute(attr[i], typedValue, true))
						result[i] = typedValue.data;
				} catch (Exception e) {
				} catch (Throwable t) {
					t.printStackTrace();
					// A Throwable that is not an Exception stops the loop, and the remaining slots
					// keep their defaults.
					break;
				}
			}
		}

		return result;
	}

}
