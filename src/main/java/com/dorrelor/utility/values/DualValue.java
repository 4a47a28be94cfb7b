/*
 * Holds a mutable pair of two independently typed values, readable through public fields or
 * getters and replaced together by set; with() is a shorthand constructor.
 */
package com.dorrelor.utility.values;

@SuppressWarnings("unused")
public final class DualValue<V1, V2> {
    public V1 v1 = null;
    public V2 v2 = null;

    public DualValue(){
    }

    public DualValue(V1 v1, V2 v2){
        set(v1, v2);
    }

    public V1 getV1() {
        return v1;
    }

    public V2 getV2() {
        return v2;
    }

    public void set(V1 v1, V2 v2){
        this.v1 = v1;
        this.v2 = v2;
    }

    public static <V1, V2> DualValue<V1, V2> with(V1 v1, V2 v2){
        return new DualValue<>(v1, v2);
    }
}
