/*
 * Boots the game: the first startApp builds the GameCanvas, shows it and starts its timer, and any
 * exception while doing so ends the MIDlet.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet
{
		private GameCanvas screen;

		public final void destroyApp(boolean unconditional){};

		public final void pauseApp(){};

		public final void startApp(){
				Display main;
				// This is skipped when a screen is already current, as when startApp runs again on
				// resume.
				if((main=Display.getDisplay(this)).getCurrent()==null){
						try {
								this.screen = new GameCanvas(this);
								Display.getDisplay(this).setCurrent(this.screen);
								this.screen.startTimer();
						}catch(Exception e){
								this.notifyDestroyed();
						}
				}
		}
}
