/*
 * Builds the list of Android permissions to request: the general permissions array, which is empty
 * here, optionally followed by the two storage permissions. getPermissions allocates an array of
 * the combined length, copies the general entries first and the storage ones after them.
 */
package com.dorrelor.general.registry;

import android.Manifest;

public class PermissionRegistry
{
    //============================================================================================================
    // variables
    //============================================================================================================

    public static final String[] permissions = new String[0];

    /**
     * Read and write access to external storage, added to the result unless storage is excluded.
     */
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //============================================================================================================
    // methods
    //============================================================================================================

    public static String[] getPermissions(boolean withoutStorage)
    //============================================================================================================
    {
        // With withoutStorage false the result has 0 + 2 = 2 slots, {READ, WRITE}; with it true
        // the result is an empty array, never null.
        int storageLength = (withoutStorage ? 0 : storagePermissions.length);
        String[] list = new String[PermissionRegistry.permissions.length + storageLength];
        if(permissions.length > 0)
            System.arraycopy(permissions, 0, list, 0, permissions.length); //copy of non storage permissions
        if(storageLength > 0) //only if storage is included copy the storage permission
            System.arraycopy(storagePermissions, 0 , list, permissions.length, storagePermissions.length); //copy of storage permissions
        return list;
    }
}
