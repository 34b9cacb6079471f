/*
 * Scans the class path of every module in a project for compiled AspectJ aspects and reports where
 * each one lives. The search creates one new BcelWorld and collects each module's class path
 * entries into a set, so an entry shared by several modules is read once. It then walks those
 * entries and updates the progress indicator as it goes. A directory yields the class files whose
 * names end in ".class", each with a file URL. Any other existing file is read as a zip archive,
 * and its aspects get a "jar" URL that readAspect(String) can split apart again. All parsing goes
 * through resolveType and getResolvedType, which register each class with the shared world.
 */
package se.garnevex.intellij.aop.aspectj;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.HashSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.aspectj.apache.bcel.classfile.ClassParser;
import org.aspectj.apache.bcel.classfile.JavaClass;
import org.aspectj.util.FileUtil;
import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.aspectj.weaver.bcel.BcelWorld;

import se.garnevex.intellij.PluginUtils;

/**
 * Finds AspectJ aspects in a project.
 * 
 */
public abstract class AspectFinder {

  private static final Logger LOG = Logger.getInstance(AspectFinder.class
      .getName());

  /**
   * Re-keys the search result by aspect class name, and the TreeMap keeps those names sorted. If
   * two types have the same name, only one of their URLs is kept.
   */
  static SortedMap findAspectLocations(Project project) {
    SortedMap aspectLocations = new TreeMap();
    Map foundAspects = findAspects(project);
    for (Iterator i = foundAspects.keySet().iterator(); i.hasNext();) {
      ReferenceType aspect = (ReferenceType) i.next();
      aspectLocations.put(aspect.getName(), foundAspects.get(aspect));
    }
    return aspectLocations;
  }

  /**
   * An IOException from the search is logged and gives an empty map, so the caller sees no aspects
   * instead of an exception.
   */
  private static Map findAspects(Project project) {

    Module[] modules = ModuleManager.getInstance(project).getModules();
    try {
      return findAspects(modules, new BcelWorld());
    } catch (IOException ioex) {
      LOG.error(ioex);
      return new HashMap();
    }

  }

  private static Map findAspects(Module[] modules, BcelWorld world)
      throws IOException {
    Map allAspects = new HashMap();
    ProgressIndicator progressIndicator = ProgressManager.getInstance()
      .getProgressIndicator();

    // A set holds the class path entries, so a jar or directory used by several modules is scanned
    // only once.
    Set filesToProcess = new HashSet();
    for (int i = 0; i < modules.length; i++) {
    	Module module = modules[i];
      List classpath = PluginUtils.getModuleClasspath(module, false);
      for (Iterator cpIter = classpath.iterator(); cpIter.hasNext();) {
        File file = (File) cpIter.next();
        filesToProcess.add(file);
      }
    }

    // The counter rises before each file, so with 4 files the progress goes 1 of 4, then 2, 3 and
    // 4 of 4.
    int noOfFiles = filesToProcess.size();
    int i = 0;
    progressIndicator.setIndeterminate(false);
    progressIndicator.setText("Searching for aspects");
    for (Iterator iter = filesToProcess.iterator(); iter.hasNext();) {
      // On cancel, the aspects found so far are returned as they are. The caller checks the
      // indicator to tell a partial result from a full one.
      if (progressIndicator.isCanceled()) {
        return allAspects;
      }
      PluginUtils.setProgress(progressIndicator, noOfFiles, ++i);
      File file = (File) iter.next();
      progressIndicator.setText2("Looking for aspects in '" + file.getName() + "'");
      LOG.debug("Looking for aspects in " + file);
      allAspects.putAll(findAspects(file, world));
    }
    // Indeterminate mode is restored only when the loop finishes. The cancel return above leaves
    // the indicator determinate.
    progressIndicator.setIndeterminate(true);
    return allAspects;
  }

  /**
   * A path that does not exist gives an empty map. A directory is searched for class files by name
   * suffix, and any other file is opened as a zip archive.
   */
  private static Map findAspects(File file, BcelWorld world) throws IOException {
    Map foundAspects = new HashMap();
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] classFiles = FileUtil.listFiles(file, new FileFilter() {
          public boolean accept(File pathname) {
            return pathname.getName().endsWith(".class");
          }
        });
        for (int i = 0; i < classFiles.length; i++) {
          File classFile = classFiles[i];
          try {
            ReferenceType type = readAspect(classFile, world);
            if (type.isAspect()) {
              foundAspects.put(type, PluginUtils.toUrlString(classFile));
            }
          } catch (IOException ioex) {
            // A class file that cannot be read is passed over, as a jar that
            // cannot be read is.
            LOG.error(ioex);
          }
        }
      } else {
        ZipInputStream zis = null;
        try {
          zis = new ZipInputStream(new FileInputStream(file));
          ZipEntry zipEntry;
          while ((zipEntry = zis.getNextEntry()) != null) {
            if (!zipEntry.isDirectory()) {
              if (zipEntry.getName().endsWith(".class")) {
                // readAsByteArray reads only the current entry, up to its end. closeEntry then
                // lets getNextEntry move on to the next one.
                ReferenceType type = resolveType(
                    FileUtil.readAsByteArray(zis), zipEntry.getName(),
                    world);
                zis.closeEntry();
                if (type.isAspect()) {
                  String fileUrl = PluginUtils.toUrlString(file);
                  String jarUrl = VirtualFileManager.constructUrl(
                      "jar", fileUrl)
                      + "!/"
                      + zipEntry.getName();
                  foundAspects.put(type, jarUrl);
                }
              }
            }
          }
        } catch (IOException ioex) {
          // An archive that cannot be read is logged, and any aspects already taken from it are
          // kept. The finally block still closes the stream.
          LOG.error(ioex);
        } finally {
          if (zis != null) {
            zis.close();
          }
        }
      }
    }
    return foundAspects;
  }

  /**
   * Reads the type at the given URL, which is either a class file URL or a
   * "jar" URL pointing at an entry inside a jar file.
   * 
   * @param url the URL of the class file or jar entry
   * @param world the <code>BcelWorld</code> from which the type will be found
   * @return the resolved reference type, or <code>null</code> if not found.
   * @throws IOException
   */
  static ReferenceType readAspect(String url, BcelWorld world)
      throws IOException {

    LOG.debug("protocol of " + url + ": "
        + VirtualFileManager.extractProtocol(url));
    if ("jar".equals(VirtualFileManager.extractProtocol(url))) {
      String path = url.substring(("jar://").length());
      int delimIndex = path.indexOf("!/");
      String jarPath = path.substring(0, delimIndex);
      String entryName = path.substring(delimIndex + ("!/").length());
      ZipInputStream zis = null;
      try {
        zis = new ZipInputStream(new FileInputStream(PluginUtils
            .toFile(jarPath)));
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
          if (zipEntry.getName().equals(entryName)) {
            ReferenceType type = resolveType(FileUtil
                .readAsByteArray(zis), zipEntry.getName(), world);
            zis.closeEntry();
            return type;
          }
        }
      } catch (IOException ioex) {
        LOG.error(ioex);
      } finally {
        if (zis != null) {
          zis.close();
        }
      }
    } else {
      File classFile = PluginUtils.toFile(new URL(url));
      if (classFile.exists()) {
        return readAspect(classFile, world);
      }
    }
    // Null is returned when the jar has no such entry, when reading the jar failed (this is
    // logged), or when the class file does not exist.
    return null;
  }

  /**
   * Reads the whole file and closes it before parsing. The absolute path becomes the name passed
   * to the class parser.
   */
  private static ReferenceType readAspect(File classFile, BcelWorld world)
      throws IOException {
    FileInputStream fis = new FileInputStream(classFile);
    byte[] bytes;
    try {
      bytes = FileUtil.readAsByteArray(fis);
    } finally {
      fis.close();
    }
    String name = classFile.getAbsolutePath();
    return resolveType(bytes, name, world);
  }

  private static ReferenceType resolveType(byte[] bytes, String name,
      BcelWorld world) throws IOException {
    ClassParser parser = new ClassParser(new ByteArrayInputStream(bytes), name);
    JavaClass jc = parser.parse();
    return getResolvedType(jc, world);
  }

  /**
   * In Java 5 mode a generic class gets a raw ReferenceType and a generic ReferenceType, both
   * backed by one delegate built from jc. Any other class gets a single ReferenceType. For
   * example, class "p.A" gives the signature "Lp/A;". isAspect on the result depends on the
   * delegate built here.
   */
  static ReferenceType getResolvedType(JavaClass jc, BcelWorld world) {
    String signature = UnresolvedType.forName(jc.getClassName())
        .getSignature();
    ReferenceType resolvedType;
    if (jc.isGeneric() && world.isInJava5Mode()) {
      resolvedType = ReferenceType.fromTypeX(UnresolvedType
          .forRawTypeName(jc.getClassName()), world);
      BcelObjectType delegate = world.buildBcelDelegate(
          resolvedType, jc, true);
      ReferenceType genericRefType = new ReferenceType(UnresolvedType
          .forGenericTypeSignature(signature, delegate
              .getDeclaredGenericSignature()), world);
      resolvedType.setDelegate(delegate);
      genericRefType.setDelegate(delegate);
      resolvedType.setGenericType(genericRefType);
    } else {
      resolvedType = new ReferenceType(signature, world);
      world.buildBcelDelegate(resolvedType, jc, true);
    }
    return resolvedType;
  }

}
