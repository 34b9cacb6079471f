/*
 * Base class for compilers that post-process class files just produced by the Java compiler. After
 * each compile, WrappingCompiler stores the output items under COMPILED_CLASSES in the compile
 * context. Subclasses read those items back as plain processing items, or tagged with the module
 * whose output directory holds them, and can then group the tagged items by module. Configuration
 * checks always pass, and validity states are restored as timestamps.
 */
package se.garnevex.intellij;

import com.intellij.openapi.compiler.ClassInstrumentingCompiler;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.FileProcessingCompiler;
import com.intellij.openapi.compiler.TimestampValidityState;
import com.intellij.openapi.compiler.TranslatingCompiler;
import com.intellij.openapi.compiler.ValidityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ActionRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation comments:
 * <p/>
 * The PostCompiler processes a set of freshly compiled files, as recorded
 * under {@link #COMPILED_CLASSES} in the compile context.
 */

public abstract class PostProcessCompiler 
        implements ClassInstrumentingCompiler
{
    private static Logger LOG = Logger.getInstance(PostProcessCompiler.class.getName());

    /**
     * WrappingCompiler stores the output items of its last compile under this key, and the post
     * compilers read them back. It is created as a CrossClassLoaderKey, so that both
     * sides resolve to the same key.
     */
    public static final Key COMPILED_CLASSES = new CrossClassLoaderKey("Compiled classes queued for post-process");

    /**
     * Returns the list stored under COMPILED_CLASSES, or a new empty list when nothing was stored,
     * so callers can iterate without a null check. Nothing is stored back into the context.
     */
    public List getRecentlyCompiled(final CompileContext context) {
        final List list = (List) context.getUserData(COMPILED_CLASSES);
        if (list != null) {
            return list;
        }
        return new ArrayList();
    }

    /**
     * Builds one item for each recently compiled output item, in stored order. The loop runs
     * inside a read action because it resolves virtual files. Each output path is turned into a
     * file URL and looked up in the virtual file system, and the package comes from
     * resolvePackageName. Any exception from the read action is rethrown wrapped in a
     * RuntimeException.
     */
    protected List getQueuedProcessingItems(final CompileContext compileContext){
        final List items = new ArrayList();
        try {
            ActionRunner.runInsideReadAction(new ActionRunner.InterruptibleRunnable()
            {
                public void run() {
                    final Iterator iter = getRecentlyCompiled(compileContext).iterator();
                    while (iter.hasNext()) {
                        final TranslatingCompiler.OutputItem outputItem = (TranslatingCompiler.OutputItem) iter.next();
                        final String packageName = PluginUtils.resolvePackageName(outputItem.getOutputRootDirectory(),
                                                                      outputItem.getOutputPath());
                        final VirtualFile vf = VfsUtil.findFileByURL(VfsUtil.convertToURL(VfsUtil.pathToUrl(outputItem.getOutputPath())));
                        items.add(new PostCompileProcessingItem(vf, packageName, outputItem.getSourceFile()));
                    }
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return items;

    }
    
    protected List getModuleTaggedProcessingItems(final CompileContext compileContext){
        
        final List items = new ArrayList();
        try {
            ActionRunner.runInsideReadAction(new ActionRunner.InterruptibleRunnable()
            {
                public void run() {
                    // Maps the production and test output directories of each affected module to
                    // that module, skipping any directory the context does not report.
                    final Map pathModules = new HashMap();
                    final CompileScope compileScope = compileContext.getCompileScope();
                    final Module[] modules = compileScope.getAffectedModules();
                    for (int i = 0; i < modules.length; i++) {
                        final Module module = modules[i];
                        final VirtualFile output = compileContext.getModuleOutputDirectory(module);
                        if (output != null) {
                            pathModules.put(output, module);
                            LOG.debug(output.getPath() + " points to " + module.getName());
                        }
                        final VirtualFile testOutput = compileContext.getModuleOutputDirectoryForTests(module);
                        if (testOutput != null) {
                            pathModules.put(testOutput, module);
                            LOG.debug(testOutput.getPath() + " points to " + module.getName());
                        }
                    }

                    // Each output item is compared with every mapped directory. If more than one
                    // directory path equals its output root, the last one met in HashMap order
                    // wins.
                    final Iterator iter = getRecentlyCompiled(compileContext).iterator();
                    while (iter.hasNext()) {
                        final TranslatingCompiler.OutputItem outputItem = (TranslatingCompiler.OutputItem) iter.next();
                        final String packageName = PluginUtils.resolvePackageName(outputItem.getOutputRootDirectory(),
                                                                      outputItem.getOutputPath());
                        final String classFileName = outputItem.getOutputPath();
                        Module module = null;
                        final Iterator moduleIter = pathModules.entrySet().iterator();
                        while (moduleIter.hasNext()) {
                            final Map.Entry moduleEntry = (Map.Entry) moduleIter.next();
                            final VirtualFile modulePath = (VirtualFile) moduleEntry.getKey();
                            // The class file's output root must be the module's output directory
                            // itself, so nested or similarly prefixed output paths do not match.
                            if (modulePath != null && modulePath.getPath().equals(outputItem.getOutputRootDirectory())) {
                                module = (Module) moduleEntry.getValue();
                            }
                        }
                        // An unmatched item is still added, with a null module, after an info log
                        // entry.
                        if (module == null) {
                            LOG.info("No module found for: " + classFileName);
                        }
                        final VirtualFile vf = VfsUtil.findFileByURL(VfsUtil.convertToURL(VfsUtil.pathToUrl(classFileName)));
                        items.add(new ModuleTaggedProcessingItem(vf, packageName, outputItem.getSourceFile(), module));
                    }
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return items;

    }
    
    /**
     * Both checks accept every configuration, and being final they cannot be overridden by
     * subclasses.
     */
    public final boolean validateConfiguration() {
        return true;
    }

    public final boolean validateConfiguration(final CompileScope compileScope) {
        return true;
    }

    /**
     * Restores a state that was written as a single long, read here as a timestamp. The stream
     * must be positioned at that value.
     */
    public ValidityState createValidityState(final DataInputStream is)
            throws IOException {
        return new TimestampValidityState(is.readLong());
    }

    /**
     * Groups items by module, keeping modules in the order first seen and items in input order.
     * For example, A(m1), B(m2), C(m1) gives {m1: [A, C], m2: [B]}. Items with a null module share
     * one null key. Every item must be a ModuleTaggedProcessingItem, or the cast throws
     * ClassCastException.
     */
    protected static Map sortItemsPerModule(final FileProcessingCompiler.ProcessingItem[] processingItems) {

        final Map filesPerModule = new LinkedHashMap();
        for (int i = 0; i < processingItems.length; i++) {
            final ModuleTaggedProcessingItem processingItem = (ModuleTaggedProcessingItem) processingItems[i];
            final Module module = processingItem.getModule();
            List fileInThisModule = (List) filesPerModule.get(module);
            if (fileInThisModule == null) {
                fileInThisModule = new ArrayList();
                filesPerModule.put(module, fileInThisModule);
            }
            fileInThisModule.add(processingItem);
        }
        return filesPerModule;

    }

}
