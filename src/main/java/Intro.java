/*
 * Runs the start-up menu, a language page followed by a sound page, driven frame by frame from a
 * key bitmask. load builds both pages and sets running; until then frame draws nothing. Picking a
 * language switches the text set and jumps to the sound page. Picking a sound option stores the
 * choice, loads the game resources and hands over to screens[2]. All keys share one countdown, so
 * menu actions repeat at most every 200 ms.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class Intro extends Screen {
    /**
     * Milliseconds left before the next key press is honoured; a negative value means input is
     * open.
     */
    private int remainingMs;
    private long lastFrameTime;
    private long prevFrameTime;
    private long frameDelta;

    private boolean running = false;

    private MenuManager menu;

    public final void load() {
        try {
            // Only the logo's height is kept, and frame uses it to size the white band behind the
            // logo.
            GameData.logoHeight = ImageLoader.loadImage("/content/interface/splash/vrally3d_logo.png").getHeight();
        } catch (Exception ex) {
        }

        menu = new MenuManager();

        // Pages are added to the menu in this order, so index 0 is the language page and index 1,
        // the target of every language item, is the sound page.
        InputChain languagePage = new InputChain();
        InputChain soundPage = new InputChain();

        Widget langBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
        Widget soundBar;

        languagePage.register(new ImageSprite(GameData.graphics,
                "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));

        // "Español"
        langBar.addChild(new MenuItem("Español", GameData.graphics, new ButtonListener() {
            // The language code this item applies; the five language items differ only in their
            // label and this value.
            public int language = 4;
            public final void onPress() {
                GameData.language = language;
                GameData.texts.setLanguage(language);
                getMenu(Intro.this).goTo(1);
            }
            public final boolean canPress() { return true; }
        }));

        // "Italiano"
        langBar.addChild(new MenuItem("Italiano", GameData.graphics, new ButtonListener() {
            public int language = 3;
            public final void onPress() {
                GameData.language = language;
                GameData.texts.setLanguage(language);
                getMenu(Intro.this).goTo(1);
            }
            public final boolean canPress() { return true; }
        }));

        // "Français"
        langBar.addChild(new MenuItem("Français", GameData.graphics, new ButtonListener() {
            public int language = 2;
            public final void onPress() {
                GameData.language = language;
                GameData.texts.setLanguage(language);
                getMenu(Intro.this).goTo(1);
            }
            public final boolean canPress() { return true; }
        }));

        // "Deutsch"
        langBar.addChild(new MenuItem("Deutsch", GameData.graphics, new ButtonListener() {
            public int language = 0;
            public final void onPress() {
                GameData.language = language;
                GameData.texts.setLanguage(language);
                getMenu(Intro.this).goTo(1);
            }
            public final boolean canPress() { return true; }
        }));

        // "English"
        langBar.addChild(new MenuItem("English", GameData.graphics, new ButtonListener() {
            public int language = 1;
            public final void onPress() {
                GameData.language = language;
                GameData.texts.setLanguage(language);
                getMenu(Intro.this).goTo(1);
            }
            public final boolean canPress() { return true; }
        }));

        languagePage.register(langBar);

        // On the sound page the soft-key image is itself a button that turns sound on, like the
        // second bar item.
        soundPage.register(new ImageSprite(GameData.graphics,
                "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, new ButtonListener() {
            private boolean enabled = true;
            public final void onPress() {
                GameData.soundEnabled = enabled;
                // The progress display goes up before the resource load and asset setup, and
                // control switches to screens[2] only after both finish.
                GameData.switcher.showProgress();
                GameScreen.loadResources();
                GameScreen.initAssets();
                GameData.switcher.switchTo(GameData.screens[2]);
            }
            public final boolean canPress() { return true; }
        }));

        soundBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
        soundBar.addChild(new MenuItem(GameData.texts, 7, GameData.graphics, new ButtonListener() {
            // Text id 7 selects sound off and id 6 below selects sound on; the two listeners
            // differ only in this flag.
            private boolean enabled = false;
            public final void onPress() {
                GameData.soundEnabled = enabled;
                GameData.switcher.showProgress();
                GameScreen.loadResources();
                GameScreen.initAssets();
                GameData.switcher.switchTo(GameData.screens[2]);
            }
            public final boolean canPress() { return true; }
        }));
        soundBar.addChild(new MenuItem(GameData.texts, 6, GameData.graphics, new ButtonListener() {
            private boolean enabled = true;
            public final void onPress() {
                GameData.soundEnabled = enabled;
                GameData.switcher.showProgress();
                GameScreen.loadResources();
                GameScreen.initAssets();
                GameData.switcher.switchTo(GameData.screens[2]);
            }
            public final boolean canPress() { return true; }
        }));

        soundPage.register(soundBar);

        menu.addPage(languagePage);
        menu.addPage(soundPage);
        menu.activateFirst();

        // Both timestamps start equal and the countdown starts at zero, so input opens on the
        // first frame whose delta is positive.
        remainingMs = 0;
        frameDelta = 0L;
        prevFrameTime = System.currentTimeMillis();
        lastFrameTime = prevFrameTime;

        running = true;
    }

    public final boolean isLoaded() {
        return running;
    }

    public final void frame(int keys) {
        if (running) {
            prevFrameTime = lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            frameDelta = lastFrameTime - prevFrameTime;
            // With frames 50 ms apart, a press that sets 200 leaves 150, 100, 50, 0 and then -50,
            // so input opens again on the fifth frame.
            remainingMs -= frameDelta;

            // Key presses are accepted only once the repeat delay has run out
            if (remainingMs < 0 && (keys & GameData.downKey) != 0) {
                // Each accepted key resets the countdown, so the later checks in the same frame
                // fail and at most one menu action happens per frame.
                remainingMs = 200;
                menu.focusNext();
            }
            if (remainingMs < 0 && (keys & GameData.upKey) != 0) {
                remainingMs = 200;
                menu.focusPrevious();
            }
            if (remainingMs < 0 && (keys & 0x4000) != 0) {
                remainingMs = 200;
                menu.select();
            }
            if (remainingMs < 0 && (keys & GameCanvas.FIRE_PRESSED) != 0) {
                remainingMs = 200;
                menu.select();
            }

            GameData.graphics.setColor(0);
            GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            GameData.graphics.setColor(16777215);

            // Each layout puts a logo band logoHeight + 10 pixels deep and a 24-pixel soft-key
            // band on opposite edges: top and bottom for layout 0, right and left for 1, left and
            // right for 2.
            switch (GameData.layout) {
                case 0:
                    GameData.graphics.fillRect(0, GameData.screenHeight - 24, GameData.screenWidth, 24);
                    GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight + 10);
                    break;
                case 1:
                    GameData.graphics.fillRect(GameData.screenWidth - GameData.logoHeight - 10, 0,
                            GameData.logoHeight + 10, GameData.screenHeight);
                    GameData.graphics.fillRect(0, 0, 24, GameData.screenHeight);
                    break;
                case 2:
                    GameData.graphics.fillRect(0, 0, GameData.logoHeight + 10, GameData.screenHeight);
                    GameData.graphics.fillRect(GameData.screenWidth - 24, 0, 24, GameData.screenHeight);
                    break;
            }

            menu.draw();
        }
    }

    public final void unload() {
        menu = null;
        // Clearing running makes later frame calls draw nothing until load runs again.
        GameData.introDone = true;
        running = false;
    }

    public final void pause() {
    }

    public final void resume() {
        // After a resume, input is held off for two seconds, and resetting lastFrameTime keeps the
        // paused time out of the next delta.
        remainingMs = 2000;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Static accessor the anonymous listeners use to reach the menu of the enclosing Intro.
     */
    public static MenuManager getMenu(Intro intro) {
        return intro.menu;
    }
}
