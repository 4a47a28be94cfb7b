/*
 * Supplies the text shown for a section at the given position.
 */
package com.dorrelor.explorer.interfaces;

public interface AdapterSectionTitleProvider {
    CharSequence getSectionText(int sectionPos);
}
