package unnamed;

import java.util.TimerTask;

/** Repaints the splash, whose paint moves the loading strip one step. */
public final class LoadingAnimation extends TimerTask {
    public final void run() {
        if (AlertScreen.current == SplashScreen.instance) {
            AlertScreen.refresh();
        }
    }
}
