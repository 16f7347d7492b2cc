/*
 * Holds one menu panel's items in parallel arrays sized by init, and lays them out lazily whenever
 * the dirty flag is set. The expected order is init, then setTitle and addItem, then open. After
 * that, each frame calls tick, handleKey and draw. handleKey never acts directly; it stores a
 * one-shot pending array that the next tick returns, either {0, command} for a soft key or {1,
 * command} for a chosen item or a changed choice value. Scrolling and the sliding highlight both
 * work in pixel offsets within the stacked item heights.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One screen of the game's menus: a list of items (type 0), a scrolling text page (type 1)
// or a centred dialog/page (type 2), with a title and two soft keys.
public final class Menu {
   private static final int ENTRY = 0;
   private static final int TEXT = 1;
   private static final int CHOICE = 2;
   /**
    * This marks "no override" for the soft keys, so -1 stays free to mean "no key shown".
    */
   private static final int UNSET = -2;
   private static final int MARGIN = 6;

   /**
    * Holds the index of the highlighted item, or -1 when nothing is selectable.
    */
   public int selected = -1;
   /**
    * When this is not -1, the right soft key defaults to command 5.
    */
   public int nextScreen = -1;
   public int holdTicks = 0;
   public int offset = 0;
   public int panelWidth;
   public int panelHeight;
   /**
    * Together these are the animated highlight position. cursorY of -1 makes the next draw snap
    * straight to the selected item.
    */
   public int cursorX = 0;
   public int cursorY = -1;

   private int type;
   private String titleText;
   private Image titleImage;
   private String[] titleLines;
   private int titleHeight;
   private int leftKey = UNSET;
   private int rightKey = UNSET;
   /**
    * Holds the action from the last key press. tick hands it out once and then clears it.
    */
   private int[] pending;
   private int viewHeight;
   private int contentHeight;
   /**
    * Any change to items, title or size sets this, so layout recomputes wrapping and positions
    * only when needed.
    */
   private boolean dirty = true;
   private Font font = MidiGameCanvas.createFont(0, 0, 8);
   private Font titleFont = MidiGameCanvas.createFont(0, 1, 8);

   private int[] kinds;
   private String[] texts;
   private Image[][] images;
   private int[] commands;
   private int[] values;
   private int[] maxValues;
   private int[] flags;
   private boolean[] disabled;
   private String[][] lines;
   private int[] itemY;
   private int[] itemHeight;

   public final void init(int type, int itemCount, int width, int height, int style, int parentScreen) {
      this.type = type;
      this.nextScreen = parentScreen;
      this.titleText = null;
      this.titleImage = null;
      this.leftKey = UNSET;
      this.rightKey = UNSET;
      // At least one slot is kept, so the modulo in nextSelectable never divides by zero when
      // itemCount is 0.
      this.kinds = new int[Math.max(1, itemCount)];
      this.clear();
      this.resize(width, height);
   }

   public final void resize(int width, int height) {
      this.panelWidth = width;
      this.panelHeight = height;
      this.dirty = true;
   }

   /**
    * The arrays are recreated at the same length. A kind of -1 marks an empty slot, which layout
    * gives no height and draw skips.
    */
   public final void clear() {
      int count = this.kinds.length;
      this.kinds = new int[count];
      this.texts = new String[count];
      this.images = new Image[count][];
      this.commands = new int[count];
      this.values = new int[count];
      this.maxValues = new int[count];
      this.flags = new int[count];
      this.disabled = new boolean[count];
      for(int index = 0; index < count; ++index) {
         this.kinds[index] = -1;
      }

      this.selected = -1;
      this.offset = 0;
      this.cursorY = -1;
      this.dirty = true;
   }

   public final void setTitle(String text, Image image) {
      this.titleText = text;
      this.titleImage = image;
      this.dirty = true;
   }

   /**
    * If the icon fails to load, the item is added with no icon.
    */
   public final void addItem(int index, int kind, String text, int iconId, int command) {
      Image[] icons = null;
      if (iconId != -1) {
         try {
            icons = new Image[]{MidiGameCanvas.loadImage(iconId)};
         } catch (Exception e) {
         }
      }

      this.addItem(index, kind, text, icons, command);
   }

   // index must be below the itemCount given to init
   public final void addItem(int index, int kind, String text, Image[] icons, int command) {
      this.kinds[index] = kind;
      this.texts[index] = text;
      this.images[index] = icons;
      this.commands[index] = command;
      this.values[index] = 0;
      this.maxValues[index] = 0;
      this.flags[index] = 0;
      this.disabled[index] = false;
      this.dirty = true;
      // The first selectable item added becomes the selection.
      if (this.selected == -1 && this.isSelectable(index)) {
         this.selected = index;
      }
   }

   /**
    * The value is clamped into 0..max: value 7 with max 5 stores 5.
    */
   public final void addImageItem(int index, String label, Image[] icons, int value, int max, int command) {
      this.addItem(index, CHOICE, label, icons, command);
      this.values[index] = Math.max(0, Math.min(max, value));
      this.maxValues[index] = max;
   }

   public final int getChoice(int index) {
      return this.values[index];
   }

   public final void markDisabled(int index, int flag) {
      this.disabled[index] = flag != 0;
   }

   public final void setValue(int index, int a, int b) {
      // a != 0 centres the item on a text page
      this.flags[index] = a;
      this.dirty = true;
   }

   public final void refreshItem(int index) {
      this.dirty = true;
   }

   /**
    * Side 0 sets the left key and side 1 sets the right key. Any other side is ignored.
    */
   public final void setFocus(int command, int side) {
      if (side == 0) {
         this.leftKey = command;
      } else if (side == 1) {
         this.rightKey = command;
      }
   }

   /**
    * Resets scrolling and the highlight, and selects the first selectable item counting from index
    * 0.
    */
   public final void open() {
      this.selected = this.nextSelectable(-1, 1);
      this.offset = 0;
      this.holdTicks = 0;
      this.cursorX = 0;
      this.cursorY = -1;
      this.pending = null;
      this.show();
   }

   /**
    * The right key uses the override if one is set, otherwise command 5 when a parent screen
    * exists, otherwise nothing.
    */
   public final void show() {
      MidiGameCanvas.clearCommands();
      showKey(this.leftCommand(), 1);
      showKey(this.rightKey != UNSET ? this.rightKey : (this.nextScreen != -1 ? 5 : -1), 2);
   }

   // MidiGameCanvas.setCommand places slot 1 on the left and slot 2 on the right.
   private static void showKey(int command, int slot) {
      // Negative commands, including UNSET, put no key on screen.
      if (command >= 0) {
         try {
            MidiGameCanvas.setCommand(command, slot);
         } catch (Exception e) {
         }
      }
   }

   private int leftCommand() {
      if (this.leftKey != UNSET) {
         return this.leftKey;
      }

      // By default a list (type 0) gets command 0 and a dialog (type 2) gets command 1. A text
      // page gets no left key.
      return this.type == 0 ? 0 : (this.type == 2 ? 1 : -1);
   }

   public final void moveCursor(int x, int y) {
      this.cursorX = x;
      this.cursorY = y;
   }

   /**
    * If the requested item can't be selected, the current selection is kept. If that is invalid
    * too, the first selectable item is used.
    */
   public final void setPage(int index) {
      if (this.isSelectable(index)) {
         this.selected = index;
      } else if (!this.isSelectable(this.selected)) {
         this.selected = this.nextSelectable(-1, 1);
      }

      this.showSelected();
   }

   /**
    * Each tick moves the highlight halfway to the selected item's y. Going from 0 to a target of
    * 40 passes 20, 30, 35, 37, 38 and 39, then snaps once the gap drops below 2. cursorX halves
    * towards 0 in the same way.
    */
   public final int[] tick(int delta) {
      this.holdTicks += delta;
      this.layout();
      if (this.selected >= 0 && this.cursorY >= 0) {
         int target = this.itemY[this.selected];
         this.cursorY += (target - this.cursorY) / 2;
         if (Math.abs(target - this.cursorY) < 2) {
            this.cursorY = target;
         }

         this.cursorX /= 2;
      }

      int[] result = this.pending;
      this.pending = null;
      return result;
   }

   public final void handleKey(int key, int kind) {
      // Kind 3 is a soft-key command. Command 0 picks the selected item, and any other command is
      // passed back as {0, key}.
      if (kind == 3) {
         if (key == 0) {
            this.choose();
         } else {
            this.pending = new int[]{0, key};
         }
         return;
      }

      if (kind != 0 && kind != 2) {
         return;
      }

      this.layout();
      int action = MidiGameCanvas.mapKeyToAction(key);
      // Action 50 steps back and 56 steps forward. A list moves the selection with wrap-round,
      // while the other types scroll by two text lines.
      if (action == 50 || action == 56) {
         int step = action == 50 ? -1 : 1;
         if (this.type == 0) {
            int next = this.nextSelectable(this.selected, step);
            if (next != -1) {
               this.selected = next;
               this.showSelected();
            }
         } else {
            this.scrollTo(this.offset + step * (this.font.getHeight() + 2) * 2);
         }
      } else if ((action == 52 || action == 54) && this.selected >= 0 && this.kinds[this.selected] == CHOICE) {
         int value = this.values[this.selected] + (action == 52 ? -1 : 1);
         if (value >= 0 && value <= this.maxValues[this.selected]) {
            this.values[this.selected] = value;
            this.pending = new int[]{1, this.commands[this.selected]};
         }
      } else if (action == 53) {
         if (this.type == 0) {
            this.choose();
         } else if (this.leftCommand() >= 0) {
            this.pending = new int[]{0, this.leftCommand()};
         }
      }
   }

   private void choose() {
      // Disabled items stay selectable for navigation but can't be chosen.
      if (this.isSelectable(this.selected) && !this.disabled[this.selected]) {
         this.pending = new int[]{1, this.commands[this.selected]};
      }
   }

   private boolean isSelectable(int index) {
      return index >= 0 && index < this.kinds.length && (this.kinds[index] == ENTRY || this.kinds[index] == CHOICE);
   }

   // The next selectable item from index in direction step, wrapping round; -1 when there is none.
   private int nextSelectable(int index, int step) {
      int count = this.kinds.length;
      for(int tries = 0; tries < count; ++tries) {
         index = (index + step + count) % count;
         if (this.isSelectable(index)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Scrolls only as far as needed to bring the whole selected item into view, aligning to the top
    * or bottom edge.
    */
   private void showSelected() {
      this.layout();
      if (this.selected >= 0) {
         if (this.itemY[this.selected] < this.offset) {
            this.scrollTo(this.itemY[this.selected]);
         } else if (this.itemY[this.selected] + this.itemHeight[this.selected] > this.offset + this.viewHeight) {
            this.scrollTo(this.itemY[this.selected] + this.itemHeight[this.selected] - this.viewHeight);
         }
      }
   }

   private void scrollTo(int position) {
      // Clamps to 0..contentHeight - viewHeight. When the content is shorter than the view, the
      // upper bound is negative and the result is 0.
      this.offset = Math.max(0, Math.min(position, this.contentHeight - this.viewHeight));
   }

   private static Image firstImage(Image[] icons) {
      return icons != null && icons.length > 0 ? icons[0] : null;
   }

   private void layout() {
      if (!this.dirty) {
         return;
      }

      this.dirty = false;
      int lineHeight = this.font.getHeight() + 2;
      if (this.titleImage != null) {
         this.titleLines = new String[0];
         this.titleHeight = this.titleImage.getHeight() + 6;
      } else {
         this.titleLines = wrapText(this.titleText, this.titleFont, this.panelWidth - 2 * MARGIN);
         this.titleHeight = this.titleLines.length * (this.titleFont.getHeight() + 2) + 6;
      }

      int count = this.kinds.length;
      this.lines = new String[count][];
      this.itemY = new int[count];
      this.itemHeight = new int[count];
      int y = 0;
      for(int index = 0; index < count; ++index) {
         Image icon = firstImage(this.images[index]);
         int iconHeight = icon != null ? icon.getHeight() : 0;
         this.itemY[index] = y;
         if (this.kinds[index] == TEXT) {
            this.lines[index] = wrapText(this.texts[index], this.font, this.panelWidth - 2 * MARGIN);
            // A text item's height is the icon height plus 2 when there is an icon, plus one line
            // height per wrapped line.
            this.itemHeight[index] = (icon != null ? iconHeight + 2 : 0) + this.lines[index].length * lineHeight;
         } else if (this.kinds[index] != -1) {
            // Entries and choices are one row of the taller of text and icon, plus 6 px of
            // padding.
            this.itemHeight[index] = Math.max(lineHeight, iconHeight) + 6;
         }

         y += this.itemHeight[index];
      }

      this.contentHeight = y;
      // This measures the view as if the panel were drawn at y = 0. draw recomputes it for the
      // real position.
      this.viewHeight = this.bottom(0) - this.titleHeight;
      this.scrollTo(this.offset);
   }

   // Bottom of the menu drawn at y, kept clear of the soft-key row.
   private int bottom(int y) {
      // The panel is cut off at the top of the soft-key row, but only when that row lies below y.
      // With limit 290, y 100 and height 250, the bottom is 290, not 350.
      int limit = GameScreen2.screenHeight - MidiGameCanvas.getSoftKeyBarHeight();
      return y + this.panelHeight > limit && limit > y ? limit : y + this.panelHeight;
   }

   /**
    * The caller's clip is saved here and restored at the end.
    */
   public final void draw(Graphics g, int x, int y) {
      this.layout();
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int bottom = this.bottom(y);
      g.setClip(x, y, this.panelWidth, bottom - y);
      int top = y + 3;
      if (this.titleImage != null) {
         g.drawImage(this.titleImage, x + this.panelWidth / 2, top, 17);
      } else {
         g.setFont(this.titleFont);
         for(int line = 0; line < this.titleLines.length; ++line) {
            drawText(g, this.titleLines[line], x + this.panelWidth / 2, top + line * (this.titleFont.getHeight() + 2), 17, GameScreen2.whiteColor, true);
         }
      }

      int viewTop = y + this.titleHeight;
      this.viewHeight = Math.max(0, bottom - viewTop);
      this.scrollTo(this.offset);
      int originY = viewTop - this.offset;
      // Lists and dialogs shorter than the view are centred vertically. Text pages stay
      // top-aligned.
      if (this.type != 1 && this.contentHeight < this.viewHeight) {
         originY = viewTop + (this.viewHeight - this.contentHeight) / 2;
      }

      g.setClip(x, viewTop, this.panelWidth, this.viewHeight);
      g.setFont(this.font);
      if (this.selected >= 0) {
         if (this.cursorY < 0) {
            this.cursorY = this.itemY[this.selected];
            this.cursorX = 0;
         }

         g.setColor(GameScreen2.lightColor);
         g.fillRoundRect(x + 3 + this.cursorX, originY + this.cursorY + 1, this.panelWidth - 6, this.itemHeight[this.selected] - 2, 8, 8);
         g.setColor(GameScreen2.panelColor);
         g.drawRoundRect(x + 3 + this.cursorX, originY + this.cursorY + 1, this.panelWidth - 7, this.itemHeight[this.selected] - 3, 8, 8);
      }

      for(int index = 0; index < this.kinds.length; ++index) {
         int itemTop = originY + this.itemY[index];
         // Only items that overlap the visible band are drawn.
         if (this.kinds[index] != -1 && itemTop < viewTop + this.viewHeight && itemTop + this.itemHeight[index] > viewTop) {
            this.drawItem(g, index, x, itemTop);
         }
      }

      // Up and down triangles appear only when there is content beyond that edge.
      if (this.contentHeight > this.viewHeight) {
         g.setColor(GameScreen2.whiteColor);
         int arrowX = x + this.panelWidth - 6;
         if (this.offset > 0) {
            g.fillTriangle(arrowX, viewTop + 1, arrowX - 4, viewTop + 6, arrowX + 4, viewTop + 6);
         }

         if (this.offset < this.contentHeight - this.viewHeight) {
            int arrowY = viewTop + this.viewHeight - 2;
            g.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 5, arrowX + 4, arrowY - 5);
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void drawItem(Graphics g, int index, int x, int y) {
      Image[] icons = this.images[index];
      Image icon = firstImage(icons);
      boolean current = index == this.selected;
      // A selected item shows its second icon when one is given.
      if (current && icons != null && icons.length > 1 && icons[1] != null) {
         icon = icons[1];
      }

      int lineHeight = this.font.getHeight() + 2;
      if (this.kinds[index] == TEXT) {
         // Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP. Text is centred in dialogs or when the
         // item's flag is set.
         boolean centred = this.type == 2 || this.flags[index] != 0;
         int textX = centred ? x + this.panelWidth / 2 : x + MARGIN;
         int anchor = centred ? 17 : 20;
         if (icon != null) {
            g.drawImage(icon, textX, y, anchor);
            y += icon.getHeight() + 2;
         }

         String[] text = this.lines[index];
         for(int line = 0; line < text.length; ++line) {
            drawText(g, text[line], textX, y + line * lineHeight, anchor, GameScreen2.whiteColor, true);
         }
         return;
      }

      int middle = y + this.itemHeight[index] / 2;
      int textX = x + MARGIN + 4;
      if (icon != null) {
         // Anchor 6 is VCENTER|LEFT, which centres the icon on the row.
         g.drawImage(icon, textX, middle, 6);
         textX += icon.getWidth() + 4;
      }

      int colour = this.disabled[index] ? 0xa0a0a0 : (current ? GameScreen2.panelColor : GameScreen2.whiteColor);
      if (this.texts[index] != null) {
         drawText(g, this.texts[index], textX, middle - this.font.getHeight() / 2, 20, colour, !current);
      }

      if (this.kinds[index] == CHOICE) {
         int boxHeight = Math.max(4, this.font.getHeight() - 4);
         // The boxes sit right-aligned on a 7 px pitch. Value 3 with max 5 draws three filled
         // boxes and two outlined ones.
         int boxX = x + this.panelWidth - MARGIN - 4 - this.maxValues[index] * 7;
         for(int box = 0; box < this.maxValues[index]; ++box) {
            g.setColor(current ? GameScreen2.panelColor : GameScreen2.whiteColor);
            if (box < this.values[index]) {
               g.fillRect(boxX + box * 7, middle - boxHeight / 2, 5, boxHeight);
            } else {
               g.drawRect(boxX + box * 7, middle - boxHeight / 2, 4, boxHeight - 1);
            }
         }
      }
   }

   private static void drawText(Graphics g, String text, int x, int y, int anchor, int colour, boolean shadow) {
      if (shadow) {
         g.setColor(0);
         g.drawString(text, x + 1, y + 1, anchor);
      }

      g.setColor(colour);
      g.drawString(text, x, y, anchor);
   }

   public static void drawGradient(Graphics g, int x, int y, int w, int h, int colour1, int colour2, int steps) {
      steps = Math.max(1, steps);
      for(int step = 0; step < steps; ++step) {
         // The weight runs linearly from 0 to 256 across the steps. Three steps give 0, 128 and
         // 256, so the first band is colour1 and the last is colour2.
         int weight = steps > 1 ? step * 256 / (steps - 1) : 0;
         int red = ((colour1 >> 16 & 255) * (256 - weight) + (colour2 >> 16 & 255) * weight) >> 8;
         int green = ((colour1 >> 8 & 255) * (256 - weight) + (colour2 >> 8 & 255) * weight) >> 8;
         int blue = ((colour1 & 255) * (256 - weight) + (colour2 & 255) * weight) >> 8;
         int top = y + h * step / steps;
         g.setColor(red, green, blue);
         g.fillRect(x, top, w, y + h * (step + 1) / steps - top);
      }
   }

   // Lines of text that fit width, broken at spaces and at the two characters backslash n.
   public static String[] wrapText(String text, Font font, int width) {
      Vector result = new Vector();
      int start = 0;
      while(text != null && start <= text.length()) {
         int end = text.indexOf("\\n", start);
         if (end < 0) {
            end = text.length();
         }

         String paragraph = text.substring(start, end);
         String line = "";
         int position = 0;
         while(position < paragraph.length()) {
            int space = paragraph.indexOf(' ', position);
            if (space < 0) {
               space = paragraph.length();
            }

            String word = paragraph.substring(position, space);
            position = space + 1;
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
               result.addElement(line);
               line = word;
            } else {
               line = line.length() > 0 ? line + " " + word : word;
            }

            // A word wider than the width is split at the longest prefix that fits, always keeping
            // at least one character per line.
            while(line.length() > 1 && font.stringWidth(line) > width) {
               int cut = line.length() - 1;
               while(cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                  --cut;
               }

               result.addElement(line.substring(0, cut));
               line = line.substring(cut);
            }
         }

         result.addElement(line);
         start = end + 2;
      }

      String[] lines = new String[result.size()];
      result.copyInto(lines);
      return lines;
   }
}
