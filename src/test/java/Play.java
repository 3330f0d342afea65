/**
 * Drives the GameCanvas that CMIDlet made, one tick at a time, as its run loop would: the loop's
 * own thread is stopped first, so that only the test moves the game.
 */
class Play {
    /**
     * Cached on first use; once set, canvas() no longer stops the loop thread.
     */
    static GameCanvas canvas;

    static GameCanvas canvas() throws Exception {
        if (canvas == null) {
            // Waits for the run loop's first frame, so the canvas exists and its thread is
            // running.
            while (GameCanvas.frameCounter == 0) {
                Thread.sleep(20);
            }
            // Ends the run loop, then waits up to 5 s for every thread whose stack is inside
            // GameCanvas.run.
            GameCanvas.running = false;
            // Eight extra slots take in threads that start between activeCount and enumerate.
            Thread[] threads = new Thread[Thread.activeCount() + 8];
            for (int i = Thread.enumerate(threads) - 1; i >= 0; --i) {
                StackTraceElement[] stack = threads[i].getStackTrace();
                for (int j = 0; j < stack.length; ++j) {
                    if (stack[j].getClassName().equals("GameCanvas") && stack[j].getMethodName().equals("run")) {
                        threads[i].join(5000);
                    }
                }
            }
            // Set back to true, because the game and StartTest's exit check read running as its
            // own state.
            GameCanvas.running = true;
            canvas = CMIDlet.midlet.canvas;
        }
        return canvas;
    }

    /** One frame: tick, then render. */
    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            canvas().tick();
            canvas.render();
        }
    }

    /** A key pressed and released between two ticks, then one tick. */
    static void press(int key) throws Exception {
        // Both events arrive before the tick, so the canvas must latch a tap that is already
        // released when it polls.
        canvas().keyPressed(key);
        canvas.keyReleased(key);
        ticks(1);
    }

    /** A key held down for n ticks, then released. */
    static void hold(int key, int n) throws Exception {
        // The key is down for n ticks, and one more tick follows the release: n + 1 ticks in all.
        canvas().keyPressed(key);
        ticks(n);
        canvas.keyReleased(key);
        ticks(1);
    }

    /**
     * The main menu, with nothing loaded: the start-up loader runs first if it has not yet.
     */
    static void menu() throws Exception {
        canvas();
        // frames null means the start-up loader has not run; screen 1 is ticked until it leaves.
        if (Entity.frames == null) {
            GameCanvas.screenState = 1;
            while (GameCanvas.screenState == 1) {
                ticks(1);
            }
        }
        // The world, dialog, cursor and held keys are reset, because statics outlive each test in
        // the shared host.
        World.reset();
        World.canContinue = false;
        GameCanvas.screenState = 3;
        GameCanvas.cursorIndex = 0;
        GameCanvas.showingDialog = false;
        GameCanvas.pressedKeys = 0;
    }

    /** Walks the main menu down to entry i and confirms it. */
    static void choose(int entry) throws Exception {
        while (GameCanvas.cursorIndex != entry) {
            // Depends on -2 moving the cursor on and wrapping until it reaches entry.
            press(-2);
        }
        press(-5);
    }

    /**
     * Loads mission col of row as the briefing's confirm does, and plays on once loaded.
     */
    static void load(int row, int col) throws Exception {
        menu();
        GameCanvas.selectedRow = (byte)row;
        GameCanvas.selectedCol = (byte)col;
        // Screen 15 is the briefing, whose confirm goes to screen 16 while the mission loads.
        GameCanvas.screenState = 15;
        press(-5);
        loading();
    }

    /** Ticks while a mission loads. */
    static void loading() throws Exception {
        while (GameCanvas.screenState == 16) {
            ticks(1);
        }
    }

    /** Puts e at x, y and lets one tick pass. */
    static void at(Entity e, int x, int y) throws Exception {
        // Values outside the short range wrap on the cast.
        e.x = (short)x;
        e.y = (short)y;
        ticks(1);
    }

    /** The level entity of the given kind, the n-th of them in record order. */
    static Entity find(int kind, int n) {
        for (int i = 0; i < World.entities.length; ++i) {
            Entity e = World.entities[i];
            // n is decremented only for entities of the matching kind, because && stops early;
            // null if fewer than n + 1 match.
            if (e != null && e.kind == kind && n-- == 0) {
                return e;
            }
        }
        return null;
    }
}
