/*
 * Simulates one firework-like burst of 15 particles. reset picks a random origin in one of four
 * screen regions, a random start colour and per-particle velocities; each render call then
 * advances the state through update and draws a short window of trail steps for every particle.
 * The colour of each step is stored in trail when the step is reached, so older positions keep
 * their colour. finished is set once tick passes length plus fadeLength, and reset must run before
 * render draws anything.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class ParticleTrail {
   private int spread;
   private int particleCount;
   private int length;
   private int quadrant;
   private int frame;
   /**
    * Starts true so a trail that was never reset draws nothing; reset clears it.
    */
   boolean finished = true;
   private int originX;
   private int originY;
   private int[] velocityX;
   private int[] velocityY;
   private int red;
   private int green;
   private int blue;
   private int tick;
   /**
    * One RGB triple per trail step, indexed by tick; update first writes at index 1, so index 0
    * stays black.
    */
   private byte[][] trail;
   /**
    * Only the first entry is read, as the colour the second half of the trail fades toward.
    */
   private static int[] fireColors1 = new int[]{6031882, 11555, 6199, 986949, 4328514};
   private boolean largeParticles;
   /**
    * How many steps behind tick are still drawn, and how many steps past length tick runs before
    * the trail finishes.
    */
   private int fadeLength = 6;

   public ParticleTrail(int quadrant, int frame) {
      this.quadrant = quadrant;
      this.frame = frame;
   }

   public final void reset(int spread, int length, boolean largeParticles) {
      this.spread = spread;
      this.particleCount = 15;
      this.length = length;
      this.largeParticles = largeParticles;
      this.velocityX = new int[this.particleCount];
      this.velocityY = new int[this.particleCount];
      this.trail = new byte[this.length][3];
      // Masking the sign bit keeps the remainder non-negative, so each channel starts in 128..256.
      this.red = (GameEngine.random.nextInt() & 2147483647) % 129 + 128;
      this.green = (GameEngine.random.nextInt() & 2147483647) % 129 + 128;
      this.blue = (GameEngine.random.nextInt() & 2147483647) % 129 + 128;
      // pick a random origin inside one of four screen quadrants
      switch(this.quadrant) {
      case 0:
         this.originX = (GameEngine.random.nextInt() & 2147483647) % 58 + 41 + 30;
         this.originY = (GameEngine.random.nextInt() & 2147483647) % 38 + 28 + 10;
         break;
      case 1:
         this.originX = (GameEngine.random.nextInt() & 2147483647) % 58 + 41 + 87;
         this.originY = (GameEngine.random.nextInt() & 2147483647) % 38 + 28 + 10;
         break;
      case 2:
         this.originX = (GameEngine.random.nextInt() & 2147483647) % 58 + 41 + 30;
         this.originY = (GameEngine.random.nextInt() & 2147483647) % 38 + 28 + 47;
         break;
      case 3:
         this.originX = (GameEngine.random.nextInt() & 2147483647) % 58 + 41 + 87;
         this.originY = (GameEngine.random.nextInt() & 2147483647) % 38 + 28 + 47;
      }

      for(int particleIndex = 0; particleIndex < this.particleCount; ++particleIndex) {
         // spread must be at least 0 for the modulo; spread 64 gives horizontal velocity -32..32
         // and vertical (0..448 >> 3) - 8, that is -8..48, so particles mostly rise.
         this.velocityX[particleIndex] = (GameEngine.random.nextInt() & 2147483647) % (this.spread + 1) - (this.spread >> 1);
         this.velocityY[particleIndex] = ((GameEngine.random.nextInt() & 2147483647) % (this.spread * 7 + 1) >> 3) - (this.spread >> 3);
      }

      this.tick = 0;
      this.finished = false;
   }

   final void update() {
      if(!this.finished) {
         // The bound is re-read as tick grows, so each call advances one step while tick is below
         // 16, then two, and so on, making the trail speed up.
         for(int step = 0; step <= this.tick >> 4; ++step) {
            ++this.tick;
            // Once tick reaches length, each call adds exactly one and stops, so finishing takes
            // fadeLength further calls while the tail leaves the drawn window.
            if(this.tick >= this.length) {
               break;
            }

            // random walk of the trail colour, kept inside 0..255
            int nextValue;
            // A change of -32..32 is kept only if the channel stays within 0..255; otherwise that
            // channel keeps its value for this step.
            if((nextValue = (GameEngine.random.nextInt() & 2147483647) % 65 - 32 + this.red) >= 0 && nextValue < 256) {
               this.red = nextValue;
            }

            if((nextValue = (GameEngine.random.nextInt() & 2147483647) % 65 - 32 + this.green) >= 0 && nextValue < 256) {
               this.green = nextValue;
            }

            if((nextValue = (GameEngine.random.nextInt() & 2147483647) % 65 - 32 + this.blue) >= 0 && nextValue < 256) {
               this.blue = nextValue;
            }

            this.trail[this.tick][0] = (byte)(this.red & 255);
            this.trail[this.tick][1] = (byte)(this.green & 255);
            this.trail[this.tick][2] = (byte)(this.blue & 255);
         }

         if(this.tick >= this.length + this.fadeLength) {
            this.finished = true;
         }
      }
   }

   final void render(Graphics graphics) {
      if(this.length != 0) {
         int first;
         int last;
         // Drawn window runs from tick minus fadeLength, clamped to 0, to tick, clamped to length
         // - 1; e.g. length 20 and tick 23 draw steps 17..19.
         if((first = this.tick - this.fadeLength) < 0) {
            first = 0;
         }

         if((last = this.tick) >= this.length) {
            last = this.length - 1;
         }

         // The window was taken before this advance, and if update sets finished nothing is drawn
         // this frame.
         this.update();
         if(!this.finished) {
            for(int trailIndex = first; trailIndex <= last; ++trailIndex) {
               // Downward drop grows with the square of the step: step 10 gives 60000 >> 12 = 14
               // pixels.
               int drop = trailIndex * 600 * trailIndex >> 12;

               for(int particleIndex = 0; particleIndex < this.particleCount; ++particleIndex) {
                  // Velocities are in 1/64 pixel per step, e.g. velocity 32 at step 16 moves 8
                  // pixels; positive vertical velocity moves up, the drop moves down.
                  int x = this.originX + (this.velocityX[particleIndex] * trailIndex >> 6);
                  int y = this.originY - ((this.velocityY[particleIndex] * trailIndex >> 6) - drop);
                  // The newest step of the window draws font slot frame from fonts[1]; every
                  // earlier step draws a dot.
                  if(trailIndex != last) {
                     int color = ((this.trail[trailIndex][0] & 255) << 16) + ((this.trail[trailIndex][1] & 255) << 8) + (this.trail[trailIndex][2] & 255);
                     // Only steps past half the length blend, with step/length as the weight, so
                     // step 15 of 20 takes 75% of the target colour.
                     if(trailIndex > this.length >> 1) {
                        // second half of the trail fades toward the target colour
                        int target = fireColors1[0];
                        int span = this.length;
                        int step = trailIndex;
                        if(step < 0) {
                           step = 0;
                        }

                        if(step > span) {
                           step = span;
                        }

                        int fromRed = color >> 16 & 255;
                        int fromGreen = color >> 8 & 255;
                        int fromBlue = color & 255;
                        int toRed = target >> 16 & 255;
                        int toGreen = target >> 8 & 255;
                        int toBlue = target & 255;
                        int mixedRed = fromRed + (toRed - fromRed) * step / span;
                        int mixedBlue = fromBlue + (toBlue - fromBlue) * step / span;
                        graphics.setColor(-16777216 + (mixedRed << 16) + (fromGreen + (toGreen - fromGreen) * step / span << 8) + mixedBlue);
                     } else {
                        graphics.setColor(color);
                     }

                     // Steps up to 10 use single pixels unless largeParticles is set; later steps
                     // always draw 2x2 dots.
                     if(trailIndex <= 10 && !this.largeParticles) {
                        graphics.fillRect(x, y, 1, 1);
                     } else {
                        graphics.fillRect(x, y, 2, 2);
                     }
                  } else {
                     GameEngine.fonts[1].drawSlot(graphics, this.frame, x, y, 0, 0, 0);
                  }
               }
            }
         }

      }
   }
}
