/*
 * Exercises the host dialog's other tables and sub-dialogs: history graph events, product
 * referers, hidden visit filters, URL alias parameters, plugin settings and report settings. Each
 * test queues DialogDriver steps in the order the modal dialogs open. The first step acts inside
 * "Host configuration" through its package-visible tables and trees, and the test then checks the
 * Host model or its XML after Ok. A fresh Host and HostConfigurator are built for each test, the
 * configurator on the event thread. One test replaces the configurator after filling the Host, and
 * another asks the same configurator twice.
 */
package ch.galvovel.logpsychoanalyst.conf;

import static ch.galvovel.logpsychoanalyst.conf.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Container;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.calendar.DateSpan;
import org.jdom.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.HistoryGraphEvent;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IPRangeHiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.PluginProperties;
import ch.galvovel.logpsychoanalyst.ProductRefererGroup;
import ch.galvovel.logpsychoanalyst.ProductRefererKeywords;
import ch.galvovel.logpsychoanalyst.RefererOrRefererGroup;
import ch.galvovel.logpsychoanalyst.SecretURLHiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.URLAliasParam;
import ch.galvovel.logpsychoanalyst.URLAliasParamValue;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbLpaDetector;
import ch.galvovel.tools.DateChooser;
import ch.galvovel.tools.JDOMTools;

/**
 * The host dialog's jobs, each pressed through HostConfigurator and its sub-dialogs, then Ok.
 */
public class HostConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Host host;
	private HostConfigurator hc;

	@Before
	public void setUp() throws Exception {
		new PhpBbLpaDetector(); // registers the plugin shown in the plugin tree
		// The host folder lives under the rule's temporary folder, which JUnit deletes after each
		// test.
		host = new Host("shop.test", tmp.newFolder("shop.test"));
		hc = (HostConfigurator) onEdt(new Callable() {
			public Object call() { return new HostConfigurator(new JFrame(), host); }
		});
	}

	/** Runs the host dialog with the given steps; the first one acts in the host dialog. */
	private void ask(DialogDriver steps) throws Exception {
		// Blocks until the host dialog closes while the driver's own thread answers the dialogs;
		// drive fails if a step threw or was never reached.
		Object ok = steps.drive(new Callable() {
			public Object call() { return Boolean.valueOf(hc.ask()); }
		});
		// Every caller ends by pressing Ok, so the result is expected to be true.
		assertEquals(Boolean.TRUE, ok);
	}

	private static void set(Object dialog, String field, String text) throws Exception {
		((JTextField) field(dialog, field)).setText(text);
	}

	@Test(timeout = 60000)
	public void historyGraphEventEditedInPlace() throws Throwable {
		ask(new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					click(w, "Add event");
					// the date column dragged first: Date, Name, Color
					hc.jt_hge.moveColumn(1, 0);
					// moveColumn changes only the view order, and the renderer and editCellAt take
					// view indices. Column 0 is now the date, 1 the name and 2 the color. The new
					// event is expected to show today's date through CalendarRenderer's formatter.
					JLabel date = (JLabel) hc.jt_hge.prepareRenderer(hc.jt_hge.getCellRenderer(0, 0), 0, 0);
					assertEquals(CalendarRenderer.df.format(new Date()), date.getText());
					hc.jt_hge.editCellAt(0, 1);
					((JTextField) hc.jt_hge.getEditorComponent()).setText("Spring sale");
					// Stopping the edit commits the typed name to the model before the next cell
					// is edited.
					hc.jt_hge.getCellEditor().stopCellEditing();
					// The date and color cells edit with a button, and each doClick opens its
					// modal chooser. The click returns only after the matching driver step presses
					// Ok there.
					hc.jt_hge.editCellAt(0, 0);
					((JButton) hc.jt_hge.getEditorComponent()).doClick();
					hc.jt_hge.editCellAt(0, 2);
					((JButton) hc.jt_hge.getEditorComponent()).doClick();
					click(w, "Ok");
				}
			})
			.on("Select a date", new Step() {
				public void run(Container w) {
					// One fixed day is used as both ends of the span, so a single day is selected.
					long day = new GregorianCalendar(2020, Calendar.MARCH, 15).getTimeInMillis();
					((DateChooser) find(w, DateChooser.class, 0)).setSelectedDateSpan(new DateSpan(day, day));
					click(w, "Ok");
				}
			})
			.on("Select a color", new Step() {
				public void run(Container w) {
					((JColorChooser) find(w, JColorChooser.class, 0)).setColor(new Color(0x3366ff));
					click(w, "OK");
				}
			}));
		HistoryGraphEvent event = (HistoryGraphEvent) host.getHistoryGraphEvent().get(0);
		assertEquals("Spring sale", event.getName());
		// The event is read back through its XML form, where the date is written as year, month
		// and day digits and the color as hexadecimal RGB with a 0x prefix.
		Element xml = JDOMTools.updateElement(host, true).getChild("HistoryGraphEvent");
		assertEquals("20200315", xml.getAttributeValue("date"));
		assertEquals("0x3366ff", xml.getAttributeValue("color"));
	}

	@Test(timeout = 60000)
	public void productReferersGroupAndKeywords() throws Exception {
		ask(new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					// Each click opens one "Product Referer" dialog. The first becomes a group and
					// the second a keyword referer; the third, closed by its window, adds nothing,
					// which leaves two referers.
					click(w, "Add product referer");
					click(w, "Add product referer");
					click(w, "Add product referer");
					click(w, "Ok");
				}
			})
			.on("Product Referer", new Step() {
				public void run(Container w) {
					click(w, "Group referer");
					JTree tree = (JTree) find(w, JTree.class, 0);
					// Each tree row's last path component is a RefererOrRefererGroup, and the row
					// whose ID is searchengine gets selected; if several matched, the last would
					// win.
					for (int i = 0; i < tree.getRowCount(); i++) {
						RefererOrRefererGroup r = (RefererOrRefererGroup) tree.getPathForRow(i).getLastPathComponent();
						if ("searchengine".equals(r.getID())) tree.setSelectionRow(i);
					}
					click(w, "Ok");
				}
			})
			.on("Product Referer", new Step() {
				public void run(Container w) {
					click(w, "Keywords referers");
					// Blocks in the "Input" dialog until the driver answers it with the keyword.
					click(w, "Add keyword");
					click(w, "Ok");
				}
			})
			.on("Input", answer("seeds"))
			.on("Product Referer", closeWindow()));
		assertEquals(2, host.getProductReferer().size());
		assertEquals("searchengine", ((ProductRefererGroup) host.getProductReferer().get(0)).getGroupID());
		String[] keywords = ((ProductRefererKeywords) host.getProductReferer().get(1)).getSearchEngineKeywordsArray();
		assertArrayEquals(new String[] {"seeds"}, keywords);
	}

	@Test(timeout = 60000)
	public void reopenedHostRemovesItsEventAndReferer() throws Exception {
		host.addHistoryGraphEvent(new HistoryGraphEvent(Calendar.getInstance(), "Opening", Color.red));
		ProductRefererKeywords referer = new ProductRefererKeywords();
		referer.setSearchEngineKeywords("seeds");
		host.addProductReferer(referer);
		// Replaces the configurator built in setUp, so that its tables start with the event and
		// referer just added to the host.
		hc = (HostConfigurator) onEdt(new Callable() {
			public Object call() { return new HostConfigurator(new JFrame(), host); }
		});
		ask(new DialogDriver().on("Host configuration", new Step() {
			public void run(Container w) {
				// Row 0 is the only entry in each table, so both lists are empty after Ok.
				hc.jt_hge.setRowSelectionInterval(0, 0);
				click(w, "Remove event");
				hc.jt_pr.setRowSelectionInterval(0, 0);
				click(w, "Remove product referer");
				click(w, "Ok");
			}
		}));
		assertEquals(0, host.getHistoryGraphEvent().size());
		assertEquals(0, host.getProductReferer().size());
	}

	@Test(timeout = 60000)
	public void hiddenVisitFiltersOfBothTypes() throws Exception {
		ask(new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					click(w, "Add filter");
					click(w, "Add filter");
					click(w, "Ok");
				}
			})
			.on("Hidden visit filter", new Step() {
				public void run(Container w) throws Exception {
					// The type radio button is chosen before the fields are set through the
					// editor's singleton instance.
					click(w, "Secret URL");
					set(HiddenVisitFilterEditor.singleton, "tf_url", "/hide_me.html");
					click(w, "Ok");
				}
			})
			.on("Hidden visit filter", new Step() {
				public void run(Container w) throws Exception {
					click(w, "IP address range");
					set(HiddenVisitFilterEditor.singleton, "tf_name", "Office");
					set(HiddenVisitFilterEditor.singleton, "tf_ip_start", "192.168.1.0");
					set(HiddenVisitFilterEditor.singleton, "tf_ip_stop", "192.168.1.127");
					click(w, "Ok");
				}
			}));
		assertEquals("/hide_me.html", ((SecretURLHiddenVisitFilter) host.getHiddenVisitFilter().get(0)).getURL());
		IPRangeHiddenVisitFilter range = (IPRangeHiddenVisitFilter) host.getHiddenVisitFilter().get(1);
		assertEquals("Office", range.getName());
		assertEquals("192.168.1.0", range.getIPStart());
		assertEquals("192.168.1.127", range.getIPStop());
	}

	@Test(timeout = 60000)
	public void cancelledHiddenVisitFilterIsNotKeptAtTheNextOk() throws Exception {
		// The filter is confirmed in its sub-dialog, but the host dialog itself is cancelled, so
		// ask returns false.
		Object ok = new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					click(w, "Add filter");
					click(w, "Cancel");
				}
			})
			.on("Hidden visit filter", new Step() {
				public void run(Container w) throws Exception {
					click(w, "Secret URL");
					set(HiddenVisitFilterEditor.singleton, "tf_url", "/hide_me.html");
					click(w, "Ok");
				}
			})
			.drive(new Callable() {
				public Object call() { return Boolean.valueOf(hc.ask()); }
			});
		assertEquals(Boolean.FALSE, ok);
		// The same configurator is asked again and closed with Ok; no filter from the cancelled
		// round is expected to reach the host.
		ask(new DialogDriver().on("Host configuration", press("Ok")));
		assertEquals(0, host.getHiddenVisitFilter().size());
	}

	@Test(timeout = 60000)
	public void urlAliasParameterAndValuesAddedThenDeleted() throws Exception {
		ask(new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					// "Add" 0 is the parameter button and "Add" 1 the value button. Each parameter
					// add asks two "Input" dialogs, for name and id, and each value add asks two
					// more, for value and alias; the steps below answer them in that order.
					click(w, "Add", 0);
					// The tree's root is the host itself, so a parameter's path runs from the host
					// to the parameter.
					TreePath param_path = new TreePath(new Object[] {host, host.getURLAliasParam().get(0)});
					hc.jt_urlalias_parameters.setSelectionPath(param_path);
					click(w, "Add", 1);
					// The parameter is selected again before the second value add, so both values
					// go under it.
					hc.jt_urlalias_parameters.setSelectionPath(param_path);
					click(w, "Add", 1);
					click(w, "Ok");
				}
			})
			.on("Input", answer("cat")).on("Input", answer("cat_id"))
			.on("Input", answer("3")).on("Input", answer("Roses"))
			.on("Input", answer("4")).on("Input", answer("Tulips")));
		final URLAliasParam param = (URLAliasParam) host.getURLAliasParam().get(0);
		assertEquals("cat", param.getParam());
		assertEquals("cat_id", param.getId());
		URLAliasParamValue value = (URLAliasParamValue) param.getURLAliasParamValue().get(0);
		assertEquals("3", value.getValue());
		assertEquals("Roses", value.getAlias());
		assertEquals(2, param.getURLAliasParamValue().size());

		// "Del" under Values, then "Del" under Parameters
		ask(new DialogDriver().on("Host configuration", new Step() {
			public void run(Container w) {
				TreePath param_path = new TreePath(new Object[] {host, param});
				// Expanding makes the value rows visible, so the value's path can be selected.
				hc.jt_urlalias_parameters.expandPath(param_path);
				hc.jt_urlalias_parameters.setSelectionPath(param_path.pathByAddingChild(param.getURLAliasParamValue().get(0)));
				// Deleting value 3 moves value 4 to index 0.
				click(w, "Del", 1);
				assertEquals("4", ((URLAliasParamValue) param.getURLAliasParamValue().get(0)).getValue());
				hc.jt_urlalias_parameters.setSelectionPath(param_path);
				// Deleting the parameter detaches it from the host, but the param object still
				// holds its remaining value, as the next assert shows.
				click(w, "Del", 0);
				click(w, "Ok");
			}
		}));
		assertEquals(1, param.getURLAliasParamValue().size());
		JDOMTools.writeToXMLFile(host, host.getConfigFile());
		// ISO-8859-1 maps every byte to a char, so the substring search works whatever the file's
		// encoding.
		String config = new String(Files.readAllBytes(host.getConfigFile().toPath()), "ISO-8859-1");
		assertFalse(config, config.contains("<URLAliasParam"));
	}

	@Test(timeout = 60000)
	public void pluginConfiguration() throws Exception {
		ask(new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					// Walks every plugin node depth first and selects the one holding the
					// PhpBbLpaDetector registered in setUp, before Configure... opens its dialog.
					Enumeration e = hc.tm_plugins_root.depthFirstEnumeration();
					while (e.hasMoreElements()) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
						if (node.getUserObject() instanceof PhpBbLpaDetector) hc.jt_plugins.setSelectionPath(new TreePath(node.getPath()));
					}
					click(w, "Configure...");
					click(w, "Ok");
				}
			})
			.on("PhpBbLpaDetector plugin configuration", new Step() {
				public void run(Container w) {
					((JTextField) find(w, JTextField.class, 0)).setText("http://127.0.0.1:9/forum/");
					((JTextField) find(w, JTextField.class, 1)).setText("forumadmin");
					// The first text field maps to the forumUrl property and the second to
					// adminUsername, as the asserts check.
					click(w, "Ok");
				}
			}));
		PluginProperties pp = host.getPluginProperties(PhpBbLpaDetector.class.getName());
		assertEquals("http://127.0.0.1:9/forum/", pp.getPropertyValue("forumUrl"));
		assertEquals("forumadmin", pp.getPropertyValue("adminUsername"));
	}

	@Test(timeout = 60000)
	public void reportConfiguration() throws Exception {
		ask(new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					// Two clicks open two "Report configuration" dialogs; the driver waits for the
					// first to hide before acting in the second.
					click(w, "Configure reports...");
					click(w, "Configure reports...");
					click(w, "Ok");
				}
			})
			.on("Report configuration", new Step() {
				public void run(Container w) {
					hc.report_config.sp_visit_timeout_minutes.setValue(new Integer(20));
					hc.report_config.cb_do_reverse_dns.setSelected(true);
					click(w, "Ok");
				}
			})
			.on("Report configuration", new Step() {
				public void run(Container w) throws Exception {
					// The value is set before the window is closed, so only the window close
					// decides whether 45 is kept.
					hc.report_config.sp_visit_timeout_minutes.setValue(new Integer(45));
					closeWindow().run(w);
				}
			}));
		// the second dialog, closed by its window, changes nothing
		assertEquals("20", host.getProcessingOptionsAsProcessingOptions().getVisitTimeout());
		assertTrue(host.getProcessingOptionsAsProcessingOptions().getReverseDNSAsBoolean());
	}
}
