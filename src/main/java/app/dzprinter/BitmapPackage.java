/*
 * Turns an Android bitmap into a byte stream of printer commands held in a ChunkList of
 * OutputChunk blocks. printBitmap reads job options from a Bundle, emits setup commands, rotates
 * and binarizes the image, packs each row into bits and runs a small state machine that merges
 * blank rows into feeds and identical rows into repeat counts. flushRow writes the pending row,
 * either plain or in whichever of three compressed forms comes out smallest, while recordRowDots
 * gathers dot statistics that are later written back into the page header. The configuration
 * fields (settings, model, printWidth, dpi, printerMode, compressionFlags, useCompression,
 * rleEnabled) are read by printBitmap and must be set before it runs; it resets all per-job state
 * itself.
 */
package app.dzprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import com.cyvolio.pda.R;
import app.resources.ResourceStrings;
import bluetooth.StateSnapshot;
import bluetooth.core.ConnectionSettings;
import bluetooth.core.FlagFormatter;
import bluetooth.core.FlexBoolean;
import bluetooth.core.Logger;
import bluetooth.core.RunLengthTable;
import constants.PrintDirections;
import imaging.BitmapMatrixConverter;

/**
 * Converts a bitmap into a stream of printer raster commands, optionally
 * compressing each row (RLE, RLEX or RLED) and collapsing repeated rows.
 */
public final class BitmapPackage {

  public static final Logger LOG = Logger.of("Bluetooth.BitmapPackage");
  public static final boolean ENABLED = FlexBoolean.parseBoolean(ResourceStrings.getStringResource(R.string.let_bt_enable_bitmap_compress /* bt_enable_bitmap_compress */), true);
  /**
   * Run lengths addressed by the 4-bit size index of each 5-bit symbol from encodeBits; sixteen
   * entries fit that index exactly. Runs are split greedily from the largest entry down, so a run
   * of 50 equal bits becomes 48 then 2.
   */
  public static final short[] RUN_SIZES = new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 24, 36, 48, 120};

  public PrinterParams settings;
  public int bottomMargin;
  public int rightMargin;
  public int leftMargin;
  public int topMargin;
  public StateSnapshot model;
  public boolean antiColor;
  public short printerMode;
  /**
   * Holds 1 to 4, which printBitmap names Normal, Right90, Rotate180 and Left90 and maps to 0, 90,
   * 180 and 270 degrees of bitmap rotation.
   */
  public int direction;
  public int verOffset;
  public int horOffset;
  public int printWidth;
  /**
   * Bytes per raster row: the full grid width rounded up to whole bytes. It is also the size cap
   * for each compressed row encoding.
   */
  public int lineBytes;
  /**
   * Bit 0x200 or 0x400 chooses how an image wider than the print width is cropped.
   */
  public int alignment;
  public int threshold;
  /**
   * Bits 0x80, 0x10 and 0x40 enable the RLE, RLEX and RLED trials in flushRow; bits 0x600 give the
   * default alignment.
   */
  public int compressionFlags;
  public ChunkList buffer;
  public boolean rleEnabled;
  /**
   * 2 while blank rows are being collected, 3 while a printed row waits in prevRow, and 1 once the
   * image has been finished, after which rows are ignored.
   */
  public int rowState;
  /**
   * In state 2, the number of blank lines not yet fed; in state 3, how many times prevRow must be
   * printed.
   */
  public int pendingLines;
  /**
   * Last row written by flushRow and the reference for RLED. feedLines clears it together with
   * prevRunLength, so an RLED after a blank gap compares against nothing.
   */
  public byte[] lastRow;
  /**
   * Row waiting to be written; runLength is its length up to its last non-zero byte.
   */
  public byte[] prevRow;
  public int runLength;
  public int prevRunLength;

  /**
   * Circular window of per-row dot counts covering about 3 mm of paper; dotSum is its total and
   * dotIndex the next slot to overwrite.
   */
  public int[] rowDots;
  public int dotSum;
  public int dotIndex;
  public int maxSfDots;      // max dots seen on a single row
  public int minSfDots;      // min non-zero dots seen on a single row
  public int maxLeDots;      // max average dots over the sliding window
  public int totalDots;      // total dots printed
  public int dpi;
  /**
   * Offset in the head chunk where the 0x25 page header starts, so its placeholder can be
   * overwritten at the end.
   */
  public int chunkStart;
  public boolean useCompression;
  /**
   * Row counters by command form. Each adds the number of paper lines its commands cover, repeats
   * included, so their total is the number of lines in the page.
   */
  public int sumPrints;
  public int sumLines;
  public int sumRleCommands;
  public int sumRlexCommands;
  public int sumRledCommands;
  public int sumRepeats;
  public int rleSavedBytes;
  public int rlexSavedBytes;
  public int rledSavedBytes;

  /**
   * Build the full bitmap package into the command buffer.
   */
  public final void printBitmap(Bitmap bitmap, Bundle uiConf) {
    // A null option set behaves as an empty one, so every option takes its default.
    if (uiConf == null) {
      uiConf = new Bundle();
    }

    LOG.info("Start BitmapPackage");
    int pw = this.printWidth;
    int dpi_ = this.dpi;
    LOG.debug(uiConf.toString());
    LOG.debug("PrinterDPI   : " + dpi_);
    LOG.debug("PrinterWidth : " + pw);

    // Each call starts a fresh output buffer, and earlier output is dropped.
    buffer = new ChunkList();

    antiColor = uiConf.getBoolean("ANTI_COLOR", false);

    // --- Uniform margin resolution: 0.01mm preferred, PX fallback ---
    {
      // The 0.01 mm value wins when present. Otherwise the pixel value is used, and a missing or
      // negative pixel value gives 0. The conversion is dpi / 25.4 pixels per mm: 500 (5 mm) at
      // 203 dpi gives 39.96, rounded to 40 pixels.
      int v01mm = uiConf.getInt("LEFT_MARGIN_01MM", -1);
      if (v01mm < 0) {
        int px = uiConf.getInt("LEFT_MARGIN_PX", -1);
        leftMargin = Math.max(0, px);
      } else {
        leftMargin = Math.max(0, Math.round(dpi_ / 25.4f * (v01mm / 100.0f)));
      }
    }
    {
      int v01mm = uiConf.getInt("RIGHT_MARGIN_01MM", -1);
      if (v01mm < 0) {
        int px = uiConf.getInt("RIGHT_MARGIN_PX", -1);
        rightMargin = Math.max(0, px);
      } else {
        rightMargin = Math.max(0, Math.round(dpi_ / 25.4f * (v01mm / 100.0f)));
      }
    }
    {
      int v01mm = uiConf.getInt("TOP_MARGIN_01MM", -1);
      if (v01mm < 0) {
        int px = uiConf.getInt("TOP_MARGIN_PX", -1);
        topMargin = Math.max(0, px);
      } else {
        topMargin = Math.max(0, Math.round(dpi_ / 25.4f * (v01mm / 100.0f)));
      }
    }
    {
      int v01mm = uiConf.getInt("BOTTOM_MARGIN_01MM", -1);
      if (v01mm < 0) {
        int px = uiConf.getInt("BOTTOM_MARGIN_PX", -1);
        bottomMargin = Math.max(0, px);
      } else {
        bottomMargin = Math.max(0, Math.round(dpi_ / 25.4f * (v01mm / 100.0f)));
      }
    }

    PrinterParams settings = this.settings;
    int iVal;

    // Print density: 0x43 (C), payload=1 byte
    iVal = uiConf.getInt("PRINT_DENSITY", -1);
    // The level is sent only when it indexes one of the printer's darkness steps and fits the
    // one-byte payload; otherwise no density command is emitted.
    if (iVal >= 0 && iVal < 0xff && settings.darknessCount > iVal) {
      appendCommand(new PrinterCommand((byte) 0x43, (byte) iVal));
    }

    // Print speed: 0x44 (D), payload=1 byte
    iVal = uiConf.getInt("PRINT_SPEED", -1);
    // Same rule, checked against the number of speed steps.
    if (iVal >= 0 && iVal < 0xff && settings.speedCount > iVal) {
      appendCommand(new PrinterCommand((byte) 0x44, (byte) iVal));
    }

    // Gap type: 0x42 (B), payload=1 byte
    // Gap length: 0x45 (E), in 0.01mm; values above 0x3FFF use a 3-byte form
    iVal = uiConf.getInt("GAP_TYPE", -1);
    StateSnapshot state = this.model;
    if (iVal >= 0 && iVal < 0xff) {
      appendCommand(new PrinterCommand((byte) 0x42, (byte) iVal));

      // The gap length is sent only for a non-zero gap type and when the model snapshot's count is
      // not 16.
      if (iVal != 0 && state.count != 16) {
        int len = uiConf.getInt("GAP_LENGTH_01MM", -1);
        if (len < 0) {
          len = uiConf.getInt("GAP_LENGTH_PX", -1);
          if (len >= 0) {
            // Integer conversion truncates: 80 px at 203 dpi gives 203200 / 203 = 1000, that is 10
            // mm.
            len = len * 2540 / dpi_;   // PX -> 0.01mm
          }
        }
        if (len >= 0) {
          if (len > 0x3FFF) {
            // Values past 0x3FFFFF are capped so they fit in 22 bits. For example, 20000 (0x4E20)
            // is written as 0xC0 0x4E 0x20.
            len = Math.min(len, 0x3FFFFF);
            // 3-byte big-endian value, top two bits of the first byte set
            byte[] payload = new byte[3];
            payload[0] = (byte) (len >>> 16 | 0xc0);
            payload[1] = (byte) (len >>> 8);
            payload[2] = (byte) len;
            appendCommand(new PrinterCommand((byte) 0x45, payload));
          } else {
            sendCommand((byte) 0x45, (short) len, true);
          }
        }
      }
    }

    // Motor mode: 0x47 (G), payload=1 byte
    if (state.count != 16) {
      iVal = uiConf.getInt("MOTOR_MODE", -1);
      if (iVal >= 0 && iVal < 0xff) {
        appendCommand(new PrinterCommand((byte) 0x47, (byte) iVal));
      }
    }

    // print alignment
    alignment = uiConf.getInt("PRINT_ALIGNMENT", compressionFlags & 0x600);

    // direction
    iVal = uiConf.getInt("PRINT_DIRECTION", -1);
    // Accepts 1, 2 and 3 or the matching degrees 90, 180 and 270. The modulo makes 450 act as 90.
    // Zero and every other value select 1, the unrotated direction.
    if (iVal >= 0) {
      int d = iVal < 0 ? 360 - -iVal % 360 : iVal % 360;
      switch (d) {
        case 1:
        case 90:
          this.direction = PrintDirections.RIGHT_90;
          break;
        case 2:
        case 180:
          this.direction = PrintDirections.ROTATE_180;
          break;
        case 3:
        case 270:
          this.direction = PrintDirections.LEFT_90;
          break;
        default:
          this.direction = 1;
          break;
      }
    } else {
      this.direction = 1;
    }
    int ft = direction;
    final String dn;
    switch (ft) {
      case 1:
        dn = "Normal";
        break;
      case 2:
        dn = "Right90";
        break;
      case 3:
        dn = "Rotate180";
        break;
      case 4:
        dn = "Left90";
        break;
      // Reached only if direction holds a value outside 1 to 4; throw null raises a
      // NullPointerException.
      default:
        throw null;
    }
    LOG.debug("Direction    : " + dn);

    // Integer.MIN_VALUE marks a missing option, so negative offsets in 0.01 mm stay usable. The
    // pixel fallback defaults to 0.
    if ((ft = uiConf.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE)) == Integer.MIN_VALUE) {
      ft = uiConf.getInt("HORIZONTAL_OFFSET_PX", 0);
    } else {
      ft = Math.round(dpi_ / 25.4f * (ft / 100.0f));
    }
    this.horOffset = ft;
    LOG.debug("HorOffset    : " + this.horOffset);

    if ((iVal = uiConf.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE)) == Integer.MIN_VALUE) {
      iVal = uiConf.getInt("VERTICAL_OFFSET_PX", 0);
    } else {
      iVal = Math.round(dpi_ / 25.4f * (iVal / 100.0f));
    }
    this.verOffset = iVal;
    LOG.debug("VerOffset    : " + this.verOffset);

    // Binarization threshold (0-255)
    iVal = uiConf.getInt("IMAGE_THRESHOLD", -1);
    // Only 1 to 254 are accepted; anything else, including 0 and 255, gives 192. Pixels at or
    // below the threshold luminance become dots, or pixels above it when antiColor is set.
    this.threshold = (iVal > 0 && iVal < 0xff) ? iVal : 192;
    LOG.debug("Threshold    : " + this.threshold);

    // A positive vertical offset becomes extra top margin
    int vo = this.verOffset;
    // A negative offset is kept: it later skips rows at the top of the image and shortens the page
    // height.
    if (vo > 0) {
      topMargin += vo;
      verOffset = 0;
    }
    // Starts in the blank state with the top margin already counted as pending blank lines, so it
    // merges with any leading blank image rows into one feed.
    rowState = 2;
    pendingLines = topMargin;  // blank top margin lines
    lastRow = null;
    prevRow = null;
    prevRunLength = 0;
    runLength = 0;
    // About 3 mm of rows: at 203 dpi, 609 / 25.4 + 0.5 = 24.48, truncated to 24.
    int windowLen = (int) (dpi_ * 3 / 25.4 + 0.5);
    rowDots = new int[windowLen];
    dotSum = 0;
    dotIndex = 0;
    maxSfDots = 0;
    maxLeDots = 0;
    minSfDots = 0;
    totalDots = 0;
    sumLines = 0;
    sumPrints = 0;
    sumRleCommands = 0;
    sumRlexCommands = 0;
    sumRledCommands = 0;
    sumRepeats = 0;
    rleSavedBytes = 0;
    rlexSavedBytes = 0;
    rledSavedBytes = 0;

    short mode = this.printerMode;

    // Mode 16 has no page start or header; its page ends with a single 0x0c instead of 0x28.
    if (mode != 16) {
      // Begin new page; the 0x25 header is backfilled once the dot counts are known
      sendCommand((byte) 0x20, (short) 0, false);
      // Read after 0x20 is appended, so it points at the first byte of the 0x25 command. The
      // buffer was just created, so both commands sit in the head chunk.
      this.chunkStart = this.buffer.head.position;
      byte[] hdr = new byte[4];
      // 16384 is 0x4000, the same offset the final header adds to the dot counts, so the
      // placeholder payload has the shape of the values written later.
      PrinterCommand.putShort(hdr, 0, (short) 16384);
      PrinterCommand.putShort(hdr, 2, (short) 16384);
      appendCommand(new PrinterCommand((byte) 0x25, hdr));
    }

    // --- Rotate bitmap ---
    bitmap:
    if (bitmap != null) {
      int rotation = direction;
      Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
      Matrix mx = new Matrix();
      int deg;
      // The earlier naming switch has already thrown for any value outside 1 to 4.
      switch (rotation) {
        case 1:
          deg = 0;
          break;
        case 2:
          deg = 90;
          break;
        case 3:
          deg = 180;
          break;
        case 4:
          deg = 270;
          break;
        default:
          throw null;
      }
      // Rotates about the centre; createBitmap sizes the result to the rotated bounds, so width
      // and height swap for 90 and 270 degrees.
      mx.setRotate(deg, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
      Bitmap rotated;
      Bitmap scaled;
      try {
        // A failed rotation is caught and handled like a failed conversion below.
        rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mx, true);
      } catch (Exception e) {
        e.printStackTrace();
        rotated = null;
      }
      if (rotated != null) {
        // Other configs are redrawn onto a white ARGB_8888 canvas, so transparent areas read as
        // white and binarize to no dot.
        if (rotated.getConfig() == cfg) {
          scaled = rotated;
        } else {
          try {
            scaled = Bitmap.createBitmap(rotated.getWidth(), rotated.getHeight(), cfg);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);
            paint.setSubpixelText(true);
            paint.setDither(true);
            Canvas canvas = new Canvas(scaled);
            canvas.drawColor(0xffffffff);
            canvas.drawBitmap(rotated, 0.0f, 0.0f, paint);
          } catch (Exception e) {
            e.printStackTrace();
            scaled = null;
          }
        }
      } else {
        scaled = null;
      }
      // Frees only the intermediate rotated bitmap, never the caller's bitmap or the one still to
      // be read.
      if (rotated != null && rotated != bitmap && rotated != scaled) {
        rotated.recycle();
      }
      // If rotation or conversion fails, the page is dropped with its header: no buffer is left,
      // so the caller sees no output and fails the job.
      if (scaled == null) {
        buffer = null;
        break bitmap;
      }

      // Read pixels
      int bmW = scaled.getWidth();
      int bmH = scaled.getHeight();
      // Row-major copy: pixel (x, row) sits at row * bmW + x, which the row loop below relies on.
      int[] pixels = new int[bmW * bmH];
      scaled.getPixels(pixels, 0, bmW, 0, 0, bmW, bmH);
      // The pixels are copied out, so the converted bitmap can be freed here unless it is the
      // caller's own.
      if (scaled != bitmap) {
        scaled.recycle();
      }

      // Horizontal placement
      int margin = leftMargin;
      // Full row width in dots, margins included.
      int gridW = bmW + margin + rightMargin;
      int excess = gridW - pw;
      int src_x0, eff_w;

      // The image is wider than the print width, so the excess is cut off. With no alignment bit,
      // all of it comes off the left; 0x200 splits it between both sides; 0x400 keeps the left
      // edge and cuts the right. For a width of 384, an image of 400 and no margins, the excess is
      // 16, giving src_x0 = 16 and eff_w = 384; with 0x200, src_x0 = 8.
      if (excess > 0) {
        // alignment
        int align = alignment;
        if ((align & 0x200) != 0) {
          excess /= 2;
        } else if ((align & 0x400) != 0) {
          excess = 0;
        }
        // margin in printer coords; negative = truncate left of image
        margin = margin - excess + this.horOffset;
        if (margin >= 0) {
          src_x0 = 0;
        } else {
          src_x0 = -margin;
          margin = 0;
        }
        // The copied width is limited both by the space right of the margin and by what remains of
        // the image.
        eff_w = Math.min(pw - margin, bmW - src_x0);
        gridW = pw;
      } else {
        // The image fits. A positive offset shifts it right by widening the margin and drops as
        // many pixels at its right end, so the row width stays gridW. A negative offset drops
        // pixels at the left end instead.
        int hOff = this.horOffset;
        if (hOff >= 0) {
          margin += hOff;
          eff_w = bmW - hOff;
          src_x0 = 0;
        } else {
          eff_w = bmW + hOff;
          src_x0 = -hOff;
        }
      }

      // Line bytes
      int stride = gridW + 7;
      // Rounds up to whole bytes: 384 dots give 48 bytes, and 385 give 49.
      int lineBytes = stride / 8;
      this.lineBytes = lineBytes;
      sendCommand((byte) 0x27, (short) lineBytes, true);

      // Page height
      int pageHeight = Math.min(this.verOffset, 0) + bmH + topMargin + bottomMargin;

      if (mode != 16) {
        sendCommand((byte) 0x26, (short) pageHeight, true);
      } else {
        // Mode 16 sends the height as its high and low bytes through a different PrinterCommand
        // form.
        appendCommand(new PrinterCommand(
            (byte) (pageHeight >>> 8), (byte) pageHeight, 0x00));
      }

      // A negative vertical offset skips source rows
      for (int row = Math.max(-this.verOffset, 0); row < bmH; row++) {
        // Dots are packed most significant bit first: dot 10 sets bit 0x20 of byte 1.
        byte[] eb = new byte[lineBytes];
        int rowOff = row * bmW + src_x0;
        if (antiColor) {
          for (int pix = 0; pix < eff_w; pix++) {
            if (BitmapMatrixConverter.luminance(pixels[rowOff + pix]) > threshold) {
              int dst = margin + pix;
              eb[dst / 8] |= 0x80 >>> (dst % 8);
            }
          }
        } else {
          for (int pix = 0; pix < eff_w; pix++) {
            if (BitmapMatrixConverter.luminance(pixels[rowOff + pix]) <= threshold) {
              int dst = margin + pix;
              eb[dst / 8] |= 0x80 >>> (dst % 8);
            }
          }
        }

        // State 1 means the page is finished, and rows are then ignored.
        if (this.rowState != 1) {
          // Find the last non-empty byte of the row
          int last;
          // Trailing zero bytes are dropped, so len counts bytes up to the last one with a dot.
          for (last = Math.min(lineBytes, this.lineBytes) - 1; last >= 0 && eb[last] == 0; last--) {
          }

          if (last >= 0) {
            int len = last + 1;
            switch (rowState) {
              case 2:
                // EMPTY: feed the blank lines collected so far
                feedLines(pendingLines);
                break;
              case 3:
                // ACTIVE: compare with prevRow
                boolean same = false;
                // Rows match only when they have the same trimmed length and the same bytes. A
                // match just counts another print of prevRow and discards this row.
                if (this.runLength == len) {
                  byte[] previous = this.prevRow;
                  if (len > 0 && len <= previous.length && len <= lineBytes) {
                    same = true;
                    for (int j = 0; j < len; j++) {
                      if (previous[j] != eb[j]) {
                        same = false;
                        break;
                      }
                    }
                  }
                }
                if (same) {
                  this.pendingLines++;
                  continue;
                }
                // Row differs: flush prevRow
                flushRow();
                break;
              default:
                continue;
            }
            // A new printed row becomes the pending one with a count of one, whether it follows
            // blanks or a different row.
            this.prevRow = eb;
            this.runLength = len;
            this.pendingLines = 1;
            this.rowState = 3;
          } else {
            // EMPTY row
            switch (rowState) {
              case 2:
                this.pendingLines++;
                break;
              case 3:
                // ACTIVE: flush prevRow, enter EMPTY
                flushRow();
                this.prevRow = null;
                this.runLength = 0;
                // The blank row that ended the run is the first pending blank line.
                this.pendingLines = 1;
                this.rowState = 2;
                break;
              default:
                break;
            }
          }
        }
      }

      // End of image:
      int feed;
      // Trailing blank rows and the bottom margin are merged into a single feed.
      switch (rowState) {
        case 2:
          // EMPTY: feed remaining + bottom margin
          feed = pendingLines + bottomMargin;
          break;
        case 3:
          // ACTIVE: flush prevRow, feed bottom margin
          flushRow();
          feed = bottomMargin;
          break;
        default:
          return;
      }
      feedLines(feed);
      rowState = 1;

      int _cc;
      PrinterCommand sp;
      if (mode != 16) {
        // Backfill bitmap max dots into stored START_PAGE command payload
        byte[] hdrPayload = new byte[4];
        // The real values use the same 0x4000 offset as the placeholder: maxSfDots is the densest
        // single row, and maxLeDots is the densest 3 mm average.
        PrinterCommand.putShort(hdrPayload, 0, (short) (maxSfDots + 0x4000));
        PrinterCommand.putShort(hdrPayload, 2, (short) (maxLeDots + 0x4000));
        byte[] hdrBytes = new PrinterCommand((byte) 0x25, hdrPayload).toBytes();
        byte[] bufData = this.buffer.head.data;
        int start = chunkStart;
        _cc = 0;
        if (hdrBytes != null && hdrBytes.length > 0) {
          // Overwrites the placeholder in place at chunkStart; this relies on the rebuilt command
          // having the same byte length.
          ConnectionSettings.copyBytes(start, 0, hdrBytes.length, bufData, hdrBytes);
        }
        sp = new PrinterCommand((byte) 0x28);
      } else {
        _cc = 0;
        // 0x0c is the ASCII form feed character.
        sp = PrinterCommand.single((byte) 0x0c);
      }
      appendCommand(sp);

      // --- Print stats ---
      int totalLines = sumPrints + sumRleCommands + sumRlexCommands + sumRledCommands + sumLines;
      if (antiColor) {
        LOG.debug("Anti  Color  : YES");
      }
      LOG.debug("Line  Bytes  : " + this.lineBytes);
      LOG.debug("Image Lines  : " + totalLines);
      StringBuilder _sb = new StringBuilder("Buffer Count : ");
      // Counts buffer chunks for the log.
      for (OutputChunk _k = buffer.head; _k != null; _k = _k.next) _cc++;
      LOG.debug(_sb.append(_cc).toString());

      LOG.debug(" MaxSfDots   : " + maxSfDots);
      LOG.debug(" MaxLEDots   : " + maxLeDots);
      LOG.debug(" MinSfDots   : " + minSfDots);
      LOG.debug(" TotalDots   : " + totalDots);
      LOG.debug(" =============");
      LOG.debug(" SumLines    : " + sumLines);
      LOG.debug(" SumPrints   : " + sumPrints);
      if (rleEnabled) {
        LOG.debug(" SumRLECs    : " + sumRleCommands);
        LOG.debug(" SumRLEXs    : " + sumRlexCommands);
        LOG.debug(" SumRLEDs    : " + sumRledCommands);
        LOG.debug(" SumRepeats  : " + sumRepeats);
        LOG.debug(" =============");
        LOG.debug(" RLECSaved   : " + rleSavedBytes);
        LOG.debug(" RLEXSaved   : " + rlexSavedBytes);
        LOG.debug(" RLEDSaved   : " + rledSavedBytes);
      }

      LOG.info(" Total Bytes : " + buffer.totalBytes());
      // Size the page would take as uncompressed rows; the percent below compares the real buffer
      // with it.
      final int imagePixels = this.lineBytes * totalLines;
      LOG.info(" Image Bytes : " + imagePixels);
      LOG.info(String.format("    Percent  : %.2f%%", buffer.totalBytes() * 100.0 / imagePixels));
      LOG.info("End   BitmapPackage");
    }
  }

  /**
   * Copies a command's bytes onto the end of the tail chunk. When the tail lacks room, a new chunk
   * of at least 1000 bytes (larger for a bigger command) is linked on, so a command never spans
   * two chunks and the page header stays whole in the head chunk. Empty commands are dropped.
   */
  public final void appendCommand(PrinterCommand cmd) {
    ChunkList buf = buffer;
    byte[] data = cmd.toBytes();
    int chunkHint = data.length;
    if (data.length <= 0) return;
    if (chunkHint > data.length) chunkHint = data.length;

    OutputChunk chunk = buf.tail;

    if (chunk == null || chunkHint > chunk.data.length - chunk.position) {
      int chunkSize = chunkHint > 1000 ? chunkHint : 1000;
      chunk = new OutputChunk(chunkSize, 0);
      chunk.next = null;
      OutputChunk tail = buf.tail;
      if (tail == null) {
        buf.tail = chunk;
        buf.head = chunk;
      } else {
        tail.next = chunk;
        buf.tail = chunk;
      }
    }
    OutputChunk target = buf.tail;
    int copyLen = Math.min(data.length, chunkHint);
    if (copyLen < 0) copyLen = 0;
    int start = target.position;
    byte[] dst = target.data;
    if (start + copyLen <= dst.length) {
      ConnectionSettings.copyBytes(start, 0, copyLen, dst, data);
      target.position += copyLen;
    }
  }

  public final void sendCommand(byte cmd, short arg, boolean use16) {
    appendCommand(new PrinterCommand(cmd, arg, use16));
  }

  // ====== RLE helpers ======

  public final void sendRasterRow(byte opcode, byte[] data, int bits) {
    // bits counts 5-bit symbols, not bits. The command is prefix, opcode, the symbol count, then
    // (bits * 5 + 7) / 8 data bytes: 13 symbols take 65 bits, so 9 bytes. Nothing is written for a
    // zero count.
    if (bits <= 0) return;
    int eSize = (bits * 5 + 7) / 8;
    byte[] buf = new byte[eSize + 8];
    buf[0] = PrinterCommand.PREFIX;
    buf[1] = opcode;
    int offset = PrinterCommand.putShort(buf, 2, (short) bits);
    ConnectionSettings.copyBytes(offset, 0, eSize, buf, data);
    appendCommand(PrinterCommand.ofLength(offset + eSize, buf));
  }

  /**
   * Appends one run of equal bytes in RLE form at fmt.position. Runs of 63 or more go out as 0xFF
   * b pairs, one per 63 bytes, and a run of 3 to 62 as (0xC0 | n) b. Runs of 1 and 2 are written
   * literally unless the byte is above 0xC0, where a literal would read as a count, so 0xC1 b or
   * 0xC2 b is used instead. For example, 130 zero bytes give FF 00 FF 00 C4 00. Returns false once
   * the output would pass lineBytes, which makes flushRow drop RLE for this row.
   */
  public final boolean encodeRepeat(byte[] prevBuf, FlagFormatter fmt, byte b, int runLen) {
    while (runLen >= 63) {
      if (fmt.position + 2 > lineBytes) return false;
      prevBuf[fmt.position++] = (byte) 0xff;
      prevBuf[fmt.position++] = b;
      runLen -= 63;
    }
    switch (runLen) {
      case 1:
        if ((b & 0xff) > 0xc0) {
          if (fmt.position + 2 > lineBytes) return false;
          prevBuf[fmt.position++] = (byte) 0xc1;
          prevBuf[fmt.position++] = b;
        } else {
          if (fmt.position + 1 > lineBytes) return false;
          prevBuf[fmt.position++] = b;
        }
        break;
      case 2:
        if (fmt.position + 2 > lineBytes) return false;
        if ((b & 0xff) > 0xc0) {
          prevBuf[fmt.position++] = (byte) 0xc2;
          prevBuf[fmt.position++] = b;
        } else {
          prevBuf[fmt.position++] = b;
          prevBuf[fmt.position++] = b;
        }
        break;
      default:
        if (runLen > 0) {
          if (fmt.position + 2 > lineBytes) return false;
          prevBuf[fmt.position++] = (byte) (0xc0 | runLen);
          prevBuf[fmt.position++] = b;
        }
        break;
    }
    return true;
  }

  /**
   * Writes a run of equal bits as 5-bit symbols (bit value flag + run size index).
   */
  public final boolean encodeBits(byte[] buf, FlagFormatter w, boolean bit, int length) {
    // Each 5-bit symbol holds the bit value in 0x10 and a RUN_SIZES index in the low four bits: 50
    // set bits become 48 then 2, which are symbols 0x1E and 0x11. w.position counts symbols packed
    // most significant bit first, so eight symbols fill five bytes, and position % 8 tells where
    // the newest one falls; the switch splits it across a byte boundary when needed. Returns false
    // once the symbols would exceed lineBytes * 8 bits. A zero length writes nothing.
    if (length > 0) {
      // sizeIdx only decreases, because the remaining length only shrinks. The smallest entry, 1,
      // finishes every run.
      int sizeIdx = RUN_SIZES.length - 1;
      // Index of the byte holding the next free bit: after 3 symbols (15 bits), it is byte 1.
      int byteIdx = w.position * 5 / 8;
      while (length > 0) {
        short runSize = RUN_SIZES[sizeIdx];
        if (length < runSize) {
          sizeIdx--;
          continue;
        }
        length -= runSize;
        int d = (bit ? 16 : 0) | sizeIdx;
        w.position++;
        if (w.position * 5 > lineBytes << 3) return false;
        int r = w.position % 8;
        switch (r) {
          case 0:
            buf[byteIdx] |= d;
            byteIdx++;
            break;
          case 1:
            buf[byteIdx] |= d << 3;
            break;
          case 2:
            buf[byteIdx] |= d >>> 2;
            buf[byteIdx + 1] |= (d & 3) << 6;
            byteIdx++;
            break;
          case 3:
            buf[byteIdx] |= d << 1;
            break;
          case 4:
            buf[byteIdx] |= d >>> 4;
            buf[byteIdx + 1] |= (d & 0xf) << 4;
            byteIdx++;
            break;
          case 5:
            buf[byteIdx] |= d >>> 1;
            buf[byteIdx + 1] |= (d & 1) << 7;
            byteIdx++;
            break;
          case 6:
            buf[byteIdx] |= d << 2;
            break;
          case 7:
            buf[byteIdx] |= d >>> 3;
            buf[byteIdx + 1] |= (d & 7) << 5;
            byteIdx++;
            break;
        }
      }
    }
    return true;
  }

  /**
   * Emits the pending row, repeated pendingLines times; when compression is on,
   * the smallest of the plain, RLE, RLEX and RLED encodings is used.
   */
  public final void flushRow() {
    // Zero reps means nothing is pending.
    int reps = pendingLines;
    if (reps <= 0) return;

    byte[] src = prevRow;

    // Skip leading zero bytes
    int trimEnd = 0;
    for (int t = runLength; trimEnd < t; ) {
      if (src[trimEnd] != 0) break;
      trimEnd++;
    }
    int esLen = runLength - trimEnd;

    // Count dots for dot-density summary
    int densityDots = 0;
    for (int b = trimEnd; b < runLength; b++) {
      // Dots are counted by summing RunLengthTable.lengths over the row's bytes and recorded once
      // per repeat.
      densityDots += RunLengthTable.lengths[src[b] & 0xff];
    }
    recordRowDots(densityDots, reps);

    // Plain rows are sent when compression is off, and also until one plain row has been counted,
    // so the first printed row of a page is never compressed.
    if (!useCompression || sumPrints <= 0) {
      sumPrints += reps;
      if (printerMode != 16) {
        // The 4-byte header holds a repeat field, written as count minus one, and the start byte
        // trimEnd. A row repeated more than 0x4000 times goes out in commands of 0x4000 lines
        // (field 0x3FFF) each: 20000 repeats give one full command and a final one with field
        // 3615.
        byte[] esHdr = new byte[4];
        int offset = PrinterCommand.putShort(esHdr, 0, (short) 0x3FFF);
        short start = (short) trimEnd;
        int hdrLen = PrinterCommand.putShort(esHdr, offset, start);
        for (; reps > 0x3FFF; reps -= 0x4000) {
          appendCommand(new PrinterCommand(hdrLen, trimEnd, runLength, esHdr, src));
        }
        if (reps > 0) {
          reps--;
          PrinterCommand esFinal = new PrinterCommand(
              PrinterCommand.putShort(esHdr, PrinterCommand.putShort(esHdr, 0, (short) reps), start),
              trimEnd, runLength, esHdr, src);
          appendCommand(esFinal);
        }
      } else {
        // Mode 16 has no repeat field: one 0x2b row carries its start and length, and 0x2e repeat
        // commands follow for the remaining copies.
        byte[] esData = new byte[esLen + 6];
        esData[0] = PrinterCommand.PREFIX;
        esData[1] = 0x2b;
        int offset = PrinterCommand.putShort(
            esData, PrinterCommand.putShort(esData, 2, (short) trimEnd), (short) esLen);
        ConnectionSettings.copyBytes(offset, trimEnd, runLength, esData, src);
        appendCommand(PrinterCommand.ofLength(offset + esLen, esData));
        sendRepeatLines(reps - 1);
      }
    } else {
      // Compression active — try methods, pick smallest
      int flags = compressionFlags;
      byte[] rleB = null;
      int rleSize = 0;

      // RLE encoding
      if ((flags & 0x80) != 0) {
        rleB = new byte[lineBytes + 4];
        int rn = runLength;
        if (rn > 0) {
          FlagFormatter w = new FlagFormatter();
          byte cur = src[0];
          int runLen = 1;
          done:
          {
            for (int j = 1; j < rn; j++) {
              if (src[j] == cur) {
                runLen++;
              } else {
                if (!encodeRepeat(rleB, w, cur, runLen)) break done;
                cur = src[j];
                runLen = 1;
              }
            }
            if (!encodeRepeat(rleB, w, cur, runLen)) break done;
            rleSize = w.position;
          }
        }
      }

      // RLEX encoding
      byte[] rlexB = null;
      int rlexSize = 0;

      // RLEX encodes the row's bits as alternating runs, starting with a run of blank bits that is
      // empty when the row starts with a dot. Trailing blank bits are not encoded.
      if ((flags & 0x10) != 0) {
        rlexB = new byte[lineBytes + 4];
        int rn = runLength;
        if (rn > 0) {
          FlagFormatter w = new FlagFormatter();
          boolean on = false;
          int len = 0;
          done:
          {
            for (int n = 0; n < rn; n++) {
              for (int bit = 128; bit != 0; bit >>>= 1) {
                if ((src[n] & bit) != 0) {
                  if (!on) {
                    if (!encodeBits(rlexB, w, false, len)) break done;
                    on = true;
                    len = 1;
                  } else {
                    len++;
                  }
                } else {
                  if (on) {
                    if (!encodeBits(rlexB, w, true, len)) break done;
                    on = false;
                    len = 1;
                  } else {
                    len++;
                  }
                }
              }
            }
            if (on && !encodeBits(rlexB, w, true, len)) break done;
            rlexSize = w.position;
          }
        }
      }

      // RLED encoding (differences against lastRow)
      byte[] rledB = null;
      int rledSize = 0;

      // RLED encodes, bit by bit, where this row differs from lastRow, using the same alternating
      // runs. When lastRow was cleared, prevRunLength is 0, so prev is never read and the whole
      // row is encoded as in RLEX.
      if ((flags & 0x40) != 0) {
        rledB = new byte[lineBytes + 4];
        byte[] prev = lastRow;
        int prevLen = prevRunLength;
        int curLen = runLength;
        FlagFormatter w = new FlagFormatter();

        int cmpEnd = (prevLen < curLen) ? prevLen : curLen;
        boolean on = false;
        int len = 0;

        done:
        {
          if (cmpEnd > 0) {
            for (int n = 0; n < cmpEnd; n++) {
              for (int bit = 128; bit != 0; bit >>>= 1) {
                if ((src[n] & bit) != (prev[n] & bit)) {
                  if (!on) {
                    if (!encodeBits(rledB, w, false, len)) break done;
                    on = true;
                    len = 1;
                  } else {
                    len++;
                  }
                } else {
                  if (on) {
                    if (!encodeBits(rledB, w, true, len)) break done;
                    on = false;
                    len = 1;
                  } else {
                    len++;
                  }
                }
              }
            }
          }

          // Surplus bytes of the longer row
          if (prevLen != curLen) {
            byte[] readRow = prev;
            int readLen = prevLen;
            if (prevLen < curLen) {
              readRow = src;
              readLen = curLen;
            }
            for (int n = cmpEnd; n < readLen; n++) {
              for (int bit = 128; bit != 0; bit >>>= 1) {
                if ((readRow[n] & bit) != 0) {
                  if (!on) {
                    if (!encodeBits(rledB, w, false, len)) break done;
                    on = true;
                    len = 1;
                  } else {
                    len++;
                  }
                } else {
                  if (on) {
                    if (!encodeBits(rledB, w, true, len)) break done;
                    on = false;
                    len = 1;
                  } else {
                    len++;
                  }
                }
              }
            }
          }
          if (on && !encodeBits(rledB, w, true, len)) break done;
          rledSize = w.position;
        }
      }

      // Command sizes; a failed encoding costs more than a plain row
      int psBytes = ((trimEnd >= 0xC0) ? 4 : 3) + ((esLen >= 0xC0) ? 2 : 1) + esLen;
      int rleCBytes = (rleSize > 0) ? (rleSize + (rleSize >= 0xC0 ? 4 : 3))
          : lineBytes + 100;
      // Symbol counts become bytes by rounding 5 bits each up to whole bytes: 20 symbols take 13
      // bytes, plus 3 for the header.
      int rlexCBytes = (rlexSize > 0) ? (((rlexSize * 5 + 7) / 8) + (rlexSize >= 0xC0 ? 4 : 3))
          : lineBytes + 100;
      int rledCBytes = (rledSize > 0) ? (((rledSize * 5 + 7) / 8) + (rledSize >= 0xC0 ? 4 : 3))
          : lineBytes + 100;

      // Pick smallest
      if (rleCBytes < psBytes && rleCBytes <= rlexCBytes && rleCBytes <= rledCBytes) {
        // RLE (0x29)
        sumRleCommands += reps;
        // Counters add reps because sendRepeatLines below prints the remaining copies of this
        // single row.
        rleSavedBytes = psBytes - rleCBytes + rleSavedBytes;
        if (rleSize > 0) {
          byte[] rleData = new byte[rleSize + 8];
          rleData[0] = PrinterCommand.PREFIX;
          rleData[1] = 0x29;
          int offset = PrinterCommand.putShort(rleData, 2, (short) rleSize);
          ConnectionSettings.copyBytes(offset, 0, rleSize, rleData, rleB);
          appendCommand(PrinterCommand.ofLength(offset + rleSize, rleData));
        }
      } else if (rlexCBytes < psBytes && rlexCBytes <= rledCBytes) {
        // RLEX (0x2c)
        sumRlexCommands += reps;
        rlexSavedBytes = psBytes - rlexCBytes + rlexSavedBytes;
        sendRasterRow((byte) 0x2c, rlexB, rlexSize);
      } else if (rledCBytes < psBytes) {
        // RLED (0x2d)
        sumRledCommands += reps;
        rledSavedBytes = psBytes - rledCBytes + rledSavedBytes;
        sendRasterRow((byte) 0x2d, rledB, rledSize);
      } else {
        // Plain row (0x2b)
        sumPrints += reps;
        byte[] esData = new byte[esLen + 6];
        esData[0] = PrinterCommand.PREFIX;
        esData[1] = 0x2b;
        int offset = PrinterCommand.putShort(
            esData, PrinterCommand.putShort(esData, 2, (short) trimEnd), (short) esLen);
        ConnectionSettings.copyBytes(offset, trimEnd, runLength, esData, src);
        appendCommand(PrinterCommand.ofLength(offset + esLen, esData));
      }
      // Repeat: reps-1 additional identical rows
      sendRepeatLines(reps - 1);
    }
    // Save previous row for RLED comparison
    lastRow = prevRow;
    // Set after every flush, plain or compressed, so the next RLED compares against the row just
    // printed.
    prevRunLength = runLength;
  }

  /**
   * Repeats the last printed row repeatCount times with 0x2e commands whose field holds count
   * minus one. Each command covers at most 0x4000 rows, or 192 in mode 16, where the field stays
   * below 0xC0. For example, 400 repeats in mode 16 give fields 0xBF, 0xBF and 15 (192 + 192 +
   * 16).
   */
  public final void sendRepeatLines(int repeatCount) {
    if (repeatCount > 0) {
      sumRepeats += repeatCount;
      byte[] repPayload = {PrinterCommand.PREFIX, 0x2e, 0, 0};
      int maxN = (printerMode != 16) ? 0x3fff : 0xbf;
      for (; repeatCount > maxN; repeatCount -= maxN + 1) {
        PrinterCommand.putShort(repPayload, 2, (short) maxN);
        appendCommand(PrinterCommand.wrap(repPayload));
      }
      if (repeatCount > 0) {
        appendCommand(PrinterCommand.ofLength(
            PrinterCommand.putShort(repPayload, 2, (short) (repeatCount - 1)), repPayload));
      }
    }
  }

  /**
   * Blank lines enter the dot window as zero-dot rows, so blank gaps lower the 3 mm average.
   * Outside mode 16, blocks of 0x4000 lines use 0x22 with count minus one, and a remainder of at
   * most 255 uses ESC J when rleEnabled is set. Mode 16 uses only ESC J, up to 255 lines per
   * command, so 600 lines become 255, 255 and 90.
   */
  public final void feedLines(int lines) {
    if (lines <= 0) return;
    recordRowDots(0, lines);
    sumLines += lines;
    if (printerMode != 16) {
      // Line feed command 0x22 (count - 1)
      for (; lines > 0x3fff; lines -= 0x4000) {
        sendCommand((byte) 0x22, (short) 0x3fff, true);
      }
      if (lines > 0) {
        if (rleEnabled && lines <= 0xff) {
          // ESC J n
          appendCommand(PrinterCommand.escape((byte) 0x1b, (byte) 0x4a, (byte) lines));
        } else {
          sendCommand((byte) 0x22, (short) (lines - 1), true);
        }
      }
    } else {
      // ESC J n, at most 255 lines each
      for (; lines >= 0xff; lines -= 0xff) {
        appendCommand(PrinterCommand.escape((byte) 0x1b, (byte) 0x4a, (byte) 0xff));
      }
      if (lines > 0) {
        appendCommand(PrinterCommand.escape((byte) 0x1b, (byte) 0x4a, (byte) lines));
      }
    }
    // Blank lines break the row-to-row difference reference
    lastRow = null;
    prevRunLength = 0;
  }

  /**
   * eCount is the dot count of one row, and packTotal is how many consecutive rows share it.
   * minSfDots ignores blank rows, and 0 means none has been seen yet.
   */
  public final void recordRowDots(int eCount, int packTotal) {
    // Track max/min single row
    if (maxSfDots < eCount) {
      maxSfDots = eCount;
    }
    if (eCount > 0 && (minSfDots == 0 || minSfDots > eCount)) {
      minSfDots = eCount;
    }

    // Accumulate total dots
    totalDots += eCount * packTotal;

    // Update sliding window
    int sz = rowDots.length;
    // When the rows fill the window, its average is exactly eCount and dotIndex is left unchanged.
    if (packTotal >= sz) {
      // The whole window is filled with this row
      for (int i = 0; i < sz; i++) rowDots[i] = eCount;
      dotSum = sz * eCount;
      int winAvg = eCount;
      if (maxLeDots < winAvg) maxLeDots = winAvg;
    } else {
      // Otherwise each row replaces the oldest slot. The average divides by the full window size,
      // so early on the unfilled slots count as 0: with a 24-row window and a dotSum of 480, the
      // average is 20.
      dotSum += eCount * packTotal;
      for (int k = 0; k < packTotal; k++) {
        dotSum -= rowDots[dotIndex];
        rowDots[dotIndex] = eCount;
        dotIndex++;
        if (dotIndex >= sz) dotIndex = 0;
      }
      int windowAvg = dotSum / sz;
      if (maxLeDots < windowAvg) maxLeDots = windowAvg;
    }
  }

  @Override
  public final String toString() {
    // A null buffer, left when rotation or conversion failed, or an empty head chunk is reported
    // as an empty package.
    if (this.buffer == null || this.buffer.head == null || this.buffer.head.position <= 0) {
      return "Empty Bitmap Package";
    }
    StringBuilder builder = new StringBuilder();
    builder.append("Bitmap Buffer Count : ");
    int count = 0;
    OutputChunk chunk = this.buffer.head;
    while (chunk != null) {
      ++count;
      chunk = chunk.next;
    }
    builder.append(count);
    builder.append(", Total Bytes : ");
    builder.append(this.buffer.totalBytes());
    return builder.toString();
  }
}
