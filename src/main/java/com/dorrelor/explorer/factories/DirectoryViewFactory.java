/*
 * Supplies one field, a DirectoryInputField, to a consumer such as ViewFactory.ListAdapter.
 */
package com.dorrelor.explorer.factories;

import com.dorrelor.explorer.factories.fields.DirectoryInputField;

public class DirectoryViewFactory
        implements ViewFactory
{
    private final ViewField[] fields;

    {
        // The array is built once per factory, so every getFieldAt(0) call returns the same field
        // object and its stored path.
        fields = new ViewField[] { new DirectoryInputField() };
    }

    public DirectoryViewFactory()
    {}

    @Override
    public int getFieldCount() {
        return fields.length;
    }

    @Override
    public ViewField getFieldAt(int index) {
        return fields[index];
    }
}
