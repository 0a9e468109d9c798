/*
 * Runs one race from loading to leaving. load builds the track, physics world, cameras, replay
 * recorder and pause menus, and frame is then called once per frame with a key bitmask: it works
 * out the time since the last frame, advances the race, handles buttons and draws through
 * renderScene and drawHud. The phase field picks the mode: 0 is live driving, where physics
 * advances in 50 ms steps and each step writes a replay frame; 1 plays the recording back; 2 to 4
 * show cup panels after the third track of a group. Most state lives in fields and in the statics
 * of GameData, CameraDefaults and TrackLoader. unload clears the fields, so load must run again
 * before the next frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScene extends Screen {
   /**
    * Becomes true only as the last step of load and false as the last step of unload; frame skips
    * all race logic and drawing except the background while it is false, and isLoaded reports it.
    */
   private boolean active = false;
   private boolean paused;
   /**
    * True from load until the first fire press. While it is set the countdown does not tick, so
    * the race clock cannot start.
    */
   private boolean intro;
   /**
    * Camera used for rendering. The map toggle and the replay switch it away from defaultView, and
    * the replay path resets it.
    */
   private Camera activeView;
   /**
    * Camera made in load. It is kept so that turning the map view off or starting the replay can
    * return to it.
    */
   private Camera defaultView;
   private boolean mapView;
   private PhysicsWorld simulation;
   private long lastTime;
   private long previousTime;
   /**
    * Milliseconds between the last two frame calls. Every timer in the scene is advanced by this
    * value.
    */
   private long frameDelta;
   /**
    * Race clock in milliseconds. It grows only while the countdown is over, the game is not paused
    * and the car has not finished. After the finish it is the race time that gets saved, and it
    * also bounds the replay loop.
    */
   private long elapsedTime;
   /**
    * Milliseconds left over after whole 50 ms physics steps are taken, carried into the next
    * frame.
    */
   private long accumulator;
   /**
    * Playback clock for phase 1. It wraps to zero once it passes elapsedTime.
    */
   private long replayTime;
   /**
    * Built from the track checkpoints. Its finished flag gates most of the end-of-race logic, and
    * its segment arrays feed the split bar.
    */
   private Car raceTracker;
   /**
    * World position of the car. renderScene refreshes it each frame, and it is read by
    * raceTracker.update and by the trigger-image lookup.
    */
   private CameraOffset position;
   private Image[] countdownImages;
   /**
    * Starts at 4000 and counts down in drawHud once the intro ends. The 3000, 2000, 1000 and 0
    * thresholds pick the countdown image, and the race clock starts only once it is below zero.
    */
   private long countdownTimer;
   /**
    * One blink timer shared by the replay label, the wrong-way sign and the new-record text. Each
    * of these resets it to its own positive value once it falls far enough below zero.
    */
   private long blinkTimer;
   private Image pauseIcon;
   private Image playIcon;
   private Image smsIcon;
   private Image wrongWayImage;
   private Image replayImage;
   /**
    * Debounce for buttons. A handled press sets it to 1000 and it falls by frameDelta each frame,
    * so one press cannot trigger twice within a second.
    */
   private long buttonCooldown;
   /**
    * Distance per millisecond measured between speed samples in renderScene.
    */
   private float averageSpeed;
   /**
    * averageSpeed smoothed from frame to frame and shown on the speedometer.
    */
   private float smoothedSpeed;
   /**
    * Counts down frames between speed samples. It is reset to 4, so a sample is taken every fifth
    * frame.
    */
   private int sampleCounter;
   private int sampleTime;
   /**
    * Position at the last speed sample. During the sample this field briefly holds the difference
    * from the new position.
    */
   private int lastX;
   private int lastZ;
   private String title;
   /**
    * Set from the sampled speed in phase 0 and from the recording in phase 1. The value is written
    * into every replay frame.
    */
   private boolean moving;
   private int backgroundColor;
   private Hud hud;
   /**
    * Milliseconds before the next gear change or gated throttle action. Actions are allowed only
    * while it is below zero, and a gear change sets it back to 100.
    */
   private int shiftCooldown;
   /**
    * One recorder for the player's car. Phase 0 writes frames to it and phase 1 reads them back.
    */
   private Quaternion[] recordings;
   /**
    * Scratch 16-float buffer. It receives the player transform for recording and the interpolated
    * pose during replay.
    */
   private float[] matrix = null;
   /**
    * 0 means driving, 1 means replay, and 2 to 4 are the cup result screens. The fire button moves
    * it forward in frame.
    */
   public int phase;
   /**
    * Cup panels are built in load only when raceType is above 2. drawHud uses them only in phases
    * 3 and 4, which are reached only in that case.
    */
   private static Callback cupWonPanel;
   private static Callback unlockPanel;
   private static Callback cupMissedPanel;
   private MenuManager controls;
   /**
    * When true, the pause menu is drawn instead of the HUD, and the up and down keys move its
    * focus.
    */
   private boolean controlsEnabled = false;
   /**
    * One flag per countdown step, so that each step's sound plays only once even though the step
    * lasts many frames.
    */
   public boolean[] countdownBeeped;
   public NetworkDialog challengeDialog;
   private SceneGraph scene;
   private CameraController cameraController;
   /**
    * Frames counted during the first 5000 ms of the race clock. They are used for the par-time
    * bonus.
    */
   private int startFrames;
   private int bonusPoints = 100;
   /**
    * Set once the start bonus has been worked out, so the bonus is computed only once per load.
    */
   private boolean bonusGiven;

   public final void load() {
      // Every per-race field is reset here, because the same scene object can be loaded again for
      // another track.
      this.phase = 0;
      this.paused = false;
      this.intro = true;
      this.mapView = false;
      this.challengeDialog = new NetworkDialog(GameData.midlet, GameData.canvas);
      this.accumulator = 0L;
      this.elapsedTime = 0L;
      this.frameDelta = 0L;
      this.lastZ = this.lastX = 0;
      this.sampleTime = 0;
      this.sampleCounter = this.sampleTime;
      this.averageSpeed = this.smoothedSpeed = 0.0F;
      this.blinkTimer = 0L;
      this.countdownTimer = 4000L;
      // Both stamps are equal, so the first frame's delta covers only the time since load.
      this.previousTime = this.lastTime = System.currentTimeMillis();
      this.shiftCooldown = 0;
      // One flag per countdown image, indexed in the same order as countdownImages.
      this.countdownBeeped = new boolean[4];
      TrackLoader.unload();
      // Track files are numbered from 1, so track index 0 loads 1.wb1.
      TrackLoader.load("/content/level/" + (GameData.track + 1) + ".wb1", false);
      GameData.applyHandling();
      CameraDefaults.build(false);
      this.raceTracker = new Car(TrackLoader.checkPoints);
      // Background fill by level type. Any other type keeps the colour the field already holds.
      switch(TrackLoader.levelType) {
      case 0:
         this.backgroundColor = 11714230;
         break;
      case 1:
         this.backgroundColor = 11974306;
         break;
      case 2:
         this.backgroundColor = 15921902;
      }

      // The title is stored in upper case.
      this.title = TrackLoader.levelName;
      this.title = this.title.toUpperCase();
      GameData.font.stringWidth(this.title);
      this.position = new CameraOffset();
      this.countdownImages = new Image[4];

      try {
         this.countdownImages[0] = ImageLoader.loadImage("/content/interface/countdown_go.png");
         this.countdownImages[1] = ImageLoader.loadImage("/content/interface/countdown1.png");
         this.countdownImages[2] = ImageLoader.loadImage("/content/interface/countdown2.png");
         this.countdownImages[3] = ImageLoader.loadImage("/content/interface/countdown3.png");
         this.pauseIcon = ImageLoader.loadImage("/content/interface/soft_pause.png");
         this.playIcon = ImageLoader.loadImage("/content/interface/soft_play.png");
         this.smsIcon = ImageLoader.loadImage("/content/interface/soft_sms.png");
         this.wrongWayImage = ImageLoader.loadImage("/content/interface/wrongway.png");
         this.replayImage = ImageLoader.loadImage("/content/interface/replay.png");
      } catch (Exception e) {
      }

      // One camera serves as both the active and the default view, so later switches can return to
      // it.
      this.defaultView = this.activeView = Camera.create(GameData.screenWidth, GameData.screenHeight, 768, 100, 8192);
      this.scene = new SceneGraph("cameraScene");
      this.scene.addChild(this.activeView);
      // The controller follows CameraDefaults.target with this camera. It is refreshed along with
      // the scene graph each step.
      this.cameraController = new CameraController(CameraDefaults.target, this.activeView);
      this.scene.addChild(this.cameraController);
      // Without a starting point the camera keeps the position Camera.create gave it.
      if (TrackLoader.startingPoint != null) this.activeView.setPosition((int)TrackLoader.startingPoint[0], (int)TrackLoader.startingPoint[1] + 100, (int)TrackLoader.startingPoint[2]);
      GameData.game.setCamera(this.activeView);
      // The physics world collides against the level mesh, and the player's bodies are registered
      // and then reset before the car is placed.
      this.simulation = new PhysicsWorld();
      this.simulation.spatialIndex = TrackLoader.levelMesh;
      CameraDefaults.player.addTo(this.simulation);
      this.simulation.resetBodies();
      if (TrackLoader.startingPoint != null) {
         // Index 3 of the starting point holds a heading in degrees, converted to 4096 units per
         // full turn and negated. For example, 90 degrees becomes 90 / 360 * 4096 = 1024, which is
         // passed as -1024. The fallback pose uses 1024 directly.
         CameraDefaults.player.setPosition((int)TrackLoader.startingPoint[0], (int)TrackLoader.startingPoint[1] + 50, (int)TrackLoader.startingPoint[2], -((int)(TrackLoader.startingPoint[3] / 360.0F * 4096.0F)));
      } else {
         CameraDefaults.player.setPosition(7572, 400, 8358, 1024);
      }

      TrackLoader.attachTarget(CameraDefaults.target);
      // The recorder must be created after the car is placed, because its first frame is taken
      // from the player's current transform.
      this.initRecording();
      this.moving = false;
      HudRenderer.decodeBestTime();
      this.hud = new Hud(GameData.screenWidth, GameData.screenHeight);
      // Only cup race types get result panels. Type 6 uses text ids 72 and 73, the other cup types
      // use 70 and 71, and all of them share 74 for the missed panel.
      if (GameData.raceType > 2) {
         if (GameData.raceType == 6) {
            cupWonPanel = new Callback(GameData.graphics, GameData.texts, 72, 10, 30, 30, GameData.screenWidth, GameData.screenHeight);
            unlockPanel = new Callback(GameData.graphics, GameData.texts, 73, 10, 30, 30, GameData.screenWidth, GameData.screenHeight);
         } else {
            cupWonPanel = new Callback(GameData.graphics, GameData.texts, 70, 10, 30, 30, GameData.screenWidth, GameData.screenHeight);
            unlockPanel = new Callback(GameData.graphics, GameData.texts, 71, 10, 30, 30, GameData.screenWidth, GameData.screenHeight);
         }

         cupMissedPanel = new Callback(GameData.graphics, GameData.texts, 74, 10, 30, 30, GameData.screenWidth, GameData.screenHeight);
         cupWonPanel.activate(null);
         unlockPanel.activate(null);
         cupMissedPanel.activate(null);
      }

      // Menu music is stopped for the race. unload starts it again.
      if (GameData.audio.isPlaying()) {
         GameData.audio.stop();
      }

      this.controlsEnabled = false;
      // Pages are added in the order pause, exit, end-race, restart. The ActionTrigger items in
      // the options panel are built with 1, 2 and 3, and the back items on the other pages use 0.
      this.controls = new MenuManager();
      final InputChain pausePage = new InputChain();
      pausePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short)0, null));
      ButtonBar optionsPanel = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
      optionsPanel.addChild(new MenuItem(GameData.texts, 5, GameData.graphics, new ActionTrigger(this.controls, 1)));
      if (GameData.vibrationEnabled) {
         // The two branches differ only in the order of the text ids given to ToggleButton, chosen
         // by the current vibration setting. Both listeners flip the GameData and Settings flags
         // together.
         optionsPanel.addChild(new ToggleButton(GameData.texts, 9, 10, GameData.graphics, new ButtonListener() {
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
         optionsPanel.addChild(new ToggleButton(GameData.texts, 10, 9, GameData.graphics, new ButtonListener() {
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

      if (GameData.soundEnabled) {
         // Turning sound off also stops any audio that is playing. Turning it on only sets the
         // flag.
         optionsPanel.addChild(new ToggleButton(GameData.texts, 6, 7, GameData.graphics, new ButtonListener() {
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
         optionsPanel.addChild(new ToggleButton(GameData.texts, 7, 6, GameData.graphics, new ButtonListener() {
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

      optionsPanel.addChild(new MenuItem(GameData.texts, 87, GameData.graphics, new ActionTrigger(this.controls, 2)));
      optionsPanel.addChild(new MenuItem(GameData.texts, 86, GameData.graphics, new ActionTrigger(this.controls, 3)));
      // This item clears both paused and controlsEnabled, which hides the menu and lets the race
      // run again on the next frame.
      optionsPanel.addChild(new MenuItem(GameData.texts, 85, GameData.graphics, new ButtonListener() {
         private final GameScene game;

         {
            // Keeps the outer scene so the static setters can be used on it.
            this.game = GameScene.this;
         }

         public final void onPress() {
            GameScene.setPaused(this.game, false);
            GameScene.setControlsEnabled(this.game, false);
         }

         public final boolean canPress() {
            return true;
         }
      }));
      pausePage.register(optionsPanel);
      this.controls.addPage(pausePage);
      final InputChain exitPage = new InputChain();
      exitPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short)0, null));
      ButtonBar exitPanel = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
      // Closes the scene switcher.
      exitPanel.addChild(new MenuItem(GameData.texts, 100, GameData.graphics, new ButtonListener() {
         public final void onPress() {
            GameData.switcher.close();
         }

         public final boolean canPress() {
            return true;
         }
      }));
      exitPanel.addChild(new MenuItem(GameData.texts, 101, GameData.graphics, new ActionTrigger(this.controls, 0)));
      // Its listener has an empty onPress and a canPress that always returns false. It is added
      // with an extra false argument.
      exitPanel.addChild(new MenuItem(GameData.texts, 99, GameData.graphics, new ButtonListener() {
         public final void onPress() {
         }

         public final boolean canPress() {
            return false;
         }
      }, false));
      exitPage.register(exitPanel);
      final InputChain endRacePage = new InputChain();
      endRacePage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short)0, null));
      ButtonBar endRacePanel = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
      endRacePanel.addChild(new MenuItem(GameData.texts, 100, GameData.graphics, new ButtonListener() {
         private final GameScene game;

         {
            this.game = GameScene.this;
         }

         public final void onPress() {
            // Saving happens only if the car finished. A stored best time of 0 means none is set,
            // so the first finish always saves.
            if (GameScene.getTracker(this.game).finished) {
               if (GameData.bestTimes[GameData.track] == 0L || GameData.bestTimes[GameData.track] > GameScene.getElapsedTime(this.game)) {
                  GameData.bestTimes[GameData.track] = GameScene.getElapsedTime(this.game);
               }

               // every third level closes a group; beating the group's par times unlocks a car
               if (GameData.raceType > 2 && (GameData.track + 1) % 3 == 0 && GameData.stageTimes[GameData.track] + GameData.stageTimes[GameData.track - 1] + GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L + GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L + GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
                  // Raises selectedCar to at least track + 3 and never lowers it. For example,
                  // track 5 closes the group 3 to 5, and if those three stage times add up to at
                  // most the summed par allowances (par × percent / 100 each), selectedCar becomes
                  // at least 8.
                  GameData.selectedCar = (short)Math.max(GameData.selectedCar, GameData.track + 3);
               }
            }

            // Leaves to screen 1 whether or not the race finished.
            GameData.switcher.switchTo(GameData.screens[1]);
         }

         public final boolean canPress() {
            return true;
         }
      }));
      endRacePanel.addChild(new MenuItem(GameData.texts, 101, GameData.graphics, new ActionTrigger(this.controls, 0)));
      endRacePanel.addChild(new MenuItem(GameData.texts, 99, GameData.graphics, new ButtonListener() {
         public final void onPress() {
         }

         public final boolean canPress() {
            return false;
         }
      }, false));
      endRacePage.register(endRacePanel);
      final InputChain restartPage = new InputChain();
      restartPage.register(new ImageSprite(GameData.graphics, "/content/interface/soft_play.png", 5, GameData.screenHeight - 19, (short)0, null));
      ButtonBar restartPanel = new ButtonBar(30, 10, GameData.screenWidth, GameData.screenHeight, GameData.graphics);
      restartPanel.addChild(new MenuItem(GameData.texts, 100, GameData.graphics, new ButtonListener() {
         public final void onPress() {
            // Leaves to screen 0 without saving any time.
            GameData.switcher.switchTo(GameData.screens[0]);
         }

         public final boolean canPress() {
            return true;
         }
      }));
      restartPanel.addChild(new MenuItem(GameData.texts, 101, GameData.graphics, new ActionTrigger(this.controls, 0)));
      restartPanel.addChild(new MenuItem(GameData.texts, 99, GameData.graphics, new ButtonListener() {
         public final void onPress() {
         }

         public final boolean canPress() {
            return false;
         }
      }, false));
      restartPage.register(restartPanel);
      this.controls.addPage(exitPage);
      this.controls.addPage(endRacePage);
      this.controls.addPage(restartPage);
      // The pause page is active first, since it was added first.
      this.controls.activateFirst();
      this.bonusGiven = false;
      this.startFrames = 0;
      // Set last, so isLoaded reports true only once every field above is built.
      this.active = true;
   }

   /**
    * Creates the replay recorder and seeds it with the car's pose at the start. The constructor
    * takes 250 and 300000; what they mean is defined by Quaternion. Playback data starts as null,
    * and the replay clock starts at zero.
    */
   private void initRecording() {
      this.matrix = new float[16];
      this.recordings = new Quaternion[1];
      this.recordings[0] = new Quaternion(250L, 300000L);
      this.recordings[0].setPlaybackData(null);
      this.recordings[0].setFromMatrix(CameraDefaults.player.transform(this.matrix));
      this.replayTime = 0L;
   }

   /**
    * Frees what load built and restarts the menu music if sound is on and nothing is playing. Each
    * recorder is released before its slot is cleared. Because the fields are nulled, load must run
    * again before frame is called.
    */
   public final void unload() {
      CameraDefaults.reset();
      TrackLoader.unload();
      this.challengeDialog = null;
      this.defaultView = null;
      this.simulation = null;
      this.raceTracker = null;
      this.position = null;
      this.countdownImages = null;
      if (this.recordings != null) {
         for(int index = 0; index < this.recordings.length; ++index) {
            this.recordings[index].release();
            this.recordings[index] = null;
         }
      }

      this.recordings = null;
      this.matrix = null;
      this.moving = false;
      this.hud = null;
      this.countdownBeeped = null;
      this.wrongWayImage = null;
      this.pauseIcon = null;
      this.playIcon = null;
      this.smsIcon = null;
      this.replayImage = null;
      cupWonPanel = null;
      unlockPanel = null;
      cupMissedPanel = null;
      this.controls = null;
      if (!GameData.audio.isPlaying() && GameData.soundEnabled) {
         GameData.audio.playMusic();
      }

      // Asks the VM to reclaim the dropped track and image data before the next screen loads.
      System.gc();
      this.active = false;
   }

   public final boolean isLoaded() {
      return this.active;
   }

   /**
    * Called once per frame with the pressed-key bitmask. It clears the screen, measures the frame
    * time, advances or replays the race according to phase, handles buttons and draws. Time stamps
    * are updated even on early returns, so a later frame's delta does not cover the skipped time.
    */
   public final void frame(int keys) {
      GameData.graphics.setColor(this.backgroundColor);
      GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
      this.previousTime = this.lastTime;
      this.lastTime = System.currentTimeMillis();
      this.frameDelta = this.lastTime - this.previousTime;
      if (GameData.midlet.paused) {
         this.previousTime = this.lastTime;
      }

      // While the challenge dialog reports status 1, the scene only clears the background. The
      // race does not advance and nothing else is drawn.
      if (this.challengeDialog.status == 1) {
         return;
      }

      if (GameData.midlet.justResumed) {
         GameData.midlet.justResumed = false;
      }

      if (this.active && !GameData.midlet.paused) {
         // The race runs only when not paused and after the countdown has gone below zero.
         // Otherwise only the camera and scene graph refresh.
         if (!this.paused && this.countdownTimer < 0L) {
            if (!this.raceTracker.finished) {
               this.elapsedTime += this.frameDelta;
               // Start bonus: frames are counted until the race clock reaches 5000 ms, then bonus
               // = (45 - frames) / 4 with integer division. For example, 25 frames gives 5 and a
               // par percent of 105. 42 frames gives 3 / 4 = 0, so the percent stays 100. Fewer
               // frames in those 5 s give a larger par allowance.
               if (!this.bonusGiven) {
                  ++this.startFrames;
                  if (this.elapsedTime >= 5000L) {
                     this.bonusPoints = (45 - this.startFrames) / 4;
                     if (this.bonusPoints > 0) {
                        GameData.parTimePercent[GameData.track] = 100 + this.bonusPoints;
                     } else {
                        GameData.parTimePercent[GameData.track] = 100L;
                     }

                     this.bonusGiven = true;
                  }
               }

               // Uses the position from the previous frame's render, since renderScene runs later
               // in this call.
               this.raceTracker.update(this.position.x, this.position.z, this.elapsedTime);
            }

            if (this.phase == 0) {
               // the simulation advances in fixed 50 ms steps, at most 7 per frame
               int steps = Math.min(Math.max((int)(this.frameDelta + this.accumulator) / 50, 0), 7);
               this.accumulator += this.frameDelta - steps * 50;
               // The gear cooldown counts real frame time once per frame, not once per physics
               // step.
               this.shiftCooldown = (int)(this.shiftCooldown - this.frameDelta);

               // Input is applied on every 50 ms step, so a held key acts as often as the physics
               // advances.
               for(int step = 0; step < steps; ++step) {
                  if (!this.raceTracker.finished) {
                     if ((keys & GameData.leftKey) != 0) {
                        CameraDefaults.player.steerLeft();
                        // In map view, steering also pans through NitroControl.
                        if (this.mapView) {
                           NitroControl.panLeft();
                        }
                     }

                     if ((keys & GameData.rightKey) != 0) {
                        CameraDefaults.player.steerRight();
                        if (this.mapView) {
                           NitroControl.panRight();
                        }
                     }

                     // Three control schemes. With autoThrottle, the up and down keys shift gear.
                     // With manualGearbox, up and down shift and the accelerate keys drive.
                     // Otherwise, any forward key accelerates and, with no forward key held, a
                     // down or brake key brakes. In that last scheme nothing resets shiftCooldown,
                     // so once it has run out these actions happen on every step.
                     if (Settings.autoThrottle) {
                        if (((keys & GameData.upKey) != 0 || (keys & GameData.altUpKey) != 0) && this.shiftCooldown < 0) {
                           CameraDefaults.player.shiftUp();
                           this.shiftCooldown = 100;
                        }

                        if (((keys & GameData.downKey) != 0 || (keys & GameData.altDownKey) != 0) && this.shiftCooldown < 0) {
                           CameraDefaults.player.shiftDown();
                           this.shiftCooldown = 100;
                        }
                     } else if (Settings.manualGearbox) {
                        if ((keys & GameData.upKey) != 0 && this.shiftCooldown < 0) {
                           CameraDefaults.player.shiftUp();
                           this.shiftCooldown = 100;
                        }

                        if ((keys & GameData.downKey) != 0 && this.shiftCooldown < 0) {
                           CameraDefaults.player.shiftDown();
                           this.shiftCooldown = 100;
                        }

                        if ((keys & GameData.accelerateKey) != 0 || (keys & GameData.altUpKey) != 0) {
                           CameraDefaults.player.accelerate();
                        }
                     } else if ((keys & GameData.upKey) == 0 && (keys & GameData.accelerateKey) == 0 && (keys & GameData.altUpKey) == 0) {
                        if (((keys & GameData.downKey) != 0 || (keys & GameData.brakeKey) != 0 || (keys & GameData.altDownKey) != 0) && this.shiftCooldown < 0) {
                           CameraDefaults.player.brake();
                        }
                     } else if (this.shiftCooldown < 0) {
                        CameraDefaults.player.accelerate();
                     }
                  }

                  // The RPM ratio is read before the car steps, so the HUD shows the state that is
                  // about to advance.
                  this.hud.rpmRatio = CameraDefaults.player.getRpmRatio();
                  // Order matters: car input and engine first, then world physics, then the follow
                  // camera, then the scene graph transforms that the camera and recorder read.
                  CameraDefaults.player.step(50L);
                  this.simulation.step(50L);
                  this.cameraController.update();
                  this.scene.refresh(false);
                  // Once finished, settings are frozen and each further step goes through
                  // writeFinalFrame. Both calls record the transform, race clock, gear, steering,
                  // moving flag and track progress.
                  if (this.raceTracker.finished) {
                     Settings.freeze();
                     this.recordings[0].writeFinalFrame(CameraDefaults.player.transform(this.matrix), this.elapsedTime, CameraDefaults.player.getGear(), CameraDefaults.player.steerOffset, this.moving, Car.trackProgress());
                  } else {
                     this.recordings[0].writeFrame(CameraDefaults.player.transform(this.matrix), this.elapsedTime, CameraDefaults.player.getGear(), CameraDefaults.player.steerOffset, this.moving, Car.trackProgress());
                  }
               }

               // Cup modes keep each track's time so the group total can be checked against par
               // when the third track ends.
               if (this.raceTracker.finished && GameData.raceType > 2) {
                  GameData.stageTimes[GameData.track] = this.elapsedTime;
               }
            } else if (this.phase == 1) {
               // Replay: the car is posed from the recording, and the last sample position follows
               // it while the recording marks it as moving.
               this.updateCamera();
               if (this.moving) {
                  this.lastX = this.position.x;
                  this.lastZ = this.position.z;
               }
            }
         } else {
            // During the countdown or a pause, the camera and scene graph still refresh, so the
            // view settles on the car without the physics running.
            this.cameraController.update();
            this.scene.refresh(false);
         }

         this.buttonCooldown -= this.frameDelta;
         // Opens the challenge dialog with 5 only after a non-cup race has finished and moved past
         // phase 0, with mirrorMode on. The same conditions make drawHud show the sms icon.
         if ((keys & 8192) != 0 && this.buttonCooldown < 0L && this.raceTracker.finished && this.phase > 0 && GameData.mirrorMode && GameData.raceType < 3) {
            this.buttonCooldown = 1000L;
            this.challengeDialog.open(5);
         }

         // This key opens the pause menu. The cooldown it sets also stops the select check further
         // down from firing in this same frame.
         if ((keys & 16384) != 0 && this.buttonCooldown < 0L && !this.paused) {
            this.buttonCooldown = 1000L;
            this.paused = true;
            this.controlsEnabled = true;
         }

         if ((keys & GameCanvas.FIRE_PRESSED) != 0 && this.buttonCooldown < 0L) {
            // The first fire press only ends the intro, which lets the countdown start.
            if (this.intro && !this.paused) {
               this.intro = false;
               this.buttonCooldown = 1000L;
            } else if (this.raceTracker.finished && !this.controlsEnabled) {
               // After the finish, fire moves phases forward. On a cup group's last track, phase 0
               // checks the unlock and goes to 2, 2 goes to 3, and 3 goes to 4 unless raceType is
               // 6. Any other case starts the replay. Non-cup races and other tracks go straight
               // to the replay.
               if (this.phase != 1) {
                  if (GameData.raceType > 2) {
                     if ((GameData.track + 1) % 3 == 0) {
                        if (this.phase == 0) {
                           if (GameData.stageTimes[GameData.track] + GameData.stageTimes[GameData.track - 1] + GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L + GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L + GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
                              GameData.selectedCar = (short)Math.max(GameData.selectedCar, GameData.track + 3);
                           }

                           this.phase = 2;
                        } else if (this.phase == 2) {
                           this.phase = 3;
                        } else if (this.phase == 3 && GameData.raceType != 6) {
                           this.phase = 4;
                        } else {
                           // Starting the replay rewinds the recording and drops map view.
                           // updateCamera then installs its own cameras.
                           this.recordings[0].rewind();
                           this.phase = 1;
                           this.mapView = false;
                           this.activeView = this.defaultView;
                        }
                     } else {
                        this.recordings[0].rewind();
                        this.phase = 1;
                        this.mapView = false;
                        this.activeView = this.defaultView;
                     }
                  } else {
                     this.recordings[0].rewind();
                     this.phase = 1;
                     this.mapView = false;
                     this.activeView = this.defaultView;
                  }
               } else if (GameData.track == 11) {
                  if (GameData.bestTimes[GameData.track] == 0L || GameData.bestTimes[GameData.track] > this.elapsedTime) {
                     GameData.bestTimes[GameData.track] = this.elapsedTime;
                  }

                  GameData.switcher.switchTo(GameData.screens[1]);
               } else {
                  if (GameData.bestTimes[GameData.track] == 0L || GameData.bestTimes[GameData.track] > this.elapsedTime) {
                     GameData.bestTimes[GameData.track] = this.elapsedTime;
                  }

                  if (GameData.raceType < 3) {
                     GameData.switcher.switchTo(GameData.screens[1]);
                  } else {
                     // Cup modes go on to the next track until track reaches (raceType - 2) * 3.
                     // For example, with raceType 4, finishing track 4 gives 5, which is below 6,
                     // so screen 6 opens. Finishing track 5 gives 6, which leaves to screen 1.
                     ++GameData.track;
                     if (GameData.track >= (GameData.raceType - 2) * 3) {
                        GameData.switcher.switchTo(GameData.screens[1]);
                     } else {
                        GameData.switcher.switchTo(GameData.screens[6]);
                     }
                  }
               }

               this.buttonCooldown = 1000L;
               // Returns before drawing, since the screen has just been switched.
               return;
            }
         }

         if (this.controlsEnabled) {
            // Focus moves are gated by the cooldown but do not set it, so a held key moves the
            // focus every frame once the cooldown has run out.
            if ((keys & GameData.downKey) != 0 && this.buttonCooldown < 0L) {
               this.controls.focusNext();
            }

            if ((keys & GameData.upKey) != 0 && this.buttonCooldown < 0L) {
               this.controls.focusPrevious();
            }
         }

         // The map camera can be toggled only while driving. The chosen camera is handed to the
         // renderer at once.
         if ((keys & 32768) != 0 && this.buttonCooldown < 0L && this.phase == 0) {
            this.buttonCooldown = 1000L;
            this.mapView = !this.mapView;
            if (this.mapView) {
               this.activeView = CameraDefaults.mapCamera;
            } else {
               this.activeView = this.defaultView;
            }

            GameData.game.setCamera(this.activeView);
         }

         this.renderScene();
         // While the menu shows, white bars are drawn for its strips. Layout 0 uses a bottom
         // strip, plus a top strip on screens wider than 176. Layouts 1 and 2, which draw rotated
         // elsewhere in this class, put the strips on the left and right edges.
         if (this.controlsEnabled) {
            GameData.graphics.setColor(16777215);
            switch(GameData.layout) {
            case 0:
               GameData.graphics.fillRect(0, GameData.screenHeight - 24, GameData.screenWidth, 24);
               if (GameData.screenWidth > 176) {
                  GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.logoHeight + 10);
               }
               break;
            case 1:
               GameData.graphics.fillRect(GameData.screenWidth - GameData.logoHeight - 10, 0, GameData.logoHeight + 10, GameData.screenHeight);
               GameData.graphics.fillRect(0, 0, 24, GameData.screenHeight);
               break;
            case 2:
               GameData.graphics.fillRect(0, 0, GameData.logoHeight + 10, GameData.screenHeight);
               GameData.graphics.fillRect(GameData.screenWidth - 24, 0, 24, GameData.screenHeight);
            }

            this.controls.draw();
         } else {
            this.drawHud();
         }

         // Selection runs after drawing, so the menu is shown in its current state before the
         // chosen action takes effect.
         if (((keys & GameCanvas.FIRE_PRESSED) != 0 || (keys & 16384) != 0) && this.controlsEnabled && this.buttonCooldown < 0L) {
            this.buttonCooldown = 1000L;
            this.controls.select();
         }
      }
   }

   /**
    * Poses the car from the recording at replayTime. When element 10 of the interpolated matrix is
    * -10000 the pose is skipped, but the clock still advances. The replay loops: once replayTime
    * passes the race time it returns to zero and the recording is rewound.
    */
   private void updateCamera() {
      this.matrix = this.recordings[0].interpolateFrame(this.matrix, this.replayTime);
      if (this.matrix[10] != -10000.0F) {
         // Rotation terms are scaled by 4096 into fixed point, so 0.5 becomes 2048, while the
         // translation terms 9 to 11 are taken as whole units. Elements 0, 3, 6 and 9 form the
         // first row, 1, 4, 7 and 10 the second, and 2, 5, 8 and 11 the third, and the second and
         // third rows are negated.
         CameraDefaults.carNode.localTransform.setMatrix((int)(this.matrix[0] * 4096.0F), (int)(this.matrix[3] * 4096.0F), (int)(this.matrix[6] * 4096.0F), (int)this.matrix[9], -((int)(this.matrix[1] * 4096.0F)), -((int)(this.matrix[4] * 4096.0F)), -((int)(this.matrix[7] * 4096.0F)), -((int)this.matrix[10]), -((int)(this.matrix[2] * 4096.0F)), -((int)(this.matrix[5] * 4096.0F)), -((int)(this.matrix[8] * 4096.0F)), -((int)this.matrix[11]));
         CameraDefaults.carNode.translate(0, 0, 0);
         CameraDefaults.carNode.refresh(false);
         // The camera set here is the one picked on the previous call. The track camera for the
         // new position takes effect on the next frame.
         GameData.game.setCamera(this.activeView);
         this.position = CameraDefaults.target.getWorldPosition();
         this.activeView = TrackLoader.getCameraAt(this.position.x, this.position.z);
      }

      this.moving = this.recordings[0].moving;
      this.replayTime += this.frameDelta;
      if (this.replayTime > this.elapsedTime) {
         this.replayTime = 0L;
         this.recordings[0].rewind();
      }

   }

   /**
    * Places the shadow under the car at the mesh height, renders sky, level, shadow and car in
    * that order, and then refreshes position. In phase 0 it also samples the car's speed to set
    * moving.
    */
   private void renderScene() {
      // The shadow copies the car's full world transform, then its height is replaced with the
      // ground height at the car's x and z.
      CameraDefaults.shadow.localTransform.set(CameraDefaults.carNode.worldTransform);
      CameraDefaults.shadow.translate(0, 0, 0);
      CameraDefaults.shadow.setPosition(CameraDefaults.carNode.getWorldX(), TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(), CameraDefaults.carNode.getWorldZ()), CameraDefaults.carNode.getWorldZ());
      if (TrackLoader.skyObject != null) {
         GameData.game.add(TrackLoader.skyObject);
      }

      TrackLoader.levelMesh.render(this.activeView, GameData.game);
      GameData.game.add(CameraDefaults.shadow);
      GameData.game.add(CameraDefaults.carNode);
      // The 3D render is bracketed by the loader's begin and end on the shared Graphics.
      GameData.loader.begin(GameData.graphics);
      GameData.game.render();
      GameData.loader.end();
      this.position = CameraDefaults.carNode.getWorldPosition();
      if (this.phase == 0) {
         // the average speed is sampled every fifth frame
         this.sampleTime = (int)(this.sampleTime + this.frameDelta);
         --this.sampleCounter;
         if (this.sampleCounter < 0) {
            // For example, moving 300 units in x and 400 in z over 100 ms gives 500 / 100 = 5
            // units per ms. Any result above 0.1 counts as moving.
            this.sampleCounter = 4;
            this.lastX -= this.position.x;
            this.lastZ -= this.position.z;
            this.averageSpeed = (float)Math.sqrt((float)(this.lastX * this.lastX + this.lastZ * this.lastZ)) / this.sampleTime;
            this.lastX = this.position.x;
            this.lastZ = this.position.z;
            this.sampleTime = 0;
         }

         if (this.averageSpeed > 0.1F) {
            this.moving = true;
            return;
         }

         this.moving = false;
      }
   }

   /**
    * Draws all 2D overlays for the current phase: the race HUD or results, cup panels or the
    * replay label, the countdown, the wrong-way sign, soft-key icons, the record blink, the sms
    * icon and track trigger images. It also ticks the countdown and blink timers.
    */
   private void drawHud() {
      if (this.phase == 0) {
         if (this.raceTracker.finished) {
            HudRenderer.drawResults(this.raceTracker.segmentTimes, this.raceTracker.segmentResults, this.elapsedTime);
         } else if (!this.intro) {
            HudRenderer.drawTime(this.elapsedTime);
            HudRenderer.drawBestTime();
            // Moves the shown speed a quarter of the way toward the sample each frame. For
            // example, from 0 toward 4 it gives 1, then 1.75.
            this.smoothedSpeed = this.averageSpeed + (this.smoothedSpeed - this.averageSpeed) * 0.75F;
            this.hud.draw(GameData.graphics);
            HudRenderer.drawSpeedometer((int)(this.smoothedSpeed * 60.0F), CameraDefaults.player.getGear());

            // The split bar is 64 pixels shared equally by the segments using integer division.
            // For example, 4 segments get 16 pixels each, each coloured by its result. A marker at
            // the track progress offset is drawn on top.
            for(int split = 0; split < this.raceTracker.segmentResults.length; ++split) {
               switch(this.raceTracker.segmentResults[split]) {
               case 0:
                  GameData.graphics.setColor(8947848);
                  break;
               case 1:
                  GameData.graphics.setColor(5880294);
                  break;
               case 2:
                  GameData.graphics.setColor(16057615);
               }

               switch(GameData.layout) {
               case 0:
                  GameData.graphics.fillRect(GameData.screenWidth - 70 + split * (64 / this.raceTracker.segmentResults.length), 25, 64 / this.raceTracker.segmentResults.length, 4);
                  GameData.graphics.setColor(0);
                  GameData.graphics.drawRect(GameData.screenWidth - 70 + split * (64 / this.raceTracker.segmentResults.length), 25, 64 / this.raceTracker.segmentResults.length, 4);
                  GameData.graphics.setColor(16711680);
                  GameData.graphics.fillRect(GameData.screenWidth - 70 + Car.trackProgress(), 25, 4, 4);
                  break;
               case 1:
                  GameData.graphics.fillRect(GameData.screenWidth - 29, GameData.screenHeight - 70 + split * (64 / this.raceTracker.segmentResults.length), 4, 64 / this.raceTracker.segmentResults.length);
                  GameData.graphics.setColor(0);
                  GameData.graphics.drawRect(GameData.screenWidth - 29, GameData.screenHeight - 70 + split * (64 / this.raceTracker.segmentResults.length), 4, 64 / this.raceTracker.segmentResults.length);
                  GameData.graphics.setColor(16711680);
                  GameData.graphics.fillRect(GameData.screenWidth - 29, GameData.screenHeight - 70 + Car.trackProgress(), 4, 4);
                  break;
               case 2:
                  // In layout 2 the bar grows upward from y 70, so segment 0 fills 70 - w to 70.
                  GameData.graphics.fillRect(25, 70 - (split + 1) * (64 / this.raceTracker.segmentResults.length), 4, 64 / this.raceTracker.segmentResults.length);
                  GameData.graphics.setColor(0);
                  GameData.graphics.drawRect(25, 70 - (split + 1) * (64 / this.raceTracker.segmentResults.length), 4, 64 / this.raceTracker.segmentResults.length);
                  GameData.graphics.setColor(16711680);
                  GameData.graphics.fillRect(25, 70 - Car.trackProgress(), 4, 4);
               }
            }
         }
      } else if (this.phase == 2) {
         HudRenderer.drawCupResults();
      } else if (this.phase == 3) {
         // Phase 3 shows the won panel if the group total is within the summed par allowances.
         // Otherwise it jumps to phase 4 and shows the missed panel.
         if (GameData.stageTimes[GameData.track] + GameData.stageTimes[GameData.track - 1] + GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L + GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L + GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
            cupWonPanel.tick();
         } else {
            this.phase = 4;
            cupMissedPanel.tick();
         }
      } else if (this.phase == 4) {
         if (GameData.stageTimes[GameData.track] + GameData.stageTimes[GameData.track - 1] + GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L + GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L + GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
            unlockPanel.tick();
         } else {
            cupMissedPanel.tick();
         }
      } else {
         // Replay label blink: it is hidden while the timer falls from 500 to 0, shown from 0 to
         // -500, then reset, giving about 500 ms each way.
         if (this.blinkTimer < 0L) {
            TextRenderer.setFont(1);
            switch(GameData.layout) {
            case 0:
               GameData.graphics.drawImage(this.replayImage, GameData.screenWidth - this.replayImage.getWidth() - 10, 10, 0);
               break;
            case 1:
               GameData.graphics.drawRegion(this.replayImage, 0, 0, this.replayImage.getWidth(), this.replayImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - this.replayImage.getHeight() - 10, GameData.screenHeight - this.replayImage.getWidth() - 10, 0);
               break;
            case 2:
               GameData.graphics.drawRegion(this.replayImage, 0, 0, this.replayImage.getWidth(), this.replayImage.getHeight(), Sprite.TRANS_ROT270, 10, 10, 0);
            }
         }

         if (this.blinkTimer < -500L) {
            this.blinkTimer = 500L;
         }

         this.blinkTimer -= this.frameDelta;
      }

      // The countdown runs only after the intro and while not paused. For example, at 2500 ms left
      // it shows countdownImages[2], having started at index 3. Each step plays its sound once
      // through the countdownBeeped flags.
      if (!this.intro) {
         if (!this.paused) {
            this.countdownTimer -= this.frameDelta;
         }

         if (this.countdownTimer > 3000L) {
            if (!this.countdownBeeped[0] && GameData.soundEnabled) {
               this.countdownBeeped[0] = true;
               GameData.audio.playEffect(2);
            }

            switch(GameData.layout) {
            case 0:
               // Centred on screen. In rotated layouts the image's width and height swap when
               // centring.
               GameData.graphics.drawImage(this.countdownImages[3], (GameData.screenWidth >> 1) - (this.countdownImages[3].getWidth() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[3].getHeight() >> 1), 0);
               break;
            case 1:
               GameData.graphics.drawRegion(this.countdownImages[3], 0, 0, this.countdownImages[3].getWidth(), this.countdownImages[3].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (this.countdownImages[3].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[3].getWidth() >> 1), 0);
               break;
            case 2:
               GameData.graphics.drawRegion(this.countdownImages[3], 0, 0, this.countdownImages[3].getWidth(), this.countdownImages[3].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (this.countdownImages[3].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[3].getWidth() >> 1), 0);
            }
         } else if (this.countdownTimer > 2000L) {
            if (!this.countdownBeeped[1] && GameData.soundEnabled) {
               this.countdownBeeped[1] = true;
               GameData.audio.playEffect(1);
            }

            switch(GameData.layout) {
            case 0:
               GameData.graphics.drawImage(this.countdownImages[2], (GameData.screenWidth >> 1) - (this.countdownImages[2].getWidth() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[2].getHeight() >> 1), 0);
               break;
            case 1:
               GameData.graphics.drawRegion(this.countdownImages[2], 0, 0, this.countdownImages[2].getWidth(), this.countdownImages[2].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (this.countdownImages[2].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[2].getWidth() >> 1), 0);
               break;
            case 2:
               GameData.graphics.drawRegion(this.countdownImages[2], 0, 0, this.countdownImages[2].getWidth(), this.countdownImages[2].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (this.countdownImages[2].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[2].getWidth() >> 1), 0);
            }
         } else if (this.countdownTimer > 1000L) {
            if (!this.countdownBeeped[2] && GameData.soundEnabled) {
               this.countdownBeeped[2] = true;
               GameData.audio.playEffect(0);
            }

            switch(GameData.layout) {
            case 0:
               GameData.graphics.drawImage(this.countdownImages[1], (GameData.screenWidth >> 1) - (this.countdownImages[1].getWidth() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[1].getHeight() >> 1), 0);
               break;
            case 1:
               GameData.graphics.drawRegion(this.countdownImages[1], 0, 0, this.countdownImages[1].getWidth(), this.countdownImages[1].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (this.countdownImages[1].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[1].getWidth() >> 1), 0);
               break;
            case 2:
               GameData.graphics.drawRegion(this.countdownImages[1], 0, 0, this.countdownImages[1].getWidth(), this.countdownImages[1].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (this.countdownImages[1].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[1].getWidth() >> 1), 0);
            }
         } else if (this.countdownTimer > 0L) {
            if (!this.countdownBeeped[3] && GameData.soundEnabled) {
               this.countdownBeeped[3] = true;
               GameData.audio.playEffect(12);
            }

            switch(GameData.layout) {
            case 0:
               GameData.graphics.drawImage(this.countdownImages[0], (GameData.screenWidth >> 1) - (this.countdownImages[0].getWidth() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[0].getHeight() >> 1), 0);
               break;
            case 1:
               GameData.graphics.drawRegion(this.countdownImages[0], 0, 0, this.countdownImages[0].getWidth(), this.countdownImages[0].getHeight(), Sprite.TRANS_ROT90, (GameData.screenWidth >> 1) - (this.countdownImages[0].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[0].getWidth() >> 1), 0);
               break;
            case 2:
               GameData.graphics.drawRegion(this.countdownImages[0], 0, 0, this.countdownImages[0].getWidth(), this.countdownImages[0].getHeight(), Sprite.TRANS_ROT270, (GameData.screenWidth >> 1) - (this.countdownImages[0].getHeight() >> 1), (GameData.screenHeight >> 1) - (this.countdownImages[0].getWidth() >> 1), 0);
            }
         }
      }

      // When the car is off course, the wrong-way sign blinks on a 400 ms cycle using the shared
      // blink timer.
      if (!CameraDefaults.player.onCourse && !this.raceTracker.finished) {
         this.blinkTimer -= this.frameDelta;
         if (this.blinkTimer < 0L) {
            switch(GameData.layout) {
            case 0:
               GameData.graphics.drawImage(this.wrongWayImage, (GameData.screenWidth >> 1) - (this.wrongWayImage.getWidth() >> 1), 0, 0);
               break;
            case 1:
               GameData.graphics.drawRegion(this.wrongWayImage, 0, 0, this.wrongWayImage.getWidth(), this.wrongWayImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - this.wrongWayImage.getHeight(), (GameData.screenHeight >> 1) - (this.wrongWayImage.getWidth() >> 1), 0);
               break;
            case 2:
               GameData.graphics.drawRegion(this.wrongWayImage, 0, 0, this.wrongWayImage.getWidth(), this.wrongWayImage.getHeight(), Sprite.TRANS_ROT270, 0, (GameData.screenHeight >> 1) - (this.wrongWayImage.getWidth() >> 1), 0);
            }
         }

         if (this.blinkTimer < -400L) {
            this.blinkTimer = 400L;
         }
      }

      // The pause icon is always drawn. The play icon appears only during the intro or after the
      // finish, when fire advances the scene.
      switch(GameData.layout) {
      case 0:
         if (this.raceTracker.finished || this.intro) {
            GameData.graphics.drawImage(this.playIcon, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
         }

         GameData.graphics.drawImage(this.pauseIcon, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
         break;
      case 1:
         if (this.raceTracker.finished || this.intro) {
            GameData.graphics.drawRegion(this.playIcon, 0, 0, this.playIcon.getWidth(), this.playIcon.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
         }

         GameData.graphics.drawRegion(this.pauseIcon, 0, 0, this.pauseIcon.getWidth(), this.pauseIcon.getHeight(), Sprite.TRANS_ROT90, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
         break;
      case 2:
         if (this.raceTracker.finished || this.intro) {
            GameData.graphics.drawRegion(this.playIcon, 0, 0, this.playIcon.getWidth(), this.playIcon.getHeight(), Sprite.TRANS_ROT270, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
         }

         GameData.graphics.drawRegion(this.pauseIcon, 0, 0, this.pauseIcon.getWidth(), this.pauseIcon.getHeight(), Sprite.TRANS_ROT270, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (this.raceTracker.finished && this.phase == 0) {
         this.blinkTimer -= this.frameDelta;
         // Blinks text 88 when this time beats the stored best, or none is stored, and is within
         // par × percent / 100. Only layout 0 draws it.
         if (this.blinkTimer < 0L && (GameData.bestTimes[GameData.track] == 0L || GameData.bestTimes[GameData.track] > this.elapsedTime) && GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L >= this.elapsedTime) {
            TextRenderer.setFont(4);
            switch(GameData.layout) {
            case 0:
               TextRenderer.drawString(GameData.texts.getString(88), 0, 0);
            }
         }

         if (this.blinkTimer < -500L) {
            this.blinkTimer = 500L;
         }
      }

      if (this.raceTracker.finished && this.phase > 0 && GameData.mirrorMode && GameData.raceType < 3) {
         switch(GameData.layout) {
         case 0:
            GameData.graphics.drawImage(this.smsIcon, GameData.screenWidth - 5 - this.smsIcon.getWidth(), GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 1:
            GameData.graphics.drawRegion(this.smsIcon, 0, 0, this.smsIcon.getWidth(), this.smsIcon.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - 5 - this.smsIcon.getHeight(), GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 2:
            GameData.graphics.drawRegion(this.smsIcon, 0, 0, this.smsIcon.getWidth(), this.smsIcon.getHeight(), Sprite.TRANS_ROT270, GameData.screenWidth - 5 - this.smsIcon.getHeight(), GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      // Track trigger images are looked up at the car position, only while racing on course. In
      // layout 0, screens narrower than 176 place them 2 pixels from the top, and wider screens
      // place them at a scaled offset of 20.
      if (!this.raceTracker.finished && CameraDefaults.player.onCourse) {
         Image triggerImage = TrackLoader.getTriggerImage(this.position.x, this.position.z);
         if (triggerImage != null) {
            switch(GameData.layout) {
            case 0:
               if (GameData.screenWidth < 176) {
                  GameData.graphics.drawImage(triggerImage, (GameData.screenWidth >> 1) - (triggerImage.getWidth() >> 1), 2, 0);
               } else {
                  GameData.graphics.drawImage(triggerImage, (GameData.screenWidth >> 1) - (triggerImage.getWidth() >> 1), ImageLoader.scaleY(20), 0);
               }
               break;
            case 1:
               GameData.graphics.drawRegion(triggerImage, 0, 0, triggerImage.getWidth(), triggerImage.getHeight(), Sprite.TRANS_ROT90, GameData.screenWidth - triggerImage.getHeight() - ImageLoader.scaleX(20), (GameData.screenHeight >> 1) - (triggerImage.getWidth() >> 1), 0);
               break;
            case 2:
               GameData.graphics.drawRegion(triggerImage, 0, 0, triggerImage.getWidth(), triggerImage.getHeight(), Sprite.TRANS_ROT270, ImageLoader.scaleX(20), (GameData.screenHeight >> 1) - (triggerImage.getWidth() >> 1), 0);
            }
         }
      }

   }

   /**
    * Opening the menu also pauses the race.
    */
   public final void pause() {
      this.paused = true;
      this.controlsEnabled = true;
   }

   /**
    * Resuming keeps the menu open and paused. The 2000 ms cooldown ignores buttons still held, and
    * resetting lastTime keeps the suspended time out of the next frame delta.
    */
   public final void resume() {
      this.paused = true;
      this.controlsEnabled = true;
      this.buttonCooldown = 2000L;
      this.lastTime = System.currentTimeMillis();
   }

   /**
    * Static setters and getters used by the anonymous menu listeners built in load. Each setter
    * returns the value it stored.
    */
   public static boolean setPaused(GameScene scene, boolean value) {
      scene.paused = value;
      return value;
   }

   public static boolean setControlsEnabled(GameScene scene, boolean value) {
      scene.controlsEnabled = value;
      return value;
   }

   public static Car getTracker(GameScene scene) {
      return scene.raceTracker;
   }

   public static long getElapsedTime(GameScene scene) {
      return scene.elapsedTime;
   }
}
