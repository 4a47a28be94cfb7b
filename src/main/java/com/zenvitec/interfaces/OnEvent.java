package com.zenvitec.interfaces;

/**
 * Lets a page take part in back handling. Returning false means the back press was handled.
 */
public interface OnEvent {
    boolean onBack();
}
