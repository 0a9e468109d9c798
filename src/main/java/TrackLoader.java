/*
 * Reads a track description text resource into static fields with a resumable parser that handles
 * one character at a time, and once the last byte is reached builds the level mesh, sky model,
 * per-cell replay cameras and trigger images. load drives parseStep to completion, or a caller can
 * call parseStep repeatedly and use its return value (bytes left) with getTotalBytes to show
 * progress. A bracketed header selects parseState; a comma ends a field and a semicolon ends a
 * record, while parseIndex counts the fields within a record. All state is static, so one track is
 * held at a time and releaseAll or unload resets it. getCameraAt, attachTarget and getTriggerImage
 * read the loaded data, mapping world x and z onto 4096-unit grid cells after adding 2048.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TrackLoader {

	// * Static members

	private static int[]							mapSize;
	/**
	 * Sky model path in [0] and sky texture path in [1]; only [0] is compared when the sky model
	 * is chosen.
	 */
	private static String[]							skyPaths;
	/**
	 * One texture path per [textures] record, grown by one entry per record and dropped by
	 * releaseParseData.
	 */
	private static String[]							texturePaths;
	/**
	 * Model paths from [graphic_sets], with no extension added; the first field of each [graphics]
	 * record indexes this array.
	 */
	private static String[]							graphicSetPaths;
	/**
	 * One flag per graphic set, true when the set's second field is nonzero.
	 */
	private static boolean[]						graphicFlags;
	/**
	 * One row of integers per graphic set, holding the set's third and later fields in file order.
	 */
	private static int[][]							graphicIndices;

	/**
	 * Flat list of five-int placement records: set index, cell x, cell y, a rotation step (scaled
	 * by -1024), and height.
	 */
	private static int[]							graphicsData = null;

	/**
	 * x, y, z and heading of the start position; x and z are shifted by -2048 and the heading by
	 * +180 when parsed.
	 */
	public static float[]							startingPoint = null;
	/**
	 * Collision shape sets; collisionMap stores an index into this outer array for each cell.
	 */
	private static CollisionShape[][]				collisionSets;

	/**
	 * One collision set index per cell; [collisions] first fills every cell with the index of an
	 * added fallback set.
	 */
	private static int[]							collisionMap;

	/**
	 * Flat x/z pairs, each value multiplied by 4096 when parsed.
	 */
	public static int[]									checkPoints = null;
	/**
	 * Per-cell scene node built at end of file, or null when no graphics record lands in that
	 * cell.
	 */
	private static GraphNode[]						sceneObjects = null;
	/**
	 * Per-cell camera; until a [cameras] record replaces an entry, every cell holds the same
	 * baseCamera object.
	 */
	private static Camera[]							cameras = null;
	private static Camera							baseCamera = null;

	/**
	 * Per-cell scene graph that owns the cell's camera and any controllers added for it;
	 * getCameraAt refreshes it.
	 */
	private static SceneGraph[]						replays = null;
	/**
	 * Per-cell offset handed to CameraFollower by attachTarget; only type 5 camera records change
	 * it from its default.
	 */
	private static CameraOffset[]					replayOffsets = null;

	public static GraphNode							skyObject = null;
	public static LevelMesh								levelMesh = null;

	/**
	 * Trigger names in file order; a trigger id in triggerPlacements is an index into this array
	 * and into interfaceImages.
	 */
	private static String[]							triggerNames;
	/**
	 * Flat triples of trigger id, cell x, cell z, as getTriggerImage reads them.
	 */
	private static int[]							triggerPlacements;
	/**
	 * One image per trigger name, loaded at end of file only when triggerPlacements exists.
	 */
	private static Image[]						interfaceImages;
	/**
	 * Id of the trigger whose sound last played; -1 when the player is on no trigger cell, so
	 * entering one plays its sound again.
	 */
	private static int								lastTriggerId;

	/**
	 * Spline built from [track_spline] points; begin is called at each header and finish once at
	 * end of file.
	 */
	public static TrackSpline							trackSpline = null;
	/**
	 * Scratch x, y, z for the spline point being read; addPoint receives it once the third field
	 * arrives.
	 */
	public static float[]							splinePoints = null;
	public static String							levelName;
	public static short							levelType = 0;

	/**
	 * Drops buffers that only the parser needs, keeping the built results (levelMesh, cameras,
	 * replays, trigger images, spline). It runs after a successful parse and as the first step of
	 * releaseAll.
	 */
	private static void releaseParseData() {
		// Release metadata.
		TrackLoader.skyPaths 	= null;
		TrackLoader.texturePaths 	= null;
		TrackLoader.graphicSetPaths 	= null;
		TrackLoader.graphicFlags 		= null;
		TrackLoader.graphicIndices 	= null;

		TrackLoader.graphicsData 		= null;

		TrackLoader.splinePoints 		= null;

		// With fileData null, getTotalBytes reports 1 and parseStep reports 0 bytes left.
		TrackLoader.fileData 		= null;
		TrackLoader.shapeArgs 	= null;
		// An empty token lets the next parse start appending from nothing.
		TrackLoader.token 		= "";
	}

	/**
	 * Full reset of every loaded and parser field. It runs at the start of each parse, whenever
	 * parseStep catches an exception, and from unload. Arrays are cleared element by element
	 * before being dropped, and a garbage collection is requested at the end.
	 */
	private static void releaseAll() {

		releaseParseData();

		TrackLoader.skyObject = null;

		if (TrackLoader.collisionSets != null) {

			for (int i = 0; i < TrackLoader.collisionSets.length; i++) {

				if (TrackLoader.collisionSets[i] != null) {

					for (int j = 0; j < TrackLoader.collisionSets[i].length; j++) {
						TrackLoader.collisionSets[i][j] = null;
					}

					TrackLoader.collisionSets[i] = null;
				}
			}
		}

		TrackLoader.collisionSets = null;
		TrackLoader.collisionMap = null;
		TrackLoader.levelMesh = null;
		TrackLoader.mapSize 		= null;
		TrackLoader.sceneObjects 		= null;
		TrackLoader.startingPoint 		= null;
		TrackLoader.checkPoints 		= null;

		if (TrackLoader.cameras != null) {

			for (int i = 0; i < TrackLoader.cameras.length; i++) {
				TrackLoader.cameras[i] = null;
			}
		}

		TrackLoader.cameras 		= null;
		TrackLoader.baseCamera 		= null;

		if (TrackLoader.replays != null) {

			for (int i = 0; i < TrackLoader.replays.length; i++) {
				TrackLoader.replays[i] = null;
			}
		}

		TrackLoader.replays 		= null;

		if (TrackLoader.sceneObjects != null) {

			for (int i = 0; i < TrackLoader.sceneObjects.length; i++) {
				TrackLoader.sceneObjects[i] = null;
			}

			TrackLoader.sceneObjects = null;
		}

		TrackLoader.triggerPlacements = null;

		if (TrackLoader.interfaceImages != null) {

			for (int i = 0; i < TrackLoader.interfaceImages.length; i++) {
				TrackLoader.interfaceImages[i] = null;
			}
		}

		TrackLoader.interfaceImages = null;

		TrackLoader.triggerNames = null;
		// No trigger counts as active, so the first trigger cell reached after a reload plays its
		// sound.
		TrackLoader.lastTriggerId = -1;
		TrackLoader.splinePoints 		= null;
		TrackLoader.levelName 		= "<name>";
		TrackLoader.levelType 		= 0;

		// The spline is cleared before the reference is dropped, in case other code still holds
		// the same object.
		if (TrackLoader.trackSpline != null) {
			TrackLoader.trackSpline.clear();
		}

		TrackLoader.trackSpline = null;

		// parseStep treats byteIndex 0 as the point to reset and reopen the resource.
		TrackLoader.byteIndex 		= 0;
		TrackLoader.currentCamera 	= null;

		System.gc();
	}

	/**
	 * Returns the size of the held file, or 1 when no file is held (before a load, or after the
	 * parse data has been released), so the result is never 0.
	 */
	public static int getTotalBytes() {

		if (TrackLoader.fileData != null) {
			return TrackLoader.fileData.length;
		}

		return 1;
	}

	/**
	 * Runs parseStep until it reports 0 bytes left. That happens after the end-of-file build, or
	 * once fileData has been released after a failure. Setting byteIndex to 0 first makes the
	 * first step reset everything and read the resource.
	 */
	public static void load(String path, boolean slow) {
		TrackLoader.byteIndex = 0;

		while (parseStep(path) > 0);
	}

	/**
	 * Processes up to 100 characters from byteIndex onward and returns the number of bytes still
	 * to read. It returns 0 once the final byte has been handled and the level built, and also
	 * returns 0 when fileData is null.
	 */
	public static int parseStep(String path) {

		// The fixed count of 100 bounds the work done in one call, so a loading screen can call
		// this repeatedly.
		for (int i = 0; i < 100; i++) {

			try {

				// Only position 0 does extra work: it resets state and loads the file, then falls
				// through to the default break and parses the first character as usual.
				switch (TrackLoader.byteIndex) {

					case 0: {

						// Reset.
						TrackLoader.releaseAll();

						// Open stream.
						InputStream stream = (TrackLoader.loaderClass == null ? TrackLoader.loaderClass = TrackLoader.loadClass("java.lang.Class") : TrackLoader.loaderClass).getResourceAsStream(path);
						// The buffer is sized from available() and filled by a single read call.
						// The whole resource sits in memory until releaseParseData runs.
						TrackLoader.fileData = new byte[stream.available()];
						stream.read(TrackLoader.fileData, 0, stream.available());
						stream.close();

						// Reset metadata.
						TrackLoader.cameraType 		= 0;
						TrackLoader.cellX 		= 0;
						TrackLoader.cellY 		= 0;
						TrackLoader.posX 		= 0F;
						TrackLoader.posY 		= 0F;
						TrackLoader.posZ 		= 0F;
						TrackLoader.targetX 		= 0F;
						TrackLoader.targetY 		= 0F;
						TrackLoader.targetZ 		= 0F;
						// Type 2 camera records assign this default camera to their cell.
						TrackLoader.currentCamera 	= CameraDefaults.mapCamera;

						TrackLoader.shapeType 		= 0;
						TrackLoader.shapeArgs 	= null;

						// The -1 values mark that no collision field has been read yet; a record
						// whose value stays negative leaves the map untouched.
						TrackLoader.collisionX 	= -1;
						TrackLoader.collisionY 	= -1;
						TrackLoader.collisionValue 	= -1;

						// Set state/indices.
						TrackLoader.parseState 	= 0;
						TrackLoader.parseIndex 	= 0;

						// Create new token.
						TrackLoader.token 		= "";

					}

					default:
						break;
				}

				// Get the current character.
				char c = (char)fileData[byteIndex];

				// Whitespace is dropped before tokens are built, so values cannot contain spaces
				// and layout in the file does not matter.
				switch (c) {

					case '\r':
					case '\n':
					case '\t':
					case ' ': {
						break;
					}

					default: {

						// Append character to token.
						TrackLoader.token = TrackLoader.token + c;

						// Check for new state.
						if (c == '[') {
							TrackLoader.token 		= "[";
							TrackLoader.parseState 	= 0x0;
							TrackLoader.parseIndex 	= 0;
						}

						// Handle states.
						switch (TrackLoader.parseState) {

							// The token is compared against every header after each character. An
							// unknown header keeps growing until the next '[' resets it, so its
							// body is ignored.
							case 0x0: {

								if (TrackLoader.token.equals("[map_size]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x1;
								}

								if (TrackLoader.token.equals("[sky]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x2;
								}

								if (TrackLoader.token.equals("[textures]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x3;
								}

								if (TrackLoader.token.equals("[graphic_sets]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x4;
								}

								if (TrackLoader.token.equals("[graphics]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x5;
								}

								// Each set header appends an empty slot; the following state 6
								// records fill it with shapes.
								if (TrackLoader.token.equals("[collision_set]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x6;

									// Allocate collision set.
									if (TrackLoader.collisionSets == null) {
										TrackLoader.collisionSets = new CollisionShape[1][];
										TrackLoader.collisionSets[0] = null;
									} else {

										CollisionShape[][] temp = new CollisionShape[TrackLoader.collisionSets.length + 1][];

										System.arraycopy(TrackLoader.collisionSets, 0, temp, 0, TrackLoader.collisionSets.length);

										// Add a new collision set.
										temp[TrackLoader.collisionSets.length] = null;

										TrackLoader.collisionSets = temp;
									}
								}

								// Every cell defaults to collisionSets.length, the index of the
								// fallback set appended just below. For example, with 3 sets every
								// cell gets 3, and set 3 holds one CollisionBounds spanning -2048
								// to 2048. This needs mapSize and at least one earlier collision
								// set.
								if (TrackLoader.token.equals("[collisions]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x7;

									if (mapSize != null) {

										// Allocate collision map.
										TrackLoader.collisionMap = new int[TrackLoader.mapSize[0] * TrackLoader.mapSize[1]];

										for (int y = 0; y < TrackLoader.collisionMap.length; y++) {
											TrackLoader.collisionMap[y] = TrackLoader.collisionSets.length;
										}

										// Allocate collision set.
										CollisionShape[][] temp = new CollisionShape[TrackLoader.collisionSets.length + 1][];

										System.arraycopy(TrackLoader.collisionSets, 0, temp, 0, TrackLoader.collisionSets.length);

										temp[TrackLoader.collisionSets.length] = new CollisionShape[1];
										temp[TrackLoader.collisionSets.length][0] = new CollisionBounds(-2048.0f, 2048.0f, -2048.0f, 2048.0f, 0.0f);
										TrackLoader.collisionSets = temp;
									}
								}

								// A fresh array is allocated at each header, so a later
								// [starting_point] section replaces the earlier one.
								if (TrackLoader.token.equals("[starting_point]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x8;
									TrackLoader.startingPoint = new float[4];
								}

								if (TrackLoader.token.equals("[check_points]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x9;
								}

								// Allocates one camera, replay graph and offset per cell. Every
								// cell starts with the single shared baseCamera named "position";
								// attachTarget later gives such cells a follower. Later [cameras]
								// records replace individual cells.
								if (TrackLoader.token.equals("[cameras]")) {

									// Allocate camera.
									TrackLoader.replayOffsets = new CameraOffset[TrackLoader.mapSize[0] * TrackLoader.mapSize[1]];

									TrackLoader.baseCamera = Camera.create(GameData.screenWidth, GameData.screenHeight, 512, 5, 8192);

									TrackLoader.cameras = new Camera[TrackLoader.mapSize[0] * TrackLoader.mapSize[1]];
									TrackLoader.replays 			= new SceneGraph[TrackLoader.mapSize[0] * TrackLoader.mapSize[1]];

									for (int y = 0; y < TrackLoader.cameras.length; y++) {

										TrackLoader.replayOffsets[y] = new CameraOffset();
										TrackLoader.cameras[y] = TrackLoader.baseCamera;
										TrackLoader.replays[y] = new SceneGraph("replay " + y);
										TrackLoader.replays[y].addChild(TrackLoader.cameras[y]);
										TrackLoader.cameras[y].name = "position";
									}

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0xA;
								}

								if (TrackLoader.token.equals("[trigger_subtypes_rally]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0xB;
								}

								if (TrackLoader.token.equals("[triggers_rally]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0xC;
								}

								// An existing spline is reused and begin is called again, so
								// several [track_spline] sections feed the same spline object.
								if (TrackLoader.token.equals("[track_spline]")) {

									if (TrackLoader.trackSpline == null) {
										TrackLoader.trackSpline = new TrackSpline();
									}

									TrackLoader.trackSpline.begin();

									TrackLoader.splinePoints = new float[3];
									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0xD;
								}

								if (TrackLoader.token.equals("[level_country]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0xF;
								}

								if (TrackLoader.token.equals("[level_name]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x10;
								}

								if (TrackLoader.token.equals("[level_type]")) {

									TrackLoader.token 		= "";
									TrackLoader.parseState 	= 0x11;
								}

								break;
							}

							// The comma allocates mapSize, so width must come before height. The
							// token still holds the delimiter, which substring removes.
							case 0x1: {

								if (c == ',') {
									TrackLoader.mapSize 		= new int[2];
									TrackLoader.mapSize[0] 	= Integer.parseInt(TrackLoader.token.substring(0, TrackLoader.token.length() - 1));
									TrackLoader.token 		= "";
								}

								if (c == ';') {
									TrackLoader.mapSize[1] 	= Integer.parseInt(TrackLoader.token.substring(0, TrackLoader.token.length() - 1));
									TrackLoader.token 		= "";
								}

								break;
							}

							// The first field becomes the model path and the second the texture
							// path; the ',' case must run before ';' because it allocates the
							// array.
							case 0x2: {

								if (c == ',') {
									TrackLoader.skyPaths 	= new String[2];
									TrackLoader.skyPaths[0] 	= "/content/3d/" + TrackLoader.token.substring(0, TrackLoader.token.length() - 1) + ".mbac";
									TrackLoader.token 		= "";
								}

								if (c == ';') {
									TrackLoader.skyPaths[1] 	= "/content/textures/" + TrackLoader.token.substring(0, TrackLoader.token.length() - 1) + ".bmp";
									TrackLoader.token 		= "";
								}

								break;
							}

							// Each semicolon-terminated name becomes one texture path; the array
							// grows by one entry per record.
							case 0x3: {

								if (c == ';') {

									String texturePath = "/content/textures/" + TrackLoader.token.substring(0, TrackLoader.token.length() - 1) + ".bmp";

									if (TrackLoader.texturePaths == null) {
										TrackLoader.texturePaths = new String[1];
										TrackLoader.texturePaths[0] = texturePath;
									} else {

										String[] temp = new String[TrackLoader.texturePaths.length + 1];

										System.arraycopy(TrackLoader.texturePaths, 0, temp, 0, TrackLoader.texturePaths.length);

										temp[TrackLoader.texturePaths.length] = texturePath;
										TrackLoader.texturePaths = temp;
									}

									TrackLoader.token 		= "";
								}

								break;
							}

							// Record form is "path,flag,index,...;". parseIndex stops advancing at
							// 2, so every field from the third on goes to case 2. For example,
							// "a,1,4,7;" then "b,0,2;" gives paths [a, b], flags [true, false] and
							// indices [[4,7],[2]].
							case 0x4: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {

											if (graphicSetPaths == null) {
												graphicSetPaths = new String[1];
												graphicSetPaths[0] = "/content/3d/" + value;
											} else {

												String[] temp = new String[graphicSetPaths.length + 1];

												System.arraycopy(graphicSetPaths, 0, temp, 0, graphicSetPaths.length);

												temp[graphicSetPaths.length] = "/content/3d/" + value;
												graphicSetPaths = temp;
											}

											TrackLoader.parseIndex++;
											break;
										}

										case 1: {

											if (TrackLoader.graphicFlags == null) {

												TrackLoader.graphicFlags = new boolean[1];

												if (Integer.parseInt(value) == 0) {
													TrackLoader.graphicFlags[0] = false;
												} else {
													TrackLoader.graphicFlags[0] = true;
												}

											} else {

												boolean[] temp = new boolean[TrackLoader.graphicFlags.length + 1];

												System.arraycopy(TrackLoader.graphicFlags, 0, temp, 0, TrackLoader.graphicFlags.length);

												if (Integer.parseInt(value) == 0) {
													temp[TrackLoader.graphicFlags.length] = false;
												} else {
													temp[TrackLoader.graphicFlags.length] = true;
												}

												TrackLoader.graphicFlags = temp;
											}

											TrackLoader.parseIndex++;
											break;
										}

										case 2: {

											if (TrackLoader.graphicIndices == null) {

												TrackLoader.graphicIndices = new int[1][1];
												TrackLoader.graphicIndices[0][0] = Integer.parseInt(value);
											} else if (TrackLoader.graphicIndices.length < graphicSetPaths.length) {

												int[][] temp = new int[TrackLoader.graphicIndices.length + 1][];

												System.arraycopy(TrackLoader.graphicIndices, 0, temp, 0, TrackLoader.graphicIndices.length);

												// Start an index list for the newest graphic set.
												temp[TrackLoader.graphicIndices.length] = new int[1];
												temp[TrackLoader.graphicIndices.length][0] = Integer.parseInt(value);
												TrackLoader.graphicIndices = temp;
											} else {

												int[] temp = new int[TrackLoader.graphicIndices[TrackLoader.graphicIndices.length - 1].length + 1];

												System.arraycopy(TrackLoader.graphicIndices[TrackLoader.graphicIndices.length - 1], 0, temp, 0, TrackLoader.graphicIndices[TrackLoader.graphicIndices.length - 1].length);

												temp[TrackLoader.graphicIndices[TrackLoader.graphicIndices.length - 1].length] = Integer.parseInt(value);
												TrackLoader.graphicIndices[TrackLoader.graphicIndices.length - 1] = temp;
											}

											break;
										}

									}

									// A semicolon ends the record, so the next set starts again at
									// its path field.
									if (c == ';') {
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// A five-field record: case 0 grows the array by five and the later
							// fields fill positions counted from the end. For example,
							// "2,3,5,1,100;" appends [2,3,5,1,100], placing set 2 in cell (3,5).
							// Fields beyond the fifth match no case and are ignored.
							case 0x5: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {

											if (TrackLoader.graphicsData == null) {

												TrackLoader.graphicsData = new int[5];
											} else {

												int[] temp = new int[TrackLoader.graphicsData.length + 5];

												System.arraycopy(TrackLoader.graphicsData, 0, temp, 0, TrackLoader.graphicsData.length);

												// Grow by one record of five values.
												TrackLoader.graphicsData = temp;
											}

											TrackLoader.graphicsData[TrackLoader.graphicsData.length - 5] = Integer.parseInt(value);
											break;
										}

										case 1: {
											TrackLoader.graphicsData[TrackLoader.graphicsData.length - 4] = Integer.parseInt(value);
											break;
										}

										case 2: {
											TrackLoader.graphicsData[TrackLoader.graphicsData.length - 3] = Integer.parseInt(value);
											break;
										}

										case 3: {
											TrackLoader.graphicsData[TrackLoader.graphicsData.length - 2] = Integer.parseInt(value);
											break;
										}

										case 4: {
											TrackLoader.graphicsData[TrackLoader.graphicsData.length - 1] = Integer.parseInt(value);
											break;
										}

									}

									TrackLoader.parseIndex++;

									if (c == ';') {
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Record form is "type,arg,arg,...;". The first field sets shapeType
							// and every later field is appended to shapeArgs. The shape is only
							// built at the semicolon, into the newest set.
							case 0x6: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {
											TrackLoader.shapeType = Integer.parseInt(value);
											TrackLoader.parseIndex++;
											break;
										}

										case 1: {

											if (TrackLoader.shapeArgs == null) {

												TrackLoader.shapeArgs = new float[1];
												TrackLoader.shapeArgs[0] = Float.parseFloat(value);
											} else {

												float[] temp = new float[TrackLoader.shapeArgs.length + 1];

												System.arraycopy(TrackLoader.shapeArgs, 0, temp, 0, TrackLoader.shapeArgs.length);

												temp[TrackLoader.shapeArgs.length] = Float.parseFloat(value);
												TrackLoader.shapeArgs = temp;
											}

											break;
										}

									}

									if (c == ';') {

										// Allocate new collision.
										if (TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1] == null) {
											TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1] = new CollisionShape[1];
										} else {

											CollisionShape[] temp = new CollisionShape[TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length + 1];

											System.arraycopy(TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1], 0, temp, 0, TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length);

											TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1] = temp;
										}

										// Types 2 to 5 build slopes and 6 to 9 build walls, each
										// with its own short code. Types 10 and 11 build cylinders
										// from seven args taken in the order 0,1,2,3,6,4,5. Type
										// 12 builds bounds, and types 13 to 16 build polygons from
										// thirteen floats arranged in a type-specific order of six
										// args.
										switch (TrackLoader.shapeType) {

											case 0x1: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionRect(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3]);
												}

												break;
											}

											case 0x2: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionSlope(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)2);
												}

												break;
											}

											case 0x3: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionSlope(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)3);
												}

												break;
											}

											case 0x4: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionSlope(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)0);
												}

												break;
											}

											case 0x5: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionSlope(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)1);
												}

												break;
											}

											case 0x6: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionWall(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)0);
												}

												break;
											}

											case 0x7: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionWall(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)2);
												}

												break;
											}

											case 0x8: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionWall(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)3);
												}

												break;
											}

											case 0x9: {

												if (TrackLoader.shapeArgs.length == 4) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionWall(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], (short)1);
												}

												break;
											}

											case 0xA: {

												if (TrackLoader.shapeArgs.length == 7) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionCylinder(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[6], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[5], true);
												}

												break;
											}

											case 0xB: {

												if (TrackLoader.shapeArgs.length == 7) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionCylinder(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[6], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[5], false);
												}

												break;
											}

											case 0xC: {

												if (TrackLoader.shapeArgs.length == 5) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionBounds(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[4]);
												}

												break;
											}

											case 0xD: {

												if (TrackLoader.shapeArgs.length == 6) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionPolygon(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[5], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[5], TrackLoader.shapeArgs[2]);
												}

												break;
											}

											case 0xE: {

												if (TrackLoader.shapeArgs.length == 6) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionPolygon(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[5], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[2]);
												}

												break;
											}

											case 0xF: {

												if (TrackLoader.shapeArgs.length == 6) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionPolygon(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[5], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[5], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[2]);
												}

												break;
											}

											case 0x10: {

												if (TrackLoader.shapeArgs.length == 6) {
													TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1][TrackLoader.collisionSets[TrackLoader.collisionSets.length - 1].length - 1] = new CollisionPolygon(TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[3], TrackLoader.shapeArgs[0], TrackLoader.shapeArgs[4], TrackLoader.shapeArgs[2], TrackLoader.shapeArgs[1], TrackLoader.shapeArgs[5], TrackLoader.shapeArgs[2]);
												}

												break;
											}

										}

										// Clears the per-shape state so the next record starts
										// with a new type and an empty argument list.
										TrackLoader.shapeType 		= 0;
										TrackLoader.shapeArgs 	= null;
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Record form is "set,x,y;". At the semicolon, collisionMap[x + y *
							// width] receives the set index. For example, with width 16, "2,3,1;"
							// sets index 19 to set 2.
							case 0x7: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {
											TrackLoader.collisionValue = Integer.parseInt(value);
											break;
										}

										case 1: {
											TrackLoader.collisionX = Integer.parseInt(value);
											break;
										}

										case 2: {
											TrackLoader.collisionY = Integer.parseInt(value);
											break;
										}

									}

									TrackLoader.parseIndex++;

									if (c == ';') {

										if (TrackLoader.collisionValue >= 0) {
											TrackLoader.collisionMap[TrackLoader.collisionX + TrackLoader.collisionY * TrackLoader.mapSize[0]] = TrackLoader.collisionValue;
										}

										TrackLoader.parseIndex 		= 0;
										TrackLoader.collisionX 	= -1;
										TrackLoader.collisionY 	= -1;
										TrackLoader.collisionValue 	= -1;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Record form is "x,y,z,heading;". For example, "2100,50,1900,90;"
							// gives [52, 50, -148, 270].
							case 0x8: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {
											TrackLoader.startingPoint[0] = Float.parseFloat(value) - 2048.0f;
											break;
										}

										case 1: {
											TrackLoader.startingPoint[1] = Float.parseFloat(value);
											break;
										}

										case 2: {
											TrackLoader.startingPoint[2] = Float.parseFloat(value) - 2048.0f;
											break;
										}

										case 3: {
											TrackLoader.startingPoint[3] = Float.parseFloat(value) + 180.0f;
											break;
										}

									}

									TrackLoader.parseIndex++;

									if (c == ';') {
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Each record appends one pair scaled by the 4096-unit cell size. For
							// example, "3,7;" appends 12288 and 28672.
							case 0x9: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {

											if (TrackLoader.checkPoints == null) {
												TrackLoader.checkPoints = new int[2];
											} else {

												int[] temp = new int[TrackLoader.checkPoints.length + 2];

												System.arraycopy(TrackLoader.checkPoints, 0, temp, 0, TrackLoader.checkPoints.length);

												TrackLoader.checkPoints = temp;
											}

											TrackLoader.checkPoints[TrackLoader.checkPoints.length - 2] = Integer.parseInt(value) * 4096;
											break;
										}

										case 1: {
											TrackLoader.checkPoints[TrackLoader.checkPoints.length - 1] = Integer.parseInt(value) * 4096;
											break;
										}

									}

									TrackLoader.parseIndex++;

									if (c == ';') {
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Record form is "type,cellX,cellY,px,py,pz,tx,ty,tz;". Each camera
							// type acts at the field where its data is complete: type 2 at cellY,
							// types 3 and 5 at pz, type 4 at tz. Other types leave the cell's
							// shared base camera in place.
							case 0xA: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {
											TrackLoader.cameraType = Integer.parseInt(value);
											break;
										}

										case 1: {
											TrackLoader.cellX = Integer.parseInt(value);
											break;
										}

										case 2: {
											TrackLoader.cellY = Integer.parseInt(value);

											// Type 2 needs no position, so the default camera is
											// assigned as soon as the cell is known.
											if (TrackLoader.cameraType == 2) {
												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]] = TrackLoader.currentCamera;
											}

											break;
										}

										case 3: {
											TrackLoader.posX = Float.parseFloat(value) - 2048.0f;
											break;
										}

										case 4: {
											TrackLoader.posY = Float.parseFloat(value);
											break;
										}

										case 5: {
											TrackLoader.posZ = Float.parseFloat(value) - 2048.0f;

											// A "lookat" camera is placed at the given position;
											// attachTarget later adds a controller that aims it at
											// the target node.
											if (TrackLoader.cameraType == 3) {

												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]] = Camera.create(GameData.screenWidth, GameData.screenHeight, 512, 5, 8192);
												TrackLoader.replays[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].addChild(TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]]);
												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].translate((int)TrackLoader.posX, (int)TrackLoader.posY, (int)TrackLoader.posZ);
												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].name = "lookat";
											}

											if (TrackLoader.cameraType == 5) {

												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]] = Camera.create(GameData.screenWidth, GameData.screenHeight, 512, 5, 8192);
												TrackLoader.replays[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].addChild(TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]]);
												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].name = "position";
												// posX and posZ already have 2048 subtracted, so the
												// offset negates the raw x and y and keeps the raw
												// z. For example, raw 100,20,300 gives
												// (-100,-20,300).
												TrackLoader.replayOffsets[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].set(-((int)(TrackLoader.posX + 2048.0f)), -((int)(TrackLoader.posY)), ((int)(TrackLoader.posZ + 2048.0f)));
											}

											break;
										}

										case 6: {
											TrackLoader.targetX = Float.parseFloat(value) - 2048.0f;
											break;
										}

										case 7: {
											TrackLoader.targetY = Float.parseFloat(value);
											break;
										}

										case 8: {
											TrackLoader.targetZ = Float.parseFloat(value) - 2048.0f;

											// A "vector" camera aims at a fixed node at the target
											// point through its own controller, so attachTarget
											// adds nothing for it.
											if (TrackLoader.cameraType == 4) {

												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]] = Camera.create(GameData.screenWidth, GameData.screenHeight, 512, 5, 8192);
												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].translate((int)TrackLoader.posX, (int)TrackLoader.posY, (int)TrackLoader.posZ);
												TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].name = "vector";
												TrackLoader.replays[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].addChild(TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]]);

												NodeGroup node = new NodeGroup();
												node.setPosition((int)TrackLoader.targetX, (int)TrackLoader.targetY, (int)TrackLoader.targetZ);
												TrackLoader.replays[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]].addChild(new CameraController(node, TrackLoader.cameras[TrackLoader.cellX + TrackLoader.cellY * TrackLoader.mapSize[0]]));
											}

											break;
										}

									}

									TrackLoader.parseIndex++;

									if (c == ';') {
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Trigger names are collected one per record; their order defines the
							// trigger ids used in placements and images.
							case 0xB: {

								if (c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									if (TrackLoader.triggerNames == null) {
										TrackLoader.triggerNames = new String[1];
										TrackLoader.triggerNames[0] = value;
									} else {

										String[] temp = new String[TrackLoader.triggerNames.length + 1];

										System.arraycopy(TrackLoader.triggerNames, 0, temp, 0, TrackLoader.triggerNames.length);

										temp[TrackLoader.triggerNames.length] = value;
										TrackLoader.triggerNames = temp;
									}

									TrackLoader.token = "";
								}

								break;
							}

							case 0xC: {

								// Commas and semicolons both append a value, so placements form
								// one flat list that getTriggerImage reads in steps of three.
								if (c == ';' || c == ',') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									if (TrackLoader.triggerPlacements == null) {

										TrackLoader.triggerPlacements = new int[1];
										TrackLoader.triggerPlacements[0] = Integer.parseInt(value);
									} else {

										int[] temp = new int[TrackLoader.triggerPlacements.length + 1];

										System.arraycopy(TrackLoader.triggerPlacements, 0, temp, 0, TrackLoader.triggerPlacements.length);

										temp[TrackLoader.triggerPlacements.length] = Integer.parseInt(value);
										TrackLoader.triggerPlacements = temp;
									}

									TrackLoader.token = "";
								}

								break;
							}

							// Each "x,y,z;" adds one spline point with x and z shifted by -2048;
							// the point is only added when z is read.
							case 0xD: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									switch (TrackLoader.parseIndex) {

										case 0: {
											TrackLoader.splinePoints[0] = Float.parseFloat(value) - 2048.0f;
											break;
										}

										case 1: {
											TrackLoader.splinePoints[1] = Float.parseFloat(value);
											break;
										}

										case 2: {
											TrackLoader.splinePoints[2] = Float.parseFloat(value) - 2048.0f;
											TrackLoader.trackSpline.addPoint(TrackLoader.splinePoints[0], TrackLoader.splinePoints[1], TrackLoader.splinePoints[2]);
											break;
										}

									}

									TrackLoader.parseIndex++;

									if (c == ';') {
										TrackLoader.parseIndex = 0;
									}

									TrackLoader.token = "";
								}

								break;
							}

							case 0xF: {

								if (c == ',' || c == ';') {

									// The country value is read but not used.
									TrackLoader.token.substring(0, TrackLoader.token.length() - 1);
									TrackLoader.token = "";
								}

								break;
							}

							case 0x10: {

								if (c == ',' || c == ';') {

									// The name read from the file is replaced at once by a
									// localized text chosen by GameData.track.
									TrackLoader.levelName = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);
									TrackLoader.levelName = GameData.texts.getString(117 + GameData.track);
									TrackLoader.token = "";
								}

								break;
							}

							// A value that is not a valid short throws, and the catch below then
							// resets the whole load.
							case 0x11: {

								if (c == ',' || c == ';') {

									String value = TrackLoader.token.substring(0, TrackLoader.token.length() - 1);

									TrackLoader.levelType = Short.parseShort(value);
									TrackLoader.token = "";
								}

								break;
							}

						}

						break;
					}

				}

				// At the end of the file.
				if (TrackLoader.byteIndex == TrackLoader.fileData.length - 1) {

					TrackLoader.sceneObjects = new GraphNode[TrackLoader.mapSize[0] * TrackLoader.mapSize[1]];

					for (int y = 0; y < TrackLoader.sceneObjects.length; y++) {
						TrackLoader.sceneObjects[y] = null;
					}
					// For each cell, every graphics record is scanned. The first model found is
					// placed directly, and each later one wraps the current node in a new
					// NodeGroup beside it. For example, a record [s,3,5,1,100] with width 16 lands
					// in cell 83, rotated by -1024 and moved to (12288,100,20480).
					for (int y = 0; y < TrackLoader.sceneObjects.length; y++) {

						for (int x = 0; x < TrackLoader.graphicsData.length; x += 5) {

							if (y == TrackLoader.graphicsData[x + 1] + (TrackLoader.graphicsData[x + 2] * TrackLoader.mapSize[0])) {

								// Records whose set path has no id from GameScreen.idForPath (-1)
								// are skipped.
								if (TrackLoader.sceneObjects[y] == null && GameScreen.idForPath(TrackLoader.graphicSetPaths[TrackLoader.graphicsData[x]]) != -1) {

									TrackLoader.sceneObjects[y] = Materials.getModel(GameScreen.idForPath(TrackLoader.graphicSetPaths[TrackLoader.graphicsData[x]]));

									TrackLoader.sceneObjects[y].rotate(0, -TrackLoader.graphicsData[x + 3] * 1024, 0);
									TrackLoader.sceneObjects[y].translate(4096 * TrackLoader.graphicsData[x + 1], TrackLoader.graphicsData[x + 4],  4096 * TrackLoader.graphicsData[x + 2]);
								} else if (GameScreen.idForPath(TrackLoader.graphicSetPaths[TrackLoader.graphicsData[x]]) != -1) {

									GraphNode modelNode = TrackLoader.sceneObjects[y];

									TrackLoader.sceneObjects[y] = new NodeGroup();

									((NodeGroup)TrackLoader.sceneObjects[y]).addChild(modelNode);

									ModelNode child = Materials.getModel(GameScreen.idForPath(TrackLoader.graphicSetPaths[TrackLoader.graphicsData[x]]));

									child.rotate(0, -TrackLoader.graphicsData[x + 3] * 1024, 0);
									child.translate(4096 * TrackLoader.graphicsData[x + 1], TrackLoader.graphicsData[x + 4],  4096 * TrackLoader.graphicsData[x + 2]);

									((NodeGroup)TrackLoader.sceneObjects[y]).addChild(child);
								}
							}
						}
					}

					// The mesh receives the per-cell nodes, collision map and sets, grid size and
					// view range; it is built before releaseParseData drops the data it was given.
					TrackLoader.levelMesh = new LevelMesh(TrackLoader.sceneObjects, TrackLoader.collisionMap, TrackLoader.collisionSets, TrackLoader.mapSize[0], TrackLoader.mapSize[1], GameData.viewRange);

					// The sky model is chosen by comparing the sky model path; any path other than
					// the two listed gets the third fixed model.
					if (TrackLoader.skyPaths[0].equals("/content/3d/d_skycyl.mbac")) {
						TrackLoader.skyObject = Materials.getModel(122);
					} else if (TrackLoader.skyPaths[0].equals("/content/3d/m_skybox.mbac")) {
						TrackLoader.skyObject = Materials.getModel(140);
					} else {
						TrackLoader.skyObject = Materials.getModel(157);
					}

					if (TrackLoader.triggerPlacements != null) {

						// Images are loaded from trigger names, so a track with placements must
						// also have a [trigger_subtypes_rally] section.
						TrackLoader.interfaceImages = new Image[TrackLoader.triggerNames.length];

						for (int y = 0; y < TrackLoader.triggerNames.length; y++) {
							TrackLoader.interfaceImages[y] = ImageLoader.loadImage("/content/interface/" + TrackLoader.triggerNames[y] + ".png");
						}
					}

					// Releasing parse data also nulls fileData, so later getTotalBytes calls
					// report 1.
					TrackLoader.releaseParseData();

					if (TrackLoader.trackSpline != null) {
						TrackLoader.trackSpline.finish();
					}

					System.gc();
					return 0;
				}

			} catch (Exception exception) {

				TrackLoader.releaseAll();
				System.gc();
				exception.printStackTrace();
			}

			TrackLoader.byteIndex++;
		}

		// Bytes left to read, which a caller can compare with getTotalBytes to show progress.
		if (TrackLoader.fileData != null) {
			return TrackLoader.fileData.length - TrackLoader.byteIndex;
		}

		return 0;
	}

	/**
	 * Must run after a load that created cameras. Each "lookat" cell gets a controller aiming at
	 * the target, and each "position" cell gets a follower using that cell's offset. Cells that
	 * still share the base camera each add a follower for that same camera.
	 */
	public static void attachTarget(GraphNode targetNode) {

		for (int y = 0; y < TrackLoader.cameras.length; y++) {

			if (TrackLoader.cameras[y].name.equals("lookat")) {
				TrackLoader.replays[y].addChild(new CameraController(targetNode, TrackLoader.cameras[y]));
			}

			if (TrackLoader.cameras[y].name.equals("position")) {
				TrackLoader.replays[y].addChild(new CameraFollower(targetNode, TrackLoader.cameras[y], TrackLoader.replayOffsets[y]));
			}
		}
	}

	/**
	 * Maps a world position to its cell, refreshes that cell's replay graph and returns its
	 * camera. For example, x=5000 and z=-1000 give (7048>>12, 1048>>12) = (1, 0), which is index
	 * 1. Indices past the end are clamped to the last cell.
	 */
	public static Camera getCameraAt(int x, int z) {

		x += 2048;
		z += 2048;

		x >>= 12;
		z >>= 12;

		TrackLoader.replays[Math.min(x + z * TrackLoader.mapSize[0], TrackLoader.cameras.length - 1)].refresh(false);

		return TrackLoader.cameras[Math.min(x + z * TrackLoader.mapSize[0], TrackLoader.cameras.length - 1)];
	}

	/**
	 * Releases all loaded track data; after this, the accessors that index cameras or replays
	 * cannot be used until the next load.
	 */
	public static void unload() {
		TrackLoader.releaseAll();
	}

	/**
	 * Returns the image of the first trigger placed on the player's cell, or null when none
	 * matches. A sound plays only when that trigger differs from the last one and sound is
	 * enabled. For example, with names [left, right] and placements [1,3,4], a player in cell
	 * (3,4) gets the "right" image and effect 8.
	 */
	public static Image getTriggerImage(int playerX, int playerZ) {

		if (TrackLoader.triggerPlacements != null) {

			playerX += 2048;
			playerZ += 2048;

			playerX >>= 12;
			playerZ >>= 12;

			for (int i = 0; i < TrackLoader.triggerPlacements.length; i += 3) {

				if (TrackLoader.triggerPlacements[i + 1] == playerX && TrackLoader.triggerPlacements[i + 2] == playerZ) {

					// lastTriggerId changes only when sound is enabled, so with sound off it stays
					// as it was.
					if (TrackLoader.lastTriggerId != TrackLoader.triggerPlacements[i] && GameData.soundEnabled) {

						TrackLoader.lastTriggerId = TrackLoader.triggerPlacements[i];

						int effect = 0;

						if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("care")) {
							effect = 3;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("crest")) {
							effect = 4;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("hardleft")) {
							effect = 5;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("hardright")) {
							effect = 6;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("left")) {
							effect = 7;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("right")) {
							effect = 8;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("straight")) {
							effect = 9;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("stricture")) {
							effect = 10;
						} else if (TrackLoader.triggerNames[TrackLoader.triggerPlacements[i]].equals("wrongway")) {
							// Names not listed here keep effect 0.
							effect = 11;
						}

						GameData.audio.playEffect(effect);
					}

					return TrackLoader.interfaceImages[TrackLoader.triggerPlacements[i]];
				}
			}
		}

		// Leaving every trigger cell clears the last id, so re-entering the same trigger plays its
		// sound again.
		TrackLoader.lastTriggerId = -1;

		return null;
	}

	// Parser state

	private static int							cameraType;

	private static int							cellX;
	private static int							cellY;
	private static float						posX;
	private static float						posY;
	private static float						posZ;
	private static float						targetX;
	private static float						targetY;
	private static float						targetZ;
	/**
	 * Camera assigned to cells by type 2 records; each load sets it to the default map camera.
	 */
	private static Camera						currentCamera;

	private static int							shapeType;
	/**
	 * Arguments of the shape being read; null between records so the first argument allocates a
	 * new array.
	 */
	private static float[]						shapeArgs;

	private static int							collisionX;
	private static int							collisionY;
	private static int							collisionValue;
	/**
	 * Current section: 0 waits for a header, and other values select the section parsers above.
	 */
	private static int							parseState;

	/**
	 * Position of the next field within the current record; reset to 0 by each semicolon or
	 * header.
	 */
	private static int							parseIndex;
	/**
	 * Characters read since the last header or delimiter, including the delimiter itself, which
	 * each section removes with substring.
	 */
	private static String						token;
	/**
	 * Index of the next byte to parse; 0 makes parseStep reset state and reload the resource.
	 */
	private static int							byteIndex;
	/**
	 * Class object used to open the track resource, looked up by name on first use and then kept.
	 */
	public static Class								loaderClass = null;

	private static byte[] fileData;

	/**
	 * Looks up a class by name and turns a missing class into a NoClassDefFoundError, so callers
	 * need not catch the checked exception.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
