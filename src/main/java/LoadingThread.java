/**
 * Runs a stage's resource loading on its own thread: hides the menu and sets canvas state -2
 * first, then switches to the stage's state only if loading succeeds.
 */
public final class LoadingThread extends Thread {
    public GameCanvas canvas;
    public int stage;
    public int progress = 0;

    public LoadingThread(GameCanvas canvas, int stage) {
        this.canvas = canvas;
        this.stage = stage;
    }

    public final void run() {
        GameMidlet.menuActive = false;
        canvas.setState(-2);
        if (canvas.loadResources(stage)) {
            progress = 100;
            canvas.setState(stage);
        }
    }
}
