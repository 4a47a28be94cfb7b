/*
 * Copies objects by creating a fresh instance and having the source write its state into it
 * through applyTo. The new instance comes from ClassHelper.createInstance with the object's class,
 * or from newInstanceFallback when that yields null or throws. Primitives, wrappers and strings
 * are handed back as the same reference. Exceptions during creation are printed and swallowed, so
 * callers see null rather than a throw.
 */
package com.dorrelor.utility.interfaces;

import com.zenvitec.helper.ClassHelper;

import org.apache.commons.lang3.ClassUtils;

public interface Applicable {

    default Object copy(){
        return copy(this, true);
    }

    /**
     * With shouldCopyReference true, a result identical to target counts as a failed copy and
     * becomes null. That happens when newInstanceFallback returns this, which is its default.
     * Example: an Applicable whose class cannot be instantiated and that keeps the default
     * fallback gets null from copy(), while copy(x, false) returns x itself.
     */
    static <T> T copy(Object target, boolean shouldCopyReference){
        if(target == null){ return null; }

        Object result = null;
        try {

            if(target instanceof Applicable){
                Applicable applicable = (Applicable) target;

                try {
                    result = applicable.newInstance();          //try to create a new instance
                }catch (Throwable t){ t.printStackTrace(); }

                if (result == null) {
                    result = applicable.newInstanceFallback();  //create fallback
                }

                // applyTo is skipped when the fallback handed back the source itself, so state is
                // never applied onto itself.
                if(result != null && result != target){
                    applicable.applyTo(result);                 //apply
                }
            }else if (ClassUtils.isPrimitiveOrWrapper(target.getClass()) || target instanceof String) {
                result = target;                                //point to reference
                // Cleared so that the identity check below does not null out immutable values
                // returned as they are.
                shouldCopyReference = false;
            }

        }catch (Throwable t){ t.printStackTrace(); }

        if(result == target && shouldCopyReference){    //check if there was issue on copying data
            result = null;
        }

        return (T) result;
    }

    default Object newInstance(){
        return newInstance(this, null, null);
    }

    @SuppressWarnings("unchecked")
    static Object newInstance(Applicable applicable, Class<?>[] params, Object[] values){
        Object result = null;

        try {
            result = newInstance(applicable.getClass(), params, values);         //try to create a new instance
        }catch (Throwable t){ t.printStackTrace(); }

        if (result == null) {
             try { result = applicable.newInstanceFallback(); }catch (Throwable t){ t.printStackTrace(); }     //create fallback
        }

        return result;
    }

    static Object newInstance(Class<?> type, Class<?>[] params, Object[] values){
        try {
            return ClassHelper.createInstance(type, params, values);                //create new instance
        }catch (Throwable t){ t.printStackTrace(); }

        return null;
    }

    /**
     * The default returns the source itself, which copy treats as a failure when
     * shouldCopyReference is true.
     */
    default Object newInstanceFallback(){
        return this;
    }

    /**
     * Must write this object's state into target; copy calls it only with an instance distinct
     * from this.
     */
    void applyTo(Object target);

}
