/*
 * Tests CSVAdapter on three paths. The first infers a type and metadata for each column of parsed
 * CSV text. The second refuses functional use when the model file set in the preferences is
 * missing or its project is closed. The third creates the app through a chain of dialogs. Each
 * test wraps a DefaultCSVFile in a new CSVAdapter and answers the dialogs with the SWT codes
 * passed to TestPlatform.answer, then checks the texts shown in the list that call returns. The
 * second test puts back the preference and the project before its assertions, so a failing
 * assertion cannot leave them changed for later tests.
 */
package org.pelnono.csvedit.extension;

import static org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils.DataType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osbp.ide.core.ui.softwarefactory.extender.ModelExtenderUtils.DataType;
import org.eclipse.swt.SWT;
import org.galrilia.eclipse.plugins.csvedit.TestPlatform;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVConstants;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadataProvider;
import org.galrilia.eclipse.plugins.csvedit.model.DefaultCSVFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class CSVAdapterTest {

	@BeforeAll
	static void boot() throws Exception {
		TestPlatform.example();
	}

	@Test
	void infersTheTypeOfEachColumn() {
		DefaultCSVFile csv = new DefaultCSVFile();
		// The first line starts with # and is not read as the header, because the metadata lookups
		// by name below find the column names of the second line. The amount and label values are
		// quoted because they hold the comma delimiter, and the empty column has no value in
		// either row.
		csv.setInput("# prices of the day\n"
				+ "number,price,amount,day,key,flag,label,empty,since\n"
				+ "1,2.5,\"1.234,5\",2024-01-31,0b3f6c2e-6a9b-4c1d-9e8f-0123456789ab,true,abc,,31.01.2024\n"
				+ "12,3.75,\"2,5\",2024-02-01,1c4a7d3f-7b0c-4d2e-8f90-123456789abc,FALSE,\"x, y\",,01.02.2024\n");
		CSVAdapter adapter = new CSVAdapter(csv);
		adapter.determineColumnTypes();

		// Traced by column: 1 and 12 give INT, 2.5 and 3.75 give DOUBLE, and the comma decimals
		// 1.234,5 and 2,5 give DOUBLECOLON. true and FALSE give BOOLEAN whatever their case, and
		// the column with no values gives TEXT. Both day and since are DATE although their formats
		// differ, as the next assertions show.
		assertArrayEquals(new DataType[] { INT, DOUBLE, DOUBLECOLON, DATE, UUID, BOOLEAN, TEXT, TEXT, DATE }, adapter.getColTypes());
		CSVMetadataProvider metadata = adapter.getMetaDataProvider();
		assertEquals(DATE, metadata.getCSVMetadata("day").getColumnType());
		assertEquals("yyyy-MM-dd", metadata.getCSVMetadata("day").getFormat());
		assertEquals("dd.MM.yyyy", metadata.getCSVMetadata("since").getFormat());
		assertEquals(1, metadata.getIdCandidatesCount());
		assertEquals(1, metadata.getUuidCandidatesCount());
		assertEquals(3, metadata.getDomainKeyCandidatesCount());

		// every row counts: text further down makes a column TEXT, an integer leaves a column DOUBLE,
		// and a row with more entries than the header stops nothing
		csv.setInput("code,price\n7,2.5\nA7,3,spare\n");
		adapter = new CSVAdapter(csv);
		adapter.determineColumnTypes();
		assertArrayEquals(new DataType[] { TEXT, DOUBLE }, adapter.getColTypes());
		assertEquals(TEXT, adapter.getMetaDataProvider().getCSVMetadata("code").getColumnType());
	}

	@Test
	void allowsCreationOnlyWithExistingModelFilesInOpenProjects() throws Exception {
		CSVAdapter adapter = new CSVAdapter(new DefaultCSVFile());
		// With the example's preferences as they stand the check passes, and the steps below break
		// one condition at a time.
		assertTrue(adapter.isFunctionalUseAllowed());

		Preferences preferences = InstanceScope.INSTANCE.getNode(CSVConstants.PLUGIN_ID);
		String table = preferences.get(CSVConstants.PREF_MODEL_PATH + "table", null);
		// Appending .missing points the table model path at a file that does not exist; the
		// message check below shows that the preset value ends in app.table.
		preferences.put(CSVConstants.PREF_MODEL_PATH + "table", table + ".missing");
		List<String> messages = TestPlatform.answer(SWT.OK);
		assertFalse(adapter.isFunctionalUseAllowed());
		// The path is put back before the message is asserted, so a failing assertion cannot leave
		// the wrong path for later tests; the project below is reopened first for the same reason.
		preferences.put(CSVConstants.PREF_MODEL_PATH + "table", table);
		assertTrue(messages.get(0).matches("(?s)Error - The selected model file:.*app.table.missing.*doesn't exist.*"), messages.get(0));
		assertTrue(adapter.openPrefPage());

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("example");
		project.close(null);
		messages = TestPlatform.answer(SWT.OK);
		assertFalse(adapter.isFunctionalUseAllowed());
		project.open(null);
		assertTrue(messages.get(0).contains("is not open"), messages.get(0));
		// Unlike the missing model file, a closed project makes openPrefPage return false.
		assertFalse(adapter.openPrefPage());
	}

	@Test
	void createsTheAppOnlyWhenTheUserGoesOnAfterTheAnalysisAndTheOverwrite() throws Exception {
		DefaultCSVFile csv = new DefaultCSVFile();
		csv.setInput(Files.readString(new File(TestPlatform.example(), "cities.csv").toPath()));
		CSVAdapter adapter = new CSVAdapter(csv);
		// The CSV name differs from the file that is read, and the models are checked for Towns,
		// so the entity is named after setCsvName and not after cities.csv.
		adapter.setCsvName("towns.csv");
		adapter.setFileName(new File(TestPlatform.example(), "cities.csv").toURI().toString());

		// Answering NO to the domain key question stops the run before any entity named Towns is
		// written.
		List<String> messages = TestPlatform.answer(SWT.NO);
		adapter.widgetSelected(null);
		assertTrue(messages.get(0).startsWith("You haven't specify a domain key."), messages.get(0));
		assertFalse(TestPlatform.read("entity").contains("name=\"Towns\""));

		// The answers are YES to that question, then OK, so the second text shown is the start
		// notice and the menu now holds Towns.
		messages = TestPlatform.answer(SWT.YES, SWT.OK);
		adapter.widgetSelected(null);
		assertEquals("App creation started!", messages.get(1));
		assertTrue(TestPlatform.read("menu").contains("name=\"Towns\""));

		// The entity file's modification time is taken so the test can show that refusing the
		// overwrite leaves the file unwritten.
		long written = TestPlatform.model("entity").lastModified();
		messages = TestPlatform.answer(SWT.YES, SWT.NO);
		adapter.widgetSelected(null);
		assertEquals("An entity exists already with the name Towns. Do you wish to overwrite this entity?", messages.get(1));
		// Only the two questions appear, because answering NO to the overwrite ends the run
		// without the start notice.
		assertEquals(2, messages.size());
		assertEquals(written, TestPlatform.model("entity").lastModified());
	}
}
