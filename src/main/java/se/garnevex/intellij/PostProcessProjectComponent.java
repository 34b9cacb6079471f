/*
 * Project component that switches post-processing on and off and persists the switch. Activating
 * first ensures the Java compiler is replaced by a WrappingCompiler, so that compiled output items
 * get recorded, and then registers postCompiler. Deactivating removes only postCompiler and leaves
 * the wrapper in place. project and postCompiler are not assigned here and must be set before the
 * first activation.
 */
package se.garnevex.intellij;

import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.compiler.TranslatingCompiler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.JDOMExternalizer;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;

/**
 * Base implementation of the post compile project component.
 * <p/>
 */

public abstract class PostProcessProjectComponent 
        implements ToggledProjectComponent, JDOMExternalizable
{
    private static final Logger LOG =
            Logger.getInstance(PostProcessProjectComponent.class.getName());
    
    protected Project project;

    protected boolean isActivated = false;

    protected PostProcessCompiler postCompiler;
    
    /**
     * Gets the project.
     */
    public Project getProject() {
        return this.project;
    }

    /**
     * Wraps the java compile with proxy that captures the output items from the
     * individual compiles. Replaces the original java compiler with the wrapped
     * one.
     */
    private void wrapCompiler() {
        // The compiler array is fetched once, so the compilers added or removed below do not
        // change what the loop visits. A WrappingCompiler is recognised by class name, which also
        // matches one loaded by another class loader. Finding one stops the scan, so no Java
        // compiler later in the array gets wrapped.
        final com.intellij.openapi.compiler.Compiler compilers[] =
                this.getCompilerManager().getCompilers(TranslatingCompiler.class);
        for (int i = 0; i < compilers.length; i++) {
            final com.intellij.openapi.compiler.Compiler compiler = compilers[i];
            if (compiler.getClass().getName()
                    .equals(WrappingCompiler.class.getName())) {
                LOG.debug(
                        "Wrapping java compiler added by other plugin than "
                        + this.getComponentName());
                break;
            }
            if ("Java Compiler".equals(compiler.getDescription())) {
                final WrappingCompiler wrappingCompiler =
                        new WrappingCompiler((TranslatingCompiler) compiler);
                // Swaps the real compiler for the wrapper, which delegates every call to it.
                this.getCompilerManager()
                        .removeCompiler(wrappingCompiler.getRealCompiler());
                this.getCompilerManager()
                        .addCompiler(wrappingCompiler);
                LOG.debug(
                        "Java compiler wrapped by "
                        + this.getComponentName());
            }
        }
    }

    private CompilerManager getCompilerManager() {
        return CompilerManager.getInstance(this.project);
    }

    public void toggle() {
        changeTo(!this.isActivated);
    }

    public void changeTo(final boolean activated) {
        // Only an actual change touches the compiler manager, so repeated calls with the same
        // value add or remove nothing. The flag is stored in every case.
        if (activated != this.isActivated) {
            if (activated) {
                this.wrapCompiler();
                this.getCompilerManager().addCompiler(this.postCompiler);
                LOG.debug("Added compiler "
                          + this.postCompiler);
            } else {
                this.getCompilerManager().removeCompiler(this.postCompiler);
                LOG.debug("Removed compiler "
                          + this.postCompiler);
            }
        }
        this.isActivated = activated;
    }

    public boolean isActivated() {
        return this.isActivated;
    }

    public void readExternal(final Element element)
            throws InvalidDataException {
        // The stored flag is applied through changeTo, so a saved active state registers the
        // compilers again on load.
        final boolean config = JDOMExternalizer.readBoolean(element,
                                                            "isActivated");
        changeTo(config);
    }

    public void writeExternal(final Element element)
            throws WriteExternalException {
        JDOMExternalizer.write(element,
                               "isActivated",
                               this.isActivated);
    }

}
