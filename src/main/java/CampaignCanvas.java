/*
 * Drives the game's front end as a MIDP canvas: a logo intro, an icon-based main menu, an about
 * screen, a campaign map for choosing a mission, and a two-tab briefing before a level starts. The
 * integer screenState decides both what paint draws and how keyPressed reads keys.
 * activateSelection moves forward through the states and goBack returns to the menu. A thread
 * started by the constructor calls repaint every 50 ms, so the paint counter kept in BattleScreen
 * acts as the clock for the intro delay and the arrow blink. Per-mission data sits in parallel
 * arrays indexed by missionIndex, which the map keys keep between 0 and Mid.savedLevel.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CampaignCanvas
	extends Canvas 
	implements Runnable
{
	/**
	 * Screen codes used here: 1 main menu, 4 about, 6 campaign map, 7 mission briefing; set by the
	 * constructor, activateSelection and goBack.
	 */
	public int screenState;
	private int lastPaintState;
	private int subMenuIndex = 0;
	/**
	 * 0 shows the mission briefing tab, 1 the special info tab; it also picks which 20 px strip of
	 * folderImage is drawn as the header, and it is not reset when the briefing is reopened.
	 */
	private int briefTab = 0;
	/**
	 * Vertical offset applied with g.translate on the briefing screen; UP keeps it at or below 0,
	 * DOWN lowers it by 10 per press, and switching tabs resets it.
	 */
	private static int scrollY = 0;
	/**
	 * Selects both the menuItems label and the icon cell cut from menuIcons; it wraps over 0..3,
	 * and its order matches the cases in activateSelection.
	 */
	int menuIndex = 0;	
	private static Mid midlet;	
	
	/**
	 * titleFont is used for headings and the bottom mission line, smallFont for map labels and
	 * briefing body text.
	 */
	private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
							   Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		smallFont = Font.getFont(Font.FACE_SYSTEM, 
								 Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static int titleY = 30;
	/**
	 * Top edge of the menu icon; the item label is drawn 10 px above it.
	 */
	private static int menuTop = 65;	
	/**
	 * cellWidth and cellHeight are the size of one icon in the menuIcons strip, used to clip out a
	 * single cell.
	 */
	int cellWidth = 25, cellHeight = 25, spacing = 15;
	
	String[] menuItems = {"NEW CAMPAIGN", "ABOUT", "SOUND ", "EXIT"};
	
	boolean running = true;
	
	/**
	 * Shared index into missionNames, missionBriefings, specialInfos, victoryPoints, forceCounts
	 * and the label position arrays, so every one of them must keep six entries in the same
	 * mission order.
	 */
	public static int missionIndex = 0;
	public static final String[] missionNames = {"Boot Camp", "Normandy",
										  "Carentan", "Arnhem", "Bastogne",
										  "The Rhine" };
								   
   /**
    * Shown word-wrapped in smallFont under the mission title on briefing tab 0.
    */
   public static final String[] missionBriefings = {
		  "May 1944: We're going to make you " +
		  "a lean and mean commander if it's the last thing we do! " +
		  "Your target is a hidden infantry group. You will start " + 
		  "near the farm houses. You need to search and destroy " +
		  "the target and take the victory point (axis flag). " +
		  "Read the intel report ->", // Boot Camp
		  
		  "June 6,1944: Training is over, this is the real " +
		  "thing! " +
		  "The 101st Airborne has been dropped behind the beaches ahead of D-Day. " +
		  "You must secure the elevated roads leading inland to provide " +
		  "a pathway for allied armor. If you are unsuccessful the invasion " +
		  "beaches will be open to a German Panzer counterattack", // Normandy
		  
		  "June 12,1944: Allied forces have established a front just in from " +
		  "the beaches. The village of Carentan is proving to be difficult " +
		  "to capture. Your forces have been volunteered to drive out the defenders. "+
		  "Thank you Commander!", // Carentan
		  
		  "Sept 18,1944: Operation Market Garden, the largest airborne assault " +
		  "in history, is under way. This operation aims to capture a series of " +
		  "key bridges ahead of the advancing British XXX Armour Corp so " +
		  "they may advance into Germany. Failure is not an option, Commander", // Arnhem
		  
		  "Dec 14,1944: The Germans have surprised us with a show of strength at " +
		  "the Bulge. We know the conditions around Bastogne are horrendous but " +
		  "the line must be held and Bastogne must be taken back. " +
		  "Just survive the onslaught!", // Bastogne
		  
			"Feb 12,1945: Operation Market Garden may have failed and Bastogne was " +	
			"rough, but those battles have drained the Germans. Our forces are " +
			"at the Rhine and will cross into Germany. The German Panzer divisions " +
			"will put up a fight here no doubt. Don't let them stop the drive towards Berlin!"};
			
   /**
    * Shown word-wrapped on briefing tab 1, above the victory point list.
    */
   public static final String[] specialInfos = {
		  "o Select a unit with the * key\n" +
		  "o Press 0 to give it an order\n" +
		  "o Press the number of the order\n" +
		  "o Use the arrow keys to choose a target coordinate\n" +
		  "o Press 5 to place the target point\n" +
		  "o To take a Vic Pt a unit must be within 40m.", // Boot Camp
		  
		  "We know the Germans have elite infantry units in the crossroads area. " +
		  "Beware of dug in Machine Guns.\n\n" +
		  "HINT! Your targetting line's color shows how good your Line Of Sight is:\n" +
		  " Bright green - good LOS\n"+
		  " Dark green - obstructed LOS\n"+
		  " Black - Blocked LOS", // Normandy
		  
		  "You have numerical superiority over the defenders but they have the " +
		  "better position in the town. Recon spotted a Panzer unit in the vicinity\n\n" +
		  "HINT! Some terrain gives you cover. A Unit's current cover is shown on " +
		  "the console. Buildings provide the most protection.", // Carentan
		  
		  "Latest intelligence reports show the presence of unexpected Panzer divisions " +
		  "in the Arnhem region. Use your Anti-Tank forces wisely\n\n" +
		  "HINT! Infantry and machine guns won't hurt a tank much from long range, but " +
		  "they can do damage by approaching within grenade range.", // Arnhem
		  
		  "Your forces are outnumbered but more experienced than the Germans. " +
		  "A fighting withdrawal followed by a counterattack may work.",  // Bastogne
		  
		  "Prepare for a major tank battle. Use any protection available wisely to " +
		  "remain out of Line-of-Sight to most of the enemy tanks."};
		  
		  
		  
			
	/**
	 * Built once at class initialisation from BattleScreen.locationNames as a comma-separated list
	 * per mission; some names appear in more than one mission.
	 */
	public static final String[] victoryPoints = {
											  // boot camp
											  BattleScreen.locationNames[0]+ ", "+ BattleScreen.locationNames[1],
		// normandy
											  BattleScreen.locationNames[2] + ", "+	
													 BattleScreen.locationNames[3] +
													", " +	BattleScreen.locationNames[4], 
											  // carentan 
											  BattleScreen.locationNames[5] + ", " +
													 BattleScreen.locationNames[6] + 
													 ", " + BattleScreen.locationNames[7],
											  // arnhem											  
											  BattleScreen.locationNames[1] + ", " +
													 BattleScreen.locationNames[8] + 
													 ", " + BattleScreen.locationNames[9],
											  // bastogne
											  BattleScreen.locationNames[10] + ", " +
													 BattleScreen.locationNames[11] + 
													 ", " + BattleScreen.locationNames[12],
											  // the rhine
											  BattleScreen.locationNames[13] + ", " +
													BattleScreen.locationNames[14]+
													", " + BattleScreen.locationNames[2]};
											 
					   
	/********************* CAMPAIGN VALUES *************************/									
	// force composition values for Mission Briefing specs
	public int[][] forceCounts = { {1,0,0,1},   // boot camp
								   {2,0,0,1},   // normandy
								   {2,1,0,1},   // carentan
								   {3,1,1,0},   // arnhem
								   {2,1,1,1},   // bastogne
								   {0,0,4,0} }; // the rhine
						
	
	Image splashImage;
	Image menuIcons;	
	/**
	 * Holds stacked 20 px tab headers: rows 0-19 are drawn for tab 0 and rows 20-39 for tab 1.
	 */
	Image folderImage; // for campaign briefings
	Image mapImage; // campaign map
	/**
	 * Strip of 12 px unit icons; cell i matches column i of forceCounts.
	 */
	Image unitIcons;
	/**
	 * Two 7 px wide arrow halves side by side: the first half is the left arrow, the second the
	 * right.
	 */
	private static Image arrowImage;
	
	/**
	 * Both logos are drawn only during the intro phase of paint.
	 */
	private Image topLogo;
	private Image bottomLogo;
	
	/**
	 * Screen size is read once in the constructor and used for all later layout.
	 */
	int screenWidth;
	int screenHeight;	
	
	/****************** CAMPAIGN VALUES ****************/	
	// positions of the mission names on the campaign map
	private static final int[] missionLabelX = {3,15,30,70,70,60},
		missionLabelY = {10,40,58,6,40,20};

	/**
	 * The map is centred horizontally and pinned to the top; mapX goes negative if the image is
	 * wider than the screen.
	 */
	private static int mapX, mapY; // topleft of map	
	
	private static int tickCount = 0;
	
	/**
	 * Set just before a level is started so that exactly one paint shows "loading..."; paint
	 * clears it.
	 */
	boolean loading = false;
	
	/**
	 * Images load in sequence inside one try block, so an IOException stops the remaining loads
	 * and is only printed.
	 */
	CampaignCanvas(Mid midlet) {
		this.midlet = midlet;

		try {
			splashImage = Image.createImage("/splash.png");
			folderImage = Image.createImage("/folders.png");
			mapImage = Image.createImage("/campaignMap2.png");
			menuIcons =	Image.createImage("/menuIcons.png");
			unitIcons =	Image.createImage("/unitIcons.png");
			arrowImage = Image.createImage("/y.png");
			
			topLogo = Image.createImage("/vlmlogo.png");
			bottomLogo = Image.createImage("/gflogo.png");						
		}
		catch (IOException e) {
			e.printStackTrace();
		}								
		
	 	screenWidth = getWidth();
		screenHeight = getHeight();
		System.out.println("menus " + screenWidth + "x" + screenHeight);
	 				  
		// campaign map stuff	 			  
	  mapX = (screenWidth - mapImage.getWidth()) /2;
		mapY = 0;
		
		// Always starts on the main menu.
		screenState = 1; // main menu
		
		// The sound setting must be loaded before the thread starts, because run reads it to
		// decide whether to start the music.
		Mid.loadSoundSetting(); // load the current sound setting 
		Mid.loadLevel(); // load saved level
		
		// Started last so that all fields are set before the first repaint from the thread.
		Thread gameThread = new Thread(this);
		gameThread.start();
	}	
	
	/**
	 * A NullPointerException raised while drawing is printed and the rest of that frame is
	 * skipped.
	 */
	protected void paint(Graphics g) {
		       		
		try {		
			// This counter is shared with BattleScreen and grows by one per paint; with the thread
			// repainting every 50 ms, 40 paints come to about two seconds of intro.
			BattleScreen.paintCount++; // for blinking stuff		
			int y; // temp var
			
			// Until the counter reaches 40, only the brown logo screen is drawn and the menu
			// states are not painted.
			if (BattleScreen.paintCount < 40) {
				// paint the logos for about 2 seconds
				g.setColor(0x574027);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				g.drawImage(topLogo, screenWidth>>1, 20, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(bottomLogo, screenWidth>>1, 50, Graphics.HCENTER | Graphics.TOP);
				return;
			}
										
			 // clear screen
		 	g.setColor(0x000000);
		 	// Black background under every state; the about and briefing cases then paint over it.
		 	g.fillRect(0, 0, screenWidth, screenHeight);
		 		 		 
			// draw the submenu/game screen
	  		switch (screenState) {			 	
				case 1:
				    // draw splash screen
			 		g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
					
					// draw menu item
					int menuX = (screenWidth - cellWidth)>>1;
					// Clip to one cell and shift the whole strip left by menuIndex cells so only
					// the chosen icon shows; e.g. menuIndex 2 with cellWidth 25 draws the strip at
					// menuX-50, exposing its pixels 50-74.
					g.setClip(menuX, menuTop, cellWidth, cellHeight);
					g.drawImage(menuIcons, menuX - menuIndex * cellWidth, menuTop,
						Graphics.TOP | Graphics.LEFT);
						
					// reset clip
					g.setClip(0, 0, screenWidth, screenHeight);										
					// Centres a 7 px row inside the cell: (25-7)>>1 = 9, so the arrows sit 9 px
					// below menuTop.
					y = menuTop + ((cellHeight - 7)>>1);
					
					// The indent is 1 for two paints and 0 for the next two, so the arrows twitch
					// outward by a pixel.
					int arrowX, arrowIndent = BattleScreen.paintCount % 4 < 2 ? 1: 0;									
					
					// left arrow					
					arrowX = menuX-1 - (7 + arrowIndent);
					// Left arrow is the first 7 px of arrowImage; with indent 1 it sits at
					// menuX-9.
					g.setClip(arrowX, y, 7, 10);
					g.drawImage(arrowImage, arrowX, y, Graphics.LEFT | Graphics.TOP);
											
					// right arrow is the second half of the arrow image
					arrowX = menuX-1 + cellWidth + arrowIndent;
					g.setClip(arrowX, y, 7, 10);
					// Drawing the image 7 px left of the clip exposes its second half, the right
					// arrow.
					g.drawImage(arrowImage, arrowX - 7, y, Graphics.LEFT | Graphics.TOP);					
					
					// reset clip
					g.setClip(0,0, screenWidth, screenHeight);
					
					// display menu item name above the icon
					String itemText = menuItems[menuIndex];
					// Only the SOUND item gets a suffix, naming the current mode: 0 all, 1 off, 2
					// music only, 3 effects only.
					if (2 == menuIndex) {
						// sound setting
						switch (Mid.soundSetting) {
							case 0:
								itemText += "- ALL"; break;
							case 1:
								itemText += "- OFF"; break;
							case 2:
								itemText += "- MUSIC ONLY"; break;
							case 3:
								itemText += "- FX ONLY"; break;
						}		
					}

				 	BitmapFont.drawText(g, itemText, screenWidth/2, menuTop-10,
				 		0, Graphics.HCENTER | Graphics.TOP, false);
				 			 				 
					break;
				case 4: // about
				
				// MIDP setColor ignores the top byte, so this is the same brown as the intro.
				g.setColor(0xFF574027);
				g.fillRect(0,0,screenWidth, screenHeight);
					
				g.setColor(0xa4aa8b);
				
				// draw about text				
					y = 20; // start with some top spacing
					  
					g.setFont(titleFont);										
					g.drawString("------ Campaign 1944 ------", screenWidth/2, 
						y, Graphics.HCENTER | Graphics.TOP);
					y += 30;
				
					BitmapFont.drawText(g, "by", 10, y, screenWidth-20, Graphics.HCENTER | Graphics.TOP, false);
					y += 8;
					
					BitmapFont.drawText(g, "ALEX MORROW", 10, y, screenWidth-20, Graphics.HCENTER | Graphics.TOP, false);
					y += 8;
					
					BitmapFont.drawText(g, "and", 10, y, screenWidth-20, Graphics.HCENTER | Graphics.TOP, false);
					y += 8;
					
					BitmapFont.drawText(g, "SAM WELLER", 10, y, screenWidth-20, Graphics.HCENTER | Graphics.TOP, false);
					
				 	// Measured with titleFont, which is still current from the heading, so the
				 	// credit line sits one font height above the bottom.
				 	int bottom = getHeight() - (g.getFont()).getHeight(); 
					g.setColor(0xffffff);
					
					// draw the credit line
					g.drawString("acmegames 2004", screenWidth/2, 
					 			  bottom , Graphics.HCENTER | Graphics.TOP);
					
					
					// draw the about icon at the bottom of the screen
					bottom -= cellHeight+5;
					// The strip is drawn one cell to the left of the centred clip, so its second
					// icon shows, the same one as the ABOUT menu entry.
					g.setClip(screenWidth/2 - (cellWidth/2), bottom, cellWidth, cellHeight); 
					g.drawImage(menuIcons, 
						screenWidth/2 - cellWidth - (cellWidth/2),
					  	bottom,
					  	Graphics.TOP | Graphics.LEFT);
					
					g.setClip(0, 0, screenWidth, screenHeight);					
					break;				
					
				case 6: // Campaign Map/Levels
			    g.setColor(0x000000);
			    // Clears only the band below the map image.
			    g.fillRect(0, mapImage.getHeight(), screenWidth, screenHeight - mapImage.getHeight());
			     
			     g.drawImage(mapImage, mapX, mapY,
			    		Graphics.TOP|Graphics.LEFT);
			    		
			    g.setFont(smallFont);    		
					// Labels are numbered from 1 and placed at fixed offsets from the map's
					// top-left corner.
					for (int i = 0; i < missionNames.length; i++) {
						String text = (i+1) + " " + missionNames[i];
						
						int textX = mapX + missionLabelX[i],
							textY = mapY + missionLabelY[i];
						
						// draw shadow
						g.setColor(0x000000);
						// A black copy one pixel down and right gives each label a shadow.
						g.drawString(text, textX+1, textY+1, Graphics.TOP|Graphics.LEFT);
							
						// Missions up to Mid.savedLevel are unlocked and drawn white; later ones
						// are light grey.
						if (i <= Mid.savedLevel)
							g.setColor(0xffffff);
						else 
							g.setColor(0xd0d0d0);
							
						g.drawString(text, textX, textY, Graphics.TOP|Graphics.LEFT);
						
						// The ring is two rectangles one pixel apart, a grey shadow first and then
						// one in the label's own colour.
						if (missionIndex == i) {
							// draw a ring around the selected location
							int ringWidth = smallFont.stringWidth(text) + 4, 
								ringHeight = smallFont.getHeight() + 4;
							
							// draw shadow
							int oldColor = g.getColor();
							g.setColor(0x707070);
							g.drawRect(textX - 1, textY - 1, ringWidth, ringHeight);
							
							g.setColor(oldColor);
							
							// draw top	
							g.drawRect(textX - 2, textY - 2, ringWidth, ringHeight);											
						}
					}
					        		    
			    g.setFont(titleFont);
			    g.setColor(0xFF7800);
			    // Names the selected mission along the bottom edge in orange.
			    g.drawString("Mission: " + missionNames[missionIndex], 5, 
			    	screenHeight - titleFont.getHeight(), Graphics.TOP|Graphics.LEFT);
					
					break;
				
				case 7: // level briefing
					int textIndent = 5;
			    int viewTop = 20;
					
					// display loading text at first
					if (loading) {
						g.setColor(0xffffff);
						g.drawString("loading...", screenWidth/2, screenHeight/2,
							Graphics.TOP | Graphics.HCENTER);
							
						loading = false;
							
						break;						
					}											
					
			    g.setColor(0x000000); // clear screen
			    g.fillRect(0, 0, screenWidth, viewTop);	
			    
			    // The header is drawn before the translate, so scrolling never moves it.
			    g.setClip(0,0,screenWidth, viewTop);    				
					g.drawImage(folderImage, 0, -viewTop*briefTab,
			    	Graphics.TOP|Graphics.LEFT);
			    
					// fill in campaign report
			    g.setClip(0,viewTop,screenWidth, screenHeight - viewTop);    				
			    g.setColor(0xd2b8ab);
			    g.fillRect(0, viewTop, screenWidth, screenHeight - viewTop);
			    
			    // highlighted text			    			    					    				    
					g.setColor(0x604e29);
					g.setFont(titleFont);
					
					// scrollY is zero or negative, so the body content moves up as the player
					// scrolls down.
					g.translate(0, scrollY);      				
					y = viewTop;				
					if (0 == briefTab) { // mission briefing
						g.drawString("MISSION: " + missionNames[missionIndex], 
												textIndent, y, Graphics.TOP|Graphics.LEFT);
						
						y += 16;
						
						g.setFont(smallFont);
						
						// draw the wrapped briefing text
						y += BitmapFont.drawWrappedText(g, missionBriefings[missionIndex],
							textIndent, y, screenWidth - textIndent*2,
							Graphics.TOP|Graphics.LEFT, true);										
						
						// draw the box behind the forces info
						g.setColor(0x746255);
						// Fixed 40 px box behind the heading and the row of icons.
						g.fillRoundRect(2,y, screenWidth-4, 40, 10, 10);
						
						// draw the offensive forces info  
						g.setColor(0xffffff);
						g.setFont(titleFont);
						
						g.drawString("Your Forces",
							textIndent, y,
							Graphics.TOP | Graphics.LEFT);
						
						y += 16;
						g.setFont(smallFont);
						
						// draw force icons
						int iconSize = 12;
						
						// Four unit types, each a 12x12 icon with a white fill and black border
						// plus its count; textIndent grows by 30 per entry, so entry i sits at x =
						// 5 + 30*i.
						for (int i = 0; i <= 3; i++) {
							g.setClip(textIndent, y, screenWidth, screenHeight);
							g.setColor(0xffffff);
							g.fillRect(textIndent, y, iconSize-1, iconSize-1);
							
							// Clip to one icon cell while the strip is shifted left by i*12.
							g.setClip(textIndent, y, iconSize, iconSize);					
							g.drawImage(unitIcons, textIndent - i*iconSize,
								y, Graphics.TOP|Graphics.LEFT);					
				
							g.setColor(0x000000);
							g.drawRect(textIndent, y, iconSize-1, iconSize-1);
							
							// Widen the clip again so the count text beside the icon is not cut
							// off.
							g.setClip(textIndent, y, screenWidth, screenHeight);
							
							BitmapFont.drawText(g, 
								Integer.toString(forceCounts[missionIndex][i]),
								textIndent + iconSize + 1, 
								y, 0, Graphics.TOP | Graphics.LEFT, false);					

						textIndent += 30;
						}																		
					}
					else { // Special Info, Victory Points
						// Tab 1 follows the same layout as tab 0, with the victory point list in
						// place of the force icons.
						g.drawString("Special Info",
							textIndent, y,
							Graphics.TOP | Graphics.LEFT);
						
						y += 16;
						
						g.setFont(smallFont);
						
						// draw the wrapped info text
						y += BitmapFont.drawWrappedText(g, specialInfos[missionIndex],
							textIndent, y, screenWidth - textIndent*2,
							Graphics.TOP|Graphics.LEFT, true);										
						
						// draw the box behind the victory points info
						g.setColor(0x746255);
						g.fillRoundRect(2,y, screenWidth-4, 40, 10, 10);
						
						// draw the victory points info  
						g.setColor(0xffffff);
						g.setFont(titleFont);
						
						g.drawString("Victory Pts",
							textIndent, y,
							Graphics.TOP | Graphics.LEFT);
						
						y += 16;
						g.setFont(smallFont);						
						
						y += BitmapFont.drawWrappedText(g, victoryPoints[missionIndex],
							textIndent, y, screenWidth - textIndent*2,
							Graphics.TOP|Graphics.LEFT, false);										
											
					}
					break;
					
			} // end switch (screenState)
											
			lastPaintState = 0;			
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A held key acts like repeated presses, so holding a direction keeps cycling or scrolling.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	/**
	 * Keys 5, 4, 6, 8 and 2 act the same as FIRE, LEFT, RIGHT, DOWN and UP. Only select, left and
	 * right call repaint here; up and down changes appear on the thread's next repaint.
	 */
	protected void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		boolean needRepaint = false;	
		
		if (KEY_NUM5 == keyCode ||
			Canvas.FIRE == gameAction) {
			// select action
			activateSelection();
			
			needRepaint = true;
		}
		else if (KEY_NUM4 == keyCode || Canvas.LEFT == gameAction) {
			needRepaint = true;
			
			// LEFT movement of menu
			if (screenState == 1) {
				--menuIndex;
				// Wraps to the last entry, so LEFT from the first item lands on EXIT.
				if (menuIndex < 0)
					menuIndex = menuItems.length -1;				
			}				
			else if (screenState == 6) {
				--missionIndex;
				if (missionIndex < 0)
					missionIndex = Mid.savedLevel;
			}
			else if (7 == screenState && briefTab == 1) {
				// switch to mission info tab
				briefTab = 0;
				scrollY = 0;
			}
			else
				goBack();				
		}		
		else if (KEY_NUM6 == keyCode || Canvas.RIGHT == gameAction) {
			needRepaint = true;
			
			// RIGHT movement of menu
			if (screenState == 1) {
				menuIndex++;
				if (menuIndex >= menuItems.length)
					menuIndex = 0;
			}			
			else if (screenState == 6) {
				missionIndex++;
				if (missionIndex > Mid.savedLevel)
					missionIndex = 0;				
			}				
			else if (screenState == 7) {
			 // switch to special info tab
	   		briefTab = 1;
	   		scrollY = 0;				
			}
			
		}
		else if (KEY_NUM8 == keyCode || Canvas.DOWN == gameAction) {
			if (screenState == 6) {
				// On the map, DOWN steps forward like RIGHT and wraps back to the first mission.
				++missionIndex;
				if (missionIndex > Mid.savedLevel)
					missionIndex = 0;
			}
			else if (7 == screenState) {
				// Each press moves the briefing content up by 10 px.
				scrollY -= 10;
			}			
		}
		else if (KEY_NUM2 == keyCode || Canvas.UP == gameAction) {
			if (screenState == 6) {
				--missionIndex;
				if (missionIndex < 0)
					missionIndex = Mid.savedLevel;
			}
			else if (7 == screenState) {
				scrollY += 10;
				// Keeps the content from being pulled below its starting position.
				if (scrollY > 0)
					scrollY = 0;
			}			
		}
		
		if (needRepaint) {
			repaint();
		}
	}
	
	private void activateSelection() {
		// Forward step for each screen: the menu opens the map, the about screen or EXIT, or
		// cycles the sound mode; the map opens the briefing; the briefing starts the level.
		switch (screenState) {	 		
	 		case 1: // main menu
	 			switch (menuIndex) {
	 				case 0: // new campaign
	 					screenState = 6; // campaign select screen
	 					break;
	 				case 1:
	 					screenState = 4; // about
	 					break;
	 				case 2: // sound setting 
	 				
	 					// cycle through the sound setting
	 					Mid.soundSetting = (Mid.soundSetting + 1) % 4;
	 					
	 					// Music runs only in mode 0 (all) and mode 2 (music only); the other modes
	 					// stop it.
	 					if (0 != Mid.soundSetting && 2 != Mid.soundSetting) 
							Mid.stopMidi(); // turn off music if need be
						else
							Mid.playMidi("/march.mid",-1); // or start it again

							// Runs after either branch, so each change to the setting is saved.
							Mid.saveSoundSetting();
	 				
	 					break;	 							 				
	 				case 3:
	 					midlet.destroyApp(true);
	 					break;
	 				}
	 			break;	 			
	 			
	 		case 6: // campaign selection screen
	 			// briefTab and scrollY are left as they were, so the briefing reopens on the tab
	 			// last viewed.
	 			screenState = 7; // briefing screen
	 			
	 		  // serviceRepaints makes the new screen paint before this call returns.
	 		  repaint(); 
	 		  serviceRepaints();
	 			break;
	 			
	 		case 7: // level briefing
	 			
	 			// paint 'loading' in case it takes a while to generate level
	 			loading = true;
	 			repaint(); 
	 			// Forcing the paint now puts "loading..." on screen before startLevel, which may
	 			// take a while.
	 			serviceRepaints();
			
	 			midlet.startLevel(missionIndex);
	 			break;
	 	}
	}	
	
	
	/**
	 * Every state returns to the main menu.
	 */
	private void goBack() {
		switch (screenState) {
			default:
		 		screenState = 1;
		 		subMenuIndex = 0;
		 		break;
		}		 	
	}
	
	
	/**
	 * Starts the march music if the saved mode allows it, then repaints about every 50 ms until
	 * running is cleared; an interrupt only cuts one sleep short.
	 */
	public void run() {	
		
		if (0 == Mid.soundSetting || 2 == Mid.soundSetting) 
			Mid.playMidi("/march.mid",-1);
				
		// instead of using timer, I update display with a thread
		while (running) {
			tickCount++;	
		 	// and draw again
			repaint();
				
			try {
				Thread.sleep(50);
			} catch (InterruptedException i) {}
		}
		
	} 
	
	
	void releaseImages() {
      // Clearing this ends the repaint loop after its current sleep.
      running = false;  
      
      // Drops the large screen images; the logos and the static arrow image are kept.
      splashImage = null;      
      mapImage = null;
      folderImage = null;      
      menuIcons = null;
      unitIcons = null;	  
  }

  
}
