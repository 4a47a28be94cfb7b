package com.dorrelor.explorer.factories;

import com.dorrelor.utility.interfaces.FieldFactory;

public final class ViewFactoryDefaults {
    /**
     * Forwards the position to the factory's getFieldAt and returns the result as a raw
     * FieldFactory.Field.
     */
    public static FieldFactory.Field getFieldAtDefault(ViewFactory self, int position) {
        return self.getFieldAt(position);
    }
}
