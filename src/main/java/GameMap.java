/*
 * Loads a map resource into static tile, collision and unit arrays, then renders it. loadMap reads
 * the map size, two tile layers with an overlay byte for each tile, and then entity records that
 * fill GameScreen.allUnits and place the eight player units. It finishes by setting the camera and
 * calling buildCollisionMap. drawTiles paints the visible tile window in passes around
 * GameScreen.drawWorld, and drawMinimap lazily builds a 3-pixel-per-tile image and marks units on
 * it. Every array and size is static, so loadMap must finish before either draw method is used.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap
{
	public GameScreen game;
	
	/**
	 * Two layers of mapWidth*mapHeight tile ids, layer 0 first; a cell is at
	 * (y*mapWidth+x)+layer*mapWidth*mapHeight, and -1 means no tile.
	 */
	public static byte[] baseTiles;
	/**
	 * Same layout as baseTiles; 0 means a full obstacle, and 1 to 8 name a direction used both as
	 * a half-tile draw offset and as a blocked edge.
	 */
	public static byte[] overlayTiles;
	/**
	 * One byte per cell with the edge bits listed above buildCollisionMap; 127 (0x7F) sets every
	 * bit from 0x01 to 0x40.
	 */
	public static byte[] collisionFlags;
	
	// 관련 수치, 저장될 수치와 계산될 수치
	public static int mapWidth, mapHeight;
	/**
	 * Whole 26-pixel tiles that fit on the canvas, set by loadMap.
	 */
	public static int viewTilesW, viewTilesH;
	
	public static Image minimapImage;
	public static boolean minimapReady = false;
	
	public static short[] shortBuffer;
	
	public GameMap(GameScreen game)
	{
		super();
		this.game = game;
	}
	
	
	// 맵 로딩함수
	public void loadMap(String mapName) throws Exception
	{
		try
		{			
			// Failures while stopping music are only logged, so they never abort the load.
			if (GameScreen.currentMusic != null)
			{
				GameScreen.stopMusic();
			}
		}
		catch (Exception ex)
		{
			System.out.println("ImportMap / stopping music: " + ex.getMessage());
		}
		
		// 읽기를 시작
		InputStream resource = mapName.getClass().getResourceAsStream(mapName);
		// A null stream means the resource was not found, which leads to the exception in the else
		// branch.
		DataInputStream in = resource != null ? new DataInputStream(resource) : null;
		
		if (in != null)
		{
			
			// 맵 크기 확인
			mapWidth = in.readByte();
			mapHeight = in.readByte();

			// readByte is signed, so a stored size above 127 comes back negative and is rejected;
			// maps are at most 127 by 127 tiles.
			if (mapWidth < 0 || mapHeight < 0)
			{
				throw(new Exception("FSWMap.ImportMap() -> Invalid dimensions! (" + mapWidth + ", " + mapHeight + ")"));
			}
			
			// map size
			System.out.println("creating layers, width = " + mapWidth + ", height = " + mapHeight);
			// The old layers are released and collected before allocating, so the two maps are not
			// held in memory at once.
			baseTiles = null;
			overlayTiles = null;
			System.gc();
			// Both layers are allocated together: a 40 by 30 map gives 2400 bytes per array.
			baseTiles = new byte[mapWidth * mapHeight * 2];
			overlayTiles = new byte[mapWidth * mapHeight * 2];
			System.out.println("done.");

			// The file stores a base byte and an overlay byte for each cell in turn, across both
			// layers.
			for (int i = 0; i < baseTiles.length; i++)
			{
				baseTiles[i] = in.readByte();
				overlayTiles[i] = in.readByte();
			}
			
			// set up player units
			GameScreen.playerUnits = null;
			// Indices 0-3 are the alpha squad and 4-7 bravo; members without a start marker keep
			// their default state.
			GameScreen.playerUnits = new ActorData[8];
			for (int j = 0; j < GameScreen.playerUnits.length; j++)
			{
				GameScreen.playerUnits[j] = new ActorData();
			}
			
			// entities
			char count = in.readChar();

			System.out.println("reading " + (int) count + " Entities..");
			// readChar is unsigned 16-bit, so up to 65535 entity records.
			GameScreen.allUnits = new ActorData[count];
			
			// 수류탄을 봤는가?
			GameScreen.grenades[0] = 0;
			GameScreen.grenades[1] = 0;
			
			for (int i = 0; i < count; i++)
			{
				System.out.println("reading enity " + i);
				GameScreen.allUnits[i] = new ActorData();
				
				// 모든 액터의 일반적인데이터 읽기
				GameScreen.allUnits[i].kind = in.readByte();
				// Positions are stored in tiles and converted to pixels at 26 per tile.
				GameScreen.allUnits[i].posX = (short) (in.readByte() * 26);
				GameScreen.allUnits[i].posY = (short) (in.readByte() * 26);

				switch (GameScreen.allUnits[i].kind)
				{
					// Kind 0 records are markers holding a label and a visibility byte.
					case 0:
						// 아군설정
						GameScreen.allUnits[i].label = in.readUTF();
						GameScreen.allUnits[i].visible = in.readByte() != 0;
						
						if (GameScreen.allUnits[i].label.equals("alpha") ||
							GameScreen.allUnits[i].label.equals("bravo"))
						{
							// get base player unit index
							int baseIndex = GameScreen.allUnits[i].label.compareTo ("alpha") == 0 ? 0 : 4;

							// place the four squad members around the start marker
							for (int j = 0; j < 4; j++)
							{
								int pi = baseIndex + j;

								// Members spread to the right of the marker: j=0 is +44 px, j=1
								// +33, j=2 +22, j=3 +11, and odd members sit 6 px lower.
								GameScreen.playerUnits[pi].posX = (short) (GameScreen.allUnits[i].posX + 11 * (4 - j));
								GameScreen.playerUnits[pi].posY = (short) (GameScreen.allUnits[i].posY + (j & 1) * 6);
								
								// State 2 tells the camera code after the loop that this squad was
								// placed.
								GameScreen.playerUnits[pi].state = 2;
								GameScreen.playerUnits[pi].frame = 0;
								if ((j & 1) != 0) GameScreen.playerUnits[pi].frame = 2;
								if (j > 1)
								{
									// Only members 2 and 3 get a direction, which equals their
									// index; members 0 and 1 keep the default.
									GameScreen.playerUnits[pi].direction = (byte)j;
								}
							}

							// baseIndex>>2 is 0 for alpha and 1 for bravo, so each squad has its
							// own supply entry.
							GameScreen.supplies[baseIndex >> 2] = 10000;
						}
						else if ((GameScreen.allUnits[i].label.equals("casevac") ||
							(GameScreen.allUnits[i].label.equals("sitrep"))))
						{
							// casevac / sitrep 설정
							GameScreen.allUnits[i].state = 1;
							GameScreen.allUnits[i].direction = 1;
							GameScreen.allUnits[i].speed = 0;
						}
						else if (GameScreen.allUnits[i].label.equals("grenades") && GameScreen.allUnits[i].visible)
						{
							// A visible grenades marker sets both flags; otherwise they stay 0
							// from the reset before the loop.
							GameScreen.grenades[0] = GameScreen.grenades[1] = 1;
						}
						break;
	
					// Kind 1 reads label, text and direction, then one more byte that is read only
					// to keep the stream in step.
					case 1:
						// 팀 멤버설정
						GameScreen.allUnits[i].label = in.readUTF();
						GameScreen.allUnits[i].text = in.readUTF();
						GameScreen.allUnits[i].direction = in.readByte();
						in.readByte();
						GameScreen.allUnits[i].flags |= 0x10;
						GameScreen.allUnits[i].frame = 2;
						GameScreen.allUnits[i].visible = in.readByte() != 0;
						GameScreen.allUnits[i].state = 1;
						
						// Moves the unit from the tile's corner by half a tile (13 px) right and
						// 21 px down.
						GameScreen.allUnits[i].posX += 13;
						GameScreen.allUnits[i].posY += 21;
						break;
						
					case 2:
						GameScreen.allUnits[i].state = in.readByte();
						break;

					// If several kind 3 records are visible, the last one read becomes the trigger
					// shown on the minimap.
					case 3:
						GameScreen.allUnits[i].label = in.readUTF();
						GameScreen.allUnits[i].frame = in.readByte();
						GameScreen.allUnits[i].text = in.readUTF();
						GameScreen.allUnits[i].visible = in.readByte() != 0;
						if (GameScreen.allUnits[i].visible)
						{
							GameScreen.trigger = GameScreen.allUnits[i];
						}
						break;
						
					// The field order differs for each kind and must match the order in the file.
					case 4:
						GameScreen.allUnits[i].frame = in.readByte();
						GameScreen.allUnits[i].text = in.readUTF();
						GameScreen.allUnits[i].visible = in.readByte() != 0;
						break;
						
					case 5:
						GameScreen.allUnits[i].label = in.readUTF();
						GameScreen.allUnits[i].text = in.readUTF();
						GameScreen.allUnits[i].frame = in.readByte();
						GameScreen.allUnits[i].state = in.readByte();
						GameScreen.allUnits[i].visible = in.readByte() != 0;
						break;
						
					case 6:
						GameScreen.allUnits[i].label = in.readUTF();
						GameScreen.allUnits[i].text = in.readUTF();
						GameScreen.allUnits[i].flags = in.readByte();
						GameScreen.allUnits[i].visible = in.readByte() != 0;
						break;
						
					// Unknown kinds read nothing past kind and position.
					default:
						break;
				}
			}

			in.close();
			in = null;
			
			System.gc();

			// calculate camera position and view tiles
			int focusedUnit = 0;
			// Focus on alpha's first member unless alpha was not placed.
			if (GameScreen.playerUnits [focusedUnit].state != 2)
			{
				focusedUnit = 4;
			}
			
			// Places the camera 78 px (three tiles) up and left of the first alpha member, or of the
			// first bravo member when alpha has no start marker (state 2 marks a placed member).
			GameScreen.cameraX = GameScreen.playerUnits [focusedUnit].posX - 78;
			GameScreen.cameraY = GameScreen.playerUnits [focusedUnit].posY - 78;

			// Integer division: a 176-pixel-wide canvas gives 6 tiles.
			viewTilesW = GameCanvas.canvasWidth / 26;
			viewTilesH = GameCanvas.canvasHeight / 26;
			
			// Must run after the tile arrays are filled, since it reads both layers.
			buildCollisionMap();
			
			GameScreen.nextAiTick = 0;
			
			GameScreen.commandMode = -1;
			
			GameScreen.pendingResult = 0;
			
			GameScreen.lastToggleTime = System.currentTimeMillis();
			
			// Both squads start with no blocked position recorded.
			GameScreen.blockedAt[0][0] = GameScreen.blockedAt[1][0] = -1;
			GameScreen.blockedAt[0][1] = GameScreen.blockedAt[1][1] = -1;
			
			GameScreen.statusText = "";
		}
		else
			throw(new Exception("FSWMap.ImportMap() -> InputStream is null, maybe wrong filename"));
	}
	
	// draws the ground, then the world, then the tiles that cover actors
	public static void drawTiles(Graphics g)
	{
		// Without the tile sheet nothing is drawn, including the world, since drawWorld is only
		// called from the pass loop.
		if (GameScreen.tileSprites == null)
		{
			return;
		}
		
		// use tile-based coordinates
		int startY = GameScreen.cameraY / 26;
		int startX = GameScreen.cameraX / 26;
		// For example, cameraX 100 gives startX 3 and, with 6 view tiles, endX 11 before clamping.
		int endX = startX + viewTilesW;
		int endY = startY + viewTilesH;
		
		// Two extra tiles cover partly visible edge tiles and tiles pushed outward by a half-tile
		// offset.
		endX += 2;
		endY += 2;
		
		// Division truncates toward zero, so a camera up to 25 px left of or above the map still
		// starts at tile 0.
		if (startY < 0) startY = 0;
		if (startX < 0) startX = 0;
		if (endX > mapWidth) endX = mapWidth;
		if (endY > mapHeight) endY = mapHeight;
		
		int halfTileSize = 13;
		
		int srcX, srcY;
		int drawX, drawY;
		int layerSize = mapWidth * mapHeight;
		byte tileNr;
		boolean end_of_terrain = false;
		
		// Pass order: count 0 draws layer 0's non-covering tiles, count 1 draws layer 1's, and
		// count 2 draws the world, resets count to 1 and sets end_of_terrain so layer 1 is drawn
		// again with only covering tiles, after which the break ends the loop. Covering ids on
		// layer 0 are skipped in every pass.
		for (int count = 0; count < 3; count++)
		{
			// after the world is drawn, layer 1 is drawn again for the covering tiles
			if (count == 2)
			{
				GameScreen.drawWorld(g);
				count = 1;
				end_of_terrain = true;
			}

			for (int y = startY; y < endY; y++)
				for (int x = startX; x < endX; x++)
				{
					// obtain tile id
					tileNr = baseTiles[(y * mapWidth + x) + count * layerSize];
					if (tileNr == -1) continue;
					
					// decide if base or obstacle layer is drawn
					if (end_of_terrain != isBlockedTile(tileNr, false)) continue;
					
					drawX = x * 26;
					drawY = y * 26;
					
					// tile sheet has 8 tiles per row
					srcX = (tileNr & 7) * 26;
					// Tile 19, for example, is column 3 (78 px) and row 2 (52 px) of the sheet.
					srcY = (tileNr >> 3) * 26;
					
					// half-tile offset
					switch (overlayTiles[(y * mapWidth + x) + count * layerSize])
					{
						// The offsets follow the direction codes that buildCollisionMap uses: 1
						// north, 3 west, 5 south, 7 east, with the even codes for diagonals.
						case 1:
							drawY -= halfTileSize;
							break;
						case 2:
							drawY -= halfTileSize;
							drawX -= halfTileSize;
							break;
						case 3:
							drawX -= halfTileSize;
							break;
						case 4:
							drawY += halfTileSize;
							drawX -= halfTileSize;
							break;
						case 5:
							drawY += halfTileSize;
							break;
						case 6:
							drawX += halfTileSize;
							drawY += halfTileSize;
							break;
						case 7:
							drawX += halfTileSize;
							break;
						case 8:
							drawX += halfTileSize;
							drawY -= halfTileSize;
							break;
					}
					
					// The clip shows one cell while the whole sheet is drawn shifted, so only the
					// wanted tile appears. Coordinates are map pixels, and no camera offset is
					// subtracted here.
					g.setClip(drawX, drawY, 26, 26);
					g.drawImage(GameScreen.tileSprites, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
				}
			
			if (end_of_terrain)
				break;
		}
	}
	
	// tiles drawn over actors; the second group only counts when specific is set
	public static boolean isBlockedTile(byte tileNr, boolean specific)
	{
		// drawTiles passes false, so only 35, 37, 38 and 40-43 count; buildCollisionMap passes
		// true, which adds 45 and 48-51.
		return tileNr == 35 || tileNr == 37 || tileNr == 38 || 
			(tileNr >= 40 && tileNr <= 43) ||
			((tileNr == 45 ||
			(tileNr >= 48 && tileNr <= 51)) && specific);
	}
	
	/**
	 * The first call, with no image, shows a text-table message and builds the image, and only
	 * later calls draw it. Markers use 3 px per tile plus a centring offset: a 176-pixel canvas
	 * and a 40-tile map give (176-120)/2=28, so tile 10 lands at x 58.
	 */
	public static void drawMinimap(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0,  GameCanvas.canvasWidth,  GameCanvas.canvasHeight);

		if (minimapImage == null)
		{
			GameCanvas.drawFontText(g, GameScreen.textTable[19],
						  GameCanvas.canvasWidth >> 1,  GameCanvas.canvasHeight >> 1,
						  Graphics.HCENTER | Graphics.TOP, true);
			buildMinimap();
			return;
		}
		
		g.drawImage(minimapImage,  GameCanvas.canvasWidth >> 1,  GameCanvas.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		
		if (GameScreen.playerUnits != null && GameScreen.iconSheet != null)
		{
			// alpha and bravo
			for (int i = 0; i < 2; i++)
			{
				// Only the first member of each squad (index 0 or 4) is marked.
				int playerTileX = GameScreen.playerUnits[i * 4].posX / 26;
				int playerTileY = GameScreen.playerUnits[i * 4].posY / 26;

				// mark position
				int markX = (playerTileX * 3) + ((GameCanvas.canvasWidth - (mapWidth * 3)) >> 1);
				int markY = (playerTileY * 3) + ((GameCanvas.canvasHeight - (mapHeight * 3)) >> 1);

				g.setClip(markX - 8, markY - 12, 15, 12);
				// The clip and the vertical shift pick each squad's icon from the sheet, one row
				// per squad.
				g.drawImage(GameScreen.iconSheet, markX - 8, markY - 124 - (i * 12) - 12, Graphics.TOP | Graphics.LEFT);
			}
			
			g.setClip(0, 0,  GameCanvas.canvasWidth,  GameCanvas.canvasHeight);
			
			for (int i = 0; i < GameScreen.allUnits.length; i++)
			{
				// Only kind 1 records with flags bit 0x01 set and a non-negative state get a
				// marker.
				if (GameScreen.allUnits[i] != null && GameScreen.allUnits[i].kind == 1 && (GameScreen.allUnits[i].flags & 1) != 0 && GameScreen.allUnits[i].state >= 0)
				{
					int playerTileX = GameScreen.allUnits[i].posX / 26;
					int playerTileY = GameScreen.allUnits[i].posY / 26;

					// mark position
					int markX = (playerTileX * 3) + ((GameCanvas.canvasWidth - (mapWidth * 3)) >> 1);
					int markY = (playerTileY * 3) + ((GameCanvas.canvasHeight - (mapHeight * 3)) >> 1);

					g.setClip(markX,  markY,  15,  10);
					g.drawImage(GameScreen.iconSheet, markX,  markY - 148,  Graphics.TOP | Graphics.LEFT);
				}
			}
			
			// blinking objective marker
			if (GameScreen.trigger != null)
			{
				int playerTileX = GameScreen.trigger.posX / 26;
				int playerTileY = GameScreen.trigger.posY / 26;
				int markX = (playerTileX * 3) + (GameCanvas.canvasWidth - (mapWidth * 3)) / 2;
				int markY = (playerTileY * 3) + (GameCanvas.canvasHeight - (mapHeight * 3)) / 2;

				g.setColor(0x0000C0);
				g.setClip(0, 0,  GameCanvas.canvasWidth,  GameCanvas.canvasHeight);

				// Bit 8 of the millisecond clock flips every 256 ms, so the marker blinks with
				// equal on and off times.
				if ((System.currentTimeMillis() >> 8 & 1) != 0)
					g.drawArc(markX,  markY,  3,  3, 0, 360);
			}

			
			for (int i = 0; i < GameScreen.allUnits.length; i++)
			{
				if (GameScreen.allUnits[i] == null || GameScreen.allUnits[i].label == null) continue;

				int playerTileX = GameScreen.allUnits[i].posX / 26;
				int playerTileY = GameScreen.allUnits[i].posY / 26;
				int markX = (playerTileX * 3) + (GameCanvas.canvasWidth - (mapWidth * 3)) / 2;
				int markY = (playerTileY * 3) + (GameCanvas.canvasHeight - (mapHeight * 3)) / 2;

				if (GameScreen.allUnits[i].label.equals("sitrep"))
				{
					g.setClip(markX,  markY,  15,  10);
					g.drawImage(GameScreen.iconSheet, markX,  markY - 171,  Graphics.TOP | Graphics.LEFT);
				}
				// casevac: red cross
				else if (GameScreen.allUnits[i].label.equals("casevac"))
				{
					g.setClip(0, 0,  GameCanvas.canvasWidth,  GameCanvas.canvasHeight);

					g.setColor(0xFFFFFF);
					// A casevac is shown as a 6 by 6 white box with a black border and a red
					// cross.
					g.fillRect(markX,  markY, 6,  6);
					g.setColor(0x000000);
					g.drawRect(markX,  markY, 6,  6);
					g.setColor(0xFF0000);
					g.drawLine(markX + 3,  markY+2, markX + 3, markY+4);
					g.drawLine(markX + 2,  markY+3, markX + 4, markY+3);
				}
			}
			
			// These text clips use fixed screen positions that do not scale with the canvas size.
			g.setClip(53,  170,  100,  20);
			g.setColor(0xFFFFFF);
			g.drawString("\u6309*\u952e\u8fd4\u56de", 53,  170, 0);
			g.setClip(53,  10,  100,  20);
			g.drawString("\u63a7\u5236\u533a\u57df", 53,  10, 0);
		}
	}
	
	/**
	 * Each tile becomes a 3 by 3 block. Layer 0 gives every cell a colour, and layer 1 paints over
	 * only the ids it matches, since color 0 means skip. Layer 0 examples: tile 5 and tile 10 take
	 * colors[0], 9 takes colors[1], and 30 keeps colors[2].
	 */
	public static void buildMinimap()
	{
		minimapImage = null;
		System.gc();
		
		minimapImage = Image.createImage(mapWidth * 3, mapHeight * 3);
		int colors[] = { -3886203, -13080517, -7437193, -2041909};
		Graphics g = minimapImage.getGraphics();
		
		for (int count = 0; count < 2; count++)
		{
			for (int y = 0; y < mapHeight; y++)
				for (int x = 0; x < mapWidth; x++)
				{
					int color = 0;
					int tileNr = baseTiles[(y * mapWidth + x) + count * (mapWidth * mapHeight)];
					
					// set base
					if (count == 0)
					{
						color = colors[2];
						
						if (tileNr > 8 && tileNr != 10)
						{
							if (tileNr == 9) color = colors[1];
							else if (tileNr == 63) color = colors[2];
							else if (tileNr > 10 && tileNr <= 29) color = colors[3];
						}
						else color = colors[0];
					}
					else
					{
						if (tileNr == 26) color = colors[1];
						else if (tileNr == 63) color = colors[2];
						else if (tileNr > 10 && tileNr <= 29) color = colors[3];
					}
					
					if (color != 0)
					{
						g.setColor(color);
						g.fillRect(x * 3, y * 3, 3, 3);
					}
				}
		}
	}
	
	
	// collision bits per tile:
	// 0x01 = N, 0x02 = NW, 0x04 = W, 0x08 = SW, 0x10 = S, 0x20 = SE, 0x40 = E, 0x80 = NE
	public void buildCollisionMap()
	{
		// Called before any map has loaded, it leaves collisionFlags unchanged.
		if (baseTiles == null || overlayTiles == null) return;
		
		collisionFlags = null;
		System.gc();
		collisionFlags = new byte[mapWidth * mapHeight];
		
		int tileNr;
		int currentPos;

		// Both layers write into the same array, so edge bits from either layer build up. A later
		// 127 (a border or a full obstacle) replaces any bits set before it.
		for (int count = 0; count < 2; count++)
		{
			for (int y = 0; y < mapHeight; y++)
				for (int x = 0; x < mapWidth; x++)
				{
					currentPos = x + y * mapWidth;
					
					// get tile
					tileNr = baseTiles[currentPos + count * (mapWidth * mapHeight)];
					
					// map border is always blocked
					if (y == 0 || y == mapHeight - 1 || x == 0 || x == mapWidth - 1)
						collisionFlags[currentPos] = 127;
					else
					{
						// Ids 10 and below, 39, 52, 53, 56, 63 and the covering ids add no
						// collision. Border cells never reach this branch, so the neighbour
						// indices below stay inside the array.
						if (tileNr > 10 && tileNr != 63 && tileNr != 39 && 
							tileNr != 52 && tileNr != 53 && tileNr != 56 && !isBlockedTile((byte) tileNr, true))
						{
							// the neighbour across each blocked edge gets the opposite bit
							switch (overlayTiles[currentPos + count * (mapWidth * mapHeight)])
							{
								// full obstacle
								case 0:
									collisionFlags[currentPos] = 127;
									break;
									
								// north
								case 1:
									// Example: on a 40-wide map, cell (5,4) is 165; an overlay of
									// 1 sets 0x01 there and 0x10 on cell 125 above it.
									collisionFlags[currentPos] |= 0x01;
									collisionFlags[currentPos - mapWidth] |= 0x10;
									break;

								// northwest
								case 2:
									collisionFlags[currentPos] |= 0x02;
									collisionFlags[currentPos - mapWidth - 1] |= 0x20;
									collisionFlags[currentPos - 1] |= 0x80;
									collisionFlags[currentPos - mapWidth] |= 0x08;
									break;

								// west
								case 3:
									collisionFlags[currentPos] |= 0x04;
									collisionFlags[currentPos - 1] |= 0x40;
									break;

								// southwest
								case 4:
									collisionFlags[currentPos] |= 0x08;
									collisionFlags[currentPos - 1 + mapWidth] |= 0x80;
									collisionFlags[currentPos - 1] |= 0x20;
									collisionFlags[currentPos + mapWidth] |= 0x02;
									break;

								// south
								case 5:
									collisionFlags[currentPos] |= 0x10;
									collisionFlags[currentPos + mapWidth] |= 0x01;
									break;

								// southeast
								case 6:
									collisionFlags[currentPos] |= 0x20;
									collisionFlags[currentPos + mapWidth + 1] |= 0x02;
									collisionFlags[currentPos + 1] |= 0x08;
									collisionFlags[currentPos + mapWidth] |= 0x80;
									break;

								// east
								case 7:
									collisionFlags[currentPos] |= 0x40;
									collisionFlags[currentPos + 1] |= 0x04;
									break;

								// northeast
								case 8:
									collisionFlags[currentPos] |= 0x80;
									collisionFlags[currentPos - mapWidth + 1] |= 0x08;
									collisionFlags[currentPos - mapWidth] |= 0x20;
									collisionFlags[currentPos + 1] |= 0x02;
									break;
							}
						}
					}
				}
		}
		// Overlay values above 8 match no case and add nothing.
		System.out.print("done\n");
	}
}
