/*
 * Wraps a volatile Boolean that may be true, false or null, with boxed accessors (the V forms)
 * beside primitive ones that read null as false. Conditional setters compare the current value by
 * reference with ==, so null can be the expected value; setIf forms return the value the holder
 * ends with, while passSetIf forms return the requested value whether or not it was stored.
 */
package com.dorrelor.utility.values;

@SuppressWarnings("unused")
public class StateValue{
    public volatile Boolean value = false;

    public StateValue(){}

    public StateValue(Boolean initValue){
        value = initValue;
    }

    public Boolean getV(){
        return value;
    }

    public boolean get(){
        // Reads the field once so the null check and unboxing see the same value.
        Boolean current = value;
        return current != null && current;
    }

    public Boolean setV(Boolean toValue){
        value = toValue;
        return toValue;
    }

    public boolean set(Boolean value){
        this.value = value;
        return value != null && value;
    }

    public Boolean setIfV(Boolean expected, Boolean newValue){
        Boolean current = value;
        if(current == expected) value = newValue;
        else newValue = current;
        return newValue;
    }

    public boolean setIf(Boolean expected, Boolean newValue){
        Boolean current = value;
        if(current == expected) value = newValue;
        else newValue = current;
        return newValue != null && newValue;
    }

    public Boolean setIfNotV(Boolean expected, Boolean newValue){
        Boolean current = value;
        if(current != expected) value = newValue;
        else newValue = current;
        return newValue;
    }

    public boolean setIfNot(Boolean expected, Boolean newValue){
        Boolean current = value;
        if(current != expected) value = newValue;
        else newValue = current;
        return newValue != null && newValue;
    }

    public Boolean passSetIfV(Boolean expected, Boolean newValue){
        // With value false, passSetIfV(true, null) keeps false but returns null, where setIfV
        // would return false.
        if(value == expected) value = newValue;
        return newValue;
    }

    public boolean passSetIf(Boolean expected, Boolean newValue){
        if(value == expected) value = newValue;
        return newValue != null && newValue;
    }

    public Boolean passSetIfNotV(Boolean expected, Boolean newValue){
        if(value != expected) value = newValue;
        return newValue;
    }

    public boolean passSetIfNot(Boolean expected, Boolean newValue){
        if(value != expected) value = newValue;
        return newValue != null && newValue;
    }
}
