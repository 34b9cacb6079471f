/*
 * Weaves compiled class files with AspectJ's BCEL weaver as a post-compile step.
 * getProcessingItems passes on whatever items the base class has queued, and process builds a new
 * BcelWorld and BcelWeaver for each call and adds aspectjrt.jar from the project classpath. It
 * routes weaver errors and warnings into the compile context and, inside a read action, registers
 * the enabled aspects. It then weaves in two passes: first the ordinary class files, then the
 * class files at the URLs of disabled aspects. WeaveRequestor writes each woven result back to
 * disk and adds any newly found aspects to the project component's location map and enabled set,
 * while ClassFileProvider hands each weave call its file list and requestor.
 */
package se.garnevex.intellij.aop.aspectj;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompilerMessageCategory;
import com.intellij.openapi.compiler.FileProcessingCompiler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.util.ActionRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.bridge.AbortException;
import org.aspectj.bridge.IMessage;
import org.aspectj.bridge.IMessageHandler;
import org.aspectj.bridge.ISourceLocation;
import org.aspectj.util.FileUtil;
import org.aspectj.weaver.IClassFileProvider;
import org.aspectj.weaver.IWeaveRequestor;
import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.bcel.BcelWeaver;
import org.aspectj.weaver.bcel.BcelWorld;
import org.aspectj.weaver.bcel.UnwovenClassFile;

import se.garnevex.intellij.PluginUtils;
import se.garnevex.intellij.PostProcessCompiler;

public class AspectJWeaver extends PostProcessCompiler {
  private static final Logger LOG = Logger.getInstance(AspectJWeaver.class.getName());

  /**
   * Supplies the project (for Java 5 mode and the classpath), the map of aspect class name to URL,
   * and the set of enabled aspect names.
   */
  private final AspectJProjectComponent projectComponent;

  public AspectJWeaver(final AspectJProjectComponent projectComponent) {
    this.projectComponent = projectComponent;
  }

  /**
   * Does no scanning of its own; it only converts the items queued for this compile context into
   * an array.
   */
  public final FileProcessingCompiler.ProcessingItem[] getProcessingItems(final CompileContext compileContext) {
    final List items = getQueuedProcessingItems(compileContext);

    LOG.debug("AspectJWeaver.getProcessingItems found " + items.size() + " items");

    return (FileProcessingCompiler.ProcessingItem[])items.toArray(new FileProcessingCompiler.ProcessingItem[0]);
  }

  /**
   * A fresh world and weaver are created on every call, so no resolved types or registered aspects
   * carry over between builds.
   */
  public FileProcessingCompiler.ProcessingItem[] process(final CompileContext compileContext, final FileProcessingCompiler.ProcessingItem[] processingItems) {
    final ProgressIndicator progressIndicator = compileContext.getProgressIndicator();
    final List processedItems = new ArrayList();

    compileContext.addMessage(CompilerMessageCategory.INFORMATION, "AspectJ: Weaving " + processingItems.length + " items(s)", null, -1, -1);

    LOG.info("AspectJ: Weaving " + processingItems.length + " item(s)...");

    final BcelWorld world = new BcelWorld();

    // Java 5 behaviour follows the project setting as PluginUtils.isJava5 reports it.
    world.setBehaveInJava5Way(PluginUtils.isJava5(projectComponent.getProject()));

    final BcelWeaver weaver = new BcelWeaver(world);

    // Only classpath entries named exactly aspectjrt.jar are added, and this happens before any
    // class file is given to the weaver.
    addAspectJRuntimeJar(weaver);

    // Only errors and warnings reach the compile context, and all other kinds are dropped
    // silently. Because isIgnoring always returns false, every kind is delivered here, and each
    // one returns true.
    world.setMessageHandler(new IMessageHandler() {
      public boolean handleMessage(final IMessage iMessage) throws AbortException {
        if (iMessage.isError() || iMessage.isWarning()) {
          final CompilerMessageCategory category = iMessage.isError() ? CompilerMessageCategory.ERROR : CompilerMessageCategory.WARNING;

          LOG.debug("iMessage.getMessage(): " + iMessage.getMessage());
          LOG.debug("iMessage.getDetails(): " + iMessage.getDetails());

          final ISourceLocation sourceLocation = iMessage.getSourceLocation();

          // With a source location, the message links to the file URL, line and column; otherwise
          // -1, -1 marks it as having no position.
          if (sourceLocation != null) {
            LOG.debug("sourceLocation.getSourceFile(): " + sourceLocation.getSourceFile());

            compileContext.addMessage(
              category, iMessage.getMessage(), PluginUtils.toUrlString(sourceLocation.getSourceFile()), sourceLocation.getLine(), sourceLocation.getColumn()
            );
          } else {
            compileContext.addMessage(category, iMessage.getMessage(), null, -1, -1);
          }
        }

        return true;
      }

      public boolean isIgnoring(final IMessage.Kind kind) {
        return false;
      }

      public void dontIgnore(final IMessage.Kind kind) {
      }
    });

    try {
      // Aspect lookup and file reading run under IntelliJ's read lock, and any exception thrown
      // inside ends up in the catch below.
      ActionRunner.runInsideReadAction(
        new ActionRunner.InterruptibleRunnable() {
          public void run() throws Exception {
            LOG.debug("Searching for aspects in project");

            final Map aspectLocations = projectComponent.getAspectLocations();
            final Set enabledAspects = projectComponent.getEnabledAspects();

            final Set disabledAspectLocations = new HashSet();

            // An enabled aspect is read from its URL and registered in the world's crosscutting
            // set. An enabled entry that cannot be read, or is not an aspect, is removed from
            // aspectLocations. A disabled aspect only has its URL recorded, so that its class file
            // can be held out of the first pass.
            for (Iterator iter = aspectLocations.entrySet().iterator(); iter.hasNext();) {
              final Map.Entry entry = (Map.Entry) iter.next();
              final String className = (String) entry.getKey();
              final String url = (String) entry.getValue();

              if (enabledAspects.contains(className)) {
                final ReferenceType aspect = AspectFinder.readAspect(url, world);

                if ((aspect != null) && aspect.isAspect()) {
                  world.getCrosscuttingMembersSet().addOrReplaceAspect(aspect);
                } else {
                  // Removing through the iterator rather than the map keeps the ongoing iteration
                  // valid.
                  iter.remove();
                }
              } else {
                disabledAspectLocations.add(url);
              }
            }

            // Load files.
            final List filesToWeave = new ArrayList();
            final List disabledAspectsToWeave = new ArrayList();

            // Each item's bytes are read from disk, and its absolute path becomes the file name
            // that the woven bytes are later written to.
            for (int i = 0; i < processingItems.length; i++) {
              final File fileToWeave = VfsUtil.virtualToIoFile(processingItems[i].getFile());
              final byte[] bytes = FileUtil.readAsByteArray(fileToWeave);
              final UnwovenClassFile unwovenClassFile = new UnwovenClassFile(fileToWeave.getAbsolutePath(), bytes);

              // Paths are compared as URL strings, so the same toUrlString conversion must be used
              // here and when aspectLocations is filled.
              if (!disabledAspectLocations.contains(PluginUtils.toUrlString(fileToWeave))) {
                filesToWeave.add(unwovenClassFile);

                LOG.debug("Queue for weave: " + fileToWeave);
              } else {
                disabledAspectsToWeave.add(unwovenClassFile);

                LOG.info("Aspect '" + fileToWeave + "' disabled, queued for separate weave");
              }
            }

            // The returned map is keyed by class name, so the progress total counts distinct
            // names: three files where two share the name a.B give totalFiles 2.
            Map unwovenFiles = addForWeaving(weaver, filesToWeave, compileContext);
            int totalFiles = unwovenFiles.size();

            LOG.debug("Weaving");

            progressIndicator.setText2("AspectJ: Weaving");
            progressIndicator.setIndeterminate(false);

            // The requestor gets the same aspectLocations and enabledAspects objects, so aspects
            // found while weaving are added to them directly.
            WeaveRequestor weaveRequestor = new WeaveRequestor(
              unwovenFiles, aspectLocations, enabledAspects, compileContext, world, progressIndicator, totalFiles
            );

            // prepareForWeave is called before every weave, including the second pass below.
            weaver.prepareForWeave();
            weaver.weave(new ClassFileProvider(weaveRequestor, filesToWeave));

            // The second pass reuses the same world and weaver, with a new requestor and provider
            // over only the disabled-aspect files and a progress total equal to that list's size.
            if (!disabledAspectsToWeave.isEmpty()) {
              totalFiles = disabledAspectsToWeave.size();

              LOG.debug("Weaving disabled aspects: " + disabledAspectsToWeave);

              progressIndicator.setText2("AspectJ: Weaving disabled aspects");
              progressIndicator.setIndeterminate(false);

              unwovenFiles = addForWeaving(weaver, disabledAspectsToWeave, compileContext);

              weaveRequestor = new WeaveRequestor(
                unwovenFiles, aspectLocations, enabledAspects, compileContext, world, progressIndicator, totalFiles
              );

              weaver.prepareForWeave();
              weaver.weave(new ClassFileProvider(weaveRequestor, disabledAspectsToWeave));
            }

            // After both passes the progress bar returns to indeterminate mode.
            progressIndicator.setIndeterminate(true);
          }
        }
      );
    } catch (Exception e) {
      // Any failure inside the read action is logged and posted as a single error with no file
      // position, and the remaining work in this call is skipped.
      LOG.error(e);

      compileContext.addMessage(CompilerMessageCategory.ERROR, e.getMessage(), null, -1, -1);
    }

    return (FileProcessingCompiler.ProcessingItem[])processedItems.toArray(new FileProcessingCompiler.ProcessingItem[0]);
  }

  /**
   * The classpath is read via PluginUtils; every matching entry is added. An IOException is only
   * logged, and weaving then goes on without the runtime jar.
   */
  private void addAspectJRuntimeJar(final BcelWeaver weaver) {
    try {
      final List classpath = PluginUtils.getProjectClasspath(projectComponent.getProject(), false);

      for (Iterator iter = classpath.iterator(); iter.hasNext();) {
        final File cpEntry = (File) iter.next();

        if (cpEntry.getName().equals("aspectjrt.jar")) {
          weaver.addLibraryJarFile(cpEntry);

          LOG.debug(cpEntry + " added to weaver");
        }
      }
    } catch (IOException ioex) {
      LOG.error(ioex);
    }
  }

  /**
   * Every file is passed to the weaver, even one whose class name repeats. The map keeps the later
   * of two same-named files and posts a warning: for two files both named com.x.A, both are added
   * to the weaver but the map holds only the second.
   */
  private static Map addForWeaving(final BcelWeaver weaver, final List filesToWeave, final CompileContext compileContext) {
    Map unwovenFiles = new HashMap();

    for (Iterator iter = filesToWeave.iterator(); iter.hasNext();) {
      final UnwovenClassFile unwovenClassFile = (UnwovenClassFile) iter.next();

      weaver.addClassFile(unwovenClassFile);

      if (unwovenFiles.put(unwovenClassFile.getClassName(), unwovenClassFile) != null) {
        LOG.error("Class already inserted " + unwovenClassFile.getClassName());
        compileContext.addMessage(
          CompilerMessageCategory.WARNING, "Cannot weave multiple classes with same name: " + unwovenClassFile.getClassName(), null, -1, -1
        );
      }
    }
    return unwovenFiles;
  }

  public String getDescription() {
    return "AspectJ weaver";
  }

  private static class WeaveRequestor implements IWeaveRequestor {
    private final Map unwovenFiles;
    private final Map aspectLocations;
    private final Set enabledAspects;
    private final CompileContext compileContext;
    private final BcelWorld world;
    private final ProgressIndicator progressIndicator;
    private final int totalFiles;
    /**
     * The number of results received so far in this pass; PluginUtils.setProgress is given this
     * count against totalFiles.
     */
    private int count = 0;

    public WeaveRequestor(
      final Map unwovenFiles, final Map aspectLocations, final Set enabledAspects, final CompileContext compileContext,
      final BcelWorld world, final ProgressIndicator progressIndicator, int totalFiles
    ) {

      this.progressIndicator = progressIndicator;
      this.totalFiles = totalFiles;
      this.unwovenFiles = unwovenFiles;
      this.compileContext = compileContext;
      this.aspectLocations = aspectLocations;
      this.enabledAspects = enabledAspects;
      this.world = world;
    }

    /**
     * Each result is matched to its input by class name, and that input's file name is where the
     * woven bytes are written.
     */
    public void acceptResult(final UnwovenClassFile result) {
      PluginUtils.setProgress(progressIndicator, totalFiles, ++count);

      final String className = result.getClassName();

      LOG.debug("Done weaving " + className + "; writing to disk.");

      progressIndicator.setText(className);

      UnwovenClassFile unwovenFile = (UnwovenClassFile) unwovenFiles.get(className);

      if (unwovenFile == null) {
        // A class the weaver generated, such as the closure of around advice, is written beside the
        // class it was made for.
        final int dollar = className.lastIndexOf('$');
        // For a result named a.B$AjcClosure1, the host is a.B, and the target file name comes from
        // host.makeInnerFileName("AjcClosure1"), with no bytes attached.
        final UnwovenClassFile host = (UnwovenClassFile) unwovenFiles.get(className.substring(0, dollar));

        unwovenFile = new UnwovenClassFile(host.makeInnerFileName(className.substring(dollar + 1)), null);
      }

      // Compares object identity: a result that is the very object handed in is not written, while
      // a generated class always gets a new object and so is always written.
      if (result != unwovenFile) {
        File file = new File(unwovenFile.getFilename());

        try {
          LOG.debug(className + " was woven, saving to " + unwovenFile.getFilename());

          // The output overwrites the file in place, and the stream is closed in the finally block
          // even if the write fails. An IOException is reported together with that file name.
          final FileOutputStream fos = new FileOutputStream(unwovenFile.getFilename());

          try {
            fos.write(result.getBytes());
            fos.flush();
          } finally {
            fos.close();
          }
        } catch (IOException ioex) {
          LOG.error(ioex);

          compileContext.addMessage(CompilerMessageCategory.ERROR, ioex.getMessage(), unwovenFile.getFilename(), -1, -1);
        }

        // Only classes not already in aspectLocations are checked. A woven class that turns out to
        // be an aspect is recorded under its output file URL and enabled at once.
        if (!aspectLocations.containsKey(className)) {
          final ReferenceType type = AspectFinder.getResolvedType(result.getJavaClass(), world);

          if (type.isAspect()) {
            LOG.debug("Found new aspect: " + type.getName());

            aspectLocations.put(type.getName(), PluginUtils.toUrlString(file));
            enabledAspects.add(type.getName());
          }
        }
      }
    }

    /**
     * Each weaver phase callback only updates the secondary progress text.
     */
    public void processingReweavableState() {
      progressIndicator.setText2("AspectJ: Processing reweavable state");
    }

    public void addingTypeMungers() {
      progressIndicator.setText2("AspectJ: Adding type munger");
    }

    public void weavingAspects() {
      progressIndicator.setText2("AspectJ: Weaving aspects");
    }

    public void weavingClasses() {
      progressIndicator.setText2("AspectJ: Weaving classes");
    }

    public void weaveCompleted() {
      progressIndicator.setText2("AspectJ: Done");
    }
  }

  private static class ClassFileProvider implements IClassFileProvider {
    private final WeaveRequestor weaveRequestor;
    private final List filesToWeave;

    public ClassFileProvider(final WeaveRequestor weaveRequestor, final List filesToWeave) {
      this.weaveRequestor = weaveRequestor;
      this.filesToWeave = filesToWeave;
    }

    public boolean isApplyAtAspectJMungersOnly() {
      return false;
    }

    /**
     * Each call returns a new iterator over the same list given at construction.
     */
    public Iterator getClassFileIterator() {
      return filesToWeave.iterator();
    }

    public IWeaveRequestor getRequestor() {
      return weaveRequestor;
    }
  }
}
