/*
 * Reads a server message from a DataInputStream and writes what it decodes into the shared
 * MainGameCanvas, its screens, and static tables on Monster, GameScreen and NearbyObjectTracker.
 * readGameState reads a leading mode byte. Mode 1 reads a header, the tile grid, three entry
 * layers, flagged and blocked tiles, the map image and the player's placement, then sends an
 * action back. Any other mode goes to readMonsterTypes, which reads monster, NPC and object
 * sections, resets session state, queues a 1005 message and may load a secondary module. All
 * sections read the same stream one after another, so every read must match the sender's byte
 * layout exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class MapLoader {
   /**
    * Canvas that every section writes into; set once by the constructor.
    */
   private MainGameCanvas game;
   /**
    * Each row is a pair. Column 0 is the state id passed to setState, and that id plus 24 fills
    * the second buffer. Column 1 picks the tileBuffers slot. buildTileLayers walks all ten rows
    * for each actor.
    */
   private static final byte[][] tileTable = new byte[][]{{1, 5}, {1, 4}, {0, 6}, {2, 7}, {4, 3}, {4, 1}, {3, 0}, {5, 2}, {23, 8}, {22, 9}};

   public MapLoader(MainGameCanvas game) {
      this.game = game;
   }

   /**
    * Dispatches on the first byte. Errors in the mode-1 path are caught inside and stored with a
    * "step1" prefix; anything else thrown here is only printed.
    */
   public final void readGameState(DataInputStream in) {
      try {
         byte mode;
         // Only the value 1 selects the state path; every other value, including 0 and negatives,
         // is read as monster data.
         if ((mode = in.readByte()) == 1) {
            DataInputStream stateIn = in;
            MapLoader loader = this;

            try {
               GameScreen.expValues = null;
               // The four header fields are read in a fixed order: int, int, short, short.
               loader.game.mainScreen.defaultIndex = stateIn.readInt();
               loader.game.currentMapId = stateIn.readInt();
               loader.game.playerData.pendingValue = stateIn.readShort();
               loader.game.mainScreen.baseIndex = stateIn.readShort();
               DataInputStream headerIn = stateIn;
               MapLoader headerLoader = loader;
               loader.game.mainScreen.imageList = null;
               if (headerIn != null) {
                  try {
                     // This short and the ones at 47–49 and 52 are read only to advance the
                     // stream; dropping any of them would shift every later field.
                     headerIn.readShort();
                     headerLoader.game.mainScreen.marqueeText = headerIn.readUTF();
                     GameScreen.sceneId = headerIn.readByte();
                     GameScreen.drawMode = headerIn.readByte();
                     // The tracker is created only on the first load and is kept across later
                     // loads.
                     if (headerLoader.game.mainScreen.nearbyTracker == null) {
                        headerLoader.game.mainScreen.nearbyTracker = new NearbyObjectTracker(headerLoader.game);
                     }

                     // valueE is a cell index into the row-major grid; it is turned into x and y
                     // at 79–80 and may replace selectedRow at 149.
                     headerLoader.game.mainScreen.valueE = headerIn.readShort();
                     GameScreen.weather = (byte) headerIn.readShort();

                     // Four records, each two shorts and a UTF string, are consumed and discarded.
                     for(int i = 0; i < 4; ++i) {
                        headerIn.readShort();
                        headerIn.readShort();
                        headerIn.readUTF();
                     }

                     headerIn.readShort();
                     headerLoader.game.mainScreen.mapRows = headerIn.readByte();
                     headerLoader.game.mainScreen.mapColumns = headerIn.readByte();
                     // Pixel size is cells times tile size; 20 rows with a tileHeight of 16 would
                     // give a mapHeight of 320. The (short) cast wraps any result above 32767.
                     headerLoader.game.mainScreen.mapHeight = (short)(headerLoader.game.mainScreen.mapRows * GameScreen.tileHeight);
                     headerLoader.game.mainScreen.mapWidth = (short)(headerLoader.game.mainScreen.mapColumns * GameScreen.tileWidth);
                     headerLoader.game.mainScreen.variantCode = headerIn.readByte();
                     // The grid is row-major with mapRows*mapColumns cells, so cell i sits at
                     // column i % mapColumns and row i / mapColumns.
                     headerLoader.game.mainScreen.tileMap = new short[headerLoader.game.mainScreen.mapRows * headerLoader.game.mainScreen.mapColumns];
                     headerLoader.game.mainScreen.hpValues = null;

                     byte type;
                     for(int i = 0; i < headerLoader.game.mainScreen.mapRows * headerLoader.game.mainScreen.mapColumns; ++i) {
                        headerLoader.game.mainScreen.tileMap[i] = headerIn.readShort();
                        // Masking with 0x7800 and shifting right by 11 yields bits 11–14 as a
                        // value from 0 to 15. For example, the cell 0x1803 gives 3. The last
                        // non-zero cell in the grid decides typeCode.
                        if ((type = (byte)((headerLoader.game.mainScreen.tileMap[i] & '\u7800') >> 11)) > 0) {
                           headerLoader.game.mainScreen.typeCode = type;
                        }
                     }

                     // The per-cell hp block is sent only when variantCode is above 1; otherwise
                     // hpValues stays null.
                     if (headerLoader.game.mainScreen.variantCode > 1) {
                        headerLoader.game.mainScreen.hpValues = new short[headerLoader.game.mainScreen.mapRows * headerLoader.game.mainScreen.mapColumns];

                        for(int i = 0; i < headerLoader.game.mainScreen.mapRows * headerLoader.game.mainScreen.mapColumns; ++i) {
                           headerLoader.game.mainScreen.hpValues[i] = headerIn.readShort();
                        }
                     }

                     // A pending inventory count is consumed here, and moveX/moveY are set from
                     // valueE. With valueE 45 and 20 columns, that is column 5 and row 2, so x is
                     // 5*tileWidth and y is 2*tileHeight.
                     if (headerLoader.game.startScreen != null && headerLoader.game.startScreen.inventory != null && headerLoader.game.startScreen.inventory.pendingCount > 0) {
                        headerLoader.game.startScreen.inventory.pendingCount = 0;
                        headerLoader.game.moveX = (short)(headerLoader.game.mainScreen.valueE % headerLoader.game.mainScreen.mapColumns * GameScreen.tileWidth);
                        headerLoader.game.moveY = (short)(headerLoader.game.mainScreen.valueE / headerLoader.game.mainScreen.mapColumns * GameScreen.tileHeight);
                     }
                  } catch (Exception e) {
                     // A header failure is only printed; reading continues from wherever the
                     // stream stopped, so later fields may be misaligned.
                     e.printStackTrace();
                  }
               }

               loader.game.playBgm();
               stateIn.readShort();
               DataInputStream tileIn = stateIn;
               MapLoader tileLoader = loader;

               try {
                  byte layer;
                  short count;
                  // Three layers are always allocated, but a layer stays null when its count is 0
                  // (see 123).
                  tileLoader.game.mainScreen.mapData = new short[3][][];
                  tileLoader.game.mainScreen.boolGrid = new boolean[3][];
                  layer = 0;

                  // Layers 0, 1 and 2 are read first. On the fourth pass the loop reads the
                  // flagged-tile list and the blocked-id list, then exits.
                  while(true) {
                     if (layer >= 3) {
                        count = tileIn.readShort();

                        for(int i = 0; i < count; ++i) {
                           short tileIndex = tileIn.readShort();

                           try {
                              // ORing with -32768 sets bit 15 and makes the cell negative. An
                              // index outside the grid throws, and the exception is printed per
                              // entry without stopping the loop.
                              tileLoader.game.mainScreen.tileMap[tileIndex] |= -32768;
                           } catch (Exception e) {
                              System.out.println("index:" + tileIndex + " " + tileLoader.game.mainScreen.tileMap.length);
                           }
                        }

                        count = tileIn.readShort();
                        // blockedIds is replaced on every load; a count of 0 leaves an empty
                        // array.
                        tileLoader.game.mainScreen.blockedIds = new short[count];

                        for(int i = 0; i < count; ++i) {
                           short blockedId = tileIn.readShort();
                           tileLoader.game.mainScreen.blockedIds[i] = blockedId;
                        }
                        break;
                     }

                     // Readers of mapData and boolGrid must expect null for a layer whose count
                     // was 0 or negative.
                     if ((count = tileIn.readShort()) > 0) {
                        tileLoader.game.mainScreen.mapData[layer] = new short[count][3];
                        tileLoader.game.mainScreen.boolGrid[layer] = new boolean[count];

                        for(int i = 0; i < count; ++i) {
                           // Each entry is three shorts followed by one flag byte; only the byte
                           // value 1 counts as true.
                           tileLoader.game.mainScreen.mapData[layer][i][0] = tileIn.readShort();
                           tileLoader.game.mainScreen.mapData[layer][i][1] = tileIn.readShort();
                           tileLoader.game.mainScreen.mapData[layer][i][2] = tileIn.readShort();
                           tileLoader.game.mainScreen.boolGrid[layer][i] = tileIn.readByte() == 1;
                        }
                     }

                     ++layer;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // The map image section comes next in the stream, so this call must stay between
               // the layers and selectedRow.
               loader.loadMapData(stateIn);
               // selectedRow is the player's cell index, decoded into pixels at 152–153.
               loader.game.mainScreen.selectedRow = stateIn.readShort();
               // Tick stamps of -1, a null target and a follow index of -1 clear the player's
               // tracking state from the previous map.
               loader.game.playerData.lastTickA = -1L;
               loader.game.playerData.lastTickB = -1L;
               loader.game.playerData.lastTarget = null;
               loader.game.playerData.followIndex = -1;
               // A locked screen takes the header's valueE as the player's cell instead of the
               // value just read, and the lock is released.
               if (loader.game.mainScreen.locked) {
                  loader.game.mainScreen.locked = false;
                  loader.game.mainScreen.selectedRow = loader.game.mainScreen.valueE;
               }

               // With selectedRow 45 and 20 columns, posX is 5*tileWidth and posY is 2*tileHeight.
               loader.game.playerData.posX = (short)(loader.game.mainScreen.selectedRow % loader.game.mainScreen.mapColumns * GameScreen.tileWidth);
               loader.game.playerData.posY = (short)(loader.game.mainScreen.selectedRow / loader.game.mainScreen.mapColumns * GameScreen.tileHeight);
               // When touchEnabled is set, it is consumed here. The position saved at 79–80
               // replaces the computed one, and the sect's sprite gets action frame 2 for the
               // current facing.
               if (loader.game.touchEnabled) {
                  loader.game.touchEnabled = false;
                  loader.game.playerData.posX = loader.game.moveX;
                  loader.game.playerData.posY = loader.game.moveY;
                  loader.game.actorSprites[((Player)loader.game.playerData).sect].setState(Fighter.actionFrameId((byte)2, loader.game.playerData.frameCounter, loader.game.playerData.appearance), 0, loader.game.playerData.timers);
               }

               // setPosition runs once, after the final choice of position.
               loader.game.playerData.setPosition(loader.game.playerData.posX, loader.game.playerData.posY);
               if (!loader.game.mainScreen.locked) {
                  // Within two tiles of the left edge the player gets facing 1; within two tiles
                  // of the right edge, facing 3. With tileWidth 16 and mapWidth 640, that means
                  // posX <= 32 or posX >= 608.
                  if (loader.game.playerData.posX <= 2 * GameScreen.tileWidth) {
                     loader.game.playerData.frameCounter = 1;
                     ((Player)loader.game.playerData).direction = 1;
                  } else if (loader.game.playerData.posX >= loader.game.mainScreen.mapWidth - 2 * GameScreen.tileWidth) {
                     loader.game.playerData.frameCounter = 3;
                     ((Player)loader.game.playerData).direction = 3;
                  }
               }

               loader.game.mainScreen.loadingText = stateIn.readUTF();
               // One int per screen column, all set to the same fixed value; readSecModData later
               // sets this buffer back to null.
               loader.game.rowBuffer = new int[MainGameCanvas.screenWidth];

               for(int i = 0; i < loader.game.rowBuffer.length; ++i) {
                  loader.game.rowBuffer[i] = -1433958521;
               }

               ((BaseScreen)loader.game.mainScreen).screenCode = 4;
               // In move state 0 the player resumes auto-pathing if autoMove is set. Any other
               // move state is reset to 0 and the popup is closed.
               if (loader.game.playerData.moveState == 0) {
                  if (loader.game.playerData.autoMove) {
                     loader.game.playerData.moveState = 0;
                     loader.game.playerData.pathToWaypoint(true);
                  }
               } else {
                  loader.game.playerData.moveState = 0;
                  loader.game.mainScreen.clearPopup();
               }
            } catch (Exception e) {
               // A failure skips the rest of this path, but the action at 193 is still sent.
               MainGameCanvas.errorMessage = "step1 " + e.toString();
            }

            // Runs whether or not the state path succeeded. The loadingData flag is sent and then
            // cleared, and the sequence number is reset to -1.
            this.game.sendAction((byte)2, (byte)0, this.game.loadingData);
            this.game.loadingData = false;
            this.game.sequenceNo = -1;
         } else {
            this.readMonsterTypes(in);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Chooses where the map image comes from: the stream, a bundled resource, or a locally saved
    * copy. The result goes into iconImages[0].
    */
   private void loadMapData(DataInputStream in) {
      // This default applies only if the flag byte below cannot be read.
      boolean fromStream = !this.game.mainScreen.dirty2;

      try {
         fromStream = in.readByte() == 1;
      } catch (Exception e) {
      }

      if (fromStream) {
         try {
            System.out.println(this.game.currentMapId);
            // The image arrives as an int length followed by that many bytes.
            byte[] data = new byte[in.readInt()];
            in.readFully(data, 0, data.length);
            boolean isNew = true;

            byte index;
            // The map is new when none of the first shortcutCount keys equals column 0 of its
            // mapTable row.
            for(index = 0; index < this.game.shortcutCount; ++index) {
               if (this.game.mapTable[this.game.currentMapId][0] == this.game.shortcutKeys[index]) {
                  isNew = false;
               }
            }

            int slot;
            // The image is recorded only when the map is new and saveMapData returns a slot above
            // 0. The key is stored at that returned slot, not at the old count.
            if (isNew && (slot = MainGameCanvas.saveMapData(data)) > 0) {
               ++this.game.shortcutCount;
               this.game.shortcutKeys[slot] = (byte)this.game.mapTable[this.game.currentMapId][0];
               this.game.saveOptions();
            }

            // The received bytes become the image whether or not they were saved.
            this.game.iconImages[0] = this.game.createImageFromBytes(data);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         // A cached key marks the screen dirty with finished false, which means the local copy is
         // used below.
         for(byte index = 0; index < this.game.shortcutCount; ++index) {
            if (this.game.shortcutKeys[index] == this.game.mapTable[this.game.currentMapId][0]) {
               this.game.mainScreen.dirty2 = true;
               this.game.mainScreen.finished = false;
            }
         }

         // A bundled module overrides the cache: finished becomes true and the resource path is
         // used instead.
         if (this.game.hasBundledMapModule(this.game.currentMapId)) {
            this.game.mainScreen.dirty2 = true;
            this.game.mainScreen.finished = true;
         }

         try {
            if (this.game.mainScreen.finished) {
               // The resource path is "/map/" followed by the map key and ".yy".
               this.game.iconImages[0] = this.game.loadImageRes("/map/" + this.game.mapTable[this.game.currentMapId][0] + ".yy");
            } else {
               // When no saved key matches, iconImages[0] keeps its previous image.
               for(byte index = 0; index < this.game.shortcutCount; ++index) {
                  if (this.game.mapTable[this.game.currentMapId][0] == this.game.shortcutKeys[index]) {
                     this.game.iconImages[0] = this.game.createImageFromBytes(MainGameCanvas.loadMapData(index));
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Reads the sprite grid from a secondary module stream and releases the rowBuffer filled during
    * the state path. Failures are recorded with a "secmod" prefix.
    */
   public final void readSecModData(DataInputStream in) {
      try {
         this.game.mainScreen.imageGrid = this.game.readSprites(in, false);
         this.game.rowBuffer = null;
      } catch (Exception e) {
         e.printStackTrace();
         MainGameCanvas.errorMessage = "secmod " + e.toString();
      }

   }

   /**
    * Reads the NPC section when its presence byte is positive. Any exception is swallowed, which
    * leaves the stream mid-section for readObjects.
    */
   private void readNpcs(DataInputStream in) {
      try {
         byte present;
         if ((present = in.readByte()) > 0) {
            // The drawer is created only once and reused; loadFrom consumes its sprite data from
            // the stream.
            if (this.game.mainScreen.npcDrawer == null) {
               this.game.mainScreen.npcDrawer = new SpriteDrawer(this.game);
            }

            this.game.mainScreen.npcDrawer.loadFrom(in, false);
            // Portrait data is handled only in figure mode 0. In other modes no image bytes are
            // read, so the stream must not contain them.
            if (OptionsMenu.npcFigure == 0) {
               short length;
               byte[] data;
               // Bundled NPCs load portraits from /map/npc.mod and clear iconImages[1]. Otherwise
               // the portraits are cleared and a short-length-prefixed image is read from the
               // stream.
               if (MainGameCanvas.hasBundledNpcs(this.game.currentMapId)) {
                  this.game.iconImages[1] = null;
                  DataInputStream npcStream = new DataInputStream(this.getClass().getResourceAsStream("/map/npc.mod"));
                  this.game.mainScreen.portraitImages = this.game.readSprites(npcStream, false);
                  npcStream.close();
               } else {
                  this.game.mainScreen.portraitImages = null;
                  data = new byte[length = in.readShort()];
                  in.readFully(data);
                  this.game.iconImages[1] = this.game.createImageFromBytes(data);
               }
            }

            // The count is a signed byte, so one section holds at most 127 NPCs.
            short count = (short)in.readByte();
            this.game.mainScreen.npcs = new ActorData[count];

            for(int i = 0; i < count; ++i) {
               ActorData npc;
               (npc = new ActorData()).id = in.readShort();
               // Fields follow the id in this order: UTF, short, short, byte, byte, byte, byte,
               // short, UTF. attack and defense are sign-extended from bytes.
               npc.name = in.readUTF();
               npc.x = in.readShort();
               npc.y = in.readShort();
               npc.animGroup = in.readByte();
               npc.attack = (short)in.readByte();
               npc.defense = (short)in.readByte();
               npc.rarity = in.readByte();
               npc.speed = in.readShort();
               npc.description = in.readUTF();
               // The five-slot animation state starts with slot 1 at -1 before setState fills it;
               // without a drawer it stays that way.
               npc.animState = new int[5];
               npc.animState[1] = -1;
               if (this.game.mainScreen.npcDrawer != null) {
                  this.game.mainScreen.npcDrawer.setState(npc.animGroup, 0, npc.animState);
               }

               this.game.mainScreen.npcs[i] = npc;
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Reads the object section when its presence byte is positive. A second byte chooses stream
    * data (1) or a bundled resource.
    */
   private void readObjects(DataInputStream in) {
      try {
         byte present;
         if ((present = in.readByte()) > 0) {
            boolean fromStream = in.readByte() == 1;
            if (!fromStream) {
               // With stream data absent and no bundled objects, objectDrawer and iconImages[7]
               // keep whatever they held before.
               if (this.game.hasBundledObjects(this.game.currentMapId)) {
                  this.game.mainScreen.objectDrawer = new SpriteDrawer(this.game);
                  // Both bundled paths use column 3 of the map's table row: "/dat/<key>.mdat" for
                  // the drawer and "/img/<key>.myy" for the image.
                  this.game.mainScreen.objectDrawer.loadFrom(new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer("/dat/")).append(this.game.mapTable[this.game.currentMapId][3]).append(".mdat").toString())), false);
                  this.game.iconImages[7] = this.game.loadImageRes("/img/" + this.game.mapTable[this.game.currentMapId][3] + ".myy");
               }
            } else {
               this.game.mainScreen.objectDrawer = new SpriteDrawer(this.game);
               this.game.mainScreen.objectDrawer.loadFrom(in, false);
               short length;
               // The stream image is a short length followed by that many bytes.
               byte[] data = new byte[length = in.readShort()];
               in.readFully(data);
               this.game.iconImages[7] = this.game.createImageFromBytes(data);
            }

            // The count is a signed byte, like the NPC count.
            int count = in.readByte();
            this.game.mainScreen.objects = new ActorData[count];

            for(int i = 0; i < count; ++i) {
               ActorData object;
               (object = new ActorData()).id = in.readShort();
               object.x = in.readShort();
               object.y = in.readShort();
               object.animGroup = in.readByte();
               object.attack = (short)in.readByte();
               object.defense = (short)in.readByte();
               object.animState = new int[5];
               object.animState[1] = -1;
               if (this.game.mainScreen.objectDrawer != null) {
                  // Each object starts on a random frame from 0 to frameCount-1, so a group of 4
                  // frames gives 0 to 3.
                  int frame = MainGameCanvas.randomBetween(0, this.game.mainScreen.objectDrawer.getFrameCount(object.animGroup) - 1);
                  this.game.mainScreen.objectDrawer.setState(object.animGroup, frame, object.animState);
               }

               this.game.mainScreen.objects[i] = object;
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * For each of four actor sprites and all ten tileTable rows, slot 1 of both buffers is set to
    * -1 first. setState then fills buffer 0 with the row's state and buffer 1 with that state plus
    * 24. Failures are only printed.
    */
   private void buildTileLayers() {
      try {
         byte actor;
         for(actor = 0; actor < 4; ++actor) {
            for(byte entry = 0; entry < 10; ++entry) {
               this.game.startScreen.tileBuffers[actor][0][tileTable[entry][1]][0][1] = -1;
               this.game.startScreen.tileBuffers[actor][1][tileTable[entry][1]][0][1] = -1;
               this.game.actorSprites[actor].setState(tileTable[entry][0], 0, this.game.startScreen.tileBuffers[actor][0][tileTable[entry][1]][0]);
               this.game.actorSprites[actor].setState(tileTable[entry][0] + 24, 0, this.game.startScreen.tileBuffers[actor][1][tileTable[entry][1]][0]);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads monster types, then NPCs and objects, then finishes the load. Errors outside the inner
    * monster block stop the method and are stored with a "step2" prefix.
    */
   private void readMonsterTypes(DataInputStream in) {
    try {
        try {
            // Number of monster types
            Monster.defaultLevel = in.readByte();
            
            // A count of 0 or less allocates nothing and leaves the previous tables in place.
            if (Monster.defaultLevel > 0) {
                // Initialize arrays with defaultLevel count
                this.game.mainScreen.intListS = new int[Monster.defaultLevel];
                this.game.mainScreen.intListT = new int[Monster.defaultLevel];
                this.game.mainScreen.levels = new SpriteDrawer[Monster.defaultLevel];
                // Each [i][1][1] entry is only a placeholder until readSprites replaces frames[i].
                Monster.frames = new Image[Monster.defaultLevel][1][1];
                Monster.maxHealth = new short[Monster.defaultLevel];
                Monster.names = new String[Monster.defaultLevel];
                Monster.attackValues = new byte[Monster.defaultLevel];
                Monster.defense = new int[Monster.defaultLevel];
                Monster.speedBase = new byte[Monster.defaultLevel];
                Monster.unusedValues = new byte[Monster.defaultLevel];
                Monster.armorValues = new byte[Monster.defaultLevel];
                Monster.widths = new byte[Monster.defaultLevel];
                Monster.heights = new byte[Monster.defaultLevel];
                Monster.nameHiddenValues = new byte[Monster.defaultLevel];
                Monster.aggressionValues = new byte[Monster.defaultLevel];
                
                // Read data for each monster
                for (int i = 0; i < Monster.defaultLevel; i++) {
                    // A record is a short, a UTF string, a byte, an int, then seven bytes. Armor
                    // is read before unusedValues, which differs from the order of allocation.
                    Monster.maxHealth[i] = in.readShort();
                    Monster.names[i] = in.readUTF();
                    Monster.attackValues[i] = in.readByte();
                    Monster.defense[i] = in.readInt();
                    Monster.speedBase[i] = in.readByte();
                    Monster.armorValues[i] = in.readByte();
                    Monster.unusedValues[i] = in.readByte();
                    Monster.widths[i] = in.readByte();
                    Monster.heights[i] = in.readByte();
                    
                    // Override sizes for special monster figure mode
                    if (OptionsMenu.monsterFigure == 1) {
                        // The fixed 20x40 size is applied after the width and height bytes are
                        // read, so the stream stays aligned.
                        Monster.widths[i] = 20;
                        Monster.heights[i] = 40;
                    }
                    
                    Monster.nameHiddenValues[i] = in.readByte();
                    Monster.aggressionValues[i] = in.readByte();
                    
                    // The per-type list starts at the type's maxHealth, and its companion list
                    // starts at 0.
                    this.game.mainScreen.intListS[i] = Monster.maxHealth[i];
                    this.game.mainScreen.intListT[i] = 0;
                    
                    // Load monster sprites
                    if (this.game.mainScreen.levels[i] == null) {
                        this.game.mainScreen.levels[i] = new SpriteDrawer(this.game);
                    }
                    // Sprite data follows each record. Offsets 0–3 are then set to a box from
                    // (0,0) with the type's width and height.
                    this.game.mainScreen.levels[i].loadData(in, false, true, false);
                    this.game.mainScreen.levels[i].offsets[0] = 0;
                    this.game.mainScreen.levels[i].offsets[1] = 0;
                    this.game.mainScreen.levels[i].offsets[2] = Monster.widths[i];
                    this.game.mainScreen.levels[i].offsets[3] = Monster.heights[i];
                    
                    // Load monster image
                    if (OptionsMenu.monsterFigure == 0) {
                        // The bundled image path is built from the maxHealth value:
                        // "/map/monster<maxHealth>.mod".
                        if (this.game.hasBundledMonsters(this.game.currentMapId)) {
                            // Load the monster image from a bundled resource
                            StringBuffer sb = new StringBuffer();
                            sb.append("/map/monster").append(Monster.maxHealth[i]).append(".mod");
                            DataInputStream monsterStream = new DataInputStream(
                                getClass().getResourceAsStream(sb.toString()));
                            Monster.frames[i] = this.game.readSprites(monsterStream, false);
                            monsterStream.close();
                        } else {
                            // Read monster image from the stream
                            byte[] modData = new byte[in.readShort()];
                            // In the stream case, the image is a short-length block decoded
                            // through a separate byte-array stream, so that decoding cannot
                            // advance the main stream.
                            in.readFully(modData);
                            
                            ByteArrayInputStream byteArray = new ByteArrayInputStream(modData);
                            DataInputStream modInput = new DataInputStream(byteArray);
                            Monster.frames[i] = this.game.readSprites(modInput, false);
                        }
                    } else {
                        // Use default monster image
                        this.game.mainScreen.levels[i].loadData(
                            new DataInputStream(getClass().getResourceAsStream("/dat/m.dat")),
                            true, true, false);
                        // In figure mode other than 0, the drawer is reloaded from /dat/m.dat and
                        // the frames come from /map/m.mod; no image bytes are read from the
                        // stream.
                        DataInputStream figureStream = new DataInputStream(getClass().getResourceAsStream("/map/m.mod"));
                        Monster.frames[i] = this.game.readSprites(figureStream, false);
                        figureStream.close();
                    }
                }
            }
        } catch (Exception e) {
            // A monster failure is only printed, and the NPC section is read from wherever the
            // stream stopped.
            e.printStackTrace();
        }
        
        // Call remaining methods
        this.readNpcs(in);
        this.readObjects(in);
        
        // The player's drawer and colors both come from the actor sprite chosen by the player's
        // sect.
        this.game.playerData.setDrawer(this.game.actorSprites[((Player) this.game.playerData).sect]);
        this.game.playerData.setColors(this.game.actorSprites[((Player) this.game.playerData).sect]);
        
        this.buildTileLayers();
        
        // Read NearbyObjectTracker data
        this.game.mainScreen.valueD = (short) in.readByte();
        // Creates valueD empty Monster slots for the tracker; a count of 0 or less clears the
        // shared array.
        if (this.game.mainScreen.valueD > 0) {
            NearbyObjectTracker.objects = new Monster[this.game.mainScreen.valueD];
            for (byte i = 0; i < NearbyObjectTracker.objects.length; i++) {
                NearbyObjectTracker.objects[i] = new Monster(this.game);
            }
        } else {
            NearbyObjectTracker.objects = null;
        }
        
        // Final initialization
        this.game.startScreen.loadPhase = 7;
        // loadPhase is set to 7 just above and back to 0 below, so the steps in between run while
        // it is 7.
        this.game.touchEnabled = false;
        
        // A positive value for key 16 makes the player leave that mode before the session resets.
        if (this.game.playerData.getValue((byte) 16) > 0) {
            this.game.playerData.cancelMode();
        }
        
        this.game.saving = false;
        
        // The session is reset unless the screen is showing a notice.
        if (((BaseScreen) this.game.mainScreen).screenCode != GameScreen.NOTICE_STATE) {
            this.game.mainScreen.resetSession();
        }
        
        this.game.startScreen.loadPhase = 0;
        
        // Send message 1005
        try {
            // The queued message is the short 1005 followed by the byte -14; any failure while
            // building or queueing it is ignored.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeShort(1005);
            dataOut.writeByte(-14);
            NetworkClient.enqueue(byteOut.toByteArray());
            dataOut.close();
        } catch (Exception ex) {
            // Ignore exception
        }
        
        // A non-zero buildingDisplay option ends the load here, without the secondary module.
        if (OptionsMenu.buildingDisplay != 0) {
            return;
        }
        
        // When the map is not usable, the data stage returns to 0 and the state is saved instead
        // of loading a module.
        if (!this.game.mainScreen.canUse(this.game.currentMapId)) {
            this.game.mainScreen.dataStage = 0;
            this.game.mainScreen.saveState();
        } else {
            // A bundled map reads "/map/<key>.mod". Otherwise every extraKeys entry that matches
            // the map key loads its saved module, and with no match nothing is loaded.
            if (this.game.hasBundledMapModule(this.game.currentMapId)) {
                StringBuffer filePath = new StringBuffer();
                filePath.append("/map/").append(this.game.mapTable[this.game.currentMapId][0]).append(".mod");
                DataInputStream skillStream = new DataInputStream(
                    getClass().getResourceAsStream(filePath.toString()));
                this.readSecModData(skillStream);
                try {
                    skillStream.close();
                } catch (Exception ex) {
                }
            } else {
                for (byte i = 0; i < this.game.extraKeyCount; i++) {
                    if (this.game.mapTable[this.game.currentMapId][0] == this.game.extraKeys[i]) {
                        byte[] modData = MainGameCanvas.loadMapModData(i);
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(modData);
                        DataInputStream extraStream = new DataInputStream(byteStream);
                        this.readSecModData(extraStream);
                    }
                }
            }
        }
    } catch (Exception e) {
        // Stored with a "step2" prefix rather than printed.
        MainGameCanvas.errorMessage = "step2 " + e.toString();
    }
}
}
