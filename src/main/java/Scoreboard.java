/*
 * Keeps two descending lists of at most ten ints and shows one list per page, with scrolling and
 * page switching. The lists are read from the record store in the constructor and rewritten in
 * full after every addEntry. The stored format is, for each list in turn, an int count followed by
 * that many ints. tick reports 1 once after the back command arrives through handleKey.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The scoreboard: local top lists kept in RMS.
// Table 0 holds the best daily energies, table -1 a value per finished test
// (GameScreen2 passes score / 20 + 50, or (score - 6000) / 40 + 350 above 6000).
public final class Scoreboard {
   private static final int MAX_ENTRIES = 10;
   /**
    * List 0 holds table 0 and list 1 holds every other table.
    */
   private int[][] entries = new int[][]{new int[0], new int[0]};
   private int page = 0;
   private int scroll = 0;
   private int visibleRows = 1;
   private boolean backPressed = false;

   public Scoreboard() {
      this.load();
   }

   private static String storeName() {
      return GameScreen2.recordName + "_sc";
   }

   private static int pageOf(int table) {
      return table == 0 ? 0 : 1;
   }

   /**
    * Any read error, including a truncated record, leaves both lists empty.
    */
   private void load() {
      try {
         byte[] data = MidiGameCanvas.loadRecord(storeName());
         if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            for(int list = 0; list < 2; ++list) {
               int count = in.readInt();
               this.entries[list] = new int[count];

               for(int index = 0; index < count; ++index) {
                  this.entries[list][index] = in.readInt();
               }
            }

            in.close();
         }
      } catch (Exception e) {
         this.entries = new int[][]{new int[0], new int[0]};
      }
   }

   /**
    * A failed write is ignored, and the in-memory lists keep the new values.
    */
   private void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int list = 0; list < 2; ++list) {
            out.writeInt(this.entries[list].length);

            for(int index = 0; index < this.entries[list].length; ++index) {
               out.writeInt(this.entries[list][index]);
            }
         }

         byte[] data = bytes.toByteArray();
         out.close();
         MidiGameCanvas.saveRecord(storeName(), data);
      } catch (Exception e) {
      }
   }

   // Keeps the list sorted best first, at most MAX_ENTRIES long.
   public void addEntry(int table, int[] values, String extra) {
      // values[0] goes before the first strictly smaller entry. Old [90, 70, 50] plus 80 gives
      // [90, 80, 70, 50]. A value that ties an existing entry lands after it. When the list is
      // full and the value beats none, the list stays unchanged.
      int[] old = this.entries[pageOf(table)];
      int count = old.length < MAX_ENTRIES ? old.length + 1 : MAX_ENTRIES;
      int[] list = new int[count];
      int src = 0;
      boolean placed = false;

      for(int index = 0; index < count; ++index) {
         if (!placed && (src >= old.length || values[0] > old[src])) {
            list[index] = values[0];
            placed = true;
         } else {
            list[index] = old[src++];
         }
      }

      this.entries[pageOf(table)] = list;
      this.save();
   }

   // 0: the daily best energies (from the main menu), 1: the per-test values.
   public void select(int table) {
      this.page = table == 0 ? 0 : 1;
      this.scroll = 0;
      this.backPressed = false;
      MidiGameCanvas.clearCommands();
      // Command 5 is the only key shown, and handleKey treats it as back.
      MidiGameCanvas.setCommand(5, 0);
   }

   public int tick(int delta) {
      if (this.backPressed) {
         this.backPressed = false;
         return 1;
      }

      return 0;
   }

   public void handleKey(int key, int kind) {
      if (kind == 3) {
         if (key == 5) {
            this.backPressed = true;
         }
      } else if (kind == 0 || kind == 2) {
         int action = MidiGameCanvas.mapKeyToAction(key);
         if (action == 50 && this.scroll > 0) {
            --this.scroll;
         } else if (action == 56 && this.scroll < this.entries[this.page].length - this.visibleRows) {
            ++this.scroll;
         } else if (action == 52 || action == 54) {
            // Left or right flips between the two pages and returns to the top.
            this.page = 1 - this.page;
            this.scroll = 0;
         }
      }
   }

   // Table -1 values are back-scaled to a score so both lists read in the same unit.
   private String label(int value) {
      if (this.page == 1) {
         // This reverses the stored mapping. 100 gives (100 - 50) * 20 = 1000, and 400 gives (400
         // - 350) * 40 + 6000 = 8000.
         value = value < 350 ? (value - 50) * 20 : (value - 350) * 40 + 6000;
      }

      return GameMidlet.getInstance().getLabel(value);
   }

   /**
    * The four one-pixel black copies form an outline around the text.
    */
   private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setColor(0);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public void draw(Graphics g) {
      int width = MidiGameCanvas.screenWidth();
      int height = MidiGameCanvas.screenHeight();
      Font bold = MidiGameCanvas.createFont(0, 1, 16);
      Font font = MidiGameCanvas.createFont(0, 0, 0);
      int rowHeight = font.getHeight() + 2;
      String[][] links = GameMidlet.getInstance().getLinks();
      g.setClip(0, 0, width, height);
      g.setFont(bold);
      int y = 4;
      drawText(g, GameMidlet.getInstance().getTitle(), width / 2, y, 17, GameScreen2.whiteColor);
      y += bold.getHeight() + 2;
      if (links != null && links.length > 0) {
         drawText(g, (this.page == 0 ? links[0][0] : MidiGameCanvas.getString(152)) + "  < " + (this.page + 1) + "/2 >", width / 2, y, 17, GameScreen2.lightColor);
         y += bold.getHeight() + 2;
         g.setFont(font);
         // Page 1 passes null, so no description lines are drawn.
         String[] lines = Menu.wrapText(this.page == 0 ? links[0][1] : null, font, width - 8);

         for(int line = 0; line < lines.length; ++line) {
            drawText(g, lines[line], width / 2, y, 17, GameScreen2.whiteColor);
            y += rowHeight;
         }
      }

      g.setFont(font);
      y += 2;
      int bottom = height - MidiGameCanvas.getSoftKeyBarHeight();
      g.setColor(0);
      g.drawRect(2, y, width - 5, bottom - y - 2);
      y += 2;
      // At least one row is kept, and the count also bounds scrolling in handleKey.
      this.visibleRows = Math.max(1, (bottom - y - 4) / rowHeight);
      int[] list = this.entries[this.page];
      // Scroll is clamped again because the row count can shrink between frames.
      this.scroll = Math.max(0, Math.min(this.scroll, list.length - this.visibleRows));
      if (list.length == 0) {
         drawText(g, "-", width / 2, y, 17, GameScreen2.whiteColor);
      }

      for(int index = this.scroll; index < list.length && index < this.scroll + this.visibleRows; ++index) {
         // The first place is drawn in the light colour.
         int color = index == 0 ? GameScreen2.lightColor : GameScreen2.whiteColor;
         drawText(g, (index + 1) + ".", 8, y, 20, color);
         drawText(g, this.label(list[index]), width - 8, y, 24, color);
         y += rowHeight;
      }
   }
}
