import java.util.ArrayList;
import java.util.List;

import simulator.view.SimpleObjectViewer;
import simulator.view.SimpleObjectViewer.ObjInfo;

/**
* plays the part of a simulator: moves a few tagged objects on a grid for a
* fixed number of steps, drawing each step, then closes the viewer
*/
public class ViewerExample {

    public static void main(String[] args) {
        SimpleObjectViewer viewer = new SimpleObjectViewer("Example", 400, 300, 8, 6);
        double dt = 0.05;
        for (int step = 0; step < 100; step++) {
            List<ObjInfo> objs = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // % 400 and % 300 wrap positions back into the 400 by 300 area; step 150, i 1
                // gives x (450 + 90) % 400 = 140
                objs.add(new ObjInfo("wolf", (step * 3 + i * 90) % 400, 40 + i * 60));
                objs.add(new ObjInfo("sheep", 50 + i * 90, (step * 2 + i * 70) % 300));
            }
            // bear y runs 125 to 174, restarting every 50 steps
            objs.add(new ObjInfo("bear", 200, 150 + (step % 50) - 25, 25));
            viewer.update(objs, step * dt, dt);
        }
        viewer.close();
    }
}
