/*
 * Defines the sort orders for file listings as pairs of ascending and descending variants that
 * share an id. The ids are 0 for name, 1 for extension, 2 for size and 3 for modification time.
 * Each comparator puts directories before files, and only then applies its own rule. Names are
 * read through getName, which prefers a FilePointer's display name, and are compared through
 * compareStrings. Each constant also carries a label, an icon and a type label, resolved from
 * resources or given directly. getByType reads the saved choice for a listing type from
 * SortStateStorage.
 */
package com.dorrelor.explorer.states;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.storages.SortStateStorage;
import com.dorrelor.utility.comparator.StringComparator;
import com.dorrelor.utility.tools.TextTools;

import java.io.File;
import java.util.Comparator;

public enum SortState {
    /**
     * Among directories and among files, sorts by display name ascending.
     */
    ALPHABET(0, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            return compareStrings(getName(o1), getName(o2));
        }
    }, R.string.sort_alphabetically, R.mipmap.ic_sort_name_down, R.string.type_name),
    /**
     * Only the name comparison is negated, so directories still come before files.
     */
    REVERSE_ALPHABET(0, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            return -compareStrings(getName(o1), getName(o2));
        }
    }, R.string.sort_reverse_alphabetically, R.mipmap.ic_sort_name_up, R.string.type_name),
    /**
     * Files without an extension sort before files with one, so "readme" comes before "a.txt".
     * Extensions that differ only in case, such as ".JPG" and ".jpg", fall back to the name.
     * Directories are ordered by name.
     */
    FILE_EXTENSION_ALPHABET(1, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            if(isDir1 && isDir2) return compareStrings(getName(o1), getName(o2));

            String ext1 = TextTools.getExtension(o1.getName());
            String ext2 = TextTools.getExtension(o2.getName());

            ext1 = ext1 != null && ext1.length() <= 0 ? null : ext1;
            ext2 = ext2 != null && ext2.length() <= 0 ? null : ext2;

            if(ext1 == null && ext2 == null) return compareStrings(getName(o1), getName(o2));

            else if(ext2 == null) return 1;

            else if(ext1 == null) return -1;

            else if(ext1.equalsIgnoreCase(ext2)) return compareStrings(getName(o1), getName(o2));

            else return compareStrings(ext1, ext2);
        }
    }, R.string.sort_alphabetically_file_extension, R.mipmap.ic_sort_type_down, R.string.type_extension),
    /**
     * The early returns for a missing extension are not negated, so extensionless files still
     * lead. Only the name and extension comparisons are reversed, directories included.
     */
    REVERSE_FILE_EXTENSION_ALPHABET(1, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            int order;

            if(isDir1 && isDir2) order = compareStrings(getName(o1), getName(o2));

            else {
                String ext1 = TextTools.getExtension(o1.getName());
                String ext2 = TextTools.getExtension(o2.getName());

                ext1 = ext1 != null && ext1.length() <= 0 ? null : ext1;
                ext2 = ext2 != null && ext2.length() <= 0 ? null : ext2;

                if (ext1 == null && ext2 == null) order = compareStrings(getName(o1), getName(o2));

                else if (ext2 == null) return 1;

                else if (ext1 == null) return -1;

                else if (ext1.equalsIgnoreCase(ext2))
                    order = compareStrings(getName(o1), getName(o2));

                else order = compareStrings(ext1, ext2);
            }

            return -order;
        }
    }, R.string.sort_reverse_alphabetically_file_extension, R.mipmap.ic_sort_type_up, R.string.type_extension),
    /**
     * Files of equal size compare as 0 without a name tie-break, so their relative order depends
     * on the sort algorithm.
     */
    SMALL_TO_LARGE(2, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            if(isDir1 && isDir2) return compareStrings(getName(o1), getName(o2));

            long size1 = o1.length();
            long size2 = o2.length();

            if(size1 > size2) return 1;

            else if(size1 < size2) return -1;

            return 0;
        }
    }, R.string.sort_small_to_large, R.mipmap.ic_sort_size_down, R.string.type_size),
    /**
     * Directories are ordered by reverse name here, matching the descending direction of the file
     * sizes.
     */
    LARGE_TO_SMALL(2, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            if(isDir1 && isDir2) return -compareStrings(getName(o1), getName(o2));

            long size1 = o1.length();
            long size2 = o2.length();

            if(size1 > size2) return -1;

            else if(size1 < size2) return 1;

            return 0;
        }
    }, R.string.sort_large_to_small, R.mipmap.ic_sort_size_up, R.string.type_size),
    /**
     * Directories are also ordered by modification time here, newest first, not by name.
     */
    NEWEST_EDIT(3, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            return -Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
        }
    }, R.string.sort_newest_edit, R.mipmap.ic_sort_date_down, R.string.type_modified),
    /**
     * Oldest modification time first, for directories and files alike.
     */
    OLDEST_EDIT(3, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            boolean isDir1 = o1.isDirectory();
            boolean isDir2 = o2.isDirectory();

            if(isDir1 != isDir2) return isDir1 ? -1 : 1;

            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
        }
    }, R.string.sort_oldest_edit, R.mipmap.ic_sort_date_up, R.string.type_modified);

    /**
     * The id is shared by each ascending and descending pair, so it identifies the sort criterion
     * and not the direction.
     */
    private int id;
    private Comparator<File> comparator;

    private int textId;
    private String text;

    private int imageId;
    private Drawable image;

    private int typeId;
    private String type;

    SortState(int id, Comparator<File> comparator, int textId, int imageId, int typeId){
        this.id = id;
        this.comparator = comparator;

        this.textId = textId;
        this.imageId = imageId;

        this.typeId = typeId;
    }

    SortState(int id, Comparator<File> comparator, String text, Drawable image, String type){
        this.id = id;
        this.comparator = comparator;

        this.text = text;
        this.image = image;

        this.type = type;
    }

    public int getId(){
        return id;
    }

    public Comparator<File> getComparator(){
        return comparator;
    }

    /**
     * A null context or a failed resource lookup yields null; a literal text is returned even
     * without a context.
     */
    public String getText(Context context){
        try{
            if(text != null) return text;

            else if(textId >= 0 && context != null) return context.getString(textId);

        }catch (Exception e){
            //ignored
        }

        return null;
    }

    /**
     * Resolved the same way as getText: a given drawable wins, otherwise the imageId resource is
     * loaded, and failures give null.
     */
    public Drawable getImage(Context context){
        try{
            if(image != null) return image;

            else if(imageId >= 0 && context != null) return ContextCompat.getDrawable(context, imageId);

        }catch (Exception e){
            //ignored
        }

        return null;
    }

    /**
     * Resolved the same way as getText, from the literal type or the typeId resource.
     */
    public String getType(Context context){
        try{
            if(type != null) return type;

            else if(typeId >= 0 && context != null) return context.getString(typeId);

        }catch (Exception e){
            //ignored
        }

        return null;
    }

    /**
     * A FilePointer's display name is preferred, and the plain file name is used when it is
     * missing or throws. Only a null file yields null.
     */
    private static String getName(File file){
        if(file == null) return null;

        String name = null;
        try{
            if(file instanceof FilePointer) name = ((FilePointer) file).getDisplayName();
        }catch (Exception e){
            //ignored
        }

        if(name == null){
            try{
                name = file.getName();
            }catch (Exception e){
                //ignored
            }
        }

        return name;
    }
    private static int compareStrings(String s1, String s2){
        return StringComparator.compare(true, s1, s2);
    }

    public static SortState getByType(Context context, String type){
        try{
            final SortStateStorage sortStateStorage = SortStateStorage.init(context);

            SortState sortState;
            if(sortStateStorage != null) sortState = sortStateStorage.get(type, sortStateStorage.get("@default", Config.defaultSortState));

            else sortState = Config.defaultSortState;

            return sortState;
        }catch (Exception e){
            return null;
        }
    }
}
