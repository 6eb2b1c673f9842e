/*
 * Writes default.realm as JSON text holding schema version 0 and one Book, then opens the default
 * Realm. It checks that the book can be read, and that the stored file now carries
 * BookSchemaMigration.SCHEMA_VERSION and a Book field list that includes the added fields.
 */
package db.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import eco.app.libropia.v2.LibropiaApplication;
import io.realm.Realm;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import kr.valsalin.models.Book;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's Realm brings a book file of schema version 0 up to version 4 when it is first opened. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibropiaApplication.class)
public class BookSchemaMigrationTest {

    @Test
    public void versionZeroBooksAreMigratedWhenTheAppOpensItsRealm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the file the default Realm opens, so writing it before the first
        // getDefaultInstance means the migration runs on this content.
        File realmFile = new File(app.getFilesDir(), "default.realm");
        // Book's fields before targetUrl, firstLicense, the DRM host/links and contentReserveDate were added
        String v0Fields = "\"id\",\"filePath\",\"fileType\",\"title\",\"author\",\"drmType\",\"loanKey\",\"lendingIndex\","
                + "\"userKey\",\"chromeYn\",\"isOpensYn\",\"publisher\",\"returnDate\",\"loanDate\",\"imageUrl\",\"contentKey\","
                + "\"isExtendPossible\",\"isLocal\",\"coverImageResId\",\"isDownloaded\",\"creationTime\"";
        // The top level holds the version, the field list for each class under __schema, and the
        // records keyed by the model's full class name; B1 sets only id, a non-ASCII title and
        // fileType.
        Files.write(realmFile.toPath(), ("{\"__version\":0,\"__schema\":{\"Book\":[" + v0Fields + "]},"
                + "\"kr.valsalin.models.Book\":[{\"id\":\"B1\",\"title\":\"도서관의 하루\",\"fileType\":\"EPUB\"}]}")
                .getBytes(StandardCharsets.UTF_8));

        Book book = Realm.getDefaultInstance().where(Book.class).equalTo("id", "B1").findFirst();

        assertEquals("도서관의 하루", book.getTitle());
        // The file is parsed again after opening, because the migrated version and field list are
        // read from what was stored, not from the Realm object.
        JsonObject stored = JsonParser.parseString(new String(Files.readAllBytes(realmFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        assertEquals(BookSchemaMigration.SCHEMA_VERSION, stored.get("__version").getAsLong());
        String fields = stored.getAsJsonObject("__schema").get("Book").toString();
        // fields is the JSON array as text, so each name is searched with its quotes to avoid
        // matching inside a longer name.
        for (String added : new String[] {"targetUrl", "firstLicense", "drmHost", "extendUrl", "contentReserveDate"}) {
            assertTrue(added, fields.contains("\"" + added + "\""));
        }
    }
}
