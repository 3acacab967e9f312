/*
 * Settings list with four rows at fixed indices: sound, vibration, game mode and language.
 * Selecting a row cycles that setting in SettingsStore and rewrites the row's text, while any
 * other command returns to the menu screen. The update methods address rows by index 0 to 3, so
 * the constructor's order must not change.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class SettingsForm extends CustomList implements Layout {
	private GameLogic owner;
	private String vibraLabel; 
	private String soundLabel; 
	private String langLabel; 

	public SettingsForm(GameLogic owner) {
		super(Strings.get("settings"));
		this.owner=owner;
		String volume=getSoundLabel(SettingsStore.getVolume());
		soundLabel=Strings.get("sound");
		addItemWithValue(soundLabel+": "+volume,2);
		String vibra=getOnOffLabel(SettingsStore.isVibraEnabled());
		vibraLabel=Strings.get("vibra");
		addItemWithValue(vibraLabel+": "+vibra,2);
		addItemWithValue(getModeLabel(SettingsStore.getMode()),2);
		
		String locale=Strings.get(SettingsStore.getLocale());
		langLabel=Strings.get("lang");
		addItemWithValue(langLabel+": "+locale,1);
		this.setTopOffset(30);
		this.setCaptionIndex(-1);
		this.addCommand(new Command(Strings.get("back"),Command.BACK,2),1);
		this.addCommand(new Command(Strings.get("select"),Command.SCREEN,1),2);
	}

	private static String getModeLabel(int mode){
		if(mode==0) return Strings.get("classic");
		else return Strings.get("free");
	}
	/**
	 * The mode row is found by its current label text, so it must still show the old mode's label.
	 */
	private void toggleMode(){
		int oldMode=SettingsStore.getMode();
		int mode=(oldMode==0?1:0);
		SettingsStore.setMode(mode);
		setItemText(findItem(getModeLabel(oldMode)),getModeLabel(mode),null);
	}
	
	private static String getOnOffLabel(boolean value){
		if(value) return Strings.get("on");
		else return Strings.get("off");
	}

	/**
	 * Volumes 0 to 3 map to off/min/mid/max; any other value gives an empty label.
	 */
	private static String getSoundLabel(int value){
		switch(value){
			case  0:
				return Strings.get("off");
			case  1:
				return Strings.get("min");
			case  2:
				return Strings.get("mid");
			case  3:
				return Strings.get("max");
			default:
				return "";
		}
	}

	private void updateSoundItem(int volume){
		setItemText(0,soundLabel+": "+getSoundLabel(volume),null);
	}
	
	public final void updateVibraItem(boolean enabled){
		setItemText(1,vibraLabel+": "+getOnOffLabel(enabled),null);
	}

	private void updateLangItem(String value){
		setItemText(3,langLabel+": "+Strings.get(value),null);
	}
	
	/**
	 * Only "en" switches to "ru"; every other value, including "ru", becomes "en". The new locale
	 * is stored before returning.
	 */
	private static String toggleLanguage(String oldValue){
		String newValue=null;
		if(oldValue.equals("en")) newValue="ru";
		else newValue="en";
		SettingsStore.setLocale(newValue);
		return newValue;
	}
	
	public final void onCommand(Command cmd){
		// Any command other than select or the left soft key goes back to the menu.
		if(cmd!=List.SELECT_COMMAND && cmd!=this.leftCommand){
			owner.setScreen(owner.menuScreen);
			return;
		}
		String oldValue;
		String newValue;
		switch(selected){
			default: break;
			case  0:
				int volume=SettingsStore.getVolume();
				int newVolume=SoundManager.nextCycle(volume); 
				SettingsStore.setVolume(newVolume);
				updateSoundItem(newVolume);
				SoundManager.setVolumeForAll(newVolume);
				// Volume 0 also stops sounds that are already playing.
				if(newVolume==0) SoundManager.stopAll();
			break;
			case  1:
				owner.setVibra(vibraLabel,!SettingsStore.isVibraEnabled());
			break;
			case  2:
				toggleMode();
			break;
			case  3:
				oldValue=SettingsStore.getLocale();
				newValue=toggleLanguage(oldValue);
				// Reloads texts for the new locale, then refreshes the visible in-game labels and
				// background when a game is running.
				Strings.applyLocale(owner,newValue);
				if(GameLogic.running){
					StatusOverlay.setRightText(GameLogic.getEnemyLabel());
					StatusOverlay.setLeftText(GameLogic.getPlayerLabel());
					StatusOverlay.setTopText(Strings.get("your_move"));
					GameLogic.enemyField.title=Strings.get("enemy_field");
					GameLogic.userField.title=Strings.get("user_field");
					try{
						Painter.setBackground(Resources.loadSprite("back"));
					}catch(IOException ioe){
						ioe.printStackTrace();
						System.err.println("Can't load back image! :(");
					}
					Painter.setBackground(GameScreen.buildIntroImage());
				}
				// Afterwards the language row, the vibration options, the menus and the message
				// commands are rebuilt in the new language.
				updateLangItem(newValue);
				owner.showVibraOptions();
				if(GameLogic.running) owner.menuScreen.showInGameMenu();
				else owner.menuScreen.buildMainMenu();
				MessageScreens.createCommands();
			break;
		}
		// Repaints after any selection, including indices with no case.
		GameLogic.mainCanvas.repaint();
	}
}
