import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapView {
	final static int[] tileCategory = {0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,3,4,4,4,4,4,0,0,2,3};

	int targetX, targetY;
	static int scrollX = 0, scrollY = 0;
	boolean smoothScroll = true;
	final static int scrollSpeed = 8;
	
	static int viewWidth, viewHeight;
	static int mapPixelWidth, mapPixelHeight;
	static int minimapHeight, minimapWidth;
	
	volatile boolean dirty = true; // Make true if map has changed and needs to be redrawn.
	
	private boolean bufferingEnabled = true;
	private Image buffers[];
	private Graphics bufferGraphics[];
	private int bufferedX, bufferedY;
	private int currentBuffer = 0;

	private static int viewHeightTiles, viewWidthTiles;
	static int mapWidthTiles, mapHeightTiles;
	private static byte[][] tiles;
	private int separator = ' ';
	
	private static int minTileX, minTileY, maxTileX, maxTileY; // Visible tile range
	
	private static Image tileSheet;

	static Image minimap;
	private BattleScreen game;
	
	MapView(BattleScreen bs, int mapToLoad) {
		game = bs;
	    viewWidth = BattleScreen.screenWidth;
	    viewHeight = BattleScreen.screenHeight-30;
        viewHeightTiles = BattleScreen.divCeil(viewHeight, 16);
        viewWidthTiles =   BattleScreen.divCeil(viewWidth, 16);
		try {
			// The tile sheet is static and shared. It loads only when it is absent, for example
			// after dispose.
			if(tileSheet == null)
							tileSheet = Image.createImage("/CCfields2.png");
			loadMap(mapToLoad);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If loading failed, these use whatever tile counts were left from the last load.
		mapPixelWidth = mapWidthTiles * 16;
		mapPixelHeight = mapHeightTiles * 16;
	}
	
	// Draw a scaled-down overview of the map into an image for drawing on screen later.
	void buildMinimap() {
		// Square minimap; each tile is drawn as a 3x3 px dot.
		minimapHeight = 9*3;
		minimapWidth = minimapHeight;
		minimap = Image.createImage(minimapWidth, minimapHeight);
		Graphics minimapGraphics = minimap.getGraphics();
		for(int ty = 0; ty < mapHeightTiles; ++ty) {
			for(int tx = 0; tx < mapWidthTiles; ++tx) {
				byte terrain = tiles[tx][ty];
				// Base colour by terrain category
				switch(tileCategory[terrain]) {
				case 0:
					minimapGraphics.setColor(0xADAC2D);
					break;
				case 1:
					minimapGraphics.setColor(0xA6A12B);
					break;
				case 2:
					minimapGraphics.setColor(0x9C9427);
					break;
				case 3:
					minimapGraphics.setColor(0x938824);
					break;
				case 4:
					minimapGraphics.setColor(0x897C21);
					break;
				}
				// Colour overrides for specific tiles
				switch(tiles[tx][ty]) {
					case 2:
						minimapGraphics.setColor(0xD4B795);
						break;
					case 3:
						minimapGraphics.setColor(0xD4B795);
						break;
					case 4:
						minimapGraphics.setColor(0xD4B795);
						break;
					case 6:
						minimapGraphics.setColor(0x477B69);
						break;
					case 7:
						minimapGraphics.setColor(0x477B69);
						break;
				}
				// Tile indices are scaled into 27 px. On maps wider than 9 tiles the 3 px dots
				// overlap, and later tiles paint over earlier ones.
				minimapGraphics.fillRect(tx*minimapWidth / mapWidthTiles, ty*minimapHeight / mapHeightTiles, 3, 3);
			}
		}
		minimapGraphics.setColor(0);
		for(int i = 0; i < BattleScreen.victoryOwner.length; ++i){
			// Victory coordinates are in pixels, so they are scaled by the map's pixel size, not
			// its tile count.
			minimapGraphics.fillRect(BattleScreen.victoryX[i]*minimapWidth/mapPixelWidth, BattleScreen.victoryY[i]*minimapHeight/mapPixelHeight, 2, 2);
		}
	}
	
	// Parse a map file: width, height, then one tile number per entry, all separated by spaces.
	public void loadMap(int i) throws IOException {
		System.err.println(this+".loadMap - "+i);
		String mapString = BattleScreen.readText("/map"+i+".txt");
		int x=0,y=0,j=0,nextSep;
		nextSep = mapString.indexOf(separator, j);
		mapWidthTiles = Integer.parseInt(mapString.substring(j, nextSep));
		System.err.println(this+".loadMap() maxX="+mapWidthTiles);
		j = nextSep + 1; nextSep = mapString.indexOf(separator, j);
		mapHeightTiles = Integer.parseInt(mapString.substring(j, nextSep));
		System.err.println(this+".loadMap() maxY="+mapHeightTiles);
		j = nextSep + 1; nextSep = mapString.indexOf(separator, j);
		tiles = new byte[mapWidthTiles][mapHeightTiles];
		while(true) {
			// Every tile number, the last included, must be followed by the separator. Tiles are
			// read with x varying fastest into tiles[x][y].
			byte t = Byte.parseByte(mapString.substring(j, nextSep));
			j = nextSep + 1; nextSep = mapString.indexOf(separator, j);
			tiles[x][y] = t;
			if (++x >= mapWidthTiles){
				x = 0;
				if (++y >= mapHeightTiles) {
					break;
				}
			}
		}
	}

	public static int tileAt(int x, int y){
		if(x < 0 || y < 0) {
			x = 0; y = 0; // Negative coordinates read tile (0,0)
		} else {
			x /= 16; y /= 16;
		}
		return tiles[x][y];
	}
	
	// Return true if the location lies within the visible tile range
	public static boolean isOnScreen(int x, int y) {
		// clampCamera also rewrites scrollX and scrollY as a side effect.
		clampCamera();
		return (x <  (maxTileX + 1) *16  &&
			    x >  minTileX   *16  &&
			    y <  (maxTileY + 4) *16 - 30  &&
			    y >  minTileY   *16);
	}
	
	// Draw the terrain of a portion of the currently open map.
	public void drawTiles(Graphics g, int offsetX, int offsetY, int clipWidth, int clipHeight) {
		int firstTileX, firstTileY, lastTileX, lastTileY;  // tile numbers of border squares
		int pixelX, pixelY;

		pixelX = offsetX - scrollX; //vars updated to help draw area-to-draw-at, and later clip area.
		pixelY = offsetY - scrollY;
		firstTileX = pixelX / 16;
		firstTileY = pixelY / 16;
		lastTileX = (pixelX + clipWidth) / 16;
		lastTileY = (pixelY + clipHeight) / 16;
		firstTileX = Math.max(firstTileX, 0);
		firstTileY = Math.max(firstTileY, 0);
		lastTileX = Math.min(lastTileX, mapWidthTiles-1);
		lastTileY = Math.min(lastTileY, mapHeightTiles-1);
		
		for(int y = firstTileY; y <= lastTileY; ++y) {
			for(int x = firstTileX; x <= lastTileX; ++x) {
				pixelX = x*16 + scrollX;
				pixelY = y*16 + scrollY;
				// The clip is reset on every tile because clipRect only intersects with the
				// current clip. Without the reset, the previous tile's cell would shrink each
				// later clip to nothing.
				g.setClip(offsetX, offsetY, clipWidth, clipHeight);
				g.clipRect(pixelX, pixelY, 16, 16);
				// The tile sheet is five tiles wide, so tile t sits at column t%5, row t/5. The
				// whole sheet is shifted so that cell lands on the 16x16 clip. For tile 12 it is
				// drawn at (pixelX-32, pixelY-32).
				g.drawImage(tileSheet, pixelX-(tiles[x][y]%5)*16, pixelY-(tiles[x][y]/5)*16, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	// Paint the visible map terrain.
	public void paintLand(Graphics g) {
		if(!bufferingEnabled) {                             // FALLBACK/UNOPTIMISED METHOD
			drawTiles(g, 0, 0, viewWidth, viewHeight);
	        return;

		} else if(null != buffers && !dirty && bufferedX == scrollX && bufferedY == scrollY) {
			// Keep going and use cached buffer.
			g.setClip(0, 0, viewWidth, viewHeight);
			g.drawImage(buffers[currentBuffer], 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// Either no buffer, or scrolled/dirty. Repaint (reusing buffer if possible)
		int nextBuffer = (currentBuffer+1) % 2;

		if (null == buffers) {
	        try {
	        	// Make and cache images and graphics
	        	buffers = new Image[2];
	        	bufferGraphics = new Graphics[2];
	            buffers[currentBuffer] = Image.createImage(viewWidth, viewHeight);
	            bufferGraphics[currentBuffer] = buffers[currentBuffer].getGraphics();
	            buffers[nextBuffer] = Image.createImage(viewWidth, viewHeight);
	            bufferGraphics[nextBuffer] = buffers[nextBuffer].getGraphics();
	            System.gc();
	            System.out.println(this+".paintOptimisedLand() bufs inited");
	            drawTiles(bufferGraphics[currentBuffer], 0,0, viewWidth, viewHeight);
	            bufferedX = scrollX; bufferedY = scrollY;
	            System.out.println("FREE MEM AFTER BUFS INITIALISED: "+Runtime.getRuntime().freeMemory());
	        } catch(java.lang.OutOfMemoryError e) {
	        	System.err.println(this +".paintOptimisedLand() WARNING: OutOfMemoryError assigning bufs. Optimisation off.");
	        	// After one allocation failure this view always draws tiles directly.
	        	bufferingEnabled = false;
	        	drawTiles(g, 0,0, viewWidth, viewHeight);
	        	return;
	        }
	    }

		Graphics bufferGfx = bufferGraphics[nextBuffer];
	    // PAINT TO BUFF BUILD
		// Cancel existing translations and set clip size.
		bufferGfx.translate(-bufferGfx.getTranslateX(), -bufferGfx.getTranslateY());
	    bufferGfx.setClip(0,0, viewWidth, viewHeight);
	    
	    if(dirty) {          // A: Redraw everything
			drawTiles(bufferGfx, 0, 0, viewWidth, viewHeight);
	    	dirty = false;
		} else {             // B: Copy from old to new with scroll offset, repaint uncovered
		    
	    	// The shift is the scroll change since the buffer was built. If scrollX rose by 8, the
	    	// old image is copied 8 px to the right and an 8 px band on the left must be
	    	// repainted.
	    	int shiftX = scrollX - bufferedX;
	    	int shiftY = scrollY - bufferedY;
			
			// Draw previous tiles at scroll offset
		    bufferGfx.drawImage(buffers[currentBuffer], shiftX, shiftY, Graphics.TOP | Graphics.LEFT);
		    
			// These bounds keep the left or right band off the rows just repainted by the top or
			// bottom band, so the corner is not drawn twice.
			int topUncovered = 0, bottomUncovered = viewHeight;

			// Reset all translations as they interfere
			bufferGfx.translate(-bufferGfx.getTranslateX(), -bufferGfx.getTranslateY());
		    bufferGfx.setClip(0,0, viewWidth, viewHeight);

			// Repaint the bands uncovered by the scroll.
		    if(0 != shiftY) {
				if(shiftY > 0) {
					// Redraw top
					drawTiles(bufferGfx, 0,0, viewWidth, shiftY);
					topUncovered = shiftY;
				} else {
					// Redraw bottom
					drawTiles(bufferGfx, 0, viewHeight + shiftY, viewWidth, -shiftY);
					bottomUncovered = viewHeight + shiftY;
				}
			}
		    
			if(0 != shiftX) {
				if (shiftX > 0) {
					// Redraw left
					drawTiles(bufferGfx, 0, topUncovered, shiftX, bottomUncovered - topUncovered);
				} else {
					// Redraw right
					drawTiles(bufferGfx, viewWidth + shiftX, topUncovered, -shiftX, bottomUncovered - topUncovered);
				}
			}
	    }
	    // Buffer built, paint to main graphics.
	    g.drawImage(buffers[nextBuffer], 0, 0, Graphics.TOP | Graphics.LEFT);

	    // Done painting buffer, shuffle buffers and update positions.
			currentBuffer = nextBuffer;
			// These record the scroll the current buffer was built at, which is what the next
			// shift is measured from.
			bufferedX = scrollX; bufferedY = scrollY;
			bufferGfx = null;
	}

	// Smoothly move the current view towards the target scroll position, then paint.
	public void updateAndPaint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
		if(smoothScroll){ // Scroll up to scrollSpeed pixels towards target pos.
			int d = scrollX - targetX;
			// Snapping once within scrollSpeed keeps the scroll from overshooting and oscillating.
			// A gap of 5 snaps, while a gap of -20 moves by 8.
			if(Math.abs(d) <= scrollSpeed) { scrollX = targetX; }
			else if(d < 0) { scrollX += scrollSpeed;  }
			else if(d > 0) { scrollX -= scrollSpeed;  }
			d = scrollY - targetY;
			if(Math.abs(d) <= scrollSpeed) { scrollY = targetY; }
			else if(d < 0) { scrollY += scrollSpeed; }
			else if(d > 0) { scrollY -= scrollSpeed; }
		}
		clampCamera();
		paintLand(g);
		// paintLand changes the clip, so the caller's clip is put back.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	// Move the camera to ensure the map fills the entire display but doesn't scroll it too far.
	public static void clampCamera() {
		// Ensure not showing blank space on +x/+y edge
		int blankXEdge = viewWidth - mapPixelWidth;
		// Clamping to the far edge first and to 0 second means a map narrower than the view ends
		// up at 0, aligned to the left. For a 176 px view and a 160 px map, blankXEdge is 16, so
		// scrollX becomes 16 and then 0.
		if(scrollX < blankXEdge) { scrollX = blankXEdge; }
		if(scrollX > 0) { scrollX = 0; }
		int blankYEdge = viewHeight - mapPixelHeight;
		if(scrollY < blankYEdge) { scrollY = blankYEdge; }
		if(scrollY > 0) { scrollY = 0; };

		// scrollX and scrollY are 0 or negative, and a map pixel is drawn at its map position plus
		// scroll.
		minTileX = Math.max(-scrollX / 16, 0);
		minTileY = Math.max(-scrollY / 16, 0);
		maxTileX = Math.min((viewWidth - scrollX) / 16, mapWidthTiles-1);
		maxTileY = Math.min((viewHeight-30 - scrollY) / 16, mapHeightTiles-1);
	}
	
	// Smoothly centre the view on the passed unit.
	public void follow(Unit f) {
		this.smoothScroll = true;
		centerOn(f.getPosX(), f.getPosY());
	}
	
	// Centre the current view roughly on the specified location.
	public void centerOn(int x, int y) {
		// The result is not clamped here. clampCamera limits it on the next updateAndPaint.
		int newX = ((viewWidth) >> 1) - x;
		int newY = ((viewHeight) >> 1) - y;
		if(smoothScroll) {
			targetX = newX;
			targetY = newY;
		}else{
			scrollX = newX;
			scrollY = newY;
		}
	}

	public void dispose() {
		buffers = null;
		bufferGraphics = null;
		tiles = null;
		tileSheet = null;
	}
}
