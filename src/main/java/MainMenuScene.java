/*
 * Runs the game's main menu as a Screen, drawn over a 3D flyby along a level's track spline. load
 * is called repeatedly and runs one step per call, counting loadStep down from 10: it reads the
 * app properties, builds every menu page and its listeners, parses the level, places the camera
 * and car, and sets ready after step 5. Once ready, frame turns key bits into menu moves with a
 * 200 ms gap, then paints the background, the 3D scene, the white logo bands and the menu. The
 * listeners write shared GameData state and either change menu pages or switch to other screens.
 * unload resets the fields so the next load starts again at step 10.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainMenuScene extends Screen {
    
    /**
     * Set only when load moves loadStep down to 4. frame draws nothing and isLoaded reports false
     * until then, and unload clears it again.
     */
    private boolean ready;
    /**
     * Set by pause and cleared by resume. While it is set, frame still moves the clock on but
     * handles no keys, and both draw helpers return at once.
     */
    public boolean paused;
    private MenuManager menu;
    /**
     * Milliseconds to wait before the next key counts. frame subtracts each frame's elapsed time,
     * and a key acts only once the value is below zero, not at zero.
     */
    private int timeLeft;
    /**
     * Wall-clock times in milliseconds. elapsedTime is lastTime minus previousTime for the current
     * frame, and it drives both the key gap and the flyby speed in renderScene.
     */
    private long lastTime, previousTime, elapsedTime;
    private Image logoImage;
    /**
     * Static flag that load step 8 reads once. When it is set, the menu opens on page 8 instead of
     * startPage, and the same step then clears it.
     */
    public static boolean hasPendingScene = false;
    private Camera camera;
    private SceneGraph cameraScene;
    private CameraBehavior cameraController;
    /**
     * Position along the track spline, from 0 to 1. renderScene advances it and wraps it back to 0
     * after it passes 1.
     */
    private float cycleProgress;
    /**
     * Output object reused by every spline sample, so renderScene allocates no new pose per frame.
     */
    private CameraPose cameraPose;
    /**
     * World position of the camera target, taken at the last renderScene call.
     */
    private CameraOffset targetPosition;
    /**
     * The x and z of the target's world position, refreshed on each renderScene call.
     */
    public int viewX, viewY;
    
    /**
     * Fill colour for the whole screen before the 3D scene is drawn. Step 6 picks it by levelType;
     * any other level type keeps the previous value, which is 0 on the first load.
     */
    private int backgroundColor;
    /**
     * Unlike the other pages, the wait page and its progress bar are kept in fields. unload drops
     * both of them.
     */
    public InputChain waitPage;
    public Widget progressBar;
    /**
     * This class never creates this button. Every use of it checks for null first, both
     * updateSmsButton and the language listeners.
     */
    public MenuItem smsButton;
    /**
     * Ticked only while menu page 16 is current, in drawLogo.
     */
    public Callback overlayLabel;
    /**
     * Index of the SMS challenge that the challenge page's delete item removes. This class only
     * reads it.
     */
    public int selectedOption;
    /**
     * Page shown when step 9 finishes building the menu. The controls item, the Bluetooth mode-0
     * item and setStartPage set it. unload does not reset it, so a reload reopens the last page
     * recorded.
     */
    private int startPage = 0;
    /**
     * Ranges from 0 to 2. It decides whether the main menu shows the multiplayer entry, whether
     * help shows the multiplayer-help entry, which about text is used, and whether the multiplayer
     * page shows the WAP item.
     */
    private int multiplayerOption;
    /**
     * Upsell target and label read from the app properties. The upsell button exists only when
     * both are non-null at step 9.
     */
    private String upsellLink, upsellName;
    private MenuItem upsellButton;
    /**
     * loadStep counts down from 10, one case per load call. A non-zero loadPending holds loadStep
     * where it is, so that step runs again on the next call.
     */
    private int loadStep = 10, loadPending = 0;
    
    
    
    /**
     * Re-reads the upsell link, and the label for the current GameData.language, from the app
     * properties. The language listeners also call it, through reloadUpsell, so the label follows
     * a language change.
     */
    private void readUpsellProperties()
    {
    	// Both values are cleared first, so a language value outside 0 to 4 leaves upsellName null
    	// and no upsell button is built or relabeled.
    	upsellLink = null;
    	upsellName = null;

    	try
    	{
    		upsellLink = GameData.midlet.getAppProperty("Upsell-Link");
            // Maps the language index to a property suffix: 0 DE, 1 EN, 2 FR, 3 IT, 4 ES. For
            // example, language 3 reads Upsell-Name-IT. These are the same values the language
            // buttons store.
            switch ( GameData.language )
            {
            case 0:
            	upsellName = GameData.midlet.getAppProperty("Upsell-Name-DE");
                break;
            case 1:
            	upsellName = GameData.midlet.getAppProperty("Upsell-Name-EN");
                break;
            case 2:
            	upsellName = GameData.midlet.getAppProperty("Upsell-Name-FR");
                break;
            case 3:
            	upsellName = GameData.midlet.getAppProperty("Upsell-Name-IT");
                break;
            case 4:
            	upsellName = GameData.midlet.getAppProperty("Upsell-Name-ES");
                break;
            }
    		
    	}
    	catch( Exception ex )
    	{
    		// Any exception clears both values, so the null checks that guard the upsell button
    		// never see a pair left half read.
    		upsellLink = null;
    		upsellName = null;
    	}
    	
    }
    
    /* (non-Javadoc)
	 * @see Screen#load()
	 */
	public final void load()
	{
        // Each call runs exactly one case. The countdown at the end of the method picks the next
        // case, so the cases run in the order 10, 9, 8, 7, 6, 5.
        switch( loadStep )
        {
        	
        case 10: // start initialising
        {
        	// The old button is dropped here. Step 9 creates a new one only if both upsell values
        	// are present after the read below.
        	upsellButton = null;
        	readUpsellProperties();
        	
            try {
                // A missing property gives 2, text that cannot be parsed raises an exception
                // caught below and also gives 2, and the range check turns any value outside 0 to
                // 2 into 2. For example, "5" becomes 2.
                String mpOption = GameData.midlet.getAppProperty("MP_Option");
                if (mpOption == null) {
                    multiplayerOption = 2;
                } else {
                    multiplayerOption = Integer.parseInt(mpOption);
                }
            }
            catch (Exception ex) {
                multiplayerOption = 2;
            }
            if (multiplayerOption < 0 || multiplayerOption > 2) {
                multiplayerOption = 2;
            }
            // the parsed MP_Option value is overridden here
            multiplayerOption = 0;
            // Resets the shared game mode and the view position, and restarts the flyby at the
            // start of the spline.
            GameData.gameMode = 0;
            viewX = 0;
            viewY = 0;
            cycleProgress = 0.0f;
            // Starts the reused pose as an identity before renderScene first samples the spline
            // into it.
            cameraPose = new CameraPose();
            cameraPose.identity();
            targetPosition = new CameraOffset();
        }
        break;
        	
        case 9:
        {
            try {
                // Picks the logo size by screen width. Below 176 uses the 128 image, 176 to 239
                // the 176 image, and anything wider the 320 image; a 200-pixel screen gets the 176
                // variant.
                if (GameData.screenWidth < 176) {
                    logoImage = ImageLoader.loadImage("/content/interface/splash/ru/logo_ru128.png");
                }
                else if (GameData.screenWidth < 240) {
                    logoImage = ImageLoader.loadImage("/content/interface/splash/ru/logo_ru176.png");
                }
                else {
                    logoImage = ImageLoader.loadImage("/content/interface/splash/ru/logo_ru320.png");
                }
                // The global logo height feeds the progress bar below and every band drawLogo
                // fills, so the logo must load before the pages are built. If loading throws, the
                // exception is swallowed and the previous image and height stay.
                GameData.logoHeight = logoImage.getHeight();
            }
            catch (Exception ex) {}
            // Builds every page as an InputChain of widgets. Each trigger or goTo call takes a
            // page number, and these match the positions set by the addPage sequence at the end of
            // this step.
            menu = new MenuManager();
            final InputChain mainPage = new InputChain();
            final InputChain optionsPage = new InputChain();
            final InputChain helpPage = new InputChain();
            final InputChain rulesPage = new InputChain();
            final InputChain controlsPage = new InputChain();
            final InputChain controlsRightPage = new InputChain();
            final InputChain controlsLeftPage = new InputChain();
            final InputChain multiplayerHelpPage = new InputChain();
            final InputChain aboutPage = new InputChain();
            final InputChain moreGamesPage = new InputChain();
            final InputChain fullVersionPage = new InputChain();
            final InputChain languagePage = new InputChain();
            final InputChain bluetoothPage = new InputChain();
            final InputChain layoutPage = new InputChain();
            final InputChain regionPage = new InputChain();
            final InputChain multiplayerPage = new InputChain();
            final InputChain cupPage = new InputChain();
            final InputChain challengePage = new InputChain();
            final InputChain exitPage = new InputChain();
            waitPage = new InputChain();
            // The progress bar takes the logo height loaded just above as one of its arguments.
            progressBar = new ProgressBar(35, 10, GameData.logoHeight, 10, GameData.screenWidth, GameData.screenHeight, 10, GameData.graphics);
            final Widget mainBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Entries of the main bar and the page number each trigger passes: 19 exit, 2 help, 1
            // options, 12 multiplayer (only under the condition below), 13 cup and 11 region.
            mainBar.addChild(new MenuItem(GameData.texts, 5, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 19)));
            // The upsell entry sits between the exit entry and the help entry. It is added only
            // when both properties were read.
            if (upsellName != null && upsellLink != null)
            {
            	ButtonListener upsellAction = new ButtonListener() {
            		
            		// Asks the platform to open the upsell link. Any failure is ignored, and the
            		// menu stays as it is.
            		public void onPress() {
            			try {
							GameData.midlet.platformRequest(upsellLink);
						} catch (Exception e) {
						}
		            }
		
		            public boolean canPress() {
		                return true;
		            }
            	};
            	
            	upsellButton = new MenuItem(upsellName, GameData.graphics, upsellAction);
            	mainBar.addChild(upsellButton);
            }
            
            mainBar.addChild(new MenuItem(GameData.texts, 4, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 2)));
            mainBar.addChild(new MenuItem(GameData.texts, 3, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 1)));
            // The multiplayer entry is added when multiplayerOption is 2, or when it is 1 and
            // Bluetooth is available. A value of 0 leaves it out.
            if (multiplayerOption != 0 && (multiplayerOption != 1 || GameData.bluetoothAvailable)) {
                mainBar.addChild(new MenuItem(GameData.texts, 2, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 12)));
            }
            mainBar.addChild(new MenuItem(GameData.texts, 1, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 13)));
            mainBar.addChild(new MenuItem(GameData.texts, 0, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 11)));
            // This left soft-key image has a null listener. The main page's right side is the
            // button bar itself.
            mainPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            mainPage.register(mainBar);
            optionsPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            final Widget optionsBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Both branches build the same listener. Only the order of the two text ids passed to
            // ToggleButton depends on whether vibration is on when the page is built.
            if (GameData.vibrationEnabled) {
                final ButtonListener vibrationToggle = new ButtonListener() {
                    // Flips the flag in GameData and in Settings together, so the two copies
                    // always hold the same value after a press.
                    public final void onPress() {
                        if (GameData.vibrationEnabled) {
                            GameData.vibrationEnabled = false;
                            Settings.vibrationEnabled = false;
                        }
                        else {
                            GameData.vibrationEnabled = true;
                            Settings.vibrationEnabled = true;
                        }
                    }
                    
                    public final boolean canPress() {
                        return true;
                    }
                };
                optionsBar.addChild(new ToggleButton(GameData.texts, 9, 10, GameData.graphics, vibrationToggle));
            }
            else {
                final ButtonListener vibrationToggle = new ButtonListener() {
                    public final void onPress() {
                        if (GameData.vibrationEnabled) {
                            GameData.vibrationEnabled = false;
                            Settings.vibrationEnabled = false;
                        }
                        else {
                            GameData.vibrationEnabled = true;
                            Settings.vibrationEnabled = true;
                        }
                    }
                    
                    public final boolean canPress() {
                        return true;
                    }
                };
                optionsBar.addChild(new ToggleButton(GameData.texts, 10, 9, GameData.graphics, vibrationToggle));
            }
            // As with vibration, the current sound state when the page is built only decides the
            // order of the two text ids.
            if (GameData.soundEnabled) {
                final ButtonListener soundToggle = new ButtonListener() {
                    public final void onPress() {
                        // Turning sound off stops the audio, and turning it on starts the music
                        // again, so the player hears the change at once.
                        if (GameData.soundEnabled) {
                            GameData.soundEnabled = false;
                            GameData.audio.stop();
                        }
                        else {
                            GameData.soundEnabled = true;
                            GameData.audio.playMusic();
                        }
                    }
                    
                    public final boolean canPress() {
                        return true;
                    }
                };
                optionsBar.addChild(new ToggleButton(GameData.texts, 6, 7, GameData.graphics, soundToggle));
            }
            else {
                final ButtonListener soundToggle = new ButtonListener() {
                    public final void onPress() {
                        if (GameData.soundEnabled) {
                            GameData.soundEnabled = false;
                            GameData.audio.stop();
                        }
                        else {
                            GameData.soundEnabled = true;
                            GameData.audio.playMusic();
                        }
                    }
                    
                    public final boolean canPress() {
                        return true;
                    }
                };
                optionsBar.addChild(new ToggleButton(GameData.texts, 7, 6, GameData.graphics, soundToggle));
            }
            optionsPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            optionsPage.register(optionsBar);
            helpPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            final Widget helpBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            helpBar.addChild(new MenuItem(GameData.texts, 21, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 6)));
            // The multiplayer-help entry, which leads to page 5, is offered only when
            // multiplayerOption is 2.
            if (multiplayerOption == 2) {
                helpBar.addChild(new MenuItem(GameData.texts, 19, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 5)));
            }
            // Opens the controls text that fits GameData.layout: layout 0 goes to page 4, 1 to
            // page 17 and 2 to page 18. It records that page in startPage so a reload returns
            // there. Any other layout does nothing.
            final ButtonListener controlsAction = new ButtonListener() {
                
                public final void onPress() {
                    switch (GameData.layout) {
                        case 0: {
                            MainMenuScene.getMenu(MainMenuScene.this).goTo(4);
                            startPage = 4;
                            return;
                        }
                        case 1: {
                        	MainMenuScene.getMenu(MainMenuScene.this).goTo(17);
                            startPage = 17;
                            return;
                        }
                        case 2: {
                        	MainMenuScene.getMenu(MainMenuScene.this).goTo(18);
                            startPage = 18;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                
                public final boolean canPress() {
                    return true;
                }
            };
            helpBar.addChild(new MenuItem(GameData.texts, 15, GameData.graphics, controlsAction));
            helpPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            helpPage.register(helpBar);
            // Each text page pairs a Callback, which shows one text id, with a back soft key. For
            // these help texts the back key returns to page 2, the help page.
            rulesPage.register(new Callback(GameData.graphics, GameData.texts, 14, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            rulesPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 2)));
            controlsPage.register(new Callback(GameData.graphics, GameData.texts, 16, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            controlsPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 2)));
            controlsRightPage.register(new Callback(GameData.graphics, GameData.texts, 17, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            controlsRightPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 2)));
            controlsLeftPage.register(new Callback(GameData.graphics, GameData.texts, 18, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            controlsLeftPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 2)));
            multiplayerHelpPage.register(new Callback(GameData.graphics, GameData.texts, 20, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            multiplayerHelpPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 2)));
            if (multiplayerOption == 2) {
                // The version property is appended after a newline. If the property is absent,
                // Java string concatenation writes the word null after "v.".
                aboutPage.register(new Callback(GameData.graphics, GameData.texts, 22, "\nv." + GameData.midlet.getAppProperty("MIDlet-Version"), 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            }
            else {
                aboutPage.register(new Callback(GameData.graphics, GameData.texts, 116, "\nv." + GameData.midlet.getAppProperty("MIDlet-Version"), 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            }
            aboutPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 2)));
            moreGamesPage.register(new Callback(GameData.graphics, GameData.texts, 26, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            moreGamesPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            // The app closes only if platformRequest returns normally. If it throws, the catch
            // skips close() and the menu stays open.
            final ButtonListener moreGamesLink = new ButtonListener() {
                public final void onPress() {
                    try {
                        GameData.switcher.midlet.platformRequest("http://wap.publisher.example/redirect/vrally-None-/");
                        GameData.switcher.close();
                    }
                    catch (Exception ex) {}
                }
                
                public final boolean canPress() {
                    return true;
                }
            };
            moreGamesPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, moreGamesLink));
            fullVersionPage.register(new Callback(GameData.graphics, GameData.texts, 27, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            fullVersionPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            // Same flow as the more-games link: the platform request comes first, and close() runs
            // only if the request did not throw.
            final ButtonListener fullVersionLink = new ButtonListener() {
                public final void onPress() {
                    try {
                        GameData.switcher.midlet.platformRequest("http://wap.publisher.example/redirect/vrally-None-/");
                        GameData.switcher.close();
                    }
                    catch (Exception ex) {}
                }
                
                public final boolean canPress() {
                    return true;
                }
            };
            fullVersionPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, fullVersionLink));
            languagePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 1)));
            final Widget languageBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Each language button's instance initializer sets its language field: Español 4,
            // Italiano 3, Français 2, Deutsch 0, English 1. These values match the cases in
            // readUpsellProperties.
            languageBar.addChild(new MenuItem("Español", GameData.graphics, new ButtonListener() {
                public int language;
                
                public final void onPress() {
                    // Stores the language, switches the text table, relabels the SMS button,
                    // re-reads and relabels the upsell entry, and then returns to page 1, the
                    // options page.
                    GameData.language = language;
                    GameData.texts.setLanguage(language);
                    // The SMS label is replaced unless night mode and mirror mode are both on. The
                    // null check covers the case where no SMS button was ever assigned.
                    if ((!GameData.nightMode || !GameData.mirrorMode) && smsButton != null) {
                        smsButton.setLabel(GameData.texts.getString(95));
                    }
                    // The upsell name is kept per language, so it is read again before the
                    // existing button gets its new label.
                    reloadUpsell(MainMenuScene.this);
                    if (getUpsellButton(MainMenuScene.this) != null && getUpsellName(MainMenuScene.this) != null && getUpsellLink(MainMenuScene.this) != null) {
                    	System.out.println("Hallo");
                    	getUpsellButton(MainMenuScene.this).setLabel(getUpsellName(MainMenuScene.this));
                    }
                    MainMenuScene.getMenu(MainMenuScene.this).goTo(1);
                }
                
                public final boolean canPress() {
                    return true;
                }
                {
                    language = 4;
                }
            }));
            languageBar.addChild(new MenuItem("Italiano", GameData.graphics, new ButtonListener() {
                public int language;
                
                public final void onPress() {
                    GameData.language = language;
                    GameData.texts.setLanguage(language);
                    if ((!GameData.nightMode || !GameData.mirrorMode) && smsButton != null) {
                        smsButton.setLabel(GameData.texts.getString(95));
                    }
                    reloadUpsell(MainMenuScene.this);
                    if (getUpsellButton(MainMenuScene.this) != null && getUpsellName(MainMenuScene.this) != null && getUpsellLink(MainMenuScene.this) != null) {
                    	System.out.println("Hallo");
                    	getUpsellButton(MainMenuScene.this).setLabel(getUpsellName(MainMenuScene.this));
                    }
                    MainMenuScene.getMenu(MainMenuScene.this).goTo(1);
                }
                
                public final boolean canPress() {
                    return true;
                }
                {
                    language = 3;
                }
            }));
            languageBar.addChild(new MenuItem("Français", GameData.graphics, new ButtonListener() {
                public int language;
                
                public final void onPress() {
                    GameData.language = language;
                    GameData.texts.setLanguage(language);
                    if ((!GameData.nightMode || !GameData.mirrorMode) && smsButton != null) {
                        smsButton.setLabel(GameData.texts.getString(95));
                    }
                    reloadUpsell(MainMenuScene.this);
                    if (getUpsellButton(MainMenuScene.this) != null && getUpsellName(MainMenuScene.this) != null && getUpsellLink(MainMenuScene.this) != null) {
                    	System.out.println("Hallo");
                    	getUpsellButton(MainMenuScene.this).setLabel(getUpsellName(MainMenuScene.this));
                    }
                    MainMenuScene.getMenu(MainMenuScene.this).goTo(1);
                }
                
                public final boolean canPress() {
                    return true;
                }
                {
                    language = 2;
                }
            }));
            languageBar.addChild(new MenuItem("Deutsch", GameData.graphics, new ButtonListener() {
                public int language;
                
                public final void onPress() {
                    GameData.language = language;
                    GameData.texts.setLanguage(language);
                    if ((!GameData.nightMode || !GameData.mirrorMode) && smsButton != null) {
                        smsButton.setLabel(GameData.texts.getString(95));
                    }
                    reloadUpsell(MainMenuScene.this);
                    if (getUpsellButton(MainMenuScene.this) != null && getUpsellName(MainMenuScene.this) != null && getUpsellLink(MainMenuScene.this) != null) {
                    	System.out.println("Hallo");
                    	getUpsellButton(MainMenuScene.this).setLabel(getUpsellName(MainMenuScene.this));
                    }
                    MainMenuScene.getMenu(MainMenuScene.this).goTo(1);
                }
                
                public final boolean canPress() {
                    return true;
                }
                {
                    language = 0;
                }
            }));
            languageBar.addChild(new MenuItem("English", GameData.graphics, new ButtonListener() {
                public int language;
                
                public final void onPress() {
                    GameData.language = language;
                    GameData.texts.setLanguage(language);
                    if ((!GameData.nightMode || !GameData.mirrorMode) && smsButton != null) {
                        smsButton.setLabel(GameData.texts.getString(95));
                    }
                    reloadUpsell(MainMenuScene.this);
                    if (getUpsellButton(MainMenuScene.this) != null && getUpsellName(MainMenuScene.this) != null && getUpsellLink(MainMenuScene.this) != null) {
                    	System.out.println("Hallo");
                    	getUpsellButton(MainMenuScene.this).setLabel(getUpsellName(MainMenuScene.this));
                    }
                    MainMenuScene.getMenu(MainMenuScene.this).goTo(1);
                }
                
                public final boolean canPress() {
                    return true;
                }
                {
                    language = 1;
                }
            }));
            languagePage.register(languageBar);
            languagePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            bluetoothPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 12)));
            final Widget bluetoothBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Mode 2 sets game mode 1, resets the lobby screen's state and switches to screen 3.
            // Other modes set game mode 2 and pass the mode to screen 7. Mode 0 then opens page 11
            // and records it in startPage; any other mode switches to screen 5.
            bluetoothBar.addChild(new MenuItem(GameData.texts, 76, GameData.graphics, new ButtonListener() {
                public int mode;
                
                public final void onPress() {
                    if (mode == 2) {
                        GameData.gameMode = 1;
                        ((LobbyScene)GameData.screens[3]).state = 0;
                        GameData.switcher.switchTo(GameData.screens[3]);
                    }
                    else {
                        GameData.gameMode = 2;
                        ((LevelStartScene)GameData.screens[7]).setMode(mode);
                        if (mode == 0) {
                            MainMenuScene.getMenu(MainMenuScene.this).goTo(11);
                            startPage = 11;
                        }
                        else {
                        	GameData.switcher.switchTo(GameData.screens[5]);
                        }
                    }
                }
                
                public final boolean canPress() {
                    // Only mode 2 can be pressed without Bluetooth. This page's two items use
                    // modes 0 and 1, so both need Bluetooth.
                    return mode == 2 || GameData.bluetoothAvailable;
                }
                {
                    // This item runs the mode-0 path: it opens the region page rather than
                    // switching screens.
                    mode = 0;
                }
            }));
            bluetoothBar.addChild(new MenuItem(GameData.texts, 77, GameData.graphics, new ButtonListener() {
                public int mode;
                
                public final void onPress() {
                    if (mode == 2) {
                        GameData.gameMode = 1;
                        ((LobbyScene)GameData.screens[3]).state = 0;
                        GameData.switcher.switchTo(GameData.screens[3]);
                    }
                    else {
                        GameData.gameMode = 2;
                        ((LevelStartScene)GameData.screens[7]).setMode(mode);
                        if (mode == 0) {
                        	MainMenuScene.getMenu(MainMenuScene.this).goTo(11);
                            startPage = 11;
                        }
                        else {
                        	GameData.switcher.switchTo(GameData.screens[5]);
                        }
                    }
                }
                
                public final boolean canPress() {
                    return mode == 2 || GameData.bluetoothAvailable;
                }
                {
                    // This item runs the mode-1 path: it switches straight to screen 5.
                    mode = 1;
                }
            }));
            bluetoothPage.register(bluetoothBar);
            bluetoothPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            layoutPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 1)));
            final Widget layoutBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // The initializer block comes before the field declaration, yet the value still holds,
            // because a declaration without an initializer does not overwrite it. Adding "= 0" to
            // the field would reset every one of these items to layout 0.
            layoutBar.addChild(new MenuItem(GameData.texts, 50, GameData.graphics, new ButtonListener() {
                {
                    layout = 2;
                }
                short layout;
                
                public final void onPress() {
                    // The stored layout also decides which controls page help opens and where
                    // drawLogo puts its bands.
                    GameData.setLayout(layout);
                }
                
                public final boolean canPress() {
                    return true;
                }
            }));
            layoutBar.addChild(new MenuItem(GameData.texts, 49, GameData.graphics, new ButtonListener() {
                {
                    layout = 1;
                }
                short layout;
                
                public final void onPress() {
                    GameData.setLayout(layout);
                }
                
                public final boolean canPress() {
                    return true;
                }
            }));
            layoutBar.addChild(new MenuItem(GameData.texts, 48, GameData.graphics, new ButtonListener() {
                {
                    layout = 0;
                }
                short layout;
                
                public final void onPress() {
                    GameData.setLayout(layout);
                }
                
                public final boolean canPress() {
                    return true;
                }
            }));
            layoutPage.register(layoutBar);
            regionPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            final Widget regionBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Sets raceType to the item's index. Indices below 3 also become the track. Indices 3
            // to 6 map to tracks 0, 3, 6 and 9, so index 5 gives track 6. The listener then
            // switches to screen 6. The region items use indices 2, 1 and 0.
            regionBar.addChild(new MenuItem(GameData.texts, 62, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 2;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                // Indices 4, 5 and 6 need selectedCar to be at least 5, 8 and 11. Any other index
                // can always be pressed, so every region item is always pressable.
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            regionBar.addChild(new MenuItem(GameData.texts, 61, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 1;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            regionBar.addChild(new MenuItem(GameData.texts, 60, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 0;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            regionPage.register(regionBar);
            regionPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            multiplayerPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            final Widget multiplayerBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // The WAP entry exists only when multiplayerOption is 2. On a first run it goes to
            // page 20; otherwise its listener refuses every press.
            if (multiplayerOption == 2) {
                if (GameData.firstRun) {
                    multiplayerBar.addChild(new MenuItem("WAP", GameData.graphics, new ActionTrigger(menu, 20)));
                }
                else {
                    final ButtonListener wapLabel = new ButtonListener() {
                        public final void onPress() {
                        }
                        
                        public final boolean canPress() {
                            return false;
                        }
                    };
                    multiplayerBar.addChild(new MenuItem("WAP", GameData.graphics, wapLabel));
                }
            }
            // The Bluetooth entry, leading to page 9, is added only on devices that report
            // Bluetooth.
            if (GameData.bluetoothAvailable) {
                multiplayerBar.addChild(new MenuItem("BLUETOOTH", GameData.graphics, new MainMenuPageTrigger(this, this.menu, 9)));
            }
            multiplayerPage.register(multiplayerBar);
            multiplayerPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            cupPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 0)));
            final Widget cupBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // The cup items reuse the region listener with indices 6, 5, 4 and 3. Three of them
            // are locked behind the selectedCar thresholds in canPress.
            cupBar.addChild(new MenuItem(GameData.texts, 82, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 6;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            cupBar.addChild(new MenuItem(GameData.texts, 81, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 5;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            cupBar.addChild(new MenuItem(GameData.texts, 80, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 4;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            cupBar.addChild(new MenuItem(GameData.texts, 79, GameData.graphics, new ButtonListener() {
                private short index;
                
                {
                    this.index = 3;
                }
                
                public final void onPress() {
                    GameData.raceType = this.index;
                    if (GameData.raceType < 3) {
                        GameData.track = this.index;
                    }
                    else {
                        switch (GameData.raceType) {
                            case 3: {
                                GameData.track = 0;
                                break;
                            }
                            case 4: {
                                GameData.track = 3;
                                break;
                            }
                            case 5: {
                                GameData.track = 6;
                                break;
                            }
                            case 6: {
                                GameData.track = 9;
                                break;
                            }
                        }
                    }
                    GameData.switcher.switchTo(GameData.screens[6]);
                }
                
                public final boolean canPress() {
                    switch (index) {
                        case 4: {
                            return GameData.selectedCar >= 5;
                        }
                        case 5: {
                            return GameData.selectedCar >= 8;
                        }
                        case 6: {
                            return GameData.selectedCar >= 11;
                        }
                        default: {
                            return true;
                        }
                    }
                }
            }));
            cupPage.register(cupBar);
            cupPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            // The wait page shows only the shared progress bar, and its back key returns to page
            // 12.
            waitPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 12)));
            waitPage.register(progressBar);
            challengePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 12)));
            final Widget challengeBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Deletes the selected challenge, refreshes the count in the SMS label, and returns to
            // page 12.
            final ButtonListener deleteChallenge = new ButtonListener() {
                public final void onPress() {
                    GameData.deleteSmsChallenge(selectedOption);
                    updateSmsButton();
                    MainMenuScene.getMenu(MainMenuScene.this).goTo(12);
                }
                
                public final boolean canPress() {
                    return true;
                }
            };
            challengeBar.addChild(new MenuItem(GameData.texts, 93, GameData.graphics, deleteChallenge));
            final ButtonListener acceptChallenge = new ButtonListener() {
                public final void onPress() {
                    // Game mode 3 is set before the switch, so screen 5 starts with that mode.
                    GameData.gameMode = 3;
                    GameData.switcher.switchTo(GameData.screens[5]);
                }
                
                public final boolean canPress() {
                    return true;
                }
            };
            challengeBar.addChild(new MenuItem(GameData.texts, 92, GameData.graphics, acceptChallenge));
            challengePage.register(challengeBar);
            exitPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short) 0, null));
            final Widget exitBar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
            // Closes the whole app through the switcher.
            final ButtonListener quit = new ButtonListener() {
                public final void onPress() {
                    GameData.switcher.close();
                }
                
                public final boolean canPress() {
                    return true;
                }
            };
            exitBar.addChild(new MenuItem(GameData.texts, 100, GameData.graphics, quit));
            exitBar.addChild(new MenuItem(GameData.texts, 101, GameData.graphics, new MainMenuPageTrigger(this, this.menu, 0)));
            final ButtonListener exitQuestion = new ButtonListener() {
                public final void onPress() {
                }
                
                public final boolean canPress() {
                    return false;
                }
            };
            // A label-only entry: its listener never allows a press. The extra false argument is
            // passed to this MenuItem only.
            exitBar.addChild(new MenuItem(GameData.texts, 99, GameData.graphics, exitQuestion, false));
            exitPage.register(exitBar);
            final InputChain onlinePage = new InputChain();
            onlinePage.register(new Callback(GameData.graphics, GameData.texts, 103, 10, 10, 32, GameData.screenWidth, GameData.screenHeight));
            // The online page's exit key goes back to page 12, and it passes 2 even though it sits
            // at the left.
            onlinePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_exit.png", 5, GameData.screenHeight - 19, (short) 2, new MainMenuPageTrigger(this, this.menu, 12)));
            // A copy of the Bluetooth listener with mode fixed at 2. It always takes the lobby
            // path and can always be pressed.
            final ButtonListener uploadChallenge = new ButtonListener() {
                {
                    mode = 2;
                }
                int mode;
                
                public final void onPress() {
                    if (mode == 2) {
                        GameData.gameMode = 1;
                        ((LobbyScene)GameData.screens[3]).state = 0;
                        GameData.switcher.switchTo(GameData.screens[3]);
                    }
                    else {
                        GameData.gameMode = 2;
                        ((LevelStartScene)GameData.screens[7]).setMode(mode);
                        if (mode == 0) {
                        	MainMenuScene.getMenu(MainMenuScene.this).goTo(11);
                            startPage = 11;
                        }
                        else {
                        	GameData.switcher.switchTo(GameData.screens[5]);
                        }
                    }
                }
                
                public final boolean canPress() {
                    return mode == 2 || GameData.bluetoothAvailable;
                }
            };
            onlinePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_upload.png", GameData.screenWidth - 19, GameData.screenHeight - 19, (short) 0, uploadChallenge));
            // Counted from zero, this sequence places main at 0, options 1, help 2, rules 3,
            // controls 4, multiplayer help 5, about 6, more games 7, language 8, Bluetooth 9,
            // layout 10, region 11, multiplayer 12, cup 13, full version 14, wait 15, challenge
            // 16, right and left controls 17 and 18, exit 19 and online 20. These are the numbers
            // that every trigger and goTo call above uses.
            menu.addPage(mainPage);
            menu.addPage(optionsPage);
            menu.addPage(helpPage);
            menu.addPage(rulesPage);
            menu.addPage(controlsPage);
            menu.addPage(multiplayerHelpPage);
            menu.addPage(aboutPage);
            menu.addPage(moreGamesPage);
            menu.addPage(languagePage);
            menu.addPage(bluetoothPage);
            menu.addPage(layoutPage);
            menu.addPage(regionPage);
            menu.addPage(multiplayerPage);
            menu.addPage(cupPage);
            menu.addPage(fullVersionPage);
            menu.addPage(waitPage);
            menu.addPage(challengePage);
            menu.addPage(controlsRightPage);
            menu.addPage(controlsLeftPage);
            menu.addPage(exitPage);
            menu.addPage(onlinePage);
            // After the pages are registered, the menu is activated and then opened at startPage,
            // which stays 0 until a listener or setStartPage changes it.
            menu.activateFirst();
            menu.showPage(startPage);
        }
        break;

        case 8:
        {
            // The language page is shown only when another screen set the static flag. The flag is
            // cleared either way, so it acts once.
            if (hasPendingScene) {
                menu.showPage(8);
            }
            hasPendingScene = false;
            timeLeft = 0;
            // Both timestamps start equal, so the first frame measures only its own gap, and
            // timeLeft at 0 lets the first key act at once.
            lastTime = previousTime = System.currentTimeMillis();
            // Rebuilds the camera defaults and unloads any previous level before step 7 parses
            // this one.
            CameraDefaults.reset();
            CameraDefaults.build(false);
            TrackLoader.unload();
        }
        break;
        
        case 7:
        {
            // A non-zero result keeps loadStep at 7. For example, results of 3, 1 and then 0 run
            // this case three times, which makes eight load calls in total.
            loadPending = TrackLoader.parseStep("/content/level/2.wb1");
        }
        break;
        
        case 6: // camera
        {
            // The fill colour is picked by the level type the parser just set.
            switch ( TrackLoader.levelType )
            {
            	case 0:
            		backgroundColor = 0xB2BEB6;
            		break;
            	case 1:
            		backgroundColor = 0xB6B6A2;
            		break;
            	case 2:
            		backgroundColor = 0xE7E7EA;
            		break;
            }
            camera = Camera.create(GameData.screenWidth, GameData.screenHeight, 796, 5, 8192);

            // The car node is placed 30 units off the start point along x only to aim the camera.
            // Step 5 then moves it back to the exact start point.
            CameraDefaults.carNode.setPosition((int) TrackLoader.startingPoint[0] - 30, (int) TrackLoader.startingPoint[1], (int) TrackLoader.startingPoint[2]);
            CameraDefaults.carNode.rotate(0, 2048, 0);
            // The camera copies the car's transform and then moves and turns relative to it.
            camera.setTransform(CameraDefaults.carNode.localTransform);
            camera.translate(0, 150, -500);
            camera.rotate(0, 2048, 0);
            // The scene graph holds the camera and its controller, which follows
            // CameraDefaults.target.
            cameraScene = new SceneGraph("cameraScene");
            cameraScene.addChild(camera);
            cameraController = new CameraController(CameraDefaults.target, camera);
            cameraScene.addChild(cameraController);
            // This camera is used only until the first renderScene call, which replaces it with
            // the track camera for the target's position.
            GameData.game.setCamera(camera);
        }
        break;

        case 5:
        {
        	// The car moves back to the exact start point, and the target is attached to the
        	// level.
        	CameraDefaults.carNode.setPosition((int) TrackLoader.startingPoint[0], (int) TrackLoader.startingPoint[1], (int) TrackLoader.startingPoint[2]);
        	TrackLoader.attachTarget(CameraDefaults.target);
        }
        break;
        }
        // Collects garbage after every step, including the steps that repeat.
        System.gc();
        // the step is repeated while the level file still reports pending work
        if( loadPending == 0 )
        	loadStep--;
        // Later calls match no case and keep lowering loadStep past 4. ready stays true until
        // unload clears it.
        if( loadStep == 4 )
            ready = true;
	}
	 
	 
	 /* (non-Javadoc)
	 * @see Screen#isLoaded()
	 */
	public final boolean isLoaded()
	{
		 // True from the fourth-from-last countdown step onward, that is once step 5 has run,
		 // until unload.
		 return ready;
	 }


	/* (non-Javadoc)
	 * @see Screen#frame(int)
	 */
	public final void frame(int keys)
	 {
	    // Nothing runs before load has finished. After that, the clock updates even while the
	    // screen is paused.
	    if (ready) {
	        previousTime = lastTime;
	        lastTime = System.currentTimeMillis();
	        // For example, timestamps of 1000 and 1040 give an elapsed time of 40 ms, which lowers
	        // timeLeft by 40.
	        elapsedTime = lastTime - previousTime;
	        timeLeft = (int) (timeLeft - elapsedTime);
	        if (paused) {
	            // Sets previousTime to match lastTime so that both timestamps agree while paused.
	            previousTime = lastTime;
	            return;
	        }
	        // Each handled key resets timeLeft to 200, so later branches in the same frame fail
	        // their check. At most one key acts per frame, in this priority order. With 50 ms
	        // frames, the next key is accepted on the fifth frame, when timeLeft reaches -50.
	        if (timeLeft < 0 && (keys & GameData.downKey) != 0x0) {
	            timeLeft = 200;
	            menu.focusNext();
	        }
	        if (timeLeft < 0 && (keys & GameData.upKey) != 0x0) {
	            timeLeft = 200;
	            menu.focusPrevious();
	        }
	        // This mask selects and then picks with 0, and 0 is also the value the left soft-key
	        // images were given. The 0x2000 branch below picks with 2, which is the value the back
	        // images were given.
	        if (timeLeft < 0 && (keys & 0x4100) != 0x0) {
	            timeLeft = 200;
	            menu.select();
	            menu.pick((short)0);
	        }
	        if (timeLeft < 0 && (keys & 0x2000) != 0x0) {
	            timeLeft = 200;
	            menu.pick((short)2);
	        }
	        if (timeLeft < 0 && (keys & 0x4000) != 0x0) {
	            timeLeft = 200;
	            menu.pick((short)0);
	        }
	        // Clears the whole screen with the level colour. renderScene draws over it next, and
	        // drawLogo draws last so the bands and menu sit on top.
	        GameData.graphics.setColor(backgroundColor);
	        GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            renderScene();
	        drawLogo();
	    }
	}
	
	 
	 /**
	  * Fills white bands for the logo and the soft-key strip according to the layout, draws the
	  * logo in its band, then ticks the overlay and draws the menu. A layout other than 0, 1 or 2
	  * skips the bands and the logo but still draws the menu.
	  */
	 private void drawLogo() {
	        if (paused) {
	            return;
	        }
	        // 16777215 is 0xFFFFFF, full white in the RGB form that setColor takes.
	        GameData.graphics.setColor(16777215);
	        switch (GameData.layout) {
	            case 0: {
	                // Layout 0 uses a 24-pixel strip along the bottom. On a screen taller than 176
	                // with a logo 40 pixels high, the top band is 50 pixels and the logo sits 5
	                // pixels down; on shorter screens the band is 42 pixels and the logo sits 1
	                // pixel down.
	                GameData.graphics.fillRect(0, GameData.screenHeight - 24, GameData.screenWidth, 24);
	                if (GameData.screenHeight > 176) {
	                    GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight + 10);
	                    GameData.graphics.drawImage(logoImage, GameData.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
	                    break;
	                }
	                GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight + 2);
	                GameData.graphics.drawImage(logoImage, GameData.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
	                break;
	            }
	            case 1: {
	                // Layout 1 puts the logo band down the right side and the 24-pixel strip down
	                // the left.
	                GameData.graphics.fillRect(GameData.screenWidth - GameData.logoHeight - 10, 0, GameData.logoHeight + 10, GameData.screenHeight);
	                GameData.graphics.fillRect(0, 0, 24, GameData.screenHeight);
	                // The logo is turned 90 degrees, so its height becomes its drawn width. It is
	                // centred vertically: a 120-wide logo on a 320-high screen starts at y 160 -
	                // 60 = 100.
	                GameData.graphics.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - logoImage.getHeight() - 5, (GameData.screenHeight >> 1) - (logoImage.getWidth() >> 1), 0);
	                break;
	            }
	            case 2: {
	                // Layout 2 mirrors layout 1: the band is on the left, the strip on the right,
	                // and the logo turned 270 degrees sits 5 pixels in from the left.
	                GameData.graphics.fillRect(0, 0, GameData.logoHeight + 10, GameData.screenHeight);
	                GameData.graphics.fillRect(GameData.screenWidth - 24, 0, 24, GameData.screenHeight);
	                GameData.graphics.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), Sprite.TRANS_ROT270, 5, (GameData.screenHeight >> 1) - (logoImage.getWidth() >> 1), 0);
	                break;
	            }
	        }
	        // Page 16 is the challenge page. The overlay is ticked only while it is current.
	        if (menu.currentIndex == 16) {
	            overlayLabel.tick();
	        }
	        // The menu is drawn last so its widgets appear over the bands.
	        menu.draw();
	    }
	 
	 
	 /**
	  * Moves the car along the track spline, picks the track camera nearest the target, drops the
	  * shadow onto the ground, and renders the level, the shadow and the car.
	  */
	 private void renderScene() {
	        if (paused) {
	            return;
	        }
	        // One full pass of the spline takes 120000 ms of unpaused time. A 40 ms frame adds 40
	        // / 120000, about 0.00033.
	        cycleProgress += elapsedTime / 120000.0f;
	        if (cycleProgress > 1.0f) {
	            cycleProgress = 0.0f;
	        }
	        // The sample is written into the reused pose, and that pose becomes the car node's
	        // whole local transform.
	        cameraPose = TrackLoader.trackSpline.sample(cycleProgress, cameraPose);
	        CameraDefaults.carNode.localTransform.set(cameraPose);
	        CameraDefaults.carNode.translate(0, 0, 0);
	        viewX = targetPosition.x;
	        viewY = targetPosition.z;
	        // The target is read again each frame, and its x and z choose the camera from the
	        // level.
	        targetPosition = CameraDefaults.target.getWorldPosition();
	        camera = TrackLoader.getCameraAt(targetPosition.x, targetPosition.z);
	        GameData.game.setCamera(camera);
	        viewX = targetPosition.x;
	        viewY = targetPosition.z;
	        // The sky is added only when the level has one.
	        if (TrackLoader.skyObject != null) {
	            GameData.game.add(TrackLoader.skyObject);
	        }
	        // The refresh runs before the shadow copies worldTransform and before the getWorldX
	        // and getWorldZ reads below, all of which depend on the pose just set.
	        CameraDefaults.carNode.refresh(true);
	        CameraDefaults.shadow.localTransform.set(CameraDefaults.carNode.worldTransform);
	        CameraDefaults.shadow.translate(0, 0, 0);
	        // The shadow keeps the car's orientation and x and z. Its height comes from the level
	        // mesh at that point, so it lies on the ground under the car.
	        CameraDefaults.shadow.setPosition(CameraDefaults.carNode.getWorldX(), TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(), CameraDefaults.carNode.getWorldZ()), CameraDefaults.carNode.getWorldZ());
	        CameraDefaults.shadow.translate(0, 0, 0);
	        // The level mesh is rendered against the chosen camera before the shadow and car are
	        // added to the game.
	        TrackLoader.levelMesh.render(camera, GameData.game);
	        GameData.game.add(CameraDefaults.shadow);
	        GameData.game.add(CameraDefaults.carNode);
	        // The whole game render is wrapped in the loader's begin and end calls on the same
	        // Graphics.
	        GameData.loader.begin(GameData.graphics);
	        GameData.game.render();
	        GameData.loader.end();
	    }
	 
	 /* (non-Javadoc)
	 * @see Screen#unload()
	 */
	public final void unload() {
		 // Drops the level, the camera, the menu and the images, then resets the load state so the
		 // next load call starts again at step 10. startPage is kept.
		 cameraScene = null;
		 CameraDefaults.reset(); 
		 TrackLoader.unload();
		 cameraScene = null;
		 cameraController = null;
		 camera = null;
		 menu = null;
		 logoImage = null;
		 cameraPose = null;
		 targetPosition = null;
		 waitPage = null;
		 progressBar = null;
		 overlayLabel = null;
		 System.gc();
		 ready = false;
		 loadStep = 10;
		 loadPending = 0;
	 }
	 

	 /* (non-Javadoc)
	 * @see Screen#pause()
	 */
	public final void pause() {
		 // Stops frame's input and drawing, and pauses the audio.
		 paused = true;
		 GameData.audio.pause();
	 }
	 

	 /* (non-Javadoc)
	 * @see Screen#resume()
	 */
	public final void resume() {
		 // Waiting 2000 ms makes keys ignored for about two seconds after resuming. Setting
		 // lastTime to now keeps the pause itself out of the next elapsed time.
		 timeLeft = 2000;
		 lastTime = System.currentTimeMillis();
		 paused = false;
	 }

	 /**
	  * Shows the current challenge count, for example "SMS (3)". It does nothing if no SMS button
	  * is set.
	  */
	 public final void updateSmsButton() {
		 if( smsButton != null )
			 smsButton.setLabel("SMS (" + GameData.smsChallengeCount + ")" );
	 }
	 
	 
	 /**
	  * Records the page that the next step 9 opens, and returns the same value.
	  */
	 public static int setStartPage(MainMenuScene scene, int state) {
		 scene.startPage = state;
		 return state;
	 }
	 
	 /**
	  * This static accessor, like the ones below, takes the scene as a parameter; the language
	  * listeners reach the upsell values through them.
	  */
	 public static String getUpsellLink( MainMenuScene scene )
	 {
		 return scene.upsellLink;
	 }
	 
	 public static void reloadUpsell( MainMenuScene scene )
	 {
		 scene.readUpsellProperties();
	 }
	 
	 public static MenuItem getUpsellButton( MainMenuScene scene )
	 {
		 return scene.upsellButton;
	 }
	 
	 public static String getUpsellName( MainMenuScene scene )
	 {
		 return scene.upsellName;
	 }
	 
	 /**
	  * Returns the menu that the listeners use for goTo. It is null before step 9 and after
	  * unload.
	  */
	 public static MenuManager getMenu(MainMenuScene scene) {
		 return scene.menu;
	 }
}
