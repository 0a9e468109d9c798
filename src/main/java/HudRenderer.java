import javax.microedition.lcdui.Image;

public final class HudRenderer {
	private static Image[] speedFrames;

	public HudRenderer() {
	}

	public static void loadImages() {
		HudRenderer.speedFrames = new Image[12];
		int index = 0;

		try {
			for(; index < HudRenderer.speedFrames.length; ++index) {
				HudRenderer.speedFrames[index] = ImageLoader.loadImage("/content/interface/mph/" + index + "_mph.png");
			}

			ImageLoader.loadImage("/content/interface/anzeige_mph.png");
			HudRenderer.decodeCurrentTime();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	public static int[] lapTimeFields;

	// Splits the current time into minutes, seconds and hundredths.
	public static void decodeCurrentTime() {
		long time = GameData.bestTimes[GameData.track];
		lapTimeFields = new int[3];
		HudRenderer.lapTimeFields[0] = (int)(time / 60000L) % 100;
		HudRenderer.lapTimeFields[1] = (int)time / 1000 - HudRenderer.lapTimeFields[0] * 60;
		HudRenderer.lapTimeFields[2] = (int)((time - (long)(HudRenderer.lapTimeFields[0] * 60000) - (long)(HudRenderer.lapTimeFields[1] * 1000)) / 10L);
	}

	public static void drawTime(long time) {
		int minutes = (int)(time / 60000L) % 100;
		int seconds = (int)time / 1000 - minutes * 60;
		int centis = (int)((time - (long)(minutes * 60000) - (long)(seconds * 1000)) / 10L);
		String timeText = "" + minutes / 10 + "" + minutes % 10 + ":" + seconds / 10 + "" + seconds % 10 + ":" + centis / 10 + "" + centis % 10;
		TextRenderer.setFont(1);
		switch(GameData.layout) {
			case 0:
				TextRenderer.drawString(timeText, GameData.screenWidth - 50, 0);
			default:
		}
	}

	public static void drawCurrentLap() {
		String lapText = "" + HudRenderer.lapTimeFields[0] / 10 + "" + HudRenderer.lapTimeFields[0] % 10 + ":" + HudRenderer.lapTimeFields[1] / 10 + "" + HudRenderer.lapTimeFields[1] % 10 + ":" + HudRenderer.lapTimeFields[2] / 10 + "" + HudRenderer.lapTimeFields[2] % 10;
		TextRenderer.setFont(3);
		switch(GameData.layout) {
			case 0:
				TextRenderer.drawString(lapText, GameData.screenWidth - 50, 10);
			default:
		}
	}

	public static void drawResults(long[] lapTimes, byte[] sectorResults, long lapMs) {
		switch(GameData.layout) {
			case 0:
				GameData.graphics.setColor(16777215);
				GameData.graphics.fillRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 25 - 4 * lapTimes.length, 120, 50 + 8 * lapTimes.length);
				GameData.graphics.setColor(8947848);
				GameData.graphics.drawRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 25 - 4 * lapTimes.length, 120, 50 + 8 * lapTimes.length);
				TextRenderer.setFont(2);
				int yOff = (GameData.screenHeight >> 1) - 23 - 4 * lapTimes.length;
				TextRenderer.drawString(GameData.texts.getString(89).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff);
				yOff += 4;

				for(int index = 0; index < lapTimes.length; ++index) {
					int dmin = (int)(lapTimes[index] / 60000L) % 100;
					int dsec = (int)lapTimes[index] / 1000 - dmin * 60;
					int dcen = (int)((lapTimes[index] - (long)(dmin * 60000) - (long)(dsec * 1000)) / 10L);
					String timeText = "" + dmin / 10 + "" + dmin % 10 + ":" + dsec / 10 + "" + dsec % 10 + ":" + dcen / 10 + "" + dcen % 10;
					long diff;
					String sign2;
					if((diff = GameData.splitParTimes[GameData.track][index] * GameData.parTimePercent[GameData.track] / 100L - lapTimes[index]) < 0L) {
						sign2 = "+ ";
						diff *= -1L;
					} else {
						sign2 = "- ";
					}

					int diffMin = (int)(diff / 60000L) % 100;
					int diffSec = (int)diff / 1000 - diffMin * 60;
					int diffCent = (int)((diff - (long)(diffMin * 60000) - (long)(diffSec * 1000)) / 10L);
					// Per-lap difference is shown as seconds and hundredths only
					String diffStr = "" + sign2 + diffSec / 10 + "" + diffSec % 10 + ":" + diffCent / 10 + "" + diffCent % 10;
					if(sectorResults[index] == 1) {
						TextRenderer.setFont(3);
					} else {
						TextRenderer.setFont(4);
					}

					TextRenderer.drawString(timeText, (GameData.screenWidth >> 1) - 55, yOff += 8);
					TextRenderer.drawString(diffStr, GameData.screenWidth >> 1, yOff);
				}

				GameData.graphics.setColor(8947848);
				GameData.graphics.drawLine((GameData.screenWidth >> 1) - 60, yOff + 15, (GameData.screenWidth >> 1) + 60, yOff + 15);
				TextRenderer.setFont(2);
				TextRenderer.drawString(GameData.texts.getString(90).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 16);
				yOff += 4;
				if(lapMs <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				int totalMin = (int)(lapMs / 60000L) % 100;
				int totalSec = (int)lapMs / 1000 - totalMin * 60;
				int totalCent = (int)((lapMs - (long)(totalMin * 60000) - (long)(totalSec * 1000)) / 10L);
				String totalText = "" + totalMin / 10 + "" + totalMin % 10 + ":" + totalSec / 10 + "" + totalSec % 10 + ":" + totalCent / 10 + "" + totalCent % 10;
				long diff = GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L - lapMs;
				String finalSign;
				if(lapMs <= GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L) {
					TextRenderer.setFont(3);
					finalSign = "- ";
				} else {
					TextRenderer.setFont(4);
					finalSign = "+ ";
					diff *= -1L;
				}

				int ffMin = (int)(diff / 60000L) % 100;
				int ffSec = (int)diff / 1000 - ffMin * 60;
				int ffCent = (int)((diff - (long)(ffMin * 60000) - (long)(ffSec * 1000)) / 10L);
				String finalStr = "" + finalSign + ffMin / 10 + "" + ffMin % 10 + ":" + ffSec / 10 + "" + ffSec % 10 + ":" + ffCent / 10 + "" + ffCent % 10;
				TextRenderer.drawString(totalText, (GameData.screenWidth >> 1) - 55, yOff += 8);
				TextRenderer.drawString(finalStr, GameData.screenWidth >> 1, yOff);
			default:
		}
	}

	public static void drawSplits() {
		switch(GameData.layout) {
			case 0:
				GameData.graphics.setColor(16777215);
				GameData.graphics.fillRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 60, 120, 120);
				GameData.graphics.setColor(8947848);
				GameData.graphics.drawRect((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 60, 120, 120);
				TextRenderer.setFont(2);
				int yOff = (GameData.screenHeight >> 1) - 55;
				int SectionMin;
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

				yOff += 8;
				TextRenderer.setFont(2);
				TextRenderer.drawString(GameData.texts.getString(60).toUpperCase(), (GameData.screenWidth >> 1) - 55, yOff += 8);
				if(GameData.stageTimes[GameData.track - 2] <= GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L) {
					TextRenderer.setFont(3);
				} else {
					TextRenderer.setFont(4);
				}

				SectionMin = (int)(GameData.stageTimes[GameData.track - 2] / 60000L) % 100;
				int sectionSec = (int)GameData.stageTimes[GameData.track - 2] / 1000 - SectionMin * 60;
				int sectionCent = (int)((GameData.stageTimes[GameData.track - 2] - (long)(SectionMin * 60000) - (long)(sectionSec * 1000)) / 10L);
				String time = "" + SectionMin / 10 + "" + SectionMin % 10 + ":" + sectionSec / 10 + "" + sectionSec % 10 + ":" + sectionCent / 10 + "" + sectionCent % 10;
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

				SectionMin = (int)(GameData.stageTimes[GameData.track - 1] / 60000L) % 100;
				sectionSec = (int)GameData.stageTimes[GameData.track - 1] / 1000 - SectionMin * 60;
				sectionCent = (int)((GameData.stageTimes[GameData.track - 1] - (long)(SectionMin * 60000) - (long)(sectionSec * 1000)) / 10L);
				time = "" + SectionMin / 10 + "" + SectionMin % 10 + ":" + sectionSec / 10 + "" + sectionSec % 10 + ":" + sectionCent / 10 + "" + sectionCent % 10;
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

				SectionMin = (int)(GameData.stageTimes[GameData.track] / 60000L) % 100;
				sectionSec = (int)GameData.stageTimes[GameData.track] / 1000 - SectionMin * 60;
				sectionCent = (int)((GameData.stageTimes[GameData.track] - (long)(SectionMin * 60000) - (long)(sectionSec * 1000)) / 10L);
				time = "" + SectionMin / 10 + "" + SectionMin % 10 + ":" + sectionSec / 10 + "" + sectionSec % 10 + ":" + sectionCent / 10 + "" + sectionCent % 10;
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

				long totalTime = GameData.stageTimes[GameData.track] + GameData.stageTimes[GameData.track - 1] + GameData.stageTimes[GameData.track - 2];
				long totalThreshold = GameData.parTimes[GameData.track] * GameData.parTimePercent[GameData.track] / 100L +
						GameData.parTimes[GameData.track - 1] * GameData.parTimePercent[GameData.track - 1] / 100L +
						GameData.parTimes[GameData.track - 2] * GameData.parTimePercent[GameData.track - 2] / 100L;
				SectionMin = (int)(totalTime / 60000L) % 100;
				sectionSec = (int)totalTime / 1000 - SectionMin * 60;
				sectionCent = (int)((totalTime - (long)(SectionMin * 60000) - (long)(sectionSec * 1000)) / 10L);
				time = "" + SectionMin / 10 + "" + SectionMin % 10 + ":" + sectionSec / 10 + "" + sectionSec % 10 + ":" + sectionCent / 10 + "" + sectionCent % 10;
				diff = totalThreshold - totalTime;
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
				GameData.graphics.drawLine((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) - 40, (GameData.screenWidth >> 1) + 60, (GameData.screenHeight >> 1) - 40);
				GameData.graphics.drawLine((GameData.screenWidth >> 1) - 60, (GameData.screenHeight >> 1) + 32, (GameData.screenWidth >> 1) + 60, (GameData.screenHeight >> 1) + 32);
			default:
		}
	}

	public static void drawSpeedometer(int speed, int gear) {
		// Gear 0 is shown as N, negative gears as R
		int gearDisplay = gear;
		if(gear == 0) {
			gearDisplay = 10;
		} else if(gear < 0) {
			gearDisplay = 11;
		}

		speed %= 1000;
		int centimeter;
		int meter;
		switch(GameData.layout) {
			case 0:
				int speedX = GameData.screenWidth - ImageLoader.scaleX(26) - 3 * TextRenderer.getTextWidth("8") - (TextRenderer.getTextWidth("" + speed / 100 + "") >> 1);
				centimeter = GameData.screenWidth - ImageLoader.scaleX(26) - 2 * TextRenderer.getTextWidth("8") - (TextRenderer.getTextWidth("" + speed % 100 / 10 + "") >> 1);
				meter = GameData.screenWidth - ImageLoader.scaleX(26) - TextRenderer.getTextWidth("8") - (TextRenderer.getTextWidth("" + speed % 10 + "") >> 1);
				TextRenderer.drawString("" + speed / 100 + "", speedX, GameData.screenHeight - 20);
				TextRenderer.drawString("" + speed % 100 / 10 + "", centimeter, GameData.screenHeight - 20);
				TextRenderer.drawString("" + speed % 10 + "", meter, GameData.screenHeight - 20);
				TextRenderer.drawString(" km/h", GameData.screenWidth - ImageLoader.scaleX(26) - (TextRenderer.getTextWidth("8") >> 1), GameData.screenHeight - 20);
				GameData.graphics.setColor(0);
				GameData.graphics.fillRoundRect((GameData.screenWidth >> 1) - 7, GameData.screenHeight - 23, 16, 17, 2, 2);
				GameData.graphics.setColor(46847);
				GameData.graphics.drawRoundRect((GameData.screenWidth >> 1) - 6, GameData.screenHeight - 22, 13, 14, 2, 2);
				String gearText = "" + gearDisplay + "";
				if(gearDisplay == 10) {
					gearText = "N";
				} else if(gearDisplay == 11) {
					gearText = "R";
				}

				TextRenderer.drawString(gearText, (GameData.screenWidth >> 1) - (TextRenderer.getTextWidth(gearText) >> 1) + 1, GameData.screenHeight - 22);
			default:
		}
	}
}
