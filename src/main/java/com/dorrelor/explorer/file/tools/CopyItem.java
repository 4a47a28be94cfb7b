/*
 * CopyItem pairs one source (a plain File or a DocumentFile) with a target File and copies or
 * moves it. canCopy, setTargetName and doesTargetExist let callers check and rename the target
 * before copy runs. copy picks one of two write paths: direct file streams when the parent or
 * target can be written, otherwise DocumentFile streams obtained through DocFileFetcher. It then
 * streams the bytes in 10240-byte chunks with optional progress, carries over the last-modified
 * time and, for a move, deletes the source. Equality and hashing use the same three fields:
 * source, sourceDoc and target.
 */
package com.dorrelor.explorer.file.tools;

import android.content.Context;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.streams.SizeInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Holding information about the source and target file for copying and moving
 */
public class CopyItem {
    /**
     * Each constructor sets only one of source and sourceDoc and leaves the other null, so most
     * methods branch on which one is present.
     */
    private File source;
    private File target;
    private DocumentFile sourceDoc;
    /**
     * Defaults to false, so copy refuses an existing target until setCanOverride(true) is called.
     */
    private boolean canOverride;
    private Context context;

    public CopyItem(Context context, File source, File target) {
        this.context=context;
        this.source=source;
        this.target=target;
    }

    public CopyItem(Context context, DocumentFile source, File target) {
        this.context=context;
        this.sourceDoc=source;
        this.target=target;
    }

    public boolean hasSource(){ return getSource() != null; }

    public boolean hasSourceDoc(){
        return getSourceDoc() != null;
    }

    public File getSource() {
        return source;
    }

    public DocumentFile getSourceDoc(){
        return sourceDoc;
    }

    public File getTarget() {
        return target;
    }

    public String getTargetPath(){
        return target!=null ? getTarget().getPath() : null;
    }

    public String getSourceName(){
        return getSource()!=null ? getSource().getName() : sourceDoc!=null ? sourceDoc.getName() : null;
    }
    public String getTargetName(){
        return getTarget()!=null? getTarget().getName() : null;
    }
    /**
     * Keeps the current parent and swaps only the name. A FilePointer parent builds the child
     * through createWith so the target stays the same kind of File. If canCopy fails or there is
     * no parent, the target is left unchanged without notice.
     */
    public void setTargetName(String name) {
        if (canCopy()){
            File parent = target.getParentFile();
            if (parent != null){
                if (parent instanceof FilePointer){
                    target = ((FilePointer) parent).createWith(parent, name);
                } else target = new File(parent, name);
            }
        }
    }

    /**
     * Compares absolute paths, so two different File objects for the same location match. Any
     * exception counts as no match.
     */
    public boolean hasSameTargetAs(CopyItem copyItem){
        if (copyItem == null) return false;
        try {
            return target != null && copyItem.target != null && getTarget().getAbsolutePath().equals(copyItem.getTarget().getAbsolutePath());
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Checks a sibling of the target without changing it. For example, with target /a/b.txt and
     * name c.txt, the result is whether /a/c.txt exists. It returns false when canCopy fails or
     * the target has no parent.
     */
    public boolean doesTargetExist(String name){
        if (canCopy()){
            File parent = target.getParentFile();
            if (parent != null) {
                File target = null;
                if (parent instanceof FilePointer) {
                    target = ((FilePointer) parent).createWith(parent, name);
                }
                if (target == null) target = new File(parent, name);
                if (target != null) return target.exists();
            }
        }
        return false;
    }

    public boolean sourceExists(){
        return (source != null && source.exists()) || (sourceDoc!= null && sourceDoc.exists());
    }

    public boolean targetExists(){
        return target!= null && target.exists();
    }

    /**
     * The source path check ignores case, so /x/A.txt to /x/a.txt is refused as the same file. A
     * sourceDoc is never compared with the target.
     */
    public boolean canCopy(){
        return (source != null || sourceDoc != null)
                && (source == null || source.canRead())
                && (sourceDoc == null || sourceDoc.exists())
                &&  target != null
                && (source == null || !source.getAbsolutePath().equalsIgnoreCase(target.getAbsolutePath()));
    }

    public boolean canOverride() {
        return canOverride;
    }

    public void setCanOverride(boolean canOverride) {
        this.canOverride = canOverride;
    }

    public boolean copy(boolean delete) {
        return copy(delete, null);
    }

    /**
     * The result is whether the target exists at the end. Any exception returns false, and the
     * finally block closes both streams even after an early return.
     */
    public boolean copy(boolean delete, ProgressListener listener) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            // A directory source only creates the target directory and copies its time; its
            // contents are not copied here. An unreadable source is treated as a file instead.
            boolean isTargetDir = (source != null && source.isDirectory()) || (sourceDoc != null && sourceDoc.isDirectory());
            boolean canRead = (source == null || source.canRead()) && (sourceDoc == null || sourceDoc.canRead());
            if (!canRead) isTargetDir = false;
            // Failures while creating directories or setting the time are ignored; later checks
            // decide the result.
            try {
                if (!parent.exists()) parent.mkdirs();
                if (isTargetDir && !target.exists()) target.mkdirs();
                if (isTargetDir){
                    long time = 0;
                    if (source != null) time = source.lastModified();
                    else if (sourceDoc != null) time = sourceDoc.lastModified();
                    if (time != 0) target.setLastModified(time);
                }
            } catch (Exception ignore){}
            // The DocumentFile path is used only when neither the parent nor the target can be
            // written directly.
            if (!parent.canWrite() && !target.canWrite()){
                // No direct write access, so write through a document file
                if (isTargetDir) parent = target;
                // Refuses a parent that is a plain file, an existing target without canOverride,
                // and an existing directory target.
                if ((parent.exists() && !parent.isDirectory()) || (target.exists() && !canOverride) || (target.exists() && target.isDirectory())) return false;
                DocumentFile outDF = null;
                // Reuses a writable DocumentFile for an existing target. Otherwise it falls back
                // to the parent DocumentFile below.
                if (target.exists()) {
                    try {
                        outDF = DocFileFetcher.getSafe(context, target, false);
                        if (!outDF.canWrite()) outDF = null;
                    } catch (Exception ignored) {}
                }
                if (outDF == null) {
                    DocumentFile parentDF = DocFileFetcher.getSafe(context, parent, true);
                    if (parentDF == null || !parentDF.canWrite()) return false;
                    // For a directory, a writable parent is enough; nothing is streamed.
                    if (isTargetDir) return true;
                    // Finds the existing child or creates one, with a MIME type taken from the
                    // file extension.
                    if (target.exists()) outDF = parentDF.findFile(target.getName());
                    else outDF = parentDF.createFile(getMimeOf(target.toURI().toString()), target.getName());
                }
                if (outDF == null) return false;
                // A FilePointer source first tries its own stream and falls back to a
                // FileInputStream if that throws.
                if (source != null && source.canRead() && source instanceof FilePointer) {
                    try {
                        in = ((FilePointer) source).openInputStream(context);
                    }catch (Exception ignored){
                        in = new FileInputStream(source);
                    }
                }
                if (in == null){
                    if (source != null) in = new FileInputStream(source);
                    else if (sourceDoc!= null) in = context.getContentResolver().openInputStream(sourceDoc.getUri());
                }
                if (in == null) return false;
                if (target.canWrite() && target instanceof FilePointer) {
                    try {
                        out = ((FilePointer) target).openOutputStream(context);
                    } catch (Exception ignored) {
                        // Mode "wt" truncates, so shorter new content leaves no tail of the old
                        // file.
                        out = context.getContentResolver().openOutputStream(outDF.getUri(), "wt");
                    }
                }
                if (out == null) out = context.getContentResolver().openOutputStream(outDF.getUri(), "wt");
                if (out == null) return false;
            } else {
                // Direct path: the target is written with plain file streams.
                if (!parent.canRead()) return false;
                if (isTargetDir) return true;
                if ((target.exists() && !canOverride) || (target.exists() && target.isDirectory())) return false;
                boolean moveSuccess = false;
                // A move first tries a rename, after deleting an existing writable target when
                // overriding is allowed. Any exception, including one from a null source, leaves
                // moveSuccess false.
                if (delete) {
                    try {
                        if (canOverride && target.exists() && target.canWrite()) deleteFile(target);
                        moveSuccess = source.renameTo(target);
                    }catch (Exception ignored){}
                }
                // Nothing left to copy, the source is gone or was moved already
                if ((source == null || !source.exists()) && (sourceDoc == null || !sourceDoc.exists() || (moveSuccess && target.exists()))) {
                    if (delete && target.exists()) deleteSource();
                    return target.exists();
                }
                if (source != null && source instanceof FilePointer) {
                    try {
                        in = ((FilePointer) source).openInputStream(context);
                    }catch (Exception ignored){
                        in = new FileInputStream(source);
                    }
                }
                if (in == null){
                    if (source != null) in =new FileInputStream(source);
                    else if (sourceDoc!= null)  in = context.getContentResolver().openInputStream(sourceDoc.getUri());
                }
                if (in == null) return false;
                if (target instanceof FilePointer){
                    try {
                        out = ((FilePointer)target).openOutputStream(context);
                    }catch (Exception ignored){
                        out = new FileOutputStream(target);
                    }
                }
                if (out == null) out = new FileOutputStream(target);
                if (out == null) return false;
            }
            // Buffering lets the 10240-byte reads reach the underlying stream in fewer writes.
            out = new BufferedOutputStream(out);
            long size = 0;
            try {
                // available() stands in for the total size. Progress is reported only when it is
                // positive, since otherwise the stream is not wrapped.
                size = in.available();
            }catch (Exception ignored){}
            if (size > 0) in = new SizeInputStream(in);
            byte[] buf = new byte[10240];
            int i;
            // The loop ends when read returns 0 or -1.
            while ((i = in.read(buf)) > 0) {
                out.write(buf, 0, i);
                if (size > 0 && listener != null && in instanceof SizeInputStream) {
                    try {
                        // The fraction is getBytesRead divided by size. For example, if
                        // available() gave 20480 and getBytesRead returns 10240, the listener
                        // receives 0.5. Listener errors are printed and the copy goes on.
                        listener.onProgressChanged((float) ((SizeInputStream) in).getBytesRead() / (float) size);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
            // The streams are closed here so that buffered bytes are flushed before the timestamp
            // is set. The finally block closes them again through SessionHelper.
            in.close();
            out.close();
            // The time is set after all writes, so the last write does not replace it. A value of
            // 0 is skipped.
            try {
                long time = 0;
                if (source != null) time = source.lastModified();
                else if (sourceDoc != null) time = sourceDoc.lastModified();
                if (time != 0) target.setLastModified(time);
            } catch (Exception e){
                e.printStackTrace();
            }
            // For a move, the source is deleted only once the target exists.
            if (delete && target.exists()) deleteSource();
            return target.exists();
        } catch (Exception e) {
            return false;
        } finally {
            SessionHelper.closeWithoutFail(in);
            SessionHelper.closeWithoutFail(out);
        }
    }

    /**
     * Returns null when the URL has no extension the MimeTypeMap knows. That null is then passed
     * to createFile as the type.
     */
    private String getMimeOf(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension!=null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * A readable and writable File is deleted directly. Any other File goes through its
     * DocumentFile. A sourceDoc is deleted only when it is both readable and writable. Errors
     * return false.
     */
    public boolean deleteSource() {
        try {
            if (source != null) {
                if (source.canRead() && source.canWrite()) {
                    return deleteFile(source);
                } else {
                    DocumentFile df = DocFileFetcher.getSafe(context, source, false);
                    return deleteDocFile(df);
                }
            } else if (sourceDoc != null && sourceDoc.canRead() && sourceDoc.canWrite()) {
                return deleteDocFile(sourceDoc);
            }
        }catch (Exception ignored){}
        return false;
    }

    /**
     * Same split as deleteSource, applied to the target, with a null check on the fetched
     * DocumentFile.
     */
    public boolean deleteTarget() {
        try {
            if (target != null) {
                if (target.canRead() && target.canWrite()) {
                    return deleteFile(target);
                } else {
                    DocumentFile df = DocFileFetcher.getSafe(context, target, false);
                    if (df!=null) return deleteDocFile(df);
                }
            }
        }catch (Exception ignored){}
        return false;
    }

    /**
     * Deletes depth-first and stops at the first child that fails, which can leave the tree partly
     * deleted. A null listFiles result or very deep nesting is caught and returns false.
     */
    private boolean deleteFile(File file) {
        if (file == null || !file.exists()) return false;
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (!deleteFile(f)) return false;
                }
            }
            return file.delete();
        }catch(Exception | StackOverflowError e){
        }
        return false;
    }

    /**
     * The same depth-first deletion as deleteFile, for DocumentFile trees.
     */
    private boolean deleteDocFile(DocumentFile df) {
        if (df == null || !df.exists()) return false;
        try {
            if (df.isDirectory()) {
                DocumentFile[] files = df.listFiles();
                for (DocumentFile f : files) {
                    if (!deleteDocFile(f)) return false;
                }
            }
            return df.delete();
        }catch(Exception | StackOverflowError e){
        }
        return false;
    }

    /**
     * Each of source, sourceDoc and target must be present in both items or absent in both.
     * Present values must then be equal.
     */
    public boolean isEqualTo(CopyItem copyItem) {
        if (copyItem == null) return false;
        if (getSource() != null && copyItem.getSource() == null) return false;
        if (getSource() == null && copyItem.getSource() != null) return false;
        if (getSourceDoc() != null && copyItem.getSourceDoc() == null) return false;
        if (getSourceDoc() == null && copyItem.getSourceDoc() != null) return false;

        if (getTarget() != null && copyItem.getTarget() == null) return false;
        if (getTarget() == null && copyItem.getTarget() != null) return false;

        if (getSource() != null && copyItem.getSource() != null && !getSource().equals(copyItem.getSource())) return false;
        if (getSourceDoc() != null && copyItem.getSourceDoc() != null && !getSourceDoc().equals(copyItem.getSourceDoc())) return false;
        if (getTarget() != null && copyItem.getTarget() != null && !getTarget().equals(copyItem.getTarget())) return false;
        return true;
    }

    /**
     * Delegates to isEqualTo with the roles swapped. hashCode uses the same three fields, so equal
     * items hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CopyItem && ((CopyItem) obj).isEqualTo(this);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSource(), getSourceDoc(), getTarget());
    }

    /**
     * Receives a fraction of the source read so far. It is called only when the size from
     * available() was positive.
     */
    public interface ProgressListener {
        void onProgressChanged(float progress);
    }
}
