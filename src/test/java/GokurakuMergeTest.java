/*
 * Checks the sketch's import, sorting, export and clear actions by calling its file, folder and
 * key callbacks directly on an instance built without a window. Each test writes tab-separated
 * input files into a temporary folder. The import callbacks fill app.data. The keys then sort,
 * clear or export that data. Assertions read the loaded records, the menu state and the written
 * merged.txt.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the sketch through the callbacks that its dialogs, its drop target and its keys call,
// on an instance set up as setup() does, without a window.
class GokurakuMergeTest {
  /**
   * JUnit gives each test a fresh empty folder here, so files written by one test never reach
   * another.
   */
  @TempDir File dir;
  gokuraku_merge app;

  @BeforeEach
  void setUp() {
    // The helpers are inner classes, so each one is created through app.new on this instance.
    app = new gokuraku_merge();
    app.data = app.new Data();
    app.sorting = app.new Sorting();
    app.im_file = app.new ImportFile();
    app.ex_file = app.new ExportFile();
    app.shortMessage = app.new ShortMessage();
    // Starting in the main menu makes the key handling under test begin where setup() leaves it.
    app.menu_status = gokuraku_merge.Menu_status.main;
  }

  static File write(File folder, String name, String... lines) throws IOException {
    folder.mkdirs();
    File f = new File(folder, name);
    // Lines are joined with newlines and the text ends with one, so each array element becomes one
    // line of the file.
    Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
    return f;
  }

  // a.txt holds frame_10 (earlier time), b.txt holds frame_2 (later time)
  File goodFolder() throws IOException {
    File in = new File(dir, "in");
    // The scale 2.0 halves the stored coordinates, so rows 20,40 and 60,81 are expected as 10,20
    // and 30,40, with 81/2 truncated to 40.
    write(in, "a.txt", "2.0\t640\t480\tframe_10.jpg\t2026-01-01 10:00:01",
        "0\t20\t40\t255\t0\t0", "1\t60\t81\t0\t255\t0");
    write(in, "b.txt", "1.0\t320\t240\tframe_2.jpg\t2026-01-01 10:00:02", "0\t5\t6\t1\t2\t3");
    return in;
  }

  void key(char code) {
    // keyPressed reads the keyCode field, so it must be set before the call.
    app.keyCode = code;
    app.keyPressed();
  }

  @Test
  void importFolderReadsOnlyGoodTextFilesAndSetsExportFolder() throws IOException {
    File empty = new File(dir, "empty");
    empty.mkdirs();
    app.imfolderSelected(empty);
    assertEquals(0, app.data.num);
    File in = goodFolder();
    // broken.txt fails on its non-numeric scale, and c.csv is skipped despite valid content, so
    // the count stays at the two .txt files.
    write(in, "broken.txt", "scale\t640\t480", "0\t1\t2\t3\t4\t5");
    write(in, "c.csv", "1.0\t640\t480\tframe_3.jpg\tt", "0\t1\t2\t3\t4\t5");
    app.imfolderSelected(in);
    assertEquals(2, app.data.num);
    assertEquals("frame_10.jpg", app.data.body[0].filename);
    assertArrayEquals(new int[] {10, 30}, app.data.body[0].px);
    assertArrayEquals(new int[] {20, 40}, app.data.body[0].py);
    // Importing a folder also makes it the export destination.
    assertEquals(in.getAbsolutePath(), app.ex_file.export_folder);
  }

  @Test
  void rightClickImportsOneFile() throws IOException {
    app.fileSelected(new File(goodFolder(), "b.txt"));
    assertEquals(1, app.data.num);
    gokuraku_merge.OneData d = app.data.body[0];
    assertEquals("frame_2.jpg", d.filename);
    assertEquals("2026-01-01 10:00:02", d.dateString);
    assertArrayEquals(new int[] {5}, d.px);
    assertArrayEquals(new int[] {6}, d.py);
    // This header stops after the height, so the name falls back to the file's own name and the
    // time to an empty string.
    app.fileSelected(write(dir, "short.txt", "1.0\t320\t240", "0\t5\t6\t1\t2\t3"));
    assertEquals("short.txt", app.data.body[1].filename);
    assertEquals("", app.data.body[1].dateString);
  }

  @Test
  void dropImportsAFolderOrLooseFiles() throws IOException {
    File in = goodFolder();
    app.fileSelected(List.of(in));
    assertEquals(2, app.data.num);
    app.data.allclear();
    File other = write(new File(dir, "other"), "c.txt", "1.0\t320\t240\tframe_3.jpg\tt", "0\t1\t2\t3\t4\t5");
    // Loose files are each read, even from different folders, giving three records.
    app.fileSelected(List.of(new File(in, "b.txt"), new File(in, "a.txt"), other));
    assertEquals(3, app.data.num);
  }

  @Test
  void clearKeyDropsDataAndExportFolder() throws IOException {
    app.imfolderSelected(goodFolder());
    key('C');
    assertEquals(0, app.data.num);
    assertEquals("", app.ex_file.export_folder);
  }

  @Test
  void sortingMenuSortsByFilenameAndTime() throws IOException {
    app.imfolderSelected(goodFolder());
    key('S');
    assertEquals(gokuraku_merge.Menu_status.sorting, app.menu_status);
    // Neither sort is active right after the menu opens.
    assertFalse(app.sorting.checkByFilename());
    key('N');
    // A plain character comparison puts frame_10 first, but this sort puts frame_2 first.
    assertEquals("frame_2.jpg", app.data.body[0].filename);
    assertTrue(app.sorting.checkByFilename());
    assertFalse(app.sorting.checkByTime());
    key('T');
    // Sorting by time puts a.txt's 10:00:01 record ahead of 10:00:02.
    assertEquals("frame_10.jpg", app.data.body[0].filename);
    assertTrue(app.sorting.checkByTime());
    key('Q');
    assertEquals(gokuraku_merge.Menu_status.main, app.menu_status);
  }

  @Test
  void exportFolderChoiceReceivesMergedFile() throws IOException {
    app.imfolderSelected(goodFolder());
    File out = new File(dir, "out");
    out.mkdirs();
    // A chosen folder replaces the one set by the import.
    app.exfolderSelected(out);
    key('E');
    assertTrue(new File(out, "merged.txt").isFile());
    assertFalse(new File(dir, "in/merged.txt").exists());
  }

  @Test
  void exportWritesOneLinePerDataInOrderThenClears() throws IOException {
    File in = goodFolder();
    app.imfolderSelected(in);
    key('E');
    // Each line holds the filename, time, scale, width, height, point count, then x and y per
    // point. For a.txt that is 2 points: 10 20 30 40.
    assertEquals(List.of("frame_10.jpg\t2026-01-01 10:00:01\t2.0\t640\t480\t2\t10\t20\t30\t40",
        "frame_2.jpg\t2026-01-01 10:00:02\t1.0\t320\t240\t1\t5\t6"),
        Files.readAllLines(new File(in, "merged.txt").toPath()));
    assertEquals(0, app.data.num);
  }

  @Test
  void readerRefusesMalformedFiles() throws IOException {
    // Every case is read on its own and must leave no record.
    String[][] bad = {
      {"x\t640\t480\tf\td", "0\t1\t2\t3\t4\t5"}, // bad scale
      {"1.0\t0\t480\tf\td", "0\t1\t2\t3\t4\t5"}, // bad width
      {"1.0\t640", "0\t1\t2\t3\t4\t5"}, // no height
      {"1.0\t640\t480\tf\td", "1\t1\t2\t3\t4\t5"}, // first row not 0
      {"1.0\t640\t480\tf\td", "0\t1\t2\t3\t4\t5", "2\t1\t2\t3\t4\t5"}, // numbering out of order
      {"1.0\t640\t480\tf\td", "0\t1\t2\t3\t4"}, // too few fields
      {"1.0\t640\t480\tf\td"}, // no rows
    };
    for (int i = 0; i < bad.length; i++) {
      app.fileSelected(write(dir, "bad" + i + ".txt", bad[i]));
      assertEquals(0, app.data.num, "file " + i);
    }
  }

  @Test
  void exportWritesNothingWithoutDataOrFolder() throws IOException {
    File in = goodFolder();
    app.ex_file.set_export_folder(in.getAbsolutePath());
    // With no data, export writes nothing.
    key('E');
    assertFalse(new File(in, "merged.txt").exists());
    app.imfolderSelected(in);
    // With data but no folder, export writes nothing and the data is kept.
    app.ex_file.export_folder = "";
    key('E');
    assertFalse(new File(in, "merged.txt").exists());
    assertEquals(2, app.data.num);
  }
}
