/*
 * A post-compile processing item that also stores a module, given at construction, next to the
 * file, package prefix and source file.
 */
package se.garnevex.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

public class ModuleTaggedProcessingItem extends PostCompileProcessingItem {
    private Module module;

    public ModuleTaggedProcessingItem(VirtualFile file, String packagePrefix, VirtualFile sourceFile, Module module) {
        super(file, packagePrefix, sourceFile);
        this.module = module;
    }

    public Module getModule() {
        return module;
    }
}
