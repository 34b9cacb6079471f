package se.garnevex.intellij.aop.aspectwerkz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.codehaus.aspectwerkz.compiler.AspectWerkzC;
import org.codehaus.aspectwerkz.compiler.CompileException;
import org.codehaus.aspectwerkz.transform.AspectWerkzPreProcessor;

/**
 * Main class of the JVM that AspectWerkzWeaver forks. Weaves in place each class file of the list
 * file given as the only argument, one path=packagePrefix line per class ("null" for the default
 * package), with the definition file named by the system property aspectwerkz.definition.file.
 * What was done goes to stdout and each failure to stderr.
 */
public class SingleClassWeaver {

    public static void main(String[] args) throws Exception {
        AspectWerkzC compiler = new AspectWerkzC();
        // The list of classes is read from a file so that each class can be reported on its own
        // line.
        compiler.setHaltOnError(true);
        compiler.setVerbose(false);
        compiler.setVerify(false);
        // The class path of this JVM holds the module class path.
        compiler.setCompilationPath(new File[0], ClassLoader.getSystemClassLoader());
        compiler.setPreprocessor(AspectWerkzPreProcessor.class.getName());

        // Only args[0] is read. The finally block closes the reader even when a line throws.
        BufferedReader reader = new BufferedReader(new FileReader(args[0]));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The line is split at the first '='. For example, "/out/a/B.class=a" gives the
                // file /out/a/B.class and the prefix "a". A line with no '=' gives -1, which makes
                // substring throw and ends the run.
                int separator = line.indexOf('=');
                File classFile = new File(line.substring(0, separator));
                String packagePrefix = line.substring(separator + 1);
                try {
                    // The text "null" marks the default package and is passed on as a real null
                    // prefix.
                    compiler.compileClass(classFile, "null".equals(packagePrefix) ? null : packagePrefix);
                    System.out.println("Woven " + classFile);
                } catch (CompileException cex) {
                    System.err.println("Could not weave " + classFile + ": " + cex.getMessage());
                }
            }
        } finally {
            reader.close();
        }
    }
}
