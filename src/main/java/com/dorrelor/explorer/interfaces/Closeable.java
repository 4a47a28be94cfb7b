package com.dorrelor.explorer.interfaces;

public interface Closeable {
    boolean isCloseable();

    /**
     * @return If closing was handled
     */
    boolean onClose();
}
