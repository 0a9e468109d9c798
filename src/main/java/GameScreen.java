/*
 * Drives the game's canvas. It registers 3D assets, builds shared state during the first render
 * calls, runs the screen switcher once per later call and turns raw key events into a bit mask.
 * render must be called repeatedly. The first call only sets up graphics and flushes. The second
 * builds the loading screen, fonts, intro and lobby, and every call from the second onward hands
 * key states to the switcher. keyPressed and keyReleased set and clear bits in keyMask, and
 * pollKeys merges that mask into the canvas key states that render forwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
	private CCMIDlet midlet;

	private GameLogic logic;

	/**
	 * Both prefixes name the same folder: texture sets are built from assetRoot, while models,
	 * skyboxes and idForPath keys use assetPrefix.
	 */
	private static String assetPrefix = "/content/3d/";

	private static String assetRoot = "/content/3d/";

	/**
	 * True until the first render call, which only prepares the screen and returns.
	 */
	private boolean firstFrame;

	/**
	 * Set by the second render call, so the shared setup runs once.
	 */
	private boolean started;

	/**
	 * Latest key bits, written by pollKeys, cleared by a confirm in keyPressed, and handed to the
	 * switcher each frame.
	 */
	private int keyStates;

	// Extra key bits for soft and number keys, ORed into the game key states
	private int keyMask;

	public GameScreen( CCMIDlet midlet ) {
	// Passing false keeps keyPressed and keyReleased events coming, and keyMask depends on them.
	super ( false );
		this.midlet = midlet;
		
		firstFrame = true;
		started = false;

		// Sets the shared text store to the stored language and picks the small bold proportional
		// font that render later installs on the graphics context.
		GameData.texts = new OptionsStore();
		GameData.texts.setLanguage( GameData.language );
		GameData.font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	}

	/**
	 * Registers texture sets first, then models, then skyboxes; the last argument of every later
	 * call is one of the texture ids 0 to 6 registered at the top.
	 */
	public static void loadResources()
	{
		// groundtypes: 0 mountain, 1 master, 2 desert, 3 skybox, 4 shadow, 5 plane, 6 ghost

		Materials.registerTextures( 3, assetRoot + "skybox_jsr" );
		Materials.registerTextures( 1, assetRoot + "master_cars" );
		Materials.registerTextures( 0, assetRoot + "mountain_snow" );
		Materials.registerTextures( 2, assetRoot + "desert_assets" );
		Materials.registerTextures( 4, assetRoot + "shadow" );
		Materials.registerTextures( 5, assetRoot + "plane" );
		Materials.registerTextures( 6, assetRoot + "ghost" );


		// Ids 100 to 105 pass 2000 as the third argument, while track pieces below pass 8000.
		Materials.registerModel(100, assetPrefix + "car_lancer", 2000, 1);
		Materials.registerModel(101, assetPrefix + "car_peugeot", 2000, 1);
		Materials.registerModel(102, assetPrefix + "car_seat", 2000, 1);
		Materials.registerModel(103, assetPrefix + "car_subaro", 2000, 1);
		Materials.registerModel(104, assetPrefix + "ghost", 2000, 6);

        Materials.registerModel(105, assetPrefix + "checkpoint", 2000, 2 );

		// d_ pieces use texture set 2; id 122 is taken by the d_skybox registered at the end.
		Materials.registerModel(106, assetPrefix + "d_bumpy", 8000, 2);
		Materials.registerModel(107, assetPrefix + "d_curveA", 8000, 2);
		Materials.registerModel(108, assetPrefix + "d_curveB", 8000, 2);
		Materials.registerModel(109, assetPrefix + "d_deco01", 8000, 2);
		Materials.registerModel(110, assetPrefix + "d_deco02", 8000, 2);
		Materials.registerModel(111, assetPrefix + "d_deco03", 8000, 2);
		Materials.registerModel(112, assetPrefix + "d_deco04", 8000, 2);

		Materials.registerModel(114, assetPrefix + "d_groove", 8000, 2);
		Materials.registerModel(115, assetPrefix + "d_hill", 8000, 2);
		Materials.registerModel(116, assetPrefix + "d_hillUpDownA", 8000, 2);
		Materials.registerModel(117, assetPrefix + "d_hillUpDownB", 8000, 2);
		Materials.registerModel(118, assetPrefix + "d_jump", 8000, 2);
		Materials.registerModel(119, assetPrefix + "d_rocks01", 8000, 2);
		Materials.registerModel(120, assetPrefix + "d_rocks02", 8000, 2);
		Materials.registerModel(121, assetPrefix + "d_rocks03", 8000, 2);

		Materials.registerModel(123, assetPrefix + "d_std", 8000, 2);
		Materials.registerModel(124, assetPrefix + "d_tCrossing", 8000, 2);

		Materials.registerModel(163, assetPrefix + "finish", 8000, 2);

		// m_ pieces use texture set 0; id 140 is the m_skybox.
		Materials.registerModel(128, assetPrefix + "m_gerade_01", 8000, 0);
		Materials.registerModel(129, assetPrefix + "m_gerade_02", 8000, 0);
		Materials.registerModel(130, assetPrefix + "m_gerade_bruecke", 8000, 0);
		Materials.registerModel(131, assetPrefix + "m_gerade_huegel", 8000, 0);
		Materials.registerModel(132, assetPrefix + "m_gerade_schikane", 8000, 0);
		Materials.registerModel(133, assetPrefix + "m_gerade_tunnel_01", 8000, 0);
		Materials.registerModel(134, assetPrefix + "m_gerade_tunnel_02", 8000, 0);
		Materials.registerModel(135, assetPrefix + "m_kurve_links_01", 8000, 0);
		Materials.registerModel(136, assetPrefix + "m_kurve_links_02", 8000, 0);
		Materials.registerModel(137, assetPrefix + "m_kurve_links_03", 8000, 0);
		Materials.registerModel(138, assetPrefix + "m_kurve_rechts_01", 8000, 0);
		Materials.registerModel(139, assetPrefix + "m_kurve_rechts_02", 8000, 0);

		// s_ pieces also use set 0; id 157 is the s_skybox.
		Materials.registerModel(143, assetPrefix + "s_c_down", 8000, 0);
		Materials.registerModel(144, assetPrefix + "s_c_stein", 8000, 0);
		Materials.registerModel(145, assetPrefix + "s_c_trees_low", 8000, 0);
		Materials.registerModel(146, assetPrefix + "s_c_up", 8000, 0);
		Materials.registerModel(147, assetPrefix + "s_s_bridge", 8000, 0);
		Materials.registerModel(148, assetPrefix + "s_s_down_low", 8000, 0);
		Materials.registerModel(149, assetPrefix + "s_s_fluss", 8000, 0);
		Materials.registerModel(150, assetPrefix + "s_s_get_down_low", 8000, 0);
		Materials.registerModel(151, assetPrefix + "s_s_get_up_low", 8000, 0);
		Materials.registerModel(152, assetPrefix + "s_s_sonne", 8000, 0);
		Materials.registerModel(153, assetPrefix + "s_s_strom", 8000, 0);
		Materials.registerModel(154, assetPrefix + "s_s_top_low", 8000, 0);


  		Materials.registerModel(154, assetPrefix + "s_s_top_low", 8000, 0);

		Materials.registerModel(155, assetPrefix + "s_s_tunnel", 8000, 0);
		Materials.registerModel(156, assetPrefix + "s_s_weide_low", 8000, 0);

		Materials.registerModel(160, assetPrefix + "start", 8000, 2);

		// Shadow and plane each use their own texture set, 4 and 5.
		Materials.registerModel(167, assetPrefix + "shadow", 2000, 4);
		Materials.registerModel(168, assetPrefix + "plane", 8000, 5);

		// All skyboxes use texture set 3, the skybox_jsr textures.
		Materials.registerSkybox( 122, assetPrefix + "d_skybox", 3 );
		Materials.registerSkybox( 140, assetPrefix + "m_skybox", 3 );
        Materials.registerSkybox( 157, assetPrefix + "s_skybox", 3 );
	}

	// Maps a track piece path to its model id, -1 if unknown
	public static int idForPath( String path ) {

		// Tests run in order with exact string equality, so a path must carry assetPrefix:
		// assetPrefix + "d_hill" returns 115, while a bare "d_hill" falls through. A null path
		// throws NullPointerException at this first test.
		if ( path.equals( assetPrefix + "m_kurve_rechts_02" ) )
			return 139;
		if ( path.equals( assetPrefix + "m_kurve_rechts_01" ) )
			return 138;
		if ( path.equals( assetPrefix + "m_kurve_links_01" ) )
			return 135;
		if ( path.equals( assetPrefix + "m_kurve_links_02" ) )
			return 136;
		if ( path.equals( assetPrefix + "m_gerade_02" ) )
			return 129;
		if ( path.equals( assetPrefix + "m_gerade_01" ) )
			return 128;
		if ( path.equals( assetPrefix + "m_gerade_tunnel_02" ) )
			return 133;
		if ( path.equals( assetPrefix + "m_gerade_tunnel_03" ) )
			return 134;
		if ( path.equals( assetPrefix + "m_gerade_schikane" ) )
			return 132;
		if ( path.equals( assetPrefix + "m_gerade_huegel" ) )
			return 131;
		if ( path.equals( assetPrefix + "m_gerade_bruecke" ) )
			return 130;
		// Lookup keys can differ from model file names: "checkp" gives 105 and "ziel" gives 163.
		if ( path.equals( assetPrefix + "start" ) )
			return 160;
		if ( path.equals( assetPrefix + "checkp" ) )
			return 105;
		if ( path.equals( assetPrefix + "ziel" ) )
			return 163;
		if (path.equals(assetPrefix + "d_std"))
			return 123;
		if (path.equals(assetPrefix + "d_curveA"))
			return 107;
		if (path.equals(assetPrefix + "d_curveB"))
			return 108;
		if (path.equals(assetPrefix + "d_deco01"))
			return 109;
		if (path.equals(assetPrefix + "d_deco02"))
			return 110;
		if (path.equals(assetPrefix + "d_deco03"))
			return 111;
		if (path.equals(assetPrefix + "d_deco04"))
			return 112;
		if (path.equals(assetPrefix + "d_grooves"))
			return 114;
		if (path.equals(assetPrefix + "d_tCrossing"))
			return 124;
		if (path.equals(assetPrefix + "d_bumpy"))
			return 106;
		if (path.equals(assetPrefix + "d_rocks01"))
			return 119;
		if (path.equals(assetPrefix + "d_rocks02"))
			return 120;
		if (path.equals(assetPrefix + "d_rocks03"))
			return 121;

		if (path.equals(assetPrefix + "d_hillUpDownA"))
			return 116;
		if (path.equals(assetPrefix + "d_hillUpDownB"))
			return 117;
		if (path.equals(assetPrefix + "d_hill"))
			return 115;

		if (path.equals(assetPrefix + "d_jump"))
			return 118;

		if (path.equals(assetPrefix + "s_c_stein"))
			return 144;
		// These s_ keys omit the _low suffix of the registered files; for example s_s_top returns
		// 154.
		if (path.equals(assetPrefix + "s_s_get_up"))
			return 151;
		if (path.equals(assetPrefix + "s_s_weide"))
			return 156;
		if (path.equals(assetPrefix + "s_s_get_down"))
			return 150;
		if (path.equals(assetPrefix + "s_s_down"))
			return 148;
		if (path.equals(assetPrefix + "s_s_top"))
			return 154;
		if (path.equals(assetPrefix + "s_c_trees"))
			return 145;
		if (path.equals(assetPrefix + "s_c_down"))
			return 143;
		if (path.equals(assetPrefix + "s_c_up"))
			return 146;

		if (path.equals(assetPrefix + "s_s_sonne"))
			return 152;
		if (path.equals(assetPrefix + "s_s_strom"))
			return 153;
		if (path.equals(assetPrefix + "s_s_bridge"))
			return 147;
		if (path.equals(assetPrefix + "s_s_fluss"))
			return 149;
		if (path.equals(assetPrefix + "s_s_tunnel"))
			return 155;

		// Any other string returns -1.
		return -1;
	}

	/**
	 * Reads the size before switching to full screen; render reads graphics and size again on its
	 * first two calls, once full-screen mode is on.
	 */
	public final void initGraphics()
	{
		GameData.graphics = this.getGraphics();
		GameData.screenWidth = this.getWidth();
		GameData.screenHeight = this.getHeight();

		this.setFullScreenMode( true );
	}

	/**
	 * Synchronized with pollKeys, so keyStates is not rewritten by a poll while it is being handed
	 * to the switcher.
	 */
	public final synchronized void render()
	{
		// The first call re-reads graphics and size around full-screen switches, flushes, and
		// returns without touching the switcher, which the next call creates.
		if (firstFrame)
		{
			firstFrame = false;

			GameData.graphics = this.getGraphics();
			GameData.screenWidth = this.getWidth();
			GameData.screenHeight = this.getHeight();

			this.setFullScreenMode( true );
			this.flushGraphics();

			GameData.graphics = this.getGraphics();
			GameData.screenWidth = this.getWidth();
			GameData.screenHeight = this.getHeight();

			this.setFullScreenMode( true );
			this.flushGraphics();

			return;
		}

		// Second call only. landscape is true only when width strictly exceeds height: 320x240 is
		// landscape, while 240x240 counts as portrait.
		if ( !started )
		{
			started = true;

			GameData.graphics = this.getGraphics();
			GameData.screenWidth = this.getWidth();
			GameData.screenHeight = this.getHeight();
			GameData.landscape = ( GameData.screenWidth > GameData.screenHeight );

			this.setFullScreenMode( true );

			GameData.canvas = this;
			GameData.midlet = midlet;
			Settings.vibrationEnabled = GameData.vibrationEnabled;

			ImageLoader.setScreenSize( GameData.screenWidth, GameData.screenHeight );

			GameData.graphics.setFont( GameData.font );

			GameData.audio = new Menu();
			GameData.loadingImage = ImageLoader.loadImage( "/content/interface/loading_bar.png" );
			GameData.switcher = new LoadingScreen( midlet, this, new ProgressPainter()
			{
				// Index of the highlighted slot, cycling 0, 1, 2.
				public int step = 0;

				public final void paint()
				{
					GameData.graphics.setColor( 0xFFFFFF );
					// The bar spans the middle third of the screen. On a 240-wide screen the frame
					// starts at x 80 with width 80, and slot k starts at 82 + 26*k with width 24,
					// because 240 / 9 is 26 in integer division.
					GameData.graphics.fillRect( GameData.screenWidth / 3, ( GameData.screenHeight / 2 ) - 4, GameData.screenWidth / 3, 7 );
					GameData.graphics.setColor( 0xBBBBBB );
					GameData.graphics.drawRect( GameData.screenWidth / 3, ( GameData.screenHeight / 2 ) - 4, GameData.screenWidth / 3, 7 );

					// All three slots are filled grey first; then the current one is redrawn white
					// with a grey border.
					for ( int temp = 0; temp < 3; temp++ )
					{
						GameData.graphics.fillRect( GameData.screenWidth / 3 + 2 + ( GameData.screenWidth / 9 * temp ), ( GameData.screenHeight / 2 ) - 2, ( GameData.screenWidth / 9 ) - 2, 4 );
					}

					GameData.graphics.setColor( 0xFFFFFF );
					GameData.graphics.fillRect( GameData.screenWidth / 3 + 2 + ( GameData.screenWidth / 9 * step ), ( GameData.screenHeight / 2 ) - 2, ( GameData.screenWidth / 9 ) - 2, 4 );
					GameData.graphics.setColor( 0xBBBBBB );
					GameData.graphics.drawRect( GameData.screenWidth / 3 + 2 + ( GameData.screenWidth / 9 * step ), ( GameData.screenHeight / 2 ) - 2, ( GameData.screenWidth / 9 ) - 2, 4 );

					// Wraps after slot 2, so each paint moves the highlight one slot along.
					if ( ++step > 2 ) {
						step = 0;
                    }
				}
			} );

			// Eleven scene slots. Indices 9 and 3 are filled here, and most others by initAssets.
			GameData.screens = new Screen[ 11 ];
 			GameData.screens[ 9 ] = new Intro();

			// The two loadFont calls here pair with style indices 0 and 1 (grey and white);
			// initAssets sets up indices 2 to 4.
			TextRenderer.setGraphics( GameData.graphics );
			TextRenderer.loadFont( "/content/interface/font700.png" );
			TextRenderer.loadFont( "/content/interface/font700.png" );

			TextRenderer.setColor( 0xBBBBBB, 0 );
			TextRenderer.setColor( 0xFFFFFF, 1 );
			TextRenderer.setLineSpacing( 10, 0 );
			TextRenderer.setLineSpacing( 10, 1 );
			TextRenderer.setCharSpacing( 1, 0 );
			TextRenderer.setCharSpacing( 1, 1 );

			Settings.autoThrottle = false;


			// A selectedCar of 0 is replaced by 2.
			if (GameData.selectedCar == 0) {
				GameData.selectedCar = 2;
            }

			// With Bluetooth available, screen 7 is built in mode 1 and handed to the switcher
			// before the lobby and intro are set up.
			if ( GameData.bluetoothAvailable ) {
				GameData.screens[ 7 ] = new LevelStartScene();
				((LevelStartScene) GameData.screens[ 7 ]).setMode( 1 );
				GameData.switcher.switchTo( GameData.screens[ 7 ] );
			}
			GameData.screens[3] = new LobbyScene();

			// The lobby gets this GameLogic as its session before its init runs.
			logic = new GameLogic( midlet, this );
			((LobbyScene) GameData.screens[3]).session = logic;
			((LobbyScene) GameData.screens[3]).init( midlet, this );
			
			GameData.switcher.switchTo( GameData.screens[ 9 ] );
		}

		// Runs on every call from the second onward, with the bits last stored by pollKeys or
		// cleared by keyPressed.
		GameData.switcher.update( keyStates );
		
		// In fastMode nothing is flushed here, so drawn frames are not pushed to the display by
		// this method.
		if (!GameData.fastMode) {
			this.flushGraphics();
		}
	}

	/**
	 * GameData.screens must already be allocated, as render does on its second call, because this
	 * method writes slots 0, 1, 2, 4, 5, 6, 10 and possibly 7.
	 */
	public static void initAssets() {
			TextRenderer.loadFont( "/content/interface/font700.png" );
			TextRenderer.loadFont( "/content/interface/font700.png" );
			TextRenderer.loadFont( "/content/interface/font700.png" );

			// Colours and spacing for style indices 2 to 4, matching the three loadFont calls
			// above.
			TextRenderer.setColor( 0x888888, 2 );
			TextRenderer.setColor( 0x59B9E6, 3 );
			TextRenderer.setColor( 0xF5050F, 4 );
			TextRenderer.setLineSpacing( 10, 2 );
			TextRenderer.setLineSpacing( 10, 3 );
			TextRenderer.setLineSpacing( 10, 4 );
			TextRenderer.setCharSpacing( 1, 2 );
			TextRenderer.setCharSpacing( 1, 3 );
			TextRenderer.setCharSpacing( 1, 4 );

			HudRenderer.loadImages();
			
			// Slot 7 below is rebuilt only when bluetoothAvailable is set, which is read after
			// checkBluetooth has run.
			GameData.checkBluetooth();
			GameData.loader = Loader.create();
			GameData.game = new Game( GameData.loader );
			GameData.game.setHighQuality( false );
			GameData.game.setHighQuality( false );
			GameData.game.setHighQuality( false );

			Callback.scrollImage = ImageLoader.loadImage( "/content/interface/soft_scroll.png" );
			MenuItem.lockImage = ImageLoader.loadImage( "/content/interface/mini_schloss.png" );

			GameData.screens[ 0 ] = new GameScene();
			GameData.screens[ 1 ] = new MainMenuScene();
			GameData.screens[ 2 ] = new HighScores();
			GameData.screens[ 5 ] = new CarSelectScene();
			GameData.screens[ 6 ] = new GameplayScreen();
			GameData.screens[ 10] = new ResultScreen();
			if ( GameData.bluetoothAvailable ) {
				GameData.screens[ 7 ] = new LevelStartScene();
			}
			GameData.screens[ 4 ] = new RaceScene();
	}

	/**
	 * Needs the switcher that render creates; the save runs before the player is stopped.
	 */
	public static void saveAndStop()
	{
		GameData.saveGame();
		GameData.switcher.player.stop();
	}

	/**
	 * Repeats are handled as fresh presses; because keyPressed uses OR, a repeat only sets an
	 * already-set bit again.
	 */
	public final void keyRepeated( int keyCode )
	{
		keyPressed( keyCode );
	}

	/**
	 * Merges held extra keys into the canvas key bits; the mask bits start at 0x2000, above every
	 * GameCanvas key-state bit.
	 */
	public final synchronized void pollKeys()
	{
		keyStates = this.getKeyStates();
		keyStates |= keyMask;
	}

	/**
	 * Pauses the switcher when the canvas leaves the display; showNotify does nothing, so nothing
	 * here resumes it.
	 */
	public final void hideNotify()
	{
		GameData.switcher.pause();
	}

	public final void showNotify() {
	}

	public final void keyPressed( int key ) {
		// While the switcher awaits confirmation, key -5 clears keyStates and confirms, and no
		// mask bit is touched.
		if ( GameData.switcher.awaitingConfirm && key == -5 ) {
			keyStates = 0;
			GameData.switcher.confirm();
			return;
		}

		// Each listed code owns one bit, from 0x2000 up to 0x800000. For example, pressing -7 sets
		// 0x2000, which pollKeys reports until release. Other codes change nothing.
		if ( key == -7 ) {
			keyMask |= 0x2000;
		}
		if ( key == -6 ) {
			keyMask |= 0x4000;
		}
		if ( key == KEY_NUM1 ) {
			keyMask |= 0x8000;
		}
		if ( key == KEY_NUM3 ) {
			keyMask |= 0x10000;
		}
		if ( key == KEY_NUM0 ) {
			keyMask |= 0x20000;
		}

		if ( key == -11 ) {
			keyMask |= 0x40000;
		}
 		if ( key == -8 ) {
			keyMask |= 0x80000;
 		}
		if ( key == -13 ) {
			keyMask |= 0x100000;
 		}
		if ( key == -14 ) {
			keyMask |= 0x200000;
 		}
		if ( key == KEY_NUM7 ) {
			keyMask |= 0x400000;
		}
		if ( key == KEY_NUM9 ) {
			keyMask |= 0x800000;
		}

	}

	/**
	 * Clears the same bit keyPressed set for each code; -5 owns no bit, so its release changes
	 * nothing.
	 */
	public final void keyReleased( int key ) {
		if ( key == -7 ) {
			keyMask &= ~0x2000;
		}
		if ( key == -6 ) {
			keyMask &= ~0x4000;
		}
		if ( key == KEY_NUM1 ) {
			keyMask &= ~0x8000;
		}
		if ( key == KEY_NUM3 ) {
			keyMask &= ~0x10000;
		}
		if ( key == KEY_NUM0 ) {
			keyMask &= ~0x20000;
		}

		if ( key == -11 ) {
			keyMask &= ~0x40000;
		}
 		if ( key == -8 ) {
			keyMask &= ~0x80000;
 		}
		if ( key == -13 ) {
			keyMask &= ~0x100000;
 		}
		if ( key == -14 ) {
			keyMask &= ~0x200000;
 		}
		if ( key == KEY_NUM7 ) {
			keyMask &= ~0x400000;
 		}
		if ( key == KEY_NUM9 ) {
			keyMask &= ~0x800000;
 		}

	}

	/**
	 * Drops both held extras and polled state; the next pollKeys rebuilds keyStates from the
	 * canvas alone.
	 */
	public final void clearKeys() {
		this.keyMask = 0;
		this.keyStates = 0;
	}
}
