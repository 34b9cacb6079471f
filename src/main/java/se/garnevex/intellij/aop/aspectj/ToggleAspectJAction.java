/*
 * Toggle action bound to AspectJProjectComponent through AbstractToggleAction's constructor.
 */
package se.garnevex.intellij.aop.aspectj;

import se.garnevex.intellij.AbstractToggleAction;

public class ToggleAspectJAction extends AbstractToggleAction {
  public ToggleAspectJAction() {
    super(AspectJProjectComponent.class);
  }
}
