package se.garnevex.intellij.aop.aspectj;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.jdom.Element;

import se.garnevex.intellij.PostProcessProjectComponent;

/**
 * A component that associates a project with an {@link AspectJWeaver}. Handles
 * reading and writing of project configuration.
 */
public class AspectJProjectComponent extends PostProcessProjectComponent
    implements Configurable {

  private static final Logger LOG = Logger.getInstance(AspectJProjectComponent.class
      .getName());

  private AspectJConfiguration configuration;

  /**
   * These same instances are returned by the getters and passed to the settings panel, which
   * copies them.
   */
  private SortedMap aspectLocations = new TreeMap();

  private Set enabledAspects = new HashSet();

  public AspectJProjectComponent(Project project) {
      this.project = project;
      postCompiler = new AspectJWeaver(this);
  }

  /**
   * Get the name of this project component.
   * 
   * @see com.intellij.openapi.components.BaseComponent#getComponentName()
   */
  public String getComponentName() {
    return AspectJProjectComponent.class.getName();
  }

  /*
   * see PostProcessProjectComponent#projectOpened()
   */
  public void projectOpened() {
  }

  /*
   * @see PostProcessProjectComponent#projectClosed()
   */
  public void projectClosed() {
    changeTo(false);
  }

  /*
   * @see PostProcessProjectComponent#initComponent()
   */
  public void initComponent() {
  }

  /*
   * @see PostProcessProjectComponent#disposeComponent()
   */
  public void disposeComponent() {
  }

  /*
   * @see PostProcessProjectComponent#changeTo(boolean)
   */
  public void changeTo(boolean activate) {
    super.changeTo(activate);
    // Shown only when activation leaves no known aspects. projectClosed passes false, so closing
    // never shows it.
    if (isActivated && aspectLocations.isEmpty()) {
      Messages
          .showInfoMessage(
              "If aspects are not compiled by this project,\n"
                  + "you must search for them in the project settings.",
              "Search for aspects");
    }
  }

  /**
   * Reads state information (known aspects, and enabled/disabled aspects) from
   * the project workspace.
   * 
   * @see com.intellij.openapi.components.JDOMExternalizable#readExternal(org.jdom.Element)
   */
  public void readExternal(Element element) throws InvalidDataException {
    // Read entries are added to the existing maps, so aspects known before the read are kept. An
    // entry without enabled="true" is not added to the enabled set.
    Map knownAspects = getAspectLocations();
    for (Iterator iter = element.getChildren("aspect").iterator(); iter
        .hasNext();) {
      Element aspectElem = (Element) iter.next();
      String className = aspectElem.getAttributeValue("className");
      knownAspects.put(className, aspectElem.getText());
      if ("true".equals(aspectElem.getAttributeValue("enabled"))) {
        enabledAspects.add(className);
      }
    }
    LOG.info("Aspects found in project workspace: " + knownAspects);
    LOG.info("Aspects enabled in project workspace: " + enabledAspects);
    super.readExternal(element);
  }

  /**
   * Writes state information (known aspects, and enabled/disabled aspects) to
   * the project workspace.
   * 
   * @see com.intellij.openapi.components.JDOMExternalizable#writeExternal(org.jdom.Element)
   */
  public void writeExternal(Element element) throws WriteExternalException {
    super.writeExternal(element);
    Map knownAspects = getAspectLocations();
    LOG.info("Writing known aspects to project workspace: " + knownAspects);
    for (Iterator iter = knownAspects.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      Element aspectElem = new Element("aspect");
      String className = (String) entry.getKey();
      aspectElem.setAttribute("className", className);
      aspectElem.setText((String) entry.getValue());
      // The attribute is written only for enabled aspects. readExternal treats its absence as
      // disabled, so the state survives a round trip.
      if (enabledAspects.contains(className)) {
        aspectElem.setAttribute("enabled", "true");
      }
      element.addContent(aspectElem);
    }
  }

  /**
   * Returns a map containing fully-qualified names of aspect classes and
   * corresponding weaving URLs.
   * 
   * @return the found aspect names (a <code>SortedMap</code> with class name as
   *         keys and URLs as values).
   */
  public SortedMap getAspectLocations() {
    return aspectLocations;
  }

  /**
   * Returns a set of fully-qualified names of aspect classes that are enabled.
   * 
   * @return the enabled aspect names (a <code>Set</code> of class name
   *         strings).
   */
  public Set getEnabledAspects() {
    return enabledAspects;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#getDisplayName()
   */
  public String getDisplayName() {
    return "AspectJ weaver";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#getIcon()
   */
  public Icon getIcon() {
    // Loads logo.gif from beside this class on the classpath, creating a new icon on every call.
    return new ImageIcon(getClass().getResource("logo.gif"));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#getHelpTopic()
   */
  public String getHelpTopic() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#createComponent()
   */
  public JComponent createComponent() {
    // Every open of the settings builds a fresh panel from the current state. reset() leaves an
    // existing panel untouched.
    configuration = new AspectJConfiguration(project, isActivated,
        getAspectLocations(), enabledAspects);
    return configuration;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#isModified()
   */
  public boolean isModified() {
    // Only valid between createComponent and disposeUIResources, because configuration is null
    // outside that span.
    return isActivated != configuration.isEnabled()
        || !aspectLocations.equals(configuration.getAspectLocations())
        || !enabledAspects.equals(configuration.getEnabledAspects());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#apply()
   */
  public void apply() {
    LOG.info("New configuration applied");
    // Calls super directly, so the hint in this class's changeTo is not shown on apply.
    super.changeTo(configuration.isEnabled());
    // Clearing and refilling keeps the instances the getters handed out, so holders of those
    // references see the new values.
    aspectLocations.clear();
    aspectLocations.putAll(configuration.getAspectLocations());
    enabledAspects.clear();
    enabledAspects.addAll(configuration.getEnabledAspects());
    LOG.debug("  aspectLocations: " + aspectLocations);
    LOG.debug("  enabledAspects: " + enabledAspects);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#reset()
   */
  public void reset() {
    LOG.debug("Config reset");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.intellij.openapi.options.Configurable#disposeUIResources()
   */
  public void disposeUIResources() {
    configuration = null;
  }

}
