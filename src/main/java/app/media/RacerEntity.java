/*
 * Runs the state and behaviour of one car or track object: the key-driven car (type 0), AI cars
 * (type 1), traffic (type 2), the car that chases the player (type 3) and a drawn-only object
 * (type 4), plus helpers for a flyer and a secondary marker. Each tick, update checks walls,
 * obstacles and pickups for type 0, then hands off to updatePlayer, updateAi/updateFollower,
 * updateChaser or the traffic logic. Most of these paths end in updatePhysics, which saves the
 * previous position, eases speed toward targetSpeed and advances through moveAlongTrack.
 * resolveCollision compares this tick's and last tick's track gaps between two cars, and either
 * pushes them apart and calls applyFlags or, when probing, only reports the overlap for lane
 * choice. projectToScreen must run before draw, because draw reads the screen fields it fills in.
 * Many static fields (steerIndex, the event slot, the skid ring) are shared by every instance and
 * are updated by the type 0 car.
 */
package app.media;

final class RacerEntity {
   /**
    * Chooses the branch taken in update, draw, applyFlags and drawCar; the no-argument constructor
    * leaves -1, which only reaches the warning default case of draw.
    */
   int type;
   boolean active;
   /**
    * Hit allowance for types 1 and 3: decrementPenalty takes 4, 5, 7 or 10 from it per hit
    * depending on the player's boost level, and a hit that leaves it at 0 counts as a knockout;
    * reset refills it to 10.
    */
   private int cooldown;
   /**
    * Sub-state whose meaning depends on type, for example traffic 0 cruising, 1 fleeing, 2 or 3
    * spun out and 5 removed, and chaser 1 alongside, 2 approaching, 3 braking away.
    */
   int mode;
   private boolean side;
   int blinkTimer;
   /**
    * Half-widths indexed by 5 plus or minus steerIndex, so the left and right extents change with
    * the lean frame (indices 1 to 9 for a lean of -4 to 4); index 11 holds the car length used for
    * nose-to-tail contact.
    */
   int[] dimensions;
   int maxSpeed;
   int traction;
   int topSpeed;
   /**
    * Top speed of each gear: gear g runs from gearSpeeds[g-1] (0 for gear 1) up to gearSpeeds[g],
    * and the last entry is the normal top speed that the boost caps are measured against.
    */
   int[] gearSpeeds;
   /**
    * Per-gear divisor in updatePhysics: a larger range spreads the same speed band over more time,
    * so the gear accelerates more slowly.
    */
   int[] gearRanges;
   int gear;
   int yOffset;
   /**
    * Drive phase: 0 while braking (target speed 0), 1 with steering and boosting locked out, 2
    * normal driving, and 3 to 5 the boost levels set by activateBoost.
    */
   int aiPhase;
   int speed;
   /**
    * Speed limits for boost levels 3, 4 and 5, with speedCap2 and speedCap3 belonging to the
    * higher levels; updatePlayer adds the amount each exceeds the last gear speed to the target.
    */
   int speedCap;
   int speedCap2;
   int speedCap3;
   /**
    * Speed that updatePhysics eases toward; a value of 0 makes it coast down using the decel
    * figure instead of the gear acceleration.
    */
   int targetSpeed;
   private int speedDelta;
   private int spinRate;
   private int steerRate;
   /**
    * Visual heading that, measured against GameEngine.steerTarget, picks the lean frame; steerRate
    * is the heading updatePhysics actually moves along. Outside drifts both stay within plus or
    * minus steerLimit.
    */
   private int steerAngle;
   private int steerDir;
   int lateralVel;
   /**
    * -1 or 1 while a drift is running and 0 otherwise; drifting changes steering, speed gain,
    * score and camera tilt.
    */
   int driftDir;
   private boolean driftStarted;
   private boolean driftRecover;
   /**
    * How long a steer key has been held; once it passes holdLimit on a curved segment a drift
    * starts without the drift key.
    */
   private long idleTime;
   int segment;
   private int prevSegment;
   /**
    * Sideways position with 0 at the road centre; leftBound and rightBound give the open-lane
    * edges for the current segment.
    */
   int lateral;
   int prevLateral;
   /**
    * Sideways shove left by a type 2 or 4 hit on a non-player car: update moves the car 20 per
    * tick and shrinks this by 20 until it reaches 0.
    */
   private int bumpVel;
   /**
    * Position inside the current segment, kept in 0..1023 by moveAlongTrack; one segment is 1024
    * units.
    */
   int progress;
   int prevProgress;
   /**
    * Height above the road, 0 when grounded; collisions are skipped when two cars differ in height
    * by more than 100.
    */
   int airborne;
   private int maxAir;
   int jumpSegment;
   int jumpProgress;
   int lap;
   private int prevLap;
   int screenX;
   int screenY;
   private int drawY;
   private int scale;
   private int pitch;
   /**
    * Upward speed while airborne; updatePhysics takes dt*2200 from it each tick and applies it to
    * airborne.
    */
   private int vertVel;
   private boolean landed;
   /**
    * Set by updatePhysics: 0 on the road, 1 with part of the car past a lane edge, 2 fully past
    * it; wallSide records which edge (1 left, 2 right).
    */
   private int nearWall;
   private int wallSide;
   /**
    * Set by applyFlags on each hit it accepts: traffic reads it to pick flee or spun mode, and the
    * chaser in mode 1 restarts timer2. It is cleared when boostTimer runs out.
    */
   boolean justReset;
   /**
    * Hit countdown set by applyFlags, 1638 after a bump and 8192 after a spin-out; update counts
    * it down, and the spin ends when it reaches 0.
    */
   int boostTimer;
   boolean spinning;
   int timer2;
   private int lastSegment = 0;
   /**
    * Car that steerAroundObstacle last chose to dodge; while it stays ahead, targetLane 3 keeps
    * tracking it.
    */
   private RacerEntity target = null;
   /**
    * Dodge choice from steerAroundObstacle: 0 or 1 nudge sideways, 2 means a car is closer than
    * 100, 3 keeps following target, and -1 means no dodge. Any value other than -1 makes updateAi
    * hold speed.
    */
   private int targetLane = -1;
   /**
    * Remaining time of the current boost level; once it is used up and boost is not held,
    * updatePlayer returns aiPhase to 2.
    */
   int jumpTimer;
   int recoverTimer;
   boolean recovering;
   private int stunTimer;
   private int recoilTimer;
   /**
    * Timer for the lean animation shown during demo play.
    */
   static int globalTimer;
   /**
    * Lean frame of the type 0 car, from -4 to 4. It is shared by every instance, so every car's
    * dimensions lookup uses the player's current lean.
    */
   static int steerIndex;
   private static int prevSteerIndex;
   /**
    * Vertical jiggle in pixels added when drawing the type 0 car, refreshed by updateEngine
    * whenever engineTimer expires.
    */
   private static int engineOffset;
   private static int engineTimer;
   static int crashTimer;
   static int sparkTimer;
   static int smokeTimer;
   static int hornTimer;
   private static int slideTime;
   static int timer3;
   /**
    * Single overlay animation slot: id, elapsed time, length and priority. A lower priority number
    * wins, and clearEvent sets priority 100 so any request can take the free slot.
    */
   private static int eventId;
   private static int eventTimer;
   private static int eventLimit;
   private static boolean eventHold;
   private static int eventPriority;
   /**
    * Frame of the one-shot drift marker animation, -1 when it is not playing.
    */
   private static int markerIndex;
   /**
    * Patience built up in AI mode 4; above 32768 it switches the race state or reshuffles the
    * pack.
    */
   int aiPatience;
   int position;
   private int sprite0;
   private int sprite1;
   private int spriteAlt;
   private int sprite2;
   private int baseSpeed;
   private int speedMin;
   private int aggression;
   private int gripScale;
   static SpriteSet carSprites = null;
   static SpriteSet wheelSprites = null;
   static SpriteSet shadowSprites = null;
   static SpriteSet smokeSprites = null;
   static SpriteSet markerSprites = null;
   static boolean contact;
   /**
    * Pairs of flag masks for a side contact with the player: [0] is passed to the player and [1]
    * to the hitting car. The row depends on the hitter's type and side, plus one when the player
    * steers into the contact.
    */
   private static int[][] spriteTable = new int[][]{{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
   /**
    * Four entries per racer index as spawnRacer reads them: speedMin, baseSpeed, aggression and
    * gripScale. For index 2, entries 8 to 11 give 0, 100, 75 and 93.
    */
   private static int[] aiSpeedTable = new int[]{0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100, 60, 95, 0, 100, 50, 95};
   /**
    * AI behaviour mode used by updateAi: 0 means updateAi runs without physics, and 1 to 5 select
    * its catch-up, following, overtaking, duelling and trailing branches.
    */
   private int aiMode = -1;
   private static int brakeDist = GameEngine.laneWidth;
   /**
    * Ring buffer of five skid marks: remaining time, start time and screen position, filled in by
    * recordSkid.
    */
   private static int[] skidTimes = new int[5];
   private static int[] skidFade = new int[5];
   private static int[] skidX = new int[5];
   private static int[] skidY = new int[5];
   private static int skidCooldown = 0;
   private static int skidIndex = 0;
   /**
    * Only row 2 is read here, by drawTireTracks, for the fill and edge colours of the tyre
    * streaks.
    */
   private static int[][] colorTable = new int[][]{{10649185, 12226669, 24}, {3685657, 5330215, 24}, {5263440, 4210752, 23}};

   RacerEntity() {
      this.type = -1;
   }

   RacerEntity(int type) {
      this.type = type;
   }

   // true when the two cars overlap sideways (or were already on that side last frame)
   private boolean isAheadOf(RacerEntity other) {
      int left = this.dimensions[5 + steerIndex];
      int right = this.dimensions[5 - steerIndex];
      int otherLeft = other.dimensions[5 + steerIndex];
      int otherRight = other.dimensions[5 - steerIndex];
      int pos = this.lateral;
      int otherPos = other.lateral;
      if(pos == otherPos) {
         return true;
      }

      if(pos > otherPos && (this.prevLateral < other.prevLateral || pos - left < otherPos + otherRight)) {
         return true;
      }

      if(pos < otherPos && (this.prevLateral > other.prevLateral || pos + right > otherPos - otherLeft)) {
         return true;
      }

      return false;
   }

   /**
    * Detects and, unless probeOnly is set, resolves contact between this car and other from the
    * signed track gap (positive when this is ahead) this tick and last tick. It returns true on
    * contact. With probeOnly it changes nothing, so checkOvertake can ask whether the path ahead
    * is blocked.
    */
   private boolean resolveCollision(RacerEntity other, boolean probeOnly) {
      // A spinning car takes no part in collisions, except type 0, which can still be hit while
      // spinning.
      if(this.active && (!this.spinning || this.type == 0)) {
         if(this != other && (other.active && !other.spinning || other.type == 0)) {
            // Cars whose heights differ by more than 100 pass over or under each other.
            if(Math.abs(this.airborne - other.airborne) > 100) {
               return false;
            }

            int left = this.dimensions[5 + steerIndex];
            int right = this.dimensions[5 - steerIndex];
            int length = this.dimensions[11];
            int otherLeft = other.dimensions[5 + steerIndex];
            int otherRight = other.dimensions[5 - steerIndex];
            int otherLength = other.dimensions[11];
            int otherLateral = other.lateral;
            int gap = segmentGap(this.segment, this.progress, other.segment, other.progress);
            int prevGap = segmentGap(this.prevSegment, this.prevProgress, other.prevSegment, other.prevProgress);
            // Probing only considers cars ahead in this car's direction of travel and at most 3072
            // away. Same-direction cars must have gap in -3072..0, and cars travelling the other
            // way must have gap in 0..3072.
            if(probeOnly && ((gap > 0 || gap < -3072) && this.side == other.side || (gap < 0 || gap > 3072) && this.side != other.side)) {
               return false;
            }

            // when probing, look one car length ahead in the direction of travel
            if(probeOnly && (gap < 0 && this.side == other.side || gap > 0 && this.side != other.side)) {
               // The shift makes a car up to 3072 ahead look level: with the same side and gap
               // -2000, the gap becomes 1072, so the overlap tests below treat it as touching.
               if(gap < 0) {
                  gap += 3072;
               } else {
                  gap -= 3072;
               }
            }

            // Impact strength passed to applyFlags; it scales effects such as traffic turning a
            // hit into a spin-out.
            int speedDiff = Math.abs(other.speed - this.speed);
            // This car was already within the other car's length ahead last tick and still is, so
            // the cars are side by side; the contact is sideways and this car is pushed flush
            // against the other's flank.
            if(prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
               if(this.isAheadOf(other)) {
                  if(!probeOnly) {
                     // Which side this car was on last tick decides the push direction, so a car
                     // that slipped through in one tick still goes back to the side it came from.
                     if(this.prevLateral < other.prevLateral) {
                        this.lateral = otherLateral - otherLeft - right;
                        // Only a type 1 or 3 car touching the type 0 car trades table flags; other
                        // pairs are just separated.
                        if(other.type == 0 && (this.type == 1 || this.type == 3)) {
                           int row = this.type == 1?6:2;
                           // Holding the steer key toward the contact (key 3 when this car is on
                           // the left) picks the next row and also freezes the player's steering
                           // for 2048.
                           if(GameCanvas.isHeld(3)) {
                              ++row;
                              GameEngine.player.stunTimer = 2048;
                           }

                           other.applyFlags(spriteTable[row][0], speedDiff);
                           this.applyFlags(spriteTable[row][1], speedDiff);
                        }
                     } else {
                        this.lateral = otherLateral + otherRight + left;
                        if(other.type == 0 && (this.type == 1 || this.type == 3)) {
                           int row = this.type == 1?4:0;
                           if(GameCanvas.isHeld(4)) {
                              ++row;
                              GameEngine.player.stunTimer = 2048;
                           }

                           other.applyFlags(spriteTable[row][0], speedDiff);
                           this.applyFlags(spriteTable[row][1], speedDiff);
                        }
                     }
                  }

                  return true;
               }
            } else if(prevGap >= 0 && gap - otherLength < 0 && this.isAheadOf(other)) {
               if(!probeOnly) {
                  // Cars on opposite sides are meeting head-on: both speeds add to the impact, and
                  // traffic gets a spin-out while others get a heavy slowdown.
                  if(this.side == !other.side) {
                     int closingSpeed = other.speed + this.speed;
                     this.moveAlongTrack(otherLength - gap);
                     this.speed += closingSpeed >> 2;
                     if(this.type == 2) {
                        other.applyFlags(16, closingSpeed);
                        this.applyFlags(16, closingSpeed);
                     } else {
                        other.applyFlags(32, closingSpeed);
                        this.applyFlags(32, closingSpeed);
                     }

                     return true;
                  }

                  // Pushes this car forward until the gap equals the other's length: with length
                  // 512 and gap 400 it moves on 112, and it gains half the speed difference.
                  this.moveAlongTrack(otherLength - gap);
                  this.speed += speedDiff >> 1;
                  other.applyFlags(1, speedDiff);
                  this.decrementPenalty();
                  // The hit costs this car allowance; when the allowance is gone a type 1 or 3 car
                  // spins out, and if the rammer was the player the knockout is counted.
                  if(this.cooldown <= 0 && (this.type == 1 || this.type == 3)) {
                     if(other.type == 0) {
                        GameEngine.addKnockout();
                        GameEngine.notifyHit(this, 16);
                     }

                     this.applyFlags(16, speedDiff);
                  } else {
                     this.applyFlags(8, speedDiff);
                  }
               }

               return true;
            }

            // Mirror of the first case with this car behind: it overlapped by less than its own
            // length last tick and still does, so it is again a sideways contact.
            if(prevGap <= 0 && prevGap > -length && gap > -length) {
               if(this.isAheadOf(other)) {
                  if(!probeOnly) {
                     if(this.prevLateral < other.prevLateral) {
                        this.lateral = otherLateral - otherLeft - right;
                        if(other.type == 0 && (this.type == 1 || this.type == 3)) {
                           int row = this.type == 1?6:2;
                           if(GameCanvas.isHeld(3)) {
                              ++row;
                              GameEngine.player.stunTimer = 2048;
                           }

                           other.applyFlags(spriteTable[row][0], speedDiff);
                           this.applyFlags(spriteTable[row][1], speedDiff);
                        }
                     } else {
                        this.lateral = otherLateral + otherRight + left;
                        if(other.type == 0 && (this.type == 1 || this.type == 3)) {
                           int row = this.type == 1?4:0;
                           if(GameCanvas.isHeld(4)) {
                              ++row;
                              GameEngine.player.stunTimer = 2048;
                           }

                           other.applyFlags(spriteTable[row][0], speedDiff);
                           this.applyFlags(spriteTable[row][1], speedDiff);
                        }
                     }
                  }

                  return true;
               }
            } else if(prevGap <= 0 && gap > -length && this.isAheadOf(other)) {
               if(!probeOnly) {
                  // Moves back until the gap equals minus this car's length: with gap -300 and
                  // length 512 it moves back 212, leaving its nose at the other's tail.
                  this.moveAlongTrack(-gap - length);
                  other.applyFlags(8, speedDiff);
                  this.applyFlags(1, speedDiff);
               }

               return true;
            }

            return false;
         }

         return false;
      }

      return false;
   }

   /**
    * Applies a hit described by bit flags: one of 32, 1, 2, 4, 64, 128 or 256 is handled in that
    * order, then 512 (costs hit allowance) and 16 (spin-out) are checked. Cars already spinning
    * ignore new hits.
    */
   private void applyFlags(int flags, int impact) {
      if(!this.spinning) {
         this.justReset = true;
         this.spinning = false;
         // A hard hit on traffic, with impact of at least 113777, becomes a spin-out, unless it is
         // a sideways shove.
         if(this.type == 2 && impact >= 113777 && flags != 2 && flags != 4) {
            flags = 16;
         }

         // Heavy slowdown cuts speed to a quarter, and the light bump below cuts it by a quarter;
         // neither applies under boost level 5 or at low speed.
         if((flags & 32) != 0) {
            if(this.aiPhase < 5 && this.speed > GameEngine.scaled(10)) {
               this.speed >>= 2;
            }

            this.boostTimer = 1638;
         } else if((flags & 1) != 0) {
            if(this.aiPhase < 5 && this.speed > GameEngine.scaled(10)) {
               this.speed -= this.speed >> 2;
            }

            this.boostTimer = 1638;
         } else if((flags & 2) != 0) {
            if(this.type == 0) {
               scheduleEvent(0, 819, false, 8);
               this.steerRate = 28;
               this.steerAngle = 28;
               GameEngine.steerTarget = this.steerAngle - 85;
            } else {
               this.bumpVel = 100;
            }

            this.boostTimer = 1638;
         } else if((flags & 4) != 0) {
            if(this.type == 0) {
               scheduleEvent(1, 819, false, 8);
               this.steerRate = -28;
               this.steerAngle = -28;
               GameEngine.steerTarget = this.steerAngle + 85;
            } else {
               this.bumpVel = -100;
            }

            this.boostTimer = 1638;
         } else if((flags & 64) != 0) {
            this.spinning = true;
            this.boostTimer = 8192;
         } else if((flags & 128) != 0) {
            if(this.type == 0) {
               scheduleEvent(0, 819, false, 8);
               this.steerRate = 0;
               this.steerAngle = 0;
            }

            this.boostTimer = 1638;
         } else if((flags & 256) != 0) {
            if(this.type == 0) {
               scheduleEvent(1, 819, false, 8);
               this.steerRate = 0;
               this.steerAngle = 0;
            }

            this.boostTimer = 1638;
         }

         // Penalty hit: type 1 and 3 cars lose allowance; at 0 the hit becomes a spin-out and a
         // knockout, and otherwise the penalty bit is cleared before the hit is reported.
         if((flags & 512) != 0) {
            this.decrementPenalty();
            if(this.cooldown <= 0 && (this.type == 1 || this.type == 3)) {
               this.bumpVel = 0;
               GameEngine.addKnockout();
               flags |= 16;
               GameEngine.notifyHit(this, 16);
            } else if(this.cooldown > 0 && (this.type == 1 || this.type == 3)) {
               flags &= -513;
               GameEngine.notifyHit(this, flags);
            }
         }

         // Spin-out: lasts 8192 and throws the car into the air if it is grounded; type 0 gets a
         // smaller upward speed than other cars.
         if((flags & 16) != 0) {
            this.spinning = true;
            this.boostTimer = 8192;
            // Because boostTimer is 8192 here, this works out to minus lateral: a car at lateral
            // 300 gets a lateralVel of -300, heading back across the road.
            this.lateralVel = (-(this.lateral << 1) << 12) / this.boostTimer;
            if(this.airborne == 0) {
               if(this.type == 0) {
                  this.vertVel = 614400;
               } else {
                  this.vertVel = 2457600;
               }

               // A height of 1 rather than 0 makes updatePhysics run its airborne branch on the
               // next tick.
               this.airborne = 1;
            }

            // A spin-out ends any boost and any easy-mode recovery.
            this.aiPhase = 2;
            this.jumpTimer = 0;
            this.recoverTimer = 0;
            this.recovering = false;
         }

         if(GameEngine.soundOn && this.type == 0) {
            int cue = 10;
            if(this.spinning) {
               cue = 11;
            }

            if(cue != -1) {
               SoundPlayer.queuePlay(1, cue, 1, SoundPlayer.masterVolume, 7);
            }
         }
      }

   }

   /**
    * Projects the car onto the screen for one camera view from per-view scale and offset tables,
    * storing screenX, screenY, drawY (road level, used for shadows) and scale. It returns false
    * without touching the fields when the car is at or behind the camera plane.
    */
   final boolean projectToScreen(int view) {
      int depth;
      if((depth = GameCanvas.fromFixed(GameEngine.lateralScale[view] * this.progress) + GameEngine.depthOffset[view]) <= 0) {
         return false;
      } else {
         int x = GameCanvas.fromFixed(GameEngine.depthScale[view] * this.progress) + this.lateral + GameEngine.lateralOffset[view];
         int height = GameCanvas.fromFixed(GameEngine.heightScale[view] * this.progress) + GameEngine.heightOffset[view];
         int sx = 120 + x * GameEngine.focalLength / depth;
         int groundY = GameEngine.horizonY - height * GameEngine.focalLength / depth;
         int sy;
         if(this.airborne == 0) {
            sy = groundY;
         } else {
            // An airborne car is drawn raised by its height, while drawY stays on the road so the
            // shadow remains on the ground.
            int lifted = height + this.airborne;
            sy = GameEngine.horizonY - lifted * GameEngine.focalLength / depth;
         }

         // Sprite scale falls with depth, and draw switches to simpler frames for AI cars once it
         // drops below 2560.
         int size = GameCanvas.toFixed(GameEngine.carWidth) / depth;
         this.screenX = sx;
         this.screenY = sy;
         this.drawY = groundY;
         this.scale = size;
         return true;
      }
   }

   /**
    * Draws the car by type using the fields from projectToScreen; the type 0 branch also changes
    * the shared steerIndex and markerIndex.
    */
   final void draw() {
      switch(this.type) {
      case 0: {
         int middle = this.screenX;
         int bottom = this.screenY;
         if(timer3 > 0) {
            // timer3 counts down in updatePlayer; elapsed is its time used out of 1638.
            drawSprite(GameEngine.sprites[0], 0, middle, bottom, 0, 1638 - timer3, 1638);
         }

         int carY = bottom + engineOffset;
         if(this.airborne == 0 && hornTimer > 0) {
            this.drawTireTracks(2, 0);
         }

         int turn = steerIndex;
         int frame = turn + 4;
         // When the lean flips from -1 to 1 (or back) in one tick, the centred frame is drawn
         // instead and the shared lean is reset to 0.
         if(steerIndex == 1 && prevSteerIndex == -1 || steerIndex == -1 && prevSteerIndex == 1) {
            steerIndex = 0;
            frame = 4;
            turn = 0;
         }

         // Wheel frame 4 is the straight-ahead one, and each lean step moves one frame toward 0.
         int wheelFrame = 4 - Math.abs(turn);
         int lean = this.steerAngle - GameEngine.steerTarget;
         if(lean < 0) {
            lean = -lean;
         }

         // At a full drift lean of 142, steering with the drift picks wheel frame 5 and steering
         // against it picks 6.
         if(!GameEngine.easyMode && this.driftDir != 0 && lean == 142) {
            if(GameCanvas.keyHeld[3] > 0 && this.driftDir == -1 || GameCanvas.keyHeld[4] > 0 && this.driftDir == 1) {
               wheelFrame = 5;
            } else if(GameCanvas.keyHeld[3] > 0 && this.driftDir == 1 || GameCanvas.keyHeld[4] > 0 && this.driftDir == -1) {
               wheelFrame = 6;
            }
         }

         if(GameEngine.stage == 50 && GameEngine.subStage != 1) {
            GameEngine.sprites[42].drawFrameAt(GameCanvas.graphics, 0, middle, carY);
         }

         if(this.spinning) {
            this.drawCar(middle, carY + engineOffset);
            // The spin effect plays only in the first 2730 of the 8192 spin time.
            if(this.boostTimer > 5462) {
               drawSprite(shadowSprites, 6, middle, carY, 0, 8192 - this.boostTimer, 2730);
            }
         } else {
            // Wheels alternate between two frames each frame, and stay still when the car is
            // stopped.
            int wheelAnim = GameEngine.frame & 1;
            if(this.speed == 0) {
               wheelAnim = 0;
            }

            int modules = carSprites.getPartCount(frame);
            int wheelFlags = carSprites.moduleFlags(frame, modules - 1);
            this.drawY += engineOffset;
            smokeSprites.drawFrame(GameCanvas.graphics, frame + (GameEngine.easyMode?9:0), middle, this.drawY, 0);
            if(GameEngine.easyMode) {
               if(this.recovering && frame == 4) {
                  frame = 11;
               } else if(this.recovering && frame != 4) {
                  this.recoverTimer = 0;
               }
            }

            carSprites.drawFrame(GameCanvas.graphics, frame, middle, carY, 0);
            wheelSprites.drawAnimated(GameCanvas.graphics, wheelFrame, wheelAnim, middle, carY, wheelFlags);
            // aiPhase 0 is braking, so brake-light sprites are drawn at the body's first two
            // anchor points; boost levels draw flames whose variant rises with the level.
            if(this.aiPhase == 0 && !GameEngine.easyMode) {
               GameEngine.sprites[4].drawFrameAt(GameCanvas.graphics, 70, middle + carSprites.pointX(frame, 0), carY + carSprites.pointY(frame, 0));
               GameEngine.sprites[4].drawFrameAt(GameCanvas.graphics, 70, middle + carSprites.pointX(frame, 1), carY + carSprites.pointY(frame, 1));
            } else if(this.aiPhase > 2) {
               int flameLevel = 0;
               if(this.aiPhase > 3) {
                  flameLevel = this.aiPhase - 3;
               }

               int flameFrames = GameEngine.sprites[2].frameCount(0);
               GameEngine.drawObjectVariant(8 + GameEngine.frame % flameFrames, GameEngine.easyMode?2730:4096, middle + carSprites.pointX(frame, GameEngine.easyMode?0:2), carY + carSprites.pointY(frame, GameEngine.easyMode?0:2), 0, flameLevel);
               GameEngine.drawObjectVariant(8 + GameEngine.frame % flameFrames, GameEngine.easyMode?2730:4096, middle + carSprites.pointX(frame, GameEngine.easyMode?1:3), carY + carSprites.pointY(frame, GameEngine.easyMode?1:3), 0, flameLevel);
            }

            // The drift marker advances one frame per draw and switches itself off after its last
            // frame.
            if(markerIndex >= 0 && !GameEngine.easyMode) {
               if(markerIndex >= GameEngine.sprites[4].frameCount(6)) {
                  markerIndex = -1;
               } else {
                  GameEngine.sprites[4].drawAnimated(GameCanvas.graphics, 6, markerIndex, middle + carSprites.pointX(frame, 0), carY + carSprites.pointY(frame, 0), this.driftDir == 1?0:1);
                  GameEngine.sprites[4].drawAnimated(GameCanvas.graphics, 6, markerIndex, middle + carSprites.pointX(frame, 1), carY + carSprites.pointY(frame, 1), this.driftDir == 1?0:1);
                  ++markerIndex;
               }
            }
         }

         this.drawTireTracks(0, engineOffset);
         if(eventId >= 0) {
            drawSprite(shadowSprites, eventId, middle, carY, 0, eventTimer, eventLimit);
         }

         GameEngine.drawLabel(middle, carY - 30);
         return;
      }
      case 1: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         if(this.spinning) {
            this.drawCar(x, y);
            return;
         }

         int bodyFrame;
         int topFrame;
         int flip;
         // Small, distant AI cars always use the rear-view frame.
         if(size < 2560) {
            bodyFrame = 4;
            topFrame = 0;
            flip = 0;
         } else {
            int relSegment;
            // relSegment is how many segments the car is ahead of the camera's start segment,
            // wrapping past the end of the track.
            if((relSegment = this.segment - GameEngine.startSegment[0]) < 0) {
               relSegment += GameEngine.segmentCount;
            }

            int roadOffset = GameEngine.lateralTable[relSegment] - GameEngine.cameraCenter;
            int dx = this.lateral - GameEngine.player.lateral;
            // On a nearly straight stretch the side view is shown only when the car is far enough
            // from the player sideways; the threshold grows with distance, for example laneWidth
            // plus 50 five segments ahead.
            if(Math.abs(roadOffset) < 68) {
               if(Math.abs(dx) >= brakeDist + relSegment * 10) {
                  bodyFrame = 5;
                  topFrame = this.sprite1;
                  flip = dx < 0?1:0;
               } else {
                  bodyFrame = 4;
                  topFrame = 0;
                  flip = 0;
               }
            } else {
               // On a curve the side view always shows, facing the way the road bends.
               bodyFrame = 5;
               topFrame = this.sprite1;
               if(roadOffset < 0) {
                  flip = 1;
               } else {
                  flip = 0;
               }
            }
         }

         GameEngine.drawObject(bodyFrame, size, x, this.drawY, flip != 0?1:0);
         GameEngine.drawObjectVariant(topFrame, size, x, y, flip != 0?1:0, this.yOffset);
         // Position badge is drawn only for cars at most two places below the player's position
         // number.
         if(this.position - GameEngine.player.position >= -2) {
            int labelY = y - GameCanvas.fromFixed(GameEngine.laneOffsets[topFrame][0][1] * size) - 23;
            GameEngine.drawIndicator(GameEngine.indicatorSprites, 9, this.position, x - 5, labelY);
         }

         if(this.aiPhase > 2) {
            int flameFrames = GameEngine.sprites[2].frameCount(0);
            int anchorFrame = 4;
            // The flame anchor points come from a car frame matching the view drawn: 8 or 0 for
            // mirrored or plain side views, 4 for the rear.
            if(topFrame == this.sprite1) {
               if(flip != 0) {
                  anchorFrame = 8;
               } else {
                  anchorFrame = 0;
               }
            }

            GameEngine.drawObjectVariant(8 + GameEngine.frame % flameFrames, size, x + GameCanvas.fromFixed(carSprites.pointX(anchorFrame, GameEngine.easyMode?0:2) * size), y + GameCanvas.fromFixed(carSprites.pointY(anchorFrame, GameEngine.easyMode?0:2) * size), 0, 1);
            GameEngine.drawObjectVariant(8 + GameEngine.frame % flameFrames, size, x + GameCanvas.fromFixed(carSprites.pointX(anchorFrame, GameEngine.easyMode?1:3) * size), y + GameCanvas.fromFixed(carSprites.pointY(anchorFrame, GameEngine.easyMode?1:3) * size), 0, 1);
         }

         return;
      }
      case 2: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         if(this.spinning) {
            this.drawCar(x, y);
            return;
         }

         int frame = 12;
         // Negative target speed marks oncoming traffic, which uses its own frame.
         if(this.targetSpeed < 0) {
            frame = 13;
         }

         GameEngine.drawObjectVariant(frame, size, x, y, 0, 8);
         return;
      }
      case 3: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         if(this.spinning) {
            this.drawCar(x, y);
            return;
         }

         int bodyFrame;
         int shadowFrame;
         int topFrame;
         int flip;
         if(size < 2560) {
            bodyFrame = 16;
            shadowFrame = 4;
            topFrame = 17;
            flip = 0;
         } else {
            int relSegment;
            if((relSegment = this.segment - GameEngine.startSegment[0]) < 0) {
               relSegment += GameEngine.segmentCount;
            }

            int roadOffset = GameEngine.lateralTable[relSegment] - GameEngine.cameraCenter;
            int dx = this.lateral - GameEngine.player.lateral;
            if(Math.abs(roadOffset) < 68) {
               if(Math.abs(dx) >= brakeDist + relSegment * 10) {
                  bodyFrame = 18;
                  shadowFrame = 21;
                  topFrame = 19;
                  flip = dx < 0?1:0;
               } else {
                  bodyFrame = 16;
                  shadowFrame = 4;
                  topFrame = 17;
                  flip = 0;
               }
            } else {
               bodyFrame = 18;
               shadowFrame = 21;
               topFrame = 19;
               if(roadOffset < 0) {
                  flip = 1;
               } else {
                  flip = 0;
               }
            }
         }

         // Chaser mode 1 (alongside) always shows the side view, facing the player.
         if(this.mode == 1) {
            bodyFrame = 18;
            shadowFrame = 21;
            topFrame = 19;
            flip = this.lateral - GameEngine.player.lateral < 0?1:0;
         }

         GameEngine.drawObject(shadowFrame, size, x, this.drawY, flip != 0?1:0);
         GameEngine.drawObjectVariant(bodyFrame, size, x, y, flip != 0?1:0, 8);
         GameEngine.drawObject(topFrame, size, x, y, flip != 0?1:0);
         if(!GameEngine.demo) {
            if(this.type == 3 || this.type == 1) {
               int dist = this.distanceAhead(GameEngine.player);
               if(this.type == 1) {
                  GameCanvas.graphics.setColor(16711680);
               } else if(this.type == 3) {
                  GameCanvas.graphics.setColor(255);
               }

               // Off-screen pointer: a car up to 1000 ahead or 300 behind that has left the screen
               // gets an arrow at that screen edge, and one more than 300 behind gets an arrow
               // under its x position.
               if(!GameEngine.paused) {
                  if(dist > -300) {
                     if(dist < 1000) {
                        if(x >= 240) {
                           GameEngine.drawTriangle(228, 276, 228, 264, 240, 270);
                           return;
                        }

                        if(x <= 0) {
                           GameEngine.drawTriangle(12, 276, 12, 264, 0, 270);
                           return;
                        }
                     }
                  } else {
                     // For large scales x is divided back down by scale/8192, which keeps the
                     // arrow near the screen.
                     if(size > 8192) {
                        x = (x << 13) / size;
                     }

                     GameEngine.drawTriangle(x, 283, x + 6, 277, x - 6, 277);
                  }
               }
            }
         }

         return;
      }
      case 4: {
         int x = this.screenX;
         int y = this.screenY;
         int size = this.scale;
         if(this.mode == 0) {
            // Mode 0 draws the object 1.25 times larger, with two looping animations at fixed
            // offsets scaled from that size.
            GameEngine.drawObject(22, (size >> 2) + size, x, y, 0);
            int bigSize = (size >> 2) + size;
            GameEngine.sprites[4].drawAnimated(GameCanvas.graphics, 9, GameEngine.frame % 3, x - (bigSize * 7 >> 12), y - (bigSize * 38 >> 12), 0);
            GameEngine.sprites[4].drawAnimated(GameCanvas.graphics, 9, GameEngine.frame % 2, x - (bigSize * 18 >> 12), y - (bigSize * 36 >> 12), 0);
            return;
         }

         if(this.mode == 2 && this.boostTimer > 0) {
            drawSprite(shadowSprites, 13, x, y, this.lateral > 0?0:1, 2867 - this.boostTimer, 2867);
         }

         return;
      }
      case 6:
         return;
      default:
         new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").append(this.type).toString();
         return;
      }
   }

   /**
    * Picks the frame from elapsed/duration and draws it, returning true once the last frame is
    * reached. With 8 frames, elapsed 1000 and duration 2000 it draws frame 4; elapsed past
    * duration stays on frame 7.
    */
   static boolean drawSprite(SpriteSet sprites, int anim, int x, int y, int flags, int elapsed, int duration) {
      boolean finished = false;
      int frames = sprites.frameCount(anim);
      int frame;
      if((frame = elapsed * frames / duration) > frames - 1) {
         frame = frames - 1;
         finished = true;
      }

      sprites.drawAnimated(GameCanvas.graphics, anim, frame, x, y, flags);
      return finished;
   }

   /**
    * Only an empty slot or a higher-priority (lower number) request replaces the current event. A
    * bump at priority 8 displaces a rumble at 10, but a rumble cannot displace a boost event at 7.
    * The hold argument is not stored.
    */
   private static void scheduleEvent(int id, int limit, boolean hold, int priority) {
      if(eventId == -1 || eventPriority > priority) {
         eventId = id;
         eventTimer = 0;
         eventLimit = limit;
         eventHold = false;
         eventPriority = priority;
      }

   }

   /**
    * Advances the event; once past its length a held event loops by its length, and otherwise the
    * slot is cleared.
    */
   static void tickEvent(int dt) {
      if(eventId >= 0 && (eventTimer += dt) > eventLimit) {
         if(eventHold) {
            eventTimer -= eventLimit;
            return;
         }

         clearEvent();
      }

   }

   static void clearEvent() {
      eventId = -1;
      eventTimer = 0;
      eventPriority = 100;
   }

   /**
    * Sets up racers[index] as an AI car from its four table entries: aggression gets a random
    * -10..10 when the roll is under speedMin and is then clamped to 0..100. For index 2 the
    * entries give baseSpeed 100, aggression 75 ± jitter and gripScale 93.
    */
   public final void spawnRacer(int index) {
      GameEngine.racers[index].type = 1;
      GameEngine.bindSprite(GameEngine.setTable[GameEngine.setIndex][6], GameEngine.racers[index]);
      GameEngine.racers[index].active = true;
      GameEngine.racers[index].mode = 0;
      GameEngine.racers[index].baseSpeed = aiSpeedTable[(index << 2) + 1];
      GameEngine.racers[index].speedMin = aiSpeedTable[index << 2];
      int jitter = 0;
      int roll;
      if((roll = GameCanvas.randomRange(0, 100)) < this.speedMin) {
         jitter = GameCanvas.randomRange(-10, 11);
      }

      GameEngine.racers[index].aggression = aiSpeedTable[(index << 2) + 2] + jitter;
      GameEngine.racers[index].aggression = GameEngine.racers[index].aggression < 0?0:GameEngine.racers[index].aggression;
      GameEngine.racers[index].aggression = GameEngine.racers[index].aggression > 100?100:GameEngine.racers[index].aggression;
      GameEngine.racers[index].sprite0 = 0;
      GameEngine.racers[index].sprite1 = 1;
      GameEngine.racers[index].spriteAlt = 6;
      GameEngine.racers[index].sprite2 = 7;
      GameEngine.racers[index].gripScale = aiSpeedTable[(index << 2) + 3];
   }

   /**
    * Lines up the grid at the last segment: slots 0 upward alternate lanes and each starts 512
    * further back (0, -512, -1024, ...). The player gets the last slot and the furthest-back
    * place, and is stored as the array's last element.
    */
   static void resetRace() {
      int startSegment = GameEngine.segmentCount - 1;
      int laneOffset = GameEngine.halfTrackWidth / GameEngine.gridSlots;
      int gridOffset = 0;
      markerIndex = -1;

      for(int slot = 0; slot < GameEngine.racers.length - 1; ++slot) {
         // Position and blinkTimer both start as the slot number, so position 0 is the car at the
         // front of the grid.
         GameEngine.racers[slot].reset(0, startSegment, 512, slot % 2 == 0?-laneOffset:laneOffset, gridOffset);
         GameEngine.racers[slot].position = slot;
         GameEngine.racers[slot].blinkTimer = slot;
         gridOffset -= 512;
      }

      GameEngine.leaderIndex = GameEngine.player.position = GameEngine.racers.length - 1;
      GameEngine.player.reset(0, startSegment, 512, GameEngine.player.position % 2 == 0?-laneOffset:laneOffset, gridOffset);
      GameEngine.player.aiPhase = 0;
      GameEngine.player.speed = 0;
      GameEngine.racers[GameEngine.racers.length - 1] = GameEngine.player;
      GameEngine.raceTime = 0L;
   }

   /**
    * Each-tick logic for a type 1 car outside aiMode 0: derive a target from gear and aggression,
    * let updateAi override it, dodge, keep within the open lanes, then run physics.
    */
   private void updateFollower(int dt) {
      if(!this.active) {
         return;
      }

      // In demo play the car copies the player's speed, moves once and is then deactivated.
      if(GameEngine.demo) {
         this.speed = this.targetSpeed = GameEngine.player.speed;
         this.lateralVel = 0;
         this.updatePhysics(dt);
         this.active = false;
         return;
      }

      // Finishing the last lap deactivates the car, but this tick still runs.
      if(this.lap > GameEngine.maxLap) {
         this.active = false;
      }

      // A spinning car slides toward the nearer flank of the player, closing a tenth of the gap
      // through GameEngine.approach.
      if(this.spinning) {
         this.updatePhysics(dt);
         int playerSide = GameEngine.player.lateral - this.lateral;
         int goal = GameEngine.player.lateral;
         if(playerSide >= 0) {
            goal -= GameEngine.player.dimensions[5 + steerIndex];
         } else if(playerSide < 0) {
            goal += GameEngine.player.dimensions[5 + steerIndex];
         }

         int diff = goal - this.lateral;
         this.lateral += GameEngine.approach(0, diff, 10);
         return;
      }

      if(this.jumpTimer > 0) {
         this.jumpTimer -= dt;
         if(this.jumpTimer <= 0) {
            this.aiPhase = 2;
         }
      }

      if(GameEngine.easyMode && this.recoverTimer > 0) {
         this.recoverTimer -= dt;
         if(this.recoverTimer <= 0) {
            this.recovering = false;
         }
      }

      // Shifts up while speed reaches the gear's top and down while it is below the previous
      // gear's top, never going below gear 1.
      while(this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
         ++this.gear;
      }

      while(this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
         --this.gear;
      }

      int gearTop = this.getTargetSpeed();
      // Aggression is a percentage of the gear's top. Hard mode also takes (100 - baseSpeed)
      // percent of it: gearTop 200000, aggression 75 and baseSpeed 88 give 150000 - 24000 =
      // 126000.
      this.targetSpeed = this.aggression * gearTop / 100;
      if(GameEngine.hardMode) {
         int handicap = gearTop * (100 - this.baseSpeed) / 100;
         this.targetSpeed -= handicap;
      }

      this.steerAroundObstacle(100);
      this.updateAi(dt);
      int minLateral = this.leftBound() + this.dimensions[5 + steerIndex];
      int maxLateral = this.rightBound() - this.dimensions[5 + steerIndex];
      if(this.lateral < minLateral) {
         this.lateral = minLateral;
      }

      if(this.lateral > maxLateral) {
         this.lateral = maxLateral;
      }

      this.updatePhysics(dt);
   }

   /**
    * Returns the car whose position equals order, or null for order outside 1..racers.length-1 or
    * if none matches.
    */
   private static RacerEntity findRacerByOrder(int order) {
      if(order >= 1 && order <= GameEngine.racers.length - 1) {
         for(int slot = 0; slot < GameEngine.racers.length; ++slot) {
            if(GameEngine.racers[slot].position == order) {
               return GameEngine.racers[slot];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private int getAheadIndex() {
      return this.position <= 0?-1:this.position - 1;
   }

   final void setAiMode(int aiMode) {
      this.aiMode = aiMode;
   }

   /**
    * Rubber-band logic for type 1 cars: sets targetSpeed (and often speed) as a percentage of the
    * player's capped speed, moves cars to other segments to keep the pack close, and switches
    * aiMode between its five modes. dist is positive when this car is ahead of the player,
    * counting laps.
    */
   private void updateAi(int dt) {
      if(this.active && !this.spinning) {
         RacerEntity leader;
         int leaderCap = (leader = GameEngine.player).speedCap;
         int leaderSpeed;
         if((leaderSpeed = leader.speed) > leaderCap) {
            leaderSpeed = leaderCap;
         }

         int dist = this.distanceAhead(leader);
         this.distanceBehind(leader);
         // While dodging, the car keeps its current speed.
         if(this.targetLane != -1) {
            this.targetSpeed = this.speed;
            return;
         }

         // Outside mode 3, the car stored at the index equal to this car's position is put 8
         // segments behind the one before it when this car is more than one place behind the
         // player and trails it.
         if(this.aiMode != 3 && this.position > GameEngine.player.position + 1 && dist < -8) {
            GameEngine.racers[this.position].placeOnSegment(GameEngine.racers[this.position - 1], -8);
         }

         // Likewise a car far ahead of the player is pulled back to 8 segments ahead of the next
         // slot, but only while that next car is itself more than 8192 ahead.
         if(this.position < GameEngine.player.position - 1 && dist > 15360 && dist < GameEngine.segmentCount && GameEngine.racers[this.position + 1].distanceAhead(leader) > 8192 && GameEngine.racers[this.position + 1].distanceBehind(leader) > 0) {
            GameEngine.racers[this.position].placeOnSegment(GameEngine.racers[this.position + 1], 8);
         }

         if(GameEngine.player.spinning) {
            this.targetSpeed = this.speed;

            // While the player spins, every car behind the player is bunched up, each further
            // back: the one right behind goes 4 segments behind its neighbour, the next 14, and so
            // on.
            for(int slot = GameEngine.player.position + 1; slot < GameEngine.racers.length; ++slot) {
               if(dist < -1024) {
                  GameEngine.racers[slot].placeOnSegment(GameEngine.racers[slot - 1], -(2 + 5 * (slot - GameEngine.player.position - 1)) << 1);
               }
            }
         }

         // The player has to reach a position of at most 3 on lap 1 and at most 1 on lap 2 to
         // trigger the reshuffles below; on later laps the limit is 0.
         int leadLimit = 0;
         if(GameEngine.player.lap == 1) {
            leadLimit = 3;
         } else if(GameEngine.player.lap == 2) {
            leadLimit = 1;
         }

         if(GameEngine.player.position > GameEngine.leaderIndex) {
            GameEngine.leaderIndex = GameEngine.player.position;
         }

         if(this.spinning) {
            GameEngine.setRaceState(2);
         }

         boolean nearFinish = false;
         // Past 22/25 of the race length (segment 880 of a 1000-segment race) the car switches to
         // plain following.
         if((this.lap - 1 < 0?0:this.lap - 1) * GameEngine.segmentCount + this.segment > GameEngine.raceLength * 22 / 25) {
            this.setAiMode(2);
            nearFinish = true;
         }

         int patienceLimit = 32768;
         int boostPenalty = 0;
         // A boosting player lowers every percentage below by 3, 6 or 9 points depending on the
         // boost level.
         if(GameEngine.player.aiPhase == 3) {
            boostPenalty = 3;
         } else if(GameEngine.player.aiPhase == 4) {
            boostPenalty = 6;
         } else if(GameEngine.player.aiPhase == 5) {
            boostPenalty = 9;
         }

         switch(this.aiMode) {
         case 1:
            // Catch-up speed: the factor passed to approach grows for cars with lower position
            // numbers. The result never drops under 30% of topSpeed.
            this.targetSpeed = leaderSpeed * GameEngine.approach(80, 1000, 4096 * (GameEngine.racers.length - this.position) / GameEngine.racers.length) / 100;
            if(this.targetSpeed <= this.topSpeed * 30 / 100) {
               this.targetSpeed = this.topSpeed * 30 / 100;
            }

            this.aiPhase = 4;
            // Once the car is at least 8 segments clear of a type 1 car in the next slot, it and
            // all lower slots are re-stacked 8 segments apart at 80% of the player's speed (at
            // least topSpeed/8), and catch-up mode ends.
            if(this.position + 1 < GameEngine.racers.length - 1 && GameEngine.racers[this.position + 1].type == 1 && this.distanceAhead(GameEngine.racers[this.position + 1]) >= 8192) {
               for(int slot = this.position + 1; slot >= 0; --slot) {
                  if(GameEngine.racers[slot + 1].type == 1) {
                     GameEngine.racers[slot].placeOnSegment(GameEngine.racers[slot + 1], 8);
                  }

                  GameEngine.racers[slot].targetSpeed = GameEngine.racers[slot].speed = GameEngine.player.speed * 80 / 100;
                  if(GameEngine.racers[slot].targetSpeed < GameEngine.racers[slot].topSpeed >> 3) {
                     GameEngine.racers[slot].targetSpeed = GameEngine.racers[slot].speed = GameEngine.racers[slot].topSpeed >> 3;
                  }

                  GameEngine.racers[slot].aiPhase = 2;
               }

               this.setAiMode(2);

               // Finds the first car still in catch-up mode; if it is the second-to-last slot,
               // that car is moved to following too.
               int slot;
               for(slot = 0; slot < GameEngine.racers.length - 1 && GameEngine.racers[slot].aiMode != 1; ++slot) {
               }

               if(slot == GameEngine.racers.length - 2) {
                  GameEngine.racers[slot].setAiMode(2);
                  return;
               }
            }
            break;
         case 2:
            if(!GameEngine.player.spinning) {
               // Following holds 80% of the player's speed, minus the boost penalty, and at least
               // 113777; speed jumps straight to it.
               this.targetSpeed = leaderSpeed * (80 - boostPenalty) / 100;
            }

            if(this.targetSpeed < 113777) {
               this.targetSpeed = 113777;
            }

            this.speed = this.targetSpeed;
            this.aiPhase = 2;
            if(nearFinish) {
               this.aiPatience = 0;
               return;
            }

            // If the player has reached the lead limit and trails this car by over 1024, the cars
            // ahead of the player hang back (mode 5) and those behind give chase (mode 3) in a
            // staggered line.
            if(GameEngine.player.position <= leadLimit) {
               if(dist < -1024) {
                  for(int slot = 0; slot < GameEngine.racers.length; ++slot) {
                     if(slot < GameEngine.player.position) {
                        GameEngine.racers[slot].setAiMode(5);
                     } else if(slot > GameEngine.player.position) {
                        GameEngine.racers[slot].setAiMode(3);
                        if(dist < -2) {
                           GameEngine.racers[slot].placeOnSegment(GameEngine.racers[slot - 1], -(1 + 5 * (slot - GameEngine.player.position - 1)));
                        }
                     }
                  }
               }
               break;
            }

            // Once patience runs out the same reshuffle happens; cars ahead of the player chase
            // instead of hanging back when the player is already within the lead limit, and the
            // leader index moves to the player.
            if(this.aiPatience >= patienceLimit) {
               if(dist < -1024) {
                  if(GameEngine.player.position <= leadLimit || GameEngine.leaderIndex - GameEngine.player.position >= 2) {
                     for(int slot = 0; slot < GameEngine.racers.length; ++slot) {
                        if(slot < GameEngine.player.position) {
                           if(GameEngine.player.position > leadLimit) {
                              GameEngine.racers[slot].setAiMode(5);
                           } else {
                              GameEngine.racers[slot].setAiMode(3);
                           }
                        } else if(slot > GameEngine.player.position) {
                           GameEngine.racers[slot].setAiMode(3);
                           if(dist < -2) {
                              GameEngine.racers[slot].placeOnSegment(GameEngine.racers[slot - 1], -(2 + 5 * (slot - GameEngine.player.position - 1)));
                           }
                        }
                     }

                     GameEngine.leaderIndex = GameEngine.player.position;
                  }

                  this.aiPatience = 0;
                  return;
               }
               break;
            }

            // A car up to 4096 ahead of the player starts duelling (mode 4).
            if(dist >= 0 && dist <= 4096) {
               GameEngine.setRaceState(5);
               this.setAiMode(4);
               return;
            }
            return;
         case 3:
            if(!GameEngine.player.spinning) {
               // Chasing runs from 103% to 130% of the player's speed depending on distance and on
               // whether the player is boosting. Behind the player by 3000 with penalty 3 during a
               // boost, speed 200000 gives 244000.
               if(GameEngine.player.jumpTimer > 0) {
                  if(dist > 1024) {
                     this.targetSpeed = leaderSpeed * (103 - boostPenalty) / 100;
                  } else if(dist < -2048) {
                     this.targetSpeed = leaderSpeed * (125 - boostPenalty) / 100;
                  } else {
                     this.targetSpeed = leaderSpeed * (105 - boostPenalty) / 100;
                  }
               } else if(dist > 1024) {
                  this.targetSpeed = leaderSpeed * (115 - boostPenalty) / 100;
               } else {
                  this.targetSpeed = leaderSpeed * (130 - boostPenalty) / 100;
               }
            } else {
               this.targetSpeed = this.topSpeed;
            }

            // A chaser with a lower position number than the player is kept at or below speedCap2,
            // and every chaser moves at least 136533.
            if(this.position < GameEngine.player.position && this.targetSpeed > this.speedCap2) {
               this.targetSpeed = this.speedCap2;
            }

            if(this.targetSpeed < 136533) {
               this.targetSpeed = 136533;
            }

            this.speed = this.targetSpeed;
            this.aiPhase = 4;
            if(nearFinish) {
               this.speed = GameEngine.player.speed;
               this.setAiMode(2);
               return;
            }

            // A chaser more than 4096 ahead of a player who is outside the lead limit drops to the
            // player's speed and changes the race state.
            if(GameEngine.player.position > leadLimit && dist > 4096) {
               this.speed = GameEngine.player.speed;
               GameEngine.setRaceState(4);
               return;
            }
            break;
         case 4: {
            RacerEntity player;
            // When both cars are fast, the car is not recovering from a hit, and it is the car one
            // place in front of or behind the player within range, it edges sideways toward the
            // player's lane. It moves 10 or 12 scaled units per 40 of dt and never overshoots.
            if(this.boostTimer <= 0 && this.speed > GameEngine.scaled(40) && GameEngine.player.speed > GameEngine.scaled(40) && dist > -this.dimensions[11] && dist < 4096 && (this == findRacerByOrder(GameEngine.player.getAheadIndex()) || this == findRacerByOrder((player = GameEngine.player).position >= GameEngine.racers.length + 1?-1:player.position + 1))) {
               int step;
               if(dist <= 2048) {
                  step = GameCanvas.mulFixed(GameEngine.scaled(10), dt) / 40;
               } else {
                  step = GameCanvas.mulFixed(GameEngine.scaled(12), dt) / 40;
               }

               if(GameEngine.player.lateral > this.lateral) {
                  this.lateral += step;
                  if(GameEngine.player.lateral < this.lateral) {
                     this.lateral = GameEngine.player.lateral;
                  }
               } else if(GameEngine.player.lateral < this.lateral) {
                  this.lateral -= step;
                  if(GameEngine.player.lateral > this.lateral) {
                     this.lateral = GameEngine.player.lateral;
                  }
               }
            }

            // Duel speed bands: far ahead 80%, 2048 to 4096 ahead 75%, just ahead 70%, level with
            // the player 100%, behind up to 1024 102%, further back 120%, each minus the boost
            // penalty.
            if(dist > 4096) {
               this.targetSpeed = leaderSpeed * (80 - boostPenalty) / 100;
               if(this.targetSpeed < 113777) {
                  this.targetSpeed = 113777;
               }

               if(this == findRacerByOrder(GameEngine.player.getAheadIndex())) {
                  this.aiPatience = 0;
                  GameEngine.setRaceState(2);
                  return;
               }
            } else if(dist >= 2048) {
               this.targetSpeed = leaderSpeed * (75 - boostPenalty) / 100;
               this.aiPatience = 0;
            } else if(dist >= 0) {
               this.targetSpeed = leaderSpeed * (70 - boostPenalty) / 100;
               // A boosting player beside or passing this car fills patience quickly, which leads
               // to a reshuffle.
               if(GameEngine.player.aiPhase >= 3) {
                  this.aiPatience += 16384;
               }
            } else if(dist >= -this.dimensions[11]) {
               this.speed = leaderSpeed;
               this.targetSpeed = leaderSpeed;
               if(GameEngine.player.aiPhase >= 3) {
                  this.aiPatience = patienceLimit;
               }
            } else if(dist >= -1024) {
               this.targetSpeed = this.speed = leaderSpeed * (102 - boostPenalty) / 100;
               if(GameEngine.player.aiPhase >= 3) {
                  this.aiPatience = patienceLimit;
               }
            } else {
               this.targetSpeed = this.speed = leaderSpeed * (120 - boostPenalty) / 100;
               if(GameEngine.player.aiPhase >= 3) {
                  this.aiPatience = patienceLimit;
               }
            }

            // A low target is lifted halfway from the current speed toward 91022, and the result
            // is never above topSpeed.
            if(this.targetSpeed < 91022) {
               this.targetSpeed = this.speed = this.speed + 91022 >> 1;
            }

            if(this.targetSpeed > this.topSpeed) {
               this.targetSpeed = this.topSpeed;
            }

            int cappedSpeed = this.targetSpeed;
            for(int slot = 0; slot >= 0; --slot) {
               if(GameEngine.racers[0].type == 1 && !GameEngine.racers[0].spinning && cappedSpeed >= 0) {
                  GameEngine.racers[0].targetSpeed = cappedSpeed;
               }
            }

            this.aiPhase = 2;
            // Patience also rises with time, so a duel ends on its own once the total passes
            // 32768.
            this.aiPatience += dt;
            if(this.aiPatience > patienceLimit) {
               GameEngine.setRaceState(2);
               return;
            }
            break;
         }
         case 5:
            // Trailing holds 95% of the player's speed, minus the penalty, and at least 136533.
            this.targetSpeed = leaderSpeed * (95 - boostPenalty) / 100;
            this.aiPhase = 2;
            if(this.targetSpeed < 136533) {
               this.targetSpeed = 136533;
            }
            break;
         default:
            break;
         }

         return;
      }
   }

   /**
    * Puts the car back at rest at a track position: advance is applied through moveAlongTrack
    * before the previous-position fields are copied, so the next collision check sees no movement.
    * For type 0 the shared lean and engine timers are also reset.
    */
   final void reset(int startLap, int startSegment, int startProgress, int startLateral, int advance) {
      if(this.type == 0) {
         steerIndex = 0;
         engineOffset = 0;
         engineTimer = 1228;
         hornTimer = 0;
      }

      this.steerRate = 0;
      this.steerAngle = 0;
      this.lateral = startLateral;
      this.prevLateral = this.lateral;
      this.bumpVel = 0;
      this.lap = startLap;
      this.segment = startSegment;
      this.progress = startProgress;
      this.moveAlongTrack(advance);
      this.prevLap = this.lap;
      this.prevProgress = this.progress;
      this.prevSegment = this.segment;
      this.airborne = 0;
      this.vertVel = 0;
      this.jumpSegment = 0;
      this.jumpProgress = 0;
      this.pitch = 0;
      this.speed = 0;
      this.speedDelta = 0;
      this.spinRate = 0;
      this.aiPhase = 2;
      this.targetSpeed = this.topSpeed;
      this.gear = 1;
      this.justReset = false;
      this.spinning = false;
      this.boostTimer = 0;
      this.aiPatience = 0;
      this.lateralVel = 0;
      this.driftDir = 0;
      this.driftStarted = false;
      this.mode = -1;
      this.nearWall = 0;
      if(this.type == 3 && this.type == 2) {
         this.active = false;
      } else {
         this.active = true;
      }

      this.side = false;
      // With 10 allowance, a type 1 or 3 car survives two hits at the base penalty of 4 (10, 6, 2)
      // and is knocked out on the third; at boost level 5 one hit is enough.
      this.cooldown = 10;
   }

   /**
    * After this, methods that read dimensions cannot run on this instance until it is set again.
    */
   final void release() {
      this.dimensions = null;
      GameCanvas.collectGarbage();
   }

   /**
    * Per-tick entry point for every type: spin countdown and shove motion first, then lane,
    * obstacle and pickup checks for type 0, then the type's own update. Types 1 and 3 then collide
    * with the player, and active traffic collides with every car in racers.
    */
   final void update(int dt) {
      if(this.spinning) {
         if(this.boostTimer > dt) {
            this.boostTimer -= dt;
         } else {
            this.boostTimer = 0;
         }

         if(this.type == 0) {
            // A spinning player car sheds speed and sideways velocity by dt*1.5/4096 of their
            // value per tick, for example about 3.7% at dt 100.
            this.speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.speed) >> 12;
            this.lateralVel += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.lateralVel) >> 12;
            // Once the spinning player has almost stopped, landed and finished the spin, the
            // pursuit ends in a crash if the chaser or flyer is still active; otherwise a recovery
            // animation starts.
            if(this.speed < 11377 && Math.abs(this.lateralVel) < 50 && this.airborne == 0 && this.boostTimer == 0 && !GameEngine.demo) {
               if(GameEngine.chaser.active && !GameEngine.chaser.spinning || GameEngine.flyer.active && GameEngine.flyer.mode == 1) {
                  GameEngine.handleCrash();
               } else {
                  GameEngine.overlayAlpha = 819;
                  GameEngine.playAnimation(51, 48);
               }
            }
         } else if(!GameEngine.demo) {
            int speedLimit;
            // A spinning non-player car is held below 28/32 of the player's speed minus 5688, so
            // it falls behind.
            if((speedLimit = (GameEngine.player.speed * 28 >> 5) - 5688) < this.speed) {
               this.speed = speedLimit;
            }

            if(this.speed <= 0) {
               this.speed = 0;
               this.lateralVel = 0;
            }

            if(this.boostTimer <= 0) {
               this.justReset = false;
               this.spinning = false;
               // When its spin is over, a type 1 car resets in place at lateral 0, and the chaser
               // is removed.
               if(this.type == 1) {
                  this.reset(this.lap, this.segment, this.progress, 0, 0);
               } else if(this.type == 3) {
                  GameEngine.chaser.active = false;
               }
            }
         }
      } else if(this.boostTimer > 0) {
         this.boostTimer -= dt;
         if(this.boostTimer <= 0) {
            this.justReset = false;
         }
      }

      // A bumpVel of 100 moves the car 20 to the right per tick for five ticks; a chaser that
      // finishes its shove switches to mode 2.
      if(this.bumpVel != 0) {
         this.lateral += this.bumpVel > 0?20:-20;
         this.bumpVel += this.bumpVel > 0?-20:20;
         if(this.bumpVel == 0 && this.type == 3) {
            this.mode = 2;
         }
      }

      if(!GameEngine.demo) {
         int left = this.dimensions[5 + steerIndex];
         int right = this.dimensions[5 - steerIndex];
         int leftEdge = this.lateral - left;
         int rightEdge = this.lateral + right;
         // segmentFlags bits 0-1 count closed lanes on the left, bits 2-3 on the right, and bits 5
         // and 4 mark a drivable shoulder on the left and right.
         int leftLanes = GameEngine.segmentFlags[this.segment] & 3;
         int leftShoulder = (GameEngine.segmentFlags[this.segment] & 32) >> 5;
         int rightLanes = GameEngine.segmentFlags[this.segment] >> 2 & 3;
         int rightShoulder = (GameEngine.segmentFlags[this.segment] & 16) >> 4;
         if(this.type == 0) {
            // The edge moves in by whole closed lanes and back out by half a lane for a shoulder:
            // halfTrackWidth 1000, laneWidth 400, one closed lane and a shoulder give -800.
            int minLateral = -GameEngine.halfTrackWidth + leftLanes * GameEngine.laneWidth - (leftShoulder * GameEngine.laneWidth >> 1);
            int maxLateral = GameEngine.halfTrackWidth - rightLanes * GameEngine.laneWidth + (rightShoulder * GameEngine.laneWidth >> 1);
            if(this.lateral < minLateral + left) {
               if(this.driftDir != 0) {
                  contact = true;
               }

               this.lateral = minLateral + left;
               // A hard edge with the car on the ground counts as a wall hit with recoil and a
               // 1/16 speed loss; on a shoulder, or in the air, the car is only stopped at the
               // edge and straightened if no steer key is held.
               if(leftShoulder == 0 && this.airborne == 0) {
                  this.applyFlags(128, this.speed);
                  this.recoilTimer = 4096;
                  if(this.aiPhase < 5 && this.speed >= GameEngine.scaled(10)) {
                     this.speed -= this.speed >> 4;
                  }
               } else if(this.steerDir == 0) {
                  this.steerRate = 0;
                  this.steerAngle = 0;
               }
            }

            if(this.lateral > maxLateral - right) {
               if(this.driftDir != 0) {
                  contact = true;
               }

               this.lateral = maxLateral - right;
               if(rightShoulder == 0 && this.airborne == 0) {
                  this.applyFlags(256, this.speed);
                  this.recoilTimer = 4096;
                  if(this.aiPhase < 5 && this.speed >= GameEngine.scaled(10)) {
                     this.speed -= this.speed >> 4;
                  }
               } else if(this.steerDir == 0) {
                  this.steerRate = 0;
                  this.steerAngle = 0;
               }
            }

            // Obstacles and pickups are checked only on the tick the car enters a new segment.
            if(this.prevSegment != this.segment) {
               for(int slot = 0; slot < GameEngine.objectsPerSegment; ++slot) {
                  short object;
                  // The top four bits of each object word give its kind, here an obstacle, bit 11
                  // mirrors it to the other side, and the low byte selects its bounds.
                  if(((object = GameEngine.segmentObjects[this.segment * GameEngine.objectsPerSegment + slot]) & 61440) == 12288) {
                     boolean mirrored = (object & 2048) != 0;
                     int boundsIndex = object & 255;
                     if(GameEngine.obstacleBounds[boundsIndex] != null) {
                        int obstacleLeft;
                        int obstacleRight;
                        if(mirrored) {
                           obstacleLeft = -GameEngine.obstacleBounds[boundsIndex][1] - GameEngine.halfTrackWidth + leftLanes * GameEngine.laneWidth;
                           obstacleRight = -GameEngine.obstacleBounds[boundsIndex][0] - GameEngine.halfTrackWidth + leftLanes * GameEngine.laneWidth;
                        } else {
                           obstacleLeft = GameEngine.obstacleBounds[boundsIndex][0] + GameEngine.halfTrackWidth - leftLanes * GameEngine.laneWidth;
                           obstacleRight = GameEngine.obstacleBounds[boundsIndex][1] + GameEngine.halfTrackWidth - leftLanes * GameEngine.laneWidth;
                        }

                        int overlapLeft = obstacleRight - leftEdge;
                        int overlapRight = rightEdge - obstacleLeft;
                        // A graze of under 100 on either side pushes the car out sideways with a
                        // wall hit; a deeper overlap spins it out.
                        if(overlapLeft > 0 && overlapRight > 0) {
                           if(overlapLeft < 100) {
                              this.lateral = obstacleRight + left;
                              this.prevLateral = this.lateral;
                              this.applyFlags(128, this.speed);
                              if(this.driftDir != 0) {
                                 contact = true;
                              }
                           } else if(overlapRight < 100) {
                              this.lateral = obstacleLeft - right;
                              this.prevLateral = this.lateral;
                              this.applyFlags(256, this.speed);
                              if(this.driftDir != 0) {
                                 contact = true;
                              }
                           } else {
                              this.applyFlags(16, this.speed);
                           }
                        }
                     }
                  } else if((object & 61440) == 4096 && !GameEngine.demo) {
                     // Each pickup has eight ints in the track table: [0] kind, [2] amount, [3]
                     // lap, [5] offset and [6] state. A state of 0 means not yet taken, and each
                     // kind sets it to 2 when collected.
                     int pickup = object & 255;
                     int kind = GameEngine.trackTable[GameEngine.trackIndex][0][pickup << 3];
                     int amount = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 2];
                     int pickupLap = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 3];
                     int offset = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 5];
                     int state = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 6];
                     int pickupLateral = GameEngine.halfTrackWidth + offset;
                     if(pickupLap == this.lap && state == 0) {
                        if(kind == 0) {
                           if(leftEdge <= pickupLateral + 200 && rightEdge >= pickupLateral) {
                              GameEngine.score += amount << 12;
                              GameEngine.message = new StringBuffer().append("+ ").append(GameCanvas.getString(96)).toString();
                              GameEngine.messageFrames = 3;
                              GameEngine.messageDuration = 220;
                              GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 6] = 2;
                           }
                        } else if(kind == 1) {
                           if(leftEdge <= pickupLateral + 200 && rightEdge >= pickupLateral) {
                              // Bonus pickups count double while the secondary helper is active.
                              GameEngine.addBonus(amount, GameEngine.secondary != null && GameEngine.secondary.active);
                              if(GameEngine.secondary != null && GameEngine.secondary.active) {
                                 amount += amount;
                              }

                              GameEngine.statTable[8][1] += amount;
                              GameEngine.totalBonus += (long)amount;
                              GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 6] = 2;
                           }
                        } else if(kind == 2) {
                           if(leftEdge <= pickupLateral + 200 && rightEdge >= pickupLateral) {
                              GameEngine.pendingBonus = 0;
                              GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 6] = 2;
                           }
                        } else if(kind == 3 && leftEdge <= pickupLateral + 370 && rightEdge >= pickupLateral) {
                           if(this.driftDir != 0) {
                              contact = true;
                           }

                           GameEngine.comboTimer = 0;
                           GameEngine.pendingBonus += amount;
                           GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 6] = 2;
                           GameEngine.playCue(6);
                        }
                     }
                  }
               }
            }
         }
      }

      if(this.type == 0) {
         this.updatePlayer(dt);
         return;
      }

      // A type 1 car in aiMode 0 runs only updateAi, so it neither moves nor collides this tick.
      if(this.type == 1) {
         if(this.aiMode == 0) {
            this.updateAi(dt);
            return;
         }

         this.updateFollower(dt);
         if(!this.spinning && this.active) {
            this.resolveCollision(GameEngine.player, false);
            return;
         }
      } else if(this.type == 3) {
         this.updateChaser(dt);
         if(!this.spinning && this.active) {
            this.resolveCollision(GameEngine.player, false);
            return;
         }
      } else if(this.type == 2) {
         if(this.active) {
            this.prevLateral = this.lateral;
            this.prevSegment = this.segment;
            this.prevProgress = this.progress;
            this.prevLap = this.lap;
            // The first tick after a hit chooses how the traffic reacts: flee (mode 1) after a
            // bump, or spun (mode 2) after a spin-out.
            if(this.justReset) {
               if(this.spinning) {
                  this.mode = 2;
               } else {
                  this.mode = 1;
               }

               this.justReset = false;
            } else {
               if(this.speed != this.targetSpeed) {
                  // Speed steps toward the target by fromFixed(dt*34133) per tick without
                  // overshooting.
                  int step = GameCanvas.fromFixed(dt * 34133);
                  if(this.speed < this.targetSpeed) {
                     this.speed += step;
                     if(this.speed > this.targetSpeed) {
                        this.speed = this.targetSpeed;
                     }
                  } else {
                     this.speed -= step;
                     if(this.speed < this.targetSpeed) {
                        this.speed = this.targetSpeed;
                     }
                  }
               }

               int steerGoal = 0;
               if(this.mode == 1) {
                  int escape;
                  // A fleeing car steers 200 past the road edge on the side away from the player
                  // and halves its target once within 100 of that point.
                  if(GameEngine.player.lateral - this.lateral < 0) {
                     escape = this.rightBound() + 200;
                     if(this.lateral > escape - 100) {
                        this.targetSpeed >>= 1;
                     }
                  } else {
                     escape = this.leftBound() - 200;
                     if(this.lateral < escape + 100) {
                        this.targetSpeed >>= 1;
                     }
                  }

                  steerGoal = escape - this.lateral;
               } else if(this.mode == 2 || this.mode == 3) {
                  if(this.mode == 2) {
                     this.mode = 3;
                  }

                  // A spun car is dragged along beside the player at half or a quarter of the
                  // player's speed, depending on whether their speeds have the same sign. It stops
                  // once its spin has under 4096 left and is removed (mode 5) under 1638.
                  if(this.spinning) {
                     if(GameCanvas.sameSign(this.speed, GameEngine.player.speed)) {
                        this.speed = GameEngine.player.speed >> 1;
                     } else {
                        this.speed = GameEngine.player.speed >> 2;
                     }

                     int playerSide = GameEngine.player.lateral - this.lateral;
                     int goal = GameEngine.player.lateral;
                     if(playerSide >= 0) {
                        goal -= GameEngine.player.dimensions[5 + steerIndex];
                     } else if(playerSide < 0) {
                        goal += GameEngine.player.dimensions[5 + steerIndex];
                     }

                     int diff = goal - this.lateral;
                     this.lateral += GameEngine.approach(0, diff, 10);
                     if(this.boostTimer < 4096) {
                        this.targetSpeed = 0;
                        this.speed = 0;
                     }

                     if(this.boostTimer < 1638) {
                        this.mode = 5;
                     }
                  }
               }

               // A removed car stays within ±1024 sideways.
               if(this.mode == 5) {
                  this.active = false;
                  if(this.lateral > 1024) {
                     this.lateral = 1024;
                  } else if(this.lateral < -1024) {
                     this.lateral = -1024;
                  }
               }

               this.lateralVel = GameEngine.approach(this.lateralVel, steerGoal, dt << 2);
            }

            this.lateral += GameCanvas.fromFixed(this.lateralVel * dt);
            this.steerAroundObstacle(100);
            this.spinRate = GameCanvas.mulFixed(this.speed, dt) / 40;
            this.moveAlongTrack(this.spinRate);
            int dist;
            // Traffic more than 1500 behind or 6644 ahead of the player is removed.
            if((dist = this.distanceAhead(GameEngine.player)) < -1500 || dist > 6644) {
               this.active = false;
            }
         } else if(GameEngine.spawnAllowed && (GameEngine.spawnTimer -= dt) <= 0) {
            GameEngine.spawnTimer = 20480;
            boolean oncoming = GameCanvas.randomRange(0, 100) < 40;
            boolean fastPlayer = GameEngine.player.speed > 73955;
            if(!GameEngine.demo) {
               this.lateralVel = 0;
               this.speedDelta = 0;
               this.spinRate = 0;
               this.airborne = 0;
               // 40% of spawns are oncoming; same-direction traffic appears 1000 behind a player
               // at or under 73955 speed, and all other traffic 6144 ahead.
               int offset = !oncoming && !fastPlayer?-1000:6144;
               this.lap = GameEngine.player.lap;
               this.copyTrackPos(GameEngine.player, offset);
               this.prevProgress = this.progress;
               this.prevSegment = this.segment;
               this.prevLateral = this.lateral;
               this.prevLap = this.lap;
               this.side = oncoming;
               int leftLanes = GameEngine.segmentFlags[this.segment] & 3;
               int rightLanes = GameEngine.segmentFlags[this.segment] >> 2 & 3;
               int laneSpan;
               if(this.side) {
                  laneSpan = (GameEngine.gridSlots >> 1) - leftLanes;
               } else {
                  laneSpan = (GameEngine.gridSlots >> 1) - rightLanes;
               }

               int laneNo = GameCanvas.randomRange(1, laneSpan + 1);
               // Farther lanes are slower: with two open lanes, lane 1 gives 73955 - 11377 = 62578
               // and lane 2 gives 51200. Oncoming traffic then moves at minus an eighth of that.
               this.speed = 73955 - laneNo * 22755 / laneSpan;
               if(oncoming) {
                  this.speed = -(this.speed >> 3);
               }

               this.targetSpeed = this.speed;
               int slot;
               // If no grid slot is open the car stays inactive, and the timer has already
               // restarted.
               if((slot = findGridSlot(oncoming, laneNo, this.segment)) >= 0) {
                  this.lateral = GameEngine.startX + GameEngine.laneWidth * slot;
                  this.lateralVel = 0;
                  this.mode = 0;
                  this.active = true;
                  this.spinning = false;
               }
            }
         }

         if(!this.spinning && this.active) {
            for(int slot = 0; slot < GameEngine.racers.length; ++slot) {
               if(GameEngine.racers[slot] != null && this.active) {
                  this.resolveCollision(GameEngine.racers[slot], false);
               }
            }
         }
      }

   }

   /**
    * Keeps GameEngine.steerTarget, the camera's heading, within reach of steerAngle. When steering
    * it trails by an eighth of the lag, capped at 85 (a lag of 40 moves it 5). When the wheel is
    * released steerAngle returns to it by 5 per call. In a drift the gap is held at 142.
    */
   private void updateSteering() {
      int lag = this.steerAngle - GameEngine.steerTarget;
      if(this.driftDir != 0) {
         if(this.driftStarted) {
            int spread;
            if((spread = this.steerAngle - GameEngine.steerTarget) > 142) {
               GameEngine.steerTarget = this.steerAngle - 142;
            } else if(spread < -142) {
               GameEngine.steerTarget = this.steerAngle + 142;
            }
         } else if(this.driftDir == -1) {
            // At drift start the target is set 142 from the car's angle, but not past 0 on the far
            // side.
            GameEngine.steerTarget = this.steerAngle + 142;
            if(GameEngine.steerTarget > 0) {
               GameEngine.steerTarget = 0;
            }
         } else {
            GameEngine.steerTarget = this.steerAngle - 142;
            if(GameEngine.steerTarget < 0) {
               GameEngine.steerTarget = 0;
            }
         }
      } else if(this.steerDir == 0) {
         if(lag > 0) {
            this.steerAngle -= 5;
            if(this.steerAngle < GameEngine.steerTarget) {
               this.steerAngle = GameEngine.steerTarget;
            }
         } else if(lag < 0) {
            this.steerAngle += 5;
            if(this.steerAngle > GameEngine.steerTarget) {
               this.steerAngle = GameEngine.steerTarget;
            }
         }
      } else if(lag > 85) {
         GameEngine.steerTarget = this.steerAngle - 85;
      } else if(lag < -85) {
         GameEngine.steerTarget = this.steerAngle + 85;
      } else {
         GameEngine.steerTarget += lag / 8;
      }

   }

   /**
    * Only positive values shrink and they stop at 0, so a timer never goes negative here; zero or
    * negative input is returned unchanged.
    */
   private static int decayTowardZero(int value, int step) {
      if(value > 0 && (value -= step) <= 0) {
         value = 0;
      }

      return value;
   }

   /**
    * Handles the type 0 car each tick: demo coasting, then key input, drift start and end,
    * steering, boost and brake, gears, target speed, physics, and finally camera tilt, lean frame,
    * landing and sound cues.
    */
   private void updatePlayer(int dt) {
      // Above 227555 a speed cue repeats every 4096, switching to the other cue above 341333.
      if(this.speed > 227555 && (sparkTimer -= dt) < 0) {
         sparkTimer += 4096;
         GameEngine.playCue(this.speed > 341333?1:0);
      }

      tickEvent(dt);
      if(timer3 > 0) {
         timer3 -= dt;
      }

      if(GameEngine.demo) {
         this.lateralVel = 0;
         this.jumpTimer = 0;
         this.recoverTimer = 0;
         // Demo mode brakes steadily, drifts back to the centre line, and plays a timed lean
         // animation with skid marks above a certain speed.
         this.speed -= dt * 91022 >> 12;
         if(this.speed < 0) {
            this.speed = 0;
         }

         this.targetSpeed = this.speed;
         this.updatePhysics(dt);
         globalTimer += dt;
         int drift;
         if((drift = this.speed == 0?0:GameCanvas.mulFixed(GameEngine.scaled(8), dt) / 40) != 0) {
            if(this.lateral < 0) {
               this.lateral += drift;
               if(this.lateral > 0) {
                  this.lateral = 0;
               }
            } else if(this.lateral > 0) {
               this.lateral -= drift;
               if(this.lateral < 0) {
                  this.lateral = 0;
               }
            }
         }

         if(!this.spinning) {
            this.aiPhase = 0;
            if(this.speed > GameEngine.scaled(60)) {
               if(!GameEngine.easyMode && steerIndex == 0) {
                  if(globalTimer > GameEngine.scaledB(300)) {
                     if(this.lateral > 0) {
                        steerIndex = -2;
                     } else {
                        steerIndex = 2;
                     }

                     globalTimer = 0;
                  }
               } else if(globalTimer > GameEngine.scaledB(200)) {
                  globalTimer = 0;
                  if(steerIndex < 0) {
                     if(!GameEngine.easyMode && steerIndex > -4) {
                        --steerIndex;
                     } else if(GameEngine.easyMode && steerIndex < 0) {
                        ++steerIndex;
                     }
                  } else if(steerIndex > 0) {
                     if(!GameEngine.easyMode && steerIndex < 4) {
                        ++steerIndex;
                     } else if(GameEngine.easyMode && steerIndex > 0) {
                        --steerIndex;
                     }
                  }
               }

               if(this.airborne == 0) {
                  this.recordSkid(dt, 3072, 1, steerIndex != 0 || hornTimer > 2867);
               }
            } else {
               for(int slot = 0; slot < 5; ++slot) {
                  skidTimes[slot] = 0;
               }

               skidCooldown = 0;
               skidIndex = 0;
            }
         }

         if(this.speed == 0) {
            this.gear = 1;
         } else {
            if(this.gear <= 0) {
               this.gear = 1;
            }

            while(this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
               ++this.gear;
            }

            while(this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
               --this.gear;
            }
         }

         if(GameEngine.alertTimer > 0) {
            GameEngine.alertTimer = 0;
            GameEngine.playCue(4);
            GameEngine.alertLevel = 0;
            GameEngine.alertCount = 0;
         }

         return;
      }

      boolean grounded = this.airborne == 0;
      byte fire = GameCanvas.keyHeld[5];
      byte up = GameCanvas.keyHeld[1];
      byte brake = GameCanvas.keyHeld[2];
      byte left = GameCanvas.keyHeld[3];
      byte right = GameCanvas.keyHeld[4];
      byte driftLeft = GameCanvas.keyHeld[7];
      byte driftRight = GameCanvas.keyHeld[9];
      boolean boostPressed = fire == 1 || up == 1;
      // Pressing any steering or drift key ends the post-wall recoil early, so curve push resumes
      // in moveAlongTrack.
      if(this.recoilTimer <= 4096 && this.recoilTimer > 0 && (driftLeft > 0 || driftRight > 0 || left > 0 || right > 0)) {
         this.recoilTimer = 0;
      }

      this.recoilTimer = decayTowardZero(this.recoilTimer, dt);
      this.stunTimer = decayTowardZero(this.stunTimer, dt);
      // While stunned, locked in phase 1 or in a demo, steering and boost are ignored; brake still
      // works while stunned.
      if(this.stunTimer > 0 || this.aiPhase == 1 || GameEngine.demo) {
         driftRight = 0;
         driftLeft = 0;
         right = 0;
         left = 0;
         if(this.aiPhase == 1 || GameEngine.demo) {
            brake = 0;
         }

         boostPressed = false;
      }

      // Near the end of a spin the brake is forced on, so the car comes to rest.
      if(this.spinning && this.boostTimer < 1638) {
         brake = 1;
      }

      if(GameCanvas.isKeyReleased(3) || GameCanvas.isKeyReleased(4)) {
         this.idleTime = 0L;
      }

      if(left > 0 || right > 0) {
         this.idleTime += (long)dt;
      }

      if(this.driftDir == 0) {
         int holdLimit = GameEngine.hardMode?3000:4000;
         if(GameEngine.easyMode) {
            holdLimit = 2500;
         }

         // A drift needs boost allowed, speed of at least 136533, the car on the ground, and
         // either a drift key or a steer held past holdLimit on a curved segment. Its direction
         // must match the curve: left with a positive curve gives -1 and right with a negative
         // curve gives 1.
         if(GameEngine.allowBoost && this.speed >= 136533 && this.airborne == 0 && (driftLeft > 0 || driftRight > 0 || this.idleTime > (long)holdLimit && GameEngine.segmentCurves[this.segment] != 0)) {
            if(driftLeft <= 0 && left <= 0 || GameEngine.segmentCurves[this.segment] <= 0) {
               if((driftRight > 0 || right > 0) && GameEngine.segmentCurves[this.segment] < 0) {
                  this.driftDir = 1;
                  this.driftStarted = true;
                  this.driftRecover = false;
                  this.steerRate = 0;
               }
            } else {
               this.driftDir = -1;
               this.driftStarted = true;
               this.driftRecover = false;
               this.steerRate = 0;
            }

            if(this.driftDir != 0) {
               if(GameEngine.flags[3] == 0 && markerIndex == -1) {
                  markerIndex = 0;
               }

               // Starting a drift arms the alert timer; when it runs out (or the demo starts) a
               // cue plays and the alert counters are cleared.
               GameEngine.alertTimer = GameEngine.scaledB(3000);
            }
         }

         if(!GameEngine.demo && GameEngine.alertTimer > 0 && (GameEngine.alertTimer -= dt) <= 0) {
            GameEngine.playCue(4);
            GameEngine.alertLevel = 0;
            GameEngine.alertCount = 0;
         }
      } else if(contact || this.speed < 136533 || this.spinning || this.driftDir != 0 && GameEngine.segmentCurves[this.segment] == 0 || this.driftDir == -1 && GameEngine.segmentCurves[this.segment] < 0 || this.driftDir == 1 && GameEngine.segmentCurves[this.segment] > 0) {
         this.driftDir = 0;
         this.driftStarted = false;
         this.driftRecover = false;
         this.steerAngle = 0;
         this.steerRate = this.steerAngle;
         slideTime = 1024;
         markerIndex = -1;
         this.idleTime = 0L;
         contact = false;
      }

      if(this.driftDir != 0) {
         GameEngine.alertLevel += 10;
         // Drifting adds 10 to alertLevel each tick and 4096 to the score every 12288 of time.
         if((smokeTimer -= dt) < 0) {
            smokeTimer += 12288;
            GameEngine.score += 4096;
         }
      }

      if(left > 0) {
         this.steerDir = -1;
         if(this.recoverTimer > 0) {
            this.recoverTimer = 0;
         }
      } else if(right > 0) {
         this.steerDir = 1;
         if(this.recoverTimer > 0) {
            this.recoverTimer = 0;
         }
      } else {
         this.steerDir = 0;
      }

      int gripLoss = 0;
      if(this.nearWall != 0) {
         // Surface types 0 and 1 cost 5% steering while the car is over an edge.
         switch(GameEngine.typeParams[(GameEngine.segmentType[this.segment] << 2) + 3]) {
         case 0:
            gripLoss = 5;
            break;
         case 1:
            gripLoss = 5;
            break;
         case 2:
            gripLoss = 0;
            break;
         default:
            break;
         }
      }

      // Steering step is traction less the grip loss, scaled by dt; drifting doubles it.
      int steerStep = GameCanvas.mulFixed(this.traction * (100 - gripLoss) / 100 << 1, dt) >> 1;
      if(this.driftDir != 0) {
         steerStep <<= 1;
      }

      int steerDelta = this.steerDir * steerStep;
      // With no steering input, or at a standstill, steerAngle and the camera target both move
      // halfway toward steerRate.
      if(this.driftDir == 0 && (steerDelta == 0 || this.speed == 0)) {
         int settle = this.steerRate - this.steerAngle;
         this.steerAngle += settle >> 1;
         GameEngine.steerTarget += settle >> 1;
         this.idleTime = 0L;
      } else {
         int rateDelta = steerDelta;
         if(steerDelta == 0) {
            // Even with no key held, a drift keeps hornTimer full, so the tyre-track effect in
            // draw keeps showing.
            hornTimer = 3276;
         }

         if(this.driftDir != 0) {
            int curve;
            // Curve of the current segment from segmentSlope; a negative value drives a positive
            // drift angle and a positive value a negative one.
            if((curve = GameEngine.segmentSlope(this.segment)) < 0) {
               // Drift entry: the angle grows 17 per tick until it passes the curve, capped at
               // 227, and then the entry phase ends.
               if(this.driftStarted) {
                  int maxAngle = -curve < 227?-curve:227;
                  if(this.steerAngle > maxAngle) {
                     this.steerAngle = maxAngle;
                     this.driftStarted = false;
                  } else {
                     this.steerAngle += 17;
                  }
               } else {
                  // After entry the angle eases by 8 toward the next segment's slope. Otherwise it
                  // stays in 142..227, and steerRate 2 or -1 tells updatePhysics whether the
                  // player is holding the drift or counter-steering.
                  int nextAngle = -GameEngine.segmentSlope((this.segment + 1) % GameEngine.segmentCount);
                  if(this.steerAngle > nextAngle) {
                     this.driftRecover = true;
                     this.steerAngle -= 8;
                     if(this.steerAngle < nextAngle) {
                        this.steerAngle = nextAngle;
                     }
                  } else if(!this.driftRecover) {
                     this.steerRate = 2;
                     if(GameCanvas.keyHeld[3] > 0) {
                        this.steerAngle -= 4;
                        if(this.steerAngle < 142) {
                           this.steerAngle = 142;
                        }

                        this.steerRate = -1;
                     } else {
                        this.steerAngle += 4;
                        if(this.steerAngle > 227) {
                           this.steerAngle = 227;
                        }
                     }
                  }
               }
            } else if(curve > 0) {
               if(this.driftStarted) {
                  int maxAngle = curve < 227?curve:227;
                  if(this.steerAngle < -maxAngle) {
                     this.steerAngle = -maxAngle;
                     this.driftStarted = false;
                  } else {
                     this.steerAngle -= 17;
                  }
               } else {
                  int nextAngle = -GameEngine.segmentSlope((this.segment + 1) % GameEngine.segmentCount);
                  if(this.steerAngle < nextAngle) {
                     this.driftRecover = true;
                     this.steerAngle += 8;
                     if(this.steerAngle > nextAngle) {
                        this.steerAngle = nextAngle;
                     }
                  } else if(!this.driftRecover) {
                     this.steerRate = -2;
                     if(GameCanvas.keyHeld[4] > 0) {
                        this.steerAngle += 4;
                        if(this.steerAngle > -142) {
                           this.steerAngle = -142;
                        }

                        this.steerRate = 1;
                     } else {
                        this.steerAngle -= 4;
                        if(this.steerAngle < -227) {
                           this.steerAngle = -227;
                        }
                     }
                  }
               }
            }
         } else {
            this.steerAngle += steerDelta;
            this.steerRate += rateDelta;
            // Steering limit falls from 142 to 113 as speed rises between scaled(120) and
            // scaled(300); halfway between them it is 128.
            int lowSpeed = GameEngine.scaled(120);
            int highSpeed = GameEngine.scaled(300);
            int steerLimit;
            if(this.speed > highSpeed) {
               steerLimit = 113;
            } else {
               steerLimit = 142 - 29 * (this.speed - lowSpeed) / (highSpeed - lowSpeed);
            }

            if(this.steerRate < -steerLimit) {
               this.steerRate = -steerLimit;
            }

            if(this.steerAngle < -steerLimit) {
               this.steerAngle = -steerLimit;
            }

            if(this.steerRate > steerLimit) {
               this.steerRate = steerLimit;
            }

            if(this.steerAngle > steerLimit) {
               this.steerAngle = steerLimit;
            }
         }
      }

      if(this.jumpTimer > 0) {
         this.jumpTimer -= dt;
      }

      if(GameEngine.easyMode && this.recoverTimer >= 0) {
         this.recoverTimer -= dt;
         if(this.recoverTimer <= 0) {
            this.recovering = false;
         }
      }

      if(!this.spinning && this.aiPhase != 1) {
         if(boostPressed && this.gear != 0) {
            // Boost level 3 needs 102400 score and no boost running; levels 4 and 5 chain only
            // from the level below, with 122880 and 184320 score.
            if(GameEngine.score >= 102400 && this.jumpTimer <= 0) {
               this.activateBoost(3);
            } else if(GameEngine.score >= 122880 && this.aiPhase == 3) {
               this.activateBoost(4);
            } else if(GameEngine.score >= 184320 && this.aiPhase == 4) {
               this.activateBoost(5);
            }
         } else if(this.jumpTimer <= 0) {
            this.aiPhase = 2;
            this.recoverTimer = 0;
            this.recovering = false;
         }
      }

      // Braking cancels any boost and sets phase 0, which gives a target speed of 0.
      if(brake > 0) {
         if(this.aiPhase > 2) {
            this.jumpTimer = 0;
            this.recoverTimer = 0;
            this.recovering = false;
         }

         if(this.aiPhase != 0) {
            hornTimer = 3276;
            this.aiPhase = 0;
         }
      }

      int oldGear = this.gear;
      if(this.speed == 0) {
         this.gear = 1;
      } else {
         if(this.gear <= 0) {
            this.gear = 1;
         }

         while(this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
            ++this.gear;
         }

         while(this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
            --this.gear;
         }
      }

      // In the air, speed is held, unless spinning.
      if(!grounded && !this.spinning) {
         this.targetSpeed = this.speed;
      } else if(this.aiPhase >= 2) {
         this.targetSpeed = this.getTargetSpeed();
         // Boost levels raise the target by how much their cap exceeds the last gear speed: a gear
         // top of 300000 with a last gear of 300000 and speedCap 340000 gives 340000.
         if(this.aiPhase == 3) {
            this.targetSpeed = this.targetSpeed + this.speedCap - this.gearSpeeds[this.gearSpeeds.length - 1];
         } else if(this.aiPhase == 4) {
            this.targetSpeed = this.targetSpeed + this.speedCap2 - this.gearSpeeds[this.gearSpeeds.length - 1];
         } else if(this.aiPhase == 5) {
            this.targetSpeed = this.targetSpeed + this.speedCap3 - this.gearSpeeds[this.gearSpeeds.length - 1];
         }
      } else {
         this.targetSpeed = 0;
      }

      // Off-road drag lowers the target by the surface's drag percentage, halved when only part of
      // the car is off.
      if(this.nearWall != 0 && this.aiPhase != 0 && grounded) {
         int drag = GameEngine.typeParams[(GameEngine.segmentType[this.segment] << 2) + 2];
         if(this.nearWall == 1) {
            this.targetSpeed = this.targetSpeed * (100 - drag / 2) / 100;
         } else {
            this.targetSpeed = this.targetSpeed * (100 - drag) / 100;
         }

         this.updateEngine(dt);
      }

      if(this.aiPhase > 0 && this.speed == 0) {
         hornTimer = 3276;
      }

      // The tyre-track timer runs down only outside drifts and is cleared at low speed when not
      // accelerating.
      if(hornTimer > 0) {
         if(this.driftDir == 0) {
            hornTimer -= dt;
         }

         if(this.aiPhase < 2 && this.speed < GameEngine.scaled(50)) {
            hornTimer = 0;
         }
      }

      this.updatePhysics(dt);
      if(this.prevLap != this.lap) {
         GameEngine.dirtyFlags |= 1;
      }

      boolean onGround = this.airborne == 0;
      if(this.speed > 0 && onGround) {
         int rumble;
         if(this.nearWall == 2) {
            rumble = 4;
            scheduleEvent(rumble, 2048, false, 10);
         } else if(this.nearWall == 1) {
            rumble = this.wallSide == 1?2:3;
            scheduleEvent(rumble, 2048, false, 10);
         }
      }

      // The speed display is flagged dirty only when fromFixed(speed*2) actually changes.
      if(GameCanvas.fromFixed(this.speed << 1) != GameCanvas.fromFixed(this.speed - this.speedDelta << 1)) {
         GameEngine.dirtyFlags |= 32;
      }

      // The car may go past the road edge by at most roadMargin on either side.
      if(this.lateral >= GameEngine.halfTrackWidth + GameEngine.roadMargin) {
         this.lateral = GameEngine.halfTrackWidth + GameEngine.roadMargin;
      } else if(this.lateral <= -(GameEngine.halfTrackWidth + GameEngine.roadMargin)) {
         this.lateral = -(GameEngine.halfTrackWidth + GameEngine.roadMargin);
      }

      if(oldGear != this.gear) {
         GameEngine.dirtyFlags |= 256;
      }

      GameEngine.updateSegmentFlags(this.segment);
      int curveTilt = -GameEngine.segmentCurves[GameEngine.player.segment] * 3;
      // Outside drifts, steerMode eases the camera tilt toward the curve's tilt or back to 0 by 2
      // or 4 per tick. In a drift, holding a direction at full lean tilts it by 11 per tick up to
      // ±34.
      if(this.driftDir == 0) {
         if(GameEngine.steerMode == 1) {
            GameEngine.steerOffset -= 2;
            if(GameEngine.steerOffset <= curveTilt) {
               GameEngine.steerOffset = curveTilt;
            }
         } else if(GameEngine.steerMode == 2) {
            GameEngine.steerOffset += 4;
            if(GameEngine.steerOffset >= 0) {
               GameEngine.steerOffset = 0;
            }
         } else if(GameEngine.steerMode == 3) {
            GameEngine.steerOffset += 2;
            if(GameEngine.steerOffset >= curveTilt) {
               GameEngine.steerOffset = curveTilt;
            }
         } else if(GameEngine.steerMode == 4) {
            GameEngine.steerOffset -= 4;
            if(GameEngine.steerOffset <= 0) {
               GameEngine.steerOffset = 0;
            }
         } else if(GameEngine.steerOffset > 0) {
            GameEngine.steerOffset -= 2;
            if(GameEngine.steerOffset <= 0) {
               GameEngine.steerOffset = 0;
            }
         } else if(GameEngine.steerOffset < 0 && (GameEngine.steerOffset += 2) >= 0) {
            GameEngine.steerOffset = 0;
         }
      } else {
         int lean;
         if((lean = this.steerAngle - GameEngine.steerTarget) < 0) {
            lean = -lean;
         }

         if(GameCanvas.keyHeld[3] > 0 && lean == 142) {
            GameEngine.steerOffset -= 11;
            if(GameEngine.steerOffset < -34) {
               GameEngine.steerOffset = -34;
            }
         } else if(GameCanvas.keyHeld[4] > 0 && lean == 142) {
            GameEngine.steerOffset += 11;
            if(GameEngine.steerOffset > 34) {
               GameEngine.steerOffset = 34;
            }
         } else if(GameEngine.steerOffset > 0) {
            GameEngine.steerOffset -= 11;
            if(GameEngine.steerOffset <= 0) {
               GameEngine.steerOffset = 0;
            }
         } else if(GameEngine.steerOffset < 0 && (GameEngine.steerOffset += 11) >= 0) {
            GameEngine.steerOffset = 0;
         }
      }

      GameEngine.displayedSteer = GameEngine.steerTarget + GameEngine.steerOffset;
      int steerDiff = this.steerAngle - GameEngine.steerTarget;
      prevSteerIndex = steerIndex;
      steerIndex = 0;
      // Lean bands: differences of 5, 28, 56 and 108 give frames 1 to 4 in either direction, so a
      // difference of -60 picks -3.
      if(steerDiff <= -108) {
         steerIndex = -4;
      } else if(steerDiff <= -56) {
         steerIndex = -3;
      } else if(steerDiff <= -28) {
         steerIndex = -2;
      } else if(steerDiff <= -5) {
         steerIndex = -1;
      } else if(steerDiff >= 108) {
         steerIndex = 4;
      } else if(steerDiff >= 56) {
         steerIndex = 3;
      } else if(steerDiff >= 28) {
         steerIndex = 2;
      } else if(steerDiff >= 5) {
         steerIndex = 1;
      }

      // the displayed lean only moves one step per frame
      if(steerIndex < prevSteerIndex) {
         steerIndex = prevSteerIndex - 1;
      } else if(steerIndex > prevSteerIndex) {
         steerIndex = prevSteerIndex + 1;
      }

      if(GameEngine.easyMode && this.recoverTimer > 0) {
         steerIndex = 0;
      }

      // The lean is limited to ±3 outside drifts.
      int maxIndex = 3;
      if(this.driftDir == -1 || this.driftDir == 1) {
         maxIndex = 4;
      }

      if(steerIndex > maxIndex) {
         steerIndex = maxIndex;
      }

      if(steerIndex < -maxIndex) {
         steerIndex = -maxIndex;
      }

      // Landing plays a cue and blocks steering for 1228.
      if(this.landed && !this.spinning) {
         GameEngine.playCue(3);
         this.stunTimer = 1228;
      }

      if(!this.spinning) {
         this.updateSteering();
      }

      int rightExtent = this.dimensions[5 - steerIndex];
      // While the car's right extent is left of the centre line, a cue repeats every 6144.
      if(this.lateral + rightExtent < 0 && (crashTimer -= dt) < 0) {
         crashTimer += 6144;
         GameEngine.playCue(2);
      }

      if(this.speed > 0 && this.airborne != 0) {
         this.updateEngine(dt);
      }

   }

   /**
    * Refreshes the type 0 car's engine jiggle whenever engineTimer expires. Rough ground shakes
    * every scaledB(80), and normal driving refires at one of three rates chosen by speed as a
    * percentage of topSpeed; boosting always uses the fastest rate.
    */
   final void updateEngine(int dt) {
      if((engineTimer -= dt) <= 0) {
         int percent = this.speed * 100 / this.topSpeed;
         if(GameEngine.stage == 47) {
            engineTimer += GameEngine.scaledB(80);
            engineOffset = GameCanvas.randomRange(0, 2);
            GameCanvas.randomRange(0, 2);
            return;
         }

         if(this.nearWall != 0 && this.aiPhase != 0 && this.airborne == 0 && this.speed > 0) {
            engineTimer += GameEngine.scaledB(80);
            engineOffset = GameCanvas.randomRange(0, 2);
            GameCanvas.randomRange(0, 2);
            return;
         }

         if(percent > 10 || this.aiPhase >= 3) {
            int rateIndex;
            // At 50% of top speed the second rate is used; at or below 10% without a boost the
            // jiggle stops.
            if(percent <= 40) {
               rateIndex = 0;
            } else if(percent <= 70) {
               rateIndex = 1;
            } else {
               rateIndex = 2;
            }

            if(this.aiPhase >= 3) {
               rateIndex = 2;
            }

            engineTimer += GameEngine.engineRates[rateIndex];
            engineOffset = GameCanvas.randomRange(-1, 2);
            return;
         }

         engineOffset = 0;
      }

   }

   /**
    * Starts boost level 3, 4 or 5, paying 102400, 122880 or 184320 score for 16384, 20480 or 24576
    * of boost time. It also queues overlay event 5 at priority 7 and, in easy mode, a short
    * recovery.
    */
   private void activateBoost(int level) {
      if(GameEngine.soundOn) {
         SoundPlayer.queueStop(1);

         try {
            GameEngine.releaseEffects();
         } catch (Exception e) {
            ;
         }

         SoundPlayer.queuePlay(1, 9, 1, SoundPlayer.masterVolume, 7);
      }

      this.aiPhase = level;
      scheduleEvent(5, 4505, false, 7);
      if(this.aiPhase == 3) {
         GameEngine.boostTime = 30;
         this.jumpTimer = 16384;
         GameEngine.score -= 102400;
         if(GameEngine.easyMode) {
            this.recoverTimer = 4915;
            this.recovering = true;
         }
      } else if(this.aiPhase == 4) {
         GameEngine.boostTime = 50;
         this.jumpTimer = 20480;
         GameEngine.score -= 122880;
         if(GameEngine.easyMode) {
            this.recoverTimer = 4915;
            this.recovering = true;
         }
      } else if(this.aiPhase == 5) {
         GameEngine.boostTime = 70;
         this.jumpTimer = 24576;
         GameEngine.score -= 184320;
         if(GameEngine.easyMode) {
            this.recoverTimer = 4915;
            this.recovering = true;
         }
      }

   }

   /**
    * Ages all five skid marks, and while emit is set adds a new one every 409 at the car's screen
    * position plus up to spread pixels either way, overwriting the oldest slot.
    */
   final void recordSkid(int dt, int duration, int spread, boolean emit) {
      for(int slot = 0; slot < 5; ++slot) {
         if(skidTimes[slot] > 0) {
            skidTimes[slot] -= dt;
         }
      }

      if(emit) {
         if(skidCooldown > 0) {
            skidCooldown -= dt;
         }

         if(skidCooldown <= 0) {
            skidTimes[skidIndex] = duration;
            skidFade[skidIndex] = duration;
            skidCooldown = 409;
            skidX[skidIndex] = this.screenX + GameCanvas.randomRange(-spread, spread + 1);
            skidY[skidIndex] = this.screenY;
            skidIndex = (skidIndex + 1) % 5;
         }
      }

   }

   /**
    * Draws tyre streaks 70 pixels long from the body sprite's wheel anchor points, slanted by the
    * cotangent of displayedSteer minus steerRate/3, with a second set at other anchors while
    * drifting. Lines are drawn only when bit 2 of flags is set; every call ends with
    * GameEngine.endFrame.
    */
   private void drawTireTracks(int flags, int yShift) {
      int wheelCount = GameEngine.easyMode?1:2;
      int wheel = 0;

      while(wheel < wheelCount) {
         ++wheel;
         if((flags & 2) != 0) {
            int frame = 4 + steerIndex;
            int offsetX = carSprites.pointX(frame, GameEngine.easyMode?2:(wheel == wheelCount?7:6));
            int offsetY = yShift + carSprites.pointY(frame, GameEngine.easyMode?2:(wheel == wheelCount?7:6));
            int angle = GameEngine.displayedSteer - this.steerRate / 3;
            int slant = 50 * GameCanvas.cosine(angle) / GameCanvas.sine(angle) + (offsetX >> 1);
            int driftX = offsetX;
            int driftY = offsetY;
            if(this.driftDir != 0) {
               driftX = carSprites.pointX(frame, GameEngine.easyMode?2:(wheel == wheelCount?5:4));
               driftY = carSprites.pointY(frame, GameEngine.easyMode?2:(wheel == wheelCount?5:4));
            }

            GameCanvas.graphics.setColor(colorTable[2][0]);
            int startX = this.screenX + offsetX;
            int startY = this.screenY + offsetY;
            int driftStartX = startX;
            int driftStartY = startY;
            if(steerIndex == -5 && wheel < 7 || steerIndex == 5 && wheel > 7) {
               continue;
            }

            // Eight adjacent lines form the filled streak, and two lines in the edge colour then
            // outline it.
            for(int dx = -4; dx < 4; ++dx) {
               GameCanvas.graphics.drawLine(startX + dx, startY, startX + dx + slant, startY + 70);
            }

            if(this.driftDir != 0) {
               driftStartX = this.screenX + driftX;
               driftStartY = this.screenY + driftY;
            }

            if(this.driftDir != 0) {
               for(int dx = -4; dx < 4; ++dx) {
                  GameCanvas.graphics.drawLine(driftStartX + dx, driftStartY, driftStartX + dx + slant, driftStartY + 70);
               }
            }

            GameCanvas.graphics.setColor(colorTable[2][1]);
            GameCanvas.graphics.drawLine(startX - 4, startY, startX - 4 + slant, startY + 70);
            GameCanvas.graphics.drawLine(startX + 4, startY, startX + 4 + slant, startY + 70);
            if(this.driftDir != 0) {
               GameCanvas.graphics.drawLine(driftStartX - 4, driftStartY, driftStartX - 4 + slant, driftStartY + 70);
               GameCanvas.graphics.drawLine(driftStartX + 4, driftStartY, driftStartX + 4 + slant, driftStartY + 70);
            }
         }
      }

      GameEngine.endFrame();
   }

   /**
    * When the player is running normally, brings the chaser in 1500 behind the player, centred and
    * matching the player's speed, in approach mode.
    */
   static void followLeader() {
      if(!GameEngine.paused && !GameEngine.player.spinning) {
         RacerEntity pursuer = GameEngine.chaser;
         RacerEntity leader = GameEngine.player;
         if(!pursuer.active) {
            // Starts from the leader's place along the track and sideways position.
            pursuer.reset(leader.lap, leader.segment, leader.progress, leader.lateral, 0);
            pursuer.moveAlongTrack(-1500);
            pursuer.active = true;
            pursuer.lateral = 0;
            pursuer.speed = leader.speed;
            pursuer.targetSpeed = leader.speed;
            pursuer.mode = 2;
         }

      }
   }

   /**
    * Pursuit logic for the chaser, measured against the player. It catches the player when within
    * 150 along the track and 300 sideways (or with the player off-road) while the player is at or
    * under 79644; otherwise it runs mode 1 (alongside), 2 (approach) or 3 (give up).
    */
   private void updateChaser(int dt) {
      if(!this.active) {
         return;
      }

      // In demo play, or while a shove is running, it only mirrors the player's speed.
      if(!GameEngine.demo && this.bumpVel == 0) {
         if(this.spinning) {
            this.updatePhysics(dt);
            int playerSide = GameEngine.player.lateral - this.lateral;
            int goal = GameEngine.player.lateral;
            if(playerSide >= 0) {
               goal -= GameEngine.player.dimensions[5 + steerIndex];
            } else if(playerSide < 0) {
               goal += GameEngine.player.dimensions[5 + steerIndex];
            }

            int diff = goal - this.lateral;
            this.lateral += GameEngine.approach(0, diff, 10);
            return;
         }

         RacerEntity leader = GameEngine.player;
         int step = GameCanvas.mulFixed(GameEngine.scaled(10), dt) / 40;
         int leaderCap = leader.speedCap;
         int leaderLateral = leader.lateral;
         int leaderSpeed = leader.speed;
         boolean racerNearby = false;

         // A type 1 car within 1000 of the player makes the chaser stay back instead of pulling
         // alongside.
         for(int slot = 0; slot < GameEngine.racers.length; ++slot) {
            if(GameEngine.racers[slot] != null && GameEngine.racers[slot].type == 1 && GameEngine.racers[slot].active && !GameEngine.racers[slot].spinning && Math.abs(GameEngine.racers[slot].distanceAhead(leader)) < 1000) {
               racerNearby = true;
               break;
            }
         }

         boolean leaderSpinning = leader.spinning;
         boolean leaderOffRoad = leader.nearWall == 2;
         boolean leaderSlow = leader.speed <= 79644;
         int lateralGap = Math.abs(this.lateral - leader.lateral);
         int gap;
         int absGap = Math.abs(gap = this.distanceAhead(leader));
         // While the player spins the chaser matches speed and closes its track gap through
         // approach.
         if(leaderSpinning) {
            this.speed = this.targetSpeed = leader.speed;
            this.updatePhysics(dt);
            this.copyTrackPos(leader, GameEngine.approach(this.distanceAhead(leader), 0, dt << 1));
            return;
         }

         if(lateralGap > 300 && !leaderOffRoad || absGap > 150 || !leaderSlow || this.mode == 3) {
            switch(this.mode) {
            case 1: {
               int goal;
               // Alongside: for timer2 it stays 250 to one side of the player, then moves onto the
               // player's lane; within the cap it copies the player's track position exactly.
               if(this.timer2 >= 0) {
                  this.timer2 -= dt;
                  if(this.lateral > leaderLateral) {
                     goal = leaderLateral + 250;
                  } else {
                     goal = leaderLateral - 250;
                  }
               } else {
                  goal = leaderLateral;
               }

               int clamped = this.clampLateral(goal);
               if(this.lateral > clamped) {
                  this.lateral -= step;
                  if(this.lateral < clamped) {
                     this.lateral = clamped;
                  }
               } else if(this.lateral < clamped) {
                  this.lateral += step;
                  if(this.lateral > clamped) {
                     this.lateral = clamped;
                  }
               }

               if(!this.justReset) {
                  if(leaderSpeed <= leaderCap) {
                     this.speed = leaderSpeed;
                     this.targetSpeed = this.speed;
                     this.updatePhysics(dt);
                     this.segment = leader.segment;
                     this.progress = leader.progress;
                     this.spinRate = leader.spinRate;
                  } else {
                     this.speed = leaderCap;
                     this.targetSpeed = this.speed;
                     this.updatePhysics(dt);
                  }
               } else {
                  this.timer2 = 3276;
                  this.updatePhysics(dt);
               }

               // A nearby AI car, or falling behind the player, sends it back to approach mode.
               if(!racerNearby && this.distanceAhead(leader) >= 0) {
                  break;
               }

               this.mode = 2;
               return;
            }
            case 2: {
               int aim;
               // Approach aims 10 ahead of the player when lanes are clear, else 250 behind,
               // adjusting speed in proportion: lead -100 with aim 10 adds scaled(10)*110/250.
               if(!racerNearby && Math.abs(this.lateral - leaderLateral) >= 250) {
                  aim = 10;
               } else {
                  aim = -250;
               }

               int lead = computeGap(this.lap, this.segment, this.progress, leader.prevLap, leader.prevSegment, leader.prevProgress);
               if(!this.justReset) {
                  this.speed = leaderSpeed;
                  if(lead > -250) {
                     this.speed += GameEngine.scaled(10) * (aim - lead) / 250;
                  } else {
                     this.speed += GameEngine.scaled(10);
                  }

                  if(this.speed > leaderCap) {
                     this.speed = leaderCap;
                  }

                  this.targetSpeed = this.speed;
               }

               // During the approach it keeps 300 to the centre side of the player, so it pulls up
               // beside rather than into the player.
               int clamped = this.clampLateral(leaderLateral + (leaderLateral < 0?300:-300));
               if(this.lateral > clamped) {
                  this.lateral -= step;
                  if(this.lateral < clamped) {
                     this.lateral = clamped;
                  }
               } else if(this.lateral < clamped) {
                  this.lateral += step;
                  if(this.lateral > clamped) {
                     this.lateral = clamped;
                  }
               }

               this.updatePhysics(dt);
               int newGap;
               // Once level and well to one side it moves back to exactly level and switches to
               // alongside mode.
               if((newGap = this.distanceAhead(leader)) >= 0 && aim >= 0 && Math.abs(this.lateral - leaderLateral) >= 150) {
                  this.moveAlongTrack(-newGap);
                  this.timer2 = 3276;
                  this.mode = 1;
                  return;
               }
               break;
            }
            case 3:
               // Giving up brakes by scaled(20) per tick and removes the chaser when timer2 runs
               // out.
               this.speed -= GameEngine.scaled(20);
               if(this.speed < 0) {
                  this.speed = 0;
               }

               if(this.timer2 > 0) {
                  this.timer2 -= dt;
               }

               if(this.timer2 <= 0) {
                  this.speed = 0;
                  this.timer2 = 0;
                  GameEngine.chaser.active = false;
               }
               break;
            default:
               break;
            }

            return;
         }

         GameEngine.handleCrash();
         return;
      }

      this.speed = this.targetSpeed = GameEngine.player.speed;
      this.lateralVel = 0;
      this.updatePhysics(dt);
   }

   /**
    * Places an inactive flyer 70 segments ahead of the player in the outermost open lane, left or
    * right at random; with every lane closed it stays inactive.
    */
   static void spawnFlyer() {
      RacerEntity flyer;
      if((flyer = GameEngine.flyer).active) {
         return;
      }

      flyer.placeOnSegment(GameEngine.player, 70);
      int leftLanes = GameEngine.segmentFlags[flyer.segment] & 3;
      int rightLanes = GameEngine.segmentFlags[flyer.segment] >> 2 & 3;
      if(leftLanes + rightLanes >= GameEngine.gridSlots) {
         return;
      }

      new StringBuffer().append("AddHarrow _segYOn=").append(flyer.progress).append(" _segOn=").append(flyer.segment).append(" _lapOn=").append(flyer.lap).toString();
      int slot;
      if(GameCanvas.randomRange(0, 2) == 0) {
         slot = leftLanes;
      } else {
         slot = GameEngine.gridSlots - rightLanes - 1;
      }

      flyer.lateral = GameEngine.startX + GameEngine.laneWidth * slot;
      flyer.active = true;
      flyer.prevLateral = flyer.lateral;
      flyer.prevProgress = flyer.progress;
      flyer.prevSegment = flyer.segment;
      flyer.prevLap = flyer.lap;
      flyer.mode = 0;
   }

   /**
    * Updates the flyer: in mode 0 it waits on the road and spins out the player on contact, unless
    * the player is at boost level 5, which knocks the flyer away (mode 2). Once the player has
    * passed it, it is removed.
    */
   final void updateRecovering(int dt) {
      if(!this.active) {
         return;
      }

      if(this.mode == 0) {
         if(this.resolveCollision(GameEngine.player, false)) {
            if(GameEngine.player.aiPhase >= 5) {
               this.mode = 2;
               this.pitch = 100;
               this.boostTimer = 2867;
               return;
            }

            GameEngine.player.applyFlags(16, GameEngine.player.speed);
            this.mode = 1;
            return;
         }

         int dist;
         if((dist = this.distanceAhead(GameEngine.player)) < 0) {
            this.active = false;
            return;
         }
      } else if(this.mode == 2) {
         if(this.boostTimer > 0) {
            this.boostTimer -= dt;
         }

         // Knocked away, it rides at pitch segments relative to the player while sliding 200 past
         // the road edge on its side; pitch falls 200 per 4096 of dt, so from 100 it takes 22528
         // to pass -1000 and be removed.
         this.copyTrackPos(GameEngine.player, this.pitch);
         if(this.lateral > 0) {
            this.lateral += Math.min(Math.max(dt, 0), 4096) * (this.rightBound() + 200 - this.lateral) >> 12;
         } else {
            this.lateral += Math.min(Math.max(dt, 0), 4096) * (this.leftBound() - 200 - this.lateral) >> 12;
         }

         this.pitch -= dt * 200 >> 12;
         if(this.pitch < -1000) {
            this.active = false;
         }
      }

   }

   /**
    * Activates the secondary helper at (-40, -40) in mode 1, so updateSpin glides it in to its
    * hover point over 4096.
    */
   static void spawnRival() {
      RacerEntity helper;
      if(!(helper = GameEngine.secondary).active) {
         helper.active = true;
         helper.mode = 1;
         helper.lateral = -40;
         helper.progress = -40;
         helper.prevLateral = helper.lateral;
         helper.prevProgress = helper.progress;
         helper.airborne = 0;
         helper.timer2 = 4096;
         helper.spinning = true;
         helper.blinkTimer = 0;
      }

   }

   /**
    * Moves the secondary helper, whose lateral and progress hold screen coordinates for
    * drawMarker. It hovers in mode 0, glides between points in modes 1 to 3 as timer2 counts from
    * 4096, and retreats while any object flagged with bit 1024 lies in the 7 segments ahead of the
    * player.
    */
   final void updateSpin(int dt) {
      if(!this.active) {
         return;
      }

      if(GameEngine.paused) {
         return;
      }

      if(GameEngine.demo) {
         if(this.mode != 2) {
            this.mode = 2;
            this.prevLateral = this.lateral;
            this.prevProgress = this.progress;
            this.timer2 = 4096;
            this.pitch = 0;
         }
      } else if((GameCanvas.totalTime & 2048) == 0) {
         if(this.airborne == 0) {
            this.airborne = 1;
         }
      } else if(this.airborne == 1) {
         this.airborne = 0;
      }

      boolean blocked = false;

      for(int ahead = 0; !blocked && ahead < 7; ++ahead) {
         for(int slot = 0; slot < GameEngine.objectsPerSegment; ++slot) {
            if((GameEngine.segmentObjects[(GameEngine.player.segment + ahead) % GameEngine.segmentCount * GameEngine.objectsPerSegment + slot] & 1024) != 0) {
               blocked = true;
               break;
            }
         }
      }

      if(this.timer2 > 0) {
         this.timer2 -= dt;
         if(this.timer2 < 0) {
            this.timer2 = 0;
         }
      }

      int fromX = GameEngine.segmentOffsetA[2] + (GameEngine.segmentOffsetB[2] >> 1);
      int hoverX = fromX + ((GameEngine.segmentOffsetA[3] + (GameEngine.segmentOffsetB[3] >> 1) - fromX) * GameEngine.segmentBlend >> 10);
      switch(this.mode) {
      case 0:
         if(blocked) {
            this.mode = 3;
            this.prevLateral = this.lateral;
            this.prevProgress = this.progress;
            this.timer2 = 4096;
            this.pitch = 0;
            break;
         }

         // In hover mode, segment is only a phase counter kept within 0..16383 that drives a small
         // sine and cosine wobble.
         this.segment += dt >> 2;
         this.segment &= 16383;
         this.lateral = hoverX + GameCanvas.fromFixed(10 * GameCanvas.fromFixed(GameCanvas.cosine(this.segment >> 2) * GameCanvas.sine(this.segment >> 1)));
         this.progress = 30 + GameCanvas.fromFixed(10 * GameCanvas.cosine(this.segment >> 1));
         break;
      case 1:
         // Linear glide from the stored point to the hover point: with timer2 at 2048 it is
         // halfway.
         this.lateral = hoverX + (this.prevLateral - hoverX) * this.timer2 / 4096;
         this.progress = 30 + (this.prevProgress - 30) * this.timer2 / 4096;
         if(this.timer2 == 0) {
            this.segment = 0;
            this.pitch = 1;
            this.mode = 0;
         }
         break;
      case 2:
         this.lateral = -40 + (this.prevLateral - -40) * this.timer2 / 4096;
         this.progress = -40 + (this.prevProgress - -40) * this.timer2 / 4096;
         if(this.timer2 <= 0) {
            GameEngine.secondary.active = false;
         }
         break;
      case 3:
         this.lateral = -40 + (this.prevLateral - -40) * this.timer2 / 4096;
         this.progress = -40 + (this.prevProgress - -40) * this.timer2 / 4096;
         if(!blocked) {
            this.prevLateral = this.lateral;
            this.prevProgress = this.progress;
            this.timer2 = 4096;
            this.mode = 1;
         }
         break;
      default:
         break;
      }

      // Sets spinning for a single tick at random intervals of 4096 to 32768, which makes
      // drawMarker draw its extra frame.
      this.blinkTimer -= dt;
      this.spinning = false;
      if(this.blinkTimer <= 0) {
         this.spinning = true;
         this.blinkTimer = GameCanvas.randomRange(4096, 32768);
      }

   }

   final void drawMarker() {
      markerSprites.drawAnimated(GameCanvas.graphics, 0, GameEngine.frame & 1, this.lateral, this.progress, 0);
      if(this.spinning) {
         markerSprites.drawFrame(GameCanvas.graphics, 2, this.lateral, this.progress, 0);
      }

   }

   /**
    * Moves to offset segments from the other car, adjusting lap when it crosses the start line;
    * progress is left unchanged. Other at segment 195 with offset 8 on a 200-segment track gives
    * segment 3 on the next lap.
    */
   private void placeOnSegment(RacerEntity other, int offset) {
      this.lap = other.lap;
      this.segment = other.segment + offset;
      if(this.segment < 0) {
         --this.lap;
         this.segment += GameEngine.segmentCount;
      } else if(this.segment >= GameEngine.segmentCount) {
         ++this.lap;
         this.segment -= GameEngine.segmentCount;
      }

   }

   private void copyTrackPos(RacerEntity other, int offset) {
      this.segment = other.segment;
      this.progress = other.progress;
      this.moveAlongTrack(offset);
   }

   // picks the count-th usable lane on the requested half of the road, else the first usable one
   private static int findGridSlot(boolean oncoming, int count, int segment) {
      // Lanes at or below half of gridSlots serve oncoming traffic and the rest same-direction
      // traffic; count is decremented for every lane in that half, open or not.
      byte lanes = GameEngine.gridSlots;
      int leftLanes = GameEngine.segmentFlags[segment] & 3;
      int rightLanes = GameEngine.segmentFlags[segment] >> 2 & 3;

      for(int slot = 0; slot < lanes && (!oncoming || slot <= lanes >> 1); ++slot) {
         if((oncoming || slot > lanes >> 1) && --count <= 0 && slot > leftLanes - 1 && slot < lanes - rightLanes) {
            return slot;
         }
      }

      for(int slot = 0; slot < GameEngine.gridSlots && (!oncoming || slot <= lanes >> 1); ++slot) {
         if((oncoming || slot > lanes >> 1) && slot > leftLanes - 1 && slot < lanes - rightLanes) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Gear top speed, less 10% on surface type 1 when over an edge, and 0 in braking phase: gearTop
    * 200000 with the penalty gives 180000.
    */
   private int getTargetSpeed() {
      int penalty = 0;
      if(this.nearWall != 0) {
         switch(GameEngine.typeParams[(GameEngine.segmentType[this.segment] << 2) + 3]) {
         case 0:
            penalty = 0;
            break;
         case 1:
            penalty = 10;
            break;
         case 2:
            penalty = 0;
            break;
         default:
            break;
         }
      }

      int gearTop = this.gearSpeeds[this.gear];
      int base = this.aiPhase > 0?gearTop:0;
      return GameCanvas.minInt(base * (100 - penalty) / 100, gearTop);
   }

   /**
    * Signed distance in track units counting whole laps, positive when this car is ahead.
    */
   final int distanceAhead(RacerEntity other) {
      return computeGap(this.lap, this.segment, this.progress, other.lap, other.segment, other.progress);
   }

   /**
    * Signed distance ignoring laps, taken the short way round the loop.
    */
   final int distanceBehind(RacerEntity other) {
      return segmentGap(this.segment, this.progress, other.segment, other.progress);
   }

   private static int computeGap(int lapA, int segmentA, int progressA, int lapB, int segmentB, int progressB) {
      // Each segment is 1024 units: lap 2 segment 3 progress 100 against lap 1 segment 198
      // progress 900 on a 200-segment track gives 5*1024 - 800 = 4320.
      int segments = (lapA - lapB) * GameEngine.segmentCount + (segmentA - segmentB);
      return (segments << 10) + progressA - progressB;
   }

   // gap on a looped track, taking the shorter way round
   private static int segmentGap(int segmentA, int progressA, int segmentB, int progressB) {
      int segments;
      // Differences over half the track wrap the other way: segments 3 and 198 on a 200-segment
      // track give -195 + 200 = 5.
      if(Math.abs(segments = segmentA - segmentB) > GameEngine.segmentCount >> 1) {
         if(segments > 0) {
            segments -= GameEngine.segmentCount;
         } else {
            segments += GameEngine.segmentCount;
         }
      }

      return (segments << 10) + progressA - progressB;
   }

   /**
    * Advances the car along the track by distance (negative moves it back), wrapping segment and
    * lap. On curves, non-traffic cars have the distance scaled by arc/outerArc, where outerArc
    * adds lateral on the curve's positive side. For type 0 the curve also pushes steering, segment
    * by segment.
    */
   final void moveAlongTrack(int distance) {
      if(GameEngine.segmentCurves[this.segment] != 0 && this.type != 2) {
         int radius = GameCanvas.absInt(GameEngine.segmentCurves[this.segment]);
         int shortfall;
         if((shortfall = GameCanvas.fromFixed(GameCanvas.toFixed((1024 - distance) * radius) / 1024)) != radius) {
            radius -= shortfall;
         }

         int arc;
         int outerArc = (arc = GameCanvas.fromFixed(GameCanvas.toFixed(distance * 325) / radius)) + (GameEngine.segmentCurves[this.segment] > 0?this.lateral:-this.lateral);
         GameCanvas.absInt(GameEngine.segmentCurves[this.segment]);
         int adjusted = distance;
         if(outerArc != 0) {
            adjusted = GameCanvas.fromFixed(arc * (GameCanvas.toFixed(distance * 325) / outerArc) / 325);
         }

         distance = adjusted;
      }

      // Curve push is off while the car is fully off-road or recoiling from a wall, and zeroed in
      // demos, drifts and phase 1.
      if(this.type == 0 && this.nearWall != 2 && this.recoilTimer <= 0) {
         int tiltScale = GameCanvas.toFixed(55) / 100;
         int tilt = GameCanvas.fromFixed(GameEngine.segmentCurves[this.segment] * distance / 1024 * tiltScale);
         if(GameEngine.demo || this.driftDir != 0 || this.aiPhase == 1) {
            tilt = 0;
         }

         if(this.progress + distance < 1024) {
            if(this.driftDir == 0) {
               this.steerRate += tilt;
               this.steerAngle += tilt;
               GameEngine.steerTarget += tilt;
            }
         } else {
            // A move that crosses segments applies each segment's share of push: from progress 800
            // with distance 1500, 224 counts on this segment, one full segment on the next, then
            // 252 on the one after.
            int total = distance;
            int firstPart = 1024 - this.progress;
            int firstTilt = GameCanvas.fromFixed(GameEngine.segmentCurves[this.segment] * firstPart / 1024 * tiltScale);
            if(this.driftDir == 0) {
               this.steerRate += firstTilt;
               this.steerAngle += firstTilt;
               GameEngine.steerTarget += firstTilt;
            }

            int rest = total - firstPart;

            int nextSegment;
            for(nextSegment = this.segment; rest > 1024; rest -= 1024) {
               ++nextSegment;
               if(nextSegment == GameEngine.segmentCount) {
                  nextSegment = 0;
               }

               int segmentTilt = GameCanvas.fromFixed(GameEngine.segmentCurves[nextSegment] * tiltScale);
               if(this.driftDir == 0) {
                  this.steerRate += segmentTilt;
                  this.steerAngle += segmentTilt;
                  GameEngine.steerTarget += segmentTilt;
               }
            }

            if(rest > 0) {
               ++nextSegment;
               if(nextSegment == GameEngine.segmentCount) {
                  nextSegment = 0;
               }

               int segmentTilt = GameCanvas.fromFixed(GameEngine.segmentCurves[nextSegment] * rest / 1024 * tiltScale);
               if(this.driftDir == 0) {
                  this.steerRate += segmentTilt;
                  this.steerAngle += segmentTilt;
                  GameEngine.steerTarget += segmentTilt;
               }
            }
         }

         int lowSpeed = GameEngine.scaled(120);
         int highSpeed = GameEngine.scaled(300);
         int steerLimit;
         if(this.speed > highSpeed) {
            steerLimit = 113;
         } else {
            steerLimit = 142 - 29 * (this.speed - lowSpeed) / (highSpeed - lowSpeed);
         }

         if(this.steerRate > steerLimit) {
            this.steerRate = steerLimit;
         } else if(this.steerRate < -steerLimit) {
            this.steerRate = -steerLimit;
         }

         if(this.driftDir == 0) {
            if(this.steerAngle > steerLimit) {
               this.steerAngle = steerLimit;
            } else if(this.steerAngle < -steerLimit) {
               this.steerAngle = -steerLimit;
            }
         }

         // Clamps and resyncs the camera after the push; outside drifts the camera target never
         // goes beyond ±142.
         if(this != GameEngine.player || !this.spinning) {
            this.updateSteering();
         }

         if(this.driftDir == 0) {
            if(GameEngine.steerTarget > 142) {
               GameEngine.steerTarget = 142;
            } else if(GameEngine.steerTarget < -142) {
               GameEngine.steerTarget = -142;
            }
         }
      }

      this.progress += distance;

      // Each segment crossed by type 0 adds its curve and height to running totals, and moving
      // backwards subtracts them.
      while(this.progress >= 1024) {
         if(this.type == 0) {
            GameEngine.sumCurve += GameEngine.segmentCurves[this.segment];
            GameEngine.sumHeight += GameEngine.segmentHeights[this.segment];
         }

         this.progress -= 1024;
         ++this.segment;
         if(this.segment >= GameEngine.segmentCount) {
            ++this.lap;
            this.segment = 0;
         }
      }

      while(this.progress < 0) {
         if(this.type == 0) {
            GameEngine.sumCurve -= GameEngine.segmentCurves[this.segment];
            GameEngine.sumHeight -= GameEngine.segmentHeights[this.segment];
         }

         this.progress += 1024;
         --this.segment;
         if(this.segment < 0) {
            this.segment = GameEngine.segmentCount - 1;
            --this.lap;
         }
      }

   }

   /**
    * Only type 1 and 3 cars lose allowance, more when the player is boosting, and never below 0.
    */
   private void decrementPenalty() {
      if(this.type == 1 || this.type == 3) {
         int penalty = 4;
         if(GameEngine.player.aiPhase == 3) {
            penalty = 5;
         } else if(GameEngine.player.aiPhase == 4) {
            penalty = 7;
         } else if(GameEngine.player.aiPhase == 5) {
            penalty = 10;
         }

         this.cooldown -= penalty;
         if(this.cooldown < 0) {
            this.cooldown = 0;
         }
      }

   }

   /**
    * Keeps value inside the open lanes using the centre-lean half-width, not the current lean.
    */
   private int clampLateral(int value) {
      int halfWidth = this.dimensions[5];
      int min = this.leftBound() + halfWidth;
      int max = this.rightBound() - halfWidth;
      if(value < min) {
         value = min;
      } else if(value > max) {
         value = max;
      }

      return value;
   }

   /**
    * Advances one car for one tick. It saves the previous position for collision checks, moves
    * speed toward targetSpeed with gear and surface based rates, moves the car sideways and
    * forward along its heading, runs jumps and landings, and finally sets nearWall and wallSide
    * from the car's edges.
    */
   private void updatePhysics(int dt) {
      this.prevLateral = this.lateral;
      this.prevProgress = this.progress;
      this.prevSegment = this.segment;
      this.prevLap = this.lap;
      int dragPenalty = 0;
      if(this.nearWall != 0) {
         switch(GameEngine.typeParams[(GameEngine.segmentType[this.segment] << 2) + 3]) {
         case 0:
            dragPenalty = 20;
            break;
         case 1:
            dragPenalty = 30;
            break;
         case 2:
            dragPenalty = 0;
            break;
         default:
            break;
         }
      }

      int slopeFactor = GameCanvas.angleToDegrees(GameEngine.segmentHeights[this.segment]);
      // Coasting deceleration drops on rough surfaces and rises with slope: maxSpeed 10000, drag
      // 20 and slope 5 give 8000*120/100 = 9600.
      int decel = this.maxSpeed * (100 - dragPenalty) / 100 * (100 + (slopeFactor << 2)) / 100;
      int accelPenalty = 0;
      if(this.nearWall != 0) {
         switch(GameEngine.typeParams[(GameEngine.segmentType[this.segment] << 2) + 3]) {
         case 0:
            accelPenalty = 10;
            break;
         case 1:
            accelPenalty = 20;
            break;
         case 2:
            accelPenalty = 0;
            break;
         default:
            break;
         }
      }

      int boostBonus = 0;
      if(this.aiPhase == 3) {
         boostBonus = 30;
      } else if(this.aiPhase == 4) {
         boostBonus = 50;
      } else if(this.aiPhase == 5) {
         boostBonus = 80;
      }

      int gearBase = this.gear <= 1?0:this.gearSpeeds[this.gear - 1];
      // Acceleration is the gear's speed band divided by its range, less surface penalty plus 30,
      // 50 or 80% for boost levels.
      int accel = (this.gearSpeeds[this.gear] - gearBase) * (100 - accelPenalty + boostBonus) / (this.gearRanges[this.gear] * 100);
      if(this.type == 1 && this.aiPhase >= 3) {
         // Racers further ahead gain extra acceleration while boosting, as their mode 1 target
         // speeds are higher too; the second-to-last slot keeps its own and the last's is zero.
         accel += accel * (GameEngine.racers.length - this.position - 2);
      }

      if(this.type == 1 || this.type == 3) {
         // Types 1 and 3 stop dead near the end of a spin, and their coasting decel is scaled by
         // gripScale.
         if(this.spinning && this.boostTimer < 4096) {
            this.targetSpeed = 0;
            this.speed = 0;
         }

         decel = decel * this.gripScale / 100;
      }

      // Above 136533, a curve trims the target by speed/800 per tick, never below 136533: at
      // 200000 the target becomes 199750. For type 0 this applies only when steering against the
      // curve outside a drift.
      if(GameEngine.segmentCurves[this.segment] != 0 && (this.type == 0 && this.driftDir == 0 && (GameEngine.segmentCurves[this.segment] > 0 && this.steerDir < 0 || GameEngine.segmentCurves[this.segment] < 0 && this.steerDir > 0) || this.type == 1 || this.type == 2 || this.type == 3) && this.speed >= 136533) {
         this.targetSpeed = this.speed - (this.speed / 100 >> 3);
         if(this.targetSpeed < 136533) {
            this.targetSpeed = 136533;
         }
      }

      if(this.driftDir != 0) {
         int driftGain = 15;
         if(this.aiPhase == 3) {
            driftGain = 24;
         } else if(this.aiPhase == 4) {
            driftGain = 30;
         } else if(this.aiPhase == 5) {
            driftGain = 45;
         }

         // Drifting adds speed each tick (more at higher boost levels) and score for type 0,
         // capped by topSpeed or the current boost cap.
         this.speedDelta = dt * GameEngine.scaled(driftGain) / GameEngine.scaledB(2000);
         if(this.type == 0) {
            GameEngine.score += (dt << 12) / 819;
         }

         this.speed += this.speedDelta;
         if(this.aiPhase <= 2 && this.speed > this.topSpeed) {
            this.speed = this.topSpeed;
         } else if(this.aiPhase == 3 && this.speed > this.speedCap) {
            this.speed = this.speedCap;
         } else if(this.aiPhase == 4 && this.speed > this.speedCap2) {
            this.speed = this.speedCap2;
         } else if(this.aiPhase == 5 && this.speed > this.speedCap3) {
            this.speed = this.speedCap3;
         }
      } else if(this.targetSpeed == 0) {
         this.speedDelta = -GameCanvas.fromFixed(decel * dt);
         if(this.aiPhase == 1) {
            this.speedDelta = 0;
         }

         this.speed += this.speedDelta;
         if(this.speed > this.topSpeed) {
            this.speed = this.topSpeed;
         }

         if(this.speed < 0) {
            this.speed = 0;
         }
      } else if(this.targetSpeed < this.speed) {
         // Slowing toward a lower target uses the acceleration figure: 1.75 times it when steering
         // against a curve, once on other curves, 0.75 times on straights.
         this.speedDelta = dt * accel;
         if(GameEngine.segmentCurves[this.segment] != 0 && this.driftDir == 0) {
            if(this.type == 0 && GameEngine.segmentCurves[this.segment] > 0 && this.steerDir < 0 || GameEngine.segmentCurves[this.segment] < 0 && this.steerDir > 0) {
               this.speed -= this.speedDelta + (this.speedDelta >> 1) + (this.speedDelta >> 2);
            } else {
               this.speed -= this.speedDelta;
            }
         } else {
            this.speed -= (this.speedDelta >> 1) + (this.speedDelta >> 2);
         }

         if(this.speed < this.targetSpeed) {
            this.speed = this.targetSpeed;
         }
      } else {
         if(slideTime > 0) {
            slideTime -= dt;
         }

         this.speed += dt * accel;
         if(this.speed > this.targetSpeed) {
            this.speed = this.targetSpeed;
         }
      }

      // speed above 250 only counts a third towards distance covered
      int effectiveSpeed = this.speed > GameEngine.scaled(250)?GameEngine.scaled(250) + (this.speed - GameEngine.scaled(250)) / 3:this.speed;
      int prevPitch;
      if(this.type == 0) {
         // steerRate is the heading: its cosine gives the sideways step and its sine the forward
         // step of this tick's distance.
         int heading = this.steerRate;
         this.spinRate = GameCanvas.mulFixed(effectiveSpeed, dt) / 40;
         int sideStep = GameCanvas.mulFixed(GameCanvas.cosine(heading), this.spinRate);
         // In a drift the sideways step is fixed instead: scaled(3) per 40 dt, or scaled(25) with
         // steerRate ±2, and all the distance goes forward.
         if(this.driftDir != 0 && this.steerRate != 0) {
            int driftStep = GameCanvas.mulFixed(GameEngine.scaled(3), dt) / 40;
            if(this.steerRate == 2 || this.steerRate == -2) {
               driftStep = GameCanvas.mulFixed(GameEngine.scaled(25), dt) / 40;
            }

            sideStep = this.steerRate > 0?driftStep:-driftStep;
         }

         // A stunned car, or the player while spinning, does not move sideways.
         if(this.stunTimer <= 0 && (this != GameEngine.player || !this.spinning)) {
            this.lateral += sideStep;
         }

         int forward = GameCanvas.fromFixed(GameCanvas.sine(heading < 0?heading + 2048:heading) * this.spinRate);
         if(this.driftDir != 0) {
            forward = this.spinRate;
         }

         this.spinRate = forward;
         prevPitch = GameEngine.segmentHeights[this.segment];
         this.moveAlongTrack(this.spinRate);
         this.pitch = GameEngine.segmentHeights[this.segment];
      } else {
         int heading = this.steerRate;
         this.spinRate = GameCanvas.mulFixed(effectiveSpeed, dt) / 40;
         int sideStep = GameCanvas.mulFixed(GameCanvas.cosine(heading), this.spinRate);
         int forward = GameCanvas.fromFixed(GameCanvas.sine(heading < 0?heading + 2048:heading) * this.spinRate);
         // The chaser steers by setting lateral directly, so the heading's sideways step is not
         // applied to it.
         if(this.type != 3) {
            this.lateral += sideStep;
         }

         prevPitch = GameEngine.segmentHeights[this.segment];
         this.moveAlongTrack(forward);
         this.pitch = GameEngine.segmentHeights[this.segment];
      }

      this.landed = false;
      if(this.airborne == 0) {
         int pitchChange;
         // A drop of more than 4 degrees in road pitch while moving forward launches the car, with
         // an upward speed from the old pitch and a height that starts from this tick's climb.
         if((pitchChange = prevPitch - this.pitch) > GameCanvas.degreesToAngle(4) && this.spinRate > 0) {
            this.vertVel = GameCanvas.cosine(prevPitch) * this.spinRate / dt;
            this.airborne = GameCanvas.fromFixed(GameCanvas.fromFixed(this.vertVel) * dt);
            this.airborne -= GameCanvas.fromFixed(GameCanvas.cosine(this.pitch) * this.progress);
            this.maxAir = this.airborne;
            this.jumpSegment = this.segment;
            this.jumpProgress = this.progress;
            if(this.type == 0 && GameEngine.easyMode) {
               this.recovering = true;
               this.recoverTimer = 4096;
            }
         }
      } else {
         this.airborne += GameCanvas.fromFixed(GameCanvas.fromFixed(this.vertVel) * dt);
         this.airborne -= GameCanvas.fromFixed(GameCanvas.cosine(this.pitch) * this.spinRate);
         if(this.airborne > this.maxAir) {
            this.maxAir = this.airborne;
         }

         // Gravity takes dt*2200 from the upward speed each tick.
         this.vertVel -= dt * 2200;
         if(this.airborne <= 0) {
            this.landed = true;
            // A landing faster than 4915200 downward bounces back at a third of that speed if
            // spinning or on flat road; otherwise the car settles. Either way landed is set for
            // this tick.
            if(this.spinning && this.speed > 0 && this.vertVel < -4915200) {
               this.vertVel = -(this.vertVel / 3);
               this.airborne = 1;
            } else if(this.vertVel < -4915200 && this.pitch == 0) {
               this.vertVel = -(this.vertVel / 3);
               this.airborne = 1;
            } else {
               this.vertVel = 0;
               this.airborne = 0;
            }

            if(this.type == 0 && GameEngine.easyMode) {
               this.recovering = false;
               this.recoverTimer = 0;
            }
         }
      }

      this.nearWall = 0;
      int leftEdge = this.lateral - this.dimensions[5 + steerIndex];
      int rightEdge = this.lateral + this.dimensions[5 - steerIndex];
      int leftLimit = this.leftBound();
      // nearWall 1 means one edge is past the open-lane limit and 2 means the whole car is; the
      // right-side check runs last, so it wins when both apply.
      if(leftEdge < leftLimit) {
         this.wallSide = 1;
         if(rightEdge < leftLimit) {
            this.nearWall = 2;
         } else {
            this.nearWall = 1;
         }
      }

      int rightLimit = this.rightBound();
      if(rightEdge > rightLimit) {
         this.wallSide = 2;
         if(leftEdge > rightLimit) {
            this.nearWall = 2;
            return;
         }

         this.nearWall = 1;
      }

   }

   /**
    * Left edge of the open lanes: -halfTrackWidth plus one laneWidth per closed left lane, for
    * example -1000 + 400 = -600 with one closed.
    */
   private int leftBound() {
      int lanes = GameEngine.segmentFlags[this.segment] & 3;
      return -GameEngine.halfTrackWidth + lanes * GameEngine.laneWidth;
   }

   private int rightBound() {
      int lanes = GameEngine.segmentFlags[this.segment] >> 2 & 3;
      return GameEngine.halfTrackWidth - lanes * GameEngine.laneWidth;
   }

   /**
    * Chooses a sideways dodge for type 1, 3 and cruising traffic cars from probed collisions with
    * the player, the chaser and other cars, and from findClearLane. It then nudges lateral by 35,
    * 60 or 45, mirrored when on the opposite side to the player. Each nudge costs scaled(10) speed
    * and stays a tenth of a lane inside the bounds.
    */
   private void steerAroundObstacle(int unused) {
      int skip = Math.abs(GameCanvas.nextRandom() % 100) > 100?1:0;
      if(this.type == 2 && (this.mode == 2 || this.mode == 3 || this.mode == 1) || skip != 0) {
         return;
      }

      int nudge = 35;
      this.targetLane = -1;
      int lane = -1;
      int nearest = 4096;
      int found;
      int dist;
      // Only type 1 cars dodge the player, and only within 4096; the nearest blocking car wins.
      if(this.type == 1 && (found = this.checkOvertake(GameEngine.player)) != -1 && (dist = Math.abs(this.distanceAhead(GameEngine.player))) < 4096) {
         lane = found;
         nearest = dist;
         this.target = GameEngine.player;
      }

      if(this.type != 3 && (found = this.checkOvertake(GameEngine.chaser)) != -1 && (dist = Math.abs(this.distanceAhead(GameEngine.chaser))) < nearest) {
         lane = found;
         nearest = dist;
         this.target = GameEngine.chaser;
      }

      // Catch-up mode (aiMode 1) ignores other AI cars.
      if(this.aiMode != 1) {
         for(int slot = 0; slot < GameEngine.racers.length; ++slot) {
            if(GameEngine.racers[slot] != this && GameEngine.racers[slot] != GameEngine.player) {
               RacerEntity other = GameEngine.racers[slot];
               if((found = this.checkOvertake(other)) != -1 && (dist = Math.abs(this.distanceAhead(other))) < nearest) {
                  lane = found;
                  nearest = dist;
                  this.target = other;
               }
            }
         }
      }

      // Under 100 away there is no room to dodge, so lane 2 moves the car neither way.
      if(nearest < 100) {
         lane = 2;
      }

      if(lane != -1) {
         this.targetLane = lane;
         this.lastSegment = this.segment;
         nudge = 60;
      } else if(this.target != null) {
         if(this.segment <= this.target.segment && (this.segment != this.target.segment || this.progress <= this.target.progress + 100)) {
            this.targetLane = 3;
            this.lastSegment = -1;
         } else {
            this.target = null;
         }
      }

      int clearNow = this.findClearLane();
      boolean sameDirection = true;
      if(this.target == null || this.target.side != this.side) {
         sameDirection = false;
      }

      // lastSegment remembers where a dodge was planned, so a car that has not yet reached that
      // segment keeps re-checking for a clear side.
      if(this.segment < this.lastSegment && clearNow == -1) {
         this.targetLane = this.findClearLane();
         if(this.lastSegment == this.segment + 1) {
            nudge = 45;
         }

         if(this.targetLane == -1) {
            this.targetLane = 3;
         }
      } else if(this.segment > this.lastSegment || this.segment == 0 || !sameDirection) {
         int clearNext = this.findClearLane();
         int clearAfter = this.findClearLane();
         if(clearNow != -1) {
            this.targetLane = clearNow;
            this.lastSegment = this.segment;
            nudge = 60;
         } else if(clearNext != -1) {
            this.targetLane = clearNext;
            this.lastSegment = this.segment + 1;
            nudge = 45;
         } else if(clearAfter != -1) {
            this.targetLane = clearAfter;
            this.lastSegment = this.segment + 2;
            nudge = 35;
         } else {
            this.targetLane = -1;
         }
      }

      if(this.targetLane == 0) {
         if(this.side == GameEngine.player.side) {
            this.lateral -= nudge;
         } else {
            this.lateral += nudge;
         }

         if(this.lateral < this.leftBound() + GameEngine.laneWidth / 10) {
            this.lateral = this.leftBound() + GameEngine.laneWidth / 10;
         } else if(this.lateral > this.rightBound() - GameEngine.laneWidth / 10) {
            this.lateral = this.rightBound() - GameEngine.laneWidth / 10;
         }

         this.speed -= GameEngine.scaled(10);
      } else if(this.targetLane == 1) {
         if(this.side == GameEngine.player.side) {
            this.lateral += nudge;
         } else {
            this.lateral -= nudge;
         }

         if(this.lateral < this.leftBound() + GameEngine.laneWidth / 10) {
            this.lateral = this.leftBound() + GameEngine.laneWidth / 10;
         } else if(this.lateral > this.rightBound() - GameEngine.laneWidth / 10) {
            this.lateral = this.rightBound() - GameEngine.laneWidth / 10;
         }

         this.speed -= GameEngine.scaled(10);
      }

      if(this.targetLane == -1) {
         this.lastSegment = -1;
      }

   }

   /**
    * Decides which side an obstacle or kind-3 pickup in the car's new segment leaves free: 0 or 1,
    * or -1 if nothing overlaps. Like update it first clamps lateral to the lane edges, and it
    * scans only on the tick the segment changes.
    */
   private int findClearLane() {
      int lane = -1;
      int left = this.dimensions[5 + steerIndex];
      int right = this.dimensions[5 - steerIndex];
      int leftEdge = this.lateral - left;
      int rightEdge = this.lateral + right;
      int leftLanes = GameEngine.segmentFlags[this.segment] & 3;
      int leftShoulder = (GameEngine.segmentFlags[this.segment] & 32) >> 5;
      int rightLanes = GameEngine.segmentFlags[this.segment] >> 2 & 3;
      int rightShoulder = (GameEngine.segmentFlags[this.segment] & 16) >> 4;
      int minLateral = -GameEngine.halfTrackWidth + leftLanes * GameEngine.laneWidth - (leftShoulder * GameEngine.laneWidth >> 1);
      int maxLateral = GameEngine.halfTrackWidth - rightLanes * GameEngine.laneWidth + (rightShoulder * GameEngine.laneWidth >> 1);
      if(this.lateral < minLateral + left) {
         this.lateral = minLateral + left;
      }

      if(this.lateral > maxLateral - right) {
         this.lateral = maxLateral - right;
      }

      if(this.prevSegment != this.segment) {
         for(int slot = 0; slot < GameEngine.objectsPerSegment; ++slot) {
            short object;
            if(((object = GameEngine.segmentObjects[this.segment * GameEngine.objectsPerSegment + slot]) & 61440) == 12288) {
               boolean mirrored = (object & 2048) != 0;
               int boundsIndex = object & 255;
               if(GameEngine.obstacleBounds[boundsIndex] == null) {
                  continue;
               }

               int obstacleLeft;
               int obstacleRight;
               if(mirrored) {
                  obstacleLeft = -GameEngine.obstacleBounds[boundsIndex][1] - GameEngine.halfTrackWidth + leftLanes * GameEngine.laneWidth;
                  obstacleRight = -GameEngine.obstacleBounds[boundsIndex][0] - GameEngine.halfTrackWidth + leftLanes * GameEngine.laneWidth;
               } else {
                  obstacleLeft = GameEngine.obstacleBounds[boundsIndex][0] + GameEngine.halfTrackWidth - leftLanes * GameEngine.laneWidth;
                  obstacleRight = GameEngine.obstacleBounds[boundsIndex][1] + GameEngine.halfTrackWidth - leftLanes * GameEngine.laneWidth;
               }

               int overlapLeft = obstacleRight - leftEdge;
               int overlapRight = rightEdge - obstacleLeft;
               if(overlapLeft <= 0 || overlapRight <= 0) {
                  continue;
               }

               // Overlapping more on the obstacle's right picks 0; otherwise the choice is
               // mirrored for cars on the opposite side to the player.
               if(overlapLeft > overlapRight) {
                  lane = 0;
                  continue;
               }

               if(overlapRight <= overlapLeft) {
                  if(this.side == GameEngine.player.side) {
                     lane = 0;
                     continue;
                  }

                  lane = 1;
                  continue;
               }
            } else {
               if((object & 61440) != 4096 || GameEngine.demo) {
                  continue;
               }

               int pickup = object & 255;
               int kind = GameEngine.trackTable[GameEngine.trackIndex][0][pickup << 3];
               int pickupLap = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 3];
               int offset = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 5];
               int state = GameEngine.trackTable[GameEngine.trackIndex][0][(pickup << 3) + 6];
               int pickupLateral = GameEngine.halfTrackWidth + offset;
               if(pickupLap != this.lap || state != 0 || kind != 3) {
                  continue;
               }

               int overlapLeft = pickupLateral + 370 - leftEdge;
               int overlapRight = rightEdge - pickupLateral;
               if(overlapLeft <= 0 || overlapRight <= 0) {
                  continue;
               }

               if(overlapLeft > overlapRight) {
                  lane = 0;
                  continue;
               }

               if(overlapRight <= overlapLeft && this.side == GameEngine.player.side) {
                  lane = 0;
                  continue;
               }
            }

            lane = 1;
         }
      }

      return lane;
   }

   /**
    * Probes for a car in the way and returns the side to dodge to: 0 when the other is moving
    * right, otherwise 1, except that a stationary other chooses by which side this car is on and
    * which way it travels. It returns -1 when nothing blocks.
    */
   private int checkOvertake(RacerEntity other) {
      int lane = -1;
      if(this.resolveCollision(other, true)) {
         if(other.prevLateral < other.lateral) {
            lane = 0;
         } else {
            if(other.prevLateral <= other.lateral) {
               if(this.lateral > other.lateral) {
                  if(this.side != GameEngine.player.side) {
                     return 0;
                  }
               } else if(this.side == GameEngine.player.side) {
                  return 0;
               }
            }

            lane = 1;
         }
      }

      return lane;
   }

   /**
    * Draws the spin-out sprite in three stages by boostTimer: above 7372, 5734 to 7372 (skipped in
    * easy mode) and the rest. Non-player cars are mirrored to face the player.
    */
   private void drawCar(int x, int y) {
      int frame = -1;
      int wheelFrame = -1;
      int shadowFrame = -1;
      boolean playerRight = GameEngine.player.lateral > this.lateral;
      boolean composite;
      if(this.boostTimer > 7372) {
         composite = true;
         if(this.type == 0) {
            frame = 0;
            wheelFrame = 0;
         } else if(this.type == 1) {
            frame = this.sprite1;
            shadowFrame = 5;
         } else if(this.type == 3) {
            frame = 18;
            shadowFrame = 5;
         } else if(this.type == 2) {
            frame = 6;
            composite = false;
         }
      } else if(this.boostTimer > 5734 && !GameEngine.easyMode) {
         if(this.type == 0) {
            frame = 27;
            wheelFrame = 7;
         } else if(this.type == 1) {
            frame = this.spriteAlt;
         } else if(this.type == 3) {
            frame = 6;
         } else if(this.type == 2) {
            frame = 6;
         }

         composite = false;
      } else {
         composite = true;
         if(this.type == 0) {
            frame = 9;
            wheelFrame = 7;
         } else if(this.type == 1) {
            frame = this.sprite2;
         } else if(this.type == 3) {
            frame = 20;
         } else if(this.type == 2) {
            frame = 6;
            composite = false;
         }
      }

      if(composite) {
         if(this.type == 0) {
            int flip = this.lateral <= 0?0:1;
            carSprites.drawFrame(GameCanvas.graphics, frame, x, y, flip);
            if(!GameEngine.easyMode || GameEngine.easyMode && frame != 9) {
               int modules = carSprites.getPartCount(frame);
               // The wheel overlay reuses the body frame's last module flip bit together with the
               // mirror flag.
               int wheelFlip = carSprites.moduleFlags(frame, modules - 1) & 1 | flip;
               if(!GameEngine.easyMode && frame == 9 && this.lateral <= 0) {
                  wheelFlip = 0;
               }

               int wheelAnim = GameEngine.frame & 1;
               if(this.speed == 0) {
                  wheelAnim = 0;
               }

               wheelSprites.drawAnimated(GameCanvas.graphics, wheelFrame, wheelAnim, x, y, wheelFlip);
            }
         }

         if(this.type == 1) {
            if(shadowFrame != -1) {
               GameEngine.drawObject(shadowFrame, this.scale, x, this.drawY, playerRight?0:1);
            }

            GameEngine.drawObjectVariant(frame, this.scale, x, y, playerRight?0:1, this.yOffset);
            return;
         }

         if(this.type == 3) {
            if(shadowFrame != -1) {
               GameEngine.drawObject(shadowFrame, this.scale, x, this.drawY, playerRight?0:1);
            }

            GameEngine.drawObjectVariant(frame, this.scale, x, y, playerRight?0:1, 8);
            return;
         }

         if(this.type == 2) {
            GameEngine.drawObject(frame, this.scale, x, y, playerRight?0:1);
            return;
         }
      } else {
         if(this.type == 0) {
            shadowSprites.drawFrame(GameCanvas.graphics, frame, x, y, this.lateral <= 0?0:1);
            return;
         }

         if(this.type == 1 || this.type == 2) {
            GameEngine.drawObjectVariant(frame, this.scale, x, y, playerRight?0:1, this.yOffset);
         }
      }

   }
}
