/*
 * A screen that clears to black each frame and draws text or images depending on stage. In stage 0
 * it shows a purchase prompt with a scrolling dialog and handles keys: one sends a purchase SMS,
 * one starts the slideshow, and two move the dialog. In any other stage it shows three full-screen
 * images for 8 seconds each, timed from startTime, and then closes through the switcher. load
 * builds the images and dialog and sets stage 1, and unload drops the images and marks the screen
 * as unloaded.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ResultScreen extends Screen
{
	//
	// cached member variables
	//
	private Image images[];
	private long	startTime;
	private boolean				active;
	private int				     stage;
	
	//
	// mutable member variables
	//
	private Callback dialog;
	
	public final void load()
	{
		GameData.setLayout((short)0);
		
		try
		{
			images = new Image[3];
			
			// Slot i loads the image numbered i + 1, scaled to the screen size.
			for(int i = 0;i < images.length;i++)
				images[i] = ImageLoader.load("/content/interface/vrally_" + (i + 1) + ".jpg", GameData.screenWidth, GameData.screenHeight);
		}
		catch(Exception ex)
		{
			// On a load failure the trace is printed and the remaining slots stay null.
			ex.printStackTrace();
		}
		
		dialog = new Callback(GameData.graphics, "Preis in Deutschland 4,99 € *zzgl. netzbetreiberabhängigen GPRS/WAP-Gebühren/Transportanteilen. Die Anwendung sendet eine SMS an die 12345, um V-Rally 3D zu kaufen. Du erhälst zur Bestätigung eine SMS mit dem Link zum Download. Dazu muss der Internet-Zugang deines Handys korrekt eingerichtet sein. Mit dem Kauf werden unsere AGB´s akzeptiert die auf unserer Website unter www.gamestudio.example einzusehen sind.", 10, 30, 30, GameData.screenWidth, GameData.screenHeight);
		
		dialog.activate(null);
		
		// Starting point for the slideshow's elapsed-time checks.
		startTime = System.currentTimeMillis();
		stage	  = 1;
		active    = true;
	}
	
	public final void pause() { }
	
	public final void unload()
	{
		images = null;
		active = false;
	}
	
	public final boolean isLoaded()
	{
		return active;
	}
	
	/**
	 * Sends one fixed text message over the wireless messaging API; the finally block closes the
	 * switcher whether sending succeeded or not.
	 */
	private static void sendPurchaseSms()
	{
		try
		{
			MessageConnection connection = (MessageConnection)Connector.open("sms://+12345");
			TextMessage message	     = (TextMessage)connection.newMessage("text");
			
			message.setPayloadText("GOF");
			
			connection.send(message);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			GameData.switcher.close();
		}
	}
	
	public final void frame(int keys)
	{
		GameData.graphics.setColor(0);
		GameData.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		
		TextRenderer.setFont(1);
		
		if(stage == 0)
		{
			String caption = "Vollversion kaufen?";
			
			// Centres the caption by subtracting half its width from half the screen width.
			TextRenderer.drawString(caption, (GameData.screenWidth >> 1) - (TextRenderer.getTextWidth(caption) >> 1), 10);
			
			TextRenderer.drawString("Ja", 10, GameData.screenHeight - 20);
			TextRenderer.drawString("Nein", GameData.screenWidth - TextRenderer.getTextWidth("Nein") - 10, GameData.screenHeight - 20);
			
			dialog.tick();
			
			// Restarts the clock before leaving stage 0, so the slideshow begins with the first
			// image.
			if((keys & 0x2000) != 0)
			{
				startTime = System.currentTimeMillis();
				stage++;
			}
			
			if((keys & 0x4000) != 0)
				ResultScreen.sendPurchaseSms();
			
			if((keys & 2) != 0)
				dialog.onForward();
			
			if((keys & 0x40) != 0)
				dialog.onBack();
		}
		else
		{
			// Elapsed time picks the image, for example 10000 ms shows the second, and from 24000
			// ms on the screen closes.
			if(System.currentTimeMillis() - startTime < 8000L)
				GameData.graphics.drawImage(images[0], 0, 0, 0);
			else if(System.currentTimeMillis() - startTime < 16000L)
				GameData.graphics.drawImage(images[1], 0, 0, 0);
			else if(System.currentTimeMillis() - startTime < 24000L)
				GameData.graphics.drawImage(images[2], 0, 0, 0);
			else
				GameData.switcher.close();
		}
	}
	
	public final void resume() { }
}
