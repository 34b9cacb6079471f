// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

import com.intellij.openapi.compiler.ClassInstrumentingCompiler;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.Compiler;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.compiler.CompilerMessageCategory;
import com.intellij.openapi.compiler.FileProcessingCompiler;
import com.intellij.openapi.compiler.TranslatingCompiler;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The compiler manager. It starts with the "Java Compiler" (ecj at -1.5); a make runs every
 * translating compiler, then every class instrumenting compiler, all in one compile context.
 */
public abstract class Make extends CompilerManager {
    private final StandInProject project;
    private final List<Compiler> compilers = new ArrayList<>();

    Make(StandInProject project) {
        this.project = project;
        compilers.add(Stub.create(JavaCompiler.class));
    }

    public void addCompiler(Compiler compiler) {
        compilers.add(compiler);
    }

    public void removeCompiler(Compiler compiler) {
        compilers.remove(compiler);
    }

    @SuppressWarnings("unchecked")
    public <T extends Compiler> T[] getCompilers(Class<T> type) {
        return compilers.stream().filter(type::isInstance)
                        .toArray(size -> (T[]) java.lang.reflect.Array.newInstance(type, size));
    }

    /**
     * IDEA's make also runs other compiler kinds, such as source generating ones, and skips
     * up-to-date files; here every source of every module is passed each time, and only
     * translating and class instrumenting compilers run.
     */
    void make() {
        Context context = Stub.create(Context.class, project);
        for (Compiler compiler : new ArrayList<>(compilers)) {
            if (!compiler.validateConfiguration(context.getCompileScope())) {
                context.addMessage(CompilerMessageCategory.ERROR, "Invalid configuration: " + compiler.getDescription(), null, -1, -1);
                return;
            }
        }
        for (TranslatingCompiler compiler : getCompilers(TranslatingCompiler.class)) {
            List<VirtualFile> files = new ArrayList<>();
            for (Module module : project.modules()) {
                for (File source : sources((StandInProject.StandInModule) module)) {
                    VirtualFile file = LocalFiles.file(source);
                    if (compiler.isCompilableFile(file, context)) files.add(file);
                }
            }
            withContextLoaderOf(compiler, () -> compiler.compile(context, files.toArray(new VirtualFile[0])));
        }
        for (ClassInstrumentingCompiler compiler : getCompilers(ClassInstrumentingCompiler.class)) {
            withContextLoaderOf(compiler, () -> {
                FileProcessingCompiler.ProcessingItem[] items = compiler.getProcessingItems(context);
                if (items.length > 0) compiler.process(context, items);
            });
        }
    }

    /** Each compiler runs with the class loader of its plug-in as the thread's context class loader. */
    private static void withContextLoaderOf(Compiler compiler, Runnable run) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(compiler.getClass().getClassLoader());
        try {
            run.run();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    static List<File> sources(StandInProject.StandInModule module) {
        return walk(new File(module.dir, "src"), ".java");
    }

    static List<File> walk(File dir, String suffix) {
        if (!dir.isDirectory()) return new ArrayList<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.map(Path::toFile).filter(f -> f.getName().endsWith(suffix)).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compiles each module's given sources into its out/ folder, the module's libraries on the class path. */
    public abstract static class JavaCompiler implements TranslatingCompiler {
        public String getDescription() {
            return "Java Compiler";
        }

        public boolean validateConfiguration(CompileScope scope) {
            return true;
        }

        public boolean isCompilableFile(VirtualFile file, CompileContext context) {
            return "java".equals(file.getExtension());
        }

        public ExitStatus compile(CompileContext context, VirtualFile[] files) {
            List<OutputItem> compiled = new ArrayList<>();
            List<String> paths = Arrays.stream(files).map(VirtualFile::getPath).collect(Collectors.toList());
            for (Module each : context.getCompileScope().getAffectedModules()) {
                StandInProject.StandInModule module = (StandInProject.StandInModule) each;
                List<File> sources = sources(module).stream().filter(f -> paths.contains(StandInProject.path(f))).collect(Collectors.toList());
                if (!sources.isEmpty()) compiled.addAll(compile(context, module, sources));
            }
            return new ExitStatus() {
                public OutputItem[] getSuccessfullyCompiled() {
                    return compiled.toArray(new OutputItem[0]);
                }

                public VirtualFile[] getFilesToRecompile() {
                    return new VirtualFile[0];
                }
            };
        }

        private static List<OutputItem> compile(CompileContext context, StandInProject.StandInModule module, List<File> sources) {
            File out = module.output();
            // Every class file in out/ is deleted before each compile, so each make rebuilds the
            // whole module; IDEA keeps the output of unchanged sources.
            walk(out, ".class").forEach(File::delete);
            out.mkdirs();
            String classpath = Arrays.stream(module.libraries()).map(File::getPath).collect(Collectors.joining(File.pathSeparator));
            // IDEA's Java Compiler runs javac by default; this stub runs ecj at source level 1.5,
            // drops its printed output and passes its diagnostics to the context only through
            // report.
            EclipseCompiler ecj = new EclipseCompiler();
            StandardJavaFileManager fileManager = ecj.getStandardFileManager(null, null, StandardCharsets.UTF_8);
            ecj.getTask(new PrintWriter(Writer.nullWriter()), fileManager, diagnostic -> report(context, diagnostic),
                        Arrays.asList("-1.5", "-g", "-nowarn", "-d", out.getPath(), "-classpath", classpath), null,
                        fileManager.getJavaFileObjectsFromFiles(sources)).call();
            List<OutputItem> compiled = new ArrayList<>();
            for (File classFile : walk(out, ".class")) {
                compiled.add(outputItem(module, out, classFile));
            }
            return compiled;
        }

        private static void report(CompileContext context, Diagnostic<? extends JavaFileObject> diagnostic) {
            String url = diagnostic.getSource() == null ? null : "file://" + StandInProject.path(new File(diagnostic.getSource().toUri()));
            context.addMessage(diagnostic.getKind() == Diagnostic.Kind.ERROR ? CompilerMessageCategory.ERROR : CompilerMessageCategory.WARNING,
                               diagnostic.getMessage(null), url, (int) diagnostic.getLineNumber(), (int) diagnostic.getColumnNumber());
        }

        /** The source file is the one the class file names, in the folder of its package. */
        private static OutputItem outputItem(StandInProject.StandInModule module, File out, File classFile) {
            String relative = StandInProject.path(classFile).substring(StandInProject.path(out).length() + 1);
            String packageDir = relative.contains("/") ? relative.substring(0, relative.lastIndexOf('/') + 1) : "";
            try {
                String sourceName = new String(ClassFileReader.read(classFile).sourceFileName());
                VirtualFile source = LocalFiles.file(new File(new File(module.dir, "src"), packageDir + sourceName));
                return new OutputItem() {
                    public String getOutputPath() {
                        return StandInProject.path(classFile);
                    }

                    public VirtualFile getSourceFile() {
                        return source;
                    }

                    public String getOutputRootDirectory() {
                        return StandInProject.path(out);
                    }
                };
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + classFile, e);
            }
        }
    }

    /** One make: user data, a scope of every module, the module output folders, a progress indicator. */
    public abstract static class Context implements CompileContext {
        private final StandInProject project;
        private final Map<Key, Object> userData = new HashMap<>();
        private final ProgressIndicator indicator = Stub.create(Progress.Indicator.class);

        Context(StandInProject project) {
            this.project = project;
        }

        /**
         * Messages are only printed and kept in Idea.OUTPUT, where IDEA lists them in its messages
         * view.
         */
        public void addMessage(CompilerMessageCategory category, String message, String url, int line, int column) {
            Idea.print(category.name() + ": " + message + (url == null ? "" : " (" + url + ":" + line + ")"));
        }


        public ProgressIndicator getProgressIndicator() {
            return indicator;
        }

        /**
         * Every make covers all modules; in IDEA the scope can be narrowed to chosen files or
         * modules.
         */
        public CompileScope getCompileScope() {
            return Stub.create(Scope.class, project);
        }

        public VirtualFile getModuleOutputDirectory(Module module) {
            return LocalFiles.file(((StandInProject.StandInModule) module).output());
        }

        /**
         * Always null here, so no module has a test output folder in this stub.
         */
        public VirtualFile getModuleOutputDirectoryForTests(Module module) {
            return null;
        }

        /**
         * Fixed to true; IDEA reports false for a rebuild or for a compile of selected files.
         */
        public boolean isMake() {
            return true;
        }

        @SuppressWarnings("unchecked")
        public <T> T getUserData(Key<T> key) {
            return (T) userData.get(key);
        }

        public <T> void putUserData(Key<T> key, T value) {
            userData.put(key, value);
        }
    }

    abstract static class Scope implements CompileScope {
        private final StandInProject project;

        Scope(StandInProject project) {
            this.project = project;
        }

        public Module[] getAffectedModules() {
            return project.modules();
        }
    }
}
