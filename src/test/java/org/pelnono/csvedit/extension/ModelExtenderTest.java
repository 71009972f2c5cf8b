/*
 * Drives ModelExtender over the example's cities.csv and checks the model files it writes, each
 * read as text by TestPlatform.read and matched by the has and count helpers. CSVAdapter first
 * infers the column metadata, and the test then sets it by hand: an id, a domain key, a reference
 * to Country looked up by code, and a JPG media column. The first run checks the content of each
 * model kind. The second run drops the reference and restores the menu file, then checks that
 * earlier content is replaced rather than added again. The last part uses the CSV name order.csv
 * and runs twice.
 */
package org.pelnono.csvedit.extension;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.osbp.xtext.datainterchange.PredefinedBlobMimeTypeEnum;
import org.galrilia.eclipse.plugins.csvedit.TestPlatform;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadata;
import org.galrilia.eclipse.plugins.csvedit.editors.CSVMetadataProvider;
import org.galrilia.eclipse.plugins.csvedit.model.DefaultCSVFile;
import org.junit.jupiter.api.Test;

class ModelExtenderTest {

	@Test
	void extendsTheTenModelsInTurn() throws Exception {
		File cities = new File(TestPlatform.example(), "cities.csv");
		DefaultCSVFile csv = new DefaultCSVFile();
		csv.setInput(Files.readString(cities.toPath()));
		CSVAdapter adapter = new CSVAdapter(csv);
		adapter.setCsvName(cities.getName());
		adapter.setFileName(cities.toURI().toString());
		adapter.determineColumnTypes();
		CSVMetadataProvider columns = adapter.getMetaDataProvider();
		columns.getCSVMetadata("id").setIdOrUuid(true);
		// The id attribute count is set along with the flag on the id column, and the entity
		// assertion below expects that column written with id="true".
		columns.setIdAttributesCount(1);
		columns.getCSVMetadata("name").setADomainKey(true);
		CSVMetadata country = columns.getCSVMetadata("country");
		country.setReferenceTo("Country");
		// The lookup attribute code is expected back in the entity model as a unique entry with an
		// index named code_index.
		country.setReferenceLookUpAttributName("code");
		CSVMetadata photo = columns.getCSVMetadata("photo");
		photo.setAMedia(true);
		photo.setMediapath("media");
		photo.setMimetype(PredefinedBlobMimeTypeEnum.JPG);
		photo.setExtension("jpg");

		new ModelExtender(adapter).extendModels();

		// Besides the Cities entity with its id, domain key and typed attributes, Country is
		// expected to gain a reference named Cities, shown as a table, as the opposite side of the
		// country reference.
		has("entity", "name=\"code\" uniqueEntry=\"true\"", "<indexes name=\"code_index\"",
				"LEntityReference\" name=\"Cities\" type=\"[^\"]*'Cities'\\]\" opposite=[^>]*asTable=\"true\"",
				"name=\"Cities\" persistenceUnit=\"example\">.*name=\"id\" id=\"true\".*name=\"name\" domainKey=\"true\"",
				"name=\"country\" type=\"[^\"]*'Country'\\]\" opposite=", "name=\"date1\">[^/]*/>\\s*<type [^>]*'Date'",
				"name=\"area\">[^/]*/>\\s*<type [^>]*'double'", "name=\"order1\"",
				"name=\"photomedia\">.*'BlobMapping'.*<properties key=\"Blob\" value=\"2\"/>");
		has("authorization", "name=\"Admin\">\\s*<roleElements[^>]*>\\s*<entityRef [^>]*'Cities'\\]\"/>\\s*<entityAuthorized>ANY",
				"name=\"Clerk\">\\s*<roleElements[^>]*>\\s*<entityRef [^>]*'Cities'\\]\"/>\\s*<entityAuthorized>ANY");
		// The lookup's query property is feature index 1 of Country and the date format targets
		// feature index 3 of Cities, both counted from zero. The JPG enum value is written as the
		// mime type image/jpeg.
		has("data", "fileURL=\"" + cities.getAbsolutePath() + "\" delimiter=\",\"", "<datInts name=\"Cities\" mode=\"MERGE\">",
				"<lookup [^>]*dataMap=\"country\"[^>]*>\\s*<entity [^>]*'Country'\\]\"/>.*<queryProperty [^>]*'Country'\\]/@features.1\"",
				"<format format=\"yyyy-MM-dd\">\\s*<targetProperty [^>]*'Cities'\\]/@features.3\"", "ValueMapping\" data=\"date1\"",
				"BlobMapping\" data=\"photo\" blobPath=\"media\" blobFileExtension=\"jpg\" mimeType=\"image/jpeg\"");
		has("datamart", "<definitions name=\"Cities\">\\s*<source[^>]*>\\s*<entityRef [^>]*'Cities'\\]\"/>");
		// Each (.*?command=){n} pattern needs at least n command attributes anywhere after the
		// toolbar's name, because a DOTALL find may run past the toolbar's end, so the counts are
		// lower bounds.
		has("action", "newItemCities", "saveItemCities", "deleteItemCities", "cancelItemCities", "importCities", "exportCities",
				"toolbars name=\"Cities_dialog\"(.*?command=){4}", "toolbars name=\"Cities_table\"(.*?command=){2}");
		has("table", "<tables name=\"Cities\">.*'Cities'\\]\"/>.*'Cities_table'\\]\"/>");
		has("dialog", "<dialogs name=\"Cities\" autowire=\"true\">\\s*<dto [^>]*'CitiesDto'\\]\"/>\\s*<toolbar [^>]*'Cities_dialog'\\]\"/>");
		has("perspective", "elementId=\"tablePart\".*'Cities'\\]\"/>.*elementId=\"dialogPart\".*@dialogs\\[name='Cities'\\]");
		has("menu", "MenuEntry\" name=\"Cities\" hasPerspective=\"true\">\\s*<perspective [^>]*'Cities'\\]\"/>");

		// again, as when the user confirms to overwrite the entity, now without the reference: the
		// earlier content is replaced, the menu (set back to its first state) included
		photo.setMediapath("photos");
		country.setReferenceTo(null);
		// The menu file is copied back outside the workspace API, so refreshLocal is needed for
		// the workspace to see the restored content before the run.
		Files.copy(Path.of("example/models/app.menu"), TestPlatform.model("menu").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ResourcesPlugin.getWorkspace().getRoot().getProject("example").refreshLocal(IResource.DEPTH_INFINITE, null);
		new ModelExtender(adapter).extendModels();
		has("menu", "MenuEntry\" name=\"Cities\" hasPerspective=\"true\">");
		assertEquals(1, count("entity", "LEntity\" name=\"Cities\""));
		// Without a reference, country is written as an int attribute in place of the reference.
		has("entity", "LEntityAttribute\" name=\"country\">[^/]*/>\\s*<type [^>]*'int'");
		assertEquals(1, count("data", "<groups name=\"Cities\">"));
		has("data", "blobPath=\"photos\"");
		// Each action and toolbar name occurring exactly once shows that the second run replaced
		// the first run's entries instead of adding new ones beside them.
		for (String name : new String[] { "\"Cities_dialog\"", "\"Cities_table\"", "\"newItemCities\"", "\"saveItemCities\"",
				"\"deleteItemCities\"", "\"cancelItemCities\"", "\"importCities\"", "\"exportCities\"" }) {
			assertEquals(1, count("action", "name=" + name), name);
		}

		// a file named by a reserved word, twice, with a reference to an entity that the workspace
		// lacks: every step finds the entity under its name, and the chain goes on to the menu
		adapter.setCsvName("order.csv");
		country.setReferenceTo("Region");
		new ModelExtender(adapter).extendModels();
		// The second pass finds the Order1 entity written by the first, and it must still leave
		// exactly one entity and one data group under that name.
		new ModelExtender(adapter).extendModels();
		assertEquals(1, count("entity", "LEntity\" name=\"Order1\""));
		assertEquals(1, count("data", "<groups name=\"Order1\">"));
		has("menu", "MenuEntry\" name=\"Order1\" hasPerspective=\"true\">");
	}

	private static int count(String kind, String text) throws Exception {
		// Splitting on the quoted text with limit -1 keeps trailing empty pieces, so the number of
		// pieces minus one is the number of non-overlapping occurrences. For example, "ab ab"
		// split on "ab" gives three pieces, which counts two occurrences.
		return TestPlatform.read(kind).split(Pattern.quote(text), -1).length - 1;
	}

	private static void has(String kind, String... patterns) throws Exception {
		String model = TestPlatform.read(kind);
		for (String pattern : patterns) {
			// DOTALL lets .* cross line breaks and find accepts a match anywhere in the file; the
			// failure message carries the whole model text.
			assertTrue(Pattern.compile(pattern, Pattern.DOTALL).matcher(model).find(), kind + " lacks " + pattern + ":\n" + model);
		}
	}
}
