// Stands in for CodeView's Font (io.github.kbiakov:codeview).
package io.github.kbiakov.codeview.highlight;

public enum Font {
    /** Drawn with the system's monospace typeface. */
    Consolas
}
