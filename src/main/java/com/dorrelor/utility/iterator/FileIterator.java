package com.dorrelor.utility.iterator;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates files recursively. Directories that can be listed are opened and
 * their contents are iterated as well.<br>
 * {@link #remove()} deletes the current element, including everything
 * contained in it when it is a directory.
 *
 * @param <V> The element type the method {@link #next()} returns
 * @see TreeIterator
 */
public abstract class FileIterator <V> implements Iterator<V> {

	/**
	 * Plain implementation that returns each file as it is.
	 */
	public static class FileIteratorImpl extends FileIterator <File> {

		public FileIteratorImpl () {
			super ();
		}

		public FileIteratorImpl (int stackBlockCount) {
			super(stackBlockCount);
		}

		@Override
		protected File handle(File file, boolean isDir) {
			return file;
		}
	}


	/**
	 * Stepping in directly and out lazily means that, right after an END, group(false) still
	 * returns the directory that END closes. remove() relies on this.
	 */
	protected final TreeIterator<File> treeIterator;

	/**
	 * Set to -1 before the first next() and to -2 after remove(). Any negative value makes level()
	 * throw.
	 */
	private int mLevel = -1;
	private File mFile = null;


	/**
	 * Initializes the iterator with the given initial capacity of the
	 * internal stack used in {@link TreeIterator}.
	 *
	 * @param cacheSize initial capacity of the internal stack
	 */
	public FileIterator (int cacheSize) {
		// The level and group change happens when START is consumed. After an END it is deferred
		// to the following entry.
		treeIterator = new TreeIterator<>(cacheSize, true, false);
	}

	/**
	 * Initializes the iterator with standard settings and an
	 * initial stack capacity of 26.
	 */
	public FileIterator () {
		this(26);
	}


	/**
	 * Adds a file to the delivery of the iterator.
	 * Make sure that the file is also available in subsequent actions.<br>
	 * Please note that on a directory the full related directory is added to the iteration list.
	 *
	 * @param file file to iterate
	 */
	public final synchronized void addFile (File file) {
		treeIterator.add(file);
	}

	/**
	 * Gives the level of the last read entry.
	 * If no element created, throws <tt>IllegalStateException</tt>.
	 *
	 * @return level of last file in iteration list
	 */
	public final synchronized int level() {
		int level = mLevel;
		if (level < 0)
			throw new IllegalStateException("No current element");
		return level;
	}


	@Override
	public final synchronized boolean hasNext() {
		// This consumes START and END entries, so the tree state moves past the element that
		// next() last returned.
		for (TreeIterator.Type type = treeIterator.peek(); type != TreeIterator.Type.NONE
				&& type != TreeIterator.Type.ITEM; type = treeIterator.peek()) {
			// Skip the START and END entries of groups.
			if (!treeIterator.next())
				break;
		}
		return treeIterator.peek() == TreeIterator.Type.ITEM;
	}

	@Override
	public final synchronized V next() {
		if (!hasNext() || !treeIterator.next())
			throw new NoSuchElementException("No more elements");
		File file = treeIterator.item();
		// For a directory, this queues a START entry and all of its children behind the file.
		boolean isDir = openFile(file);
		// absLevel(false) ignores the START just queued, so this is the file's own level. It is 0
		// for files given to addFile.
		mLevel = treeIterator.absLevel(false);
		mFile = file;
		return handle(file, isDir);
	}

	@Override
	public final synchronized void remove() {
		int level = mLevel;
		if (level == -1)
			throw new IllegalStateException("No current element");
		if (level < 0)
			throw new IllegalStateException("Already removed current element");
		// The loop runs while the entry after the current one lies deeper than the removed
		// element. For a directory it stops at that directory's own END, which hasNext() later
		// skips. For a plain file it never runs.
		File removeCanditat = mFile, file, dir;
		if (removeCanditat == null)
			throw new IllegalStateException();
		// Delete everything nested below the current element.
		while ((level = treeIterator.absLevel(true)) > 0
				&& level > mLevel && treeIterator.next()) {
			final TreeIterator.Type type = treeIterator.type();
			switch (type) {
			case END:
				// The directory whose END was just consumed. By now its children were deleted
				// earlier in this loop.
				dir = treeIterator.group(false);
				// A directory that is already gone counts as deleted.
				if (dir != null && (delete(dir) || !exists(dir))) {
					// Deleted dir
					continue;
				}
				// Unable to delete dir
				throw new IllegalStateException("Unable to delete directory"
						+ (dir != null ? ": " + dir.getPath() : ""));
			case ITEM:
				file = treeIterator.item();
				// A nested directory is only opened here. It is deleted later, when its END entry
				// arrives.
				if (openFile(file) || delete(file) || !exists(file)) {
					// Deleted file, or opened directory that is deleted at its END entry
					continue;
				}
				// Unable to delete file
				throw new IllegalStateException("Unable to delete file: " + file.getPath());
			default:
				break;
			}
		}
		// Only this call deletes the removed element itself. A directory is empty here unless
		// listing or deleting something inside it failed.
		if (delete(removeCanditat) || !exists(removeCanditat)) {
			// -2 makes a repeated remove() report that the element was already removed.
			mLevel = -2;
			mFile = null;
			return;
		}
		throw new IllegalStateException("Unable to delete file: "
				+ removeCanditat.getPath());
	}

	private synchronized boolean openFile (File f) {
		if (f == null)
			throw new IllegalStateException();
		// add all directory files
		File[] files = listFiles(f);
		// A null result means the file is not a listable directory, so it is delivered as a plain
		// file.
		if (files == null)
			return false;
		treeIterator.open();
		treeIterator.addToGroup(files);
		return true;
	}

	/**
	 * Method to list the files of a directory.
	 *
	 * @param file a directory
	 * @return the list of files or <i>null</i>
	 */
	protected File[] listFiles(File file) {
		// Returns null when the file is not a directory or cannot be listed.
		return file.listFiles();
	}

	/**
	 * Deletes the given file or directory.
	 * Only if the directory is empty, a successful deletion is returned.
	 * May throws a security exception.
	 *
	 * @param file file or dir to delete
	 * @return whether the deletion was successful
	 */
	protected boolean delete (File file) {
		return file.delete();
	}

	/**
	 * Test for existence of file or directory.
	 *
	 * @param file a file or dir
	 * @return whether the file or dir is available
	 */
	protected boolean exists (File file) {
		return file.exists();
	}

	/**
	 * Does something with the file and converts the return value if necessary.
	 *
	 * @param file processed file
	 * @param isDir is whether <code>file</code> a directory
	 * @return a file, <code>V</code> object or an element
	 * containing the <code>File</code> object
	 */
	protected abstract V handle (File file, boolean isDir);

}
