// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;

/** The virtual file system over the local disk, with "file://" URLs. */
abstract class LocalFiles extends VirtualFileManager {
    static final LocalFiles MANAGER = Stub.create(LocalFiles.class);
    static final VirtualFileSystem FILE_SYSTEM = Stub.create(LocalFileSystem.class);

    static VirtualFile file(File file) {
        return Stub.create(LocalFile.class, file.getAbsoluteFile());
    }

    static VirtualFile[] files(File... files) {
        VirtualFile[] virtualFiles = new VirtualFile[files.length];
        for (int i = 0; i < files.length; i++) {
            virtualFiles[i] = file(files[i]);
        }
        return virtualFiles;
    }

    /**
     * Only file URLs resolve here; IDEA's manager also serves its other registered protocols, such
     * as jar, which give null in this stub.
     */
    public VirtualFile findFileByUrl(String url) {
        return "file".equals(extractProtocol(url)) ? FILE_SYSTEM.findFileByPath(extractPath(url)) : null;
    }


    abstract static class LocalFileSystem extends VirtualFileSystem {
        public String getProtocol() {
            return "file";
        }

        public VirtualFile findFileByPath(String path) {
            File file = new File(path);
            return file.exists() ? file(file) : null;
        }
    }

    abstract static class LocalFile extends VirtualFile {
        private final File file;

        LocalFile(File file) {
            this.file = file;
        }

        public VirtualFileSystem getFileSystem() {
            return FILE_SYSTEM;
        }

        public String getName() {
            return file.getName();
        }

        public String getPath() {
            return file.getPath().replace(File.separatorChar, '/');
        }

        public boolean isValid() {
            return file.exists();
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }


        public VirtualFile getParent() {
            File parent = file.getParentFile();
            return parent == null ? null : file(parent);
        }

        public VirtualFile[] getChildren() {
            File[] children = file.listFiles();
            return children == null ? new VirtualFile[0] : files(children);
        }

        public byte[] contentsToByteArray() throws IOException {
            return Files.readAllBytes(file.toPath());
        }

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(contentsToByteArray());
        }


        /**
         * Gives the disk timestamp, whereas IDEA's modification stamp is a counter that changes on
         * each edit.
         */
        public long getModificationStamp() {
            return file.lastModified();
        }


        public boolean equals(Object o) {
            return o instanceof LocalFile && ((LocalFile) o).file.equals(file);
        }

        public int hashCode() {
            return file.hashCode();
        }

        public String toString() {
            return getUrl();
        }
    }
}
