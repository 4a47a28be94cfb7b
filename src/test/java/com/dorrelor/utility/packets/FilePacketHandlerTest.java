/*
 * Checks how FilePacketHandler writes a stream of file packets into a folder where one name
 * already exists. Each run builds fresh packets over a new temporary folder holding a.txt "old".
 * It then runs the handler in SKIP, REPLACE or ASK mode and reads back the files and the failed
 * list. The last test answers the ASK request from another thread after a delay, and its asserts
 * show that iterate had not returned before that answer arrived.
 */
package com.dorrelor.utility.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// MainApplication does not build yet
@Config(application = android.app.Application.class)
public class FilePacketHandlerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    /** a.txt exists with "old"; the packets bring a.txt "new" and b.txt "fresh". */
    private Iterator<Packet<FileHeader>> packets() throws Exception {
        // Every call makes a new folder, so the second run in replaceAndAskOverwrite starts again
        // from a.txt "old".
        dir = tmp.newFolder();
        Files.write(new File(dir, "a.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        return Arrays.asList(packet("a.txt", "new"), packet("b.txt", "fresh")).iterator();
    }

    private static Packet<FileHeader> packet(String name, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The header length is the UTF-8 byte count, which is exactly what the stream delivers.
        return new Packet<>(new FileHeader(null, name, FileHeader.Type.DATA, (long) data.length, null), new ByteArrayInputStream(data));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private boolean run(FilePacketHandler handler, PacketHandler.Mode mode, List<?> failed) {
        handler.setTargetDir(dir);
        handler.setMode(mode);
        // The raw cast lets each test hand in a list of its own element type; the handler adds
        // failed results to it.
        handler.failedList = (List) failed;
        return handler.iterate(null);
    }

    @Test
    public void skipKeepsTheExistingFileAndReportsIt() throws Exception {
        List<PacketHandler<Packet<FileHeader>, FileHeader, File>.PacketResult> failed = new ArrayList<>();
        // SKIP writes b.txt, leaves a.txt untouched and records one ALREADY_EXISTS result, for
        // a.txt only.
        assertTrue(run(new FilePacketHandler(packets()), PacketHandler.Mode.SKIP, failed));
        assertEquals("old", read("a.txt"));
        assertEquals("fresh", read("b.txt"));
        assertEquals(1, failed.size());
        assertEquals("a.txt", failed.get(0).header.name);
        assertEquals(ErrorResult.ALREADY_EXISTS, failed.get(0).resultCode);
    }

    @Test
    public void replaceAndAskOverwrite() throws Exception {
        List<Object> failed = new ArrayList<>();
        assertTrue(run(new FilePacketHandler(packets()), PacketHandler.Mode.REPLACE, failed));
        assertEquals("new", read("a.txt"));
        // FilePacketHandler answers every request with replace
        assertTrue(run(new FilePacketHandler(packets()), PacketHandler.Mode.ASK, failed));
        assertEquals("new", read("a.txt"));
        assertEquals("fresh", read("b.txt"));
        // Neither REPLACE nor an answered ASK records a failure, so the list shared by both runs
        // stays empty.
        assertTrue(failed.isEmpty());
    }

    @Test
    public void askWaitsForADecisionMadeLater() throws Exception {
        List<String> asked = new ArrayList<>();
        FilePacketHandler handler = new FilePacketHandler(packets()) {
            @Override
            protected void handleRequest(Request request) {
                asked.add(request.target.getName());
                // The answer comes 200 ms later on another thread. The reads after run pass only
                // because iterate waited for it.
                new Thread(() -> {
                    try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                    request.replace();
                }).start();
            }
        };
        assertTrue(run(handler, PacketHandler.Mode.ASK, new ArrayList<>()));
        // Only a.txt is asked about, since b.txt did not exist in the folder.
        assertEquals(Arrays.asList("a.txt"), asked);
        assertEquals("new", read("a.txt"));
        assertEquals("fresh", read("b.txt"));
    }
}
