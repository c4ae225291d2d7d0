/*
 * Checks the systems layer below the screens. It covers the database's row count and
 * SystemsManager.validateSystem's verdicts and reasons. It also covers
 * SystemsManager.extractSystem unpacking a zip into a system folder, with one optimized XML file
 * per page. Its package-private helpers build zips in memory, run an extraction while recording
 * the callback names, and create named valid systems; SystemScreensTest relies on them to prepare
 * its screens.
 */
package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.data.SystemsDatabase;
import app.services.SystemsManager;
import app.vantage.model.VantageSystem;
import www.lifetronic.it.sweethome.activities.ChooseSystemActivity;

/** The systems' rules: rows, validation, installing a graphics package. Its helpers make systems for the screen tests. */
@RunWith(RobolectricTestRunner.class)
public class SystemsTest {

    /** Page 1 holds pages 2 and 4, side by side; page 3 follows page 1. */
    static final String CONFIG = "<LcdConfig><ScreenSize Width=\"800\" Height=\"480\"/><DefaultPage>1</DefaultPage><Pages>"
            + "<Item PageId=\"1\"><ObjectList/><Item PageId=\"2\"><ObjectList/></Item><Item PageId=\"4\"><ObjectList/></Item></Item>"
            + "<Item PageId=\"3\"><ObjectList/></Item></Pages></LcdConfig>";

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.licensing();
    }

    /**
     * Arguments come in pairs of entry name and content, written as UTF-8. Closing the stream
     * writes the archive's central directory, so the bytes are taken only after the try block.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] graphicsPackage() throws IOException {
        // The config plus the background image is what validation accepts; the image's content is
        // the plain text "png".
        return zip("LcdConfig.xml", CONFIG, "Images/background.png", "png");
    }

    /** Runs extractSystem for the zero-based id and gives the names of the callbacks it called. */
    static List<String> extract(byte[] zip, int id) {
        // A dynamic proxy stands in for the callback: it records each method's name and returns
        // null. The list therefore shows stage order for any method the interface declares.
        // Callers read the list right away, relying on extractSystem making its calls before it
        // returns.
        List<String> calls = new ArrayList<>();
        SystemsManager.extractSystem(new ByteArrayInputStream(zip), id, (SystemsManager.ExtractCallback) Proxy.newProxyInstance(
                SystemsTest.class.getClassLoader(), new Class<?>[]{SystemsManager.ExtractCallback.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        return calls;
    }

    /** Valid systems with these names, made through the app's calls; system i was last used at time i. */
    static SystemsDatabase systems(String... names) throws Exception {
        SystemsDatabase db = TestApp.stores();
        // Rows get ids 0 to names.length - 1, matching the extraction ids below.
        db.setSystemCount(names.length);
        for (int i = 0; i < names.length; i++) {
            VantageSystem system = db.getSystem(i);
            system.setSystemName(names[i]);
            // Later names get later use times, so the last name is the most recent. updateSystem
            // saves the edited row before its graphics go in.
            system.setLastUse(i);
            db.updateSystem(system);
            extract(graphicsPackage(), i);
        }
        return db;
    }

    private static List<Integer> ids(SystemsDatabase db) {
        // Ids come in the order getAllSystems returns them.
        return db.getAllSystems().stream().map(VantageSystem::getId).collect(Collectors.toList());
    }

    private static String pageIds(File page) throws Exception {
        Element item = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page).getDocumentElement();
        // Gives "PageId:Up,Next,Prev", adding " +items" when the page still nests items. An absent
        // attribute reads as "", so page 2 with up 1, next 4 and no previous gives "2:1,4,".
        return item.getAttribute("PageId") + ":" + item.getAttribute("UpPageId") + "," + item.getAttribute("NextPageId")
                + "," + item.getAttribute("PrevPageId") + (item.getElementsByTagName("Item").getLength() > 0 ? " +items" : "");
    }

    @Test
    public void installingAGraphicsPackageUnpacksItWritesEachPageWithItsIdsAndTheSystemShows() throws Exception {
        SystemsDatabase db = TestApp.stores();
        // Every stage reports in this order for a good package.
        assertEquals(Arrays.asList("onStart", "onPrepare", "onExtracting", "onExtracted", "onFontsReady", "onOptimizing", "onFinish"),
                extract(graphicsPackage(), 0));

        // System id 0 unpacks into the folder System1, since folder names count from one.
        File folder = new File(db.getSystemsDir(), "System1");
        assertTrue(new File(folder, "Images/background.png").isFile());
        // A Fonts folder exists even though the package holds no fonts.
        assertTrue(new File(folder, "Fonts").isDirectory());
        // page: up, next, previous
        assertEquals("1:,3,", pageIds(new File(folder, "Optimized/1.xml")));
        // Pages 2 and 4 sit inside page 1, so their up is 1 and they link as next and previous.
        // Top-level pages 1 and 3 have no up and link to each other. No file shows " +items", so
        // nested pages are split out.
        assertEquals("2:1,4,", pageIds(new File(folder, "Optimized/2.xml")));
        assertEquals("3:,,1", pageIds(new File(folder, "Optimized/3.xml")));
        assertEquals("4:1,,2", pageIds(new File(folder, "Optimized/4.xml")));

        // A null callback is accepted; only the boolean result is checked.
        assertTrue(SystemsManager.validateSystem(0, null));
        ChooseSystemActivity choose = Robolectric.buildActivity(ChooseSystemActivity.class).setup().get();
        LinearLayout slot = choose.findViewById(R.id.System1);
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The row was never renamed, so the slot shows the default name and its initial.
        assertEquals("S", ((TextView) slot.getChildAt(0)).getText().toString());
        assertEquals("System 1", ((TextView) slot.getChildAt(1)).getText().toString());
    }

    @Test
    public void aZipEntryOutsideTheSystemFolderIsRefused() throws Exception {
        SystemsDatabase db = TestApp.stores();
        // An entry named "../escaped.xml" would land outside the system folder. Extraction ends in
        // onError and writes nothing beside the systems folders.
        List<String> calls = extract(zip("LcdConfig.xml", CONFIG, "../escaped.xml", "x"), 0);
        assertEquals("onError", calls.get(calls.size() - 1));
        assertFalse(new File(db.getSystemsDir(), "escaped.xml").exists());
    }

    @Test
    public void setSystemCountAddsAndRemovesRows() throws Exception {
        SystemsDatabase db = TestApp.stores();
        // A fresh database holds one row, id 0.
        assertEquals(Arrays.asList(0), ids(db));
        // The returned values are 0 when growing from one row to four, 2 when four are kept, and 1
        // when shrinking to two.
        assertEquals(0, db.setSystemCount(4));
        assertEquals(Arrays.asList(0, 1, 2, 3), ids(db));
        assertEquals(2, db.setSystemCount(4));
        assertEquals(1, db.setSystemCount(2));
        assertEquals(Arrays.asList(0, 1), ids(db));
    }

    @Test
    public void validateSystemNamesWhatIsMissing() throws Exception {
        TestApp.stores().setSystemCount(2);
        List<String> said = new ArrayList<>();
        SystemsManager.ValidationCallback callback = new SystemsManager.ValidationCallback() {
            @Override
            public void onValid() {
                said.add("valid");
            }

            @Override
            public void onInvalid(String reason) {
                said.add(reason);
            }
        };
        // Six calls produce four callback entries, so two of the refusals report nothing to the
        // callback.
        assertFalse(SystemsManager.validateSystem(-1, callback));
        assertFalse(SystemsManager.validateSystem(5, callback));
        assertFalse(SystemsManager.validateSystem(0, callback));
        // A config alone, without the background image, still fails validation.
        extract(zip("LcdConfig.xml", CONFIG), 0);
        assertFalse(SystemsManager.validateSystem(0, callback));
        assertFalse(SystemsManager.validateSystem(1, callback));
        extract(graphicsPackage(), 0);
        assertTrue(SystemsManager.validateSystem(0, callback));
        // Reasons arrive in call order: no systems folder before any extraction, System1 with only
        // a config, then System2 never extracted.
        assertEquals(Arrays.asList("Systems folder does not exist", "System1 folder is not valid", "System2 folder not exist", "valid"), said);
    }
}
