/*
 * Keeps a level's units on a grid of 16-pixel cells, 12 rows deep, and static tables describe each
 * type. spawn adds a unit to world and marks its shape's cells in grid. canPlace checks a
 * placement against terrain, other units and support below. hit passes damage down through base
 * cells until terrain absorbs it, or until a unit resting on nothing takes it and may be
 * destroyed. For drawing, prepareDraw sorts world by layer, then drawBack, drawMiddle and
 * drawFront each draw one run of it and return where the next one starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
    // types[i]: [0] flags (&7 kind, 5 track; 0x400 enabled; 0x800 listed), [1] sprite, [2] hit points without stats,
    // [3] frame, [5],[6] draw offset, [7] layer, [8] stats index, [9] group
    public static short[][] types;
    /**
     * Per type, column and row offsets in pairs for every cell the unit fills, relative to its own
     * cell.
     */
    public static byte[][] shapes;
    /**
     * Per type, offset pairs of the cells whose neighbour one row below carries the unit; canPlace
     * and hit read these.
     */
    public static byte[][] baseShapes;
    // stats[i]: [0] cost, [1] hit points
    public static short[][] stats;
    public static int[] nameIds;
    /**
     * canPlace refuses this row and every row above it.
     */
    public static int groundRow;
    /**
     * Type that hit ignores in a column TowerManager holds; -1 matches no type.
     */
    public static short fillerType = -1;
    public static int attackCount;
    public static int lostCount;
    public static Vector world = new Vector();
    /**
     * Owners indexed [column][row]; null until the first spawn and again after clearAll.
     */
    public static Unit[][] grid;
    public int type;
    /**
     * Pixels from the grid's top-left; x >> 4 is the column, e.g. 112 gives 7.
     */
    public int x;
    public int y;
    public int hitPoints;
    public boolean highlighted;

    public Unit(int type, int x, int y, boolean placedByPlayer) {
        this.type = type;
        this.x = x;
        this.y = y;
        // A stats index below 0 means the type's own entry [2] holds the hit points.
        hitPoints = types[type][8] >= 0 ? stats[types[type][8]][1] : types[type][2];
    }

    public final void spawn() {
        if (grid == null) {
            // Takes its width from the map loaded at the first spawn; clearAll drops it so the
            // next level gets its own.
            grid = new Unit[GameCanvas.upperMap.length][12];
        }
        world.addElement(this);
        setCells(this);
    }

    private final void setCells(Unit unit) {
        byte[] shape = shapes[type];
        for (int i = 0; i < shape.length; i += 2) {
            grid[(x >> 4) + shape[i]][(y >> 4) + shape[i + 1]] = unit;
        }
    }

    public static final boolean isTerrain(int column, int row) {
        if (row >= 12) {
            return true;
        }
        if (column < 0 || row < 0 || column >= GameCanvas.upperMap.length) {
            return false;
        }
        byte[] map = GameCanvas.upperMap[column];
        // Column maps are aligned to end at row 12: with 13 entries row r is index r, missing top
        // rows are open, and -1 marks an empty cell.
        int index = row - 13 + map.length;
        return index >= 0 && map[index] != -1;
    }

    public static final Unit unitAt(int column, int row) {
        if (grid == null || column < 0 || row < 0 || column >= grid.length || row >= 12) {
            return null;
        }
        return grid[column][row];
    }

    public static final boolean canPlace(int type, int x, int y) {
        // Clears earlier marks so only this call's blockers stay highlighted.
        clearHighlight();
        int column = x >> 4;
        int row = y >> 4;
        byte[] shape = shapes[type];
        boolean free = true;
        for (int i = 0; i < shape.length; i += 2) {
            int c = column + shape[i];
            int r = row + shape[i + 1];
            if (c < 0 || c >= GameCanvas.upperMap.length || r <= groundRow || r >= 12 || isTerrain(c, r)) {
                free = false;
            } else if (unitAt(c, r) != null) {
                unitAt(c, r).highlighted = true;
                // The loop keeps going, so every blocking unit is highlighted and not just the
                // first.
                free = false;
            }
        }
        if (!free) {
            return false;
        }
        // A free shape still needs a base cell with terrain or a unit right below it; row 12,
        // under the grid, counts as terrain.
        byte[] base = baseShapes[type];
        for (int i = 0; i < base.length; i += 2) {
            int c = column + base[i];
            int r = row + base[i + 1] + 1;
            if (isTerrain(c, r) || unitAt(c, r) != null) {
                return true;
            }
        }
        return false;
    }

    public static final void clearHighlight() {
        for (int i = 0; i < world.size(); i++) {
            ((Unit) world.elementAt(i)).highlighted = false;
        }
    }

    // The train's weight passes down through the base cells to the ground; a unit resting on nothing takes it
    public final void hit(int damage) {
        // A held filler piece takes no damage at all.
        if (type == fillerType && TowerManager.holds(x >> 4)) {
            return;
        }
        byte[] base = baseShapes[type];
        // The first base cell with anything below it decides: terrain absorbs the hit, and a unit
        // receives it and may pass it further down.
        for (int i = 0; i < base.length; i += 2) {
            int c = (x >> 4) + base[i];
            int r = (y >> 4) + base[i + 1] + 1;
            if (isTerrain(c, r)) {
                return;
            }
            Unit below = unitAt(c, r);
            if (below != null) {
                below.hit(damage);
                return;
            }
        }
        attackCount++;
        hitPoints -= damage;
        // e.g. 200 hit points, hit for 50 and then for 150, reach 0 and the unit is destroyed.
        if (hitPoints <= 0) {
            world.removeElement(this);
            setCells(null);
            if (GameCanvas.buildings[x >> 4] == this) {
                GameCanvas.buildings[x >> 4] = null;
            }
            // Projectile kind 7 shows the unit's sprite at its screen position, the grid top being
            // the screen height less 54 and 192; a negative frame becomes 0.
            GameCanvas.spawnProjectile(7, x - types[type][5], GameCanvas.screenHeight - 54 - 192 + y - types[type][6],
                    types[type][1], (short) Math.max(0, types[type][3]));
            lostCount++;
        }
    }

    public static final boolean hitTest(int x, int y, boolean units) {
        int column = x >> 4;
        int row = (y - (GameCanvas.screenHeight - 54 - 192)) >> 4;
        return isTerrain(column, row) || units && unitAt(column, row) != null;
    }

    // The next or previous enabled type of the same group
    public static final int nextType(int type, boolean forward) {
        // A step of length - 1 moves back by one without a negative index, e.g. with 10 types, 2
        // gives (2 + 9) % 10 = 1.
        int step = forward ? 1 : types.length - 1;
        // With no other enabled member in the group, the loop comes back round and the type itself
        // is returned; the starting type need not be enabled.
        for (int t = (type + step) % types.length; t != type; t = (t + step) % types.length) {
            if (types[t][9] == types[type][9] && (types[t][0] & 0x400) != 0) {
                return t;
            }
        }
        return type;
    }

    public static final void drawOutline(Graphics g, int type, int x, int y, int color) {
        g.setColor(color);
        byte[] shape = shapes[type];
        for (int i = 0; i < shape.length; i += 2) {
            g.drawRect(x + shape[i] * 16, y + shape[i + 1] * 16, 15, 15);
        }
    }

    public static final void prepareDraw() {
        // Insertion sort by layer; a unit only moves past strictly higher layers, so units of
        // equal layer keep their order, and the layer draws need this order.
        for (int i = 1; i < world.size(); i++) {
            Unit unit = (Unit) world.elementAt(i);
            int j = i;
            while (j > 0 && types[((Unit) world.elementAt(j - 1)).type][7] > types[unit.type][7]) {
                j--;
            }
            if (j != i) {
                world.removeElementAt(i);
                world.insertElementAt(unit, j);
            }
        }
    }

    public static final void drawShadows(Graphics g, int left, int right) {
        g.setColor(0x202020);
        int top = GameCanvas.screenHeight - 54 - 192;
        for (int i = 0; i < world.size(); i++) {
            Unit unit = (Unit) world.elementAt(i);
            // Draws only units whose x lies from left - 48 to right.
            if (unit.x + 48 >= left && unit.x <= right) {
                byte[] shape = shapes[unit.type];
                for (int k = 0; k < shape.length; k += 2) {
                    g.fillRect(unit.x + shape[k] * 16 + 3, top + unit.y + shape[k + 1] * 16 + 3, 16, 16);
                }
            }
        }
    }

    /**
     * Draws from index from until a unit's layer exceeds layer, then returns that index for the
     * next call; e.g. with layers 0,0,1,2, drawBack returns 2 and drawMiddle from 2 returns 3.
     */
    private static final int drawLayer(Graphics g, int left, int right, int from, int layer) {
        int top = GameCanvas.screenHeight - 54 - 192;
        int i = from;
        for (; i < world.size(); i++) {
            Unit unit = (Unit) world.elementAt(i);
            short[] t = types[unit.type];
            if (t[7] > layer) {
                break;
            }
            if (unit.x + 48 >= left && unit.x <= right) {
                GameMidlet.drawSprite(g, unit.x - t[5], top + unit.y - t[6], t[1], Math.max(0, t[3]));
                if (unit.highlighted) {
                    drawOutline(g, unit.type, unit.x, top + unit.y, 0xff0000);
                }
            }
        }
        return i;
    }

    public static final int drawBack(Graphics g, int left, int right) {
        return drawLayer(g, left, right, 0, 0);
    }

    public static final int drawMiddle(Graphics g, int left, int right, int from) {
        return drawLayer(g, left, right, from, 1);
    }

    public static final int drawFront(Graphics g, int left, int right, int from) {
        return drawLayer(g, left, right, from, 2);
    }

    public static final void clearAll() {
        world.removeAllElements();
        grid = null;
        fillerType = -1;
        attackCount = 0;
        lostCount = 0;
    }
}
