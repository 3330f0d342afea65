/**
 * The loaded mission and its play rules. GameCanvas fills the level arrays, calls startLevel once
 * the level is read and refresh every tick of play, and draws what computeView switches on.
 */
public class World {
    /**
     * Key masks: isPressed is given one of them or an or of several, as endPanelKeys does with
     * FIRE | SOFT_LEFT.
     */
    static final int FIRE = 262656;
    static final int LEFT = 260;
    static final int RIGHT = 1032;
    static final int UP = 65;
    static final int DOWN = 4098;
    static final int GRENADE = 16;
    static final int SCAN = 32768;
    static final int SOFT_LEFT = 65536;
    static final int SOFT_RIGHT = 131072;
    static final int MAGAZINE = 8;
    /**
     * Indexed by record; every loop skips null slots, and props[8] is the health that decides who
     * is alive.
     */
    static Entity[] entities;
    /** Rooms: left, top, right and bottom in pixels. */
    static short[][] bboxes;
    /** The doors of each room, and how many. */
    static byte[][] groups;
    static byte[] groupLinkCount;
    /** Doors: tile, the two rooms, and whether it is locked. */
    static short[] tileX;
    static short[] tileY;
    static byte[] tileGroupA;
    static byte[] tileGroupB;
    static boolean[] linkLocked;
    /** Record index to door. */
    static byte[] recordLink;
    /**
     * One byte per cell in row order: bit 1 blocks movement and bit 2 blocks sight, and openDoor
     * clears both.
     */
    static byte[] tileFlags;
    static int mapCols;
    static int mapRows;
    static int tileSize;
    /**
     * Pixels become cells by shifting right by this, so with 4 a pixel x of 40 lies in column 2.
     */
    static int tileShift;
    static short maxScrollX;
    static short maxScrollY;
    static Entity emitter;
    /**
     * The sprite sortDrawList places on the operative in hit, in the last draw-list slot.
     */
    static Entity hitEntity;
    static Entity gadget;
    static Entity cursorEntity;
    /**
     * focus() moves this onto the focus each tick.
     */
    static Entity markerEntity;
    /**
     * The sprite slot given to anyone downed; follow leaves these out of the radar.
     */
    static byte bodySlot;
    /** Door sprites: closed, locked, open. */
    static Entity[] gates;
    /**
     * The kind 0 record: props[1] is the time, props[2] goes to view[13], props[3] to view[6] and
     * props[4] picks the opening radio message.
     */
    static Entity levelInfo;
    /**
     * When set, a level starts with 4 grenades instead of 2.
     */
    static boolean canContinue;
    /**
     * [0] score, [1] time, [2] team size, [3] lost, [4] wounded, [8] hostiles down, [9] shots and
     * [10] hits.
     */
    static int[] counters = new int[11];
    static int worldX;
    static int worldY;
    /**
     * Draw list in y order from drawFirst through drawNext; -1 ends it. Door t sits at
     * entities.length + t and the hit sprite last.
     */
    static Entity[] drawList;
    static short[] drawNext;
    static short drawFirst = -1;
    /** Record indexes of the covers still dark. */
    static short[] darkCovers;
    static int darkCoverCount;
    static int[][] radarBlips = new int[20][3];
    static int radarCount;
    /**
     * Grenade blasts queued in fxX and fxY; act drops any beyond 4.
     */
    static int pendingFx;
    static short[] fxX = new short[4];
    static short[] fxY = new short[4];
    static String[] messageLines;
    static int pauseTicks;
    static int timeLeft;
    /**
     * Counts down every tick, even while play is frozen; endPanelKeys ignores keys until it
     * reaches 0.
     */
    static int fadeTimer;
    static int magazines;
    /**
     * Per-layer values that decide what is drawn; 0 and 1 hold the camera.
     */
    static int[] view = new int[19];
    /**
     * refresh counts down only timers 2 and 3.
     */
    static int[] timers = new int[4];
    static boolean scanMode;
    /** Ticks left on the device the lead works. */
    static int progress = 60;
    /** The operative hit this tick, under hitEntity. */
    static Entity hit;

    static void setLayer(int value, int layer) {
        view[layer] = value;
    }

    static int[] computeView() {
        view[0] = worldX;
        view[1] = worldY;
        return view;
    }

    static void setTimer(byte id, int ticks) {
        timers[id] = ticks;
    }

    /**
     * 1 when the cell at x, y has none of mask's bits, 0 when it has one or lies off the map.
     */
    static int checkZone(int x, int y, boolean inPixels, int mask) {
        if (inPixels) {
            x >>= tileShift;
            y >>= tileShift;
        }
        // A cell off the map, or any cell before tileFlags is loaded, counts as blocked, so
        // movement and sight stop at the edges.
        if (tileFlags == null || x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return 0;
        }
        // Example: with mapCols 20, cell (2, 4) reads index 82, and a mask of 1 against a byte of
        // 3 gives 0.
        return (tileFlags[y * mapCols + x] & mask) == 0 ? 1 : 0;
    }

    /**
     * Starts the loaded level; retry skips the opening radio message.
     */
    static void startLevel(boolean retry) {
        int team = 0;
        int foes = 0;
        int covers = 0;
        PlayerEntity last = null;
        Entity.team.removeAllElements();
        PlayerEntity.firstEntity = null;
        // The first pass finds levelInfo, links the operatives in record order, and counts
        // hostiles and covers; phase = team++ & 3 gives five operatives the phases 0, 1, 2, 3, 0.
        // A PlayerEntity is taken as an operative before its kind is checked.
        for (int i = 0; i < entities.length; ++i) {
            Entity e = entities[i];
            if (e == null) continue;
            if (e.kind == 0) {
                levelInfo = e;
            } else if (e instanceof PlayerEntity) {
                PlayerEntity p = (PlayerEntity)e;
                p.type = p.kind;
                p.phase = team++ & 3;
                if (last == null) {
                    PlayerEntity.firstEntity = p;
                } else {
                    last.nextEntity = p;
                }
                last = p;
                Entity.team.addElement(p);
            } else if (e instanceof EnemyEntity) {
                ++foes;
            } else if (e.kind == 3) {
                ++covers;
            } else if (e.kind == 5) {
                view[8] = 1;
            }
        }
        // Counters start fresh each time, so a retry carries no counts over.
        counters = new int[11];
        counters[2] = team;
        EnemyEntity.count = foes;
        EnemyEntity.posX = new short[foes];
        EnemyEntity.posY = new short[foes];
        EnemyEntity.radius = new short[foes];
        darkCovers = new short[covers];
        darkCoverCount = 0;
        // One slot per record, one per door at entities.length + t, and one last slot for the hit
        // sprite.
        drawList = new Entity[entities.length + linkLocked.length + 1];
        drawNext = new short[drawList.length];
        int n = 0;
        // The second pass puts covers in darkCovers instead of the draw list and leaves out
        // levelInfo; everything else keeps its record index in drawList.
        for (int i = 0; i < entities.length; ++i) {
            Entity e = entities[i];
            if (e == null) continue;
            if (e.kind == 3) {
                darkCovers[darkCoverCount++] = (short)i;
            } else if (e.kind != 0) {
                drawList[n++] = e;
            }
        }
        for (int t = 0; t < linkLocked.length; ++t) {
            Entity d = new Entity();
            d.kind = 15;
            // The door sits at its cell's bottom edge so it sorts by its base: tileY 3 with
            // tileShift 4 gives y 64.
            d.x = (short)(tileX[t] << tileShift);
            d.y = (short)(tileY[t] + 1 << tileShift);
            // gates[1] is the locked sprite and gates[0] the closed one.
            d.slot = gates[linkLocked[t] ? 1 : 0].slot;
            drawList[entities.length + t] = d;
        }
        // A kind 0 record must have set levelInfo, or this throws.
        short[] p = levelInfo.props;
        view[13] = p[2];
        view[6] = p[3];
        timeLeft = p[1];
        view[17] = timeLeft > 0 ? 1 : 0;
        view[9] = 1;
        view[10] = 1;
        view[11] = 1;
        // lead comes after view[13] is set, because with no operative it turns that layer off
        // again.
        lead();
        PlayerEntity.reloadTicks = 0;
        Entity.ammo = MAGAZINE;
        magazines = 3;
        Entity.grenades = canContinue ? 4 : 2;
        statusBar();
        // A retry, or a props[4] of 0, gets only the start message on the HUD.
        if (!retry && p[4] != 0) {
            messageLines = GameCanvas.split(GameCanvas.menuLabels[p[4]], "#");
            view[5] = 1;
            // pauseTicks freezes refresh until fire dismisses the message.
            pauseTicks = 1;
        } else {
            GameCanvas.showHudMessage((short)79, (byte)4, 0);
        }
        // follow sets the focus, camera and draw order, so the first frame is right before any
        // tick has run.
        follow();
    }

    /**
     * The first live operative leads; with none, the weather stops, as it is shown at the lead.
     */
    static void lead() {
        PlayerEntity.lead = PlayerEntity.firstEntity;
        PlayerEntity.visible = PlayerEntity.firstEntity != null;
        if (!PlayerEntity.visible) {
            view[13] = 0;
        }
    }

    /**
     * Redraws the bottom bar: a slot per operative, then the grenade and magazine digits.
     */
    static void statusBar() {
        GameCanvas.drawStatusIcon(0, 0, 0);
        for (int i = 0; i < entities.length; ++i) {
            if (entities[i] instanceof PlayerEntity) {
                PlayerEntity e = (PlayerEntity)entities[i];
                GameCanvas.drawStatusIcon(3, e.phase, Math.max(0, e.props[8]) << 16 | 100);
            }
        }
        GameCanvas.drawStatusIcon(2, 2, Entity.grenades);
        GameCanvas.drawStatusIcon(2, 1, magazines);
    }

    /**
     * One tick of play: timers, then the radio message or the end panel while play is frozen, or
     * else keys, team, hostiles, devices and the views.
     */
    static void refresh() {
        for (int i = 2; i < timers.length; ++i) {
            // Timer 2 running out clears layer 4, and timer 3 clears layer 18, which down shows
            // for 40 ticks.
            if (timers[i] > 0 && --timers[i] == 0) {
                setLayer(0, i == 2 ? 4 : 18);
            }
        }
        if (fadeTimer > 0) {
            --fadeTimer;
        }
        // While play is frozen, the only input read is the key that dismisses the message or the
        // end-panel keys, and nothing moves.
        if (pauseTicks > 0) {
            if (view[5] > 0) {
                if (GameCanvas.isPressed(FIRE, true)) {
                    setLayer(0, 5);
                    messageLines = null;
                    pauseTicks = 0;
                    GameCanvas.showHudMessage((short)79, (byte)4, 0);
                }
            } else if (view[15] > 0) {
                endPanelKeys();
            }
            return;
        }
        PlayerEntity lead = PlayerEntity.firstEntity;
        // Scan mode toggles layers 12 and 16 and the help text, and the keys then move the camera
        // instead of the lead.
        if (GameCanvas.isPressed(SCAN, true)) {
            scanMode = !scanMode;
            setLayer(scanMode ? 1 : 0, 12);
            setLayer(scanMode ? 1 : 0, 16);
            messageLines = scanMode ? GameCanvas.split(GameCanvas.menuText[61], "#") : null;
        }
        // Opposite keys cancel, so holding both left and right gives 0.
        int dx = (GameCanvas.isPressed(RIGHT, false) ? 1 : 0) - (GameCanvas.isPressed(LEFT, false) ? 1 : 0);
        int dy = (GameCanvas.isPressed(DOWN, false) ? 1 : 0) - (GameCanvas.isPressed(UP, false) ? 1 : 0);
        if (scanMode) {
            // The camera moves 4 px a tick, clamped to 0..maxScroll.
            worldX = clamp(worldX + dx * 4, maxScrollX);
            worldY = clamp(worldY + dy * 4, maxScrollY);
        } else if (lead != null) {
            // The lead walks 2 px a tick, one axis at a time as step moves it.
            step(lead, dx * 2, dy * 2);
            act(lead);
        }
        // Each follower trails the one before it. He steps 2 px per axis toward it while the
        // Manhattan distance is over 16: 10 and 8 apart make 18, so he moves.
        for (PlayerEntity p = PlayerEntity.firstEntity; p != null && p.nextEntity != null; p = p.nextEntity) {
            PlayerEntity f = p.nextEntity;
            int fx = p.x - f.x;
            int fy = p.y - f.y;
            if (Math.abs(fx) + Math.abs(fy) > 16) {
                step(f, sign(fx) * 2, sign(fy) * 2);
            }
            // Shots are staggered: a follower fires only on the tick whose low two bits equal his
            // phase, at the focus left by the last follow, and only if he sees it himself.
            if ((GameCanvas.tickCount & 3) == f.phase && PlayerEntity.focus != null && sees(f, PlayerEntity.focus)) {
                damage(PlayerEntity.focus, 10);
            }
        }
        // hostiles runs before follow, so the rings and the view use this tick's positions.
        hostiles();
        follow();
        boolean left = false;
        for (int i = 0; i < entities.length; ++i) {
            Entity e = entities[i];
            // The mission goes on while any hostile has health or any device is unworked.
            if (e != null && (e instanceof EnemyEntity && e.props[8] > 0 || e.kind == 5 && e.state == 0)) {
                left = true;
            }
        }
        // With the team gone, panel 2 opens even if hostiles remain; otherwise panel 1 opens.
        // Either way keys wait 20 ticks.
        if (!left || PlayerEntity.firstEntity == null) {
            setLayer(PlayerEntity.firstEntity == null ? 2 : 1, 15);
            fadeTimer = 20;
            pauseTicks = 1;
        }
    }

    /**
     * Panel 1: fire or the left soft key goes on. Panel 2: the same keys retry and the right soft
     * key returns to the briefing. The soft keys are taken here so that -6 opens no pause menu.
     */
    static void endPanelKeys() {
        // Both keys are read even during the fade, but nothing acts until fadeTimer reaches 0.
        boolean go = GameCanvas.isPressed(FIRE | SOFT_LEFT, true);
        boolean back = GameCanvas.isPressed(SOFT_RIGHT, true);
        if (fadeTimer > 0) {
            return;
        }
        if (view[15] == 1) {
            if (go) {
                // onLevelEnd(true, false) goes on, (false, true) retries and (false, false)
                // returns.
                GameCanvas.onLevelEnd(true, false);
            }
        } else if (go) {
            GameCanvas.onLevelEnd(false, true);
        } else if (back) {
            GameCanvas.onLevelEnd(false, false);
        }
    }

    /**
     * The lead's own keys: a held fire at a live device works it, otherwise fire shoots the focus
     * and '0' throws a grenade; a magazine reloads over reloadMax ticks.
     */
    static void act(PlayerEntity lead) {
        Entity device = null;
        // The device worked is the last live one within 12 px on each axis, in record order.
        for (int i = 0; i < entities.length; ++i) {
            Entity e = entities[i];
            if (e != null && e.kind == 5 && e.state == 0 && Math.abs(e.x - lead.x) <= 12 && Math.abs(e.y - lead.y) <= 12) {
                device = e;
            }
        }
        // Walking away or releasing fire restarts the 60-tick count; releasing also brings the
        // prompt back.
        if (device == null) {
            progress = 60;
        } else if (!GameCanvas.isPressed(FIRE, false)) {
            progress = 60;
            EnemyEntity.cooldown = EnemyEntity.cooldownPrompt;
        } else {
            // cooldown mirrors progress so the bar shows it; holding fire for 60 ticks works the
            // device.
            EnemyEntity.cooldown = --progress;
            if (progress == 0) {
                // Once worked, the device no longer holds the mission open or shows on the radar.
                // A nonzero props[1] is a record index that recordLink maps to a door, which is
                // then unlocked and opened.
                device.state = 1;
                device.variant = 1;
                progress = 60;
                if (device.props[1] != 0) {
                    int t = recordLink[device.props[1]];
                    linkLocked[t] = false;
                    openDoor(t);
                }
            }
        }
        // A reload blocks firing, and its last tick fills the magazine.
        if (PlayerEntity.reloadTicks > 0) {
            if (--PlayerEntity.reloadTicks == 0) {
                Entity.ammo = MAGAZINE;
                GameCanvas.showHudMessage((short)82, (byte)4, 0);
            }
        } else if (device == null && Entity.ammo > 0 && GameCanvas.isPressed(FIRE, true)) {
            GameCanvas.playSound(0, 1);
            // Shots in counters[9] and hits in counters[10] give the accuracy term in
            // completeLevel.
            ++counters[9];
            if (PlayerEntity.focus != null) {
                ++counters[10];
                damage(PlayerEntity.focus, 50);
            }
            // Firing the last round with a magazine spare starts a 20-tick reload; with none
            // spare, ammo stays at 0 and fire does nothing.
            if (--Entity.ammo == 0 && magazines > 0) {
                --magazines;
                PlayerEntity.reloadTicks = PlayerEntity.reloadMax;
                statusBar();
            }
        }
        if (GameCanvas.isPressed(GRENADE, true)) {
            // With no grenades left, only the message shows and act returns.
            if (Entity.grenades == 0) {
                GameCanvas.showHudMessage((short)78, (byte)4, 0);
                return;
            }
            --Entity.grenades;
            Entity f = PlayerEntity.focus;
            // Without a focus, the grenade lands 40 px along the facing in variant: a lead at 100,
            // 50 facing 2 throws to 140, 50.
            int x = f != null ? f.x : lead.x + Entity.dirX[lead.variant] * 40;
            int y = f != null ? f.y : lead.y + Entity.dirY[lead.variant] * 40;
            if (pendingFx < fxX.length) {
                fxX[pendingFx] = (short)x;
                fxY[pendingFx++] = (short)y;
            }
            setLayer(1, 14);
            GameCanvas.playSound(1, 1);
            // A lead within 32 px of the blast also gets the flash on layer 2.
            if (near(lead, x, y, 32)) {
                setLayer(1, 2);
            }
            for (int i = 0; i < entities.length; ++i) {
                Entity e = entities[i];
                // The blast deals 100 to everyone alive within 32 px, operatives and the lead
                // included.
                if (e != null && e.props[8] > 0 && (e instanceof EnemyEntity || e instanceof PlayerEntity) && near(e, x, y, 32)) {
                    damage(e, 100);
                }
            }
            GameCanvas.showHudMessage((short)81, (byte)4, 0);
            statusBar();
        }
    }

    /**
     * Hostiles that see an operative close their ring on him, alert their rooms and fire at 0.
     */
    static void hostiles() {
        // n counts hostiles in record order, as startLevel did, so the ring arrays line up with
        // them.
        int n = 0;
        for (int i = 0; i < entities.length; ++i) {
            if (!(entities[i] instanceof EnemyEntity)) continue;
            Entity e = entities[i];
            EnemyEntity.posX[n] = e.x;
            EnemyEntity.posY[n] = (short)(e.y - 8);
            PlayerEntity target = null;
            // The props[8] test in the loop condition skips the search for a downed hostile, so he
            // gets no target and a ring of 0.
            for (PlayerEntity p = PlayerEntity.firstEntity; e.props[8] > 0 && p != null; p = p.nextEntity) {
                // Picks the nearest operative he sees; on a tie the one earlier in the team list
                // stays.
                if (sees(e, p) && (target == null || distance(e, p) < distance(e, target))) {
                    target = p;
                }
            }
            // Losing sight resets the ring, so the countdown starts over; an alerted hostile still
            // turns toward the lead.
            if (target == null) {
                EnemyEntity.radius[n++] = 0;
                if (e.state == 1 && e.props[8] > 0 && PlayerEntity.firstEntity != null) {
                    face(e, PlayerEntity.firstEntity.x - e.x, PlayerEntity.firstEntity.y - e.y);
                }
                continue;
            }
            face(e, target.x - e.x, target.y - e.y);
            // On the first tick of sight the ring is set to 36 and the room is alerted. Each later
            // tick shrinks it, and at 0 the hostile shoots for 20. The tick after, it starts again
            // at 36, so under steady sight he fires every 37 ticks.
            if (EnemyEntity.radius[n] == 0) {
                EnemyEntity.radius[n] = 36;
                alert(e);
            } else if (--EnemyEntity.radius[n] == 0) {
                GameCanvas.playSound(0, 1);
                setLayer(1, 3);
                hit = target;
                damage(target, 20);
            }
            ++n;
        }
    }

    /**
     * Alerts the hostiles in e's room and in the rooms joined to it by an open door.
     */
    static void alert(Entity e) {
        // A hostile outside every room alerts no one.
        int r = room(e.x, e.y);
        if (r < 0) return;
        alertRoom(r);
        for (int k = 0; k < groupLinkCount[r]; ++k) {
            int t = groups[r][k];
            // A door is open when its cell lacks the solid bit. The room beyond an open door is
            // alerted as well, but only one door deep.
            if (checkZone(tileX[t], tileY[t], false, 1) == 1) {
                alertRoom(tileGroupA[t] == r ? tileGroupB[t] : tileGroupA[t]);
            }
        }
    }

    static void alertRoom(int r) {
        for (int i = 0; i < entities.length; ++i) {
            Entity e = entities[i];
            if (e instanceof EnemyEntity && e.props[8] > 0 && room(e.x, e.y) == r) {
                // State 1 makes hostiles face the lead when they see no one.
                e.state = 1;
            }
        }
    }

    static int room(int x, int y) {
        // The first room whose box holds the point wins, edges included; a point outside all of
        // them gives -1.
        for (int r = 0; r < bboxes.length; ++r) {
            if (x >= bboxes[r][0] && x <= bboxes[r][2] && y >= bboxes[r][1] && y <= bboxes[r][3]) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Damage to e; -1 downs e and every operative after it; null hits nothing.
     */
    static void damage(Entity e, int amount) {
        if (e == null) return;
        if (amount < 0) {
            // A negative amount needs a PlayerEntity, or the cast fails. Each operative from e
            // onward is downed with his current health as before, and the next one is saved first
            // because down unlinks him.
            for (PlayerEntity p = (PlayerEntity)e; p != null; ) {
                PlayerEntity next = p.nextEntity;
                down(p, p.props[8]);
                p = next;
            }
            statusBar();
            return;
        }
        int before = e.props[8];
        e.props[8] = (short)(before - amount);
        if (e instanceof PlayerEntity) {
            if (e.props[8] <= 0) {
                down((PlayerEntity)e, before);
            } else if (before >= 100) {
                ++counters[4];
            }
            statusBar();
        } else if (e.props[8] <= 0 && before > 0) {
            e.slot = bodySlot;
            e.variant = 0;
            e.state = 0;
            ++counters[8];
            // The message variant cycles 0 to 3 with kills, so the fifth kill shows variant 0
            // again.
            GameCanvas.showHudMessage((short)62, (byte)(counters[8] - 1 & 3), 0);
        }
    }

    /**
     * An operative is down: named in layer 18, counted lost, unlinked from the team; the next
     * one leads.
     */
    static void down(PlayerEntity p, int before) {
        // A wounded operative moves from wounded to lost, so he is counted once: 100, then 80,
        // then 0 leaves counters[4] at 0 and counters[3] at 1.
        if (before < 100) {
            --counters[4];
        }
        ++counters[3];
        p.props[8] = 0;
        p.slot = bodySlot;
        p.variant = 0;
        Entity.name = GameCanvas.menuLabels[p.props[9]];
        setLayer(1, 18);
        // Timer 3 clears layer 18 again after 40 ticks.
        setTimer((byte)3, 40);
        Entity.team.removeElement(p);
        // If p is the head, the head moves on; otherwise his predecessor, found from the head,
        // skips past him.
        if (PlayerEntity.firstEntity == p) {
            PlayerEntity.firstEntity = p.nextEntity;
        }
        for (PlayerEntity q = PlayerEntity.firstEntity; q != null; q = q.nextEntity) {
            if (q.nextEntity == p) {
                q.nextEntity = p.nextEntity;
            }
        }
        p.nextEntity = null;
        lead();
    }

    /**
     * The focus: the nearest live hostile the lead sees; the aim marker sits on it.
     */
    static void focus() {
        Entity best = null;
        PlayerEntity lead = PlayerEntity.firstEntity;
        // The strict < keeps the earlier record on a tie; with no lead the focus is null.
        for (int i = 0; lead != null && i < entities.length; ++i) {
            Entity e = entities[i];
            if (e instanceof EnemyEntity && e.props[8] > 0 && sees(lead, e) && (best == null || distance(lead, e) < distance(lead, best))) {
                best = e;
            }
        }
        PlayerEntity.focus = best;
        PlayerEntity.aim = best == null ? null : markerEntity;
        if (best != null) {
            markerEntity.x = best.x;
            markerEntity.y = best.y;
        }
    }

    /**
     * Within 96 px and no sight-blocking cell on the line between the two, checked every 4 px.
     */
    static boolean sees(Entity a, Entity b) {
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        int d = distance(a, b);
        if (d > 96) return false;
        // Checks points every 4 px from a toward b, on a line raised 4 px, against sight mask 2.
        // At a distance of 10 it checks s = 0, 4 and 8, but not the far end. Math.max(d, 1) guards
        // d = 0, where only a's own point is checked.
        for (int s = 0; s <= d; s += 4) {
            if (checkZone(a.x + dx * s / Math.max(d, 1), a.y - 4 + dy * s / Math.max(d, 1), true, 2) == 0) {
                return false;
            }
        }
        return true;
    }

    static int distance(Entity a, Entity b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        // The result is truncated: offsets 3, 4 give 5, and 1, 1 give 1.
        return (int)Math.sqrt(dx * dx + dy * dy);
    }

    static boolean near(Entity e, int x, int y, int r) {
        // Compares squares with the bound included: 32 px is near at r 32, and 33 is not.
        return (e.x - x) * (e.x - x) + (e.y - y) * (e.y - y) <= r * r;
    }

    /**
     * Moves e by dx, dy where its box stays off solid cells, each axis on its own; a box that
     * meets a closed door that is not locked opens it.
     */
    static void step(Entity e, int dx, int dy) {
        if (dx == 0 && dy == 0) return;
        // face runs first, so a move that is blocked still turns e.
        face(e, dx, dy);
        // x is tried first, then y from the new x, so a move blocked on one axis still slides
        // along the other.
        if (free(e, e.x + dx, e.y)) {
            e.x += dx;
        }
        if (free(e, e.x, e.y + dy)) {
            e.y += dy;
        }
    }

    static boolean free(Entity e, int x, int y) {
        // Corner c takes b[0] or b[2] for x and b[1] or b[3] for y; c from 0 to 3 covers all four
        // corners.
        byte[] b = Entity.boxes[e.slot][0];
        boolean free = true;
        for (int c = 0; c < 4; ++c) {
            int cx = x + b[(c & 1) << 1];
            int cy = y + b[(c & 2) + 1];
            if (checkZone(cx, cy, true, 1) == 0) {
                free = false;
                // Touching an unlocked closed door opens it, but the move still fails this tick
                // and goes through on the next.
                for (int t = 0; t < linkLocked.length; ++t) {
                    if (!linkLocked[t] && tileX[t] == cx >> tileShift && tileY[t] == cy >> tileShift) {
                        openDoor(t);
                    }
                }
            }
        }
        return free;
    }

    static void openDoor(int t) {
        int cell = tileY[t] * mapCols + tileX[t];
        // The door acts only while its cell is solid, so later calls do nothing and play no sound.
        if ((tileFlags[cell] & 1) == 0) return;
        // Clearing bits 1 and 2 makes the cell passable for step and see-through for sees, and
        // alert then treats the door as open.
        tileFlags[cell] &= ~3;
        drawList[entities.length + t].slot = gates[2].slot;
        GameCanvas.playSound(3, 1);
    }

    static void face(Entity e, int dx, int dy) {
        for (byte d = 0; d < 8; ++d) {
            // A move of (0, 0) matches no facing, so variant stays; 2, -2 gives signs 1, -1 and
            // facing 1.
            if (Entity.dirX[d] == sign(dx) && Entity.dirY[d] == sign(dy)) {
                e.variant = d;
            }
        }
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    static int clamp(int v, int max) {
        // A negative max gives 0.
        return Math.max(0, Math.min(v, max));
    }

    /**
     * Focus, covers, camera, the lead's sprite, radar blips and the draw list, after the tick's
     * moves and shots.
     */
    static void follow() {
        focus();
        PlayerEntity lead = PlayerEntity.firstEntity;
        // A cover lights up for good once any operative stands inside its bounds. It is removed by
        // swapping the last one into its place, and i-- rechecks the one swapped in.
        for (int i = 0; i < darkCoverCount; ++i) {
            short[] b = entities[darkCovers[i]].getBounds();
            for (PlayerEntity p = lead; p != null; p = p.nextEntity) {
                if (p.x >= b[0] && p.x <= b[2] && p.y >= b[1] && p.y <= b[3]) {
                    darkCovers[i--] = darkCovers[--darkCoverCount];
                    break;
                }
            }
        }
        if (lead != null) {
            PlayerEntity.player.x = lead.x;
            PlayerEntity.player.y = lead.y;
            PlayerEntity.player.variant = lead.variant;
            if (!scanMode) {
                // The camera keeps the lead 88 px from the left and 92 px from the top of the
                // view, clamped; in scan mode the keys move it instead.
                worldX = clamp(lead.x - 88, maxScrollX);
                worldY = clamp(lead.y - 92, maxScrollY);
            }
        }
        radarCount = 0;
        for (int i = 0; i < drawList.length && radarCount < radarBlips.length; ++i) {
            Entity e = drawList[i];
            if (e == null || e.slot == bodySlot) continue;
            // Blip types: 0 is an operative, 1 an unworked device, and a hostile is 2 + state with
            // its facing from bit 8, so state 1 facing 3 gives 771. Doors, labels, bodies and
            // worked devices are skipped, and at most 20 blips are kept.
            int type = e instanceof PlayerEntity ? 0 : e instanceof EnemyEntity ? 2 + e.state + (e.variant << 8) : e.kind == 5 && e.state == 0 ? 1 : -1;
            if (type < 0) continue;
            radarBlips[radarCount][0] = e.x;
            radarBlips[radarCount][1] = e.y;
            radarBlips[radarCount++][2] = type;
        }
        sortDrawList();
    }

    /**
     * Links the draw list in y order: everything but the lead, who is drawn on top, and the hit
     * sprite on the operative hit this tick.
     */
    static void sortDrawList() {
        int last = drawList.length - 1;
        drawList[last] = hit == null ? null : hitEntity;
        if (hit != null) {
            hitEntity.x = hit.x;
            hitEntity.y = hit.y;
        }
        drawFirst = -1;
        // Insertion into a linked list by y, where <= puts equal y after those already linked, so
        // the lower index draws first. The lead is left out. Time grows with the square of the
        // list length.
        for (short i = 0; i <= last; ++i) {
            Entity e = drawList[i];
            if (e == null || e == PlayerEntity.firstEntity) continue;
            short prev = -1;
            short at = drawFirst;
            while (at >= 0 && drawList[at].y <= e.y) {
                prev = at;
                at = drawNext[at];
            }
            drawNext[i] = at;
            if (prev < 0) {
                drawFirst = i;
            } else {
                drawNext[prev] = i;
            }
        }
    }

    /**
     * The one-frame flashes and the hit sprite go off once drawn.
     */
    static void flushFrame() {
        // Clears layers 2 and 3, the flashes set by act and hostiles.
        setLayer(0, 2);
        setLayer(0, 3);
        // Re-sorts only when a hit sprite was in the list, so it leaves the list.
        if (hit != null) {
            hit = null;
            sortDrawList();
        }
    }

    /**
     * Drops the level; the counters stay for the results.
     */
    static void reset() {
        entities = null;
        drawList = null;
        drawFirst = -1;
        darkCoverCount = 0;
        radarCount = 0;
        levelInfo = null;
        PlayerEntity.firstEntity = null;
        PlayerEntity.focus = null;
        PlayerEntity.aim = null;
        // With firstEntity null, lead sets visible false and nulls lead.
        lead();
        Entity.team.removeAllElements();
        EnemyEntity.count = 0;
        view = new int[19];
        timers = new int[4];
        pauseTicks = 0;
        timeLeft = 0;
        fadeTimer = 0;
        pendingFx = 0;
        messageLines = null;
        scanMode = false;
        hit = null;
    }

    /**
     * counters[0], the score: 100 per hostile down, 150 per operative unhurt, 50 per wounded,
     * up to 200 for accuracy and 2 per second under ten minutes.
     */
    static void completeLevel() {
        int[] c = counters;
        // 100 per kill, 150 per operative neither lost nor wounded, 50 per wounded, 200 × hits /
        // shots (shots at least 1) and 2 per second under 600.
        c[0] = 100 * c[8] + 150 * (c[2] - c[3] - c[4]) + 50 * c[4] + 200 * c[10] / Math.max(1, c[9]) + 2 * Math.max(0, 600 - c[1]);
    }
}
