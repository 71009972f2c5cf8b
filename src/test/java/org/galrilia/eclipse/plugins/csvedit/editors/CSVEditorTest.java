/*
 * Starts a real workbench on the example project and checks that the editor sorts its rows in the
 * order chosen in the column settings dialog. Each sort clicks a column title and lets a timer
 * press the dialog's buttons, because the dialog blocks the thread that clicked. The cells of that
 * column are read once the dialog has closed. Results are gathered in sorted and asserted only
 * after the workbench has closed and createAndRunWorkbench has returned.
 */
package org.galrilia.eclipse.plugins.csvedit.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.galrilia.eclipse.plugins.csvedit.TestPlatform;
import org.junit.jupiter.api.Test;

class CSVEditorTest {

	@Test
	void sortsTheTableByTheColumnThatTheDialogAsksFor() throws Exception {
		// Copies the example project and sets the CSV preferences before the workbench starts.
		TestPlatform.example();
		Display display = PlatformUI.createDisplay();
		List<List<String>> sorted = new ArrayList<>();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			@Override
			public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
				return new WorkbenchWindowAdvisor(configurer);
			}

			@Override
			public void postStartup() {
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("example");
					IDE.openEditor(page, project.getFile("cities.csv"));
					// The expected area order is numeric: "47,9" comes before "105,4", although
					// text order would put it after.
					sorted.add(sort(table(page), "area", "Ascending"));
					sorted.add(sort(table(page), "order", "Descending"));
					// a number column holding an odd value further down, and dates as dd.MM.yyyy
					IFile odd = project.getFile("odd.csv");
					// By text "02.01.2024" would come first; by date it is second, after
					// "24.12.2023".
					odd.create("nr,day\n3,24.12.2023\n.,02.01.2024\n1,03.02.2024\n".getBytes(), true, false, null);
					IDE.openEditor(page, odd);
					for (String column : new String[] { "nr", "day" }) {
						sorted.add(sort(table(page), column, "Ascending"));
						sorted.add(sort(table(page), column, "Descending"));
					}
				} catch (CoreException e) {
					throw new IllegalStateException(e);
				} finally {
					// asyncExec runs the close after postStartup returns, which ends the event
					// loop so the assertions can run; finally makes sure that happens on failure
					// too.
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				}
			}
		});
		assertEquals(List.of("47,9", "105,4", "755,2", "891,8"), sorted.get(0));
		assertEquals(List.of("5", "4", "3", "1"), sorted.get(1));
		// The unparsable "." comes before every number ascending and after them all descending.
		assertEquals(List.of(".", "1", "3"), sorted.get(2));
		assertEquals(List.of("3", "1", "."), sorted.get(3));
		// Dates sort by time, so 24.12.2023 comes first although it is the largest as text.
		assertEquals(List.of("24.12.2023", "02.01.2024", "03.02.2024"), sorted.get(4));
		assertEquals(List.of("03.02.2024", "02.01.2024", "24.12.2023"), sorted.get(5));
	}

	/** The table of the editor that is shown. */
	private static Table table(IWorkbenchPage page) {
		// Searches the window's whole control tree; of the editors opened, only the one on top has
		// a visible table.
		return (Table) controls(page.getWorkbenchWindow().getShell()).filter(c -> c instanceof Table && c.isVisible())
				.findFirst().get();
	}

	/** Clicks the column title, chooses the sort order in the settings dialog and presses OK. */
	private static List<String> sort(Table table, String column, String order) {
		// Column position found by title; the cell texts are read at the same index.
		int index = Arrays.asList(table.getColumns()).indexOf(Stream.of(table.getColumns())
				.filter(c -> c.getText().equals(column)).findFirst().get());
		Display display = table.getDisplay();
		// Scheduled before the click, because notifyListeners below opens a modal dialog and
		// returns only once it closes; the timer fires inside the dialog's event loop.
		display.timerExec(500, () -> {
			Shell dialog = Stream.of(display.getShells()).filter(s -> s.getText().equals("SETTINGS COLUMN [" + column + "]"))
					.findFirst().get();
			click(dialog, order);
			click(dialog, "OK");
		});
		table.getColumn(index).notifyListeners(SWT.Selection, new Event());
		// Read after the dialog has closed and the editor has refilled the table.
		return Stream.of(table.getItems()).map((TableItem item) -> item.getText(index)).toList();
	}

	private static void click(Shell shell, String text) {
		Button button = (Button) controls(shell).filter(c -> c instanceof Button b && b.getText().equals(text))
				.findFirst().get();
		// setSelection first, because notifyListeners does not change a radio or check button's
		// state; the Selection event then runs its listeners as a real click would.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Stream<Control> controls(Control control) {
		// Depth-first, with each parent before its children.
		return control instanceof Composite composite
				? Stream.concat(Stream.of(control), Stream.of(composite.getChildren()).flatMap(CSVEditorTest::controls))
				: Stream.of(control);
	}
}
