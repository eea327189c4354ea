/*
 * Runs the in-game menu drawn over the world and the HUD. Each frame, update reads keys in three
 * layers: the confirm popup first, then the status panel, then the item list. draw shows the same
 * layers in the same order. The cursor, the status flag and the popup flag are static and are
 * reset by enter, so enter has to run each time the menu state is entered.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game menu (state 10), over the world: resume, status, save, music on or off, and back to the
 * main menu after a confirm popup.
 */
public final class GameMenu {
    public static boolean popupOpen;
    public static Counters counters;
    private static final String[] ITEMS = {"Tiếp tục", "Trạng thái", "Lưu trò chơi", "Âm nhạc", "Về menu chính"};
    /**
     * The fourth value, 98, matches five item rows 18 pixels apart plus 8.
     */
    private static final short[] BOX = {38, 50, 100, 5 * 18 + 8};
    private static byte cursor;
    private static boolean statusShown;

    // The counters: 983040 is the one the offers lower.
    public static final void init() {
        // Counters.all holds a single counter, and counters keeps it for direct use.
        Counters.all = new Counters[]{new Counters(983040)};
        counters = Counters.all[0];
    }

    public static final void enter() {
        cursor = 0;
        statusShown = false;
        popupOpen = false;
        UiUtil.animStep = 0;
    }

    public static final void exit() {
        popupOpen = false;
    }

    public static final void update() {
        if(popupOpen) {
            // 20480 is 16384 | 4096, the fire bit and the key-6 bit, so either one confirms and
            // moves to state 1; 8192, key 7, only closes the popup.
            if(KeyInput.isPressed(20480)) {
                GameCanvas.changeState((byte) 1);
            } else if(KeyInput.isPressed(8192)) {
                popupOpen = false;
            }
            return;
        }

        if(statusShown) {
            // 24576 is 16384 | 8192: fire or key 7 closes the status panel, and any other key
            // keeps it open.
            statusShown = !KeyInput.isPressed(24576);
            return;
        }

        if(KeyInput.isPressed(1)) {
            // Adding ITEMS.length - 1 keeps the sum non-negative, so stepping back from 0 wraps to
            // 4.
            cursor = (byte) ((cursor + ITEMS.length - 1) % ITEMS.length);
        } else if(KeyInput.isPressed(2)) {
            cursor = (byte) ((cursor + 1) % ITEMS.length);
        } else if(KeyInput.isPressed(8192)) {
            // Key 7 leaves the menu for state 3, the same as choosing item 0.
            GameCanvas.changeState((byte) 3);
        } else if(KeyInput.isPressed(16384)) {
            choose();
        }
    }

    private static void choose() {
        switch(cursor) {
        case 0:
            GameCanvas.changeState((byte) 3);
            break;
        case 1:
            statusShown = true;
            break;
        case 2:
            GameCanvas.saveGame();
            GameCanvas.showMessage((byte) 1, (byte) 53, null);
            break;
        case 3:
            // Toggles between off and volume 40 and stores the ARPG_PUB record at once, separately
            // from the game save.
            AudioPlayer.setVolume(AudioPlayer.enabled ? (byte) 0 : (byte) 40);
            SaveManager.save("ARPG_PUB", 1);
            break;
        default:
            // Item 4 only opens the popup; the actual return waits for the confirm in update.
            popupOpen = true;
            break;
        }
    }

    public static final void draw(Graphics g) {
        GameCanvas.drawWorld(g);
        drawHud(g);
        // When drawBox returns false, the box text is left out for this frame.
        if(!UiUtil.drawBox(g, BOX, -1056968771)) {
            return;
        }

        if(popupOpen) {
            // Anchors: 17 is HCENTER | TOP, 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM, so the
            // two soft-key labels sit in the bottom corners.
            FontUtil.drawString(g, "Về menu chính?", 88, BOX[1] + 30, 17, 2820724);
            FontUtil.drawString(g, "Xác nhận", 0, 208, 36, 16777215);
            FontUtil.drawString(g, "Hủy bỏ", 176, 208, 40, 16777215);
        } else if(statusShown) {
            PlayerStats p = GameCanvas.player;
            // The level is attrs[12] >> 3 plus 1, so every 8 experience points add a level: 0 to 7
            // gives level 1, and 20 gives level 3.
            String[] lines = {"Máu " + p.attrs[0] + "/" + p.attrs[1], "Cấp " + ((p.attrs[12] >> 3) + 1), "Chương " + p.chapter,
                    "Vàng " + p.attrs[4], "Hồi sinh " + PlayerStats.reviveCount,
                    "Thời gian " + SaveManager.playTime()};
            for(int i = 0; i < lines.length; ++i) {
                FontUtil.drawString(g, lines[i], BOX[0] + 4, BOX[1] + 2 + i * 16, 20, 2820724);
            }
        } else {
            for(int i = 0; i < ITEMS.length; ++i) {
                // Item 3 shows the current music state after its label.
                String item = i == 3 ? ITEMS[3] + (AudioPlayer.enabled ? ": mở" : ": đóng") : ITEMS[i];
                FontUtil.drawString(g, item, 88, BOX[1] + 6 + i * 18, 17, i == cursor ? 16711680 : 2820724);
            }
            FontUtil.drawString(g, "Trở về", 176, 208, 40, 16777215);
        }
    }

    // Life, coins, the HUD figure in digit images, and the timed event's time left.
    public static final void drawHud(Graphics g) {
        PlayerStats player = GameCanvas.player;
        if(player == null) {
            return;
        }

        g.setColor(0);
        g.fillRect(4, 4, 52, 6);
        g.setColor(16711680);
        // The bar is 50 * life / full life pixels wide, using integer division, so 30 of 60 gives
        // 25. Math.max keeps a full life of 0 from dividing by zero.
        g.fillRect(5, 5, 50 * player.attrs[0] / Math.max(1, (int) player.attrs[1]), 4);
        HudIcons.drawCoin(g, 26, 29, (short) 10, (short) 20);
        FontUtil.drawOutlined(g, String.valueOf(player.attrs[4]), 20, 20, 6, 15790080, 0);
        UiUtil.drawDigitString(g, String.valueOf(GameCanvas.getHudValue()), (short) 172, (short) 4, 24, (byte) 0);
        if(GameCanvas.timedEvent) {
            // vars[57] is multiplied by the frame delay in milliseconds, so it counts frames left:
            // 600 frames at 100 ms give 60 seconds, which is drawn as 1:00 with the seconds
            // zero-padded.
            int seconds = Script.vars[57] * GameCanvas.frameDelay / 1000;
            FontUtil.drawOutlined(g, seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, 88, 4, 17, 16777215, 0);
        }
    }
}
