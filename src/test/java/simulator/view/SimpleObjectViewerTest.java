/*
 * Tests for the viewer: each finds the viewer's window by title, paints its canvas into an
 * offscreen image on the event thread, and checks pixels for the grid, the tag colours, the legend
 * and the time. Text is checked by drawing the expected lines into a blank image with the same
 * font and hints, then comparing one region pixel by pixel. Pacing is measured with the wall
 * clock. ESC is tested by running this class's main in a child JVM and reading its exit status.
 */
package simulator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import simulator.view.SimpleObjectViewer.ObjInfo;

public class SimpleObjectViewerTest {

    private static final int WHITE = Color.WHITE.getRGB();

    // the displayable frame with the given title
    private static JFrame frame(String title) {
        // Frame.getFrames also returns disposed frames, so the isDisplayable check keeps an
        // earlier test's window with the same title from matching.
        for (Frame f : Frame.getFrames())
            if (f.isDisplayable() && title.equals(f.getTitle()))
                return (JFrame) f;
        throw new AssertionError("no frame " + title);
    }

    // paint the viewer's canvas on the event thread, after the queued updates
    private static BufferedImage paint(String title) throws Exception {
        // Assumes the canvas is the first component of the content pane.
        JComponent canvas = (JComponent) frame(title).getContentPane().getComponent(0);
        BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> canvas.paint(img.createGraphics()));
        return img;
    }

    // the canvas's text must be the given lines, in the given colours, written as
    // the viewer writes its time and legend
    private static void assertText(BufferedImage img, String[] lines, int... rgbs) {
        BufferedImage exp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = exp.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, exp.getWidth(), exp.getHeight());
        g.setFont(new Font("Arial", Font.BOLD, 12));
        for (int i = 0; i < lines.length; i++) {
            g.setColor(new Color(rgbs[i]));
            g.drawString(lines[i], 15, 25 + 20 * i);
        }
        // The region covers the three baselines at y 25, 45 and 65 from x 15, and it stays small
        // so that objects drawn elsewhere on the canvas cannot touch it.
        for (int x = 12; x < 100; x++)
            for (int y = 8; y < 70; y++)
                assertEquals(exp.getRGB(x, y), img.getRGB(x, y));
    }

    @Test
    public void opensWindowWithTitleAndGrid() throws Exception {
        new SimpleObjectViewer("open", 200, 120, 4, 2);
        // A null title must give the default title, and the extra sixth argument must not change
        // the layout.
        new SimpleObjectViewer(null, 200, 120, 4, 2, 5);
        for (String title : new String[] { "open", "[OBJECT VIEWER]" }) {
            JFrame f = frame(title);
            assertTrue(f.isVisible());
            assertFalse(f.isResizable());
            BufferedImage img = paint(title);
            // The canvas is 10 pixels larger than the requested 200 by 120 in each direction.
            assertEquals(210, img.getWidth());
            assertEquals(130, img.getHeight());
            // With a 5 pixel offset, 4 columns over 200 give lines at 5 + 3*50 = 155, and 2 rows
            // over 120 give a line at 5 + 60 = 65; the pixel one step past each line is white.
            int gray = img.getRGB(155, 90);
            assertNotEquals(WHITE, gray);
            assertEquals(WHITE, img.getRGB(156, 90));
            assertEquals(gray, img.getRGB(130, 65));
            assertEquals(WHITE, img.getRGB(130, 66));
            f.dispose();
        }
    }

    @Test
    public void showsObjectsInTagColoursWithLegendAndTime() throws Exception {
        List<ObjInfo> objs = List.of(new ObjInfo("a", 200, 60), new ObjInfo("a", 150, 80),
                new ObjInfo("b", 300, 150, 30));
        SimpleObjectViewer v = new SimpleObjectViewer("show", 400, 200, 4, 2, 9);
        new SimpleObjectViewer("same seed", 400, 200, 4, 2, 9).update(objs, 1.5);
        v.update(objs, 1.5);
        BufferedImage img = paint("show");
        // Each sample lies 5 pixels past its object's point. b's size of 30 reaches x 317, while
        // a, at its default size, leaves x 217 white.
        int a = img.getRGB(205, 65), b = img.getRGB(305, 155);
        assertEquals(a, img.getRGB(155, 85));
        assertNotEquals(WHITE, a);
        assertNotEquals(a, b);
        assertEquals(b, img.getRGB(317, 155));
        assertEquals(WHITE, img.getRGB(217, 65));
        assertEquals(a, paint("same seed").getRGB(205, 65));
        // The expected time string is built with the same %.3f format, so it matches under the
        // default locale.
        String time = "Time: " + String.format("%.3f", 1.5);
        // The legend counts objects per tag: "a" occurs twice.
        assertText(img, new String[] { time, "a: 2", "b: 1" }, Color.BLACK.getRGB(), a, b);

        // Without a time, the legend moves up to the first line and the objects stay where they
        // were.
        v.update(objs);
        img = paint("show");
        assertEquals(a, img.getRGB(205, 65));
        assertEquals(b, img.getRGB(305, 155));
        assertText(img, new String[] { "a: 2", "b: 1" }, a, b);
        v.close();
        frame("same seed").dispose();
    }

    @Test
    public void pacesDrawingByDt() {
        SimpleObjectViewer v = new SimpleObjectViewer("pace", 100, 100, 1, 1);
        long start = System.nanoTime();
        // The first of the six updates has no wait before it, so five intervals of dt are
        // expected.
        for (int i = 0; i < 6; i++)
            v.update(List.of(), i * 0.1, 0.1);
        // 5 x dt, less up to a millisecond a call that the millisecond clock may lose
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500 - 6));
        v.close();
    }

    @Test
    public void closeDisposesWindow() {
        SimpleObjectViewer v = new SimpleObjectViewer("close", 100, 100, 1, 1);
        JFrame f = frame("close");
        v.close();
        assertFalse(f.isDisplayable());
    }

    @Test
    public void escapeEndsProgram() throws Exception {
        // Starts the same java executable with the same classpath to run main below.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), SimpleObjectViewerTest.class.getName()).inheritIO().start();
        // Waiting 20 seconds outlasts the child's 15 second sleep, so a child that ignores ESC
        // still ends here, with status 1.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    // child program of escapeEndsProgram: ESC in the window must end it with status 0
    public static void main(String[] args) throws Exception {
        new SimpleObjectViewer("esc", 100, 100, 1, 1);
        JFrame f = frame("esc");
        // The key press is dispatched on the event thread, as a real key event would be.
        SwingUtilities.invokeLater(() -> f.dispatchEvent(
                new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        Thread.sleep(15000);
        // Reached only if ESC did not end the program.
        System.exit(1);
    }
}
