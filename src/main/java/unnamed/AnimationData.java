/*
 * Parses a binary animation set with load and serves it to rendering and game logic. Parts are
 * source rectangles in images, frames place parts at offsets and carry optional hit and body
 * boxes, and sequences list frames with tick durations. A caller keeps a four-int state array that
 * advanceFrame moves through a sequence, then passes the frame it yields to draw and to the box
 * getters, which mirror their results when the sprite faces the other way. Every getter reads
 * arrays that only load fills.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData implements GameConstants {
   /**
    * Five shorts per part: image index, source x, source y, width, height.
    */
   private short[] partData;
   /**
    * Per frame, four shorts per placed part: flags, part index, x offset, y offset.
    */
   private short[][] framePartTable;
   /**
    * Per sequence, pairs of frame index and tick duration.
    */
   private short[][] sequenceFrames;
   private short[][] hitBoxes;
   private short[][] bodyBoxes;
   private byte[] sequenceLengths;
   /**
    * Five bytes per sequence: the high nibble of its header flags, then four values left at zero
    * when the low nibble is clear.
    */
   public byte[] sequenceHeaders;
   public int version;
   public int[] imageIds;

   public final void load(DataInputStream stream) throws Exception {
      // Header order is fixed: each value either picks the width of a later block (0 byte, 1
      // short, other int) or gives a count, so reading them in another order misaligns the rest of
      // the stream.
      this.version = stream.readInt();
      int partDataType = readValue(stream, 0, true);
      int partCount = readValue(stream, 1, true);
      int boxEdgeType = readValue(stream, 0, true);
      int frameCount = readValue(stream, 1, true);
      int partOffsetType = readValue(stream, 0, true);
      int sequenceFrameType = readValue(stream, 0, true);
      int sequenceCount = readValue(stream, 1, true);
      int headerType = readValue(stream, 0, true);
      int tableCount = readValue(stream, 0, true);
      this.imageIds = new int[tableCount];

      int i;
      for(i = 0; i < tableCount; ++i) {
         this.imageIds[i] = stream.readUnsignedShort();
      }

      this.partData = new short[partCount * 5];

      for(i = 0; i < partCount * 5; ++i) {
         this.partData[i] = (short)readValue(stream, partDataType, true);
      }

      this.framePartTable = new short[frameCount][];
      this.hitBoxes = new short[frameCount][];
      this.bodyBoxes = new short[frameCount][];

      for(i = 0; i < frameCount; ++i) {
         int flags = readValue(stream, 0, false);
         this.hitBoxes[i] = new short[4];
         this.bodyBoxes[i] = new short[4];
         int j;
         // High nibble set means the four hit-box edges follow; otherwise they stay zero.
         if ((flags >> 4 & 255) > 0) {
            for(j = 0; j < 4; ++j) {
               this.hitBoxes[i][j] = (short)readValue(stream, boxEdgeType, false);
            }
         }

         // Low nibble set means the four body-box edges follow; otherwise they stay zero.
         if ((flags & 15) > 0) {
            for(j = 0; j < 4; ++j) {
               this.bodyBoxes[i][j] = (short)readValue(stream, boxEdgeType, false);
            }
         }

         int partsInFrame = readValue(stream, 1, true);
         this.framePartTable[i] = new short[partsInFrame * 4];

         // each part entry: flags, part index, x offset, y offset
         for(int k = 0; k < partsInFrame * 4; ++k) {
            if (k % 4 == 0) {
               this.framePartTable[i][k] = (short)readValue(stream, 0, true);
            } else {
               this.framePartTable[i][k] = (short)readValue(stream, partOffsetType, false);
            }
         }
      }

      this.sequenceFrames = new short[sequenceCount][];
      this.sequenceLengths = new byte[sequenceCount];
      this.sequenceHeaders = new byte[sequenceCount * 5];

      for(i = 0; i < sequenceCount; ++i) {
         // Read as a signed short but kept as a byte, so advanceFrame bounds steps by the byte
         // value.
         int sequenceLength = readValue(stream, 1, false);
         this.sequenceLengths[i] = (byte)sequenceLength;
         this.sequenceFrames[i] = new short[sequenceLength * 2];

         for(int j = 0; j < sequenceLength; ++j) {
            this.sequenceFrames[i][j * 2] = (short)readValue(stream, sequenceFrameType, false);
            // Durations are signed bytes, counted against state[3] in advanceFrame.
            this.sequenceFrames[i][j * 2 + 1] = (short)readValue(stream, 0, false);
         }

         int headerFlags = readValue(stream, 0, false);
         // Slot 0 keeps the high nibble; the low nibble only signals whether four more values
         // follow.
         this.sequenceHeaders[i * 5 + 0] = (byte)((headerFlags & 240) >> 4);
         if ((headerFlags & 15) != 0) {
            for(int j = 1; j < 5; ++j) {
               this.sequenceHeaders[i * 5 + j] = (byte)readValue(stream, headerType, false);
            }
         }
      }

   }

   // type 0 reads a byte, type 1 a short, anything else an int
   private static int readValue(DataInputStream stream, int type, boolean unsigned) throws IOException {
      if (type == 0) {
         return unsigned ? stream.readUnsignedByte() : stream.readByte();
      } else if (type == 1) {
         return unsigned ? stream.readUnsignedShort() : stream.readShort();
      } else {
         return stream.readInt();
      }
   }

   public final int getFrame(int sequence, int step) {
      // Masking with 255 turns an index stored as a negative short back into 0..255.
      return this.sequenceFrames[sequence][step << 1] & 255;
   }

   /**
    * State holds frame, sequence, step and tick count. Returns true when stepping runs past the
    * last step. Example: length 3, step 2, duration 4: ticks 1 to 3 return false; at tick 4 the
    * step becomes 3, wraps to 0 when looping or stays at 2 otherwise, and the call returns true.
    */
   public final boolean advanceFrame(int[] state, boolean loop) {
      ++state[3];
      if (state[3] < this.sequenceFrames[state[1]][(state[2] << 1) + 1]) {
         return false;
      } else {
         ++state[2];
         boolean finished = false;
         if (state[2] > this.sequenceLengths[state[1]] - 1) {
            if (loop) {
               state[2] = 0;
            } else {
               --state[2];
            }

            finished = true;
         }

         state[0] = this.getFrame(state[1], state[2]);
         state[3] = 0;
         return finished;
      }
   }

   public final void draw(Graphics graphics, Image[] images, int x, int y, int frame, boolean flipX, boolean flipY, boolean onBackImage) {
      short[] parts = this.framePartTable[frame];
      int partStart;
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      for(int p = 0; p < parts.length; p += 4) {
         partStart = parts[p + 1] * 5;
         int partFlags = parts[p] & 255;
         short imageIndex = this.partData[partStart + 0];
         short srcX = this.partData[partStart + 1];
         short srcY = this.partData[partStart + 2];
         short width = this.partData[partStart + 3];
         short height = this.partData[partStart + 4];
         // The whole-sprite flip and the part's own flag bits cancel when both are set.
         boolean mirrorH = flipX ^ (partFlags & 1) != 0;
         boolean mirrorV = flipY ^ (partFlags & 2) != 0;
         boolean rotated = (partFlags & 4) != 0;
         // Flipping mirrors the offset about the anchor: x 100, offset 10, flipX gives 90.
         int anchorX = flipX ? x - parts[p + 2] : x + parts[p + 2];
         int anchorY = flipY ? y - parts[p + 3] : y + parts[p + 3];
         short drawWidth = rotated ? height : width;
         short drawHeight = rotated ? width : height;
         // A mirrored part extends left of its anchor, so it is shifted by its drawn width: anchor
         // 90, width 16, mirrorH gives 74. Rotation also triggers the shift, and both together
         // cancel it.
         int drawX = anchorX - (mirrorH ^ rotated ? drawWidth : 0);
         int drawY = anchorY - (mirrorV ? drawHeight : 0);
         // Culls against the clip size using the drawn width and height.
         if (SpriteAnimator.rectOverlap(drawX, drawY, drawWidth, drawHeight, 0, 0, clipWidth, clipHeight)) {
            int transform;
            int transformAdd;
            // Rotated parts get codes 4 to 7 from the two mirror flags; unrotated parts get 0 to
            // 3, with 2 for horizontal and 1 for vertical mirroring.
            if (rotated) {
               transform = (mirrorH ? 0 : 1) + (mirrorV ? 2 : 0);
               transformAdd = 4;
            } else {
               transform = mirrorH ? 2 : 0;
               transformAdd = mirrorV ? 1 : 0;
            }

            GameCanvas.drawAnchored(graphics, images[imageIndex], srcX, srcY, width, height, transform + transformAdd, drawX, drawY, 0, onBackImage, x, y);
         }
      }

   }

   /**
    * Mirroring swaps edges 0 and 2 and negates them; 1 and 3 pass through. Example: box {-5, -20,
    * 8, 0} mirrored gives -8 for index 0 and 5 for index 2.
    */
   public final short getHitBoxEdge(int frame, int index, boolean mirrored) {
      if (mirrored) {
         if (index == 0) {
            return (short)(-this.hitBoxes[frame][2]);
         } else {
            return index == 2 ? (short)(-this.hitBoxes[frame][0]) : this.hitBoxes[frame][index];
         }
      } else {
         return this.hitBoxes[frame][index];
      }
   }

   /**
    * Same swap and negation as getHitBoxEdge, for the body box.
    */
   public final short getBodyBoxEdge(int frame, int index, boolean mirrored) {
      if (mirrored) {
         if (index == 0) {
            return (short)(-this.bodyBoxes[frame][2]);
         } else {
            return index == 2 ? (short)(-this.bodyBoxes[frame][0]) : this.bodyBoxes[frame][index];
         }
      } else {
         return this.bodyBoxes[frame][index];
      }
   }
}
