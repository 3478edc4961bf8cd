/*
 * Draws each frame of the game on a full-screen canvas and turns key events into fields that
 * GameScreen reads. paint switches on GameScreen.screenState: state 2 draws menu and text screens
 * over the screen image, state 0 centres a splash image on white, and state 4 draws the minimap or
 * the shaken, camera-translated tile map, then soft keys and the HUD. Text goes through
 * drawWrappedText, which splits words into lines and passes each one to drawDialogText, which
 * places one character per drawString call. keyPressed stores the held key, keyReleased publishes
 * the released key, and hideNotify and showNotify pause the game or switch to screen 7.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    public Midlet midlet;

    /**
     * Static size and line height are written by the constructor and read by the static drawing
     * helpers, so a GameCanvas must be built before any of them run.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Used as the height of the soft-key bar; drawScrollList uses its own local of the same name
     * instead.
     */
    public static int lineHeight;
    /**
     * Stays null if loading fails, and drawFontText then draws nothing.
     */
    public static Image fontImage;

    public GameCanvas(Midlet midlet) {
        this.midlet = midlet;

        // The size is fixed at 176 by 208 rather than taken from the canvas.
        canvasWidth = 176;
        canvasHeight = 208;
        // getFontHeight always returns 13, so lineHeight is 17.
        lineHeight = getFontHeight(true) + 4;
        try {
            // The empty catch leaves fontImage null when the image cannot be read.
            fontImage = Image.createImage("/art/5cm_font.png");

        } catch (IOException e) {
        }
    }
    /**
     * Flips between -1 and 1 on each map frame so the shake offset alternates sides; starting at
     * -1 makes the first shaken frame move right.
     */
    public static byte blinkSign = -1;

    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        System.out.println("FSWGame.iGameState:" + GameScreen.screenState + "  FSWGame.iMenuID:" + GameScreen.screen);
        switch (GameScreen.screenState) {
            case 2:
                try {
                    g.setColor(0);
                    // Clears to black and resets the clip, because the helpers leave their own
                    // clips behind.
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    // 锚点取图像上边中点
                    g.drawImage(GameScreen.screenImage, canvasWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                    // Menus draw when not paused, and screen 6 draws even while paused; otherwise
                    // the pause text is shown and paint returns before the soft keys at the end.
                    if (!(GameScreen.paused) || GameScreen.screen == 6) {
                        // Screens 1 and 3 and any screen from 8 up take the positioned-text path;
                        // screen 2 is the toggle screen and the remaining screens below 8 are
                        // scrolling lists.
                        if (GameScreen.screen != 1 && GameScreen.screen != 3 && GameScreen.screen < 8) {
                            if (GameScreen.screen == 2) {
                                g.setColor(0xffffff);
                                drawSelectionInfo(g);
                            } else {
                                // The list starts at x 68, y 70 and is 110 pixels tall, which
                                // gives 6 rows of 18.
                                drawScrollList(g, 68, 70, canvasWidth, 110, GameScreen.menuLines, 0xffffff, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            // The text is drawn at 70 - y, so the default -10 puts it at 80; for
                            // screens 1 and 3, y = -50 + stateTimer puts it at 120 - stateTimer,
                            // so it moves up as the timer grows, e.g. stateTimer 100 gives row 20.
                            int y = -10;
                            int align = Graphics.HCENTER | Graphics.TOP;
                            int x = canvasWidth >> 1;
                            if (GameScreen.screen == 3) {
                                g.setColor(0xffffff);
                                x = 13;
                                y = -50 + GameScreen.stateTimer;

                                // Clips to the area below row 71 so the rising text disappears as
                                // it passes that row.
                                g.setClip(0, 71, canvasWidth, canvasHeight - 71);
                            } else if (GameScreen.screen == 1) {
                                // Screen 1 uses anchor 0 (top-left) where screen 3 keeps HCENTER |
                                // TOP; drawDialogText only uses the anchor for text shorter than 5
                                // characters.
                                align = 0;
                                x = 13;
                                y = -50 + GameScreen.stateTimer;

                                g.setColor(0xffffff);
                                g.setClip(0, 71, canvasWidth, canvasHeight - 71);
                            } else if (GameScreen.screen == 8) {
                                g.setColor(0xffffff);
                                x = 27;
                            } else if (GameScreen.screen == 9) {
                                g.setColor(0xffffff);
                                x = 73;
                            } else if (GameScreen.screen == 10) {
                                g.setColor(0xffffff);
                                x = 15;
                            } else if (GameScreen.screen == 12) {
                                g.setColor(0xffffff);
                                x = 50;
                            } else if (GameScreen.screen == 11) {
                                g.setColor(0xffffff);
                                x = 13;
                            }
                            // Only the first menu line is drawn, wrapped to the canvas width.
                            drawWrappedText(g, GameScreen.menuLines[0], x, 70 - y, canvasWidth, canvasHeight, align, true);

                            // Repaints the screen image, anchored top-left, over the band from the
                            // top down to the row where the text starts.
                            g.setClip(0, 0, canvasWidth, 70 - y);
                            g.drawImage(GameScreen.screenImage, 0, 0, 0);
                        }
                        break;
                    } else {
                        //画暂停文字
                        g.setColor(0xd5b13a);
                        // The pause text sits at a fixed point in gold, with textTable[23] as the
                        // only soft key; the return skips the soft keys drawn at the end of paint.
                        g.drawString("游戏暂停", 65, 100, 0);
                        drawSoftKeys(g, GameScreen.textTable[23], "");
                        return;
                    }
                } catch (Exception e) {
                    // Any exception while drawing a menu is printed, and the frame keeps whatever
                    // was drawn before it.
                    System.out.println("paintImenu:");
                    e.printStackTrace();
                }
                break;

            case 0:
                // The splash is drawn only once the image is loaded; otherwise the frame is left
                // as it was.
                if (GameScreen.screenImage != null) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.drawImage(GameScreen.screenImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 4://游戏画面
                if (GameScreen.map != null) {
                    // The minimap replaces the map view; while a briefing is active and gameTime
                    // has reached staticUntil, the map is not drawn.
                    if (GameMap.minimapReady) {
                        GameMap.drawMinimap(g);
                    } else if (GameScreen.briefingIndex != -1 && GameScreen.gameTime >= GameScreen.staticUntil) {
                    } else {
                        // With shakeLevel 8 the offsets run 8, 4, 2, 1, 0 in alternating
                        // directions, because the sign flips and the level halves every frame.
                        blinkSign = (byte) -blinkSign;
                        int shk = GameScreen.shakeLevel * blinkSign;
                        GameScreen.shakeLevel >>= 1;

                        // Translating by the negative camera position plus the shake maps tile
                        // world coordinates onto the screen; the reverse translate afterwards
                        // restores the origin for the soft keys and the HUD.
                        g.translate(-GameScreen.cameraX + shk, -GameScreen.cameraY);
                        GameMap.drawTiles(g);
                        g.translate(GameScreen.cameraX - shk, GameScreen.cameraY);

                    }
                }

                // Soft keys and the HUD appear only when the minimap is not shown; the HUD is
                // drawn last, so it sits on top.
                if (!GameMap.minimapReady) {
                    drawSoftKeys(g, GameScreen.titleText, GameScreen.hintText);
                }

                if (!GameMap.minimapReady) {
                    GameScreen.drawHud(g);
                }
                break;
        }
        // In state 2 the soft keys go on top of the menu content; the paused branch has already
        // returned with its own soft key.
        if (GameScreen.screenState == 2) {
            drawSoftKeys(g, GameScreen.titleText, GameScreen.hintText);
        }
    }

    /**
     * Draws text with the bitmap font; menuStyle selects the glyph row.
     */
    public static void drawFontText(Graphics g, String str, int x, int y, int flags, boolean menuStyle) {
        // Without a loaded font nothing is drawn.
        if (fontImage == null) {
            return;
        }

        // Glyphs are 5x5 cells in one strip, and menuStyle picks row 0 or row 1.
        int imgWidth = 5;
        int imgHeight = 5;

        char c;
        int len = str.length();
        int charIndex = 0;
        // 纵向坐标起点偏移量
        int yIndex = menuStyle ? 0 : 1;
        // 整体偏移X坐标
        if ((flags & Graphics.RIGHT) != 0) {
            // RIGHT shifts left by the measured width and HCENTER by half of it; measureText
            // counts 12 per character rather than the 5-pixel cell, so "AB" centred moves 12 to
            // the left.
            x -= measureText(str, menuStyle);
        } else if ((flags & Graphics.HCENTER) != 0) {
            x -= measureText(str, menuStyle) / 2;
        }
        // 整体偏移Y坐标
        if ((flags & Graphics.BOTTOM) != 0) {
            // BOTTOM lifts the text by the 5-pixel glyph height and VCENTER lifts it by 3.
            y -= imgHeight;
        } else if ((flags & Graphics.VCENTER) != 0) {
            y -= imgHeight - 2;
        }
        // Each drawn glyph first advances x by 5, so starting one cell back puts the first glyph
        // at the anchor.
        x -= imgWidth;
        int i, accentIndex = 0, accentX = -1;

        for (i = 0; i < len; i++) {
            charIndex = str.charAt(i);
            // Codes from 0x61 up to 0xDF drop by 0x20, so 'a' (0x61) becomes 'A' (0x41); codes
            // from 0xE0 up are left for the accent cases below.
            if (charIndex >= 0x61
                    && charIndex < 0xe0) {
                charIndex -= (0x61 - 0x41);
            }
            c = (char) charIndex;
            accentX = -1;

            // accented vowels map to the base letter plus an accent glyph
            if (c >= 0xe0 && c <= 0xe2) {
                // accentX is the position inside its group, e.g. 0xE9 gives base 'E' and accentX
                // 1.
                accentX = c - 0xe0;
                c = 'A';
                charIndex = c;
            } else if (c >= 0xe8 && c <= 0xea) {
                accentX = c - 0xe8;
                c = 'E';
                charIndex = c;
            } else if (c >= 0xec && c <= 0xef) {
                accentX = c - 0xec;
                c = 'I';
                charIndex = c;
            } else if (c >= 0xf2 && c <= 0xf4) {
                accentX = c - 0xf2;
                c = 'O';
                charIndex = c;
            } else if (c >= 0xf9 && c <= 0xfb) {
                accentX = c - 0xf9;
                c = 'U';
                charIndex = c;
            } else if (c == ' ') {
                // A space advances one cell without drawing.
                x += imgWidth;
                continue;
            }

            // Codes below 0x21 are skipped without advancing.
            if (charIndex < 0x21) {
                continue;
            }
            // The glyph column is the code minus 0x21, so '!' is column 0 and 'A' is column 32.
            charIndex -= 0x21;

            x += imgWidth;
            // The clip is one 5 by 5 cell, and the strip is shifted left by 5 per column and up by
            // 5 per row so that only the wanted glyph shows in it.
            g.setClip(x, y, imgWidth, imgHeight);
            g.drawImage(fontImage, x - charIndex * imgWidth, y - yIndex * imgHeight, Graphics.TOP | Graphics.LEFT);
            if (accentX >= 0) {
                // The accent glyph column is 63 - accentX, so accentX 1 uses column 62; it is
                // drawn 2 pixels higher and the clip is raised to match.
                accentIndex = (0x40 - 1) - accentX;
                g.setClip(x, y - 2, imgWidth, imgHeight);
                g.drawImage(fontImage, x - accentIndex * imgWidth, y - yIndex * imgHeight - 2, 0);
            }

            // N, M and code 0x8A get one extra pixel of spacing after them.
            if ((c == 'N') || (c == 'M') || c == 0x8a) {
                x++;
            }
        }

        // Restores the full clip for the drawing that follows.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public static void drawDialogText(Graphics g, String str, int x, int y, int flags, boolean menuStyle) {
        // The start point is kept so each new line returns to the start column, and screen 1
        // counts lines from forTextY.
        int forTextX = x;
        int forTextY = y;
        int align = 0;
        // Anchor flags move the start only for text under 5 characters, e.g. "OK" with RIGHT moves
        // 24 to the left; longer text starts exactly at x and y.
        if (str.length() < 5) {
            if ((flags & Graphics.RIGHT) != 0) {
                x -= measureText(str, menuStyle);
            } else if ((flags & Graphics.HCENTER) != 0) {
                x -= measureText(str, menuStyle) / 2;
            }
            if ((flags & Graphics.BOTTOM) != 0) {
                y -= 5;
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= 3;
            }
        }
        if (GameScreen.screen != 1 && GameScreen.screen != 3) {
            for (int j = 0; j < str.length(); j++) {
                // Lines break after the first 9 characters and then every 10 (j = 9, 19, 29, ...),
                // with the breaking character drawn at the start column; every other character
                // first steps 15 right, so the first one lands at x + 15.
                if (j == 9 || str.charAt(j) == '<') {
                    x = forTextX;
                    y += 16;
                } else if ((j - 9) % 10 == 0 && j > 10) {
                    x = forTextX;
                    y += 16;
                } else if (str.charAt(j) == '<') {
                    x = forTextX;
                    y += 16;
                } else {
                    x += 15;
                }

                // The '<' itself is skipped and the character after it is drawn on the new line.
                if (str.charAt(j) == '<') {
                    j++;
                }

                if (str.charAt(j) == '>') {
                } else {
                    g.drawString(str.substring(j, j + 1), x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (GameScreen.screen == 1) {
            for (int j = 0; j < str.length(); j++) {
                if (j == 9 || str.charAt(j) == '<') {
                    x = forTextX;
                    y += 16;

                } else if ((j - 9) % 10 == 0 && j > 10) {
                    x = forTextX;
                    y += 16;
                    if ((y - forTextY) / 16 == 16 && y >= 71) {

                        // The HUD image is clipped to a 12-pixel strip and offset so that one part
                        // of it lands in this row; the clip then goes back to the area below row
                        // 71.
                        g.setClip(37, y + 2, canvasWidth, 12);
                        g.drawImage(GameScreen.hudImage, 37, y - 122, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(GameScreen.hudImage, 139, y - 133, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 71, canvasWidth, canvasHeight - 71);
                        y += 16;
                    } else if ((y - forTextY) / 16 == 20 && y >= 71) {
                        g.setColor(0xffffff);
                        g.fillRect(80, y + 2, 14, 12);
                        g.setColor(0xff0000);
                        g.fillRect(84, y + 2, 6, 12);
                        g.fillRect(81, y + 5, 12, 6);
                        g.setColor(0xffffff);
                        y += 16;
                    } else if ((y - forTextY) / 16 == 22 && y >= 71) {
                        g.setClip(81, y + 2, canvasWidth, 12);
                        g.drawImage(GameScreen.hudImage, 81, y - 168, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 71, canvasWidth, canvasHeight - 71);
                        y += 16;

                    } else if ((y - forTextY) / 16 == 25 && y >= 71) {
                        g.setColor(0xFF);
                        g.drawArc(87, y + 4, 5, 5, 0, 360);
                        g.setColor(0xffffff);
                        y += 16;

                    } else if ((y - forTextY) / 16 == 28 && y >= 71) {
                        g.setColor(0);
                        g.drawRect(82, y + 2, 12, 12);
                        g.setColor(0xff0000);
                        g.fillRect(83, y + 3, 11, 11);
                        g.setColor(0xffffff);
                        y += 16;

                    } else if ((y - forTextY) / 16 == 16 || (y - forTextY) / 16 == 20 || (y - forTextY) / 16 == 22 || (y - forTextY) / 16 == 25 || (y - forTextY) / 16 == 28) {
                        y += 16;
                    }

                } else if (str.charAt(j) == '<') {
                    x = forTextX;
                    y += 16;

                } else {
                    x += 15;
                }

                if (str.charAt(j) == '<') {
                    j++;
                }
                if (str.charAt(j) == '>') {
                } else {
                    g.drawString(str.substring(j, j + 1), x, y, Graphics.TOP | Graphics.LEFT);
                }
            }

        } else if (GameScreen.screen == 3) {
            // Screen 3 has no automatic wrapping: only '<' breaks a line, and align records j % 10
            // at the most recent break.
            for (int j = 0; j < str.length(); j++) {
                if (str.charAt(j) == '<') {
                    x = forTextX;
                    y += 16;
                    align = j % 10;
                } else if ((((y - forTextY) / 16 == 3 || (y - forTextY) / 16 == 5) || ((j >= 1 && j < 10) || (j >= 10 && j < 15) || (j >= 25 && j < 28))) && str.length() > 2) {
                    if (j == 9) {
                        x = x + 5;
                    } else if (j == 10) {
                        x = x - 1;
                    } else {
                        if (j == 13 || j == 55) {
                            x = x + 4;
                        } else if (j == 57 || j == 68) {
                            x = x + 12;
                        } else {
                            x = x + 8;
                        }
                    }
                } else {
                    x = x + 15;
                }
                if (str.charAt(j) == '<') {
                    j++;
                }
                if (str.charAt(j) == '>') {
                } else if (align != 0 || str.length() <= 2 || j >= 10) {
                    g.drawString(str.substring(j, j + 1), x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(str.substring(j, j + 1), x - 12, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the first menu line as dialog text starting at (67, 110), and a round toggle at (59,
     * 114) with a grey outline that is filled green when sound is on.
     */
    public static void drawSelectionInfo(Graphics g) {
        // top-left point of dialog box
        int x = 67;
        int y = 100;
        boolean menuStyle = GameScreen.screenState == 2;
        drawDialogText(g, GameScreen.menuLines[0], x, y + 10, Graphics.TOP | Graphics.LEFT, menuStyle);
        int xx = 59;
        int yy = y + 14;
        // Resets to the full clip before the toggle is drawn.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setGrayScale(100);
        // draw the toggle marker
        g.drawArc(xx - 1, yy, 7, 7, 0, 360);
        if (GameScreen.soundOn) {
            g.setColor(0x00C000);
            g.fillArc(xx, yy + 1, 6, 6, 0, 360);
        }
    }

    /**
     * Every character counts as 12 pixels whatever menuStyle is, so "MENU" measures 48.
     */
    public static int measureText(String str, boolean menuStyle) {
        return 12 * str.length();
    }
    /**
     * Always 13 for both styles; callers add their own padding, e.g. 13 + 5 = 18 per list row.
     */
    public static int getFontHeight(boolean menuStyle) {
        return 13;
    }

    public static void drawWrappedText(Graphics g, String str, int x, int y, int box_width, int box_height, int align, boolean menuStyle) {
        // Null or empty text draws nothing.
        if (str == null || str.compareTo("") == 0) {
            return;
        }
        box_width += 5;

        // The trailing space means the last word also ends at a space, so the search below finds
        // it.
        str = str + " ";
        int start = 0, pos = 0;
        int lines = 0;
        int font_height = getFontHeight(menuStyle);

        // pos moves from space to space while last_pos keeps the previous one; once the text up to
        // pos reaches box_width, the line ends at last_pos. With box_width 176 (181 after the +5),
        // 15 characters measure 180 and fit, while 16 measure 192 and break at the earlier space.
        while (true) {
            int last_pos = pos;

            int br_pos = str.indexOf('\n', pos);
            pos = str.indexOf(' ', pos + 1);
            // A newline before the next space ends the line just after the newline.
            if (br_pos <= pos && br_pos >= 0) {
                pos = br_pos + 1;
                last_pos = pos;
            } else if (pos < 0) {
                pos = str.length();

            } else {
                if (measureText(str.substring(start, pos), menuStyle) < box_width) {
                    continue;
                }
            }

            // Drops the leading space left over from the previous break.
            if (str.charAt(start) == ' ') {
                start++;
            }

            String line = str.substring(start, last_pos);

            drawDialogText(g, line, x, y + lines * font_height, align, menuStyle);

            lines++;

            // The next line starts at the breaking position; its space is removed on the next
            // pass.
            start = last_pos;
            if (pos >= str.length()) {
                break;
            }
        }

    }

    /**
     * Draws a window of s_selections around GameScreen.menuCursor, one 18-pixel row per entry,
     * with a full-width bar behind the cursor row. The cursor wraps first: past the end goes to 0
     * and below 0 goes to the last entry, so callers can step it without range checks.
     */
    public static void drawScrollList(Graphics g, int x, int y, int width, int height, String[] s_selections, int color, int align) {
        int i;
        g.setClip(0, 0, canvasWidth, canvasHeight);

        int selections = s_selections.length;
        GameScreen.menuCursor = (GameScreen.menuCursor >= selections ? 0 : GameScreen.menuCursor);
        GameScreen.menuCursor = (GameScreen.menuCursor < 0 ? selections - 1 : GameScreen.menuCursor);

        boolean menuStyle = GameScreen.screenState == 2;
        int lineHeight = getFontHeight(menuStyle) + 5;
        // For example, a height of 110 gives 110 / 18 = 6 rows.
        int linesOnScreen = height / lineHeight;
        // calculate starting and ending line to be displayed

        int firstVisible = Math.max(0, GameScreen.menuCursor - linesOnScreen + 1);
        // Near the end the window is pinned so the last entry sits in the bottom row: 10 entries,
        // 6 rows and cursor 8 give firstVisible 4 and show entries 4 to 9.
        if (GameScreen.menuCursor >= selections - linesOnScreen) {
            firstVisible = selections - linesOnScreen;
        }

        // With fewer entries than rows, firstVisible would be negative and is held at 0.
        if (firstVisible < 0) {
            firstVisible = 0;
        }

        int lastLine = Math.min(firstVisible + linesOnScreen, selections);
        int highlightIndex = GameScreen.menuCursor - firstVisible;
        for (i = firstVisible; i < lastLine; i++) {
            if (i == GameScreen.menuCursor) {
                // highlight the selected line
                if (GameScreen.screenState == 4) {
                    g.setColor(0x8F8B76);
                } else {
                    g.setColor(0xFFB503);
                }
                g.fillRect(0, y + highlightIndex * lineHeight, canvasWidth, lineHeight);

                // The cursor row is drawn in white on the bar and the other rows in grey.
                g.setColor(0xffffff);
            } else {
                g.setColor(0x8F8B76);
            }

            drawDialogText(g, s_selections[i], x, y + (i - firstVisible) * lineHeight, align, menuStyle);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);

    }

    /**
     * Draws the left and right soft-key labels along the bottom edge: in state 2 a grey bar spans
     * the width, and elsewhere each non-empty label gets its own rounded box. Both labels must be
     * non-null because equals is called on them; if both are empty, nothing is drawn.
     */
    public static void drawSoftKeys(Graphics g, String leftKey, String rightKey) {
        if (leftKey.equals("") && rightKey.equals("")) {
            return;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        boolean menuStyle = GameScreen.screenState == 2;

        if (menuStyle) {
            g.setColor(0x8F8B76);
            // The bar is lineHeight (17) tall, with its top at 208 - 18 = 190.
            g.fillRect(0, canvasHeight - lineHeight - 1, canvasWidth - 1, lineHeight);
            g.setColor(0);
            g.drawRect(0, canvasHeight - lineHeight - 1, canvasWidth - 1, lineHeight);
        } else {
            if (!leftKey.equals("") && GameScreen.briefingIndex == -1) {
                // The box is the label width plus 9, e.g. "BACK" gives 48 + 9 = 57 wide and 19
                // tall, with its top at 208 - 13 - 6 - 1 = 188.
                drawRoundBox(g, 0, canvasHeight - getFontHeight(menuStyle) - 6 - 1, measureText(leftKey, menuStyle) + 8 + 1, getFontHeight(menuStyle) + 6, true);
            }
            if (!rightKey.equals("")) {
                // The right box ends at x 175, one pixel inside the edge.
                drawRoundBox(g, canvasWidth - measureText(rightKey, menuStyle) - 9, canvasHeight - getFontHeight(menuStyle) - 6 - 1, measureText(rightKey, menuStyle) + 8, getFontHeight(menuStyle) + 6, true);
            }
        }

        // The left label and its box are hidden while briefingIndex is set.
        if (GameScreen.briefingIndex == -1) {
            // drawDialogText adds 15 before the first character, so the left label begins at x 2;
            // labels of 5 or more characters ignore the anchor flags.
            drawDialogText(g, leftKey, -13, canvasHeight - 13, Graphics.LEFT | Graphics.BOTTOM, menuStyle);
        }

        drawDialogText(g, rightKey, canvasWidth - 22, canvasHeight - 13, Graphics.RIGHT | Graphics.BOTTOM, menuStyle);
    }

    public static void drawRoundBox(Graphics g, int x, int y, int w, int h, boolean selected) {

        int arcSize = 4;

        g.setClip(0, 0, canvasWidth, canvasHeight);

        // draw background
        if (selected) {
            // Both styles use a gold fill, a black border and a white inner outline; only the
            // selected style rounds the fill and the border.
            g.setColor(0xFFB503);
            g.fillRoundRect(x, y, w, h, arcSize, arcSize);
            g.setColor(0);
            g.drawRoundRect(x, y, w, h, arcSize, arcSize); // border
            g.setColor(0xffffff);
            g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, arcSize, arcSize);
        } else {
            g.setColor(0xFFB503);
            g.fillRect(x, y, w, h);
            g.setColor(0);
            g.drawRect(x, y, w, h); // border
            g.setColor(0xffffff);
            g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, arcSize, arcSize);
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -5) {
            // Code -5 is treated the same as code -6.
            keyCode = -6;
        }
        // heldKey keeps the key that is down until keyReleased clears it.
        GameScreen.heldKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        // In missionState 1 and in states 1 and 3, a release only clears heldKey and no key is
        // delivered.
        if (GameScreen.missionState == 1 || GameScreen.screenState == 3 || GameScreen.screenState == 1) {
            GameScreen.heldKey = 0;
            return;
        }
        GameScreen.heldKey = 0;
        if (keyCode == -5) {
            keyCode = -6;
        }
        // Only released keys reach GameScreen.keyCode; presses only set heldKey.
        GameScreen.keyCode = keyCode;
    }

    public void hideNotify() {
        // Hiding pauses the game except on screen 6 and in states 4 and 0, and music always stops.
        if (GameScreen.screen != 6 && GameScreen.screenState != 4 && GameScreen.screenState != 0) {
            GameScreen.paused = true;
        }
        GameScreen.stopMusic();
        // Gameplay without a briefing, without the minimap and with missionState not 2 switches to
        // screen 7.
        if (GameScreen.screenState == 4 && GameScreen.briefingIndex == -1 && !GameMap.minimapReady && GameScreen.missionState != 2) {
            GameScreen.setScreen(7);
        }
    }

    public void showNotify() {
        // On return, the same gameplay conditions switch to screen 7 again.
        if (GameScreen.screenState == 4 && GameScreen.briefingIndex == -1 && !GameMap.minimapReady && GameScreen.missionState != 2) {
            GameScreen.setScreen(7);
        }
    }
}
