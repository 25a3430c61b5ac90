package simulator.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
* a simple window that displays tagged objects on a grid
*/
public class SimpleObjectViewer {

    private static final int MARGIN = 5;

    // default random seed
    private static final long _DEFAULT_SEED = 2l;

    // default size of objects
    private static final int _SIZE = 10;

    // the component in which to draw objects
    private JComponent _canvas;

    // width and heigh of the canvas
    private int _width;
    private int _height;

    // number of rows and columns in this canvas
    private int _rows;
    private int _cols;

    // width and heigh of the _regions in this canvas
    private int _rwidth;
    private int _rheight;

    // tag, position and size of an object to draw
    public record ObjInfo(String tag, int x, int y, int size) {

        public ObjInfo(String tag, int x, int y) {
            // Objects created without a size use the default _SIZE of 10.
            this(tag, x, y, _SIZE);
        }
    };

    private volatile List<ObjInfo> _objs = new LinkedList<>();
    private volatile Double _time = 0.0;

    volatile Long last_time = null;

    // number of objects with a given tag
    private static class TagInfo {

        private Integer _count;

        TagInfo(Integer count) {
            _count = count;
        }
    }

    // colour assigned to each tag
    private Map<String, Color> _colorInfo = new HashMap<>();

    // random numbers generator
    private Random _rand = new Random();

    // the GUI for this type of viewer
    private JFrame _frame;

    // the font to be used to print text in the viewer
    private Font _font = new Font("Arial", Font.BOLD, 12);

    public SimpleObjectViewer(String title, int width, int height, int cols, int rows) {
        this(title, width, height, cols, rows, _DEFAULT_SEED);
    }

    public SimpleObjectViewer(String title, int width, int height, int cols, int rows, long seed) {
        try {
            // invokeAndWait means all fields are set before the constructor returns. Any failure
            // ends the program.
            SwingUtilities.invokeAndWait(() -> initGUI(title, width, height, cols, rows, seed));
        } catch (InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
            System.exit(0);
        }
    }

    // GUI stuff
    private void initGUI(String title, int width, int height, int cols, int rows, long seed) {
        _width = width;
        _height = height;

        _cols = cols;
        _rows = rows;

        // Integer division drops the remainder. With a width of 810 and 20 columns, each cell is
        // 40 px and the grid spans only 800 px. A column or row count of zero throws
        // ArithmeticException.
        _rwidth = _width / _cols;
        _rheight = _height / _rows;

        // initialise the random number generator
        _rand.setSeed(seed);

        _frame = new JFrame(title == null ? "[OBJECT VIEWER]" : title);
        JPanel main_panel = new JPanel(new BorderLayout());
        _frame.setContentPane(main_panel);

        _canvas = new JComponent() {

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                Graphics2D gr = (Graphics2D) g;

                gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                drawObjects(gr, _objs, _time);
            }
        };

        // The canvas adds MARGIN on each side, so a width of 800 becomes 810.
        _canvas.setPreferredSize(new Dimension(_width + 2 * MARGIN, _height + 2 * MARGIN));
        _canvas.setSize(new Dimension(_width + 2 * MARGIN, _height + 2 * MARGIN));
        _canvas.setBackground(Color.WHITE);
        main_panel.add(_canvas, BorderLayout.CENTER);

        _frame.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    System.exit(0);
            }
        });

        _frame.pack();
        _frame.setVisible(true);
        _frame.setResizable(false);
        _frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    // draw the animals
    private void drawObjects(Graphics2D g, List<ObjInfo> animals, Double time) {

        // create the map for storing the animal kinds for displaying information
        Map<String, TagInfo> _kindsInfo = new HashMap<>();

        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, _width + 2 * MARGIN, _height + 2 * MARGIN);

        // draw the vertical lines
        g.setColor(Color.LIGHT_GRAY);

        for (int i = 0; i <= _cols; i++) {
            int x = i * _rwidth + MARGIN;
            g.drawLine(x, MARGIN, x, _height + MARGIN);
        }

        // draw the horizontal lines
        for (int i = 0; i <= _rows; i++) {
            int y = i * _rheight + MARGIN;
            g.drawLine(MARGIN, y, _width + MARGIN, y);
        }

        // draw each animal
        for (ObjInfo a : animals) {

            // the object's position is its center, shifted by the margin
            int x = a.x() + MARGIN;
            int y = a.y() + MARGIN;
            int size = a.size();

            // get the corresponding color for this animal (set randomly)
            Color c = _colorInfo.get(a.tag());

            // if no color yet, assign a random one
            if (c == null) {
                // A tag gets a colour the first time it is drawn and keeps it across frames.
                // Because the generator is seeded, the same order of first appearances gives the
                // same colours. Color(int) uses only the low 24 bits, so the colour is always
                // opaque.
                c = new Color(_rand.nextInt());
                _colorInfo.put(a.tag(), c);
            }

            // draw it
            g.setColor(c);
            // The object's x and y are its centre. A size of 10 fills a 10x10 rounded square from
            // centre−5 to centre+5, with corner arcs of 5.
            g.fillRoundRect(x - size / 2, y - size / 2, size, size, size / 2, size / 2);

            // update the corresponding animal information
            TagInfo i = _kindsInfo.get(a.tag());

            if (i == null) {
                i = new TagInfo(0);
                _kindsInfo.put(a.tag(), i);
            }
            i._count = i._count + 1;
        }

        g.setFont(_font);

        // current y position for writing text
        int y = MARGIN;

        if (_time != null) {
            // Each text line is 20 px below the previous one. The first line sits at y = 25.
            y += 20;
            g.setColor(Color.BLACK);
            g.drawString("Time: " + String.format("%.3f", time), 15, y);
        }

        // draw the text with the animals information
        for (Map.Entry<String, TagInfo> a : _kindsInfo.entrySet()) {
            y += 20;
            g.setColor(_colorInfo.get(a.getKey()));
            g.drawString(a.getKey() + ": " + a.getValue()._count, 15, y);
        }
    }

    // update list of objects
    private void refresh(List<ObjInfo> objs, Double time) {
        _objs = objs;
        _time = time;
        _canvas.repaint();
    }

    // update the viewer with the objs info and time (if != null), and consider
    // delta time (if != null) until next drawing
    public void update(List<ObjInfo> objs, Double time, Double dt) {

        long curr_time = System.currentTimeMillis();

        // Painting happens later on the Swing thread. The list is stored by reference, not copied,
        // so it is read whenever the canvas repaints.
        SwingUtilities.invokeLater(() -> refresh(objs, time));
        if (dt != null) {

            if (last_time != null) {

                // Throttles callers so that successive updates are at least dt seconds apart. With
                // dt = 0.05 the target is 50 ms; if 20 ms have passed since the last update, the
                // thread sleeps 30 ms.
                long rt = curr_time - last_time;
                long dt_ms = (int) (1000.0 * dt);

                if (rt < dt_ms) {
                    try {
                        Thread.sleep(dt_ms - rt);
                    } catch (InterruptedException e) {
                    }
                }
                // The time is read after the sleep, so the next interval is measured from when
                // this call resumed.
                last_time = System.currentTimeMillis();
            } else
                last_time = curr_time;
        }
    }

    // update the viewer with the objs info and time (if != null)
    public void update(List<ObjInfo> objs, Double time) {
        update(objs, time, null);
    }

    // update the viewer with the objs info
    public void update(List<ObjInfo> objs) {
        update(objs, null, null);
    }

    // close the viewer
    public void close() {
        try {
            SwingUtilities.invokeAndWait(() -> {
                _frame.dispose();
            });
        } catch (InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
            System.exit(0);
        }
    }
}
