/*
 * Describes one file for a file-processing compiler step, holding the file, a package prefix and a
 * related source file, with validity taken from the file's modification stamp.
 */
package se.garnevex.intellij;

import com.intellij.openapi.compiler.FileProcessingCompiler;
import com.intellij.openapi.compiler.TimestampValidityState;
import com.intellij.openapi.compiler.ValidityState;
import com.intellij.openapi.vfs.VirtualFile;

public class PostCompileProcessingItem implements FileProcessingCompiler.ProcessingItem {
    private VirtualFile file;
    private String packagePrefix;
    private VirtualFile sourceFile;

    public PostCompileProcessingItem(VirtualFile file, String packagePrefix, VirtualFile sourceFile) {
        this.file = file;
        this.packagePrefix = packagePrefix;
        this.sourceFile = sourceFile;
    }

    public VirtualFile getFile() {
        return file;
    }

    public String getPackagePrefix() {
        return packagePrefix;
    }

    public VirtualFile getSourceFile() {
        return sourceFile;
    }

    public ValidityState getValidityState() {
        // A fresh stamp-based state is built on each call, so the compiler sees the item as
        // changed when the file's stamp differs from the one stored.
        return new TimestampValidityState(file.getModificationStamp());
    }
}
