/*
 * MIDlet entry point holding the shared static game state: the constructor builds the Clock
 * canvas, startApp shows it and starts its loop thread, and pauseApp forwards to Clock.pause,
 * while other code reaches the canvas, sound engine and running flag through these statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet {
   public static 	Clock  canvas; 
    public static boolean soundOn = true;

    public static CGame instance;
    public static SoundPlayer     engine;

   public static boolean running = true;

   private static Display display;
   

   public CGame()
   {
      instance = this;
      canvas = new Clock();
   }
   
   public static void createEngine()
   {
       engine = new SoundPlayer();
   }
   
   
   public static void exit()
   {
      // Players are released only when bit 0 of the SoundPlayer flags is set and the engine
      // exists.
      if ((SoundPlayer.getFlags() & 0x01) != 0)
         if (engine != null)
            engine.releasePlayers();
      instance.notifyDestroyed();
   }
   

   public void startApp()
   {
      display = Display.getDisplay(this);
      display.setCurrent(canvas);

	  canvas.startThread();
   }


   public void pauseApp()
	{
		Clock.pause(); 
    }

   protected void destroyApp(boolean forced)
	{
   }


}
