/*
 * Runs the online lobby screen: a three-page menu for login or registration, level choice and a
 * high-score list, drawn over a car that drives along a track spline. load builds the pages and
 * LobbyListener buttons and then unloads the first track, after which frame parses the second
 * track step by step behind a progress bar until initScene sets ready. Each later frame steps the
 * network session, reacts to its cancel, quit and rejected flags, and moves the login and register
 * prompts through the numeric state field. It also offers an upload of saved data, and it hands
 * level and ghost data to the race screen once the session reports them loaded. Key input is
 * rate-limited by a shared 200 ms cooldown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class LobbyScene extends Screen {
    /**
     * Set by pause; while it is set, frame only updates its clock and cooldown.
     */
    private boolean paused = false;
    /**
     * False until initScene has built the scene from the incrementally parsed track; until then
     * frame draws only the loading bar.
     */
    private boolean ready;

    /**
     * Must be assigned before load, which calls session.reset() on it.
     */
    public GameLogic session = null;
    /**
     * load creates seven rows; row i's listener has index 9 + i, and the last row is the Lonely
     * Battle entry.
     */
    public HighscoreEntry[] highscoreEntries = null;
    private MenuManager menu = null;
    private long prevTime;
    private long lastTime;
    /**
     * Milliseconds since the previous frame; it drives the cooldown, the spline speed and
     * scrollElapsed.
     */
    private long frameDelta;
    /**
     * Offset of the scrolling text 0x2C on the list page; load starts it at -10000, or at +10000
     * for layout 2, and frame wraps it per layout.
     */
    private int scrollPos = -10000;
    public MIDlet midlet = null;
    public Canvas canvas = null;
    private Image playIcon;
    private Image uploadIcon;
    private Image exitIcon;
    private Image logoImage;
    private SceneGraph scene;
    private CameraController cameraController;
    private Wheel leftWheel;
    private Wheel rightWheel;
    private CameraPose carPose;
    private Camera cameraNode;
    private CameraOffset cameraTarget;
    /**
     * Previous x and z of the car's world position, used to give the wheel trails this frame's
     * movement.
     */
    public int lastX;
    public int lastY;
    private long scrollElapsed;
    private int scrollTextX;
    private String scrollText;
    /**
     * Fraction from 0 to 1 along the track spline; it wraps to 0 once it passes 1.
     */
    private float splinePosition;
    /**
     * Milliseconds left before another key press is accepted; each handled press resets it to 200
     * (0xC8).
     */
    private int inputCooldown;
    /**
     * Four level URLs indexed by levelIndex - 8, so level indices run from 8 to 11.
     */
    private String[] levelPaths = null;
    private String levelUrl = null;
    private int levelIndex = 0;
    private int backgroundColor;

    public Callback connectingPanel = null;
    public Callback uploadPrompt = null;
    /**
     * Upload data is offered only when saveReady is set, state is 0x20 and saveData is non-null.
     */
    public long saveTime = 0;
    public byte[] saveData = null;
    public boolean saveReady = false;

    /**
     * 0x08 and 0x10 mean the login or register prompt is open; when the prompt closes, frame moves
     * to 0x01 or 0x02, where a rejected flag reopens it. 0x04 means scores are shown and 0x20
     * enables the upload offer.
     */
    public int state = 0x00;
    public NetworkDialog prompt = null;
    public String selectedName;
    public String selectedInfo;

    /**
     * Must run before load, which passes midlet and canvas to the NetworkDialog.
     */
    public final void init(MIDlet m, Canvas c) {
        midlet = m;
        canvas = c;
    }

    /**
     * Requests scores for the current level and resets the rows as LobbyListener does, also
     * re-enabling each one; unlike the listener, it shows page 2 whatever requestScores returns.
     */
    private void showScores() {
        levelUrl = levelPaths[levelIndex - 0x08];
        session.requestScores(levelUrl, highscoreEntries, menu);

        for (int i = 0; i < highscoreEntries.length; i++) {
            highscoreEntries[i].setText("", "");
            highscoreEntries[i].selectable = false;
            highscoreEntries[i].enabled = true;
        }

        highscoreEntries[highscoreEntries.length - 1].setText("!            Lonely Battle            !", "");
        highscoreEntries[highscoreEntries.length - 1].selectable = true;
        menu.showPage(2);
        return;
    }

    /**
     * Runs once track 2 has been parsed. It picks a background colour for the level type and keeps
     * the previous colour for other types, builds both wheel trails and a fresh camera, and sets
     * ready.
     */
    private void initScene() {
        switch (TrackLoader.levelType) {
            case 0x00:
                backgroundColor = 0xB2BEB6;
                break;
            case 0x01:
                backgroundColor = 0xB6B6A2;
                break;
            case 0x02:
                backgroundColor = 0xE7E7EA;
                break;
            default:
                break;
        }
        leftWheel = new Wheel(0x06, 0x0064, 0x00FA, Materials.getTextureSet(0x02), 0x42, 0x60, 0x4F, 0x6F,
                CameraDefaults.wheelPoints[0x00]);
        rightWheel = new Wheel(0x06, 0x0064, 0x00FA, Materials.getTextureSet(0x02), 0x42, 0x60, 0x4F, 0x6F,
                CameraDefaults.wheelPoints[0x01]);
        cameraNode = Camera.create(GameData.screenWidth, GameData.screenHeight, 0x031C, 0x05, 0x2000);
        // The car is placed 30 (0x1E) below the start point in x, at the start point's y and z.
        CameraDefaults.carNode.setPosition((int) TrackLoader.startingPoint[0x00] - 0x1E,
                (int) TrackLoader.startingPoint[0x01], (int) TrackLoader.startingPoint[0x02]);
        // Angles use 4096 units per full turn (see load), so 0x0800 is a half turn about y.
        CameraDefaults.carNode.rotate(0x00, 0x0800, 0x00);
        cameraNode.setTransform(CameraDefaults.carNode.localTransform);

        // 0xFFFFFE0C is -500 as an int, so the camera is offset by (0, 150, -500) from the car's
        // transform before it turns.
        cameraNode.translate(0x00, 0x96, 0xFFFFFE0C);
        cameraNode.rotate(0x00, 0x0800, 0x00);
        scene = new SceneGraph("cameraScene");
        scene.addChild(cameraNode);
        cameraController = new CameraController(CameraDefaults.target, cameraNode);
        scene.addChild(cameraController);
        GameData.game.setCamera(cameraNode);
        TrackLoader.attachTarget(CameraDefaults.target);
        ready = true;
        return;
    }

    /**
     * Resets input and camera state, builds the three menu pages in the order main, level, list
     * (page indices 0, 1, 2), and leaves ready false so that frame loads the second track. state
     * is not reset here, so a value of 4 shows the score list at once.
     */
    public final void load() {
        ready = false;
        scrollPos = -0x2710;

        // Layout 2 scrolls the other way (frame increments scrollPos there), so its start value is
        // mirrored.
        if (GameData.layout == 0x02) {
            scrollPos = 0x2710;
        }

        GameData.gameMode = 0x01;
        lastX = (lastY = 0x00);
        splinePosition = 0.0F;
        carPose = new CameraPose();
        carPose.identity();
        cameraTarget = new CameraOffset();

        try {
            logoImage = ImageLoader.loadImage("/content/interface/splash/vrally3d_logo.png");
            // drawBackground sizes its white logo band from this height.
            GameData.logoHeight = logoImage.getHeight();
        } catch (Exception e) {
        }

        // Key input is blocked for the first 200 ms.
        inputCooldown = 0xC8;
        CameraDefaults.build(false);
        // Track 1 is loaded only long enough to place the camera and car from its startingPoint;
        // the end of load unloads it again.
        TrackLoader.load("/content/level/1.wb1", false);
        cameraNode = Camera.create(GameData.screenWidth, GameData.screenHeight, 0x0300, 0x64, 0x2000);
        scene = new SceneGraph("cameraScene");
        scene.addChild(cameraNode);
        cameraController = new CameraController(CameraDefaults.target, cameraNode);
        scene.addChild(cameraController);


        cameraNode.setPosition((int) TrackLoader.startingPoint[0x00],
                (int) TrackLoader.startingPoint[0x01] + 0x64, (int) TrackLoader.startingPoint[0x02]);

        GameData.game.setCamera(cameraNode);
        CameraDefaults.carNode.setPosition((int) TrackLoader.startingPoint[0x00],
                0x00, (int) TrackLoader.startingPoint[0x02]);

        // startingPoint[3] is in degrees; it is converted to 4096 units per turn and negated, so
        // 90 gives -1024.
        CameraDefaults.carNode.rotate(0x00,
                -(int) (TrackLoader.startingPoint[0x03] / 360.0F * 4096.0F), 0x00);

        try {
            uploadIcon = ImageLoader.loadImage("/content/interface/soft_upload.png");
            exitIcon = ImageLoader.loadImage("/content/interface/soft_exit.png");
        } catch (Exception e) {
        }

        highscoreEntries = new HighscoreEntry[0x07];
        levelPaths = new String[0x04];
        levelPaths[0x00] = "hts://-mp1";
        levelPaths[0x01] = "hts://-mp2";
        levelPaths[0x02] = "hts://-mp3";
        levelPaths[0x03] = "hts://-mp4";
        playIcon = ImageLoader.loadImage("/content/interface/soft_play.png");
        menu = new MenuManager();

        InputChain mainGroup = new InputChain();
        mainGroup.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png",
                GameData.screenWidth - 0x13, GameData.screenHeight - 0x13, (short) 0x02, null));
        InputChain levelGroup = new InputChain();
        levelGroup.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png",
                GameData.screenWidth - 0x13, GameData.screenHeight - 0x13, (short) 0x02, null));
        InputChain listGroup = new InputChain();
        prompt = new NetworkDialog(midlet, canvas);

        // session is reset before the panels and prompt buttons that depend on it are built.
        session.reset();
        connectingPanel = new Callback(GameData.graphics, GameData.texts, 0x27, 0x0A,
                0x0A, 0x1E, GameData.screenWidth - 0x14, GameData.screenHeight);
        connectingPanel.activate(null);
        uploadPrompt = new Callback(GameData.graphics, GameData.texts, 0x29, 0x0A,
                0x0A, 0x2D, GameData.screenWidth - 0x14, GameData.screenHeight);
        uploadPrompt.activate(null);

        // Back on page 0 uses listener -1, which cancels the session and switches to screens[1].
        mainGroup.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png",
                0x00, GameData.screenHeight - 0x12, (short) 0x00, new LobbyListener(this, -1)));
        mainGroup.register(new Callback(GameData.graphics, GameData.texts, 0x23, 0x0A,
                0x19, 0x32, GameData.screenWidth, GameData.screenHeight));

        // Button indices 0 and 1 open the register and login prompts (states 0x10 and 0x08).
        Widget buttonBar;
        (buttonBar = new ButtonBar(0x1E, 0x0A, GameData.screenWidth, GameData.screenHeight, GameData.graphics))
                .addChild(new MenuItem(GameData.texts, 0x1E, GameData.graphics, new LobbyListener(this, 0x00)));

        buttonBar.addChild(new MenuItem(GameData.texts, 0x1C, GameData.graphics, new LobbyListener(this, 0x01)));
        mainGroup.register(buttonBar);
        levelGroup.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", 0x00,
                GameData.screenHeight - 0x12, (short) 0x00, new LobbyListener(this, 0x02)));

        // Level buttons are added with indices 8, 7, 6, 5, which LobbyListener maps to level
        // indices 11 down to 8.
        Widget levelBar;
        (levelBar = new ButtonBar(0x1E, 0x0A, GameData.screenWidth, GameData.screenHeight, GameData.graphics))
                .addChild(new MenuItem(GameData.texts, 0x3E, GameData.graphics, new LobbyListener(this, 0x08)));

        levelBar.addChild(new MenuItem(GameData.texts, 0x3D, GameData.graphics, new LobbyListener(this, 0x07)));
        levelBar.addChild(new MenuItem(GameData.texts, 0x3C, GameData.graphics, new LobbyListener(this, 0x06)));
        levelBar.addChild(new MenuItem(GameData.texts, 0x4E, GameData.graphics, new LobbyListener(this, 0x05)));

        levelGroup.register(levelBar);
        listGroup.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", 0x00,
                GameData.screenHeight - 0x12, (short) 0x00, new ActionTrigger(menu, 0x01)));

        Widget scoreBar = new ButtonBar(0x1E, 0x05, GameData.screenWidth, GameData.screenHeight, GameData.graphics);

        for (int i = 0; i < highscoreEntries.length; i++) {
            // Only the last row starts out selectable; the placeholder rows stay inert until score
            // data fills them.
            if (i == highscoreEntries.length - 1) {
                highscoreEntries[i] = new HighscoreEntry(
                        "!            Lonely Battle            !", GameData.graphics,
                        new LobbyListener(this, 0x09 + i));

            } else {
                highscoreEntries[i] = new HighscoreEntry("!            highscoreDummy           !",
                        GameData.graphics, new LobbyListener(this, 0x09 + i));
                highscoreEntries[i].selectable = false;
            }

            highscoreEntries[i].enabled = true;
            scoreBar.addChild(highscoreEntries[i]);
        }

        listGroup.register(scoreBar);
        // This order fixes the indices frame compares with menu.currentIndex: 0 main, 1 levels, 2
        // list.
        menu.addPage(mainGroup);
        menu.addPage(levelGroup);
        menu.addPage(listGroup);
        menu.activateFirst();
        menu.goTo(0);

        // If state is already 4 when loading, the score list for the current levelIndex is
        // requested and shown immediately.
        switch (state) {
            case 0x04:
                showScores();
                break;
            default:
                break;
        }

        scrollElapsed = 0L;
        // Both timestamps start at the current time, so the first frameDelta does not include
        // loading time.
        lastTime = (prevTime = System.currentTimeMillis());
        frameDelta = 0L;
        scrollText = null;
        // The camera defaults and track 1 are torn down; frame then parses track 2 incrementally
        // while ready is false.
        CameraDefaults.reset();
        CameraDefaults.build(false);
        TrackLoader.unload();
        return;
    }

    /**
     * Drops the scene, menu and images so that isLoaded reports false, then requests garbage
     * collection.
     */
    public final void unload() {
        ready = false;

        CameraDefaults.reset();
        TrackLoader.unload();
        cameraNode = null;
        menu = null;
        uploadIcon = null;
        playIcon = null;
        scene = null;
        cameraController = null;
        levelPaths = null;
        highscoreEntries = null;
        prompt = null;
        levelUrl = null;
        levelPaths = null;
        connectingPanel = null;
        logoImage = null;
        exitIcon = null;
        scrollText = null;
        System.gc();
        return;
    }

    /**
     * True from the end of load until unload clears menu.
     */
    public final boolean isLoaded() {
        return menu != null;
    }

    /**
     * Draws white bands and the logo over the 3D view. Layout 0 puts the logo at the top with a 24
     * px bar at the bottom; layout 1 rotates it 90 degrees along the right edge with a bar on the
     * left; layout 2 rotates it 270 degrees on the left with a bar on the right. Other layouts
     * draw nothing.
     */
    private void drawBackground() {
        GameData.graphics.setColor(0xFFFFFF);

        switch (GameData.layout) {
            case 0x00:
                GameData.graphics.fillRect(0x00, GameData.screenHeight - 0x18, GameData.screenWidth, 0x18);
                GameData.graphics.fillRect(0x00, 0x00, GameData.screenWidth, GameData.logoHeight + 0x0A);
                GameData.graphics.drawImage(logoImage, GameData.screenWidth >> 0x01, 0x05, Graphics.TOP | Graphics.HCENTER);
                break;
            case 0x01:
                GameData.graphics.fillRect(GameData.screenWidth - GameData.logoHeight - 0x0A, 0x00,
                        GameData.logoHeight + 0x0A, GameData.screenHeight);

                GameData.graphics.fillRect(0x00, 0x00, 0x18, GameData.screenHeight);
                GameData.graphics.drawRegion(logoImage, 0x00, 0x00, logoImage.getWidth(), logoImage.getHeight(),
                        Sprite.TRANS_ROT90, GameData.screenWidth - logoImage.getHeight() - 0x05,
                        (GameData.screenHeight >> 0x01) - (logoImage.getWidth() >> 0x01), 0x00);
                break;
            case 0x02:
                GameData.graphics.fillRect(0x00, 0x00, GameData.logoHeight + 0x0A, GameData.screenHeight);
                GameData.graphics.fillRect(GameData.screenWidth - 0x18, 0x00, 0x18, GameData.screenHeight);
                GameData.graphics.drawRegion(logoImage, 0x00, 0x00, logoImage.getWidth(), logoImage.getHeight(),
                        Sprite.TRANS_ROT270, 0x05, (GameData.screenHeight >> 0x01) - (logoImage.getWidth() >> 0x01), 0x00);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the car along the spline and renders one frame of the track, car, shadow and wheel
     * trails through GameData.game.
     */
    private void updateCamera() {
        // One full lap of the spline takes 120000 ms; a 40 ms frame adds about 0.000333.
        splinePosition += frameDelta / 120000.0F;

        if (splinePosition > 1.0F) {
            splinePosition = 0.0F;
        }

        carPose = TrackLoader.trackSpline.sample(splinePosition, carPose);
        CameraDefaults.carNode.localTransform.set(carPose);
        CameraDefaults.carNode.translate(0x00, 0x00, 0x00);
        // The previous target is saved before it is replaced, so dx and dz below are this frame's
        // movement.
        lastX = cameraTarget.x;
        lastY = cameraTarget.z;
        cameraTarget = CameraDefaults.carNode.getWorldPosition();
        leftWheel.fadeTrail();
        rightWheel.fadeTrail();
        // The camera is chosen by the track for the car's current x and z.
        cameraNode = TrackLoader.getCameraAt(cameraTarget.x, cameraTarget.z);
        GameData.game.setCamera(cameraNode);

        int dx = cameraTarget.x - lastX;
        int dz = cameraTarget.z - lastY;
        leftWheel.addPoint(dx, dz);
        rightWheel.addPoint(dx, dz);
        lastX = cameraTarget.x;
        lastY = cameraTarget.z;

        if (TrackLoader.skyObject != null) {
            GameData.game.add(TrackLoader.skyObject);
        }

        CameraDefaults.shadow.localTransform.set(CameraDefaults.carNode.worldTransform);
        CameraDefaults.shadow.translate(0x00, 0x00, 0x00);
        // The shadow keeps the car's x and z but sits at the mesh height at that point.
        CameraDefaults.shadow.setPosition(CameraDefaults.carNode.getWorldX(),
                TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(),
                        CameraDefaults.carNode.getWorldZ()),
                CameraDefaults.carNode.getWorldZ());

        TrackLoader.levelMesh.render(cameraNode, GameData.game);
        GameData.game.add(leftWheel.sprite);
        GameData.game.add(rightWheel.sprite);
        GameData.game.add(CameraDefaults.shadow);
        GameData.game.add(CameraDefaults.carNode);
        // Rendering happens between loader.begin and loader.end on the shared Graphics.
        GameData.loader.begin(GameData.graphics);
        GameData.game.render();
        GameData.loader.end();
    }

    /**
     * Updates and draws one frame; keys is a bit mask of the pressed keys. The order matters:
     * timing and cooldown first, then loading, session flags, prompts, the busy screen, the upload
     * offer and the race hand-off, with menu drawing and input last.
     */
    public final void frame(int keys) {
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        frameDelta = lastTime - prevTime;
        // The cooldown counts down even while paused or loading.
        inputCooldown = (int) (inputCooldown - frameDelta);

        if (paused) {
            prevTime = lastTime;
            return;
        }

        if (!ready) {
            int i;
            // parseStep returns 0 once track 2 is fully parsed; any other value sets the size of
            // the progress bar.
            if ((i = TrackLoader.parseStep("/content/level/2.wb1")) == 0x00) {
                initScene();
                return;
            }

            GameData.graphics.setColor(0xFFFFFF);
            GameData.graphics.fillRect(0x00, 0x00, GameData.screenWidth, GameData.screenHeight);
            GameData.graphics.setColor(0xCCCCCC);

            switch (GameData.layout) {
                case 0x00:
                    // The bar fills as the parse value falls. For example, with width 240, total
                    // 1000 and value 250, the width is 120 - (250*240/2/1000) = 120 - 30 = 90 px.
                    GameData.graphics.fillRoundRect(GameData.screenWidth / 0x04, GameData.screenHeight / 0x02,
                            GameData.screenWidth / 0x02 - i * GameData.screenWidth / 0x02 / TrackLoader.getTotalBytes(),
                            0x04, 0x02, 0x02);
                    GameData.graphics.drawRoundRect(GameData.screenWidth / 0x04 - 0x02,
                            GameData.screenHeight / 0x02 - 0x02, GameData.screenWidth / 0x02 + 0x04, 0x08, 0x02, 0x02);
                    break;
                case 0x01:
                    // Layouts 1 and 2 draw the bar vertically; layout 1 grows it down from a
                    // quarter of the height, and layout 2 grows it up from three quarters of the
                    // height.
                    GameData.graphics.fillRoundRect(GameData.screenWidth / 0x02, GameData.screenHeight / 0x04, 0x04,
                            GameData.screenHeight / 0x02 - i * GameData.screenHeight / 0x02 / TrackLoader
                                    .getTotalBytes(),
                            0x02, 0x02);

                    GameData.graphics.drawRoundRect(GameData.screenWidth / 0x02 - 0x02,
                            GameData.screenHeight / 0x04 - 0x02, 0x08, GameData.screenHeight / 0x02 + 0x04, 0x02, 0x02);
                    break;
                case 0x02:
                    GameData.graphics.fillRoundRect(GameData.screenWidth / 0x02,
                            0x03 * GameData.screenHeight / 0x04
                                    - (TrackLoader.getTotalBytes() - i) * GameData.screenHeight / 0x02
                                            / TrackLoader.getTotalBytes(),
                            0x04,
                            GameData.screenHeight / 0x02
                                    - i * GameData.screenHeight / 0x02 / TrackLoader.getTotalBytes(),
                            0x02, 0x02);

                    GameData.graphics.drawRoundRect(GameData.screenWidth / 0x02 - 0x02,
                            GameData.screenHeight / 0x04 - 0x02, 0x08, GameData.screenHeight / 0x02 + 0x04,
                            0x02, 0x02);
                    break;
                default:
                    break;
            }

            return;
        }

        // The session is stepped before its flags are read.
        session.step();

        if ((session.flags & GameLogic.FLAG_CANCEL) != 0L) {
            // The bit is known to be set, so subtracting it clears only that bit.
            session.flags -= GameLogic.FLAG_CANCEL;
            menu.showPage(0x00);
            session.phase = 0x00;
            session.reset();
            state = 0x00;
            return;
        }

        if ((session.flags & GameLogic.FLAG_QUIT) != 0L) {
            // Quit clears every flag and leaves the lobby for screens[1].
            session.flags = 0L;
            session.phase = 0x00;
            state = 0x00;
            GameData.firstRun = false;
            GameData.switcher.switchTo(GameData.screens[0x01]);
            return;
        }

        // A rejected login or registration reopens the matching prompt showing the username.
        if (state == 0x01 && (session.flags & GameLogic.FLAG_REJECTED) != 0L) {
            prompt.show(0x01, "Login\n" + session.username);
            state = 0x08;
        }

        if (state == 0x02 && (session.flags & GameLogic.FLAG_REJECTED) != 0L) {
            prompt.show(0x04, "Register\n" + session.username);
            state = 0x10;
        }

        // While the register prompt is still open (status 1), nothing else is drawn or handled
        // this frame.
        if (state == 0x10) {
            if (prompt.status == 0x01) {
                return;
            }

            state = 0x02;

            // A null result means the prompt was dismissed, so page 0 is shown. A result of "a"
            // reopens the prompt with message 0x25; any other result is sent as a registration and
            // page 1 is shown.
            if (prompt.result != null) {
                if (prompt.result.compareTo("a") == 0) {
                    prompt.show(0x04, "Register\n" + GameData.texts.getString(0x25));
                    state = 0x10;
                } else {
                    session.register(prompt.result, prompt.input);
                    inputCooldown = 0xC8;
                    menu.showPage(0x01);
                }
            } else {
                menu.showPage(0x00);
            }

            // A leftover rejection is cleared so it does not reopen the prompt through the state
            // 0x02 check on the next frame.
            if ((session.flags & GameLogic.FLAG_REJECTED) != 0L) {
                session.flags -= GameLogic.FLAG_REJECTED;
            }
        }

        // The login prompt gets the same handling as registration and ends in state 0x01.
        if (state == 0x08) {
            if (prompt.status == 0x01) {
                return;
            }

            state = 0x01;

            if (prompt.result != null) {
                if (prompt.result.compareTo("a") == 0) {
                    prompt.show(0x01, "Login\n" + GameData.texts.getString(0x25));
                    state = 0x08;
                } else {
                    session.login(prompt.result, prompt.input);
                    inputCooldown = 0xC8;
                    menu.showPage(0x01);
                }
            } else {
                menu.showPage(0x00);
            }

            if ((session.flags & GameLogic.FLAG_REJECTED) != 0L) {
                session.flags -= GameLogic.FLAG_REJECTED;
            }
        }

        // While the session is busy, only the connecting panel is drawn. On page 1, the 0x4000 key
        // cancels and resets the session and returns to page 0.
        if (session.isBusy()) {
            connectingPanel.tick();

            if (menu.currentIndex == 0x01) {
                GameData.graphics.drawImage(exitIcon, 0x00, GameData.screenHeight - 0x12, 0x00);

                if (inputCooldown < 0x00 && (keys & 0x4000) != 0) {
                    inputCooldown = 0xC8;
                    session.phase = 0x00;
                    menu.showPage(0x00);
                    session.cancel();
                    session.reset();
                    state = 0x00;
                }
            }

            return;
        }

        GameLogic.clear();
        GameData.graphics.setColor(backgroundColor);
        GameData.graphics.fillRect(0x00, 0x00, GameData.screenWidth, GameData.screenHeight);
        updateCamera();
        drawBackground();

        // The upload offer replaces the menu. 0x2000 (the upload icon on the right) uploads the
        // data, and 0x4000 (the exit icon on the left) skips it; both paths show the scores and
        // end in state 4.
        if (saveReady && state == 0x20 && saveData != null) {
            uploadPrompt.tick();
            GameData.graphics.drawImage(uploadIcon, GameData.screenWidth - 0x10, GameData.screenHeight - 0x12, 0x00);
            GameData.graphics.drawImage(exitIcon, 0x00, GameData.screenHeight - 0x12, 0x00);

            if (inputCooldown < 0x00 && (keys & 0x2000) != 0) {
                inputCooldown = 0xC8;
                saveReady = false;
                session.upload(saveTime, saveData);
                showScores();
                state = 0x04;
            }

            if (inputCooldown < 0x00 && (keys & 0x4000) != 0) {
                inputCooldown = 0xC8;
                saveReady = false;
                showScores();
                state = 0x04;
            }

            return;
        }

        // Hands off to the race: the chosen level and the session's ghost data go to screens[4],
        // then screens[5] is shown.
        if (session.isLoaded() && (menu.currentIndex == 0x02 || state == 0x04)) {
            GameData.track = levelIndex;
            ((RaceScene) GameData.screens[0x04]).ghostData = session.ghostData;
            GameLogic.clear();
            GameData.switcher.switchTo(GameData.screens[0x05]);
            return;
        }

        // The ticker is drawn only on page 1; on other pages its text is only rebuilt when it
        // changes.
        if (menu.currentIndex == 0x01) {
            scrollInfo(false);
        } else {
            scrollInfo(true);
        }

        // On the list page, except for level index 8, text 0x2C scrolls along the edge; the clip
        // is restored to the full screen after each layout.
        if (menu.currentIndex == 0x02 && levelIndex != 0x08) {
            TextRenderer.setFont(0x00);

            switch (GameData.layout) {
                case 0x00:
                    GameData.graphics.setClip(ImageLoader.scaleX(0x32),
                            GameData.screenHeight - TextRenderer.getHeight() - 0x05,
                            GameData.screenWidth - ImageLoader.scaleX(0x32), TextRenderer.getHeight() + 0x05);
                    TextRenderer.drawString(GameData.texts.getString(0x2C), ImageLoader.scaleX(0x32) + scrollPos--,
                            GameData.screenHeight - GameData.font.getHeight() - 0x05);
                    // Once the text has fully left on the left, it wraps back to the right edge.
                    if (scrollPos <= -TextRenderer.getTextWidth(GameData.texts.getString(0x2C))) {
                        scrollPos = GameData.screenWidth;
                    }

                    GameData.graphics.setClip(0x00, 0x00, GameData.screenWidth, GameData.screenHeight);
                    break;
                case 0x01:
                    GameData.graphics.setClip(0x00, 0x00, TextRenderer.getHeight() + 0x05,
                            GameData.screenHeight - ImageLoader.scaleY(0x32));
                    scrollPos--;
                    if (scrollPos <= -TextRenderer.getTextWidth(GameData.texts.getString(0x2C))) {
                        scrollPos = GameData.screenHeight;
                    }

                    GameData.graphics.setClip(0x00, 0x00, GameData.screenWidth, GameData.screenHeight);
                    break;
                case 0x02:
                    GameData.graphics.setClip(GameData.screenWidth - TextRenderer.getHeight() - 0x05, 0x00,
                            TextRenderer.getHeight() + 0x05, GameData.screenHeight);
                    scrollPos++;
                    if (scrollPos >= TextRenderer.getTextWidth(GameData.texts.getString(0x2C)) + GameData.screenHeight) {
                        scrollPos = 0x00;
                    }

                    GameData.graphics.setClip(0x00, 0x00, GameData.screenWidth, GameData.screenHeight);
                    break;
                default:
                    break;
            }
        }

        menu.draw();

        // The play icon and selection are suppressed for level index 8 on the list page.
        if (menu != null && (menu.currentIndex != 0x02 || levelIndex != 0x08)) {
            GameData.graphics.drawImage(playIcon, GameData.screenWidth - 0x13, GameData.screenHeight - 0x13, 0x00);
        }

        // Each handled key resets the cooldown, so the later checks in this frame fail and at most
        // one action runs per frame; 0x2000 is consumed here before the pick(2) check below.
        if (inputCooldown < 0x00 && ((keys & GameCanvas.FIRE_PRESSED) != 0 || (keys & 0x2000) != 0)) {
            inputCooldown = 0xC8;

            if (menu.currentIndex != 0x02 || levelIndex != 0x08) {
                menu.select();
            }
        }

        if (inputCooldown < 0x00 && (keys & GameData.upKey) != 0) {
            inputCooldown = 0xC8;
            menu.focusPrevious();
        }

        if (inputCooldown < 0x00 && (keys & GameData.downKey) != 0) {
            inputCooldown = 0xC8;
            menu.focusNext();
        }

        if (inputCooldown < 0x00 && (keys & 0x4000) != 0) {
            inputCooldown = 0xC8;
            menu.pick((short) 0x00);
        }

        if (inputCooldown < 0x00 && (keys & 0x2000) != 0) {
            inputCooldown = 0xC8;
            menu.pick((short) 0x02);
        }

        return;
    }

    /**
     * Rebuilds the ticker text from session.infoLines whenever session.dirty is set, prefixing
     * each non-empty line with +++ and closing with +++; for example, lines A, empty, B give "+++
     * A+++ B +++". With hidden true nothing is drawn; otherwise the text moves one pixel left per
     * call and wraps.
     */
    private void scrollInfo(boolean hidden) {
        if (hidden) {
            if (session.dirty) {
                session.dirty = false;
                scrollText = "";
                for (int i = 0x00; i < session.infoLines.length; i++) {
                    if (session.infoLines[i].compareTo("") != 0) {
                        scrollText = scrollText + "+++ " + session.infoLines[i];
                    }
                }

                scrollText += " +++";
                // In hidden mode the offset is set to the text width rather than the screen width.
                scrollTextX = GameData.font.stringWidth(scrollText);
            }
        } else {
            if (session.dirty) {
                session.dirty = false;
                scrollText = "";
                for (int i = 0x00; i < session.infoLines.length; i++) {
                    if (session.infoLines[i].compareTo("") != 0) {
                        scrollText = scrollText + "+++ " + session.infoLines[i];
                    }
                }

                scrollText += " +++";
                scrollTextX = GameData.screenWidth;
            }

            if (scrollText != null) {
                GameData.graphics.setClip(ImageLoader.scaleX(0x32),
                        GameData.screenHeight - GameData.font.getHeight() - 0x05,
                        GameData.screenWidth - ImageLoader.scaleX(0x32), GameData.font.getHeight() + 0x05);
                GameData.graphics.drawString(scrollText, ImageLoader.scaleX(0x32) + scrollTextX--,
                        GameData.screenHeight - GameData.font.getHeight() - 0x05, 0x00);
                if (scrollTextX <= -GameData.font.stringWidth(scrollText)) {
                    scrollTextX = GameData.screenWidth;
                }

                GameData.graphics.setClip(0x00, 0x00, GameData.screenWidth, GameData.screenHeight);
                // scrollElapsed grows only while the ticker is being drawn.
                scrollElapsed += frameDelta;
            }
        }
        return;
    }

    /**
     * Stores a result for upload; frame offers it only while state is 0x20.
     */
    public final void setSaveData(long time, byte[] data) {
        saveTime = time;
        saveData = data;
        saveReady = true;
    }

    /**
     * Stops frame updates and pauses audio; resume only clears the flag.
     */
    public final void pause() {
        paused = true;
        GameData.audio.pause();
    }

    public final void resume() {
        paused = false;
    }

    /**
     * These static accessors let LobbyListener read and set the private level fields; the setters
     * return the value they store.
     */
    public static int getLevelIndex(LobbyScene lobby) {
        return lobby.levelIndex;
    }

    public static String getLevelUrl(LobbyScene lobby) {
        return lobby.levelUrl;
    }

    public static MenuManager getMenu(LobbyScene lobby) {
        return lobby.menu;
    }

    public static int setLevelIndex(LobbyScene lobby, int index) {
        lobby.levelIndex = index;
        return index;
    }

    public static String setLevelUrl(LobbyScene lobby, String name) {
        lobby.levelUrl = name;
        return name;
    }

    public static String[] getLevelPaths(LobbyScene lobby) {
        return lobby.levelPaths;
    }
}
