/*
 * Runs short-lived on-screen effects: animated frames, floating numbers and labels, a module that
 * flies to a target, and particle bursts. The effect is picked by mode, and each mode lays out the
 * shared params array its own way. A caller builds a sprite with one of the constructors, then
 * calls update once per tick and render once per frame. update first waits out delay, then
 * advances the effect, and calls GameLogic.notifySprite whenever mode is 0 after that step.
 * Positions are 8-bit fixed point and are shifted down to pixels for drawing, except in mode 7,
 * which stores raw pixels.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

final class Sprite {
   int x;
   int y;
   /**
    * Bit 0x10000 makes a mode 1 animation loop instead of ending; drawSelf masks this bit out
    * before passing flags to the sheet.
    */
   int flags;
   private SpriteSheet sheet;
   /**
    * frameIndex is the animation index in the sheet, and step is the frame within it. When tick
    * and frameIndex are both negative, step instead names a module to draw.
    */
   int frameIndex;
   int step;
   /**
    * Counts ticks spent on the current step; a negative value stops advance and makes drawSelf
    * draw a whole animation or a module instead of one frame.
    */
   private int tick;
   /**
    * While positive, update only decrements it and render draws nothing, so the effect starts
    * late.
    */
   int delay;
   int spare;
   boolean enabled;
   private Sprite parent;
   /**
    * Values 1 to 8 select the effect in update and render; 0 marks it finished.
    */
   int mode;
   private int[] params;
   /**
    * Read only by drawGroup, which swaps it in around each particle.
    */
   private int palette = 0;

   Sprite() {
   }

   // positions are kept in fixed point with 8 fractional bits
   Sprite(SpriteSheet sheet, int x, int y, Sprite parent) {
      this.x = x << 8;
      this.y = y << 8;
      this.sheet = sheet;
      this.parent = null;
   }

   /**
    * An out-of-range index is ignored. A valid one restarts at the first step with a fresh tick
    * count.
    */
   final void setFrame(int frame) {
      if(frame >= 0 && frame < this.sheet.animations.length) {
         this.frameIndex = frame;
         this.step = 0;
         this.tick = 0;
      }
   }

   /**
    * True when step is the last frame and either that frame's duration is 0 (it holds forever) or
    * tick has reached duration minus 1.
    */
   final boolean isAtEnd() {
      return this.step != this.sheet.getFrameCount(this.frameIndex) - 1?false:(this.sheet.getFrameDuration(this.frameIndex, this.step) != 0 && this.tick != this.sheet.getFrameDuration(this.frameIndex, this.step) - 1?false:true);
   }

   private void drawSelf(Graphics g) {
      if(this.sheet == null) {
         return;
      }

      int drawX = this.x;
      int drawY = this.y;

      // Parent offsets are added while still in fixed point, so fractions combine before the shift
      // to pixels.
      Sprite ancestor;
      for(ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
         drawX += ancestor.x;
         drawY += ancestor.y;
      }

      drawX = toScreenX(drawX);
      drawY = toScreenY(drawY);
      if(this.tick >= 0) {
         this.sheet.drawFrame(g, this.frameIndex, this.step, drawX, drawY, this.flags & -65537, 0, 0);
      } else if(this.frameIndex >= 0) {
         this.sheet.drawAnimation(g, this.frameIndex, drawX, drawY, this.flags & -65537);
      } else if(this.step >= 0) {
         this.sheet.drawModule(g, this.step, drawX, drawY, this.flags & -65537, 0, 0);
      }

   }

   /**
    * With a frame duration of 3, tick goes 1, 2, then at 3 resets to 0 and step moves on, wrapping
    * to 0 after the last frame. A duration of 0 freezes the frame.
    */
   final void advance() {
      if(this.sheet == null) {
         return;
      }

      if(this.tick < 0) {
         return;
      }

      int duration;
      if((duration = this.sheet.getFrameDuration(this.frameIndex, this.step)) == 0) {
         return;
      }

      ++this.tick;
      if(duration > this.tick) {
         return;
      }

      this.tick = 0;
      ++this.step;
      if(this.step >= this.sheet.getFrameCount(this.frameIndex)) {
         this.step = 0;
      }

   }

   /**
    * Arithmetic shift floors, so 0x1280 gives 18 and -1 gives -1.
    */
   private static int toScreenX(int value) {
      return value >> 8;
   }

   private static int toScreenY(int value) {
      return value >> 8;
   }

   /**
    * values holds the mode's arguments. The text modes clamp x so the centred label stays inside
    * 240 pixels.
    */
   Sprite(int mode, int[] values, SpriteSheet sheet, int startX, int startY) {
      this(sheet, startX, startY, (Sprite)null);
      this.mode = mode;
      switch(this.mode) {
      case 1:
         this.setFrame(values[0]);
         if(values.length == 2) {
            this.params = new int[1];
            this.params[0] = values[1];
         }
         break;
      case 2:
         this.params = new int[4];
         this.params[0] = values[0];
         this.params[1] = values[1];
         this.params[2] = 0;
         this.params[3] = values[2];
         if(this.params[3] == 0) {
            // measureText must run before the clamp below, because the clamp reads the static
            // SpriteSheet.textWidth.
            this.sheet.measureText("+" + this.params[0]);
         } else {
            this.sheet.measureText(GameLogic.getString(this.params[0]));
         }

         // keep the text inside the 240 pixel wide screen
         if(SpriteSheet.textWidth / 2 + (this.x >> 8) >= 240) {
            // The shift binds after the subtraction. A 40 pixel wide label at x 230 overflows (20
            // + 230 >= 240), so x becomes 220 << 8.
            this.x = 240 - SpriteSheet.textWidth / 2 << 8;
         }

         // A 40 pixel wide label at x 10 gives 10 - 20 <= 0, so x becomes 20 << 8.
         if((this.x >> 8) - SpriteSheet.textWidth / 2 <= 0) {
            this.x = SpriteSheet.textWidth / 2 << 8;
         }
         break;
      case 3:
         this.params = new int[5];
         this.params[0] = values[0];
         this.params[1] = values[1];
         this.params[2] = 0;
         this.params[3] = values[2];
         this.params[4] = values[3];
         this.sheet.measureText("+" + this.params[0]);
         if(SpriteSheet.textWidth / 2 + (this.x >> 8) >= 240) {
            this.x = 240 - SpriteSheet.textWidth / 2 << 8;
         }

         if((this.x >> 8) - SpriteSheet.textWidth / 2 <= 0) {
            this.x = SpriteSheet.textWidth / 2 << 8;
         }
         break;
      case 4:
         this.params = new int[6];
         this.params[0] = values[0];
         this.params[1] = values[1];
         this.params[2] = 0;
         this.params[3] = values[2];
         int targetX = values[3] << 8;
         int targetY = values[4] << 8;
         this.sheet.measureText("+" + this.params[0]);
         if(SpriteSheet.textWidth / 2 + (this.x >> 8) >= 240) {
            this.x = 240 - SpriteSheet.textWidth / 2 << 8;
         }

         if((this.x >> 8) - SpriteSheet.textWidth / 2 <= 0) {
            this.x = SpriteSheet.textWidth / 2 << 8;
         }

         // The per-tick velocity spreads the distance over params[3] ticks, which must be nonzero.
         // Start 100 and target 40 over 10 ticks give -15360 / 10 = -1536, which is 6 pixels left
         // per tick.
         int distance = targetX - (startX << 8);
         this.params[4] = distance / this.params[3];
         distance = targetY - (startY << 8);
         this.params[5] = distance / this.params[3];
         break;
      case 5:
         this.x = startX << 8;
         this.y = startY << 8;
         this.params = new int[8];
         // Layout: target x and y in fixed point, module, wait ticks, hold ticks, per-step x and
         // y, and steps left. The move always takes 6 steps.
         this.params[0] = values[0] << 8;
         this.params[1] = values[1] << 8;
         this.params[2] = values[2];
         this.params[3] = values[3];
         this.params[4] = values[4];
         this.params[5] = (this.params[0] - this.x) / 6;
         this.params[6] = (this.params[1] - this.y) / 6;
         this.params[7] = 6;
         break;
      case 6:
      default:
         break;
      case 7:
         this.params = new int[2];
         this.params[0] = values[0];
         this.params[1] = values[1];
         // Stored unscaled, unlike every other mode.
         this.x = startX;
         this.y = startY;
         break;
      case 8:
         this.params = new int[7];
         this.params[0] = values[0];
         this.params[1] = values[1];
         this.params[2] = values[2];
         this.params[4] = values[3];
         this.params[5] = values[4];
         this.params[6] = values[5];
         this.sheet.measureText("+" + this.params[0]);
         if(SpriteSheet.textWidth / 2 + (this.x >> 8) >= 240) {
            this.x = 240 - SpriteSheet.textWidth / 2 << 8;
         }

         if((this.x >> 8) - SpriteSheet.textWidth / 2 <= 0) {
            this.x = SpriteSheet.textWidth / 2 << 8;
         }

         // A nonzero params[6] makes render use GameLogic.drawHighlightedText.
         if(this.params[6] != 0) {
            GameLogic.startHighlight();
         }
      }

   }

   /**
    * Each call advances the effect by one tick.
    */
   final void update() {
      if(this.delay > 0) {
         --this.delay;
      } else {
         switch(this.mode) {
         case 1:
            this.stepOrStop();
            break;
         case 2:
            ++this.params[2];
            // 512 is 2 pixels. The counter must pass 10, so the label rises for 11 ticks.
            this.y -= 512;
            if(this.params[2] > 10) {
               this.mode = 0;
            }
            break;
         case 3:
            ++this.params[2];
            // params[4] is in whole pixels per tick. The effect ends once the counter exceeds
            // params[3], which takes params[3] + 1 ticks.
            this.y -= this.params[4] << 8;
            if(this.params[2] > this.params[3]) {
               this.mode = 0;
            }
            break;
         case 4:
            ++this.params[2];
            this.x += this.params[4];
            this.y += this.params[5];
            // The counter is checked after moving, so the label moves params[3] + 1 times before
            // ending.
            if(this.params[2] > this.params[3]) {
               // The amount is added to clockTicks only when it reaches its target.
               GameLogic.clockTicks += this.params[0];
               // With accumulate set, lastScore is replaced by this amount; otherwise the amount
               // is added to it.
               if(GameLogic.accumulate) {
                  GameLogic.lastScore = this.params[0];
               } else {
                  GameLogic.lastScore += this.params[0];
               }

               this.mode = 0;
            }
            break;
         case 5:
            // The phases run in order: wait out params[3] (notifying when it hits 0), then take 6
            // move steps, then hold for params[4] ticks, then finish.
            if(this.params[3] > 0) {
               --this.params[3];
               if(this.params[3] == 0) {
                  GameLogic.notifySprite(this);
               }
            } else if(this.params[7] > 0) {
               this.x += this.params[5];
               this.y += this.params[6];
               --this.params[7];
               // Snapping absorbs the remainder from dividing by 6. A 100 pixel move gives 25600 /
               // 6 = 4266 per step, which covers 25596 and leaves 4 units short.
               if(this.params[7] == 0) {
                  this.x = this.params[0];
                  this.y = this.params[1];
               }
            } else if(this.params[4] > 0) {
               --this.params[4];
            } else {
               this.mode = 0;
            }
            break;
         case 6:
            // params: kind, count, active count, then per particle x, y, vx, vy, frame
            int kind = this.params[0];
            int count = this.params[1];

            for(int i = 0; i < count; ++i) {
               int base = 3 + i * 5;
               int vx = this.params[base + 2];
               int vy = this.params[base + 3];
               // A particle with both velocities 0 is inactive and is skipped here and in
               // drawGroup.
               if(vx != 0 || vy != 0) {
                  int px = this.params[base];
                  int py = this.params[base + 1];
                  // Kinds other than 0 and 2 fall an extra half pixel on top of their velocity,
                  // and kind 1 also gains 256 of downward velocity each tick.
                  if(kind != 0 && kind != 2) {
                     px += vx;
                     py += vy + 128;
                  } else {
                     px += vx;
                     py += vy;
                  }

                  this.params[base] = px;
                  this.params[base + 1] = py;
                  if(kind == 0) {
                     // Kind 0 keeps 7/8 of its speed each tick; a vx of 2560 becomes 2240, then
                     // 1960.
                     vx = vx * 7 >> 3;
                     vy = vy * 7 >> 3;
                  } else if(kind == 1) {
                     vy += 256;
                  }

                  // Outside the 240 by 320 pixel area, or below 1 pixel per tick on both axes, a
                  // particle stops for good and the active count drops. Kind 2 is never stopped
                  // this way.
                  if(kind != 2 && (px < 0 || px > 61440 || py < 0 || py > 81920 || vx > -256 && vx < 256 && vy > -256 && vy < 256)) {
                     vx = 0;
                     vy = 0;
                     --this.params[2];
                  }

                  this.params[base + 2] = vx;
                  this.params[base + 3] = vy;
               }
            }

            // For kind 2, params[2] acts as a lifetime that drops by one per tick.
            if(kind == 2) {
               --this.params[2];
            }

            if(this.params[2] == 0) {
               this.mode = 0;
            }
            break;
         case 7:
            if(this.params[1] > 0) {
               --this.params[1];
            } else {
               this.mode = 0;
            }
            break;
         case 8:
            --this.params[4];
            if(this.params[4] == 0) {
               this.mode = 0;
            }
         }

         // This also fires on every update of a sprite whose mode is already 0.
         if(this.mode == 0) {
            GameLogic.notifySprite(this);
         }

      }
   }

   /**
    * When a mode changes the palette, it is restored after drawing so other users of the shared
    * sheet are unaffected.
    */
   final void render(Graphics g) {
      if(this.delay <= 0) {
         switch(this.mode) {
         case 1:
            this.drawWithColor(g);
            return;
         case 2:
            int screenX = toScreenX(this.x);
            int screenY = toScreenY(this.y);
            int oldPalette = this.sheet.getPalette();
            this.sheet.setPalette(this.params[1]);
            if(this.params[3] == 0) {
               this.sheet.drawString(g, "+" + this.params[0], screenX, screenY, 3);
            } else {
               this.sheet.drawString(g, GameLogic.getString(this.params[0]), screenX, screenY, 3);
            }

            this.sheet.setPalette(oldPalette);
            return;
         case 3:
            screenX = toScreenX(this.x);
            screenY = toScreenY(this.y);
            oldPalette = this.sheet.getPalette();
            this.sheet.setPalette(this.params[1]);
            // Only positive amounts get a plus sign. Negative amounts keep their own minus sign,
            // and 0 prints bare.
            if(this.params[0] > 0) {
               this.sheet.drawString(g, "+" + Integer.toString(this.params[0]), screenX, screenY, 3);
            } else {
               this.sheet.drawString(g, Integer.toString(this.params[0]), screenX, screenY, 3);
            }

            this.sheet.setPalette(oldPalette);
            return;
         case 4:
            screenX = toScreenX(this.x);
            screenY = toScreenY(this.y);
            oldPalette = this.sheet.getPalette();
            this.sheet.setPalette(this.params[1]);
            this.sheet.drawString(g, "+" + this.params[0], screenX, screenY, 3);
            this.sheet.setPalette(oldPalette);
            return;
         case 5:
            // While waiting, and while holding after the move, even counts draw the module five
            // indices higher, so it alternates; during the move it is drawn plain.
            int frame = this.params[2];
            if(this.params[3] > 0) {
               if(this.params[3] % 2 == 0) {
                  frame += 5;
               }
            } else if(this.params[7] == 0 && this.params[4] % 2 == 0) {
               frame += 5;
            }

            this.sheet.drawModule(g, frame, this.x >> 8, this.y >> 8, 0, 0, 0);
            return;
         case 6:
            this.drawGroup(g);
            return;
         case 7:
            // position was stored unscaled for this mode
            oldPalette = this.sheet.getPalette();
            // The palette alternates between 0 and 1 as the countdown falls.
            this.sheet.setPalette(this.params[1] % 2);
            this.sheet.drawString(g, "x" + this.params[0], this.x, this.y, 3);
            this.sheet.setPalette(oldPalette);
            return;
         default:
            return;
         case 8:
            screenX = toScreenX(this.x);
            screenY = toScreenY(this.y);
            oldPalette = this.sheet.getPalette();
            this.sheet.setPalette(this.params[1]);
            String text = GameLogic.getString(this.params[2]) + " " + this.params[0];
            // The highlighted form omits the trailing "$" that the plain form appends.
            if(this.params[6] != 0) {
               GameLogic.drawHighlightedText(g, this.sheet, text, screenX, screenY, 2, true);
            } else {
               this.sheet.drawString(g, GameLogic.getString(this.params[2]) + " " + this.params[0] + "$", screenX, screenY, 3);
            }

            this.sheet.setPalette(oldPalette);
         }
      }
   }

   final void stepOrStop() {
      // A mode 1 animation ends on its last frame unless the loop bit is set; otherwise it keeps
      // advancing.
      if(this.isAtEnd() && (this.flags & 0x10000) == 0) {
         this.mode = 0;
      } else {
         this.advance();
      }
   }

   final void drawWithColor(Graphics g) {
      int oldPalette = -1;
      // params exists only when mode 1 was given a palette, so the palette is swapped and restored
      // just in that case.
      if(this.params != null) {
         oldPalette = this.sheet.getPalette();
         this.sheet.setPalette(this.params[0]);
      }

      this.drawSelf(g);
      if(this.params != null) {
         this.sheet.setPalette(oldPalette);
      }

   }

   /**
    * Builds a mode 6 burst of count particles that all start at the same point. Each particle has
    * 5 slots after the 3 header values.
    */
   Sprite(int kind, int count, SpriteSheet sheet, int animation, int startX, int startY, int spread) {
      this(sheet, startX, startY, (Sprite)null);
      if(spread < 0) {
         // A negative spread selects the default of 5120, which is 20 pixels per tick.
         spread = 5120;
      }

      this.mode = 6;
      this.setFrame(animation);
      this.params = new int[3 + count * 5];
      this.params[0] = kind;
      this.params[1] = count;
      this.params[2] = count;
      int lastFrame = this.sheet.getFrameCount(this.frameIndex) - 1;

      for(int i = 0; i < count; ++i) {
         int base = 3 + i * 5;
         this.params[base] = startX << 8;
         this.params[base + 1] = startY << 8;
         int vx = spread / 2 - GameLogic.random(spread);
         int vy = 2560 - GameLogic.random(5120);
         this.params[base + 2] = vx;
         this.params[base + 3] = vy;
         int startFrame;
         if(kind == 0) {
            if(vx < 0) {
               vx = -vx;
            }

            if(vy < 0) {
               vy = -vy;
            }

            // Faster kind 0 particles start later in the animation. With a last frame of 4 and a
            // speed sum of 5120, 4 * 5120 / 10240 - 1 = 1.
            startFrame = lastFrame * (vx + vy) / 10240 - 1;
            if(startFrame < 0) {
               startFrame = 0;
            }

            this.params[base + 4] = startFrame;
         } else {
            // Particles of other kinds start on a random frame.
            this.params[base + 4] = GameLogic.random(lastFrame + 1);
         }
      }

   }

   /**
    * Builds a single kind 2 particle with a lifetime of 10 ticks. It uses values[0] as its
    * animation and optional values[1] as its palette.
    */
   Sprite(int type, SpriteSheet sheet, int[] values, int startX, int startY, int reservedX, int reservedY) {
      this(sheet, startX, startY, (Sprite)null);
      this.mode = 6;
      this.setFrame(values[0]);
      this.palette = 0;
      if(values.length == 2) {
         this.palette = values[1];
      }

      this.params = new int[8];
      this.params[0] = 2;
      this.params[1] = 1;
      this.params[2] = 10;
      int lastFrame = this.sheet.getFrameCount(this.frameIndex) - 1;

      for(int i = 0; i < 1; ++i) {
         // The start point is jittered by GameLogic.random(32) - 16 pixels on each axis before
         // conversion to fixed point.
         this.params[3] = startX - 16 + GameLogic.random(32) << 8;
         this.params[4] = startY - 16 + GameLogic.random(32) << 8;
         // The particle travels toward pixel (32, 21) over 10 ticks, measured from the unjittered
         // start. startX 132 gives (-100 << 8) / 10 = -2560, which is 10 pixels left per tick. If
         // the start is exactly (32, 21), both velocities are 0 and the particle is never drawn.
         int vx = (32 - startX << 8) / 10;
         int vy = (21 - startY << 8) / 10;
         this.params[5] = vx;
         this.params[6] = vy;
         this.params[7] = GameLogic.random(lastFrame + 1);
      }

   }

   /**
    * Reuses this sprite's own x, y and step to draw each active particle through drawSelf, so
    * those fields hold the last particle's values afterwards. Frames advance once per draw, not
    * per update.
    */
   private void drawGroup(Graphics g) {
      int kind = this.params[0];
      int count = this.params[1];
      int lastFrame = this.sheet.getFrameCount(this.frameIndex) - 1;

      for(int i = 0; i < count; ++i) {
         int base = 3 + i * 5;
         if(this.params[base + 2] != 0 || this.params[base + 3] != 0) {
            this.x = this.params[base];
            this.y = this.params[base + 1];
            int oldPalette;
            if(kind == 0) {
               // The post-increment draws the stored frame, then advances it; kind 0 then stays on
               // the last frame, while other kinds wrap to 0.
               this.step = this.params[base + 4]++;
               if(this.step > lastFrame) {
                  this.step = lastFrame;
               }
            } else {
               this.step = this.params[base + 4];
               ++this.step;
               if(this.step > lastFrame) {
                  this.step = 0;
               }

               this.params[base + 4] = this.step;
            }

            oldPalette = this.sheet.getPalette();
            this.sheet.setPalette(this.palette);
            this.drawSelf(g);
            this.sheet.setPalette(oldPalette);
         }
      }

   }
}
