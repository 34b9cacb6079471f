/*
 * Test helpers that write, read and copy files under a project folder and build workspace XML out
 * of component and setting elements. They also list the descriptions of a project's registered
 * compilers and run a separate JVM on compiled classes. HELLO and TRACE are demo sources that
 * these helpers write into a project.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.intellij.openapi.compiler.Compiler;
import com.intellij.openapi.compiler.CompilerManager;

/** Project directories for the stand-in IDE, and runs of what it compiled. */
public final class TestProjects {
    /**
     * Its main calls greet(2), so running Hello prints "hello x2".
     */
    public static final String HELLO = "package demo;\n"
            + "public class Hello {\n"
            + "    public void greet(int times) { System.out.println(\"hello x\" + times); }\n"
            + "    public static void main(String[] args) { new Hello().greet(2); }\n"
            + "}\n";

    /**
     * An annotation-style aspect whose before advice matches each execution of demo.Hello.greet
     * and binds its int argument, so a woven run of Hello's main prints "advice: before greet 2"
     * ahead of "hello x2".
     */
    public static final String TRACE = "package demo;\n"
            + "import org.aspectj.lang.annotation.*;\n"
            + "@Aspect public class Trace {\n"
            + "    @Before(\"execution(* demo.Hello.greet(..)) && args(times)\")\n"
            + "    public void before(int times) { System.out.println(\"advice: before greet \" + times); }\n"
            + "}\n";

    public static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates missing folders so a nested path such as "src/demo/Hello.java" can be written
        // into a fresh root; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The jar of the test class path that holds this class. */
    public static File jarOf(Class<?> type) throws Exception {
        // Going through toURI turns URL escapes such as %20 back into file-name characters.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    public static File copy(File file, File dir) throws IOException {
        File copy = new File(dir, file.getName());
        dir.mkdirs();
        // With no copy options, Files.copy throws if the target already exists in dir.
        Files.copy(file.toPath(), copy.toPath());
        return copy;
    }

    /**
     * The components are joined with no separator; workspace(component("X", setting("a", true)))
     * gives one project element holding a component named with the prefix and X, which holds
     * setting a="true".
     */
    public static String workspace(String... components) {
        return "<project>" + String.join("", components) + "</project>";
    }

    public static String component(String name, String content) {
        return "<component name=\"se.garnevex.intellij.aop." + name + "\">" + content + "</component>";
    }

    /**
     * The name and value are inserted unescaped, so they must not contain quotes, "<" or "&"; the
     * element has the shape JDOMExternalizer.readString looks up.
     */
    public static String setting(String name, Object value) {
        return "<setting name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    public static List<String> compilers(StandInProject project) {
        return Arrays.stream(project.getComponent(CompilerManager.class).getCompilers(Compiler.class))
                     .map(Compiler::getDescription).collect(Collectors.toList());
    }

    /** Runs java with these arguments and returns what it printed, stdout then stderr. */
    public static String java(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Runs the java launcher of the same JDK the tests run on.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(args));
        // Stderr is merged into the same stream, so both streams appear in the order the child
        // writes them.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that prints a lot cannot block
        // on a full pipe; the exit code is not checked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    public static String classpath(File... entries) {
        // Entries are joined with the platform separator, ":" or ";".
        return Arrays.stream(entries).map(File::getPath).collect(Collectors.joining(File.pathSeparator));
    }
}
