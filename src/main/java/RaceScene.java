/*
 * Runs one race inside a Screen: load builds the track, both cars, the cameras, two recorders, the
 * HUD and a two-page pause menu, and unload tears all of it down again. Each frame call clears the
 * screen, draws the world and the overlay, and advances the simulation in fixed 50 ms steps. Steps
 * run only once the intro has been dismissed and the 4000 ms countdown has dropped below zero.
 * Steps record the player into recorders[0] and play any ghost from recorders[1]. Once the player
 * finishes and a 3 second delay runs out, raceState moves from 0 to 1 and both recordings loop as
 * a replay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * A Screen whose lifecycle is load, repeated frame calls, and unload; isLoaded reports whether
 * load has completed and unload has not yet run.
 */
public final class RaceScene extends Screen {
    private SceneGraph scene;
    private PhysicsWorld physicsWorld;

    /**
     * 0 while racing and 1 once the finish delay has expired and the replay loop has taken over.
     */
    public int raceState;
    private Car playerCar;
    private Car opponentCar;
    private long elapsedTime;
    private long frameDelta;
    private long prevFrameTime;
    /**
     * Leftover milliseconds not yet consumed by a 50 ms simulation step, carried from frame to
     * frame.
     */
    private long accumulator;
    private long lastFrameTime;
    private CameraOffset playerPosition;
    private CameraOffset opponentPosition;
    private Camera chaseCamera;

    private String levelName;
    /**
     * -1 until a car finishes; frame then sets 1 when the player crossed first and 0 when the
     * opponent did.
     */
    public int raceResult;

    public int keysPressed;
    private Image[] countdownImages;
    /**
     * Starts at 4000 and counts down in drawOverlay; the simulation only steps once it is below
     * zero.
     */
    private long countdownMs;
    /**
     * Shared blink timer for the result, replay and wrong-way texts: each text is drawn while the
     * timer is negative, and the timer is reset to a positive value once it falls far enough.
     */
    private long messageTimer;
    private Image pauseImage;
    private Image playImage;
    private Image wrongWayImage;
    /**
     * Milliseconds left before fire, pause, menu focus or camera toggles are accepted again; each
     * accepted press sets it to 1000.
     */
    private long buttonCooldown;

    private int backgroundColor;

    public boolean[] countdownPlayed;
    /**
     * Recorded ghost bytes handed to recorders[1]; when null, no opponent is interpolated or
     * drawn.
     */
    public byte[] ghostData = null;
    /**
     * recorders[0] captures the player run and recorders[1] plays back ghostData; both are rewound
     * together whenever a replay starts or loops.
     */
    private Quaternion[] recorders;
    /**
     * Scratch 16-float buffer filled by the player transform and replaced by each interpolateFrame
     * result.
     */
    private float[] matrixBuffer = null;
    /**
     * Playback clock in milliseconds for the replay, reset to 0 after passing elapsedTime.
     */
    private long replayTime;
    /**
     * Milliseconds to keep racing mode after the player finishes before switching to the replay.
     */
    private long finishDelay;
    /**
     * True while the brake key has switched to CameraDefaults.mapCamera; steering then also pans
     * via NitroControl.
     */
    private boolean altCameraActive;
    private Camera replayCamera;
    private boolean moving;
    /**
     * Exponentially smoothed copy of averageSpeed that drives the speedometer.
     */
    private float smoothedSpeed;
    /**
     * Distance per millisecond over the last sample window; above 0.1 marks the car as moving.
     */
    private float averageSpeed;
    /**
     * Frames left until the next speed sample.
     */
    private int speedSampleCounter;
    /**
     * Position at the last speed sample, then briefly the displacement since it.
     */
    private int sampleX, sampleY;
    private int sampleTicks;

    public MenuManager pauseMenu;

    private Hud raceHud;

    private boolean pauseMenuShown = false;
    private boolean paused;
    private boolean showIntro;
    private CameraController cameraController;
    /**
     * Milliseconds until another gear shift is allowed, lowered once per frame and set to 100
     * after each shift.
     */
    private int shiftCooldown;
    /**
     * Set at the very end of load and cleared in unload, so frame does nothing until loading has
     * fully finished.
     */
    private boolean active;

    private Camera activeCamera;

    /**
     * Set by pause; frame then only shows the interruption prompt until fire is pressed.
     */
    private boolean interrupted = false;

    /**
     * Resets all race counters, loads the level and assets, places the cameras and the player,
     * seeds the recorders, and builds the pause menu pages in order; active is set last.
     */
    public final void load() {
        raceState = 0;
        raceResult = -1;
        paused = false;
        showIntro = true;
        altCameraActive = false;
        this.frameDelta = 0;
        this.accumulator = 0;
        this.elapsedTime = 0;
        this.sampleX = sampleY = 0;
        this.speedSampleCounter = sampleTicks = 0;
        this.averageSpeed = smoothedSpeed = 0;
        this.messageTimer = 0;
        this.countdownMs = 4000;
        // Both timestamps start at now so the first frame measures a delta close to zero.
        lastFrameTime = prevFrameTime = System.currentTimeMillis();
        this.shiftCooldown = 0;
        countdownPlayed = new boolean[4];
        // Track indices are zero-based while level files start at 1, so track 0 loads
        // "/content/level/1.wb1".
        TrackLoader.load("/content/level/" + (GameData.track + 1) + ".wb1", false);
        GameData.applyHandling();

        CameraDefaults.build(true);
        this.playerCar = new Car(TrackLoader.checkPoints);
        this.opponentCar = new Car(TrackLoader.checkPoints);
        // Level types 0 to 2 get their own background fill; any other type keeps the previous
        // backgroundColor.
        switch (TrackLoader.levelType) {
            case 0:
                backgroundColor = 0xb2beb6;
                break;
            case 1:
                backgroundColor = 0xb6b6a2;
                break;
            case 2:
                backgroundColor = 0xe7e7ea;
                break;
            default:
                break;
        }
        levelName = TrackLoader.levelName;
        levelName = levelName.toUpperCase();
        GameData.font.stringWidth(levelName);
        playerPosition = new CameraOffset();
        countdownImages = new Image[4];
        // Any failure while loading these images is swallowed, leaving later slots null.
        try {
            countdownImages[0] = ImageLoader.loadImage("/content/interface/countdown_go.png");
            countdownImages[1] = ImageLoader.loadImage("/content/interface/countdown1.png");
            countdownImages[2] = ImageLoader.loadImage("/content/interface/countdown2.png");
            countdownImages[3] = ImageLoader.loadImage("/content/interface/countdown3.png");
            pauseImage = ImageLoader.loadImage("/content/interface/soft_pause.png");
            playImage = ImageLoader.loadImage("/content/interface/soft_play.png");
            wrongWayImage = ImageLoader.loadImage("/content/interface/wrongway.png");
        } catch (Exception e) {
        }
        // The chase camera is kept separately so the map-camera toggle and the end of the race can
        // switch back to it.
        chaseCamera = activeCamera = Camera.create(GameData.screenWidth, GameData.screenHeight, 768, 100, 8192);
        scene = new SceneGraph("cameraScene");
        scene.addChild(activeCamera);
        cameraController = new CameraController(CameraDefaults.target, activeCamera);
        scene.addChild(cameraController);

        // With a level start point the camera sits 100 units above it; without one it keeps its
        // created position.
        if (TrackLoader.startingPoint != null) activeCamera.setPosition(
                (int) TrackLoader.startingPoint[0],
                (int) TrackLoader.startingPoint[1] + 100,
                (int) TrackLoader.startingPoint[2]);
        GameData.game.setCamera(activeCamera);

        physicsWorld = new PhysicsWorld();
        physicsWorld.spatialIndex = TrackLoader.levelMesh;
        CameraDefaults.player.addTo(physicsWorld);
        // Bodies are reset after the player is added to the world and before it is positioned.
        physicsWorld.resetBodies();
        // The fourth start-point value is in degrees and is converted to 4096 units per turn and
        // negated, so 90 degrees becomes a heading of -1024.
        if (TrackLoader.startingPoint != null) {
            CameraDefaults.player.setPosition(
                    (int) TrackLoader.startingPoint[0],
                    (int) TrackLoader.startingPoint[1] + 50,
                    (int) TrackLoader.startingPoint[2],
                    -(int) (TrackLoader.startingPoint[3] / 360.0f * 4096.0f));
        } else {
            CameraDefaults.player.setPosition(7572, 400, 8358, 1024);
        }
        TrackLoader.attachTarget(CameraDefaults.target);
        // Must run after the player is placed, because both recorders are seeded from the player's
        // current transform.
        setupRecorders();
        moving = false;
        HudRenderer.decodeBestTime();
        raceHud = new Hud(GameData.screenWidth, GameData.screenHeight);
        // Menu music is stopped for the race; unload restarts it when sound is on.
        if (GameData.audio.isPlaying()) {
            GameData.audio.stop();
        }
        pauseMenuShown = false;
        pauseMenu = new MenuManager();
        // First pause page: a play sprite in the bottom-right corner plus a button bar with the
        // page switch, the vibration and sound toggles, leave, restart and resume.
        InputChain chain;
        (chain = new InputChain()).register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, null));
        Widget root;
        (root = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics)).addChild(new MenuItem(GameData.texts, 5, GameData.graphics, new ActionTrigger(pauseMenu, 1)));
        // Both toggle branches build the same listener and differ only in the order of the two
        // text ids, which is chosen from the current vibration setting.
        if (GameData.vibrationEnabled) {
            // Flips the vibration flag in both GameData and Settings so the two stay in step.
            root.addChild(new ToggleButton(GameData.texts, 9, 10, GameData.graphics, new ButtonListener() {
                public final void onPress() {
                    if (GameData.vibrationEnabled) {
                        GameData.vibrationEnabled = false;
                        Settings.vibrationEnabled = false;
                    } else {
                        GameData.vibrationEnabled = true;
                        Settings.vibrationEnabled = true;
                    }
                }

                public final boolean canPress() {
                    return true;
                }
            }));
        } else {
            root.addChild(new ToggleButton(GameData.texts, 10, 9, GameData.graphics, new ButtonListener() {
                public final void onPress() {
                    if (GameData.vibrationEnabled) {
                        GameData.vibrationEnabled = false;
                        Settings.vibrationEnabled = false;
                    } else {
                        GameData.vibrationEnabled = true;
                        Settings.vibrationEnabled = true;
                    }
                }

                public final boolean canPress() {
                    return true;
                }
            }));
        }
        // As with vibration, the branches differ only in text id order. Turning sound off also
        // stops any playing audio, while turning it on only sets the flag.
        if (GameData.soundEnabled) {
            root.addChild(new ToggleButton(GameData.texts, 6, 7, GameData.graphics, new ButtonListener() {
                public final void onPress() {
                    if (GameData.soundEnabled) {
                        GameData.soundEnabled = false;
                        GameData.audio.stop();
                    } else {
                        GameData.soundEnabled = true;
                    }
                }

                public final boolean canPress() {
                    return true;
                }
            }));
        } else {
            root.addChild(new ToggleButton(GameData.texts, 7, 6, GameData.graphics, new ButtonListener() {
                public final void onPress() {
                    if (GameData.soundEnabled) {
                        GameData.soundEnabled = false;
                        GameData.audio.stop();
                    } else {
                        GameData.soundEnabled = true;
                    }
                }

                public final boolean canPress() {
                    return true;
                }
            }));
        }
        // Leave button: a finished player who won passes the elapsed time and recorded bytes to
        // the screen at index 3 with state 32; every other case sends state 4 without save data.
        root.addChild(new MenuItem(GameData.texts, 87, GameData.graphics, new ButtonListener() {
            private final RaceScene race;

            {
                race = RaceScene.this;
            }

            public final void onPress() {
                if (RaceScene.getPlayerCar(race).finished) {
                    if (race.raceResult == 1) {
                        ((LobbyScene) GameData.screens[3]).setSaveData(RaceScene.getElapsedTime(race), RaceScene.getRecorders(race)[0].getRecordedBytes());
                        ((LobbyScene) GameData.screens[3]).state = 32;
                    } else {
                        ((LobbyScene) GameData.screens[3]).state = 4;
                    }
                    GameData.switcher.switchTo(GameData.screens[3]);
                } else {
                    ((LobbyScene) GameData.screens[3]).state = 4;
                    GameData.switcher.switchTo(GameData.screens[3]);
                }
            }

            public final boolean canPress() {
                return true;
            }
        }));
        // Restart button: ghostData is copied before switching to screen 4 and written back
        // afterwards. If that switch runs this scene's unload, which clears ghostData, the ghost
        // recording survives for the next load.
        root.addChild(new MenuItem(GameData.texts, 86, GameData.graphics, new ButtonListener() {
            private final RaceScene race;

            {
                race = RaceScene.this;
            }

            public final void onPress() {
                byte[] recordedBytes = race.ghostData;
                GameData.switcher.switchTo(GameData.screens[4]);
                race.ghostData = recordedBytes;
            }

            public final boolean canPress() {
                return true;
            }
        }));
        // Resume button clears both pause flags through the static setters, which lets the
        // simulation step again on the next frame.
        root.addChild(new MenuItem(GameData.texts, 85, GameData.graphics, new ButtonListener() {
            private final RaceScene race;

            {
                race = RaceScene.this;
            }

            public final void onPress() {
                RaceScene.setPaused(race, false);
                RaceScene.setPauseMenuShown(race, false);
            }

            public final boolean canPress() {
                return true;
            }
        }));
        chain.register(root);
        pauseMenu.addPage(chain);
        // Second pause page: item 100 closes the switcher, item 101 is wired back through an
        // ActionTrigger with index 0, and item 99 is built with a listener whose canPress returns
        // false.
        InputChain chain2;
        (chain2 = new InputChain()).register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, null));
        Widget root2;
        (root2 = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics)).addChild(new MenuItem(GameData.texts, 100, GameData.graphics, new ButtonListener() {
            public final void onPress() {
                GameData.switcher.close();
            }

            public final boolean canPress() {
                return true;
            }
        }));
        root2.addChild(new MenuItem(GameData.texts, 101, GameData.graphics, new ActionTrigger(pauseMenu, 0)));
        root2.addChild(new MenuItem(GameData.texts, 99, GameData.graphics, new ButtonListener() {
            public final void onPress() {
            }

            public final boolean canPress() {
                return false;
            }
        }, false));
        chain2.register(root2);
        pauseMenu.addPage(chain2);
        // Pages must all be added before the first one is activated.
        pauseMenu.activateFirst();
        active = true;
    }

    /**
     * Creates the two recorders with a fresh 16-float buffer. The ghost recorder starts at the
     * player's transform, so a run without ghostData still has a defined start.
     */
    private void setupRecorders() {
        matrixBuffer = new float[16];
        opponentPosition = new CameraOffset();
        replayTime = 0;
        // 3000 ms of racing mode remain after the player finishes before the replay begins.
        finishDelay = 3000;
        recorders = new Quaternion[2];
        recorders[0] = new Quaternion(1000, 300000);
        recorders[1] = new Quaternion(1000, 300000);
        recorders[0].setPlaybackData(null);
        recorders[1].setPlaybackData(ghostData);
        recorders[1].setFromMatrix(CameraDefaults.player.transform(matrixBuffer));
        recorders[0].setFromMatrix(CameraDefaults.player.transform(matrixBuffer));
    }

    /**
     * Releases level data, cameras, recorders and images, restarts menu music when sound is
     * enabled and idle, and clears active so frame stops at its early return.
     */
    public final void unload() {
        CameraDefaults.reset();
        TrackLoader.unload();
        replayCamera = null;
        chaseCamera = null;
        scene = null;
        cameraController = null;
        physicsWorld = null;
        playerCar = null;
        playerPosition = null;
        countdownImages = null;
        // Each recorder is released before the array is dropped; the null check covers an unload
        // that ran without a completed setupRecorders.
        if (recorders != null) {
            for (int i = 0; i < recorders.length; i++) {
                recorders[i].release();
                recorders[i] = null;
            }
        }
        recorders = null;
        matrixBuffer = null;
        ghostData = null;
        moving = false;
        raceHud = null;
        countdownPlayed = null;
        wrongWayImage = null;
        pauseImage = null;
        playImage = null;
        opponentCar = null;
        if (!GameData.audio.isPlaying() && GameData.soundEnabled) {
            GameData.audio.playMusic();
        }
        System.gc();
        active = false;
    }

    public final boolean isLoaded() {
        return active;
    }

    /**
     * One tick: clears to the level colour, measures frameDelta, settles the race result, steps or
     * replays the simulation, handles pause, menu and camera keys, renders, and finally handles
     * fire.
     */
    public final void frame(int keys) {
        this.keysPressed = keys;
        GameData.graphics.setColor(backgroundColor);
        GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // lastFrameTime is updated before the early returns, so frames skipped while paused or
        // inactive do not pile up into one large delta later.
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        frameDelta = lastFrameTime - prevFrameTime;
        if (GameData.midlet.paused) {
            prevFrameTime = lastFrameTime;
        }
        if (!active || GameData.midlet.paused) {
            return;
        }
        if (interrupted) {
            drawInterruption();
            return;
        }
        // Whichever car is first seen finished decides raceResult; if both are finished on the
        // same frame, the player check runs first and yields 0.
        if (playerCar.finished && raceResult == -1) {
            if (opponentCar.finished) {
                raceResult = 0;
            } else {
                raceResult = 1;
            }
        }
        if (opponentCar.finished && raceResult == -1) {
            if (playerCar.finished) {
                raceResult = 1;
            } else {
                raceResult = 0;
            }
        }
        // Time and simulation advance only after the countdown has passed zero and while not
        // paused; otherwise only the camera follows and the scene refreshes.
        if (!paused && countdownMs < 0) {
            if (!playerCar.finished) {
                elapsedTime += frameDelta;
            }
            if (raceState == 0) {
                // simulation advances in fixed 50 ms steps, at most 7 per frame
                int count = Math.min(Math.max((int) (frameDelta + accumulator) / 50, 0), 7);
                accumulator += frameDelta - count * 50;

                // Lowered once per frame, but a shift inside a step sets it to 100, so later steps
                // in the same frame cannot shift again.
                shiftCooldown -= frameDelta;
                for (int it = 0; it < count; it++) {
                    if (!playerCar.finished) {
                        if ((keysPressed & GameData.leftKey) != 0) {
                            CameraDefaults.player.steerLeft();
                            if (altCameraActive) NitroControl.panLeft();
                        }
                        if ((keysPressed & GameData.rightKey) != 0) {
                            CameraDefaults.player.steerRight();
                            if (altCameraActive) NitroControl.panRight();
                        }
                        // In auto-throttle mode the up and down keys only shift gears; this code
                        // calls no accelerate or brake in that mode.
                        if (Settings.autoThrottle) {
                            if (((keysPressed & GameData.upKey) != 0 || (keysPressed & GameData.altUpKey) != 0) && shiftCooldown < 0) {
                                CameraDefaults.player.shiftUp();
                                shiftCooldown = 100;
                            }
                            if (((keysPressed & GameData.downKey) != 0 || (keysPressed & GameData.altDownKey) != 0) && shiftCooldown < 0) {
                                CameraDefaults.player.shiftDown();
                                shiftCooldown = 100;
                            }
                        } else if (Settings.manualGearbox) {
                            if ((keysPressed & GameData.upKey) != 0 && shiftCooldown < 0) {
                                CameraDefaults.player.shiftUp();
                                shiftCooldown = 100;
                            }
                            if ((keysPressed & GameData.downKey) != 0 && shiftCooldown < 0) {
                                CameraDefaults.player.shiftDown();
                                shiftCooldown = 100;
                            }
                            if ((keysPressed & GameData.accelerateKey) != 0 || (keysPressed & GameData.altUpKey) != 0) {
                                CameraDefaults.player.accelerate();
                            }
                        } else if ((keysPressed & GameData.upKey) != 0 || (keysPressed & GameData.accelerateKey) != 0 ||
                                (keysPressed & GameData.altUpKey) != 0) {
                            if (shiftCooldown < 0) {
                                CameraDefaults.player.accelerate();
                            }
                        } else {
                            if (((keysPressed & GameData.downKey) != 0 || (keysPressed & GameData.brakeKey) != 0 ||
                                    (keysPressed & GameData.altDownKey) != 0) && shiftCooldown < 0) {
                                CameraDefaults.player.brake();
                            }
                        }
                    }
                    raceHud.rpmRatio = CameraDefaults.player.getRpmRatio();
                    // Each step moves the player and the physics world by exactly 50 ms, updates
                    // the follow camera, then refreshes the scene before the transform is
                    // recorded.
                    CameraDefaults.player.step(50);
                    physicsWorld.step(50);
                    cameraController.update();
                    scene.refresh(false);
                    // After the finish, each step calls Settings.freeze and records through
                    // writeFinalFrame instead of writeFrame.
                    if (playerCar.finished) {
                        Settings.freeze();
                        recorders[0].writeFinalFrame(CameraDefaults.player.transform(matrixBuffer), elapsedTime, 0, 0, false, Car.trackProgress());
                    } else {
                        recorders[0].writeFrame(CameraDefaults.player.transform(matrixBuffer), elapsedTime, 0, 0, false, Car.trackProgress());
                    }
                    // The ghost is sampled at the same elapsedTime the player is recorded at, so
                    // both runs share one clock.
                    if (ghostData != null) {
                        matrixBuffer = recorders[1].interpolateFrame(matrixBuffer, elapsedTime);
                        // The opponent transform is left untouched when element 10 of the
                        // interpolated buffer equals -10000.
                        if (matrixBuffer[10] != -10000.0f) {
                            // Elements 0 to 8 are scaled by 4096 into fixed point and elements 9
                            // to 11 are passed as they are. All entries after the first four are
                            // negated.
                            CameraDefaults.opponent.localTransform.setMatrix((int) (matrixBuffer[0] * 4096.0f), (int) (matrixBuffer[3] * 4096.0f), (int) (matrixBuffer[6] * 4096.0f), (int) matrixBuffer[9], -(int) (matrixBuffer[1] * 4096.0f), -(int) (matrixBuffer[4] * 4096.0f), -(int) (matrixBuffer[7] * 4096.0f), -(int) matrixBuffer[10], -(int) (matrixBuffer[2] * 4096.0f), -(int) (matrixBuffer[5] * 4096.0f), -(int) (matrixBuffer[8] * 4096.0f), -(int) matrixBuffer[11]);
                            CameraDefaults.opponent.translate(0, 0, 0);
                        }
                    }
                }
                // Uses positions captured by the previous renderWorld call, since this frame has
                // not rendered yet.
                playerCar.update(playerPosition.x, playerPosition.z, elapsedTime);
                opponentCar.update(opponentPosition.x, opponentPosition.z, elapsedTime);
                // The finish delay counts down in real frame time. When it expires, both
                // recordings rewind, raceState becomes 1, and any map camera view is dropped.
                if (playerCar.finished) {
                    finishDelay -= frameDelta;
                    if (finishDelay <= 0) {
                        recorders[0].rewind();
                        recorders[1].rewind();
                        raceState = 1;
                        altCameraActive = false;
                        activeCamera = chaseCamera;
                    }
                }
            } else if (raceState == 1) {
                updateReplay();
                // While the replayed car moves, the speed sample position follows it so that a
                // return to sampling starts from the current place.
                if (moving) {
                    sampleX = playerPosition.x;
                    sampleY = playerPosition.z;
                }
            }
        } else {
            cameraController.update();
            scene.refresh(false);
        }
        // The cooldown runs every frame, including paused ones, so a held key repeats at most once
        // per second.
        buttonCooldown -= frameDelta;
        // Key bit 16384 opens the pause menu; it only pauses and never unpauses, so resuming goes
        // through the menu.
        if ((keysPressed & 16384) != 0 && buttonCooldown < 0) {
            buttonCooldown = 1000;
            if (!paused) {
                paused = true;
                pauseMenuShown = true;
            }
        }
        if (pauseMenuShown) {
            // Menu focus moves only while the cooldown is below zero, yet nothing here resets the
            // cooldown, so holding a key moves focus on every such frame.
            if ((keysPressed & GameData.downKey) != 0 && buttonCooldown < 0) {
                pauseMenu.focusNext();
            }
            if ((keysPressed & GameData.upKey) != 0 && buttonCooldown < 0) {
                pauseMenu.focusPrevious();
            }
        }
        // The brake key toggles the map camera only while racing; in the default control mode the
        // same key also brakes.
        if ((keysPressed & GameData.brakeKey) != 0 && buttonCooldown < 0 && raceState == 0) {
            buttonCooldown = 1000;
            altCameraActive = !altCameraActive;
            if (altCameraActive) {
                activeCamera = CameraDefaults.mapCamera;
            } else {
                activeCamera = chaseCamera;
            }
        }
        renderWorld();
        drawOverlay();
        // Fire is handled in priority order: menu selection, then dismissing the intro (which
        // starts the countdown), then leaving a finished race with the same save rules as the
        // leave button.
        if ((keysPressed & GameCanvas.FIRE_PRESSED) != 0 && buttonCooldown < 0) {
            buttonCooldown = 1000;
            if (pauseMenuShown) {
                pauseMenu.select();
                return;
            } else if (showIntro) {
                showIntro = false;
                return;
            } else if (playerCar.finished) {
                if (raceResult == 1) {
                    ((LobbyScene) GameData.screens[3]).setSaveData(elapsedTime, recorders[0].getRecordedBytes());
                    ((LobbyScene) GameData.screens[3]).state = 32;
                } else {
                    ((LobbyScene) GameData.screens[3]).state = 4;
                }
                // An empty message is drawn just before the switch to the lobby screen.
                GameData.drawMessage("");
                GameData.switcher.switchTo(GameData.screens[3]);
                return;
            }
        }
    }

    /**
     * Plays both recordings at replayTime: the ghost drives the opponent node and the player
     * recording drives the car node. The camera is then chosen from the track by the car's current
     * position.
     */
    private void updateReplay() {
        matrixBuffer = recorders[1].interpolateFrame(matrixBuffer, replayTime);
        if (matrixBuffer[10] != -10000.0f) {
            CameraDefaults.opponent.localTransform.setMatrix((int) (matrixBuffer[0] * 4096.0f), (int) (matrixBuffer[3] * 4096.0f), (int) (matrixBuffer[6] * 4096.0f), (int) matrixBuffer[9], -(int) (matrixBuffer[1] * 4096.0f), -(int) (matrixBuffer[4] * 4096.0f), -(int) (matrixBuffer[7] * 4096.0f), -(int) matrixBuffer[10], -(int) (matrixBuffer[2] * 4096.0f), -(int) (matrixBuffer[5] * 4096.0f), -(int) (matrixBuffer[8] * 4096.0f), -(int) matrixBuffer[11]);
            CameraDefaults.opponent.translate(0, 0, 0);
            CameraDefaults.opponent.refresh(false);
        }
        // The same buffer is reused for the player recording after the ghost has been applied, so
        // the order of the two interpolations matters.
        matrixBuffer = recorders[0].interpolateFrame(matrixBuffer, replayTime);
        if (matrixBuffer[10] != -10000.0f) {
            CameraDefaults.carNode.localTransform.setMatrix((int) (matrixBuffer[0] * 4096.0f), (int) (matrixBuffer[3] * 4096.0f), (int) (matrixBuffer[6] * 4096.0f), (int) matrixBuffer[9], -(int) (matrixBuffer[1] * 4096.0f), -(int) (matrixBuffer[4] * 4096.0f), -(int) (matrixBuffer[7] * 4096.0f), -(int) matrixBuffer[10], -(int) (matrixBuffer[2] * 4096.0f), -(int) (matrixBuffer[5] * 4096.0f), -(int) (matrixBuffer[8] * 4096.0f), -(int) matrixBuffer[11]);
            CameraDefaults.carNode.translate(0, 0, 0);
            CameraDefaults.carNode.refresh(false);
        }
        // The recorder's moving flag replaces the speed sampling that renderWorld only runs while
        // racing.
        moving = recorders[0].moving;
        playerPosition = CameraDefaults.target.getWorldPosition();
        activeCamera = TrackLoader.getCameraAt(playerPosition.x, playerPosition.z);
        GameData.game.setCamera(activeCamera);
        replayTime += frameDelta;
        // Loops the replay once playback passes the final race time, rewinding both recorders
        // together so they stay in sync.
        if (replayTime > elapsedTime) {
            replayTime = 0;
            recorders[0].rewind();
            recorders[1].rewind();
        }
    }

    /**
     * Refreshes the car positions, samples speed while racing, and places the shadow under the car
     * at terrain height before queuing and rendering the scene; any exception skips drawing for
     * that frame.
     */
    private void renderWorld() {
        playerPosition = CameraDefaults.target.getWorldPosition();
        opponentPosition = CameraDefaults.opponent.getWorldPosition();
        if (raceState == 0) {
            sampleTicks += frameDelta;
            // The counter resets to 4 after each sample, so a sample is taken every fifth frame,
            // and on the very first frame.
            this.speedSampleCounter--;
            if (this.speedSampleCounter < 0) {
                speedSampleCounter = 4;
                // Old minus new position gives the displacement; e.g. moving 30 in x and 40 in z
                // over 100 ms gives 50 / 100 = 0.5 units per ms.
                sampleX = sampleX - playerPosition.x;
                sampleY = sampleY - playerPosition.z;
                if (sampleTicks != 0) {
                    averageSpeed = (float) Math.sqrt((double) (sampleX * sampleX) + (sampleY * sampleY)) / sampleTicks;
                } else {
                    averageSpeed = 0.0f;
                }
                sampleX = playerPosition.x;
                sampleY = playerPosition.z;
                sampleTicks = 0;
            }
            if (averageSpeed > 0.1f) {
                moving = true;
            } else {
                moving = false;
            }
        }
        try {
            // The shadow copies the car's full world transform and then keeps its x and z, with y
            // replaced by the mesh height there.
            CameraDefaults.shadow.localTransform.set(CameraDefaults.carNode.worldTransform);
            CameraDefaults.shadow.translate(0, 0, 0);
            CameraDefaults.shadow.setPosition(CameraDefaults.carNode.getWorldX(), TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(), CameraDefaults.carNode.getWorldZ()), CameraDefaults.carNode.getWorldZ());
            // Draw order is sky, level mesh, shadow, car, then the opponent only when a ghost
            // exists.
            if (TrackLoader.skyObject != null) {
                GameData.game.add(TrackLoader.skyObject);
            }
            TrackLoader.levelMesh.render(activeCamera, GameData.game);
            GameData.game.add(CameraDefaults.shadow);
            GameData.game.add(CameraDefaults.carNode);
            if (ghostData != null) {
                GameData.game.add(CameraDefaults.opponent);
            }
            GameData.loader.begin(GameData.graphics);
            GameData.game.render();
            GameData.loader.end();
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Shown after pause: draws the play image rotated to match layouts 0 to 2 and the prompt text.
     * Fire then clears interrupted while leaving the race paused with the menu open.
     */
    private void drawInterruption() {
        switch (GameData.layout) {
            case 0:
                // Layout 0 draws upright, while layouts 1 and 2 rotate by 90 and 270 degrees
                // around the same anchor.
                GameData.graphics.drawImage(playImage, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1:
                GameData.graphics.drawRegion(playImage, 0, 0, playImage.getWidth(), playImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 2:
                GameData.graphics.drawRegion(playImage, 0, 0, playImage.getWidth(), playImage.getHeight(), Sprite.TRANS_ROT270, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            default:
                break;
        }
        int textX = 0;
        int textY = 0;
        int textWidth = 0;
        TextRenderer.setFont(4);
        switch (GameData.layout) {
            case 0:
                textWidth = TextRenderer.getTextWidth(GameData.texts.getString(102));
                textX = GameData.screenWidth / 2 - (textWidth / 2);
                textY = GameData.screenHeight / 2;
                TextRenderer.drawString(GameData.texts.getString(102), textX, textY);
                break;
            case 1:
                TextRenderer.getTextWidth(GameData.texts.getString(102));
                break;
            case 2:
                TextRenderer.getTextWidth(GameData.texts.getString(102));
                break;
            default:
                break;
        }
        if ((keysPressed & GameCanvas.FIRE_PRESSED) != 0 && buttonCooldown < 0) {
            buttonCooldown = 1000;
            paused = true;
            interrupted = false;
        }
    }

    /**
     * Draws everything above the 3D view: result and replay text, timers, speedometer, segment
     * bar, selected name, countdown, wrong-way sign, softkey icons, trigger image and the pause
     * menu, in that order.
     */
    private void drawOverlay() {
        int textX = 0;
        int textY = 0;
        if (raceResult != -1) {
            // While a result exists, the blink timer is lowered both before and after the check,
            // so it drops by twice frameDelta per frame; once below -500 it is reset to 500.
            messageTimer = messageTimer - frameDelta;
            if (messageTimer < 0) {
                // Text 45 is shown for raceResult 1 and text 46 for 0.
                String msgText = GameData.texts.getString(45);
                if (raceResult == 0) {
                    msgText = GameData.texts.getString(46);
                }
                TextRenderer.setFont(1);
                switch (GameData.layout) {
                    case 0:
                        textX = GameData.screenWidth / 2 - GameData.font.stringWidth(msgText) / 2;
                        textY = GameData.screenHeight / 2 - GameData.font.getHeight() / 2;
                        TextRenderer.drawString(msgText, textX, textY);
                        break;
                    case 1:
                        GameData.font.getHeight();
                        GameData.font.stringWidth(msgText);
                        break;
                    case 2:
                        GameData.font.getHeight();
                        GameData.font.stringWidth(msgText);
                        break;
                    default:
                        break;
                }
            }
            if (messageTimer < -500) {
                messageTimer = 500;
            }
            messageTimer -= frameDelta;
        }
        if (raceState == 0) {
            HudRenderer.drawTime(elapsedTime);
            HudRenderer.drawBestTime();
            // Keeps 75 percent of the previous value: from 0 toward 0.4 it becomes 0.1, shown as
            // 0.1 * 60 = 6.
            smoothedSpeed = averageSpeed + (smoothedSpeed - averageSpeed) * 0.75f;
            HudRenderer.drawSpeedometer((int) (smoothedSpeed * 60.0f), CameraDefaults.player.getGear());
            raceHud.draw(GameData.graphics);

            // Splits a 64 pixel bar evenly by integer division, so 5 segments are 12 pixels each
            // and cover 60. An empty array draws no bar and so never divides by zero.
            for (int i = 0; i < playerCar.segmentResults.length; i++) {
                // Results 0, 1 and 2 each pick their own fill colour; any other value keeps the
                // colour left from the previous draw.
                switch (playerCar.segmentResults[i]) {
                    case 0:
                        GameData.graphics.setColor(8947848);
                        break;
                    case 1:
                        GameData.graphics.setColor(5880294);
                        break;
                    case 2:
                        GameData.graphics.setColor(16057615);
                        break;
                    default:
                        break;
                }
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.fillRect(GameData.screenWidth - 70 + (i * (64 / playerCar.segmentResults.length)), 25, 64 / playerCar.segmentResults.length, 4);
                        GameData.graphics.setColor(0);
                        GameData.graphics.drawRect(GameData.screenWidth - 70 + (i * (64 / playerCar.segmentResults.length)), 25, 64 / playerCar.segmentResults.length, 4);
                        GameData.graphics.setColor(255);
                        // Two 4 pixel markers on the bar show the ghost's progress and the
                        // player's track progress, offset from the bar start.
                        GameData.graphics.fillRect(GameData.screenWidth - 70 + recorders[1].progress, 25, 4, 4);
                        GameData.graphics.setColor(16711680);
                        GameData.graphics.fillRect(GameData.screenWidth - 70 + Car.trackProgress(), 25, 4, 4);
                        break;
                    case 1:
                        GameData.graphics.fillRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + (i * (64 / playerCar.segmentResults.length)), 4, 64 / playerCar.segmentResults.length);
                        GameData.graphics.setColor(0);
                        GameData.graphics.drawRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + (i * (64 / playerCar.segmentResults.length)), 4, 64 / playerCar.segmentResults.length);
                        GameData.graphics.setColor(255);
                        GameData.graphics.fillRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + recorders[1].progress, 4, 4);
                        GameData.graphics.setColor(16711680);
                        GameData.graphics.fillRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + Car.trackProgress(), 4, 4);
                        break;
                    case 2:
                        // Layout 2 draws the bar upward from y = 70, so segment i ends where
                        // segment i + 1 begins.
                        GameData.graphics.fillRect(25, 70 - ((i + 1) * (64 / playerCar.segmentResults.length)), 4, 64 / playerCar.segmentResults.length);
                        GameData.graphics.setColor(0);
                        GameData.graphics.drawRect(25, 70 - ((i + 1) * (64 / playerCar.segmentResults.length)), 4, 64 / playerCar.segmentResults.length);
                        GameData.graphics.setColor(255);
                        GameData.graphics.fillRect(25, 70 - recorders[1].progress, 4, 4);
                        GameData.graphics.setColor(16711680);
                        GameData.graphics.fillRect(25, 70 - Car.trackProgress(), 4, 4);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // In replay mode only the time is drawn and "REPLAY" blinks using the shared message
            // timer.
            HudRenderer.drawTime(elapsedTime);
            if (messageTimer < 0) {
                TextRenderer.setFont(1);
                switch (GameData.layout) {
                    case 0:
                        TextRenderer.drawString("REPLAY", GameData.screenWidth - 50, 10);
                        break;
                    default:
                        break;
                }
            }
            if (messageTimer < -500) {
                messageTimer = 500;
            }
            messageTimer -= frameDelta;
        }
        // When the lobby has a selected name, it and its info line are drawn right-aligned by the
        // wider of the two.
        if (((LobbyScene) GameData.screens[3]).selectedName != null) {
            int textWidth = TextRenderer.getTextWidth(((LobbyScene) GameData.screens[3]).selectedName);
            int maxWidth = TextRenderer.getTextWidth(((LobbyScene) GameData.screens[3]).selectedInfo);
            if (textWidth > maxWidth) {
                maxWidth = textWidth;
            }
            TextRenderer.setFont(1);
            switch (GameData.layout) {
                case 0:
                    textX = GameData.screenWidth - maxWidth;
                    textY = 30;
                    TextRenderer.drawString(((LobbyScene) GameData.screens[3]).selectedName, textX, textY);
                    TextRenderer.drawString(((LobbyScene) GameData.screens[3]).selectedInfo, textX, textY + TextRenderer.getHeight());
                    break;
                default:
                    break;
            }
        }
        // The countdown starts only after the intro is dismissed, and it freezes while paused.
        if (!showIntro) {
            if (!paused) {
                countdownMs -= frameDelta;
            }
            // Each 1000 ms band shows one image and plays its sound at most once per load: 4000 to
            // 3001 shows slot 3, down to the final band above 0 showing slot 0. At exactly 0
            // nothing is drawn, and stepping waits for a negative value.
            if (countdownMs > 3000) {
                if (!countdownPlayed[0] && GameData.soundEnabled) {
                    countdownPlayed[0] = true;
                    GameData.audio.playEffect(2);
                }
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(countdownImages[3], (GameData.screenWidth >> 1) - (countdownImages[3].getWidth() >> 1), (GameData.screenHeight >> 1) - (countdownImages[3].getHeight() >> 1), 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(countdownImages[3], 0, 0, countdownImages[3].getWidth(), countdownImages[3].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (countdownImages[3].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[3].getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(countdownImages[3], 0, 0, countdownImages[3].getWidth(), countdownImages[3].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (countdownImages[3].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[3].getWidth() >> 1), 0);
                        break;
                    default:
                        break;
                }
            } else if (countdownMs > 2000) {
                if (!countdownPlayed[1] && GameData.soundEnabled) {
                    countdownPlayed[1] = true;
                    GameData.audio.playEffect(1);
                }
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(countdownImages[2], (GameData.screenWidth >> 1) - (countdownImages[2].getWidth() >> 1), (GameData.screenHeight >> 1) - (countdownImages[2].getHeight() >> 1), 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(countdownImages[2], 0, 0, countdownImages[2].getWidth(), countdownImages[2].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (countdownImages[2].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[2].getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(countdownImages[2], 0, 0, countdownImages[2].getWidth(), countdownImages[2].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (countdownImages[2].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[2].getWidth() >> 1), 0);
                        break;
                    default:
                        break;
                }
            } else if (countdownMs > 1000) {
                if (!countdownPlayed[2] && GameData.soundEnabled) {
                    countdownPlayed[2] = true;
                    GameData.audio.playEffect(0);
                }
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(countdownImages[1], (GameData.screenWidth >> 1) - (countdownImages[1].getWidth() >> 1), (GameData.screenHeight >> 1) - (countdownImages[1].getHeight() >> 1), 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(countdownImages[1], 0, 0, countdownImages[1].getWidth(), countdownImages[1].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (countdownImages[1].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[1].getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(countdownImages[1], 0, 0, countdownImages[1].getWidth(), countdownImages[1].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (countdownImages[1].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[1].getWidth() >> 1), 0);
                        break;
                    default:
                        break;
                }
            } else if (countdownMs > 0) {
                if (!countdownPlayed[3] && GameData.soundEnabled) {
                    countdownPlayed[3] = true;
                    GameData.audio.playEffect(12);
                }
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(countdownImages[0], (GameData.screenWidth >> 1) - (countdownImages[0].getWidth() >> 1), (GameData.screenHeight >> 1) - (countdownImages[0].getHeight() >> 1), 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(countdownImages[0], 0, 0, countdownImages[0].getWidth(), countdownImages[0].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (countdownImages[0].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[0].getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(countdownImages[0], 0, 0, countdownImages[0].getWidth(), countdownImages[0].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (countdownImages[0].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[0].getWidth() >> 1), 0);
                        break;
                    default:
                        break;
                }
            }
        }
        // The wrong-way image blinks while the player is off course and not finished, sharing
        // messageTimer with the other blinking texts.
        if (!CameraDefaults.player.onCourse && !playerCar.finished) {
            messageTimer -= frameDelta;
            if (messageTimer < 0) {
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(wrongWayImage, (GameData.screenWidth >> 1) - (wrongWayImage.getWidth() >> 1), 0, 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(wrongWayImage, 0, 0, wrongWayImage.getWidth(), wrongWayImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - wrongWayImage.getHeight(), (GameData.screenHeight >> 1) - (wrongWayImage.getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(wrongWayImage, 0, 0, wrongWayImage.getWidth(), wrongWayImage.getHeight(), Sprite.TRANS_ROT270, 0, (GameData.screenHeight >> 1) - (wrongWayImage.getWidth() >> 1), 0);
                        break;
                    default:
                        break;
                }
            }
            if (messageTimer < -400) {
                messageTimer = 400;
            }
        }
        // The pause icon is always drawn at bottom left; the play icon appears while the intro
        // waits or after the finish, when fire acts.
        switch (GameData.layout) {
            case 0:
                if (playerCar.finished || showIntro) {
                    GameData.graphics.drawImage(playImage, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameData.graphics.drawImage(pauseImage, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 1:
                if (playerCar.finished || showIntro) {
                    GameData.graphics.drawRegion(playImage, 0, 0, playImage.getWidth(), playImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameData.graphics.drawRegion(pauseImage, 0, 0, pauseImage.getWidth(), pauseImage.getHeight(), Sprite.TRANS_ROT90, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 2:
                if (playerCar.finished || showIntro) {
                    GameData.graphics.drawRegion(playImage, 0, 0, playImage.getWidth(), playImage.getHeight(), Sprite.TRANS_ROT270, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameData.graphics.drawRegion(pauseImage, 0, 0, pauseImage.getWidth(), pauseImage.getHeight(), Sprite.TRANS_ROT270, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                break;
            default:
                break;
        }
        if (!playerCar.finished) {
            // Off the finish, the track may supply an image for the player's position, drawn near
            // the top edge or the matching side for the rotated layouts.
            Image triggerImage = TrackLoader.getTriggerImage(playerPosition.x, playerPosition.z);
            if (triggerImage != null) {
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(triggerImage, (GameData.screenWidth >> 1) - (triggerImage.getWidth() >> 1), 20, 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(triggerImage, 0, 0, triggerImage.getWidth(), triggerImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - triggerImage.getHeight() - 20, (GameData.screenHeight >> 1) - (triggerImage.getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(triggerImage, 0, 0, triggerImage.getWidth(), triggerImage.getHeight(), Sprite.TRANS_ROT270, 20, (GameData.screenHeight >> 1) - (triggerImage.getWidth() >> 1), 0);
                        break;
                    default:
                        break;
                }
            }
        }
        // Two bands are filled behind the menu: 24 pixels for the softkey row and logoHeight + 10
        // at the opposite edge. They are moved to the sides in the rotated layouts.
        if (pauseMenuShown) {
            GameData.graphics.setColor(16777215);
            switch (GameData.layout) {
                case 0:
                    GameData.graphics.fillRect(0, GameData.screenHeight - 24, GameData.screenWidth, 24);
                    GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight + 10);
                    break;
                case 1:
                    GameData.graphics.fillRect(GameData.screenWidth - GameData.logoHeight - 10, 0, GameData.logoHeight + 10, GameData.screenHeight);
                    GameData.graphics.fillRect(0, 0, 24, GameData.screenHeight);
                    break;
                case 2:
                    GameData.graphics.fillRect(0, 0, GameData.logoHeight + 10, GameData.screenHeight);
                    GameData.graphics.fillRect(GameData.screenWidth - 24, 0, 24, GameData.screenHeight);
                    break;
                default:
                    break;
            }
            pauseMenu.draw();
        }
    }

    /**
     * Called when the scene is interrupted; frame then shows only the interruption prompt until
     * fire, after which the race stays paused with the menu open.
     */
    public final void pause() {
        interrupted = true;
        paused = true;
        pauseMenuShown = true;
    }

    public final void resume() {
    }

    /**
     * Static setters and getters give the anonymous menu listeners access to this scene's private
     * state; both setters return the value they were given.
     */
    public static boolean setPaused(RaceScene race, boolean value) {
        race.paused = value;
        return value;
    }

    public static boolean setPauseMenuShown(RaceScene race, boolean value) {
        race.pauseMenuShown = value;
        return value;
    }

    public static Car getPlayerCar(RaceScene race) {
        return race.playerCar;
    }

    public static long getElapsedTime(RaceScene race) {
        return race.elapsedTime;
    }

    public static Quaternion[] getRecorders(RaceScene race) {
        return race.recorders;
    }

}
