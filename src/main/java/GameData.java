/*
 * Holds the game's shared state in static fields and saves part of it to the device record store.
 * loadGame and saveGame read and write record 1 of the "vrally" store, and both must keep the same
 * field order. deleteSmsChallenge rewrites the single record of the "SMSGames" store. setLayout
 * maps a screen rotation onto key masks, and applyHandling copies track and car tuning into the
 * physics settings, so each must run after the values it reads are set. drawMessage needs
 * graphics, font, canvas and loadingImage assigned first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameData {
	/**
	 * Twelve rows of four split par times. Every row sums exactly to the matching parTimes entry,
	 * e.g. 30783 + 18106 + 25917 + 18138 = 92944.
	 */
	public static final long[][] splitParTimes = {
			{ 30783L, 18106L, 25917L, 18138L },
			{ 23653L, 24118L, 21696L, 22107L },
			{ 36243L, 36617L, 33931L, 35251L },
			{ 28841L, 22823L, 25553L, 26910L },
			{ 36815L, 32135L, 32119L, 26453L },
			{ 29254L, 28276L, 30143L, 25248L },
			{ 21493L, 22368L, 24104L, 16504L },
			{ 41976L, 40977L, 32016L, 44237L },
			{ 30681L, 22223L, 34371L, 32779L },
			{ 29664L, 25245L, 27931L, 26274L },
			{ 25740L, 17707L, 13168L, 23424L },
			{ 29471L, 26268L, 30093L, 28025L } };

	public static final long[] parTimes = {
			92944L, 91574L, 142042L, 104127L,
			127522L, 112921L, 84469L, 159206L,
			120054L, 109114L, 80039L, 113857L };

	public static long[] parTimePercent = {
			100L, 100L, 100L, 100L,
			100L, 100L, 100L, 100L,
			100L, 100L, 100L, 100L };

	public static String playerName = "";
	public static String playerTag = "";

	public static boolean musicEnabled = false;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = false;

	/**
	 * Saved as exactly twelve longs, so changing the length changes the record layout that
	 * loadGame expects.
	 */
	public static long[] bestTimes = new long[12];

	public static short selectedCar = 0;
	public static int language = 6;
	public static int car = 0;
	public static short layout = 0;

	public static long lastSaveTime = Long.MAX_VALUE;
	public static int viewRange = 2;
	public static boolean introDone = false;
	public static int track;

	public static OptionsStore texts;
	public static Font font;
	public static boolean landscape;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static Menu audio;
	public static Image loadingImage;
	public static GameCanvas canvas;
	public static CCMIDlet midlet;
	public static Game game;
	public static Loader loader;
	public static boolean fastMode = false;
	public static short gameMode = 0;
	public static short raceType = 0;

	public static long[] stageTimes = { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };

	public static LoadingScreen switcher;
	public static Screen[] screens;

	public static int logoHeight = 50;
	public static int leftKey = GameCanvas.LEFT_PRESSED;
	public static int upKey = GameCanvas.UP_PRESSED;
	public static int rightKey = GameCanvas.RIGHT_PRESSED;
	public static int downKey = GameCanvas.DOWN_PRESSED;
	
	/**
	 * These initial values are the ones setLayout assigns for layout 0.
	 */
	public static int accelerateKey = 4194304;
	public static int brakeKey = 8388608;
	public static int altDownKey = 1048576;
	public static int altUpKey = 2097152;

	/**
	 * One handle shared by the three persistence methods. Each opens it and sets it back to null
	 * after a successful close.
	 */
	public static RecordStore recordStore = null;

	public static String statusText = "";
	public static String messageText = "";
	public static boolean soundPlaying = false;

	public static boolean nightMode = false;
	public static boolean mirrorMode = false;
	public static int smsChallengeCount = 0;
	public static String defaultPlayerName = "noone";
	public static boolean firstRun = true;
	public static boolean bluetoothAvailable = false;

	/**
	 * Probes for the optional Bluetooth API by loading one of its classes. Throwable is caught
	 * because a missing class can surface as an Error rather than only as ClassNotFoundException.
	 */
	public static boolean checkBluetooth() {
		try {
			Class.forName("javax.bluetooth.LocalDevice");
			bluetoothAvailable = true;
		} catch (Throwable t) {
			bluetoothAvailable = false;
		}
		return bluetoothAvailable;
	}

	public static void loadGame() {
		try {
			recordStore = RecordStore.openRecordStore("vrally", false);
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			// store does not exist yet
		}

		try {
			// Opening with false never creates the store, so before the first save this throws and
			// every field keeps its default. A read that fails partway leaves the earlier fields
			// loaded and the later ones unchanged.
			recordStore = RecordStore.openRecordStore("vrally", false);

			byte[] recordData = recordStore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
			DataInputStream dis = new DataInputStream(bis);

			playerName = dis.readUTF();
			playerTag = dis.readUTF();

			musicEnabled = dis.readBoolean();
			soundEnabled = dis.readBoolean();
			vibrationEnabled = dis.readBoolean();

			for (int i = 0; i < bestTimes.length; i++) {
				bestTimes[i] = dis.readLong();
			}

			selectedCar = dis.readShort();
			language = dis.readInt();
			language = 6;
			car = dis.readInt();
			layout = dis.readShort();
			// Applies the saved layout at once so the key masks and menu rotation match it.
			setLayout(layout);
			nightMode = dis.readBoolean();
			mirrorMode = dis.readBoolean();
			lastSaveTime = dis.readLong();
			viewRange = dis.readInt();
			introDone = dis.readBoolean();

			dis.close();
			bis.close();

			recordStore.closeRecordStore();
			recordStore = null;

		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}

	public static void saveGame() {
		try {
			// Opening with true creates the store on the first save. If even that fails, nothing
			// is written.
			recordStore = RecordStore.openRecordStore("vrally", true);
		} catch (RecordStoreException e) {
			return;
		}

		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;

		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			dos.writeUTF(playerName);
			dos.writeUTF(playerTag);

			dos.writeBoolean(musicEnabled);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(vibrationEnabled);

			for (int i = 0; i < bestTimes.length; i++) {
				dos.writeLong(bestTimes[i]);
			}

			dos.writeShort(selectedCar);
			dos.writeInt(language);
			dos.writeInt(car);
			dos.writeShort(layout);
			dos.writeBoolean(nightMode);
			dos.writeBoolean(mirrorMode);
			dos.writeLong(lastSaveTime);
			dos.writeInt(viewRange);
			dos.writeBoolean(introDone);

			dos.close();
			bos.close();

			try {
				// On the first save record 1 does not exist, so setRecord throws and addRecord
				// appends the data. In a new store that first record gets ID 1, which loadGame
				// reads.
				recordStore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
			} catch (RecordStoreException e) {
				recordStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
			}

			recordStore.closeRecordStore();
			recordStore = null;

		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * The record holds an int count followed by that many entries of name, score, game id and tag.
	 * Every entry is decoded and all but the one at index are re-encoded, so an index outside
	 * 0..count-1 keeps them all. Example: count 3 and index 1 keep entries 0 and 2 and store a
	 * count of 2.
	 */
	public static void deleteSmsChallenge(int index) {
		try {
			recordStore = RecordStore.openRecordStore("SMSGames", false);
		} catch (RecordStoreException e) {
			return;
		}

		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;

		try {
			byte[] data = recordStore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			int count = dis.readInt();

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			int newCount = 0;
			for (int i = 0; i < count; i++) {
				String name = dis.readUTF();
				long score = dis.readLong();
				byte gameId = dis.readByte();
				String tag = dis.readUTF();
				if (i != index) {
					dos.writeUTF(name);
					dos.writeLong(score);
					dos.writeByte(gameId);
					dos.writeUTF(tag);
					newCount++;
				}
			}

			dos.close();
			bos.close();

			// The new count is known only after the loop, so it goes first into a second buffer
			// and the copied entries are appended after it.
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(bos2);
			dos2.writeInt(newCount);

			smsChallengeCount = newCount;
			dos2.write(bos.toByteArray());

			dos2.close();
			bos2.close();

			recordStore.setRecord(1, bos2.toByteArray(), 0, bos2.toByteArray().length);
			recordStore.closeRecordStore();
			recordStore = null;

		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Centers the text horizontally at a y of one font height; e.g. a screen width of 240 and a
	 * text width of 60 give x = 90. Text of at most one character also shows loadingImage
	 * centered. flushGraphics makes it visible at once.
	 */
	public static void drawMessage(String text) {
		graphics.setColor(0x00F5050F);
		graphics.drawString(text, screenWidth / 2 - font.stringWidth(text) / 2, font.getHeight(), 0);
		if (text.length() <= 1) {
			graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		canvas.flushGraphics();
	}

	/**
	 * Each layout turns the four directional masks one step. Layout 1 also swaps accelerate and
	 * brake, and layout 2 swaps the two alternate masks. Any other value is still stored but
	 * leaves the masks as they were.
	 */
	public static void setLayout(short lay) {
		MenuManager.rotation = lay;
		GameData.layout = lay;
		switch (lay) {
			case 0:
				leftKey = GameCanvas.LEFT_PRESSED;
				upKey = GameCanvas.UP_PRESSED;
				rightKey = GameCanvas.RIGHT_PRESSED;
				downKey = GameCanvas.DOWN_PRESSED;
				accelerateKey = 4194304;
				brakeKey = 8388608;
				altDownKey = 1048576;
				altUpKey = 2097152;
				break;
			case 1:
				leftKey = GameCanvas.UP_PRESSED;
				upKey = GameCanvas.RIGHT_PRESSED;
				rightKey = GameCanvas.DOWN_PRESSED;
				downKey = GameCanvas.LEFT_PRESSED;
				accelerateKey = 8388608;
				brakeKey = 4194304;
				altDownKey = 1048576;
				altUpKey = 2097152;
				break;
			case 2:
				leftKey = GameCanvas.DOWN_PRESSED;
				upKey = GameCanvas.LEFT_PRESSED;
				rightKey = GameCanvas.UP_PRESSED;
				downKey = GameCanvas.RIGHT_PRESSED;
				accelerateKey = 4194304;
				brakeKey = 8388608;
				altDownKey = 2097152;
				altUpKey = 1048576;
				break;
		}
	}

	/**
	 * Reads TrackLoader.levelType and car, so both must be set first. Level types 0 to 2 raise
	 * slip and steer limit together, and cars 0 to 3 raise top speed in steps of 0.05. Other
	 * values keep the previous settings.
	 */
	public static void applyHandling() {
		switch (TrackLoader.levelType) {
			case 0:
				PhysicsTuning.sideSlip = 0.1F;
				Settings.steerLimit = 0.35F;
				break;
			case 1:
				PhysicsTuning.sideSlip = 0.25F;
				Settings.steerLimit = 0.375F;
				break;
			case 2:
				PhysicsTuning.sideSlip = 0.5F;
				Settings.steerLimit = 0.4F;
				break;
		}

		switch (car) {
			case 0:
				Settings.maxSpeed = 0.35F;
				Settings.acceleration = 0.007F;
				break;
			case 1:
				Settings.maxSpeed = 0.4F;
				Settings.acceleration = 0.006F;
				break;
			case 2:
				Settings.maxSpeed = 0.45F;
				Settings.acceleration = 0.008F;
				break;
			case 3:
				Settings.maxSpeed = 0.5F;
				Settings.acceleration = 0.008F;
				break;
		}
	}
}
