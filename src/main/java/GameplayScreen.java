/*
 * Shows a preview of the selected track before a race: a car is driven along the track spline
 * while info panels slide in and out, and the player can browse tracks, start, or go back. load
 * builds the camera and car, loads the track, and sets active. Each call to frame then measures
 * the time since the previous call, renders the 3D scene and the HUD, and handles keys. The time
 * it measures drives the lap progress, the panel timers and the key cooldown. pause and resume
 * stop and restart that clock; unload drops the loaded resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameplayScreen extends Screen
{
    /**
     * Set true at the end of load and false by unload; isLoaded returns it, and frame does nothing
     * while it is false.
     */
    private boolean active;
    
    /**
     * Wall-clock time taken at the start of the most recent frame; frame moves it into
     * previousTime and elapsed is their difference.
     */
    private long lastTime;
    
    private long previousTime;
    
    private long elapsed;
    
    /**
     * Milliseconds left before browse and fire keys are accepted again; a key is handled only once
     * this has gone below zero.
     */
    private long keyCooldown;
    
    private Camera camera;
    
    private Image scrollHintImage;
    
    private Image backImage;
    
    private Image playImage;
    
    private Image trackImage;
    
    private Image lockImage;
    
    /**
     * Position along the track spline from 0 to 1, advanced by elapsed time in renderScene and
     * reset to 0 when the track changes.
     */
    private float progress;
    
    public CameraPose interpolatedPose;
    
    public CameraOffset playerPosition;
    
    public int playerX;
    
    public int playerZ;
    
    private int backgroundColor;
    
    /**
     * Step of the HUD panel cycle, 0 to 6; renderHud moves it forward and uses it to pick which
     * panels are drawn.
     */
    private short phase;
    
    /**
     * Horizontal shift in pixels of the sliding panels, halved each frame while sliding in and
     * doubled each frame while sliding out.
     */
    private int slideOffset;
    
    /**
     * Countdown in milliseconds for the hold phases 2, 5 and 6.
     */
    private int phaseTimer;

    private String locationTitle;

    private String lengthTitle;

    private String recordTitle;

    private String surfaceTitle;

    private String mountainsText;

    private String desertText;

    private String snowfieldText;

    private String gravelText;

    private String sandText;

    private String snowText;

    private boolean paused = false;


    /**
     * Builds everything the preview needs and must run before frame has any effect. The HUD cycle
     * starts at phase 0 with the panels shifted a full screen width to the right.
     */
    public final void load() {
        this.elapsed = 0L;
        this.progress = 0.0F;
        this.interpolatedPose = new CameraPose();
        this.interpolatedPose.identity();
        this.playerPosition = new CameraOffset();
        this.phase = 0;
        this.slideOffset = GameData.screenWidth;
        this.phaseTimer = 3000;
        this.locationTitle = GameData.texts.getString(56).toUpperCase();
        this.lengthTitle = GameData.texts.getString(57).toUpperCase();
        this.recordTitle = GameData.texts.getString(58).toUpperCase();
        this.surfaceTitle = GameData.texts.getString(59).toUpperCase();
        this.mountainsText = GameData.texts.getString(60).toUpperCase();
        this.desertText = GameData.texts.getString(61).toUpperCase();
        this.snowfieldText = GameData.texts.getString(62).toUpperCase();
        this.gravelText = GameData.texts.getString(63).toUpperCase();
        this.sandText = GameData.texts.getString(64).toUpperCase();
        this.snowText = GameData.texts.getString(65).toUpperCase();
        // Both timestamps start equal, so the first frame measures only the time since load rather
        // than an arbitrary span.
        this.previousTime = System.currentTimeMillis();

        this.lastTime = this.previousTime;
        try {
            // The camera is handed to the game before CameraDefaults.build and the track load,
            // which run after it.
            this.camera = Camera.create(GameData.screenWidth, GameData.screenHeight, 576, 10, 8192);
            GameData.game.setCamera(this.camera);
            CameraDefaults.reset();
            CameraDefaults.build(false);
            // Any track already loaded is released first, because load is called again each time
            // this screen is re-entered.
            TrackLoader.unload();
            TrackLoader.load("/content/level/" + (GameData.track + 1) + ".wb1", false);
            // The clear colour depends on the track's levelType; any value other than 0, 1 or 2
            // keeps the previous colour.
            switch (TrackLoader.levelType) {
                case 0:
                    this.backgroundColor = 11714230;
                    break;
                case 1:
                    this.backgroundColor = 11974306;
                    break;
                case 2:
                    this.backgroundColor = 15198186;
                    break;
            }

            this.scrollHintImage = ImageLoader.loadImage("/content/interface/soft_scroll_h.png");
            this.backImage = ImageLoader.loadImage("/content/interface/soft_back.png");
            this.playImage = ImageLoader.loadImage("/content/interface/soft_play.png");
            this.trackImage = ImageLoader.loadImage("/content/interface/track_" + (GameData.track + 1) + ".png");
            this.lockImage = ImageLoader.loadImage("/content/interface/schloss.png");
            // Places the car at the track start. The start heading is scaled by 4096/360 and
            // negated: a heading of 90 becomes a rotation of -1024.
            CameraDefaults.carNode.setPosition((int)TrackLoader.startingPoint[0], (int)TrackLoader.startingPoint[1], (int)TrackLoader.startingPoint[2]);
            CameraDefaults.carNode.rotate(0, -(int)(TrackLoader.startingPoint[3] / 360f * 4096f), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Keys are ignored for the first second, so a key still held from the previous screen is
        // not taken as a choice here.
        this.keyCooldown = 1000L;
        TrackLoader.attachTarget(CameraDefaults.target);
        HudRenderer.decodeBestTime();
        this.active = true;
    }

    public final void unload() {
        this.camera = null;
        CameraDefaults.reset();
        TrackLoader.unload();
        this.lockImage = null;
        this.playImage = null;
        this.backImage = null;
        this.scrollHintImage = null;
        this.trackImage = null;
        this.interpolatedPose = null;
        this.playerPosition = null;
        System.gc();
        this.active = false;
    }

    public final boolean isLoaded() {
        return this.active;
    }

    /**
     * Called once per tick with the key bitmask. Timing is updated even while paused, but nothing
     * is drawn and no key is handled until resume clears paused.
     */
    public final void frame(int keys) {
        this.previousTime = this.lastTime;
        this.lastTime = System.currentTimeMillis();
        // Elapsed milliseconds since the last frame; this single value feeds the cooldown, the lap
        // progress and the HUD timers for this tick.
        this.elapsed = this.lastTime - this.previousTime;
        if (paused)
            this.previousTime = this.lastTime;
        if (this.active && !paused) {
            // Drawing happens before key handling, so a track change shows up from the next frame
            // on.
            this.keyCooldown -= this.elapsed;
            renderScene();
            renderHud();
            // Left browses back through the tracks that share the race type's column, in steps of
            // 3. With raceType 1 the tracks are 1, 4, 7 and 10: from 4 it goes to 1, and from 1 it
            // wraps to 9 + 1 = 10. Browsing is allowed only while raceType is below 3.
            if ((keys & GameData.leftKey) != 0 && this.keyCooldown < 0L && GameData.raceType < 3) {
                if (GameData.track > 2) {
                    GameData.track -= 3;
                } else {
                    GameData.track = 9 + GameData.raceType;
                }
                // Switching tracks repeats the load steps in place: the old track is unloaded, the
                // new one is loaded, and the colour, car start, target, progress, best time and
                // thumbnail are all reset.
                GameData.drawMessage("");
                TrackLoader.unload();
                TrackLoader.load("/content/level/" + (GameData.track + 1) + ".wb1", false);
                switch (TrackLoader.levelType) {
                    case 0:
                        this.backgroundColor = 11714230;
                        break;
                    case 1:
                        this.backgroundColor = 11974306;
                        break;
                    case 2:
                        this.backgroundColor = 15198186;
                        break;
                }
                CameraDefaults.carNode.setPosition((int)TrackLoader.startingPoint[0], (int)TrackLoader.startingPoint[1], (int)TrackLoader.startingPoint[2]);
                CameraDefaults.carNode.rotate(0, -(int)(TrackLoader.startingPoint[3] / 360f * 4096f), 0);
                TrackLoader.attachTarget(CameraDefaults.target);
                this.progress = 0.0F;
                HudRenderer.decodeBestTime();

                try {
                    // A missing thumbnail is ignored, which leaves the previous track's image in
                    // place.
                    this.trackImage = ImageLoader.loadImage("/content/interface/track_" + (GameData.track + 1) + ".png");
                } catch (Exception e) {
                }
                System.gc();
                this.keyCooldown = 1000L;
            }
            // Right moves forward by 3 and wraps from any track at 9 or above back to raceType
            // itself; with raceType 1, going right from 10 gives 1.
            if ((keys & GameData.rightKey) != 0 && this.keyCooldown < 0L && GameData.raceType < 3) {
                if (GameData.track < 9) {
                    GameData.track += 3;
                } else {
                    GameData.track = GameData.raceType;
                }
                GameData.drawMessage("");
                TrackLoader.unload();
                TrackLoader.load("/content/level/" + (GameData.track + 1) + ".wb1", false);
                switch (TrackLoader.levelType) {
                    case 0:
                        this.backgroundColor = 11714230;
                        break;
                    case 1:
                        this.backgroundColor = 11974306;
                        break;
                    case 2:
                        this.backgroundColor = 15198186;
                        break;
                }
                CameraDefaults.carNode.setPosition((int)TrackLoader.startingPoint[0], (int)TrackLoader.startingPoint[1], (int)TrackLoader.startingPoint[2]);
                CameraDefaults.carNode.rotate(0, -(int)(TrackLoader.startingPoint[3] / 360f * 4096f), 0);
                TrackLoader.attachTarget(CameraDefaults.target);
                this.progress = 0.0F;
                HudRenderer.decodeBestTime();

                try {
                    this.trackImage = ImageLoader.loadImage("/content/interface/track_" + (GameData.track + 1) + ".png");
                } catch (Exception e) {
                }
                System.gc();
                this.keyCooldown = 1000L;
            }
            // Fire, or bit 0x4000, resets the cooldown even when no screen switch follows. Back
            // (bit 0x2000) is not gated by the cooldown.
            if (((keys & GameCanvas.FIRE_PRESSED) != 0 || (keys & 0x4000) != 0) && this.keyCooldown < 0L) {
                this.keyCooldown = 1000L;
                if (GameData.raceType < 3) {
                    // In browsing mode the race starts only if track is not above selectedCar, the
                    // same test renderHud uses to show the lock instead of the play icon.
                    if (GameData.track <= GameData.selectedCar) {
                        GameData.switcher.switchTo(GameData.screens[5]);
                    }
                } else {
                    // For raceType 3 and above, tracks 0, 3, 6 and 9 lead to screen 5 and every
                    // other track leads to screen 0.
                    if (GameData.track != 0 && GameData.track != 3 && GameData.track != 6 && GameData.track != 9) {
                        GameData.switcher.switchTo(GameData.screens[0]);
                    } else {
                        GameData.switcher.switchTo(GameData.screens[5]);
                    }
                }
            } else if ((keys & 0x2000) != 0) {
                GameData.switcher.switchTo(GameData.screens[1]);
            }
        }
    }

    /**
     * Moves the preview car along the track and renders the 3D scene into GameData.graphics. The
     * camera is chosen from the car's new position on every call.
     */
    private void renderScene() {
        // A full lap takes 120000 ms; for example a 60 ms frame adds 0.0005. Past 1 the value
        // restarts at 0 rather than carrying the remainder.
        this.progress += this.elapsed / 120000.0F;
        if (this.progress > 1.0F) this.progress = 0.0F;
        this.interpolatedPose = TrackLoader.trackSpline.sample(this.progress, this.interpolatedPose);
        // The spline gives the horizontal path, and the height is replaced by the ground height of
        // the level mesh at that x and z, so the car sits on the terrain.
        this.interpolatedPose.setPosition(this.interpolatedPose.getX(), TrackLoader.levelMesh.heightAt(this.interpolatedPose.getX(), this.interpolatedPose.getZ()), this.interpolatedPose.getZ());
        CameraDefaults.carNode.localTransform.set(this.interpolatedPose);
        CameraDefaults.carNode.translate(0, 0, 0);
        this.playerX = playerPosition.x;
        this.playerZ = playerPosition.z;

        // World position after the new transform; the camera lookup and the playerX/playerZ fields
        // below use this value.
        this.playerPosition = CameraDefaults.carNode.getWorldPosition();

        this.camera = TrackLoader.getCameraAt(playerPosition.x, playerPosition.z);
        GameData.game.setCamera(this.camera);

        playerX = playerPosition.x;
        playerZ = playerPosition.z;

        // The whole screen is cleared with the level colour before any 3D content is queued.
        GameData.graphics.setColor(this.backgroundColor);
        GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        CameraDefaults.carNode.refresh(true);
        // The shadow copies the car's world transform, then is dropped to the ground height under
        // the car, so it follows the car's heading but lies on the terrain.
        CameraDefaults.shadow.localTransform.set(CameraDefaults.carNode.worldTransform);
        CameraDefaults.shadow.translate(0, 0, 0);
        CameraDefaults.shadow.setPosition(CameraDefaults.carNode.getWorldX(), TrackLoader.levelMesh.heightAt(CameraDefaults.carNode.getWorldX(), CameraDefaults.carNode.getWorldZ()), CameraDefaults.carNode.getWorldZ());
        CameraDefaults.shadow.translate(0, 0, 0);
        // Render order is sky (when the level has one), the level mesh, the shadow, then the car;
        // everything is drawn by game.render between loader.begin and loader.end.
        if (TrackLoader.skyObject != null) {
            GameData.game.add(TrackLoader.skyObject);
        }
        TrackLoader.levelMesh.render(this.camera, GameData.game);
        GameData.game.add(CameraDefaults.shadow);
        GameData.game.add(CameraDefaults.carNode);
        GameData.loader.begin(GameData.graphics);
        GameData.game.render();
        GameData.loader.end();
    }

    /**
     * Advances the panel animation by one step, then draws the HUD for layout 0. No other layout
     * value is drawn here.
     */
    private void renderHud() {
        // Slide-in / hold / slide-out cycle of the track info panels
        switch (this.phase) {
            // Phase 0 slides the text panel in by halving slideOffset each frame: a width of 240
            // goes 120, 60, … 1, 0, and the frame after it reaches 0 the cycle starts the 3000 ms
            // hold of phase 2.
            case 0:
                if (this.slideOffset == 0) {
                    this.phase = 2;
                    this.phaseTimer = 3000;
                } else {
                    this.slideOffset >>= 1;
                }
                break;
            case 1:
                // Phase 1 slides the text out by doubling from 1; the doubling also runs on the
                // frame that changes to phase 3, so phase 3 halves down from a value above the
                // screen width.
                if (this.slideOffset > GameData.screenWidth) {
                    this.phase = 3;
                }
                this.slideOffset <<= 1;
                break;
            case 2:
                // The timer is checked before it is decremented, so a hold lasts until the frame
                // after it goes negative.
                if (this.phaseTimer < 0) {
                    this.phase = 1;
                    this.slideOffset = 1;
                }
                this.phaseTimer -= (int) this.elapsed;
                break;
            case 3:
                // Phase 3 slides the track thumbnail in and phase 5 holds it for 3000 ms.
                if (this.slideOffset == 0) {
                    this.phase = 5;
                    this.phaseTimer = 3000;
                } else {
                    this.slideOffset >>= 1;
                }
                break;
            case 4:
                // Phase 4 slides the thumbnail out. Phase 6 then waits 3000 ms with neither panel
                // drawn before the cycle restarts at phase 0 from the full screen width.
                if (this.slideOffset > GameData.screenWidth) {
                    this.phase = 6;
                    this.phaseTimer = 3000;
                } else {
                    this.slideOffset <<= 1;
                }
                break;
            case 5:
                if (this.phaseTimer < 0) {
                    this.phase = 4;
                    this.slideOffset = 1;
                }
                this.phaseTimer -= (int) this.elapsed;
                break;
            case 6:
                if (this.phaseTimer < 0) {
                    this.phase = 0;
                    this.slideOffset = GameData.screenWidth;
                }
                this.phaseTimer -= (int) this.elapsed;
                break;
        }
        TextRenderer.setFont(2);
        // Width of the upper-cased level name in font 2, used both to centre the name and to size
        // its frame.
        int labelWidth = TextRenderer.getTextWidth(TrackLoader.levelName.toUpperCase());
        GameData.graphics.setColor(16777215);
        switch (GameData.layout)
        {
            case 0:
                // On screens 176 pixels wide or less, logoHeight is set to 10 below 176 and to 20
                // at exactly 176; wider screens keep the current value.
                if (GameData.screenWidth <= 176) {
                    if (GameData.screenWidth < 176) {
                        GameData.logoHeight = 10;
                    } else {
                        GameData.logoHeight = 20;
                    }
                }
                // Bars at the bottom (24 px, behind the soft-key icons) and at the top (logoHeight
                // + 10) are filled in the colour set before this switch, then the level name is
                // centred in the top bar.
                GameData.graphics.fillRect(0, GameData.screenHeight - 24, GameData.screenWidth, 24);
                GameData.graphics.fillRect(0, 0, GameData.screenWidth,GameData.logoHeight + 10);
                TextRenderer.drawString(TrackLoader.levelName.toUpperCase(), (GameData.screenWidth >> 1) - (labelWidth >> 1), (GameData.logoHeight >> 1) + 5 - (TextRenderer.getHeight() >> 1));
                GameData.graphics.setColor(8947848);
                GameData.graphics.drawRoundRect((GameData.screenWidth >> 1) - (labelWidth >> 1) - 3, (GameData.logoHeight >> 1) + 7 - (TextRenderer.getHeight() >> 1), labelWidth + 4, TextRenderer.getHeight(), 2, 2);
                GameData.graphics.drawImage(this.backImage, GameData.screenWidth - 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                if (GameData.raceType < 3) {
                    GameData.graphics.drawImage(this.scrollHintImage, GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // A locked track shows the lock image in the middle of the screen in place of the
                // play icon, using the same track-versus-selectedCar test that frame uses to
                // decide whether to start.
                if (GameData.track > GameData.selectedCar && GameData.raceType <= 2) {
                    GameData.graphics.drawImage(this.lockImage, (GameData.screenWidth >> 1) - (this.lockImage.getWidth() >> 1), (GameData.screenHeight >> 1) - (this.lockImage.getHeight() >> 1), 0);
                } else {
                    GameData.graphics.drawImage(this.playImage, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                }
                // The thumbnail is drawn only in phases 3 to 5, resting on the bottom bar and
                // shifted right by slideOffset.
                if (this.phase > 2 && this.phase < 6)
                    GameData.graphics.drawImage(this.trackImage, 10 + this.slideOffset, GameData.screenHeight - 24 - this.trackImage.getHeight(), 0);
                // Each text line is shifted by slideOffset times its own index, so while sliding,
                // lower-indexed lines lead and later ones trail. For example, at slideOffset 8 the
                // titles sit at 18, 26, 34 and 42. Titles use font 1 and values use font 0.
                if (this.phase < 3) {
                    int index = 1;
                    TextRenderer.setFont(1);
                    TextRenderer.drawString(this.locationTitle, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 72);
                    TextRenderer.drawString(this.lengthTitle, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 56);
                    TextRenderer.drawString(this.recordTitle, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 40);
                    TextRenderer.drawString(this.surfaceTitle, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 24);
                    TextRenderer.setFont(0);
                    switch (TrackLoader.levelType)
                    {
                        case 0:
                            TextRenderer.drawString(this.mountainsText, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 64);
                            break;
                        case 1:
                            TextRenderer.drawString(this.desertText, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 64);
                            break;
                        case 2:
                            TextRenderer.drawString(this.snowfieldText, 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 64);
                            break;
                    }
                    // Track length is the spline length divided by 100 and truncated: a length of
                    // 123456 shows as 1234m.
                    TextRenderer.drawString(new StringBuffer().append((int) (TrackLoader.trackSpline.getLength() / 100.0F)).append("m").toString(), 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 48);
                    // A stored best time of 0 means no record and shows dashes. Otherwise each of
                    // the three decoded fields prints as two digits, so fields 1, 5 and 7 show as
                    // 01'05"07.
                    if (GameData.bestTimes[GameData.track] != 0L) {
                        TextRenderer.drawString(new StringBuffer().append("").append(HudRenderer.bestTimeFields[0] / 10).append("").append(HudRenderer.bestTimeFields[0] % 10).append("'").append(HudRenderer.bestTimeFields[1] / 10).append("").append(HudRenderer.bestTimeFields[1] % 10).append("\"").append(HudRenderer.bestTimeFields[2] / 10).append("").append(HudRenderer.bestTimeFields[2] % 10).toString(), 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 32);
                    } else {
                        TextRenderer.drawString("---", 10 + this.slideOffset * (index++), GameData.screenHeight - 24 - 32);
                    }
                    // The surface value uses index without incrementing it, since it is the last
                    // line drawn.
                    switch (TrackLoader.levelType)
                    {
                        case 0:
                            TextRenderer.drawString(this.gravelText, 10 + this.slideOffset * index, GameData.screenHeight - 24 - 16);
                            break;
                        case 1:
                            TextRenderer.drawString(this.sandText, 10 + this.slideOffset * index, GameData.screenHeight - 24 - 16);
                            break;
                        case 2:
                            TextRenderer.drawString(this.snowText, 10 + this.slideOffset * index, GameData.screenHeight - 24 - 16);
                            break;
                    }
                }
                break;
        }
    }
    /**
     * Only sets the flag and pauses audio; frame keeps timestamps current but skips all updates
     * while paused.
     */
    public final void pause() {
        this.paused = true;
        GameData.audio.pause();
    }

    /**
     * lastTime is reset so the first frame after resuming measures only the time since resume, not
     * the paused span. The longer 2000 ms cooldown blocks keys for two seconds after returning.
     */
    public final void resume() {
        this.keyCooldown = 2000L;
        this.lastTime = System.currentTimeMillis();
        paused = false;
    }
}
