/*
 * Exercises the block-and-level editor sketch without a window: each test sets the sketch's mouse
 * or key fields, then calls draw() or keyPressed() so the sketch reacts as it would to a user.
 * start() deletes the .json and .s files in the working directory and builds a fresh sketch
 * through open(), so each test sees only files it wrote itself. The click helpers turn block,
 * swatch, pixel and tile indices into screen points using the layout these tests assume. Tests
 * that call open() a second time check what the saved files carry across a restart.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.data.JSONArray;

/**
 * Drives the sketch headless as draw() sees a user: mouse and key fields set, then draw() or
 * keyPressed(). Runs in the scratch working directory that the build sets (target/scratch).
 */
public class SketchJobsTest {

  /**
   * Replaced by start() before every test.
   */
  sketch_AmigaBlockEditor s;

  @Before
  public void start() {
    // Removes earlier outputs so no test loads level, block or colour files written by another;
    // files of other types stay.
    for (File f : new File(".").getAbsoluteFile().listFiles()) {
      if (f.getName().endsWith(".json") || f.getName().endsWith(".s")) f.delete();
    }
    s = open();
  }

  /**
   * Builds the sketch on an off-screen 1344 by 904 Java2D canvas, so draw() renders and tests can
   * sample pixels with g.get(). beginDraw() runs before setup() so drawing calls have a live
   * canvas, and one draw() runs before any input is simulated.
   */
  static sketch_AmigaBlockEditor open() {
    sketch_AmigaBlockEditor sk = new sketch_AmigaBlockEditor();
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(sk);
    g.setPrimary(false);
    g.setSize(1344, 904);
    g.beginDraw();
    sk.g = g;
    sk.sketchPath(); // as PApplet.runSketch() sets it before setup(): the working directory
    sk.setup();
    sk.draw();
    return sk;
  }

  /** A press held for the given number of frames, then released. */
  void press(int x, int y, int frames) {
    s.mouseX = x;
    s.mouseY = y;
    s.mousePressed = true;
    // Each held frame calls draw() with the button down; the final draw() with it up shows the
    // release, which the once-per-press tests rely on.
    for (int i = 0; i < frames; i++) s.draw();
    s.mousePressed = false;
    s.draw();
  }

  void click(int x, int y) { press(x, y, 1); }

  /**
   * The picker has 12 blocks per row in 32 px cells from (288, 100), and 5 px puts the click
   * inside the cell: block 29 is row 2, column 5, clicked at (453, 169).
   */
  void selectBlock(int n) { click(288 + (n % 12) * 32 + 5, 100 + (n / 12) * 32 + 5); }

  /**
   * Swatches run 8 per row in 32 px cells from (10, 456): colour 10 is row 1, column 2, clicked at
   * (79, 493).
   */
  void paint(int h) { click(10 + (h % 8) * 32 + 5, 456 + (h / 8) * 32 + 5); }

  /**
   * The zoomed block shows each of its 16 by 16 pixels as a 16 px square from (10, 100); pixel (3,
   * 7) is clicked at (63, 217).
   */
  void drawPixel(int x, int y) { click(10 + 16 * x + 5, 100 + 16 * y + 5); }

  /**
   * Reads from whichever block is selected, so it follows the last selectBlock().
   */
  int pixel(int x, int y) { return s.arrBlocks[s.selectedBlock].getBlockPixel(x, y); }

  /**
   * Playfield tiles are 32 px from (690, 125); tile (10, 5) is clicked at (1015, 290).
   */
  void placeTile(int c, int r) { click(690 + 32 * c + 5, 125 + 32 * r + 5); }

  String read(String name) throws Exception { return new String(Files.readAllBytes(Paths.get(name))); }

  @Test
  public void startLoadsSizeLevelBlocksAndColoursFromTheWorkingDirectory() {
    // A width factor of 2 with height 1 gives 40 columns by 16 rows, as the reopened sketch is
    // expected to show.
    s.updatePlayfield(2, 1);
    s.saveSizePlayfield();
    s.arrPlayfield[41] = 9;
    s.backgroundColor = 4;
    s.storePlayfield();
    s.arrBlocks[3].setBlockPixel(2, 1, 6);
    s.c64ColorRGB[6].init(1, 2, 3);
    s.saveBlocks();

    sketch_AmigaBlockEditor next = open();
    assertEquals(2, next.screenFactorX);
    assertEquals(40 * 16, next.arrPlayfield.length);
    assertEquals(9, next.arrPlayfield[41]);
    assertEquals(4, next.backgroundColor);
    assertEquals(6, next.arrBlocks[3].getBlockPixel(2, 1));
    assertEquals(2, next.c64ColorRGB[6].systemG);
  }

  @Test
  public void clickInPickerSelectsBlock() {
    selectBlock(29);
    assertEquals(29, s.selectedBlock);
  }

  @Test
  public void drawToolPaintsClickedAndDraggedPixels() {
    paint(5);
    click(20, 370);
    s.mouseX = 10 + 16 * 3 + 5;
    s.mouseY = 100 + 16 * 7 + 5;
    s.mousePressed = true;
    s.draw();
    s.mouseX += 16;
    s.draw();
    assertEquals(5, pixel(3, 7));
    assertEquals(5, pixel(4, 7));
    assertEquals(0, pixel(5, 7));
  }

  @Test
  public void floodFillTakesTheFourConnectedRegionOncePerPress() {
    paint(2);
    // A column of colour 2 at x = 8 splits the block into two regions, and the lone pixel at (3,
    // 3) differs from the left region's colour, so the fill must go round it.
    for (int y = 0; y < 16; y++) drawPixel(8, y);
    drawPixel(3, 3);
    paint(5);
    click(80, 370);
    assertEquals("f", s.toolSelected);
    // Held on the left region, then dragged into the right one: only the first is filled.
    s.mouseX = 10 + 5;
    s.mouseY = 100 + 5;
    s.mousePressed = true;
    s.draw();
    s.mouseX = 10 + 16 * 12 + 5;
    s.draw();
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        // Left of the barrier becomes 5, the barrier keeps 2, and the right region stays 0 even
        // though the mouse was dragged into it.
        int expected = x < 8 ? 5 : x == 8 ? 2 : 0;
        if (x == 3 && y == 3) expected = 2;
        assertEquals("pixel " + x + "," + y, expected, pixel(x, y));
      }
    }
  }

  @Test
  public void clearAndRandomRefillTheBlock() {
    click(80, 392);
    int[] seen = new int[16];
    // Counts how many pixels have each colour; more than one colour in use shows the refill did
    // not write a single value.
    for (int i = 0; i < 256; i++) seen[pixel(i % 16, i / 16)]++;
    int used = 0;
    for (int n : seen) if (n > 0) used++;
    assertTrue(used > 1);
    click(20, 392);
    for (int i = 0; i < 256; i++) assertEquals(s.backgroundColor, pixel(i % 16, i / 16));
  }

  @Test
  public void copyAndPasteCopyPixelsByValue() {
    selectBlock(1);
    paint(7);
    drawPixel(2, 2);
    click(130, 392);
    selectBlock(2);
    click(180, 392);
    assertEquals(7, pixel(2, 2));
    selectBlock(1);
    paint(3);
    drawPixel(2, 2);
    // Painting block 1 again must leave block 2 unchanged, which shows the paste copied values
    // rather than sharing the pixel array.
    assertEquals(7, s.arrBlocks[2].getBlockPixel(2, 2));
  }

  @Test
  public void mirrorButtonsFlipOncePerHeldPress() {
    paint(7);
    drawPixel(0, 3);
    // Held for two frames; the horizontal mirror maps x to 15 - x, so one flip moves (0, 3) to
    // (15, 3), and a second flip would have moved it back.
    press(20, 414, 2);
    assertEquals(7, pixel(15, 3));
    assertEquals(0, pixel(0, 3));
    press(80, 414, 2);
    // The vertical mirror maps y to 15 - y: (15, 3) goes to (15, 12).
    assertEquals(7, pixel(15, 12));
    assertEquals(0, pixel(15, 3));
  }

  @Test
  public void shiftButtonsMoveOnePixelAndWrap() {
    paint(7);
    drawPixel(0, 0);
    drawPixel(5, 5);
    // Shifting left wraps column 0 to 15: (0, 0) goes to (15, 0) and (5, 5) to (4, 5); shifting up
    // then wraps (15, 0) to (15, 15) and moves (4, 5) to (4, 4).
    press(130, 414, 2);
    assertEquals(7, pixel(15, 0));
    assertEquals(7, pixel(4, 5));
    press(180, 414, 2);
    assertEquals(7, pixel(15, 15));
    assertEquals(7, pixel(4, 4));
  }

  @Test
  public void swatchSetsPaintColour() {
    paint(10);
    assertEquals(10, s.paintColor);
  }

  @Test
  public void colourBarsSetTheChannelAndRecolourItsPixels() {
    paint(5);
    drawPixel(1, 1);
    // The bars use 15 px per step, so x = 150 picks step 9 on the green bar at y = 625 and x = 15
    // picks step 0 on the red bar at y = 605.
    click(10 + 15 * 9 + 5, 625);
    click(10 + 15 * 0 + 5, 605);
    assertEquals(9, s.c64ColorRGB[5].systemG);
    assertEquals(0, s.c64ColorRGB[5].systemR);
    // Samples the centre (34, 124) of the zoomed pixel (1, 1); the 4-bit green 9 is expected as 9
    // * 16 = 144 in the 8-bit green byte.
    int shown = s.g.get(10 + 16 + 8, 100 + 16 + 8);
    assertEquals(9 * 16, (shown >> 8) & 0xff);
    assertEquals(0, (shown >> 16) & 0xff);
  }

  @Test
  public void saveBlocksWritesJsonAndBitplaneAndColourExports() throws Exception {
    s.arrBlocks[0].setBlockPixel(0, 0, 5);
    s.c64ColorRGB[1].init(12, 0, 12);
    click(520, 70);
    // 256 blocks of 256 pixels each give 65536 entries.
    assertEquals(256 * 256, s.loadJSONArray("blocks.json").size());
    String asm = read("blocksall.s");
    assertTrue(asm.contains("block168:"));
    assertFalse(asm.contains("block169:"));
    // Colour 5 is 0101: planes 0 and 2 get the bit.
    String block0 = asm.substring(asm.indexOf("block0:"), asm.indexOf("block1:"));
    // Pixel (0, 0) is the leftmost bit of each row's first byte.
    assertTrue(block0.contains("; plane_0\n\t\tdc.b %10000000,%00000000"));
    assertTrue(block0.contains("; plane_1\n\t\tdc.b %00000000,%00000000"));
    assertTrue(block0.contains("; plane_2\n\t\tdc.b %10000000,%00000000"));
    // Four planes of 16 rows give 64 dc.b lines per block.
    assertEquals(16 * 4, block0.split("dc.b").length - 1);
    assertEquals(32, s.loadJSONArray("colors.json").size());
    // Colour 0 comes first as $0000, then colour 1 with components 12, 0, 12 as $0c0c.
    assertTrue(read("colors.s").contains("dc.w $0000,$0c0c,"));
  }

  @Test
  public void loadBlocksReadsBackBlocksAndPalette() {
    s.arrBlocks[4].setBlockPixel(3, 3, 9);
    s.c64ColorRGB[9].init(15, 1, 2);
    click(520, 70);
    s.arrBlocks[4].setBlockPixel(3, 3, 0);
    s.c64ColorRGB[9].init(0, 0, 0);
    click(460, 70);
    assertEquals(9, s.arrBlocks[4].getBlockPixel(3, 3));
    assertEquals(15, s.c64ColorRGB[9].systemR);
    // The loaded 4-bit red 15 also sets the 8-bit r to 15 * 16 = 240.
    assertEquals(240, s.c64ColorRGB[9].r);
  }

  @Test
  public void placingATileSetsItAndMovesTheClampedZoomView() {
    selectBlock(7);
    placeTile(10, 5);
    assertEquals(7, s.arrPlayfield[5 * 20 + 10]);
    // The zoom view starts 3 columns left and 2 rows above the placed tile: 10 - 3 = 7 and 5 - 2 =
    // 3; for tile (1, 1) this gives -2 and -1, which are clamped to 0.
    assertEquals(7, s.startXFocus);
    assertEquals(3, s.startYFocus);
    placeTile(1, 1);
    assertEquals(0, s.startXFocus);
    assertEquals(0, s.startYFocus);
    // Hovering without a press updates the pointer fields to the tile under the mouse and its
    // value.
    s.mouseX = 690 + 32 * 10 + 5;
    s.mouseY = 125 + 32 * 5 + 5;
    s.draw();
    assertEquals(10, s.mousePointerX16);
    assertEquals(5, s.mousePointerY16);
    assertEquals(7, s.mousePointerValue);
  }

  @Test
  public void levelButtonsClearAndLoadTheirLevel() {
    s.actualLevel = 25;
    s.arrPlayfield[3] = 8;
    s.backgroundColor = 2;
    s.borderColor = 6;
    s.storePlayfield();
    s.backgroundColor = 0;
    s.borderColor = 0;
    // Level 3's file was deleted in start(), so selecting it leaves an empty playfield; the second
    // row of buttons then reaches level 25, whose stored tiles and colours come back.
    click(895 + 20 * 3 + 5, 65);
    assertEquals(3, s.actualLevel);
    assertEquals(0, s.arrPlayfield[3]);
    click(870 + 20 * 4 + 5, 95);
    assertEquals(25, s.actualLevel);
    assertEquals(8, s.arrPlayfield[3]);
    assertEquals(0, s.arrPlayfield[4]);
    assertEquals(2, s.backgroundColor);
    assertEquals(6, s.borderColor);
  }

  @Test
  public void saveLevelWritesAttributeRecordsThenTilesAndAsm() throws Exception {
    selectBlock(7);
    placeTile(19, 0);
    s.backgroundColor = 1;
    click(1280, 100);
    JSONArray level = s.loadJSONArray("level0.json");
    // Four attribute records come before the 320 tiles of a 20 by 16 playfield.
    assertEquals(4 + 320, level.size());
    for (int i = 0; i < 4; i++) assertEquals(1, level.getJSONObject(i).getInt("attribute"));
    assertEquals(1, level.getJSONObject(0).getInt("background"));
    assertEquals(0, level.getJSONObject(4 + 19).getInt("attribute"));
    assertEquals(7, level.getJSONObject(4 + 19).getInt("tile"));
    String asm = read("level0.s");
    assertTrue(asm.startsWith("level_0:"));
    assertTrue(asm.contains("dc.b 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,7\n"));
    // One dc.b line per row plus one for the colours.
    assertEquals(16 + 1, asm.split("dc.b").length - 1);
    assertTrue(asm.contains("level_0_colors:\n\t\t      dc.b 1,0"));
  }

  @Test
  public void levelClearCopyAndPasteKeepTilesAndColours() {
    selectBlock(7);
    placeTile(2, 2);
    s.backgroundColor = 2;
    s.borderColor = 3;
    // Copies the level, then clears it; the paste below brings back the tile and both colours.
    click(820, 70);
    click(770, 70);
    assertEquals(0, s.arrPlayfield[2 * 20 + 2]);
    s.backgroundColor = 0;
    s.borderColor = 0;
    click(860, 70);
    assertEquals(7, s.arrPlayfield[2 * 20 + 2]);
    assertEquals(2, s.backgroundColor);
    assertEquals(3, s.borderColor);
  }

  @Test
  public void scrollUpMovesRowsOnceAndWrapsTheTopRow() {
    s.arrPlayfield[0] = 4;
    s.arrPlayfield[20 + 1] = 5;
    // Scrolling up moves row 1 into row 0 and wraps row 0 to row 15; the two-frame press must
    // scroll only once.
    press(695, 100, 2);
    assertEquals(4, s.arrPlayfield[15 * 20]);
    assertEquals(5, s.arrPlayfield[1]);
    assertEquals(0, s.arrPlayfield[0]);
    // Wider and taller playfields scroll by their own rows.
    s.updatePlayfield(2, 2);
    s.arrPlayfield[40 + 25] = 6;
    s.arrPlayfield[7] = 8;
    click(695, 100);
    assertEquals(6, s.arrPlayfield[25]);
    assertEquals(8, s.arrPlayfield[31 * 40 + 7]);
  }

  @Test
  public void sizeButtonsResizeStoreAndSurviveARestart() {
    s.arrPlayfield[5] = 3;
    s.storePlayfield();
    press(860, 15, 2);
    assertEquals(2, s.screenFactorX);
    assertEquals(40 * 16, s.arrPlayfield.length);
    // Resizing keeps stored tiles at their index.
    assertEquals(3, s.arrPlayfield[5]);
    click(905, 40);
    assertEquals(3, s.screenFactorY);
    // A height factor of 3 gives 48 rows of 40 columns.
    assertEquals(40 * 48, s.arrPlayfield.length);
    // At factor 3 a tile is 10 px and still shows its block: tile 0 at (690, 125).
    for (int i = 0; i < 256; i++) s.arrBlocks[0].setBlockPixel(i % 16, i / 16, 1);
    s.c64ColorRGB[1].init(15, 0, 0);
    s.draw();
    int shown = s.g.get(695, 130);
    assertTrue(s.red(shown) > 150 && s.green(shown) < 50);
    // A fresh sketch must read back both factors from the files saved by the resize.
    sketch_AmigaBlockEditor next = open();
    assertEquals(2, next.screenFactorX);
    assertEquals(3, next.screenFactorY);
  }

  @Test
  public void rowMarkerPutsRowNumberInTextField() throws Exception {
    click(1336, 125 + 32 * 4 + 5);
    // The text field keeps its text private, so reflection reads it.
    Field text = s.txf.getClass().getDeclaredField("text");
    text.setAccessible(true);
    assertEquals("4", text.get(s.txf));
  }

  @Test
  public void arrowsAndWasdMoveTheZoomView() {
    // Arrow keys arrive as CODED with keyCode set; letter keys set both key and keyCode.
    s.key = PApplet.CODED;
    s.keyCode = PApplet.RIGHT;
    s.keyPressed();
    s.keyCode = PApplet.DOWN;
    s.keyPressed();
    s.key = 'd';
    s.keyCode = 'D';
    s.keyPressed();
    s.key = 'w';
    s.keyCode = 'W';
    s.keyPressed();
    // Two moves right from column 3 give 5; the down and up presses cancel, leaving row 2.
    assertEquals(3 + 2, s.startXFocus);
    assertEquals(2, s.startYFocus);
  }
}
