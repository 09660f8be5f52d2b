/*
 * Exercises the lightbox end to end by calling PictureTest.main with NAME=value arguments,
 * capturing System.out in a buffer and taking the applet from the frame titled "2D Speed test".
 * Each test writes solid-colour PNGs into a temporary folder, starts the program, then polls until
 * the status text or the pixel sampled by Robot settles, or until about ten seconds pass. finish
 * restores System.out and stops and disposes the applet. Tests that start twice call finish
 * between runs, and @After calls it for the last run.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the lightbox as its users do: main with NAME=value arguments,
 * on pictures made here, under a display (xvfb-run).
 */
public class PictureTestTest {
  /**
   * Each test gets a fresh directory, and its path is passed as IMAGESOURCE.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Saved so finish can put the real stream back after each run.
   */
  PrintStream stdout = System.out;
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  PictureTest t;

  // A 40x30 picture of one colour
  void picture(String name, int rgb) throws Exception {
    BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++)
        b.setRGB(x, y, rgb);
    ImageIO.write(b, "png", new File(tmp.getRoot(), name));
  }

  // Start main, status lines into out, and find the applet in its frame
  void start(String... args) throws Exception {
    out.reset();
    // Autoflush pushes each println into out at once, so the polling loop sees lines as they are
    // written.
    System.setOut(new PrintStream(out, true));
    PictureTest.main(args);
    t = null;
    // Disposed frames from earlier runs are no longer displayable, so only the newly opened frame
    // matches; the applet is its first child.
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getTitle().equals("2D Speed test"))
        t = (PictureTest)f.getComponent(0);
    assertNotNull(t);
  }

  void waitFor(BooleanSupplier done) throws Exception {
    // Polls up to 200 times at 50 ms, about 10 s, then returns without failing; the caller's
    // assert reports the result.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
  }

  void assertOut(String want) throws Exception {
    waitFor(() -> out.toString().equals(want));
    assertEquals(want, out.toString());
  }

  String loading(String name) {
    // For a root of /tmp/j1 and name a.png this gives "lightbox: loading image
    // file:/tmp/j1/a.png".
    return "lightbox: loading image file:" + tmp.getRoot() + "/" + name + "\n";
  }

  Color shown() throws Exception {
    Point p = t.getLocationOnScreen();
    // Samples (20,15), the centre of a 40x30 picture, counted from the applet's top-left corner on
    // screen.
    return new Robot().getPixelColor(p.x + 20, p.y + 15);
  }

  // The first picture at full weight, the others black: 255/256 of it
  void assertShowsFirstOf(int r, int g, int b) throws Exception {
    // For 200,100,50: 200*255=51000>>8=199, 100 gives 99 and 50 gives 49.
    Color want = new Color(r * 255 >> 8, g * 255 >> 8, b * 255 >> 8);
    // Robot failures count as "not yet", so polling goes on.
    waitFor(() -> { try { return shown().equals(want); } catch (Exception e) { return false; } });
    assertEquals(want, shown());
  }

  @After public void finish() {
    if (t != null) {
      t.stop();
      ((Frame)t.getParent()).dispose();
    }
    System.setOut(stdout);
  }

  @Test public void startShowsTheBlendAndClearsTheStatus() throws Exception {
    picture("a.png", 0xc86432);
    picture("b.png", 0);
    picture("c.png", 0);
    start("IMAGESOURCE=" + tmp.getRoot(), "IMAGES=a|b|c", "NAMEPATTERN=%N.png",
          "WIDTH=40", "HEIGHT=30");
    // The trailing empty line is the cleared status after the third load.
    String lines = loading("a.png") + loading("b.png") + loading("c.png") + "\n";
    assertOut(lines);
    assertShowsFirstOf(200, 100, 50);
    finish();

    // two pictures blend too, and light adds up to full, spilling into no other channel
    picture("d.png", 0x0000ff);
    start("IMAGESOURCE=" + tmp.getRoot(), "IMAGES=d|d", "NAMEPATTERN=%N.png", "WIDTH=40", "HEIGHT=30");
    // Two full-blue pictures add up to at most 0xff, so blue saturates near the top.
    waitFor(() -> { try { return shown().getBlue() >= 0xfe; } catch (Exception e) { return false; } });
    // Twenty samples over about a second check that no frame spills into red or green.
    for (int i = 0; i < 20; i++, Thread.sleep(50)) {
      Color c = shown();
      assertTrue(c.toString(), c.getRed() == 0 && c.getGreen() == 0 && c.getBlue() >= 0xfe);
    }
  }

  @Test public void rangeCountsDown() throws Exception {
    picture("3.png", 0x3070d0);
    picture("2.png", 0);
    picture("1.png", 0);
    // Built once so the second run, without WIDTH and HEIGHT, must print the same lines.
    String lines = loading("3.png") + loading("2.png") + loading("1.png") + "\n";
    start("IMAGESOURCE=" + tmp.getRoot(), "STARTIMAGE=3", "ENDIMAGE=1", "NAMEPATTERN=%N.png",
          "WIDTH=40", "HEIGHT=30");
    assertOut(lines);
    assertShowsFirstOf(0x30, 0x70, 0xd0);
    finish();

    // STARTIMAGE alone counts down to 1
    start("IMAGESOURCE=" + tmp.getRoot(), "STARTIMAGE=3", "NAMEPATTERN=%N.png");
    assertOut(lines);
  }

  @Test public void namePatternAndImageList() throws Exception {
    start("IMAGESOURCE=" + tmp.getRoot(), "IMAGES=a|b|7", "NAMEPATTERN=%N-%n-%3%x%");
    // For "a", %N and %n both give a, %3 pads it to 00a, and x and the trailing % stay literal.
    // Only the prefix is checked because output after the loads may follow.
    String lines = loading("a-a-00ax%") + loading("b-b-00bx%") + loading("7-7-007x%");
    waitFor(() -> out.toString().startsWith(lines));
    assertTrue(out.toString(), out.toString().startsWith(lines));
  }

  @Test public void errorsLeaveNoAnimation() throws Exception {
    start();
    assertOut("No legal IMAGES, STARTIMAGE, or ENDIMAGE specified.\n");
    // A run with no legal arguments starts no animation thread.
    assertNull(t.imagemuncher);
    finish();

    start("IMAGESOURCE=nosuch:pics");
    assertOut("lightbox: Parse error: java.net.MalformedURLException: unknown protocol: nosuch\n");
    assertNull(t.imagemuncher);
    finish();

    // a bad HREF is reported, then the images are still named, but not loaded
    start("HREF=nosuch:home", "IMAGES=1|2|3");
    assertOut("lightbox: Parse error: java.net.MalformedURLException: unknown protocol: nosuch\n");
    assertNull(t.imagemuncher);
    finish();

    start("IMAGESOURCE=" + tmp.getRoot(), "IMAGES=x|y|z");
    // No x, y or z files exist, so the thread should end after reporting a load error.
    t.imagemuncher.join(10000);
    assertTrue(out.toString(), out.toString().endsWith("Image load error\n"));
    assertNull(t.img);
  }

  @Test public void stopEndsTheThreadAndRestartStartsOver() throws Exception {
    picture("a.png", 0x808080);
    picture("b.png", 0);
    picture("c.png", 0);
    start("IMAGESOURCE=" + tmp.getRoot(), "IMAGES=a|b|c", "NAMEPATTERN=%N.png");
    waitFor(() -> t.img != null);
    Thread first = t.imagemuncher;
    t.stop();
    // Waits up to 10 s for the stopped thread to end.
    first.join(10000);
    assertFalse(first.isAlive());

    t.restart();
    // restart makes a new thread instead of reusing the old one.
    assertNotSame(first, t.imagemuncher);
    waitFor(() -> t.img != null);
    assertNotNull(t.img);
    assertTrue(t.imagemuncher.isAlive());

    // the animation ends once it is no longer the applet's thread, Thread.stop or not
    Thread second = t.imagemuncher;
    // Cleared under the applet's monitor; the old thread is then no longer imagemuncher and must
    // end on its own.
    synchronized (t) { t.imagemuncher = null; }
    second.join(10000);
    assertFalse(second.isAlive());
  }
}
