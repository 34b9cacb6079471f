/*
 * Translating compiler that delegates to the compiler it wraps. After each compile, it stores the
 * successfully compiled output items in the compile context under
 * PostProcessCompiler.COMPILED_CLASSES, where the post-processing compilers read them.
 */
package se.garnevex.intellij;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.TranslatingCompiler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapping Compiler that stores all the OutputItems in a user data key in the
 * CompileContext
 */

public class WrappingCompiler implements TranslatingCompiler {

    private static final Logger LOG = Logger.getInstance(WrappingCompiler.class.getName());

    private final TranslatingCompiler realCompiler;

    /**
     * Gets the real compiler wrapped in this instance.
     */
    public TranslatingCompiler getRealCompiler() {
        return this.realCompiler;
    }

    public WrappingCompiler(final TranslatingCompiler realCompiler) {
        this.realCompiler = realCompiler;
    }

    public boolean isCompilableFile(final VirtualFile virtualFile,
                                    final CompileContext compileContext) {
        return this.realCompiler.isCompilableFile(virtualFile, compileContext);
    }

    public TranslatingCompiler.ExitStatus compile(
            final CompileContext compileContext,
            final VirtualFile[] virtualFiles) {
        // Each call replaces the stored list, so when a context sees several compile calls, only
        // the last batch remains. Files that failed to compile are not included.
        final TranslatingCompiler.ExitStatus exitStatus = this.realCompiler.compile(compileContext, virtualFiles);
        final List recentlyCompiled = new ArrayList();
        final TranslatingCompiler.OutputItem[] compiled = exitStatus.getSuccessfullyCompiled();
        for (int i = 0; i < compiled.length; i++) {
            recentlyCompiled.add(compiled[i]);
        }
        compileContext.putUserData(PostProcessCompiler.COMPILED_CLASSES, recentlyCompiled);
        return exitStatus;
    }

    public String getDescription() {
        return "Wrapped " + this.realCompiler.getDescription();
    }

    public boolean validateConfiguration(final CompileScope compileScope) {
        try {
            final Method m =
                    this.realCompiler.getClass().getMethod("validateConfiguration",
                                                           new Class[]{CompileScope.class});
            // The real compiler's method is found and invoked reflectively on its runtime class.
            // Any failure, including a missing method or an exception thrown inside it, is logged
            // and reported as an invalid configuration (false).
            return ((Boolean) m.invoke(this.realCompiler, new Object[]{compileScope})).booleanValue();
        } catch (Exception ex) {
            LOG.error(ex);
        }
        return false;
    }

    public boolean validateConfiguration() {
        try {
            // Applies the same reflective delegation to the no-argument overload, returning false
            // on any failure.
            final Method m = this.realCompiler.getClass().getMethod("validateConfiguration", null);
            return ((Boolean) m.invoke(this.realCompiler, null)).booleanValue();
        } catch (Exception ex) {
            LOG.error(ex);
        }
        return false;
    }

}
