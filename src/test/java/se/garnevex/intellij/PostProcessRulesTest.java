/*
 * Checks the helpers beneath the post compilers against a two-module project that the Before step
 * writes into a temporary folder, with a compile context built over it. The tests cover five
 * areas: keys shared across class loaders, package names taken from output paths, progress
 * fractions, what the wrapping compiler records, and how compiled items are tagged and grouped per
 * module. They also check which class path entries a module yields. The project, its modules and
 * the context are fields rebuilt before each test, so a test may put user data into the context
 * freely. Small nested classes supply output items, a compiler with one fixed result and a module
 * without a JDK.
 */
package se.garnevex.intellij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static standin.TestProjects.jarOf;
import static standin.TestProjects.copy;
import static standin.TestProjects.write;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.FileProcessingCompiler;
import com.intellij.openapi.compiler.TranslatingCompiler;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import se.garnevex.intellij.aop.aspectj.AspectJWeaver;
import standin.Idea;
import standin.Make;
import standin.Progress;
import standin.StandInProject;
import standin.Stub;

/** The rules under the post compilers: the shared key, package names, progress, module tagging, class paths. */
public class PostProcessRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInProject project;
    private Module app;
    private Module lib;
    private CompileContext context;

    @Before
    public void project() throws Exception {
        File dir = tmp.newFolder("rules");
        write(dir, "app/src/a/A.java", "package a; public class A {}");
        write(dir, "lib/src/B.java", "public class B {}");
        // The JUnit jar copied into app/lib is the library entry that the class path test expects
        // after the output folder.
        copy(jarOf(org.junit.Test.class), new File(dir, "app/lib"));
        project = Stub.create(StandInProject.class, dir, Idea.start());
        // Modules are taken by index, and the tests rely on index 0 being app and index 1 being
        // lib, because output() builds each item's folder from the module's name.
        app = ModuleManager.getInstance(project).getModules()[0];
        lib = ModuleManager.getInstance(project).getModules()[1];
        context = Stub.create(Make.Context.class, project);
    }

    /** Items recorded through another plug-in class loader's key reach this one's post compiler. */
    @Test
    public void compiledClassesKeyIsSharedAcrossClassLoaders() throws Exception {
        // Loading PostProcessCompiler again through the class loader from Idea.start() gives a
        // COMPILED_CLASSES key of a different Key class, and the assertNotSame proves the classes
        // really differ before sharing is checked.
        Key otherKey = (Key) Idea.start().loadClass(PostProcessCompiler.class.getName()).getField("COMPILED_CLASSES").get(null);
        assertNotSame(PostProcessCompiler.COMPILED_CLASSES.getClass(), otherKey.getClass());
        List recorded = Collections.singletonList("item");
        context.putUserData(otherKey, recorded);
        // getRecentlyCompiled looks up with this loader's key, so getting the very same list back
        // shows that equality and hash code match across the two loaders.
        assertSame(recorded, new AspectJWeaver(null).getRecentlyCompiled(context));

        context.putUserData(otherKey, null);
        // A key of the same class but another name must not match, and the lookup then yields an
        // empty list rather than null.
        context.putUserData(new CrossClassLoaderKey("another key"), recorded);
        assertEquals(Collections.emptyList(), new AspectJWeaver(null).getRecentlyCompiled(context));
    }

    @Test
    public void packageNameIsTheFolderUnderTheOutputRoot() {
        // The package is the path between the output root and the class file with slashes as dots,
        // so /out/a/b/C.class gives a.b, while a class right under the root gives null.
        assertEquals("a.b", PluginUtils.resolvePackageName("/out", "/out/a/b/C.class"));
        assertNull(PluginUtils.resolvePackageName("/out", "/out/C.class"));
    }

    @Test
    public void progressIsCurrentOverTotal() {
        Progress.Indicator indicator = Stub.create(Progress.Indicator.class);
        // The arguments are total then current, so 4 of 10 gives 0.4, and a current of 0 gives
        // exactly 0.0.
        PluginUtils.setProgress(indicator, 10, 4);
        assertEquals(0.4, indicator.getFraction(), 1e-9);
        PluginUtils.setProgress(indicator, 10, 0);
        assertEquals(0.0, indicator.getFraction(), 0);
    }

    /** Only what the real compiler compiled successfully is recorded, the latest compile replacing the one before. */
    @Test
    public void wrappingCompilerRecordsOnlySuccessfullyCompiledItems() {
        TranslatingCompiler.OutputItem compiled = output(app, "a/A.class");
        // OneResult reports just this item as successfully compiled, so the recorded list must
        // hold exactly it.
        WrappingCompiler wrapper = new WrappingCompiler(Stub.create(OneResult.class, compiled));
        wrapper.compile(context, new VirtualFile[0]);
        assertEquals(Collections.singletonList(compiled), new Probe().getRecentlyCompiled(context));
    }

    /** Each compiled class is tagged with the module whose output folder holds it, or none. */
    @Test
    public void itemsAreTaggedAndSortedPerModule() {
        // Of the five outputs, two lie under lib/out and one under app/out, while one lies under
        // the temporary root and one under app/out2, so neither of the last two is in any module's
        // output folder.
        context.putUserData(PostProcessCompiler.COMPILED_CLASSES, Arrays.asList(
                output(lib, "B.class"), output(app, "a/A.class"), output(lib, "C.class"), new Output(tmp.getRoot(), "D.class"),
                new Output(new File(tmp.getRoot(), "rules/app/out2"), "E.class")));
        List items = new Probe().getModuleTaggedProcessingItems(context);
        // The expected key order, lib, then app, then null, follows the order in which each module
        // first appears among the items.
        Map perModule = PostProcessCompiler.sortItemsPerModule(
                (FileProcessingCompiler.ProcessingItem[]) items.toArray(new FileProcessingCompiler.ProcessingItem[0]));
        assertEquals(Arrays.asList(lib, app, null), Arrays.asList(perModule.keySet().toArray()));
        assertEquals(2, ((List) perModule.get(lib)).size());
        assertEquals(2, ((List) perModule.get(null)).size());
        ModuleTaggedProcessingItem a = (ModuleTaggedProcessingItem) ((List) perModule.get(app)).get(0);
        // The prefix is the folder under the module output, so a/A.class gives a, and lib's
        // B.class at the root has none.
        assertEquals("a", a.getPackagePrefix());
        assertNull(((ModuleTaggedProcessingItem) ((List) perModule.get(lib)).get(0)).getPackagePrefix());
    }

    @Test
    public void moduleClasspathLeavesOutJdkEntriesWhenAsked() throws Exception {
        File out = new File(tmp.getRoot(), "rules/app/out");
        out.mkdirs();
        File junit = new File(tmp.getRoot(), "rules/app/lib/" + jarOf(org.junit.Test.class).getName());
        File jdk = new File(System.getProperty("java.home"), "lib/jrt-fs.jar");
        // With false the JDK entries are dropped, leaving the output folder and then the library
        // jar, and with true the JDK's jrt-fs.jar follows them.
        assertEquals(Arrays.asList(out, junit), PluginUtils.getModuleClasspath(app, false));
        assertEquals(Arrays.asList(out, junit, jdk), PluginUtils.getModuleClasspath(app, true));
    }

    /** A module without a JDK has nothing to leave out of its class path, and is no Java 5 module. */
    @Test
    public void moduleWithoutJdkHasItsClasspathAndIsNoJava5Module() throws Exception {
        File out = tmp.newFolder("out");
        Module module = Stub.create(NoJdkModule.class, out);
        // With a null JDK only the output folder remains, and isJava5 is expected to answer false.
        assertEquals(Arrays.asList(out), PluginUtils.getModuleClasspath(module, false));
        assertFalse(PluginUtils.isJava5(module));
    }

    /**
     * The item lies under rules/<module name>/out, the path the tests treat as that module's
     * output folder.
     */
    private TranslatingCompiler.OutputItem output(Module module, String classFile) {
        return new Output(new File(tmp.getRoot(), "rules/" + module.getName() + "/out"), classFile);
    }

    /**
     * Output item made of a fixed root and a path relative to it: the output path joins them with
     * a slash, and no source file is given.
     */
    private static class Output implements TranslatingCompiler.OutputItem {
        private final File root;
        private final String path;

        Output(File root, String path) {
            this.root = root;
            this.path = path;
        }

        public String getOutputPath() {
            return root.getPath() + "/" + path;
        }

        public String getOutputRootDirectory() {
            return root.getPath();
        }

        public VirtualFile getSourceFile() {
            return null;
        }
    }

    /**
     * Only compile is given here; it ignores its input and reports the single item as successfully
     * compiled, with the input files as the files to recompile.
     */
    abstract static class OneResult implements TranslatingCompiler {
        private final OutputItem compiled;

        OneResult(OutputItem compiled) {
            this.compiled = compiled;
        }

        public ExitStatus compile(CompileContext context, VirtualFile[] files) {
            return new ExitStatus() {
                public OutputItem[] getSuccessfullyCompiled() {
                    return new OutputItem[] {compiled};
                }

                public VirtualFile[] getFilesToRecompile() {
                    return files;
                }
            };
        }
    }

    /**
     * getComponent casts the root manager to whatever type is asked for, so any type that
     * ModuleRootManager does not extend or implement ends in a ClassCastException.
     */
    abstract static class NoJdkModule implements Module {
        private final ModuleRootManager roots;

        NoJdkModule(File out) {
            roots = Stub.create(NoJdkRoots.class, out);
        }

        public <T> T getComponent(Class<T> type) {
            return type.cast(roots);
        }
    }

    abstract static class NoJdkRoots extends ModuleRootManager {
        private final File out;

        NoJdkRoots(File out) {
            this.out = out;
        }

        public String[] getUrls(OrderRootType type) {
            return new String[] {"file://" + out.getPath()};
        }

        public ProjectJdk getJdk() {
            return null;
        }
    }

    /**
     * Plain subclass of AspectJWeaver with a null constructor argument, used to call its readers
     * of the compile context.
     */
    private static class Probe extends AspectJWeaver {
        Probe() {
            super(null);
        }
    }
}
