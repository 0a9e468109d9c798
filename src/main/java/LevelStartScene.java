/*
 * Runs a two-player networked race. A loader that is driven by frames builds the track, cameras,
 * physics and HUD one step per call. After that, each frame steps the player car in fixed time
 * slices, trades car transforms with the opponent over the link, and draws the 3D scene with HUD
 * overlays. load() resets state and creates the link. frame() is then called repeatedly and first
 * drives runLoadStep() until it sets running. unload() releases the race objects and stops the
 * link. Most shared state lives in the static GameData, TrackLoader and CameraDefaults holders,
 * which the loading stages fill in a fixed order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Driven through load(), frame(), pause(), resume() and unload(). frame() must not run before
 * load(), because it reads link, transformState, the panels and the countdown images that load()
 * creates.
 */
public final class LevelStartScene extends Screen {
    /**
     * First numbered loading stage after the two preliminary stages -2 and -1. runLoadStep() moves
     * the stage through -2, -1, 0, 1, 2, 3 and 4, then sets 100, where no further step runs.
     */
    private static final int SETUP_LOAD_TRACK = 0;
    /**
     * Set at the end of loading and cleared by unload(). While it is false, frame() only drives
     * loading or waiting and never reaches the race code.
     */
    private boolean running;
    private boolean paused;
    /**
     * Holds the start countdown at its initial 4000 ms until the link reports a connection. Once
     * it is cleared, losing the connection ends the race.
     */
    private boolean countdownPaused;
    private Camera activeCamera;
    private Camera mainCamera;
    private Camera alternateCamera;
    /**
     * True while the map camera is active. Steering then also pans NitroControl, and entering
     * phase 1 clears it.
     */
    private boolean cameraSwapped;
    private PhysicsWorld physicsWorld;
    private long currentTime;
    private long previousTime;
    /**
     * Milliseconds since the previous frame. Every timer and the fixed-step accumulator use it as
     * their time base.
     */
    private long frameDelta;
    /**
     * Race time in ms. It grows only after the countdown has passed zero and before the player
     * finishes, and it is passed to raceProgress.update each frame.
     */
    private long levelTime;
    /**
     * Milliseconds not yet used up by 50 ms simulation steps, carried over from one frame to the
     * next.
     */
    private long accumulator;
    /**
     * Time that must pass after the result is known before phase switches to 1. load() sets it to
     * 3000 ms.
     */
    private long finishDelay;
    /**
     * Loading stage: -2 means loading has not started and 100 means loading is complete.
     */
    private int stage;
    private Car raceProgress;
    private CameraOffset position;
    private Image[] countdownImages;
    /**
     * Starts at 4000 ms. Values above 3000, 2000, 1000 and 0 select the three, two, one and go
     * images. Physics starts only after it drops below zero.
     */
    private long countdownRemaining;
    /**
     * One blink timer shared by the result text and the wrong-way image. They are drawn while it
     * is negative, and it is reset to 500 or 400 ms once it falls below -500 or -400.
     */
    private long warningTimer;
    private Image backImage;
    private Image wrongWayImage;
    /**
     * Milliseconds that must pass after a button press before the leave or camera-swap button is
     * accepted again. A press counts only while this is below zero.
     */
    private long buttonCooldown;
    /**
     * Raw speed from the latest sample, in position units per ms. smoothedSpeed is its filtered
     * value and feeds the speedometer.
     */
    private float currentSpeed;
    private float smoothedSpeed;
    /**
     * Frames left until the next speed sample. It is reset to 4, so a sample is taken on every
     * fifth frame.
     */
    private int sampleCounter;
    private int sampleTime;
    /**
     * lastX and lastY hold the x and z of the position at the previous sample. load() sets both to
     * 0.
     */
    private int lastX;
    private int lastY;
    private boolean moving;
    private int backgroundColor;
    private String levelName;
    private Hud hud;
    /**
     * Milliseconds until another gear change is allowed; in the default scheme acceleration and
     * braking also wait for it. Each shift sets it to 100, and it drops by frameDelta once per
     * frame.
     */
    private int shiftCooldown;
    /**
     * Set in load() for the joining side, so the first waiting frame does not create an
     * AutoController link.
     */
    private boolean introPending;
    private SceneGraph sceneRoot;
    private CameraController cameraController;
    /**
     * 0 while racing. It becomes 1 once finishDelay runs out after a result exists. That stops the
     * simulation and the sending of car state, and restores the main camera.
     */
    public int phase;
    /**
     * 0 makes this side the host, which opens a BluetoothServer. Any other value makes it wait for
     * data from the link.
     */
    public int mode;
    public BluetoothBase link;
    /**
     * Set by setMode(). It is cleared on the first running frame where the link is connected, and
     * that same step releases the countdown.
     */
    public boolean waitingForOpponent;
    public TransformState transformState;
    public boolean opponentFinished;
    /**
     * -1 while undecided. It is set once to 0 or 1, depending on whose finish was seen first, and
     * then selects the text shown.
     */
    public int raceResult;
    /**
     * Opponent's offset in pixels along the HUD progress bar, copied from each valid packet.
     */
    public int opponentProgress;
    /**
     * One flag per countdown band, so each band's sound plays only once per race.
     */
    public boolean[] countdownBeeped;
    public Callback waitingPanel;
    public Callback searchingPanel;

    public LevelStartScene() {
        paused = false;
        // -2 marks loading as not yet started, which is the same state load() restores.
        stage = -2;
        waitingPanel = null;
        searchingPanel = null;
    }

    /**
     * Must be called before load(), which reads mode to choose between opening a BluetoothServer
     * and waiting for data. It also marks the scene as waiting for the opponent.
     */
    public final void setMode(int m) {
        mode = m;
        waitingForOpponent = true;
    }

    // Performs one loading step per call so loading is spread over several frames.
    private void runLoadStep() {
        // The first call only moves to -1, so unloading the previous track happens on a later
        // frame.
        if (stage == -2) {
            stage = -1;
            return;
        } else if (stage == -1) {
            // Clears any previously loaded track before the new one is read in the next stage.
            TrackLoader.unload();
            stage = SETUP_LOAD_TRACK;
            return;
        } else if (stage == SETUP_LOAD_TRACK) {
            // Track numbers start at zero but file names start at one: with GameData.track 0 the
            // path is /content/level/1.wb1.
            TrackLoader.load(new StringBuffer().append("/content/level/").append(GameData.track + 1).append(".wb1").toString(), false);
            stage = 1;
            return;
        } else if (stage == 1) {
            GameData.applyHandling();
            stage = 2;
            return;
        } else if (stage == 2) {
            CameraDefaults.build(true);
            stage = 3;
            return;
        } else if (stage == 3) {
            // Progress tracking is built from the checkpoints the track file supplied. The
            // background RGB value depends on levelType; any other type keeps the earlier value.
            raceProgress = new Car(TrackLoader.checkPoints);
            switch (TrackLoader.levelType) {
                case 0:
                    backgroundColor = 11714230;
                    break;
                case 1:
                    backgroundColor = 11974306;
                    break;
                case 2:
                    backgroundColor = 15198186;
                    break;
            }
            stage = 4;
            return;
        } else if (stage == 4) {
            levelName = TrackLoader.levelName;
            levelName = levelName.toUpperCase();
            GameData.font.stringWidth(levelName);
            position = new CameraOffset();
            // The one camera created here becomes both the active and the main camera. The
            // controller ties it to CameraDefaults.target so it follows the car.
            activeCamera = Camera.create(GameData.screenWidth, GameData.screenHeight, 768, 100, 8192);
            mainCamera = activeCamera;
            sceneRoot = new SceneGraph("cameraScene");
            sceneRoot.addChild(activeCamera);
            cameraController = new CameraController(CameraDefaults.target, activeCamera);
            sceneRoot.addChild(cameraController);
            // With a starting point the camera sits 100 units above it; without one the camera
            // keeps its default position.
            if (TrackLoader.startingPoint != null) activeCamera.setPosition((int) TrackLoader.startingPoint[0], (int) TrackLoader.startingPoint[1] + 100, (int) TrackLoader.startingPoint[2]);
            GameData.game.setCamera(activeCamera);
            physicsWorld = new PhysicsWorld();
            // The physics world collides against the track mesh, so it can only be built after the
            // track has loaded in stage 0.
            physicsWorld.spatialIndex = TrackLoader.levelMesh;
            CameraDefaults.player.addTo(physicsWorld);
            physicsWorld.resetBodies();
            if (TrackLoader.startingPoint != null) {
                // The starting heading in degrees becomes an angle of 4096 units per turn with its
                // sign flipped: 90 degrees gives -(90/360 × 4096) = -1024. Without a starting
                // point the car uses fixed coordinates and angle 1024.
                CameraDefaults.player.setPosition((int) TrackLoader.startingPoint[0], (int) TrackLoader.startingPoint[1] + 50, (int) TrackLoader.startingPoint[2], -(int) ((TrackLoader.startingPoint[3] / 360.0F) * 4096.0F));
            } else {
                CameraDefaults.player.setPosition(7572, 400, 8358, 1024);
            }
            TrackLoader.attachTarget(CameraDefaults.target);
            moving = false;
            HudRenderer.decodeBestTime();
            hud = new Hud(GameData.screenWidth, GameData.screenHeight);
            if (GameData.audio.isPlaying()) {
                GameData.audio.stop();
            }
            // Both timestamps are set to the same value, so the first race frame gets a delta near
            // zero instead of the whole loading time.
            currentTime = previousTime = System.currentTimeMillis();
            // Stage 100 matches no branch, so later calls do nothing. running becomes true only
            // after switcher.loadFinished() has been told.
            stage = 100;
            GameData.switcher.loadFinished();
            running = true;
            return;
        } else {
            return;
        }
    }

    /**
     * Resets all per-race state and restarts loading from stage -2. The heavy loading work is left
     * to runLoadStep() on later frames.
     */
    public final void load() {
        stage = -2;
        link = null;
        opponentFinished = false;
        opponentProgress = 0;
        raceResult = -1;
        finishDelay = 3000L;
        countdownImages = new Image[4];
        // If an image fails to load, the exception stops loading at that image and leaves it and
        // every later image null.
        try {
            countdownImages[0] = ImageLoader.loadImage("/content/interface/countdown_go.png");
            countdownImages[1] = ImageLoader.loadImage("/content/interface/countdown1.png");
            countdownImages[2] = ImageLoader.loadImage("/content/interface/countdown2.png");
            countdownImages[3] = ImageLoader.loadImage("/content/interface/countdown3.png");
            backImage = ImageLoader.loadImage("/content/interface/soft_back.png");
            wrongWayImage = ImageLoader.loadImage("/content/interface/wrongway.png");
        } catch (Exception ex) {
        }
        // Both panels are created and activated here, so frame() can tick whichever one matches
        // mode while waiting.
        waitingPanel = new Callback(GameData.graphics, GameData.texts, 84, 10, 10, GameData.screenWidth / 2, GameData.screenWidth, GameData.screenHeight);
        searchingPanel = new Callback(GameData.graphics, GameData.texts, 83, 0, 0, 0, GameData.screenWidth, GameData.screenHeight);
        waitingPanel.activate(null);
        searchingPanel.activate(null);
        transformState = new TransformState();
        // The host sends the zero-based track number as its single byte, so the joining side can
        // load the same track.
        if (mode == 0) {
            link = new BluetoothServer(new byte[] { (byte) GameData.track });
        } else {
            introPending = true;
        }
        phase = 0;
        countdownPaused = true;
        cameraSwapped = false;
        accumulator = 0L;
        levelTime = 0L;
        frameDelta = 0L;
        lastY = 0;
        lastX = 0;
        sampleTime = 0;
        sampleCounter = 0;
        currentSpeed = 0.0F;
        smoothedSpeed = 0.0F;
        warningTimer = 0L;
        // Four seconds of countdown, 1000 ms for each of the four images.
        countdownRemaining = 4000L;
        shiftCooldown = 0;
        countdownBeeped = new boolean[4];
    }

    /**
     * Releases the race objects and stops the link. Clearing transformState makes isLoaded()
     * return false. Music restarts only if sound is enabled and nothing is playing.
     */
    public final void unload() {
        CameraDefaults.reset();
        TrackLoader.unload();
        waitingPanel = null;
        searchingPanel = null;
        alternateCamera = null;
        mainCamera = null;
        physicsWorld = null;
        raceProgress = null;
        position = null;
        countdownImages = null;
        moving = false;
        hud = null;
        countdownBeeped = null;
        wrongWayImage = null;
        if (!GameData.audio.isPlaying() && GameData.soundEnabled) {
            GameData.audio.playMusic();
        }
        hud = null;
        // Every link is marked stopped; an AutoController link is also disposed.
        if (link != null) {
            if (link instanceof AutoController) {
                ((AutoController) link).dispose();
            }
            link.stopped = true;
        }
        transformState = null;
        System.gc();
        running = false;
    }

    /**
     * True from load() until unload(), since those are the only methods that set transformState.
     */
    public final boolean isLoaded() {
        return transformState != null;
    }

    /**
     * Each call measures frameDelta, then either advances loading or waiting, or runs one race
     * frame. A race frame runs fixed-step simulation, sends state over the network, renders the
     * scene and then draws the HUD overlays, in that order.
     */
    public final void frame(int inputMask) {
        Image img;
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        frameDelta = currentTime - previousTime;
        if (GameData.midlet.paused) {
            previousTime = currentTime;
        }
        // Clears the screen to one colour, which covers it during loading and waiting. Race frames
        // repaint later with backgroundColor.
        GameData.graphics.setColor(0xFFFFFF);
        GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        GameData.graphics.setColor(0);
        if (!running && !paused) {
            // Host: loading starts at once. If the link reports finished first, the scene switches
            // to screens[1].
            if (mode == 0) {
                if (link.finished) {
                    GameData.switcher.switchTo(GameData.screens[1]);
                    return;
                } else {
                    GameData.switcher.showProgress();
                    runLoadStep();
                    return;
                }
            } else if (link == null || link.getReceived() == null) {
                if (link == null && !introPending) {
                    link = new AutoController();
                }
                if (introPending) {
                    introPending = false;
                }
                searchingPanel.tick();
                if (((inputMask & 16384) != 0 && buttonCooldown < 0L) || (link != null && link.finished)) {
                    buttonCooldown = 1000L;
                    GameData.switcher.switchTo(GameData.screens[1]);
                    return;
                } else {
                    buttonCooldown -= frameDelta;
                }
            } else {
                // The track number comes from the first received byte, so loading follows the
                // host's choice.
                GameData.track = link.getReceived()[0];
                GameData.switcher.showProgress();
                runLoadStep();
            }
        }
        // No race code runs while loading is unfinished or while the midlet is paused.
        if (!running || GameData.midlet.paused) {
            return;
        } else if (!countdownPaused && !link.connected) {
            GameData.drawMessage(GameData.texts.getString(104));
            GameData.switcher.switchTo(GameData.screens[1]);
            return;
        } else if (link.connected && waitingForOpponent) {
            waitingForOpponent = false;
            countdownPaused = false;
            return;
        } else {
            // The result is decided only once. It is 1 only when this car's finish is seen before
            // the opponent's. Seeing both finishes in the same frame, or the opponent's first,
            // gives 0.
            if (raceProgress.finished && raceResult == -1) {
                if (opponentFinished) {
                    raceResult = 0;
                } else {
                    raceResult = 1;
                }
            }
            if (opponentFinished && raceResult == -1) {
                if (raceProgress.finished) {
                    raceResult = 1;
                } else {
                    raceResult = 0;
                }
            }
            // During the countdown only the camera follows and the scene graph refreshes; the car
            // does not move.
            if (countdownRemaining >= 0L) {
                cameraController.update();
                sceneRoot.refresh(false);
            } else {
                if (!raceProgress.finished) {
                    levelTime += frameDelta;
                }
                if (phase == 0) {
                    // Simulation runs in fixed 50 ms steps, at most 7 per frame.
                    int ticks = Math.min(Math.max((int) (frameDelta + accumulator) / 50, 0), 7);
                    accumulator += frameDelta - (ticks * 50);
                    // The cooldown drops once per frame, not once per tick. After a shift sets it
                    // to 100, the remaining ticks of that frame cannot shift again.
                    shiftCooldown = (int) (shiftCooldown - frameDelta);
                    for (int i = 0; i < ticks; i++) {
                        // Input is ignored after finishing, but the car and the physics world keep
                        // stepping.
                        if (!raceProgress.finished) {
                            if ((inputMask & GameData.leftKey) != 0) {
                                CameraDefaults.player.steerLeft();
                                if (cameraSwapped) {
                                    NitroControl.panLeft();
                                }
                            }
                            if ((inputMask & GameData.rightKey) != 0) {
                                CameraDefaults.player.steerRight();
                                if (cameraSwapped) {
                                    NitroControl.panRight();
                                }
                            }
                            // Three control schemes. autoThrottle maps the up and down keys to
                            // gear shifts. manualGearbox shifts with up and down and accelerates
                            // with its own keys. Otherwise the up keys accelerate and the down
                            // keys brake, and both wait for shiftCooldown to go below zero.
                            if (Settings.autoThrottle) {
                                if (((inputMask & GameData.upKey) != 0 || (inputMask & GameData.altUpKey) != 0) && shiftCooldown < 0) {
                                    CameraDefaults.player.shiftUp();
                                    shiftCooldown = 100;
                                }
                                if (((inputMask & GameData.downKey) != 0 || (inputMask & GameData.altDownKey) != 0) && shiftCooldown < 0) {
                                    CameraDefaults.player.shiftDown();
                                    shiftCooldown = 100;
                                }
                            } else if (Settings.manualGearbox) {
                                if ((inputMask & GameData.upKey) != 0 && shiftCooldown < 0) {
                                    CameraDefaults.player.shiftUp();
                                    shiftCooldown = 100;
                                }
                                if ((inputMask & GameData.downKey) != 0 && shiftCooldown < 0) {
                                    CameraDefaults.player.shiftDown();
                                    shiftCooldown = 100;
                                }
                                if ((inputMask & GameData.accelerateKey) != 0 || (inputMask & GameData.altUpKey) != 0) {
                                    CameraDefaults.player.accelerate();
                                }
                            } else if ((inputMask & GameData.upKey) != 0 || (inputMask & GameData.accelerateKey) != 0 || (inputMask & GameData.altUpKey) != 0) {
                                if (shiftCooldown < 0) {
                                    CameraDefaults.player.accelerate();
                                }
                            } else if (((inputMask & GameData.downKey) != 0 || (inputMask & GameData.brakeKey) != 0 || (inputMask & GameData.altDownKey) != 0) && shiftCooldown < 0) {
                                CameraDefaults.player.brake();
                            }
                        }
                        // Each 50 ms tick copies the rpm to the HUD, steps the car and then the
                        // world, and refreshes the camera before the opponent state is read.
                        hud.rpmRatio = CameraDefaults.player.getRpmRatio();
                        CameraDefaults.player.step(50L);
                        physicsWorld.step(50L);
                        cameraController.update();
                        sceneRoot.refresh(false);
                        // The latest packet is parsed on every tick. Only a valid packet moves the
                        // opponent and updates its finished flag and progress.
                        transformState.load(link.getReceived());
                        if (transformState.valid) {
                            // The matrix is filled row by row from indices 0,3,6,9, then 1,4,7,10,
                            // then 2,5,8,11, and the last two rows are negated. The first three
                            // values of each row are scaled to 4096 fixed point, while the fourth
                            // is cast to an integer directly.
                            CameraDefaults.opponent.localTransform.setMatrix((int) (transformState.values[0] * 4096.0F), (int) (transformState.values[3] * 4096.0F), (int) (transformState.values[6] * 4096.0F), (int) transformState.values[9], -((int) (transformState.values[1] * 4096.0F)), -((int) (transformState.values[4] * 4096.0F)), -((int) (transformState.values[7] * 4096.0F)), -((int) transformState.values[10]), -((int) (transformState.values[2] * 4096.0F)), -((int) (transformState.values[5] * 4096.0F)), -((int) (transformState.values[8] * 4096.0F)), -((int) transformState.values[11]));
                            CameraDefaults.opponent.translate(0, 0, 0);
                            opponentFinished = transformState.finished;
                            opponentProgress = transformState.progress;
                        }
                    }
                    // Progress uses the position stored on the previous frame, because position is
                    // refreshed further down in this method.
                    raceProgress.update(position.x, position.z, levelTime);
                    // After a result exists, finishDelay must run out before phase 1 begins: 3000
                    // ms at a steady 50 ms per frame takes about 61 frames.
                    if (raceResult != -1) {
                        finishDelay -= frameDelta;
                        if (finishDelay < 0L) {
                            phase = 1;
                            cameraSwapped = false;
                            activeCamera = mainCamera;
                        }
                    }
                }
            }
            // The leave button works in every phase once its 1000 ms cooldown has passed.
            buttonCooldown -= frameDelta;
            if ((inputMask & 16384) != 0 && buttonCooldown < 0L) {
                buttonCooldown = 1000L;
                GameData.switcher.switchTo(GameData.screens[1]);
                return;
            }
            // brakeKey switches between the map camera and the main camera, but only in phase 0,
            // and it shares the button cooldown.
            if ((inputMask & GameData.brakeKey) != 0 && buttonCooldown < 0L && phase == 0) {
                buttonCooldown = 1000L;
                cameraSwapped = !cameraSwapped;
                if (cameraSwapped) {
                    activeCamera = CameraDefaults.mapCamera;
                } else {
                    activeCamera = mainCamera;
                }
            }
            GameData.graphics.setColor(backgroundColor);
            GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Outside phase 1, this side's transform, finish flag and progress are packed and
            // passed to link.process on every frame, including during the countdown.
            if (phase != 1) {
                transformState.values = CameraDefaults.player.transform(transformState.values);
                transformState.finished = raceProgress.finished;
                transformState.progress = Car.trackProgress();
                link.process(transformState.save());
            }
            // position is refreshed here, after the send. The speed sample, the trigger image and
            // the next frame's progress update all read it.
            position = CameraDefaults.target.getWorldPosition();
            if (phase == 0) {
                // Speed is sampled every fifth frame from the distance travelled.
                sampleTime = (int) (sampleTime + frameDelta);
                sampleCounter--;
                if (sampleCounter < 0) {
                    sampleCounter = 4;
                    // Subtracting the new position from the old gives the displacement across the
                    // sampled frames. Speed is its length divided by their summed time; for
                    // example, a move of 30 and 40 over 100 ms gives 50 / 100 = 0.5.
                    lastX -= position.x;
                    lastY -= position.z;
                    currentSpeed = (float) Math.sqrt((float) ((lastX * lastX) + (lastY * lastY))) / sampleTime;
                    lastX = position.x;
                    lastY = position.z;
                    sampleTime = 0;
                }
                // Any speed above 0.1 units per ms counts as moving.
                if (currentSpeed > 0.1F) {
                    moving = true;
                } else {
                    moving = false;
                }
            }
            // The shadow copies the car's world transform. It is then placed at the car's x and z,
            // at the ground height the track mesh reports there.
            CameraDefaults.shadow.localTransform.set(CameraDefaults.carNode.worldTransform);
            CameraDefaults.shadow.translate(0, 0, 0);
            CameraDefaults.shadow.setPosition(CameraDefaults.carNode.getWorldX(), TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(), CameraDefaults.carNode.getWorldZ()), CameraDefaults.carNode.getWorldZ());
            // Draw order is sky, track, shadow and car, then the opponent, which is added only
            // when a valid packet has been read.
            if (TrackLoader.skyObject != null) {
                GameData.game.add(TrackLoader.skyObject);
            }
            TrackLoader.levelMesh.render(activeCamera, GameData.game);
            GameData.game.add(CameraDefaults.shadow);
            GameData.game.add(CameraDefaults.carNode);
            if (transformState.valid) {
                GameData.game.add(CameraDefaults.opponent);
            }
            // The 3D render is wrapped in loader.begin and end on the shared Graphics, before any
            // 2D overlay is drawn.
            GameData.loader.begin(GameData.graphics);
            GameData.game.render();
            GameData.loader.end();
            if (waitingForOpponent) {
                if (mode == 0) {
                    waitingPanel.tick();
                } else {
                    searchingPanel.tick();
                }
            }
            // The result text blinks: it shows while warningTimer is negative, and below -500 the
            // timer is reset to 500. This gives about 500 ms off and about 500 ms on. Text 45 is
            // the default and text 46 is used when the result is 0.
            if (raceResult != -1) {
                warningTimer -= frameDelta;
                if (warningTimer < 0L) {
                    String res = GameData.texts.getString(45);
                    if (raceResult == 0) {
                        res = GameData.texts.getString(46);
                    }
                    TextRenderer.setFont(1);
                    switch (GameData.layout) {
                        case 0:
                            TextRenderer.drawString(res, (GameData.screenWidth / 2) - (GameData.font.stringWidth(res) / 2), (GameData.screenHeight / 2) - (GameData.font.getHeight() / 2));
                            break;
                        case 1:
                            GameData.font.getHeight();
                            GameData.font.stringWidth(res);
                            break;
                        case 2:
                            GameData.font.getHeight();
                            GameData.font.stringWidth(res);
                            break;
                    }
                }
                if (warningTimer < -500) {
                    warningTimer = 500L;
                }
            }
            // Exponential smoothing that keeps 75% of the old value. Starting from 0 with
            // currentSpeed 1, it gives 0.25 and then 0.4375. The speedometer shows 60 times this
            // value.
            smoothedSpeed = currentSpeed + (0.75F * (smoothedSpeed - currentSpeed));
            HudRenderer.drawSpeedometer((int) (smoothedSpeed * 60.0F), CameraDefaults.player.getGear());
            hud.draw(GameData.graphics);
            // The 64-pixel bar is split by integer division: 4 segments give 16 pixels each, while
            // 3 give 21 each. Results 0 to 2 select the same RGB value, and any other result keeps
            // the colour that is current.
            for (int i2 = 0; i2 < raceProgress.segmentResults.length; i2++) {
                switch (raceProgress.segmentResults[i2]) {
                    case 0:
                    case 1:
                    case 2:
                        GameData.graphics.setColor(8947848);
                        break;
                }
                // Layout 0 draws the bar horizontally near the top right, layout 1 vertically
                // along the right edge, and layout 2 upward from y 70 on the left. The opponent
                // and car markers are offsets along the same 64 pixels.
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.fillRect((GameData.screenWidth - 70) + (i2 * (64 / raceProgress.segmentResults.length)), 25, 64 / raceProgress.segmentResults.length, 4);
                        GameData.graphics.setColor(0);
                        GameData.graphics.drawRect((GameData.screenWidth - 70) + (i2 * (64 / raceProgress.segmentResults.length)), 25, 64 / raceProgress.segmentResults.length, 4);
                        GameData.graphics.setColor(255);
                        GameData.graphics.fillRect((GameData.screenWidth - 70) + opponentProgress, 25, 4, 4);
                        GameData.graphics.setColor(16711680);
                        GameData.graphics.fillRect((GameData.screenWidth - 70) + Car.trackProgress(), 25, 4, 4);
                        break;
                    case 1:
                        GameData.graphics.fillRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + (i2 * (64 / raceProgress.segmentResults.length)), 4, 64 / raceProgress.segmentResults.length);
                        GameData.graphics.setColor(0);
                        GameData.graphics.drawRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + (i2 * (64 / raceProgress.segmentResults.length)), 4, 64 / raceProgress.segmentResults.length);
                        GameData.graphics.setColor(255);
                        GameData.graphics.fillRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + opponentProgress, 4, 4);
                        GameData.graphics.setColor(16711680);
                        GameData.graphics.fillRect(GameData.screenWidth - 29, (GameData.screenHeight - 70) + Car.trackProgress(), 4, 4);
                        break;
                    case 2:
                        GameData.graphics.fillRect(25, 70 - ((i2 + 1) * (64 / raceProgress.segmentResults.length)), 4, 64 / raceProgress.segmentResults.length);
                        GameData.graphics.setColor(0);
                        GameData.graphics.drawRect(25, 70 - ((i2 + 1) * (64 / raceProgress.segmentResults.length)), 4, 64 / raceProgress.segmentResults.length);
                        GameData.graphics.setColor(255);
                        GameData.graphics.fillRect(25, 70 - opponentProgress, 4, 4);
                        GameData.graphics.setColor(16711680);
                        GameData.graphics.fillRect(25, 70 - Car.trackProgress(), 4, 4);
                        break;
                }
            }
            // The countdown advances only after it has been released. Each 1000 ms band plays its
            // sound once and shows one image centred on the screen.
            if (!countdownPaused) {
                countdownRemaining -= frameDelta;
                if (countdownRemaining > 3000) {
                    if (!countdownBeeped[0] && GameData.soundEnabled) {
                        countdownBeeped[0] = true;
                        GameData.audio.playEffect(2);
                    }
                    switch (GameData.layout) {
                        case 0:
                            GameData.graphics.drawImage(countdownImages[3], (GameData.screenWidth >> 1) - (countdownImages[3].getWidth() >> 1), (GameData.screenHeight >> 1) - (countdownImages[3].getHeight() >> 1), 0);
                            break;
                        case 1:
                            // Rotated layouts swap the image's width and height when centring,
                            // since a 90 or 270 degree turn exchanges them on screen.
                            GameData.graphics.drawRegion(countdownImages[3], 0, 0, countdownImages[3].getWidth(), countdownImages[3].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (countdownImages[3].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[3].getWidth() >> 1), 0);
                            break;
                        case 2:
                            GameData.graphics.drawRegion(countdownImages[3], 0, 0, countdownImages[3].getWidth(), countdownImages[3].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (countdownImages[3].getHeight() >> 1), (GameData.screenHeight >> 1) - (countdownImages[3].getWidth() >> 1), 0);
                            break;
                    }
                } else if (countdownRemaining > 2000) {
                    if (!countdownBeeped[1] && GameData.soundEnabled) {
                        countdownBeeped[1] = true;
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
                    }
                } else if (countdownRemaining > 1000) {
                    if (!countdownBeeped[2] && GameData.soundEnabled) {
                        countdownBeeped[2] = true;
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
                    }
                } else if (countdownRemaining > 0) {
                    if (!countdownBeeped[3] && GameData.soundEnabled) {
                        countdownBeeped[3] = true;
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
                    }
                }
            }
            // While the car is off course and unfinished, the wrong-way image blinks on a 400 ms
            // reset. It uses the same warningTimer as the result text.
            if (!CameraDefaults.player.onCourse && !raceProgress.finished) {
                warningTimer -= frameDelta;
                if (warningTimer < 0L) {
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
                    }
                }
                if (warningTimer < -400) {
                    warningTimer = 400L;
                }
            }
            // The back soft-key image is anchored 5 pixels in from the bottom-left corner and
            // rotated to suit the layout.
            switch (GameData.layout) {
                case 0:
                    GameData.graphics.drawImage(backImage, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 1:
                    GameData.graphics.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), Sprite.TRANS_ROT90, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 2:
                    GameData.graphics.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), Sprite.TRANS_ROT270, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            }
            // After finishing, Settings.freeze() is called on every frame. Before that, a trigger
            // image for the current x and z, if any, is drawn near the top edge.
            if (raceProgress.finished) {
                Settings.freeze();
            } else if ((img = TrackLoader.getTriggerImage(position.x, position.z)) != null) {
                switch (GameData.layout) {
                    case 0:
                        GameData.graphics.drawImage(img, (GameData.screenWidth >> 1) - (img.getWidth() >> 1), 20, 0);
                        break;
                    case 1:
                        GameData.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth - img.getHeight()) - 20, (GameData.screenHeight >> 1) - (img.getWidth() >> 1), 0);
                        break;
                    case 2:
                        GameData.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT270, 20, (GameData.screenHeight >> 1) - (img.getWidth() >> 1), 0);
                        break;
                }
            }
            if (waitingForOpponent) {
                if (mode == 0) {
                    waitingPanel.tick();
                } else {
                    searchingPanel.tick();
                }
            }
        }
    }

    /**
     * While paused and not yet running, frame() skips the loading and waiting steps. Race frames
     * check midlet.paused instead.
     */
    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }
}
