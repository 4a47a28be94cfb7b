/*
 * Exercises the explorer's archive handling end to end on real files in a temporary folder. Zip
 * and RAR archives are built by small helpers, opened through ExplorerFileLoader to check that
 * their entries list like nested folders, and compressed or extracted through the app's dialogs.
 * Each job runs only after Jobs.runRequests starts the request service the app asked for. The RAR
 * helper writes the block layout byte by byte, so no archiving library is needed to create the
 * test input.
 */
package com.dorrelor.explorer.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.loader.ExplorerFileLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArchiveJobsTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the files of one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        // Parents are created first so nested paths such as "sub/b.txt" can be written in one
        // call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip whose entries hold their own names. */
    private static void zip(File zip, String... names) throws Exception {
        // Only file entries are written, never separate directory entries, so any folder the
        // explorer lists must be inferred from the entry paths.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void compressWritesTheSelectionIntoAZip() throws Exception {
        File dir = tmp.newFolder("docs");
        File a = write(dir, "a.txt", "alpha");
        write(dir, "sub/b.txt", "beta");
        Activity activity = AppStart.start(dir.getPath()).get();

        // The selection mixes a file and a folder, so the zip must hold the folder's contents
        // under its own name.
        Jobs.tapTool(activity, dir, Interactions.COMPRESS, a, new File(dir, "sub"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Jobs.accept(dialog);
        // Named after the selected files' folder: selecting inside "docs" yields "docs.zip".
        File zip = new File(dir, "docs.zip");
        Jobs.runRequests(activity);

        try (ZipFile z = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            Collections.list(z.entries()).forEach(e -> names.add(e.getName()));
            Collections.sort(names);
            // Sorted because the archive's entry order is not part of the check; "sub/" appears as
            // its own directory entry alongside its file.
            assertEquals(List.of("a.txt", "sub/", "sub/b.txt"), names);
            assertEquals("beta", new String(z.getInputStream(z.getEntry("sub/b.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aZipBrowsesLikeFolders() throws Exception {
        File dir = tmp.newFolder("box");
        File zip = new File(dir, "box.zip");
        zip(zip, "a.txt", "sub/b.txt", "sub/deep/c.txt");
        Activity activity = AppStart.start(dir.getPath()).get();

        // Although the zip holds no directory entries, "sub" is listed as a folder, and "sub/deep"
        // stays hidden until "sub" itself is opened.
        assertEquals(List.of("a.txt", "sub/"), Jobs.open(activity, zip));
        // A path inside the archive is addressed as a child File of the zip file.
        assertEquals(List.of("b.txt", "deep/"), Jobs.open(activity, new File(zip, "sub")));
    }

    @Test
    public void extractWritesAZipIntoANewFolder() throws Exception {
        File dir = tmp.newFolder("downloads");
        File zip = new File(dir, "pack.zip");
        zip(zip, "a.txt", "sub/b.txt");
        Activity activity = AppStart.start(dir.getPath()).get();

        Jobs.open(activity, zip);
        // The zip is listed first, and the action for an archive path opens the extract dialog and
        // reports true.
        assertTrue(new ExplorerFileLoader(activity).getActionFor(zip.getPath()).execute(zip, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first extract mode is preselected, and accepting it writes into a new folder named
        // after the archive without its extension.
        assertTrue(((RadioButton) dialog.findViewById(R.id.extract_files_dialog_mode1)).isChecked());
        Jobs.accept(dialog);
        File b = new File(dir, "pack/sub/b.txt");
        Jobs.runRequests(activity);

        // Each entry holds its own name, so the extracted contents show which entry ended up
        // where.
        assertEquals("a.txt", text(new File(dir, "pack/a.txt")));
        assertEquals("sub/b.txt", text(b));
    }

    /** A RAR 4 archive of stored (uncompressed) files: marker, main header, one file header plus data per file. */
    private static byte[] rar(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed seven-byte marker that starts the archive, written before any block.
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        // Main header block with six zero field bytes and no data after it.
        block(out, 0x73, 0, new byte[6], new byte[0]);
        // Arguments are read in name/text pairs; an odd count throws at namesAndTexts[i + 1].
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] name = namesAndTexts[i].getBytes(StandardCharsets.UTF_8), data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            // 25 fixed bytes (4+4+1+4+4+1+1+2+4) followed by the name, so "a.txt" gives a 30-byte
            // field area.
            ByteBuffer head = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            // The data length is written twice, then the CRC32 of the data; the name length is
            // stored as a short right before the four bytes that precede the name.
            head.putInt(data.length).putInt(data.length).put((byte) 3).putInt((int) crc.getValue()).putInt(0x00210000)
                    .put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
            // The file's bytes follow its header directly, unchanged.
            block(out, 0x74, 0x8000, head.array(), data);
        }
        return out.toByteArray();
    }

    /**
     * Writes one block as two CRC bytes, then type, flags, header size, fields and optional data,
     * all little-endian.
     */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields, byte[] data) {
        ByteBuffer head = ByteBuffer.allocate(5 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size counts the two CRC bytes plus the five bytes of type, flags and size: six
        // main-header fields give 13, and "a.txt"'s 30 bytes of fields give 37.
        head.put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        CRC32 crc = new CRC32();
        // The CRC covers the header from the type byte on, without the CRC bytes themselves, and
        // excludes the data.
        crc.update(head.array());
        // Only the low 16 bits of the CRC32 are stored, low byte first.
        out.write((int) crc.getValue() & 0xff);
        out.write((int) (crc.getValue() >> 8) & 0xff);
        out.writeBytes(head.array());
        out.writeBytes(data);
    }

    @Test
    public void aRarBrowsesLikeFoldersAndExtracts() throws Exception {
        File dir = tmp.newFolder("rars");
        File rar = new File(dir, "tiny.rar");
        Files.write(rar.toPath(), rar("a.txt", "rar a", "sub/b.txt", "rar b"));
        Activity activity = AppStart.start(dir.getPath()).get();

        // The folder "sub" is inferred from the entry name "sub/b.txt".
        assertEquals(List.of("a.txt", "sub/"), Jobs.open(activity, rar));
        assertEquals(List.of("b.txt"), Jobs.open(activity, new File(rar, "sub")));

        // Extraction follows the same action-then-dialog path as the zip, and its default mode
        // writes into "tiny".
        assertTrue(new ExplorerFileLoader(activity).getActionFor(rar.getPath()).execute(rar, null));
        Jobs.accept((AlertDialog) ShadowDialog.getLatestDialog());
        File b = new File(dir, "tiny/sub/b.txt");
        Jobs.runRequests(activity);
        assertEquals("rar b", text(b));
    }
}
