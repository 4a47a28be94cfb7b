/*
 * Holds one boolean flag that several threads can read and change. Every accessor and mutator
 * synchronizes on the instance, so a read sees the latest write and toggle flips the value as a
 * single step. Mutators return the same instance so calls can be chained.
 */
package com.dorrelor.explorer.container.states;

public class BoolState {

    /**
     * This is protected, so subclasses can touch it directly, but such access does not take the
     * lock that every method here uses.
     */
    protected boolean state;

    public BoolState() {
        this.state = false;
    }

    public BoolState(boolean state) {
        this.state = state;
    }

    //getter and setter methods

    public boolean isTrue() {
        synchronized (this) {
            return state;
        }
    }

    public boolean isFalse() {
        synchronized (this) {
            return !state;
        }
    }

    public BoolState set(boolean state) {
        synchronized (this) {
            this.state = state;
            return this;
        }
    }

    public BoolState toggle() {
        synchronized (this) {
            state = !state;
            return this;
        }
    }

    public BoolState setTrue() {
        synchronized (this) {
            state = true;
            return this;
        }
    }

    public BoolState setFalse() {
        synchronized (this) {
            state = false;
            return this;
        }
    }
}
