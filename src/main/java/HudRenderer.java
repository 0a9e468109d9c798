/*
 * Draws the race heads-up display on GameData.graphics: the running and best-time clocks, a
 * per-split result panel, a three-stage cup summary, and a speedometer with a gear box. Each
 * drawing method reads shared static state from GameData, such as screen size, layout, track and
 * the par tables and percentages. Each one draws only when GameData.layout is 0; any other layout
 * falls into an empty default and draws nothing. Times are milliseconds, turned into MM:SS:HH by
 * the same arithmetic with every field zero-padded to two digits. drawBestTime depends on
 * decodeBestTime having filled bestTimeFields, and loadImages calls decodeBestTime after loading
 * the speed images.
 */
import javax.microedition.lcdui.Image;

public final class HudRenderer {
	/**
	 * Twelve frames, indexed 0 to 11 by their file number and filled by loadImages.
	 */
	private static Image[] speedFrames;

	public HudRenderer() {
	}

	public static void loadImages() {
		// On any exception the loop stops at the failing index, which leaves that slot and all
		// later slots null. decodeBestTime is then skipped, and the error is only printed.
		HudRenderer.speedFrames = new Image[12];
		int index = 0;

		try {
			for(; index < HudRenderer.speedFrames.length; ++index) {
				HudRenderer.speedFrames[index] = ImageLoader.loadImage("/content/interface/mph/" + index + "_mph.png");
			}

			ImageLoader.loadImage("/content/interface/anzeige_mph.png");
			HudRenderer.decodeBestTime();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	public static int[] bestTimeFields;

	// Splits the best time into minutes, seconds and hundredths.
	public static void decodeBestTime() {
		// Worked example: 83456 ms gives minutes 1, seconds 83 - 60 = 23 and hundredths (83456 -
		// 60000 - 23000) / 10 = 45, so the result is {1, 23, 45}. Minutes are kept to two digits
		// by % 100, and the hundredths drop the last millisecond digit.
		long time = GameData.bestTimes[GameData.track];
		// A fresh array is built on each call, so the fields match the GameData.track current at
		// that call.
		bestTimeFields = new int[3];
		HudRenderer.bestTimeFields[0] = (int)(time / 60000L) % 100;
		HudRenderer.bestTimeFields[1] = (int)time / 1000 - HudRenderer.bestTimeFields[0] * 60;
		HudRenderer.bestTimeFields[2] = (int)((time - (long)(HudRenderer.bestTimeFields[0] * 60000) - (long)(HudRenderer.bestTimeFields[1] * 1000)) / 10L);
	}

	public static void drawTime(long time) {
		int minutes = (int)(time / 60000L) % 100;
		int seconds = (int)time / 1000 - minutes * 60;
		int centis = (int)((time - (long)(minutes * 60000) - (long)(seconds * 1000)) / 10L);
		// Each field is split into tens and ones so that it always prints as two digits: 83456 ms
		// renders as 01:23:45.
		String timeText = "" + minutes / 10 + "" + minutes % 10 + ":" + seconds / 10 + "" + seconds % 10 + ":" + centis / 10 + "" + centis % 10;
		TextRenderer.setFont(1);
		switch(GameData.layout) {
			case 0:
				// The running clock sits at the top right, 50 pixels in from the right edge; the
				// best time is drawn 10 pixels below it.
				TextRenderer.drawString(timeText, GameData.screenWidth - 50, 0);
			default:
		}
	}

	public static void drawBestTime() {
		// Reads bestTimeFields without checking, so decodeBestTime must have run first or this
		// throws a NullPointerException.
		String bestTimeText = "" + HudRenderer.bestTimeFields[0] / 10 + "" + HudRenderer.bestTimeFields[0] % 10 + ":" + HudRenderer.bestTimeFields[1] / 10 + "" + HudRenderer.bestTimeFields[1] % 10 + ":" + HudRenderer.bestTimeFields[2] / 10 + "" + HudRenderer.bestTimeFields[2] % 10;
		TextRenderer.setFont(3);
		switch(GameData.layout) {
			case 0:
				TextRenderer.drawString(bestTimeText, GameData.screenWidth - 50, 10);
			default:
		}
	}

	public static void drawResults(long[] segmentTimes, byte[] segmentResults, long elapsedTime) {
		switch(GameData.layout) {
			case 0:
				GameData.graphics.setColor(16777215);
				// The panel grows 8 pixels per split and its top moves up 4 pixels per split,
				// which keeps it vertically centred. With 3 splits it spans from centre - 37 to
				// centre + 37 and is 120 pixels wide.
				GameData.graphics.fillRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 25 - 4 * segmentTimes.length, 120, 50 + 8 * segmentTimes.length);
				GameData.graphics.setColor(8947848);
				GameData.graphics.drawRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 25 - 4 * segmentTimes.length, 120, 50 + 8 * segmentTimes.length);
				TextRenderer.setFont(2);
				// Text starts 2 pixels inside the top border; each row below advances yOff by 8
				// inside the drawString call itself.
				int yOff = (GameData.screenHeight >> 1) - 23 - 4 * segmentTimes.length;
				TextRenderer.drawString(GameData.texts.getString(89).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff);
				yOff += 4;

				// segmentResults and GameData.splitParTimes[track] must each have at least
				// segmentTimes.length entries.
				for(int index = 0; index < segmentTimes.length; ++index) {
					int dmin = (int)(segmentTimes[index] / 60000L) % 100;
					int dsec = (int)segmentTimes[index] / 1000 - dmin * 60;
					int dcen = (int)((segmentTimes[index] - (long)(dmin * 60000) - (long)(dsec * 1000)) / 10L);
					String timeText = "" + dmin / 10 + "" + dmin % 10 + ":" + dsec / 10 + "" + dsec % 10 + ":" + dcen / 10 + "" + dcen % 10;
					long diff;
					String sign;
					// The threshold is the split par scaled by parTimePercent and truncated by
					// integer division. Example: par 30000 at percent 90 gives 27000, and a split
					// of 28500 leaves diff -1500. The sign then becomes '+ ' and diff is flipped
					// to 1500 for display. A split exactly on the threshold shows '- '.
					if((diff = GameData.splitParTimes[GameData.track][index] * GameData.parTimePercent[GameData.track] / 100L - segmentTimes[index]) < 0L) {
						sign = "+ ";
						diff *= -1L;
					} else {
						sign = "- ";
					}

					int diffMin = (int)(diff / 60000L) % 100;
					int diffSec = (int)diff / 1000 - diffMin * 60;
					int diffCent = (int)((diff - (long)(diffMin * 60000) - (long)(diffSec * 1000)) / 10L);
					// Per-split difference is shown as seconds and hundredths only
					String diffStr = "" + sign + diffSec / 10 + "" + diffSec % 10 + ":" + diffCent / 10 + "" + diffCent % 10;
					// The font comes from the caller's per-split result code, not from the time
					// comparison above: code 1 uses font 3 and any other code uses font 4.
					if(segmentResults[index] == 1) {
						TextRenderer.setFont(3);
					} else {
						TextRenderer.setFont(4);
					}

					TextRenderer.drawString(timeText, (GameData.screenWidth >> 1) - 55, yOff += 8);
					TextRenderer.drawString(diffStr, GameData.screenWidth >> 1, yOff);
				}

				GameData.graphics.setColor(8947848);
				// The separator is drawn 15 pixels below the last split row, just above the total
				// label, which is placed 16 pixels down.
				GameData.graphics.drawLine((GameData.screenWidth >> 1) - 60, yOff + 15, (GameData.screenWidth >> 1) + 60, yOff + 15);
				TextRenderer.setFont(2);
				TextRenderer.drawString(GameData.texts.getString(90).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 16);
				yOff += 4;
				// The total is compared, inclusively, against the track par scaled the same way,
				// so finishing exactly on the threshold counts as font 3.
				if(elapsedTime <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				int totalMin = (int)(elapsedTime / 60000L) % 100;
				int totalSec = (int)elapsedTime / 1000 - totalMin * 60;
				int totalCent = (int)((elapsedTime - (long)(totalMin * 60000) - (long)(totalSec * 1000)) / 10L);
				String totalText = "" + totalMin / 10 + "" + totalMin % 10 + ":" + totalSec / 10 + "" + totalSec % 10 + ":" + totalCent / 10 + "" + totalCent % 10;
				// Unlike the splits, the total difference keeps its minutes field.
				long diff = GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L - elapsedTime;
				String finalSign;
				if(elapsedTime <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
					finalSign = "- ";
				} else {
					TextRenderer.setFont(4);
					finalSign = "+ ";
					diff *= -1L;
				}

				int totalDiffMin = (int)(diff / 60000L) % 100;
				int totalDiffSec = (int)diff / 1000 - totalDiffMin * 60;
				int totalDiffCent = (int)((diff - (long)(totalDiffMin * 60000) - (long)(totalDiffSec * 1000)) / 10L);
				String finalStr = "" + finalSign + totalDiffMin / 10 + "" + totalDiffMin % 10 + ":" + totalDiffSec / 10 + "" + totalDiffSec % 10 + ":" + totalDiffCent / 10 + "" + totalDiffCent % 10;
				TextRenderer.drawString(totalText, (GameData.screenWidth >> 1) - 55, yOff += 8);
				TextRenderer.drawString(finalStr, GameData.screenWidth >> 1, yOff);
			default:
		}
	}

	public static void drawCupResults() {
		// Draws a fixed 120 by 120 panel centred on screen, listing three consecutive stages that
		// end at GameData.track, plus their total. GameData.track must be at least 2, or the track
		// - 2 lookups go out of bounds.
		switch(GameData.layout) {
			case 0:
				GameData.graphics.setColor(16777215);
				GameData.graphics.fillRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 60, 120, 120);
				GameData.graphics.setColor(8947848);
				GameData.graphics.drawRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 60, 120, 120);
				TextRenderer.setFont(2);
				int yOff = (GameData.screenHeight >> 1) - 55;
				int stageMin;
				// raceType 3 to 6 selects header strings 79 to 82; any other raceType leaves the
				// header row blank but still reserves its space.
				switch(GameData.raceType) {
					case 3:
						TextRenderer.drawString(GameData.texts.getString(79).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff);
						break;
					case 4:
						TextRenderer.drawString(GameData.texts.getString(80).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff);
						break;
					case 5:
						TextRenderer.drawString(GameData.texts.getString(81).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff);
						break;
					case 6:
						TextRenderer.drawString(GameData.texts.getString(82).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff);
				}

				// With yOff starting at centre - 55, the stage labels land at centre - 39, - 15
				// and + 9, with each stage time 8 pixels below its label. The total label lands at
				// + 33 and the total time at + 41.
				yOff += 8;
				TextRenderer.setFont(2);
				TextRenderer.drawString(GameData.texts.getString(60).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 8);
				// Stage track - 2 is compared with its own par, scaled by its own percentage; the
				// next two blocks repeat this for track - 1 and track.
				if(GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				stageMin = (int)(GameData.stageTimes[GameData.track - 2] / 60000L) % 100;
				int stageSec = (int)GameData.stageTimes[GameData.track - 2] / 1000 - stageMin * 60;
				int stageCent = (int)((GameData.stageTimes[GameData.track - 2] - (long)(stageMin * 60000) - (long)(stageSec * 1000)) / 10L);
				String time = "" + stageMin / 10 + "" + stageMin % 10 + ":" + stageSec / 10 + "" + stageSec % 10 + ":" + stageCent / 10 + "" + stageCent % 10;
				// A positive diff means the stage came in under the threshold and shows '- '.
				// Otherwise the sign is '+ ' and diff is negated so that the digits stay
				// non-negative.
				long diff = GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L - GameData.stageTimes[GameData.track - 2];
				String finalSign;
				if(GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
					TextRenderer.setFont(3);
					finalSign = "- ";
				} else {
					TextRenderer.setFont(4);
					finalSign = "+ ";
					diff *= -1L;
				}

				int diffMin = (int)(diff / 60000L) % 100;
				int diffSec = (int)diff / 1000 - diffMin * 60;
				int diffCent = (int)((diff - (long)(diffMin * 60000) - (long)(diffSec * 1000)) / 10L);
				String diffStr = "" + finalSign + diffMin / 10 + "" + diffMin % 10 + ":" + diffSec / 10 + "" + diffSec % 10 + ":" + diffCent / 10 + "" + diffCent % 10;
				TextRenderer.drawString(time, (GameData.screenWidth >> 1) - 55, yOff += 8);
				TextRenderer.drawString(diffStr, GameData.screenWidth >> 1, yOff);
				TextRenderer.setFont(2);
				yOff += 8;
				TextRenderer.drawString(GameData.texts.getString(61).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 8);
				if(GameData.stageTimes[GameData.track - 1] <= GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				stageMin = (int)(GameData.stageTimes[GameData.track - 1] / 60000L) % 100;
				stageSec = (int)GameData.stageTimes[GameData.track - 1] / 1000 - stageMin * 60;
				stageCent = (int)((GameData.stageTimes[GameData.track - 1] - (long)(stageMin * 60000) - (long)(stageSec * 1000)) / 10L);
				time = "" + stageMin / 10 + "" + stageMin % 10 + ":" + stageSec / 10 + "" + stageSec % 10 + ":" + stageCent / 10 + "" + stageCent % 10;
				diff = GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L - GameData.stageTimes[GameData.track - 1];
				if(GameData.stageTimes[GameData.track - 1] <= GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L) {
					TextRenderer.setFont(3);
					finalSign = "- ";
				} else {
					TextRenderer.setFont(4);
					finalSign = "+ ";
					diff *= -1L;
				}

				diffMin = (int)(diff / 60000L) % 100;
				diffSec = (int)diff / 1000 - diffMin * 60;
				diffCent = (int)((diff - (long)(diffMin * 60000) - (long)(diffSec * 1000)) / 10L);
				diffStr = "" + finalSign + diffMin / 10 + "" + diffMin % 10 + ":" + diffSec / 10 + "" + diffSec % 10 + ":" + diffCent / 10 + "" + diffCent % 10;
				TextRenderer.drawString(time, (GameData.screenWidth >> 1) - 55, yOff += 8);
				TextRenderer.drawString(diffStr, GameData.screenWidth >> 1, yOff);
				TextRenderer.setFont(2);
				yOff += 8;
				TextRenderer.drawString(GameData.texts.getString(62).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 8);
				if(GameData.stageTimes[GameData.track] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				stageMin = (int)(GameData.stageTimes[GameData.track] / 60000L) % 100;
				stageSec = (int)GameData.stageTimes[GameData.track] / 1000 - stageMin * 60;
				stageCent = (int)((GameData.stageTimes[GameData.track] - (long)(stageMin * 60000) - (long)(stageSec * 1000)) / 10L);
				time = "" + stageMin / 10 + "" + stageMin % 10 + ":" + stageSec / 10 + "" + stageSec % 10 + ":" + stageCent / 10 + "" + stageCent % 10;
				diff = GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L - GameData.stageTimes[GameData.track];
				if(GameData.stageTimes[GameData.track] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
					finalSign = "- ";
				} else {
					TextRenderer.setFont(4);
					finalSign = "+ ";
					diff *= -1L;
				}

				diffMin = (int)(diff / 60000L) % 100;
				diffSec = (int)diff / 1000 - diffMin * 60;
				diffCent = (int)((diff - (long)(diffMin * 60000) - (long)(diffSec * 1000)) / 10L);
				diffStr = "" + finalSign + diffMin / 10 + "" + diffMin % 10 + ":" + diffSec / 10 + "" + diffSec % 10 + ":" + diffCent / 10 + "" + diffCent % 10;
				TextRenderer.drawString(time, (GameData.screenWidth >> 1) - 55, yOff += 8);
				TextRenderer.drawString(diffStr, GameData.screenWidth >> 1, yOff);
				TextRenderer.setFont(2);
				yOff += 8;
				TextRenderer.drawString(GameData.texts.getString(90).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 8);
				if(GameData.stageTimes[GameData.track] <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				// The total compares the summed stage times with the summed scaled pars, so each
				// stage's percentage is truncated separately before adding. Example: pars 40000,
				// 50000 and 60000 at 95 percent give 38000 + 47500 + 57000 = 142500.
				long totalTime = GameData.stageTimes[GameData.track] + GameData.stageTimes[GameData.track - 1] + GameData.stageTimes[GameData.track - 2];
				long totalThreshold = GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L +
						GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L +
						GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L;
				stageMin = (int)(totalTime / 60000L) % 100;
				stageSec = (int)totalTime / 1000 - stageMin * 60;
				stageCent = (int)((totalTime - (long)(stageMin * 60000) - (long)(stageSec * 1000)) / 10L);
				time = "" + stageMin / 10 + "" + stageMin % 10 + ":" + stageSec / 10 + "" + stageSec % 10 + ":" + stageCent / 10 + "" + stageCent % 10;
				diff = totalThreshold - totalTime;
				// The font for the total row is settled here, by the comparison of the two sums.
				if(totalTime <= totalThreshold) {
					TextRenderer.setFont(3);
					finalSign = "- ";
				} else {
					TextRenderer.setFont(4);
					finalSign = "+ ";
					diff *= -1L;
				}

				diffMin = (int)(diff / 60000L) % 100;
				diffSec = (int)diff / 1000 - diffMin * 60;
				diffCent = (int)((diff - (long)(diffMin * 60000) - (long)(diffSec * 1000)) / 10L);
				diffStr = "" + finalSign + diffMin / 10 + "" + diffMin % 10 + ":" + diffSec / 10 + "" + diffSec % 10 + ":" + diffCent / 10 + "" + diffCent % 10;
				TextRenderer.drawString(time, (GameData.screenWidth >> 1) - 55, yOff += 8);
				TextRenderer.drawString(diffStr, GameData.screenWidth >> 1, yOff);
				GameData.graphics.setColor(8947848);
				// The two rules sit at centre - 40 and centre + 32. The first separates the header
				// from the stage rows, and the second separates the stage rows from the total.
				GameData.graphics.drawLine((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 40, (GameData.screenWidth >> 1) + 60, (GameData.screenHeight >> 1) - 40);
				GameData.graphics.drawLine((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) + 32, (GameData.screenWidth >> 1) + 60, (GameData.screenHeight >> 1) + 32);
			default:
		}
	}

	/**
	 * Draws the speed at the bottom right as three separately placed digits plus a unit label, and
	 * the gear in a small box at the bottom centre.
	 */
	public static void drawSpeedometer(int speed, int gear) {
		// Gear 0 is shown as N, negative gears as R
		int gearDisplay = gear;
		if(gear == 0) {
			gearDisplay = 10;
		} else if(gear < 0) {
			gearDisplay = 11;
		}

		// Keeps only the last three digits, so 1234 displays as 234; leading zeros are drawn, so
		// 87 shows as 087.
		speed %= 1000;
		int tensX;
		int onesX;
		switch(GameData.layout) {
			case 0:
				// Each digit is centred on its own column, one width of '8' apart, so narrow
				// digits do not shift their neighbours. The hundreds column sits 3 such widths
				// left of the point scaleX(26) in from the right edge, tens 2 widths and ones 1.
				int hundredsX = GameData.screenWidth - ImageLoader.scaleX(26) - 3 * TextRenderer.getTextWidth("8") - (TextRenderer.getTextWidth("" + speed / 100 + "") >> 1);
				tensX = GameData.screenWidth - ImageLoader.scaleX(26) - 2 * TextRenderer.getTextWidth("8") - (TextRenderer.getTextWidth("" + speed % 100 / 10 + "") >> 1);
				onesX = GameData.screenWidth - ImageLoader.scaleX(26) - TextRenderer.getTextWidth("8") - (TextRenderer.getTextWidth("" + speed % 10 + "") >> 1);
				TextRenderer.drawString("" + speed / 100 + "", hundredsX, GameData.screenHeight - 20);
				TextRenderer.drawString("" + speed % 100 / 10 + "", tensX, GameData.screenHeight - 20);
				TextRenderer.drawString("" + speed % 10 + "", onesX, GameData.screenHeight - 20);
				// The unit label starts half a digit width left of that point, so it follows right
				// after the ones digit.
				TextRenderer.drawString(" km/h", GameData.screenWidth - ImageLoader.scaleX(26) - (TextRenderer.getTextWidth("8") >> 1), GameData.screenHeight - 20);
				GameData.graphics.setColor(0);
				// Draws a black filled box 16 by 17 with a 13 by 14 outline one pixel inside it,
				// centred horizontally near the bottom.
				GameData.graphics.fillRoundRect((GameData.screenWidth >> 1) - 7, GameData.screenHeight - 23, 16, 17, 2, 2);
				GameData.graphics.setColor(46847);
				GameData.graphics.drawRoundRect((GameData.screenWidth >> 1) - 6, GameData.screenHeight - 22, 13, 14, 2, 2);
				String gearText = "" + gearDisplay + "";
				if(gearDisplay == 10) {
					gearText = "N";
				} else if(gearDisplay == 11) {
					gearText = "R";
				}

				// The gear text is centred on the box using its own width, then shifted 1 pixel
				// right.
				TextRenderer.drawString(gearText, (GameData.screenWidth >> 1) - (TextRenderer.getTextWidth(gearText) >> 1) + 1, GameData.screenHeight - 22);
			default:
		}
	}
}
