/*
 * Maps file names onto files inside one root directory on disk and creates DiskFile objects for
 * them through a supplied factory. Each operation resolves the name against the root and then
 * works on the plain java.io.File.
 */
package com.selrobex.common.io.disk;

import com.selrobex.common.io.Files2;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class DiskDirectory extends AbstractDirectory {
    private final File mRootDir;

    private final DiskFile.Factory mFileFactory;

    public DiskDirectory(DiskFile.Factory theFileFactory) throws IOException {
        // Guava's createTempDir makes a fresh directory under the system temp location; close
        // leaves it in place.
        this(Files.createTempDir(), theFileFactory);
    }

    public DiskDirectory(File theDirectory, DiskFile.Factory theFileFactory) throws IOException {
        Files2.createDirectory(theDirectory);
        mRootDir = theDirectory;
        mFileFactory = theFileFactory;
    }

    @Override
    public String toString() {
        return mRootDir.toString();
    }

    /**
     * Returns a directory over a new temporary directory, with the same file factory.
     */
    @Override
    public DiskDirectory getTemporary() throws IOException {
        return new DiskDirectory(mFileFactory);
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public boolean deleteFile(String theName) throws IOException {
        return get(theName).delete();
    }

    @Override
    public boolean fileExists(String theName) throws IOException {
        return get(theName).exists();
    }

    @Override
    public DiskFile getFile(String theName, IOFile.Mode theMode, long theLength) throws IOException {
        // The directory itself is handed to the factory along with the resolved file.
        return mFileFactory.create(get(theName), theMode, theLength, this);
    }

    @Override
    public String[] getFilenames() throws IOException {
        // File.list returns null, not an empty array, when the root is not a readable directory.
        return mRootDir.list();
    }

    @Override
    public long getFileLength(String theName) throws IOException {
        return get(theName).length();
    }

    private File get(String theName) {
        // Every name-based method goes through here, so all files are resolved relative to the
        // root.
        return new File(mRootDir, theName);
    }

    @Override
    public void moveFile(String theOrigin, String theDestination) throws IOException {
        Files.move(get(theOrigin), get(theDestination));
    }

    @Override
    public void copyFile(String theOrigin, String theDestination) throws IOException {
        Files.copy(get(theOrigin), get(theDestination));
    }

    public File getRootDir() {
        return mRootDir;
    }

    public DiskFile.Factory getFileFactory() {
        return mFileFactory;
    }
}
