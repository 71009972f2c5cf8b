/*
 * Tests the column settings dialog against the metadata of cities.csv without a workbench. Each
 * test builds a fresh adapter and provider, sets up a dialog for one column, fills its fields and
 * presses OK. ok() tells the two outcomes apart: when the settings are incomplete or clash with
 * another column, a message box appears and the dialog stays open; otherwise it closes with OK.
 * The assertions then read the provider's counters and lists, which the dialog is expected to keep
 * in step with the columns' roles. The last test imports a second project and restores the entity
 * model preference afterwards.
 */
package org.galrilia.eclipse.plugins.csvedit.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osbp.xtext.datainterchange.PredefinedBlobMimeTypeEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.galrilia.eclipse.plugins.csvedit.TestPlatform;
import org.galrilia.eclipse.plugins.csvedit.model.DefaultCSVFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;
import org.pelnono.csvedit.extension.CSVAdapter;

import host.Launcher;

class SettingsDialogTest {
	/** Complete media settings, with the media column name "picture". */
	private static final Consumer<SettingsDialog> PICTURE_MEDIA = d -> {
		d.setMedia(true);
		d.setPath("media");
		d.setMimetype(PredefinedBlobMimeTypeEnum.JPG);
		d.setExtension("jpg");
		d.setMediaColumnName("picture");
	};

	private CSVAdapter adapter;
	private CSVMetadataProvider columns;

	@BeforeEach
	void readCities() throws Exception {
		// example() is evaluated inside the argument, before setInput parses, so the comma
		// delimiter is already in the preferences.
		DefaultCSVFile csv = new DefaultCSVFile();
		csv.setInput(Files.readString(new File(TestPlatform.example(), "cities.csv").toPath()));
		adapter = new CSVAdapter(csv);
		adapter.setCsvName("cities.csv");
		// Type inference runs before the provider is read into columns.
		adapter.determineColumnTypes();
		columns = adapter.getMetaDataProvider();
	}

	/** Presses OK on the column's dialog, set up as given; returns the message shown, or null when it closed. */
	private String ok(String column, Consumer<SettingsDialog> setup) {
		SettingsDialog dialog = new SettingsDialog(adapter, new Shell(), column);
		// create() builds the widgets without opening the dialog, so the setters act on real
		// widgets and okPressed can be called without a blocking open().
		dialog.create();
		setup.accept(dialog);
		// The answer is queued before okPressed, because a message box opened there blocks until
		// the timer presses OK.
		List<String> messages = TestPlatform.answer(SWT.OK);
		dialog.okPressed();
		// A closed dialog has no shell any more, so a remaining shell means okPressed refused.
		boolean open = dialog.getShell() != null;
		if (open) {
			// A refusal has to come with exactly one message.
			assertEquals(1, messages.size());
			dialog.close();
			return messages.get(0);
		}
		// Closed with OK; any message shown on the way is still returned.
		assertEquals(Dialog.OK, dialog.getReturnCode());
		return messages.isEmpty() ? null : messages.get(0);
	}

	@Test
	void keepsTheDialogOpenUntilTheSettingsAreComplete() {
		// A reference with no entity chosen is refused first.
		assertTrue(ok("country", d -> d.setRef(true)).startsWith("You haven't selected any valid reference"));
		assertTrue(ok("country", d -> {
			d.setRef(true);
			d.setReference("Country");
			d.setRefLookUpState(true);
		}).startsWith("You haven't selected any valid lookup attribut"));
		// Media checks come in a fixed order (path, then mime type, then extension); each step
		// adds the field that the previous message named.
		assertTrue(ok("photo", d -> d.setMedia(true)).startsWith("You haven't selected a path"));
		assertTrue(ok("photo", d -> {
			d.setMedia(true);
			d.setPath("media");
		}).startsWith("You haven't selected the mime type"));
		assertTrue(ok("photo", d -> {
			d.setMedia(true);
			d.setPath("media");
			d.setMimetype(PredefinedBlobMimeTypeEnum.JPG);
		}).startsWith("You haven't selected the file extension"));
		// Marks "picture" as already in use, so otherwise complete settings are refused only
		// because of the name.
		columns.getListOfColName().add("picture");
		assertTrue(ok("photo", PICTURE_MEDIA).startsWith("Then media column name you've chosen is already in use"));
		// The refused OK leaves the column's metadata unchanged.
		assertFalse(columns.getCSVMetadata("photo").isAMedia());
	}

	@Test
	void updatesTheColumnAndTheCountersOnOk() {
		// A first ID column is accepted with no message.
		assertNull(ok("id", d -> d.setUUID(true)));
		// A second ID column is refused, and the message names the column that holds the ID.
		assertTrue(ok("order", d -> d.setUUID(true)).startsWith("You can only select one column as ID. Please uncheck the id property from the column [id]"));
		// The count stays at one, and the refused column keeps isIdOrUuid false.
		assertEquals(1, columns.getIdAttributesCount());
		assertTrue(columns.getCSVMetadata("id").isIdOrUuid());
		assertFalse(columns.getCSVMetadata("order").isIdOrUuid());

		// The same rule holds for the domain key: the first is accepted, the second refused.
		assertNull(ok("name", d -> d.setDomainKey(true)));
		assertTrue(ok("photo", d -> d.setDomainKey(true)).startsWith("You can only select one column as domain key"));
		assertEquals(1, columns.getDomainKeyCount());
		assertEquals("name", columns.getColumnWithDomainKeyProperty());

		// A reference with a lookup adds to both counters and puts the entity in the list.
		assertNull(ok("country", d -> {
			d.setRef(true);
			d.setReference("Country");
			d.setRefLookUpState(true);
			d.setReferenceLookUpAttributName("code");
		}));
		assertEquals(1, columns.getAmountOfReferences());
		assertEquals(1, columns.getAmountOfRefWithLookUpAttrName());
		assertEquals(List.of("Country"), columns.getListOfReferences());
		assertEquals("code", columns.getCSVMetadata("country").getReferenceLookUpAttributName());

		// Clearing the reference through updateReferenceField undoes the count, the list entry and
		// the reference.
		assertNull(ok("country", d -> {
			d.setRef(false);
			d.updateReferenceField();
		}));
		assertEquals(0, columns.getAmountOfReferences());
		assertEquals(List.of(), columns.getListOfReferences());
		assertFalse(columns.getCSVMetadata("country").isAReference());
	}

	@Test
	void keepsTheCountersInStepWhenAColumnChangesItsRole() {
		// the domain key column becomes a reference and back
		assertNull(ok("name", d -> d.setDomainKey(true)));
		// Swapping the domain key for a reference in one OK has to give up both the domain key
		// count and the column name.
		assertNull(ok("name", d -> {
			d.setDomainKey(false);
			d.setRef(true);
			d.setReference("Continent");
		}));
		assertEquals(0, columns.getDomainKeyCount());
		assertNull(columns.getColumnWithDomainKeyProperty());
		// And back again: the domain key returns and the reference leaves the list.
		assertNull(ok("name", d -> {
			d.setRef(false);
			d.setDomainKey(true);
		}));
		assertEquals(1, columns.getDomainKeyCount());
		assertEquals("name", columns.getColumnWithDomainKeyProperty());
		assertEquals(List.of(), columns.getListOfReferences());

		// an unchanged reference takes a lookup and cascade
		assertNull(ok("country", d -> {
			d.setRef(true);
			d.setReference("Country");
		}));
		// A second OK on the same reference takes the cascade and lookup without counting the
		// reference twice.
		assertNull(ok("country", d -> {
			d.setCascadeState(true);
			d.setRefLookUpState(true);
			d.setReferenceLookUpAttributName("code");
		}));
		assertEquals("code", columns.getCSVMetadata("country").getReferenceLookUpAttributName());
		assertTrue(columns.getCSVMetadata("country").getCascadeState());
		assertEquals(1, columns.getAmountOfRefWithLookUpAttrName());
		// another entity with a lookup of its own: still one lookup
		assertNull(ok("country", d -> {
			d.setReference("Continent");
			d.setReferenceLookUpAttributName("name");
		}));
		assertEquals(1, columns.getAmountOfRefWithLookUpAttrName());
		assertEquals(List.of("Continent"), columns.getListOfReferences());
		// another entity chosen in the list drops the lookup, and OK takes it
		assertNull(ok("country", d -> {
			// Choosing an entity in the list fires its Selection listener as a user's choice
			// would; that drops the lookup, so the count falls to zero on OK.
			CCombo entities = entityList(d.getShell());
			entities.select(entities.indexOf("Country"));
			entities.notifyListeners(SWT.Selection, new Event());
		}));
		assertEquals("Country", columns.getCSVMetadata("country").getReference());
		assertEquals(0, columns.getAmountOfRefWithLookUpAttrName());

		// the ID column becomes a reference with a lookup
		assertNull(ok("id", d -> d.setUUID(true)));
		// Turning the ID column into a reference frees the ID count and adds a second reference
		// with a lookup.
		assertNull(ok("id", d -> {
			d.setUUID(false);
			d.setRef(true);
			d.setReference("Continent");
			d.setRefLookUpState(true);
			d.setReferenceLookUpAttributName("name");
		}));
		assertEquals(0, columns.getIdAttributesCount());
		// The list keeps the order in which the references were made.
		assertEquals(List.of("Country", "Continent"), columns.getListOfReferences());
		assertEquals(1, columns.getAmountOfRefWithLookUpAttrName());

		// a media column keeps its own name
		assertNull(ok("photo", PICTURE_MEDIA));
		// An OK with nothing changed must not add "picture" a second time.
		assertNull(ok("photo", d -> {
		}));
		assertEquals(List.of("picture"), columns.getListOfColName());
	}

	/** The dialog's list of the entities to reference. */
	private static CCombo entityList(Composite parent) {
		// Depth-first search for the combo that offers "Continent", which tells the entity list
		// apart from any other combo.
		for (Control control : parent.getChildren()) {
			if (control instanceof CCombo combo && Arrays.asList(combo.getItems()).contains("Continent")) {
				return combo;
			}
			CCombo found = control instanceof Composite composite ? entityList(composite) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void findsTheEntitiesInAProjectWhoseNameHasASpace() throws Exception {
		// A project directory whose name has a space, next to the example copy; its .project is
		// the example's with the name replaced.
		File shop = new File(TestPlatform.example().getParentFile(), "my shop");
		Files.createDirectories(new File(shop, "models").toPath());
		Files.writeString(new File(shop, ".project").toPath(),
				Files.readString(new File(TestPlatform.example(), ".project").toPath()).replace("example", "my shop"));
		File entity = new File(shop, "models/app.entity");
		Files.copy(TestPlatform.model("entity").toPath(), entity.toPath());
		IProject project = Launcher.importProject(shop);
		Preferences preferences = InstanceScope.INSTANCE.getNode(CSVConstants.PLUGIN_ID);
		// Points the entity model preference at the copy in "my shop", so hasEntity has to read
		// through a path that contains a space.
		preferences.put(CSVConstants.PREF_MODEL_PATH + "entity", entity.getAbsolutePath());
		try {
			// hasEntity is called on a dialog that was never created or opened.
			assertTrue(new SettingsDialog(adapter, new Shell(), "country").hasEntity("Country"));
		} finally {
			// Restores the preference and deletes the project even when the check fails, so later
			// tests see the example setup.
			preferences.put(CSVConstants.PREF_MODEL_PATH + "entity", TestPlatform.model("entity").getAbsolutePath());
			project.delete(true, null);
		}
	}
}
