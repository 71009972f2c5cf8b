/*
 * Prepares the shared test environment once: a fresh copy of the example project under
 * target/test-run, the platform booted there with the project imported, and preferences pointing
 * at the copy. model() and read() resolve against the project that example() sets, so example()
 * has to run first. answer() presses the buttons of native GTK message boxes from a repeating
 * display timer, so tests can get past them without a user.
 */
package org.galrilia.eclipse.plugins.csvedit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Display;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;
import org.osgi.service.prefs.Preferences;

import host.Launcher;

/** The platform as the launcher boots it, with a copy of the example project and the preferences set for it. */
public final class TestPlatform {
	/**
	 * Set once by example(); null means the environment is not set up yet.
	 */
	private static File project;
	/**
	 * Buttons still to press, oldest first. Each answer() call replaces this queue, and the
	 * running timer picks up the new one because it reads the field on every round.
	 */
	private static Deque<Integer> answers;
	private static List<String> messages;
	/**
	 * Keeps the timer chain to one, however often answer() is called.
	 */
	private static boolean polling;

	private TestPlatform() {
	}

	/**
	 * synchronized so that two first calls cannot both set up the platform.
	 */
	public static synchronized File example() throws Exception {
		if (project == null) {
			File area = new File("target/test-run");
			project = new File(area, "example");
			// Deletes the previous run's tree deepest path first, because reverse order puts
			// children before parents and File.delete removes only empty directories.
			if (area.exists()) {
				try (Stream<Path> old = Files.walk(area.toPath())) {
					old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			area.mkdirs();
			// The walk starts at example/ itself, whose relative path is empty, so the first copy
			// creates the project directory. Each directory is then copied before the files inside
			// it.
			try (Stream<Path> files = Files.walk(Path.of("example"))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, project.toPath().resolve(Path.of("example").relativize(file)));
				}
			}
			Launcher.boot(area);
			Launcher.importProject(project);
			Preferences preferences = InstanceScope.INSTANCE.getNode(CSVConstants.PLUGIN_ID);
			// Comma delimiter and double-quote qualifier, as cities.csv and the editor test's
			// odd.csv need.
			preferences.put(CSVConstants.PREF_DELIMITER, ",");
			preferences.put(CSVConstants.PREF_TEXT_QUALIFIER, "\"");
			preferences.put(CSVConstants.PREF_PERSISTENCE_UNIT, "example");
			for (String kind : ModelExtenderUtils.MODEL_EXTENSIONS) {
				// Every model kind of the extender points at models/app.<kind> inside the copy.
				preferences.put(CSVConstants.PREF_MODEL_PATH + kind, model(kind).getAbsolutePath());
			}
		}
		return project;
	}

	public static File model(String kind) {
		return new File(project, "models/app." + kind);
	}

	public static String read(String kind) throws IOException {
		return Files.readString(model(kind).toPath());
	}

	/**
	 * Answers the next native message boxes that open on this thread, one button (SWT.YES, SWT.OK...)
	 * each, and collects their messages; a later call replaces the answers not given yet.
	 */
	public static List<String> answer(int... buttons) {
		answers = new ArrayDeque<>();
		for (int button : buttons) {
			answers.add(button);
		}
		messages = new ArrayList<>();
		if (!polling) {
			polling = true;
			Display display = Display.getDefault();
			display.timerExec(50, new Runnable() {
				public void run() {
					// Runs on the display thread every 50 ms and walks the toplevel windows. Each
					// GTK message dialog found has its secondary text recorded and gets a
					// "response" signal with the next queued button.
					long toplevels = GTK.gtk_window_list_toplevels();
					// Stops as soon as the queue is empty, so any further dialogs stay open.
					for (long item = toplevels; item != 0 && !answers.isEmpty(); item = OS.g_list_next(item)) {
						long window = OS.g_list_data(item);
						// Only GTK message dialogs are answered; other toplevel windows, such as
						// the settings dialog, are passed over.
						if ("GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false))) {
							long[] text = new long[1];
							OS.g_object_get(window, Converter.javaStringToCString("secondary-text"), text, 0);
							messages.add(Converter.cCharPtrToJavaString(text[0], true));
							OS.g_signal_emit_by_name(window, Converter.javaStringToCString("response"), answers.poll());
						}
					}
					// The toplevel list is freed every round; the timer then re-arms itself
					// unconditionally.
					OS.g_list_free(toplevels);
					display.timerExec(50, this);
				}
			});
		}
		// The live list that the timer fills, so the caller also sees messages added after this
		// returns.
		return messages;
	}
}
