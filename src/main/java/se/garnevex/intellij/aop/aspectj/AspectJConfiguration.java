/*
 * Swing panel for editing weaving settings: a checkbox for weaving on or off, a list of known
 * aspects drawn as checkboxes, and a button that searches the project. The constructor copies the
 * given map and set into its own collections, so edits stay local until the owner reads them
 * through the getters. The list rows are the sorted keys of aspectLocations. Clicking a row
 * toggles that name in enabledAspects, and the renderer draws its tick from that set.
 */
package se.garnevex.intellij.aop.aspectj;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.containers.HashSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.garnevex.intellij.PluginUtils;

/**
 * GUI for configuring AspectJ weaving.
 * 
 */
public class AspectJConfiguration extends JComponent {

	private static final Logger LOG = Logger.getInstance(AspectJConfiguration.class.getName());

	private boolean enabled;
  /**
   * Maps aspect class name to URL; its sorted key order is the order of the list rows.
   */
  private final SortedMap aspectLocations = new TreeMap();
	/**
	 * Names of the aspects ticked for weaving.
	 */
	private final Set enabledAspects = new HashSet();

	public boolean isEnabled() {
		return enabled;
	}

	public SortedMap getAspectLocations() {
		return aspectLocations;
	}

	public Set getEnabledAspects() {
		return enabledAspects;
	}

	public AspectJConfiguration(final Project project, boolean enabled,
      Map aspLocs, Set enbAsps) {

		this.enabled = enabled;
		aspectLocations.putAll(aspLocs);
		enabledAspects.addAll(enbAsps);

		setLayout(new BorderLayout());
		JCheckBox enabledBox = new JCheckBox("Enable weaving");
		enabledBox.setSelected(enabled);
		enabledBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The flag follows every change of the checkbox, so isEnabled always reflects what
				// is shown.
				AspectJConfiguration.this.enabled = ((JCheckBox) e
						.getSource()).isSelected();
			}
		});
		add(enabledBox, BorderLayout.NORTH);

		JPanel middlePane = new JPanel();
		middlePane.setLayout(new BorderLayout());
		middlePane.setBorder(BorderFactory
				.createTitledBorder("Aspects to weave"));
		final JList list = new JList(getAspectArray());
		list.setCellRenderer(new CheckboxListCellRenderer());
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				// no row under the pointer, e.g. the list is empty
				if (index < 0) {
					return;
				}
				// The row index turns into a name through the same sorted key array that fills the
				// list. This holds only while setListData is called after each change to
				// aspectLocations.
				String className = getClassName(index);
				if (enabledAspects.contains(className)) {
					enabledAspects.remove(className);
				} else {
					enabledAspects.add(className);
				}
        // Only the clicked row is repainted, so the renderer redraws its tick from the updated
        // set.
        Rectangle rect = list.getCellBounds(index, index);
        list.repaint(rect);

			}
		});
		middlePane.add(new JScrollPane(list), BorderLayout.CENTER);
		add(middlePane, BorderLayout.CENTER);

		JButton searchButton = new JButton("Search for aspects...");
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				Messages
						.showInfoMessage(
								"Note! Aspects must be compiled before they are found.",
								"Apsects must be compiled");
				// The search runs under a progress dialog, and the true argument lets the user
				// cancel it.
				PluginUtils.runProcessWithProgressSynchronously(
            new Runnable() {
              public void run() {
                SortedMap foundAspects = AspectFinder
                    .findAspectLocations(project);
                // A cancelled search found only part of the aspects, so the
                // known ones are kept as they are.
                if (ProgressManager.getInstance().getProgressIndicator().isCanceled()) {
                  return;
                }
                // The new names are those found minus those already known. Example: known {A,B},
                // found {B,C}: locations become {B,C}, C is ticked, and B keeps its earlier state.
                Set newAspects = new HashSet(foundAspects.keySet());
                newAspects.removeAll(aspectLocations.keySet());
                aspectLocations.clear();
                aspectLocations.putAll(foundAspects);
                enabledAspects.addAll(newAspects);
                // The list data is reset after the map changes, which keeps row indices in line
                // with getClassName.
                list.setListData(getAspectArray());
                list.repaint();
              }
            }, "Searching for aspects", true, project);
				LOG.debug("Aspects after search: " + aspectLocations);
			}
		});
		add(searchButton, BorderLayout.SOUTH);

	}

	private String[] getAspectArray() {
		return (String[]) aspectLocations.keySet().toArray(new String[0]);
	}

	/**
	 * The array is rebuilt on each call, so it always matches the current keys.
	 */
	private String getClassName(int row) {
		return getAspectArray()[row];
	}

	private class CheckboxListCellRenderer extends JCheckBox implements
			ListCellRenderer {
		public Component getListCellRendererComponent(final JList list,
        final Object value, int index, boolean isSelected,
        boolean cellHasFocus) {

      // One checkbox is reused for every row. Its tick comes from enabledAspects, and isSelected
      // is ignored, so the row selection highlight is not drawn.
      String className = value.toString();
      setBackground(UIManager.getColor("List.textBackground"));
      setText(className);
      setSelected(enabledAspects.contains(className));
      return this;
    }
  }

}
