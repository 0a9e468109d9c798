/*
 * Runs a car-selection screen. Each frame steps a small state machine, draws a spinning 3D preview
 * of the chosen car over a two-tone background, then draws a HUD with stat bars and soft-key
 * icons, and then reads the keys. Before the player confirms, left and right cycle GameData.car
 * through four cars, and the back key leaves to a screen chosen by game mode. Confirming an
 * unlocked car opens a two-page menu for gearbox and throttle, and its last choice sets state 4,
 * which hands over to the next screen. load must run before frame draws anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class CarSelectScene extends Screen{
	private boolean initialized=false;
	private long lastTime;
	private long previousTime;
	private long delta;
	/**
	 * Milliseconds left before another key press counts. frame lowers it by delta, each accepted
	 * press sets it to 1000, and resume sets it to 2000.
	 */
	private long cooldown;
	private Image scroll;
	private Image back;
	private Image play;
	
	/**
	 * Values used are 0 (ready for left/right), 2, 3 and 1 (a car change being applied), 4
	 * (options chosen, leave forward) and 5 (leave backward).
	 */
	private short state=0;
	private Camera orbitCamera;
	private CameraOffset carPosition;
	private int offsetX;
	/**
	 * Target values are the current car's stats; the shown values ease toward them in renderHud
	 * and are drawn as bar widths in pixels.
	 */
	private int targetTopSpeed=0;
	private int targetPower=0;
	private int targetHandling=0;	
	private int shownTopSpeed=0;
	private int shownPower=0;
	private int shownHandling=0;

	/**
	 * Indexed by GameData.car, which frame keeps in 0..3.
	 */
	private static final int [] CAR_TOP_SPEED = new int [] {40,54,68,80};
	private static final int [] CAR_POWER = new int [] {80,60,60,40};
	private static final int [] CAR_HANDLING = new int [] {60,40,80,80};

	
	
	private String textHandling;
	private String textPower;
	private String textTopSpeed;
	private String textTitle;
	private boolean unlocked;
	private Image lock;
	
	private MenuManager menu;
	/**
	 * False while the player is choosing a car, true once an unlocked car is confirmed and the
	 * option menu is shown.
	 */
	private boolean started;
	private boolean pause=false;
	private SceneGraph cameraLayer;
	private CameraBehavior cameraBehavior;
	private NodeGroup carGroup;
	private ModelNode groundPlane;
	
    public final boolean isLoaded() {
        return initialized;
    }
    public final void frame(final int keys) 
    {
    	previousTime=lastTime;
    	// resume resets lastTime, so the first delta after a pause measures only from the resume
    	// and the paused time is not counted.
    	lastTime=System.currentTimeMillis();
    	delta=lastTime-previousTime;
    	
    	//if paused
    	if (pause)
    	{
    		previousTime=lastTime;
    	}
    	
        if (!this.initialized) {
            return;
        }
        if (pause)
        {
            return;
        }
        
        // cooldown must drop below zero before most keys act: after a press it is 1000, so with 50
        // ms frames the 21st frame takes it to -50 and the next press counts.
        cooldown -= delta;
        
        // A car change set in one frame goes 2 to 3 here, rebuilds the preview, then 1 to 0, so
        // state is back to 0 before this frame renders.
        if (this.state == 2) {
            this.state = 3;
        }
        if (this.state == 3) {
            this.resetLevel();
            CameraDefaults.player.step(0L);
            this.state = 1;
        }
        if (this.state == 1) {
            this.state = 0;
        }
        // Drawing happens before input, so a key handled below shows from the next frame.
        this.renderScene();
        this.renderHud();
        
        if (this.started) {
            if ((keys & GameData.upKey) != 0x0 && this.cooldown < 0L) {
                this.menu.focusPrevious();
                this.cooldown = 1000L;
            }
            if ((keys & GameData.downKey) != 0x0 && this.cooldown < 0L) {
                this.menu.focusNext();
                this.cooldown = 1000L;
            }
            // Fire selects with no cooldown check; the 0x4000 bit selects only once the cooldown
            // has run out.
            if ((keys & GameCanvas.FIRE_PRESSED) != 0x0 || ((keys & 0x4000) != 0x0 && this.cooldown < 0L)) {
                this.menu.select();
            }
            // Passes 2, the same short given to both soft_back sprites in load.
            if ((keys & 0x2000) != 0x0 && this.cooldown < 0L) {
                this.menu.pick((short)2);
            }
            
            // State 4 comes from the throttle items during menu.select above, so the switch
            // happens in the same frame. gameMode 1, 0, 2 and 3 go to screens 4, 0, 7 and 8; any
            // other mode stays here.
            if (state==4){
            if (GameData.gameMode == 1) {
                GameData.switcher.switchTo(GameData.screens[4]);
            }
            else if (GameData.gameMode == 0) {
            	GameData.switcher.switchTo(GameData.screens[0]);
            }
            else if (GameData.gameMode == 2) {
            	GameData.switcher.switchTo(GameData.screens[7]);
            }
            else if (GameData.gameMode == 3) {
            	GameData.switcher.switchTo(GameData.screens[8]);
            }
            }
        }
        else 
        {
            // Accepted only at state 0, so a new change waits until the last one has been applied.
            // Going left from car 0 gives -1, which wraps to 3.
            if ((keys & GameData.leftKey) != 0x0 && this.cooldown < 0L && this.state==0) {
                this.cooldown = 1000L;
                this.state = 2;
                GameData.car--;
                if (GameData.car<0)
                {
                	GameData.car=3;
                }
            }
            // Going right from car 3 gives 4, which wraps to 0.
            if ((keys & GameData.rightKey) != 0x0 && this.cooldown < 0L && this.state==0) {
                this.cooldown = 1000L;
                this.state = 2;
                GameData.car++;
                if (GameData.car>=4)
                {
                	GameData.car=0;
                }
            }
            // A locked car cannot be confirmed. Confirming shows menu page 0, the gearbox choice.
            if (((keys & GameCanvas.FIRE_PRESSED) != 0x0 || (keys & 0x4000) != 0x0) && this.cooldown < 0L && unlocked)
            {
                started=true;
                menu.showPage(0);
            }
            if ((keys & 0x2000) != 0x0 && this.cooldown < 0L) {
                this.state = 5;
            }
            // mode 1 first puts the lobby screen into its state 4. With bluetooth, mode 2 goes to
            // screen 6 or 1 depending on LevelStartScene.mode, and mode 0 goes to screen 6.
            // Without bluetooth only mode 0 leaves. In any other case state stays 5 and this check
            // repeats every frame.
            if (state==5)
            {
	            if (GameData.gameMode == 1) {
	                ((LobbyScene)GameData.screens[3]).state = 4;
	                GameData.switcher.switchTo(GameData.screens[3]);
	            }
	            else if (GameData.bluetoothAvailable) {
                    if (GameData.gameMode == 2) {
                        if (((LevelStartScene)GameData.screens[7]).mode == 0) {
                        	GameData.switcher.switchTo(GameData.screens[6]);
                        }
                        else {
                        	GameData.switcher.switchTo(GameData.screens[1]);
                        }
                    }
                    else if (GameData.gameMode == 0) {
                    	GameData.switcher.switchTo(GameData.screens[6]);
                    }
                }
	            else {
                    if (GameData.gameMode == 0) {
                    	GameData.switcher.switchTo(GameData.screens[6]);
                    }
                }
            }
            


        }
        
    }
	
	/**
	 * Builds a new group holding one sprite for the current car: cars 0, 1, 2 and 3 use models
	 * 100, 101, 103 and 102. A car outside 0..3 leaves the group empty.
	 */
	private void setupSprites()
	{
		this.carGroup = null;
		this.carGroup = new NodeGroup();
		switch (GameData.car)
		{
		case 3:
			SpriteNode m0 = (SpriteNode)Materials.getModel(102);
			m0.blendMode = 0;
			carGroup.addChild(m0);
			break;
		case 0:
			SpriteNode m1 = (SpriteNode)Materials.getModel(100);
			m1.blendMode = 0;
			carGroup.addChild(m1);
			break;
		case 1:
			SpriteNode m2 = (SpriteNode)Materials.getModel(101);
			m2.blendMode = 0;
			carGroup.addChild(m2);
			break;
		case 2:
			SpriteNode m3 = (SpriteNode)Materials.getModel(103);
			m3.blendMode=0;
			carGroup.addChild(m3);
			break;
		}
		// The z rotation is 1<<11, which is 2048.
		carGroup.rotate(0, 0, (1<<(11)));
		carGroup.setPosition(87, -48, -176);
	}
	
	/**
	 * Rebuilds the camera defaults for the newly chosen car and restarts the stat-bar animation.
	 */
	private void resetLevel() {
		CameraDefaults.reset();
    	CameraDefaults.build(false);
    	CameraDefaults.player.setPose(0, 0, 0, 0, 0);
    	CameraDefaults.target.translate(0, 0, -110);
    	
		// The previous car's targets become the starting values, so the bars animate from old to
		// new stats. For example, going from car 0 to car 1 starts top speed at 40 and eases it
		// toward 54.
		shownTopSpeed=targetTopSpeed;
		shownPower=targetPower;
		shownHandling=targetHandling;
		
		targetTopSpeed=CAR_TOP_SPEED[GameData.car];
		targetPower=CAR_POWER[GameData.car];
		targetHandling=CAR_HANDLING[GameData.car];
		
		//wait until unlocked before allowing players to start
		if (GameData.car<=(int)((double)GameData.selectedCar/3))
		{
			// The int cast truncates selectedCar/3: selectedCar 5 gives 1, which unlocks cars 0
			// and 1 only, and selectedCar 0 unlocks car 0 alone.
			unlocked=true;
		}
		else
		{
			unlocked=false;
		}
		
		// Runs after GameData.car has changed, so the new sprite matches the new stats.
		this.setupSprites();
		
	}
	
    /**
     * Drops the camera and the soft-key images, then clears initialized so frame draws nothing
     * until load runs again.
     */
    public final void unload() {

    	CameraDefaults.reset();
        this.orbitCamera = null;
        this.play = null;
        this.back = null;
        this.scroll = null;
        this.lock=null;
        System.gc();
        this.initialized = false;
    }
    
    
    /**
     * While the flag is set, frame still updates its timing but returns before drawing or reading
     * input.
     */
    public final void pause() 
    {
    	this.pause=true;
    	
    	GameData.audio.pause();
    	
    } 
    
    public final void resume() //unpause
    {
    	// The 2000 ms cooldown stops keys held across the pause from acting at once.
    	this.cooldown =2000;
    	this.lastTime = System.currentTimeMillis(); 
    	this.pause=false;
    } 

    /**
     * Shown stat values are not reset here, so the bars ease from whatever values they last held
     * toward the current car's stats.
     */
    public final void load() {
        this.delta=0;
    	this.lastTime=this.previousTime=System.currentTimeMillis();
        this.state = 0;
        
        
        
        this.targetTopSpeed=CAR_TOP_SPEED[GameData.car];
        this.targetPower=CAR_POWER[GameData.car];
        this.targetHandling=CAR_HANDLING[GameData.car];
        
        textHandling = GameData.texts.getString(67).toUpperCase();
        textPower = GameData.texts.getString(68).toUpperCase();
        textTopSpeed = GameData.texts.getString(69).toUpperCase();
    	this.textTitle=GameData.texts.getString(66).toUpperCase();
    	
		//wait until unlocked before allowing players to start
		if (GameData.car<=(int)((double)GameData.selectedCar/3))
		{
			unlocked=true;
		}
		else
		{
			unlocked=false;
		}
        
        // If any step in this block throws, the trace is printed and load goes on to build the
        // menu and set initialized.
        try {
            CameraDefaults.build(false);
            CameraDefaults.player.setPose(0, 0, 0, 0, 0);
            CameraDefaults.target.translate(0, 0, -110);
            
        	this.orbitCamera = Camera.create(GameData.screenWidth, GameData.screenHeight, 796, 5, 8192);
        	
            this.cameraLayer = new SceneGraph("cameraScene");
            this.cameraLayer.addChild(this.orbitCamera);
            this.cameraBehavior = new CameraController(CameraDefaults.target, this.orbitCamera);
            this.cameraLayer.addChild(this.cameraBehavior);

            GameData.game.setCamera(this.orbitCamera);

            this.groundPlane = Materials.getModel(168);
            this.setupSprites();
            
            
            this.carPosition = CameraDefaults.player.getGroundPoint();
            // Negates x on the returned ground point; offsetX becomes twice that, so x 30 gives
            // carPosition.x -30 and offsetX -60.
            this.offsetX = this.carPosition.x = -this.carPosition.x;
            this.offsetX *= 2;
        	
        	this.scroll=ImageLoader.loadImage("/content/interface/soft_scroll_h.png");
        	this.back=ImageLoader.loadImage("/content/interface/soft_back.png"); 
        	this.play=ImageLoader.loadImage("/content/interface/soft_play.png");
        	this.lock=ImageLoader.loadImage("/content/interface/schloss.png");
        	
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        
        
        // Pages are added in order: page 0 chooses the gearbox and page 1 the throttle.
        // showPage(0), goTo(1) and ActionTrigger(menu, 0) depend on that order.
        this.menu = new MenuManager();
        
        InputChain back = new InputChain();
        InputChain chain = back;
        // On page 0, back clears started and returns to car choice.
        chain.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth-9-10, GameData.screenHeight-9-10, (short)2, new ButtonListener() {
			public void onPress() {
				CarSelectScene.this.started=false; 
			}
			public boolean canPress() {
				return true;
			}
        }));
        chain.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png",5,GameData.screenHeight-9-10, (short)0, new NullHandler()));
       
        
        
         ButtonBar bar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
         // Text 53 stores true and text 52 stores false in Settings.manualGearbox; both then move
         // to page 1.
         MenuItem item = new MenuItem(GameData.texts, 53, GameData.graphics, new ButtonListener() {
        	 
				public void onPress()
				{
					Settings.manualGearbox=value;
					menu.goTo(1);
				}
				
				public boolean canPress()
				{
					return true;
				}
            	private boolean value=true;
            });
            bar.addChild(item);
            
            final MenuItem automaticGearboxItem = new MenuItem(GameData.texts, 52, GameData.graphics, new ButtonListener() {
            	public void onPress()
				{
					Settings.manualGearbox=value;
					menu.goTo(1);
				}

				public boolean canPress()
				{
					return true;
				}
            	private boolean value=false;
            });
            bar.addChild(automaticGearboxItem);
            chain.register(bar);
        this.menu.addPage(back);
        
        
        
        InputChain param = new InputChain();
        chain=param;
        // On page 1, back returns to page 0.
        chain.register(new ImageSprite(GameData.graphics, "/content/interface/soft_back.png", GameData.screenWidth-9-10, GameData.screenHeight-9-10, (short)2, new ActionTrigger(this.menu, 0)));
        chain.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png",5,GameData.screenHeight-9-10, (short)0, new NullHandler()));
        
        
         bar = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
         // Text 55 stores false and text 54 stores true in Settings.autoThrottle; both set state
         // 4, which makes frame leave the screen.
         item = new MenuItem(GameData.texts, 55, GameData.graphics, new ButtonListener() {
        	 
				public void onPress()
				{
					Settings.autoThrottle=value;
					setState(CarSelectScene.this, (short)4);
				}
				
				public boolean canPress()
				{
					return true;
				}
            	private boolean value=false;
            });
            bar.addChild(item);
            final MenuItem autoThrottleItem = new MenuItem(GameData.texts, 54, GameData.graphics, new ButtonListener() {
            	public void onPress()
				{
					Settings.autoThrottle=value;
					setState(CarSelectScene.this, (short)4);
				}
            	
				public boolean canPress()
				{
					return true;
				}
            	private boolean value=true;
            });
            bar.addChild(autoThrottleItem);

            chain.register(bar);
        this.menu.addPage(param);
        
        
        
        
        
        
        menu.activateFirst();
        this.started=false;
        // The 1000 ms cooldown stops the key that opened this screen from acting at once.
        this.cooldown = 1000L;
        this.initialized = true;
    }
    
    private void renderScene() 
    {
        // The top third is filled with 0x333333 and the rest with 0x222222.
        GameData.graphics.setColor(3355443);
        GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight/3);
        GameData.graphics.setColor(2236962);
        GameData.graphics.fillRect(0, GameData.screenHeight/3, GameData.screenWidth, GameData.screenHeight*2/3);
        
		try 
		{
            // The camera orbits at height 100, with x and z taken from sin and cos of the
            // truncated clock time and divided by 8.
            this.orbitCamera.setPosition(FixedMath.sin(((int)this.lastTime))>>3, 100, FixedMath.cos(((int)this.lastTime))>>3);
            // The ground turns by delta each frame, so its spin follows elapsed time rather than
            // frame rate.
            this.groundPlane.rotate(0, ((int)this.delta), 0);
            

            GameData.game.add(CameraDefaults.carNode);
            
            GameData.game.add(this.groundPlane);
            GameData.game.add(this.carGroup);

            
            GameData.loader.begin(GameData.graphics);
            GameData.game.render();
            // Any exception during rendering is dropped, and the frame goes on to draw the HUD.
            GameData.loader.end();
		} 
		catch (Exception e) 
		{
			
		}

    }
    
    private void renderHud() 
    {
    	TextRenderer.setFont(2);
    	final int textWidth = TextRenderer.getTextWidth(this.textTitle);
        GameData.graphics.setColor(16777215);
        // Only layout 0 draws the panels; other layouts get only the menu and the bar easing
        // below.
        switch (GameData.layout) {
            case 0: {
                GameData.graphics.fillRect(0, GameData.screenHeight - 24, GameData.screenWidth, 24);

                // Screens narrower than 176 px get logoHeight 10, exactly 176 px gets 20, and
                // wider screens keep the existing value.
                if (GameData.screenWidth<=176)
                {
                	if (GameData.screenWidth<176)
                	{
                		GameData.logoHeight=10;
                	}
                	else
                	{
                		GameData.logoHeight=20;
                	}
                }
                GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight+10);
                

                // The title is hidden once options are chosen.
                if (this.state!=4)
                {

                GameData.graphics.setColor(8947848);
                	//little rectangle
                	TextRenderer.drawString(this.textTitle, (GameData.screenWidth>>1)-(textWidth>>1), (GameData.logoHeight>>1)+5-(TextRenderer.getHeight()>>1));
                	GameData.graphics.drawRoundRect((GameData.screenWidth>>1)-(textWidth>>1)-3, (GameData.logoHeight>>1)+7-(TextRenderer.getHeight()>>1), textWidth+4, TextRenderer.getHeight(), 2, 2);
                }

                if (!this.started) {
                    GameData.graphics.drawImage(this.back, GameData.screenWidth-5, GameData.screenHeight-5, Graphics.BOTTOM | Graphics.RIGHT);
                	GameData.graphics.drawImage(this.scroll, (GameData.screenWidth>>1), GameData.screenHeight-5, Graphics.BOTTOM | Graphics.HCENTER);
                    // When the car is locked, the play icon is replaced by a lock image centred on
                    // screen.
                    if (this.unlocked)
                    {
                    	GameData.graphics.drawImage(this.play, 5, GameData.screenHeight-5, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else
                    {
                    	GameData.graphics.drawImage(this.lock, (GameData.screenWidth>>1)-(this.lock.getWidth()>>1), (GameData.screenHeight>>1)-(this.lock.getHeight()>>1), 0);
                    }
                    
                    TextRenderer.setFont(1);
                	// The labels sit 16 px apart above the 24 px bottom bar. Each bar is as wide
                	// in pixels as its shown value, so top speed 80 gives an 80 px bar.
                	TextRenderer.drawString(this.textHandling, 10, GameData.screenHeight-24-24);
                	TextRenderer.drawString(this.textPower, 10, GameData.screenHeight-24-24-16);
                	TextRenderer.drawString(this.textTopSpeed, 10, GameData.screenHeight-24-24-16-16);
                	
                    GameData.graphics.setColor(16777215);
                	//fill actual bands
                	GameData.graphics.fillRect(10, GameData.screenHeight-24-11, this.shownHandling, 4);
                	GameData.graphics.fillRect(10, GameData.screenHeight-24-27, this.shownPower, 4);
                	GameData.graphics.fillRect(10, GameData.screenHeight-24-43, this.shownTopSpeed, 4);
                	
                }
                
                break;
            }
        }
        
        if (this.started && this.state!=4)
        {
        	this.menu.draw();
        }

    	//animate 
        shownTopSpeed=targetTopSpeed+(shownTopSpeed-targetTopSpeed)*2/3;
        shownPower=targetPower+(shownPower-targetPower)*2/3;
        shownHandling=targetHandling+(shownHandling-targetHandling)*2/3;

    }

    /**
     * Static setters that let listener objects change this screen's state or started flag; each
     * returns the value it stored.
     */
    public static short setState(CarSelectScene r, short s)
    {
    	r.state=s;
    	return s;
    }
    public static boolean setStarted(CarSelectScene r, boolean value)
	{
    	r.started=value;
		return value;
	}
}
