/*
 * Static helpers for the UI: length-prefixed array I/O on Data streams, fixed-point trigonometry
 * on a 256-step circle, random numbers, image slicing and transforms, and drawing of text, digits
 * and animated panels. Rectangles are short arrays in two layouts: moveRect, rectContainsPoint and
 * intersects use corner pairs (x1, y1, x2, y2), while the drawing helpers use x, y, width, height.
 * Shared static state ties calls together. drawBox, drawBubble and drawBanner step one animStep
 * counter across frames. The digit and border drawing needs loadDigitImages or loadBorderImages
 * first, and paging needs initPages before drawPage, nextPage and prevPage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {
   /**
    * Writes an int length and then each byte, with no null marker, so data must not be null;
    * readBytes reads this layout back.
    */
   public static final void writeBytes(DataOutputStream out, byte[] data) throws Exception {
      out.writeInt(data.length);

      for(int i = 0; i < data.length; ++i) {
         out.writeByte(data[i]);
      }

   }

   public static final byte[] readBytes(DataInputStream in) throws Exception {
      byte[] data = new byte[in.readInt()];

      for(int i = 0; i < data.length; ++i) {
         data[i] = in.readByte();
      }

      return data;
   }

   /**
    * A short count comes before the values, and -1 stands for a null array, which readShorts turns
    * back into null. An empty array writes 0 and reads back as empty. The count only round-trips
    * for arrays of at most 32767 entries.
    */
   public static final void writeShorts(DataOutputStream out, short[] values) throws Exception {
      if(values == null) {
         out.writeShort(-1);
      } else {
         out.writeShort(values.length);

         for(short i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
         }

      }
   }

   /**
    * Same layout as writeShorts, a short count with -1 for null, but each value takes four bytes;
    * readInts is its reader.
    */
   public static final void writeInts(DataOutputStream out, int[] values) throws Exception {
      if(values == null) {
         out.writeShort(-1);
      } else {
         out.writeShort(values.length);

         for(short i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }

      }
   }

   public static final short[] readShorts(DataInputStream in) throws Exception {
      short count;
      // A count of -1 marks an array that writeShorts wrote as null; any other count sizes the
      // array and is followed by that many shorts.
      if((count = in.readShort()) == -1) {
         return null;
      } else {
         short[] values = new short[count];

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
         }

         return values;
      }
   }

   public static final int[] readInts(DataInputStream in) throws Exception {
      short count;
      if((count = in.readShort()) == -1) {
         return null;
      } else {
         int[] values = new int[count];

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }

         return values;
      }
   }

   /**
    * Splits a millisecond time into one clock field: unit 0 gives seconds within the minute, 1
    * minutes within the hour, 2 whole hours, and any other unit 0. For 3725000 ms, 3725 s gives 5,
    * 2 and 1.
    */
   public static final int getTimePart(byte unit, long time) {
      time /= 1000L;
      switch(unit) {
      case 0:
         return (int)(time % 60L);
      case 1:
         return (int)(time % 3600L / 60L);
      case 2:
         return (int)(time / 3600L);
      default:
         return 0;
      }
   }

   /**
    * Reads size bytes from data at offset as a big-endian number and sign-extends sizes 1 and 2;
    * size 3 stays unsigned. For {1, 2} with size 2 the loop ORs 2 and 1 << 8 to give 258, while
    * {255, 255} gives 65535, which the short cast turns into -1.
    */
   public static final int readIntFromBytes(byte[] data, int offset, int size) {
      byte shift = 0;
      int value = 0;

      for(int i = size - 1; i >= 0; --i) {
         shift = (byte)(8 * (size - i - 1));
         // Masking with 255 << shift drops the sign bits that byte-to-int promotion spreads above
         // the byte, so a negative byte adds only its own eight bits.
         value |= data[offset + i] << shift & 255 << shift;
      }

      switch(size) {
      case 1:
         value = (byte)value;
         break;
      case 2:
         value = (short)value;
      case 3:
      default:
         break;
      case 4:
         break;
      }

      return value;
   }

   public static final byte randomPercent() {
      return (byte)(Math.abs(random.nextInt()) % 100);
   }

   /**
    * The bound must not be 0, and results above 127 wrap in the byte cast.
    */
   public static final byte randomBelow(int bound) {
      return (byte)(Math.abs(random.nextInt()) % bound);
   }

   /**
    * The remainder modulo max - min + 1 is added to min, so both ends can come up: for min 3 and
    * max 5 the remainders 0, 1 and 2 give 3, 4 and 5.
    */
   public static final short randomRange(int min, int max) {
      return (short)(Math.abs(random.nextInt()) % (max - min + 1) + min);
   }

   /**
    * Builds the path /bin/<name>.png, so "border" becomes /bin/border.png. Any failure to create
    * the image yields null, and callers that use the result directly depend on the file existing.
    */
   public static final Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage("/bin/" + name + ".png");
      } catch (Exception e) {
         // a missing image leaves the result null
      }

      return image;
   }

   /**
    * Masking with 16777215 keeps only the low 24 RGB bits, so any alpha byte in color is dropped
    * before setColor.
    */
   public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color & 16777215);
      g.fillRect(x, y, width, height);
   }

   // A translucent rectangle: the top byte of argb is the alpha.
   public static final void fillAlpha(Graphics g, int x, int y, int width, int height, int argb) {
      // One row of identical ARGB pixels is built once and drawn height times with processAlpha
      // on, so the top byte blends with what is already on screen. A width or height of 0 draws
      // nothing.
      int[] row = new int[width];
      for(int i = 0; i < width; ++i) {
         row[i] = argb;
      }

      for(int i = 0; i < height; ++i) {
         g.drawRGB(row, 0, width, x, y + i, width, 1, true);
      }
   }

   // Each level adds ten to the HUD figure: level n gives 10 * n.
   public static final int levelValue(int level) {
      return level * 10;
   }

   public static final void drawPanel(Graphics g, short[] rect, int color, int reserved) {
      fillRectColor(g, rect[0], rect[1], rect[2], rect[3], color);
   }

   /**
    * Treats rect as two corners and shifts both by dx and dy, so its size is kept; a null rect is
    * left alone.
    */
   public static final void moveRect(short[] rect, short dx, short dy) {
      if(rect != null) {
         rect[0] += dx;
         rect[1] += dy;
         rect[2] += dx;
         rect[3] += dy;
      }
   }

   /**
    * Inclusive test against a corner-pair rect whose corners may come in either order, because
    * each axis picks the larger and smaller end itself. For rect {10, 10, 0, 0} the point (5, 10)
    * is inside.
    */
   public static final boolean rectContainsPoint(short x, short y, short[] rect) {
      if(rect[0] > rect[2]) {
         if(x > rect[0] || x < rect[2]) {
            return false;
         }
      } else if(x < rect[0] || x > rect[2]) {
         return false;
      }

      if(rect[1] > rect[3]) {
         if(y > rect[1] || y < rect[3]) {
            return false;
         }
      } else if(y < rect[1] || y > rect[3]) {
         return false;
      }

      return true;
   }

   /**
    * Overlap test for corner-pair rects whose first corner is the smaller on each axis. Edges that
    * only touch count as overlapping, and a null rect never intersects.
    */
   public static final boolean intersects(short[] first, short[] second) {
      return first != null && second != null && first[0] <= second[2] && second[0] <= first[2] && first[1] <= second[3] && second[1] <= first[3];
   }

   // angle of the vector (dx, dy) on a 256-step circle
   public static final int angleOf(int dx, int dy) {
      // The circle has 256 steps, so 64 is a quarter turn, measured from positive x toward
      // positive y. The zero vector has no direction and gets 0.
      if(dx == 0 && dy == 0) {
         return 0;
      } else {
         int absX = dx >= 0?dx:-dx;
         int absY = dy >= 0?dy:-dy;
         int angle;
         // The smaller component over the larger, scaled by 4096, is a tangent no larger than
         // 4096, and the lookup maps it to 0..32 steps. When y dominates, the complement 64 minus
         // that step is used. For (10, 10) the ratio is 4096 and the lookup gives 32.
         if(absX >= absY) {
            angle = (absY << 12) / absX;
            angle = atanLookup(angle);
         } else {
            angle = (absX << 12) / absY;
            angle = 64 - atanLookup(angle);
         }

         // Mirrors the first-quadrant angle into the vector's quadrant: (5, -5) gives 256 - 32 =
         // 224, (-5, 0) gives 128 and (0, 5) gives 64.
         if(dx >= 0) {
            if(dy >= 0) {
               return angle;
            } else {
               return 256 - angle;
            }
         } else if(dy >= 0) {
            return 128 - angle;
         } else {
            return 128 + angle;
         }
      }
   }

   // binary search for the nearest entry of the tangent table
   private static final int atanLookup(int ratio) {
      // step halves from 16, so mid moves by 8, 4, 2 and 1, then one last compare runs with step
      // 0. That makes five compares over the 33 thresholds.
      int low = 0;
      int high = 32;
      int mid = 16;
      int step = 16;

      while(step > 0) {
         step >>= 1;
         if(atanThresholds[mid] > ratio) {
            high = mid;
            mid -= step;
         } else {
            low = mid;
            mid += step;
         }
      }

      // Returns whichever neighbouring index has the closer threshold, with ties going to low. For
      // ratio 4096 the search ends at low 31 and high 32, and 4095 is closer, so the result is 32.
      if(atanThresholds[high] - ratio < ratio - atanThresholds[low]) {
         return high;
      } else {
         return low;
      }
   }

   /**
    * Fixed-point length times cosine: the angle folds into the quarter 0..64 to index a 65-entry
    * table scaled by 4096, and the product is shifted back by 12 bits. For length 100 and angle
    * 128 the index folds to 0, 100 * 4096 >> 12 is 100, and the sign step makes it -100.
    */
   public static final int cosScaled(int length, int angle) {
      int index = angle;
      if(angle >= 128) {
         index = 256 - index;
      }

      if(index > 64) {
         index = 128 - index;
      }

      int result = length * cosTable[index] >> 12;
      if(angle > 64 && angle < 192) {
         result = -result;
      }

      return result;
   }

   /**
    * Same folding as cosScaled; sine turns negative past half a turn, so angle 192 folds to index
    * 64 and gives -length.
    */
   public static final int sinScaled(int length, int angle) {
      int index = angle;
      if(angle >= 128) {
         index = 256 - index;
      }

      if(index > 64) {
         index = 128 - index;
      }

      int result = length * sinTable[index] >> 12;
      if(angle > 128) {
         result = -result;
      }

      return result;
   }

   /**
    * Distance estimate without a square root, equal to the larger component plus about three
    * eighths of the smaller. For (30, 40) it gives 70 - 15 - 7 + 3 = 51, against the exact 50.
    */
   public static final int approxDistance(int dx, int dy) {
      dx = dx >= 0?dx:-dx;
      dy = dy >= 0?dy:-dy;
      int min = dx > dy?dy:dx;
      return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
   }

   /**
    * Checks range by comparing squared distances, then whether the direction to the target lies
    * within half of arcWidth of facing, both measured on the 256-step circle.
    */
   public static final boolean isWithinArc(int facing, int originX, int originY, int arcWidth, int range, int targetX, int targetY) {
      int dx = targetX - originX;
      int dy = targetY - originY;
      if(dx * dx + dy * dy > range * range) {
         return false;
      } else {
         int diff;
         if((diff = facing - angleOf(dx, dy)) < 0) {
            diff = -diff;
         }

         // A gap beyond half a turn is measured the short way round. Facing 250 and a target at 4
         // differ by 246, which becomes 10 and passes an arcWidth of 32.
         if(diff > 128) {
            diff = 256 - diff;
         }

         if(diff <= arcWidth >> 1) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Builds the digit fonts only once, from the num_1 sheet. Each of four rows becomes its own
    * image: rows at y 0, 5 and 10 are five pixels tall, the row at y 15 is seven, and every glyph
    * is six wide. drawDigitString reads these sizes, so this must run first.
    */
   public static final void loadDigitImages() {
      byte digitWidth = 6;
      byte rowHeight = 5;
      if(digitImages == null) {
         digitImages = new Image[4];
         digitSizes = new byte[4][2];
         Image sheet = loadImage("num_1");
         digitImages[0] = transformImage(sheet, 0, 0, sheet.getWidth(), rowHeight, 0);
         digitSizes[0][0] = digitWidth;
         digitSizes[0][1] = rowHeight;
         digitImages[1] = transformImage(sheet, 0, rowHeight, sheet.getWidth(), rowHeight, 0);
         digitSizes[1][0] = digitWidth;
         digitSizes[1][1] = rowHeight;
         digitImages[2] = transformImage(sheet, 0, rowHeight * 2, sheet.getWidth(), rowHeight, 0);
         digitSizes[2][0] = digitWidth;
         digitSizes[2][1] = rowHeight;
         digitImages[3] = transformImage(sheet, 0, rowHeight * 3, sheet.getWidth(), rowHeight + 2, 0);
         digitSizes[3][0] = digitWidth;
         digitSizes[3][1] = (byte)(rowHeight + 2);
      }
   }

   /**
    * Copies a region into an ARGB array, optionally rearranges it, and builds a new alpha-enabled
    * image of the same width and height; transform 0 and any unlisted code copy unchanged.
    */
   public static final Image transformImage(Image source, int x, int y, int width, int height, int transform) {
      int[] pixels = new int[width * height];
      source.getRGB(pixels, 0, width, x, y, width, height);
      int temp;
      int index;
      int[] rotated;
      switch(transform) {
      case 2:
         // mirror every row horizontally
         for(int row = 0; row < height; ++row) {
            // The loop stops at the middle of the row, so each pair swaps once and an odd middle
            // pixel stays put.
            for(int col = 0; col <= width - 1 - col; ++col) {
               temp = pixels[col + row * width];
               pixels[col + row * width] = pixels[row * width + (width - 1) - col];
               pixels[row * width + (width - 1) - col] = temp;
            }
         }
         break;
      // Reversing every pixel swaps both rows and columns end for end, which turns the region half
      // a turn.
      case 3:
         // reverse the whole pixel order
         for(int i = 0; i <= pixels.length - 1 - i; ++i) {
            temp = pixels[i];
            pixels[i] = pixels[pixels.length - 1 - i];
            pixels[pixels.length - 1 - i] = temp;
         }
         break;
      // Output (row, col) reads source index row + (width - col - 1) * height. For a square region
      // this is a clockwise quarter turn that moves the bottom-left pixel to the top-left.
      case 5:
         rotated = new int[pixels.length];

         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               index = row + (width - col - 1) * height;
               rotated[col + row * width] = pixels[index];
            }
         }

         pixels = rotated;
         break;
      // Counterpart of case 5: for a square region, reading col * height + width - row - 1 gives a
      // counter-clockwise quarter turn.
      case 6:
         rotated = new int[pixels.length];

         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               index = width - row - 1 + col * height;
               rotated[col + row * width] = pixels[index];
            }
         }

         pixels = rotated;
         break;
      default:
         break;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * Turns rect into an anchor point using the Graphics bits: 8 (RIGHT) takes the right edge, 1
    * (HCENTER) the middle, 32 (BOTTOM) the bottom and 2 (VCENTER) the vertical middle.
    */
   public static final void drawAlignedDigits(Graphics g, String text, short[] rect, int anchor, byte font) {
      short x = rect[0];
      short y = rect[1];
      if((anchor & 8) != 0) {
         x = (short)(rect[0] + rect[2]);
      } else if((anchor & 1) != 0) {
         x = (short)(rect[0] + (rect[2] >> 1));
      }

      if((anchor & 32) != 0) {
         y = (short)(rect[1] + rect[3]);
      } else if((anchor & 2) != 0) {
         y = (short)(rect[1] + (rect[3] >> 1));
      }

      drawDigitString(g, text, x, y, anchor, font);
   }

   /**
    * Glyph n is cut from the font's row at n times the glyph width, so digit 3 in a six-pixel font
    * starts at x 18. A right anchor shifts the string left by (length - 1) widths so the last
    * glyph lands on x; HCENTER shifts it by half that.
    */
   public static final void drawDigitString(Graphics g, String text, short x, short y, int anchor, byte font) {
      int length = text.length();
      int offset;
      if((anchor & 8) != 0) {
         offset = -digitSizes[font][0] * (length - 1);
      } else if((anchor & 1) != 0) {
         offset = -(digitSizes[font][0] * (length - 1) >> 1);
      } else {
         offset = 0;
      }

      for(int i = 0; i != length; ++i) {
         int digit;
         // spaces and dashes leave a gap, '/' is the glyph after the digits
         switch(text.charAt(i)) {
         case 32:
         case 45:
            continue;
         case 47:
            digit = 10;
            break;
         default:
            digit = text.charAt(i) - 48;
         }

         g.drawRegion(digitImages[font], digitSizes[font][0] * digit, 0, digitSizes[font][0], digitSizes[font][1], 0, x + digitSizes[font][0] * i + offset, y, anchor);
      }

   }

   /**
    * Slices the border sheet once: [0], [1] and [4] are plain regions, [2] and [3] are the region
    * of [0] through transforms 3 and 6, and drawBubble draws [4] below its box.
    */
   public static final void loadBorderImages() {
      if(borderImages == null) {
         borderImages = new Image[5];
         Image sheet = loadImage("border");
         borderImages[0] = transformImage(sheet, 0, 8, 12, 12, 0);
         borderImages[1] = transformImage(sheet, 14, 0, 19, 20, 0);
         borderImages[2] = transformImage(sheet, 0, 8, 12, 12, 3);
         borderImages[3] = transformImage(sheet, 0, 8, 12, 12, 6);
         borderImages[4] = transformImage(sheet, 0, 1, 11, 7, 0);
      }

      loadImage("note");
   }

   /**
    * Fills rect inset by 3 on every side, so {10, 10, 50, 30} fills 13, 13, 44 by 24.
    */
   public static final void fillPanel(Graphics g, short[] rect, Image[] images, int color) {
      g.setColor(color);
      g.fillRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6);
   }

   /**
    * Fills a band 3 pixels wider than rect on each side, clips to rect and centres the text in
    * white with anchor 3 (HCENTER | VCENTER). The clip is then reset to 176 by 208.
    */
   public static final void drawPanelText(Graphics g, String text, short[] rect, Image[] images, int color) {
      fillRectColor(g, rect[0] - 3, rect[1], rect[2] + 6, rect[3], color);
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      drawAlignedText(g, text, rect, 3, 16777215);
      g.setClip(0, 0, 176, 208);
   }

   /**
    * One frame of an opening box on the shared animStep. Below 4, a box grows from the centre of
    * rect enlarged by 6 per side, its half-size one eighth of that per step with a floor of 12,
    * and the call returns false after advancing. From 4 it draws the full box and returns true.
    * For an enlarged width of 100, the frames are 24, 48 and 72 wide, then 100.
    */
   public static final boolean drawBox(Graphics g, short[] rect, int color) {
      short[] outer = new short[4];
      outer[0] = (short)(rect[0] - 6);
      outer[1] = (short)(rect[1] - 6);
      outer[2] = (short)(rect[2] + 12);
      outer[3] = (short)(rect[3] + 12);
      short[] frame;
      if(animStep < 4) {
         short[] center = new short[4];
         center[0] = (short)(outer[0] + (outer[2] >> 1));
         center[1] = (short)(outer[1] + (outer[3] >> 1));
         center[2] = (short)((outer[2] >> 3) * animStep);
         if(center[2] < 12) {
            center[2] = 12;
         }

         center[3] = (short)((outer[3] >> 3) * animStep);
         if(center[3] < 12) {
            center[3] = 12;
         }

         frame = new short[4];
         frame[0] = (short)(center[0] - center[2]);
         frame[1] = (short)(center[1] - center[3]);
         frame[2] = (short)(center[2] << 1);
         frame[3] = (short)(center[3] << 1);
         fillPanel(g, frame, borderImages, color);
         ++animStep;
         return false;
      } else {
         fillPanel(g, outer, borderImages, color);
         return true;
      }
   }

   public static final boolean drawBubble(Graphics g, short[] rect, int color) {
      boolean opened;
      // The tail goes only under an opened box, at x rect[4] with anchor 17 (TOP | HCENTER). rect
      // needs six entries, and the tail is skipped unless rect[4] is below 170 and rect[5] is
      // below the box bottom plus 3.
      if((opened = drawBox(g, rect, color)) && rect[4] < 170 && rect[5] > rect[1] + rect[3] + 3) {
         g.drawImage(borderImages[4], rect[4], rect[1] + rect[3] + 3, 17);
      }

      return opened;
   }

   /**
    * Mode 0 opens and mode 1 closes, both stepping animStep once per frame and returning true when
    * finished; other modes return false. Opening draws a band of animStep eighths of the width on
    * each side of the centre until the step reaches 4. Closing shrinks it to width 0 and reports
    * true once animStep drops below 0. For width 80, step 3 draws a band 60 wide.
    */
   public static final boolean drawBanner(Graphics g, String text, short[] rect, int color, byte mode) {
      switch(mode) {
      case 0:
         if(animStep < 4) {
            short[] center = new short[4];
            center[0] = (short)(rect[0] + (rect[2] >> 1));
            center[1] = rect[1];
            center[2] = (short)((rect[2] >> 3) * animStep);
            center[3] = rect[3];
            short[] frame = new short[4];
            frame[0] = (short)(center[0] - center[2]);
            frame[1] = center[1];
            frame[2] = (short)(center[2] << 1);
            frame[3] = center[3];
            drawPanelText(g, text, frame, popupImages, color);
            ++animStep;
            return false;
         } else {
            drawPanelText(g, text, rect, popupImages, color);
            return true;
         }
      case 1:
         if(animStep >= 0) {
            short[] center = new short[4];
            center[0] = (short)(rect[0] + (rect[2] >> 1));
            center[1] = rect[1];
            center[2] = (short)((rect[2] >> 3) * animStep);
            center[3] = rect[3];
            short[] frame = new short[4];
            frame[0] = (short)(center[0] - center[2]);
            frame[1] = center[1];
            frame[2] = (short)(center[2] << 1);
            frame[3] = center[3];
            drawPanelText(g, text, frame, popupImages, color);
            --animStep;
            return false;
         }

         return true;
      default:
         return false;
      }
   }

   /**
    * Draws one character at a time inside rect, wrapping and obeying bracketed tags. It returns
    * the final y plus 15 minus rect[1], so the scroll offset is counted. Characters are drawn only
    * while y lies between 12 above the top and the bottom edge, which skips lines scrolled out.
    */
   public static final int drawTextBlock(Graphics g, String text, short scrollY, short[] rect, int color) {
      g.setColor(color);
      int x = rect[0];
      int y = rect[1] + scrollY;
      int slashPos = 0;
      int equalsPos = 0;
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      int length = text.length();
      int right = rect[0] + rect[2];
      // A space past this limit ends the line, so breaks fall on words near the edge and only fall
      // back to mid-word at the edge itself.
      int wrapLimit = right - FontUtil.stringWidth("userx1");
      byte fontHeight = FontUtil.height;
      int top = rect[1] - 12;
      int bottom = rect[1] + rect[3];

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         switch(ch) {
         case 91: {
            // inline tags such as [C=n], [I=n], [N=n] and [T=n]; a tag without a value, e.g. [/C], uses the default
            char tag = 0;
            short value = -1;
            int tagStart = i;
            char inner;
            while((inner = text.charAt(++i)) != 93) {
               if(inner == 47) {
                  slashPos = i;
               } else if(inner == 61) {
                  equalsPos = i;
               }
            }

            // slashPos and equalsPos keep values from earlier tags, so each counts only when it
            // lies past this tag's '['; when a tag has both, the letter before '=' wins.
            if(slashPos > tagStart) {
               tag = text.charAt(slashPos + 1);
            }

            if(equalsPos > tagStart) {
               tag = text.charAt(equalsPos - 1);
               value = Short.parseShort(text.substring(equalsPos + 1, i));
            }

            switch(tag) {
            case 'C':
               if(value != -1) {
                  g.setColor(palette[value]);
               } else {
                  g.setColor(color);
               }
               continue;
            case 'I':
               if(value == -1) {
                  continue;
               }

               // An icon takes 16 pixels and moves to the next line if it would cross the right
               // edge. It is drawn centred 8 right of and 6 below the pen.
               if(x + 16 > right) {
                  x = rect[0];
                  y += fontHeight;
               }

               GameCanvas.drawIcon(g, value, (short)(x + 8), (short)(y + 6));
               x += 16;
               continue;
            case 'N':
               if(value != -1) {
                  // [N=n] moves down n lines and [N] one line; both return x to the left edge, and
                  // n of 0 moves nowhere.
                  for(int count = value; count > 0; --count) {
                     y += fontHeight;
                  }
               } else {
                  y += fontHeight;
               }

               x = rect[0];
               continue;
            case 'T':
               if(value != -1) {
                  // Each step of [T=n] indents 12 pixels, so [T=3] moves x by 36.
                  x += 12 * value;
               } else {
                  x += 12;
               }
               continue;
            default:
               continue;
            }
         }
         default:
            if(y > top && y < bottom) {
               // Anchor 20 is TOP | LEFT; the current Graphics colour carries any [C] tag.
               FontUtil.drawString(g, String.valueOf(ch), x, y, 20, g.getColor());
            }

            x += FontUtil.charWidth(ch);
            if(x > right || ch == 32 && x > wrapLimit) {
               x = rect[0];
               y += fontHeight;
            }
            break;
         }
      }

      g.setClip(0, 0, 176, 220);
      // With a font height of 14, one wrap from y 50 with no scroll ends at 64, which gives 64 +
      // 15 - 50 = 29.
      return y + 12 + 3 - rect[1];
   }

   /**
    * The same anchor places the point and aligns the text on it; nothing is clipped here.
    */
   public static final void drawAlignedText(Graphics g, String text, short[] rect, int anchor, int color) {
      short x = rect[0];
      short y = rect[1];
      if((anchor & 8) != 0) {
         x = (short)(rect[0] + rect[2]);
      } else if((anchor & 1) != 0) {
         x = (short)(rect[0] + (rect[2] >> 1));
      }

      if((anchor & 32) != 0) {
         y = (short)(rect[1] + rect[3]);
      } else if((anchor & 2) != 0) {
         y = (short)(rect[1] + (rect[3] >> 1));
      }

      FontUtil.drawString(g, text, x, y, anchor, color);
   }

   /**
    * Clipped to rect and moved by offsetX, so a caller can slide text wider than rect; the clip is
    * reset to 176 by 208 afterwards.
    */
   public static final void drawTextInRect(Graphics g, String text, short offsetX, short[] rect, int anchor, int color) {
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      short x = rect[0];
      short y = rect[1];
      if((anchor & 8) != 0) {
         x = (short)(rect[0] + rect[2]);
      } else if((anchor & 1) != 0) {
         x = (short)(rect[0] + (rect[2] >> 1));
      }

      if((anchor & 32) != 0) {
         y = (short)(rect[1] + rect[3]);
      } else if((anchor & 2) != 0) {
         y = (short)(rect[1] + (rect[3] >> 1));
      }

      FontUtil.drawString(g, text, x + offsetX, y, anchor, color);
      g.setClip(0, 0, 176, 208);
   }

   /**
    * Draws whole substrings at the anchor's x and returns the final y minus rect[1], scroll
    * included. A line ends at '&' or '|', when its width passes rect's width, or at a space past
    * the wrap limit; the breaking character is not drawn.
    */
   public static final int drawText(Graphics g, String text, short scrollY, short[] rect, int anchor, int color) {
      short x = getAnchorPoint(rect, anchor)[0];
      int y = rect[1] + scrollY;
      short maxWidth = rect[2];
      String line = null;
      int lineWidth = 0;
      int height = 0;
      int lineStart = 0;
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      int wrapLimit = maxWidth - FontUtil.stringWidth("userx1");
      int length = text.length();
      int bottom = rect[1] + rect[3];
      int top = rect[1] - 12;
      byte fontHeight = FontUtil.height;

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         lineWidth += FontUtil.charWidth(ch);
         // '&' and '|' force a line break
         if(ch != 38 && ch != 124 && lineWidth <= maxWidth && (ch != 32 || lineWidth <= wrapLimit)) {
            if(i == length - 1) {
               line = text.substring(lineStart, i + 1);
               lineWidth = 0;
            }
         } else {
            line = text.substring(lineStart, i);
            lineWidth = 0;
            // A character that overflows the line is read again to start the next one.
            if(ch != 38 && ch != 124 && ch != 32 && i > lineStart) {
               --i;
            }
         }

         if(line != null) {
            // The next line starts after the breaking character, or at the re-read character when
            // i was stepped back.
            lineStart = i + 1;
            if(y > top && y < bottom) {
               FontUtil.drawString(g, line, x, y, anchor, color);
            }

            height = y += fontHeight;
            line = null;
         }
      }

      g.setClip(0, 0, 176, 220);
      return height - rect[1];
   }

   /**
    * Returns a new {x, y}: 32 (BOTTOM) adds the height, and 1 (HCENTER) adds half the width or,
    * failing that, 8 (RIGHT) adds the whole width. The vertical-centre bit does not move the
    * point.
    */
   public static final short[] getAnchorPoint(short[] rect, int anchor) {
      short[] point = new short[2];
      point[0] = rect[0];
      point[1] = rect[1];
      if((anchor & 32) != 0) {
         point[1] += rect[3];
      }

      if((anchor & 1) != 0) {
         point[0] += rect[2] >> 1;
      } else if((anchor & 8) != 0) {
         point[0] += rect[2];
      }

      return point;
   }

   /**
    * pageStarts entries begin at 0, and drawPage fills each later start only when the page before
    * it is drawn. Pages must therefore be drawn in order for nextPage to reach the right text.
    */
   public static final void initPages(String text, short[] rect) {
      pageIndex = 0;
      pageStarts = null;
      pageStarts = new short[countPages(text, rect[2], rect[3])];
   }

   public static final void prevPage() {
      // The pre-decrement inside the conditional changes pageIndex, and its result is assigned
      // back; page 0 stays at 0.
      pageIndex = (byte)(pageIndex > 0?--pageIndex:0);
   }

   public static final void nextPage() {
      pageIndex = (byte)(pageIndex < pageStarts.length - 1?++pageIndex:pageStarts.length - 1);
   }

   public static final void drawPage(Graphics g, String text, short[] rect, int color) {
      // Drawing a page records where the next one starts, ready for drawPage after nextPage.
      if(pageIndex < pageStarts.length - 1) {
         pageStarts[pageIndex + 1] = drawPageLines(g, text, pageStarts[pageIndex], rect, color);
      } else {
         drawPageLines(g, text, pageStarts[pageIndex], rect, color);
      }

   }

   // draws from the given index until the page is full and returns where the next page starts
   private static final short drawPageLines(Graphics g, String text, short index, short[] rect, int color) {
      // Tags are parsed as in drawTextBlock, but only [C] acts, changing the colour passed with
      // each character.
      short slashPos = 0;
      short equalsPos = 0;
      int x = rect[0];
      int y = rect[1];
      int currentColor = color;
      // 12-pixel margins at the bottom and right keep text inside rect; there is no clip or
      // culling here.
      int bottom = rect[1] + rect[3] - 12;
      int right = rect[0] + rect[2] - 12;
      int wrapLimit = right - FontUtil.stringWidth("userx1");
      byte fontHeight = FontUtil.height;
      g.setColor(color);

      for(; index < text.length(); ++index) {
         char ch;
         switch(ch = text.charAt(index)) {
         case 91: {
            char tag = 0;
            short value = -1;
            short tagStart = index;
            char inner;
            while((inner = text.charAt(++index)) != 93) {
               if(inner == 47) {
                  slashPos = index;
               } else if(inner == 61) {
                  equalsPos = index;
               }
            }

            if(slashPos > tagStart) {
               tag = text.charAt(slashPos + 1);
            }

            if(equalsPos > tagStart) {
               tag = text.charAt(equalsPos - 1);
               value = Short.parseShort(text.substring(equalsPos + 1, index));
            }

            switch(tag) {
            case 'C':
               if(value != -1) {
                  currentColor = palette[value];
               } else {
                  currentColor = color;
               }
               continue;
            default:
               continue;
            }
         }
         case 124:
            // '|' breaks the line with a 12-pixel indent. If that line would fall past the bottom,
            // this '|' index is returned, so the next page begins with it.
            x = rect[0] + 12;
            if((y += fontHeight) <= bottom) {
               break;
            }

            return index;
         default:
            FontUtil.drawString(g, String.valueOf(ch), x, y, 20, currentColor);
            x += FontUtil.charWidth(ch);
            if(x > right || ch == 32 && x > wrapLimit) {
               x = rect[0];
               // The overflowing character was already drawn, so the next page starts after it.
               if((y += fontHeight) > bottom) {
                  return (short)(index + 1);
               }
            }
            break;
         }
      }

      return index;
   }

   /**
    * Estimates pages without drawing: characters below 127 count as halfWidth, others as
    * fullWidth, tags are skipped, and each line adds lineHeight. A page closes once its height
    * passes maxHeight minus the font height. With a 12-pixel font and maxHeight 100, lines add 15
    * and the sixth (90 > 88) starts a new page. The count is at least 1.
    */
   private static final short countPages(String text, short maxWidth, short maxHeight) {
      short lineWidth = 0;
      short pageHeight = 0;
      short pages = 1;

      for(short i = 0; i < text.length(); ++i) {
         char ch;
         switch(ch = text.charAt(i)) {
         case 91:
            while(text.charAt(++i) != 93) {
               ;
            }
            break;
         case 124:
            // A '|' line counts as already one full-width character in.
            lineWidth = FontUtil.fullWidth;
            pageHeight = (short)(pageHeight + lineHeight);
            if(pageHeight > maxHeight - FontUtil.height) {
               lineWidth = 0;
               pageHeight = 0;
               ++pages;
            }
            break;
         default:
            lineWidth = (short)(lineWidth + (ch < 127?FontUtil.halfWidth:FontUtil.fullWidth));
            if(lineWidth > maxWidth - FontUtil.fullWidth) {
               lineWidth = 0;
               pageHeight = (short)(pageHeight + lineHeight);
               if(pageHeight > maxHeight - FontUtil.height) {
                  lineWidth = 0;
                  pageHeight = 0;
                  ++pages;
               }
            }
         }
      }

      return pages;
   }

   public static final Random random = new Random();
   /**
    * 33 ascending thresholds for atanLookup; ratios arrive scaled by 4096.
    */
   private static final short[] atanThresholds = new short[]{0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899, 4095};
   /**
    * 65 entries covering the quarter turn 0..64, with 4096 standing for 1.
    */
   private static final short[] sinTable = new short[]{0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1284, 1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094, 4096};
   private static final short[] cosTable = new short[]{4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821, 3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358, 2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567, 1474, 1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 200, 100, 0};
   /**
    * One image per digit font row; digitSizes[font] holds its glyph width and height.
    */
   public static Image[] digitImages = null;
   public static byte[][] digitSizes = null;
   public static Image[] borderImages;
   public static Image[] popupImages;
   /**
    * Shared by drawBox, drawBubble and drawBanner, starting at 1: opening runs it up to 4 and
    * closing down past 0, so one animation can use it at a time.
    */
   public static int animStep = 1;
   /**
    * Colours chosen by the number in [C=n] tags.
    */
   public static final int[] palette = new int[]{0, 16777215, 16711680, 4863, 44799, 65472, 65310, 9437439, 14745702, 16770048, 14368768, 8947848};
   /**
    * Start index of each page, sized by initPages and filled by drawPage; pageIndex is the page
    * shown.
    */
   public static short[] pageStarts = null;
   public static byte pageIndex = 0;
   public static final byte lineHeight;

   static {
      borderImages = null;
      popupImages = null;
      // countPages spaces lines by font height plus 3, read from FontUtil when this class
      // initialises.
      lineHeight = (byte)(FontUtil.height + 3);
   }
}
