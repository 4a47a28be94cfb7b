/*
 * Defines three application groups (all, user, system), each with a string id, title and text
 * resources and a filter over ApplicationInfo flags. Callers test installed packages through
 * filter, and map a type to and from a File whose name is the id, so a path segment such as
 * "user-apps" selects a type. Lookups and filters swallow exceptions and fall back to null, false
 * or true.
 */
package com.dorrelor.explorer.loader.library.types;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dorrelor.explorer.R;

import java.io.File;

public enum ApplicationType {
    AllApplication("all-apps",R.string.library_applications_all, R.string.library_applications, new ApplicationFilter() {
        @Override
        public boolean onFilter(Context context, ApplicationInfo info) {
            return true;
        }
    }),
    UserApplication("user-apps", R.string.library_applications_user, R.string.library_applications, new ApplicationFilter() {
        @Override
        public boolean onFilter(Context context, ApplicationInfo info) {
            // A null info is let through here; the PackageInfo overload has already returned false
            // when applicationInfo is missing.
            if(info == null) return true;
            // An app counts as user only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is
            // set, so an updated preinstalled app lands in the system group instead.
            return ((info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0) == false;
        }
    }),
    SystemApplication("system-apps", R.string.library_applications_system, R.string.library_applications, new ApplicationFilter() {
        @Override
        public boolean onFilter(Context context, ApplicationInfo info) {
            if(info == null) return true;
            return ((info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0);
        }
    });

    private String id;
    private int titleId;
    private int textId;
    private ApplicationFilter filter;
    private String title;
    private String text;

    ApplicationType(String id, int titleId, int textId, ApplicationFilter filter){
        this.id = id;
        this.titleId = titleId;
        this.textId = textId;
        this.filter = filter;
    }
    /**
     * With this constructor titleId and textId stay 0, so getTitle and getText return these
     * strings directly.
     */
    ApplicationType(String id, String title, String text, ApplicationFilter filter){
        this.id = id;
        this.title = title;
        this.text = text;
        this.filter = filter;
    }

    public String getId(){
        return id;
    }
    /**
     * Order: explicit title, then titleId, then the generic library string; a null context makes
     * getString throw and the result null.
     */
    public String getTitle(Context context){
        try {
            if(title != null) return title;
            if(titleId != 0) return context.getString(titleId);
            return context.getString(R.string.library);
        }
        catch (Exception e){}
        return null;
    }
    public String getText(Context context){
        try {
            if(text != null) return text;
            if(textId != 0) return context.getString(textId);
            return context.getString(R.string.library);
        }
        catch (Exception e){}
        return null;
    }

    /**
     * A package without applicationInfo is rejected, while the ApplicationInfo overload accepts
     * when the filter is absent or throws.
     */
    public boolean filter(Context context, PackageInfo info){
        try {
            if(info != null && info.applicationInfo != null) return filter(context, info.applicationInfo);
        }
        catch (Exception e){}
        return false;
    }
    public boolean filter(Context context, ApplicationInfo info){
        try {
            if(filter != null) return filter.onFilter(context, info);
        }
        catch (Exception e){}
        return true;
    }

    public static ApplicationType getById(String id){
        if(id == null) return null;
        try {
            for (ApplicationType type : ApplicationType.values()){
                if(type != null && type.getId() != null){
                    if(type.getId().equals(id)) return type;
                }
            }
        }
        catch (Exception e){}
        return null;
    }
    /**
     * Round trip with getFileFromType: new File("system-apps").getName() is "system-apps", which
     * getById maps back to SystemApplication; any other name gives null.
     */
    public static ApplicationType getTypeFromFile(File file){
        if(file == null) return null;
        try {
            String id = file.getName();
            if(id == null) return null;
            return getById(id);
        }
        catch (Exception e){}
        return null;
    }
    public static File getFileFromType(ApplicationType type){
        if(type == null) return null;
        try {
            String id = type.getId();
            if(id == null) return null;
            return new File(id);
        }
        catch (Exception e){}
        return null;
    }

    private interface ApplicationFilter{
        boolean onFilter(Context context, ApplicationInfo info);
    }
}
