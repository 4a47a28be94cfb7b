/*
 * Represents a span between int indices s and e, which may be stored in either order, with helpers
 * to copy it, shrink it to the non-blank part of a string and cut that part out.
 */
package com.dorrelor.utility.values;

@SuppressWarnings("unused")
public final class Section {
    public int s = 0, e = 0;

    public Section(){ }

    public Section(Section section){
        this();
        if(section != null) section.applyTo(this);
    }

    public Section(int s, int e){
        this.s = s;
        this.e = e;
    }

    public void applyTo(Section section){
        if(section == null) return;
        section.s = s;
        section.e = e;
    }

    public Section copy(){
        return new Section(this);
    }

    public int start(){
        return Math.min(s, e);
    }

    public int end(){
        return Math.max(s, e);
    }

    public boolean isEmpty(){
        return length() <= 0;
    }

    /**
     * Uses raw e - s clamped at zero, so s=5, e=2 has length 0 and is empty even though start()
     * and end() give 2 and 5.
     */
    public int length(){
        return Math.max(e - s, 0);
    }

    /**
     * Advances s and pulls back e past characters at or below ' ' until they meet; both must
     * already lie within text.
     */
    public static void trim(Section section, String text){
        while(section.s < section.e && text.charAt(section.s) <= ' ') section.s++;
        while(section.s < section.e && text.charAt(section.e - 1) <= ' ') section.e--;
    }

    public static void expand(Section section, String text){
        section.s = 0;
        section.e = text.length();
    }

    /**
     * Cuts with raw s and e, not start() and end(), so s must not exceed e.
     */
    public static String substring(Section section, String text){
        return text.substring(section.s, section.e);
    }
}
