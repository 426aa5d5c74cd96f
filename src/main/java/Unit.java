/*
 * Represents one map character: its stats, position, facing, animation frames and a timed speech
 * bubble. The first constructor decodes a fixed-size record from MainGameCanvas.spriteData through
 * the readPos cursor and loads frames from whichever pak holds the image path. startAction begins
 * a timed action only when the unit is idle. updateAction adds frameDelayMs to the action and
 * health-bar timers and ends the action once its duration has passed. move bounds-checks the
 * screen coordinates and calls step, which shifts posX/posY and advances the walk frame.
 * setDirection and face set the facing and the small shake offset that draw applies while an
 * action starts. draw also times out the speech text, which drawText renders.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {

    public static final byte ACTION_ATTACK = 1;
    public static final byte ACTION_WAIT = 101;
    public static final byte ACTION_RETREAT = 102;
    public static final byte ACTION_IDLE = 0;

    int attackRange;
    int level;
    int maxStamina = 300;
    int hp;
    int maxHp;
    int mp = 100;
    int maxMp = 100;
    int cooldownMax = 100;
    int attack;
    int cost;
    int hitRate = 70;
    int bonusDamage;
    int defense;
    int evade;
    int reserved;
    int gold;
    int exp;
    int stamina;
    int strength;
    int agility;
    int vitality;
    int energy;
    int statPoints;
    int skillPoints;
    int index;
    String spriteName;
    /**
     * Becomes the kind of any Skill this unit creates and is passed to getSkillValue when casting;
     * -1 gives the red-square burst.
     */
    int skillIndex;
    /**
     * reset sets both flags to true. alive gates containsHit and containsPoint, so a unit with
     * alive false is never hit.
     */
    boolean active;
    boolean alive;

    /**
     * A value of 1 lets this unit's Skill projectiles deal damage. It also gives 2 px cardinal
     * shake offsets and a 5-draw shake window; other values get 4 px and 2 draws.
     */
    int team;

    private boolean showingText;
    /**
     * Both are in milliseconds; textTimer is advanced only inside draw.
     */
    int textDuration;
    int textTimer;
    String[] textLines;

    /**
     * Set to 1 by startAction and back to 0 by updateAction; draw reads it to time the
     * action-start shake and the attack frames.
     */
    public int actionState = 0;
    public byte action = ACTION_IDLE;

    /**
     * Milliseconds; startAction refuses a new action until actionElapsed reaches actionDuration.
     */
    int actionElapsed;
    int actionDuration;

    int width;

    int height;
    int animType;
    int frameCount;
    int speed;
    public boolean walking;
    int drawType;
    /**
     * Written only by face, and only for diagonal facings.
     */
    byte[] moveParts = new byte[2];
    /**
     * A value above 4 halves vertical steps in both step and move.
     */
    int moveDir;
    String imagePath;
    String scriptName;
    String label;
    /**
     * Changed only by move, within the bounds it is given; posX/posY move separately through step.
     */
    int screenX;
    int screenY;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_LEFT = 0;

    int posX;
    int posY;
    int frame;
    /**
     * 1 to 8: step treats 1 to 4 as up, right, down and left; 5 to 8 are the diagonals.
     */
    byte direction;
    Image[] frames;
    static Image[] sharedImages;
    public static final byte FACING_NONE = 0;
    public static final byte FACING_UP = 1;
    public static final byte FACING_DOWN = 2;
    public static final byte FACING_ALL = 3;
    /**
     * The hit box is relative to posX/posY; the constructor shifts and enlarges the stored values.
     */
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    /**
     * Counts draw calls; startAction resets it to 0 so the shake and attack frames can be timed
     * from the action start.
     */
    long tick;
    /**
     * Position at the previous draw; a change since then switches on the two-frame walk
     * alternation.
     */
    int prevX;
    int prevY;
    int lastAction;
    int frameIndex;
    /**
     * Starts at 2000 so the health bar stays hidden until clearTimer sets it to 0.
     */
    int timer = 2000;
    /**
     * Shake offsets from setDirection, applied in draw only during the first ticks of an action.
     */
    byte drawDx;
    byte drawDy;

    /**
     * Read cursor into spriteData, used only while the first constructor runs.
     */
    int readPos;

    public Unit(int col, int index) {
        this.index = index;
        // The record for column col starts at 2 + col * unitRecordSize in spriteData, and the reads below
        // consume 44 bytes in this fixed order: 1 skipped, 1 drawType, four 2-byte shorts, 5
        // size/animation bytes, 1 mirror flag, 4 hit-box bytes and three 8-byte names. Reordering
        // any read shifts every field after it.
        this.readPos = 2 + col * MainGameCanvas.unitRecordSize;
        // leading byte of the record is skipped
        readByte();
        this.drawType = readByte();
        this.hp = readShort();
        this.maxHp = readShort();
        this.attack = readShort();
        this.cost = readShort();
        this.width = readByte();
        this.height = readByte();
        this.animType = readByte();
        this.frameCount = readByte();
        this.speed = readByte();
        // Only a value of exactly 1 sets walking; any other byte leaves it false.
        if (readByte() == 1) this.walking = true;
        this.hitOffsetX = readByte();
        this.hitOffsetY = readByte();
        this.hitWidth = readByte();
        this.hitHeight = readByte();
        // The stored hit box is moved up 4 px and made 2 px taller, e.g. hitOffsetY 10, hitHeight 12 becomes
        // 6, 14. The shadow in draw() adds 6 and subtracts 3 again.
        this.hitOffsetY -= 4;
        this.hitHeight += 2;
        // Each name is a fixed 8-byte field; see readName for the trimming and the null result.
        this.imagePath = readName();
        this.scriptName = readName();
        this.spriteName = readName();
        MapData source;
        // An image path found in mainPak (findEntry at least 0) is loaded from there; otherwise
        // secondaryPak is used.
        if (MainGameCanvas.mainPak.findEntry(this.imagePath) >= 0) {
            source = MainGameCanvas.mainPak;
        } else {
            source = MainGameCanvas.secondaryPak;
        }
        this.frames = MainGameCanvas.getCachedImages(source, this.imagePath, this.width, this.height);
        // Places the unit at 0,0 facing direction 1, alive and active.
        reset();
    }

    private byte readByte() {
        // Bytes are signed, so stored values above 127 come back negative once widened to int.
        return MainGameCanvas.spriteData[this.readPos++];
    }

    private int readShort() {
        // Big-endian and unsigned, 0 to 65535, e.g. bytes 0x01 0x2C give 300.
        return ((MainGameCanvas.spriteData[this.readPos++] & 255) << 8) |
                (MainGameCanvas.spriteData[this.readPos++] & 255);
    }

    private String readName() {
        // Decodes with the platform default charset. trim strips spaces and NUL padding; an
        // all-blank field returns null, and any other name gets a leading "/".
        String name = new String(MainGameCanvas.spriteData, this.readPos, 8);
        this.readPos += 8;
        name = name.trim();
        if (name.length() > 0) {
            return "/" + name;
        }
        return null;
    }


    /**
     * Copies only position, team, index, hit box, speed and direction. alive stays false and frames stays
     * null, so containsHit and containsPoint always return false for the copy.
     */
    public Unit(Unit other) {
        this.team = other.team;
        this.index = other.index;
        this.posX = other.posX;
        this.posY = other.posY;
        this.hitOffsetX = other.hitOffsetX;
        this.hitOffsetY = other.hitOffsetY;
        this.hitWidth = other.hitWidth;
        this.hitHeight = other.hitHeight;
        this.speed = other.speed;
        this.direction = other.direction;
    }

    /**
     * Clears screen and map position, faces direction 1 and marks the unit alive and active; hp
     * and the other stats are left as they are.
     */
    public void reset() {
        this.screenY = 0;
        this.screenX = 0;
        this.posY = 0;
        this.posX = 0;
        this.direction = 1;
        this.alive = true;
        this.active = true;
    }

    /**
     * With timer at 0, the health bar shows until updateAction has added 1000 ms.
     */
    public void clearTimer() {
        this.timer = 0;
    }

    /**
     * Wraps to two thirds of the screen width, e.g. 240 px wide gives 160 px lines. duration is in
     * ms and is compared against textTimer in draw.
     */
    public void showText(String text, int duration) {
        this.textLines = MainGameCanvas.wrapText(text, MainGameCanvas.screenWidth - MainGameCanvas.screenWidth / 3);
        this.textDuration = duration;
        this.showingText = true;
    }

    public boolean isShowingText() {
        return showingText;
    }

    /**
     * Also sets the canvas gameState to 3 every time the text is hidden, including on timeout.
     */
    public void hideText() {
        this.showingText = false;
        GameHolder.canvas.gameState = 3;
    }

    /**
     * A call made while another action is running, or before the last one's duration has elapsed,
     * is dropped rather than queued.
     */
    public void startAction(byte act, int dur) {
        if (action == ACTION_IDLE && actionElapsed >= actionDuration) {
            this.action = act;
            this.actionDuration = dur;
            this.actionElapsed = 0;
            this.actionState = 1;
            // draw counts from this reset, so the shake shows on the next few draws.
            this.tick = 0;
            switch (action) {
                case ACTION_ATTACK:
                    GameHolder.canvas.updateEnemy(this);
                    break;
                case 3:
                    // mp must exceed the cost strictly, e.g. mp 20 against cost 20 shows the
                    // message and deducts nothing.
                    int mpCost = MainGameCanvas.getSkillValue(this.skillIndex, 5);
                    if (this.mp > mpCost) {
                        // The effect check reads column 1 for selectedSkillIndex, while the cost
                        // above uses this unit's skillIndex.
                        if (MainGameCanvas.getSkillValue(MainGameCanvas.selectedSkillIndex, 1) == 2) {
                            Skill skill = new Skill(Skill.MODE_FIXED, this, GameHolder.canvas, this.posX, this.posY);
                            GameHolder.canvas.effects.addElement(skill);
                        }
                        this.mp -= mpCost;
                    } else {
                        this.showText("魔法不足", 500);
                    }
                    // Runs whether or not the mp check passed.
                    if (MainGameCanvas.getSkillValue(skillIndex, 1) == 1) {
                        GameHolder.canvas.updateEnemy(this);
                    }
                    break;
            }
        }
    }

    /**
     * Expected once per frame. The action clears once elapsed reaches duration, e.g. frameDelayMs
     * 50 and duration 200 clear it on the fourth call.
     */
    public void updateAction() {
        this.actionElapsed += MainGameCanvas.frameDelayMs;
        this.timer += MainGameCanvas.frameDelayMs;
        if (this.action != 0 && this.actionElapsed >= this.actionDuration) {
            this.action = 0;
            this.actionState = 0;
        }
    }

    public void drawText(Graphics g) {
        if (showingText) {
            // Lines stack upward from posY, with 15 px reserved per line and 14 px between lines.
            int textY = posY + GameHolder.canvas.mapOffsetY - textLines.length * 15;
            g.setColor(MainGameCanvas.COLOR_BLACK);
            for (int i = 0; i < textLines.length; i++) {
                int textW = MainGameCanvas.measureText(textLines[i], MainGameCanvas.smallFont);
                // The text is centred on screen and then moved half of the unit's offset from the
                // screen centre, e.g. screen 240 with the unit's centre at 200 on screen shifts it
                // 40 px right.
                int textX = (MainGameCanvas.screenWidth - textW) / 2 + (GameHolder.canvas.mapOffsetX + posX + width / 2 - MainGameCanvas.screenWidth / 2) / 2;
                MainGameCanvas.drawOutlinedText(g, textLines[i], textX, textY + i * 14, MainGameCanvas.COLOR_BLACK, MainGameCanvas.COLOR_YELLOW);
            }
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        if (showingText) {
            // The text timer advances only when the unit is drawn, so off-screen text does not
            // expire.
            textTimer += MainGameCanvas.frameDelayMs;
            if (textTimer > textDuration) {
                hideText();
                textLines = null;
                textTimer = 0;
            }
        }
        tick++;
        int drawX = this.posX + offsetX;
        int drawY = this.posY + offsetY;

        int shakeX = 0;
        int shakeY = 0;

        // shake offset while an action has just started
        if (actionState == 1 && tick <= 2 && team!=1) {
            shakeX = drawDx;
            shakeY = drawDy;
        }
        // Team 1 keeps the shake for draws 1 to 5 after startAction; other teams for draws 1 and
        // 2.
        if (actionState == 1 && tick <= 5 && team==1) {
            shakeX = drawDx;
            shakeY = drawDy;
        }

        g.setColor(MainGameCanvas.COLOR_BLACK);
        // The shadow ellipse is drawn from the adjusted hit box, before the sprite, so the sprite
        // covers it.
        g.fillArc(this.posX + offsetX + this.hitOffsetX, this.posY + offsetY + this.hitOffsetY + 6, this.hitWidth, this.hitHeight - 3, 0, 360);

        if (this.timer >= 0 && this.timer < 1000) {
            g.setColor(MainGameCanvas.COLOR_RED);
            // The bar is 20 px wide and centred over the sprite, and its fill is hp*20/maxHp, e.g.
            // hp 30 of 120 fills 5 px.
            g.fillRect(drawX - (20 - this.width) / 2, drawY - 3, this.hp * 20 / this.maxHp, 3);
            g.setColor(MainGameCanvas.COLOR_BLACK);
            g.drawRect(drawX - (20 - this.width) / 2 - 1, drawY - 4, 20 + 1, 3 + 1);
        }
        int frameSelect = 0;
        // Alternates 0 and 1 by tick parity only while the position differs from the last draw; a
        // unit standing still always uses 0.
        if (prevX != this.posX || prevY != this.posY) {
            frameSelect = (int) (tick % 2);
        }
        switch (drawType) {
            case 0:
                // Frames are grouped per direction, e.g. direction 3, frameCount 4, frame 2 gives
                // index 10; a larger index is clamped to the last frame.
                this.frameIndex = (this.direction - 1) * this.frameCount + this.frame;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = this.frames.length - 1;
                }
                MainGameCanvas.drawImageIfPresent(g, this.frames[this.frameIndex], drawX + shakeX, drawY + shakeY);
                break;
            case 1:
                int rotAngle = 0;
                int imgIdx = 0;
                // Only animType 4 and 8 draw anything under drawType 1; any other animType skips
                // to the position bookkeeping at the end.
                switch (animType) {
                    case 4:
                        switch (direction) {
                            case 1:
                                // Directions 1 and 3 alternate one image with its mirror; 2 and 4
                                // alternate images 1 and 2, with 4 mirrored. Diagonals keep image
                                // 0 unrotated.
                                imgIdx = frameSelect;
                                rotAngle = 0;
                                if (frameSelect != 0) {
                                    rotAngle = MainGameCanvas.FLIP_HORIZONTAL;
                                    imgIdx = 0;
                                }
                                break;
                            case 2:
                                imgIdx = frameSelect + 1;
                                break;
                            case 3:
                                imgIdx = 3;
                                rotAngle = 0;
                                if (frameSelect != 0) {
                                    rotAngle = MainGameCanvas.FLIP_HORIZONTAL;
                                    imgIdx = 3;
                                }
                                break;
                            case 4:
                                imgIdx = frameSelect + 1;
                                rotAngle = MainGameCanvas.FLIP_HORIZONTAL;
                                break;
                        }

                        MainGameCanvas.drawRotatedImage(g, this.frames[imgIdx], drawX + shakeX, drawY + shakeY, rotAngle);
                        prevX = this.posX;
                        prevY = this.posY;
                        return;
                    case 8:
                        switch (direction) {
                            case 1:
                                // Images 0 to 4 hold one pose and 5 to 9 the other, so
                                // frameSelect*5 picks the set, e.g. direction 7 on an odd moving
                                // tick gives 8. A team-1 unit shows a fixed image for the first
                                // two draws of an action.
                                imgIdx = frameSelect * 5;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 5;
                                }
                                break;
                            case 2:
                                imgIdx = frameSelect * 5 + 1;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 3;
                                }
                                break;
                            case 3:
                                imgIdx = frameSelect * 5 + 2;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 4;
                                }
                                break;
                            case 4:
                                imgIdx = frameSelect * 5 + 1;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 3;
                                }
                                rotAngle = MainGameCanvas.FLIP_HORIZONTAL;
                                break;
                            case 5:
                                imgIdx = frameSelect * 5 + 4;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 1;
                                }
                                break;
                            case 6:
                                imgIdx = frameSelect * 5 + 4;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 9;
                                }
                                rotAngle = MainGameCanvas.FLIP_HORIZONTAL;
                                break;
                            case 7:
                                imgIdx = frameSelect * 5 + 3;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 5;
                                }
                                break;
                            case 8:
                                imgIdx = frameSelect * 5 + 3;
                                if (team == 1 && tick <= 2 && actionState == 1) {
                                    imgIdx = 0;
                                }
                                rotAngle = MainGameCanvas.FLIP_HORIZONTAL;
                                break;
                        }

                        MainGameCanvas.drawRotatedImage(g, this.frames[imgIdx], drawX + shakeX, drawY + shakeY, rotAngle);
                        prevX = this.posX;
                        prevY = this.posY;
                        return;
                }
        }
        // prevX/prevY are also stored on the early-return paths above, so movement detection holds
        // for every draw type.
        prevX = this.posX;
        prevY = this.posY;
    }

    /**
     * Accepts only directions 1 to 4; any other value leaves the position unchanged but still
     * advances the frame.
     */
    public void step(int dir) {
        // tick advances in draw, so the walk frame moves on at most every other draw and wraps
        // back to 0 at frameCount.
        if (this.tick % 2 == 0L) {
            this.frame++;
        }
        if (this.frame >= this.frameCount) {
            this.frame = 0;
        }
        // Moves along y use speed halved when moveDir > 4 (speed 5 gives 2). Moves along x always use
        // the full speed.
        int stepY = this.speed;
        if (this.moveDir > 4) {
            stepY /= 2;
        }
        switch (dir) {
            case 1:
                this.posY -= stepY;
                break;
            case 2:
                this.posX += this.speed;
                break;
            case 3:
                this.posY += stepY;
                break;
            case 4:
                this.posX -= this.speed;
                break;
        }
    }

    /**
     * Each bound is checked before stepping, so the screen coordinate can pass it by up to one
     * step, e.g. maxX 100, screenX 98 and speed 4 end at 102.
     */
    public void move(int dir, int minX, int minY, int maxX, int maxY) {
        int stepY = this.speed;
        if (this.moveDir > 4) {
            stepY /= 2;
        }
        switch (dir) {
            case 1:
                if (this.screenY > minY) {
                    this.screenY -= stepY;
                    step(dir);
                }
                break;
            case 2:
                if (this.screenX < maxX) {
                    this.screenX += this.speed;
                    step(dir);
                }
                break;
            case 3:
                if (this.screenY < maxY) {
                    this.screenY += stepY;
                    step(dir);
                }
                break;
            case 4:
                if (this.screenX > minX) {
                    this.screenX -= this.speed;
                    step(dir);
                }
                break;
        }
    }

    /**
     * Both edges are inclusive, so the tested area is one pixel wider and taller than hitWidth by
     * hitHeight.
     */
    public boolean containsHit(int x, int y) {
        return this.alive && x >= this.posX + this.hitOffsetX && y >= this.posY + this.hitOffsetY && x <= this.posX + this.hitOffsetX + this.hitWidth && y <= this.posY + this.hitOffsetY + this.hitHeight;
    }

    /**
     * Tests the whole sprite rectangle from posX/posY rather than the hit box; Skill uses this for
     * projectile hits.
     */
    public boolean containsPoint(int x, int y) {
        return this.alive && x >= this.posX && y >= this.posY && x <= this.posX + this.width && y <= this.posY + this.height;
    }

    /**
     * The shake points opposite the facing, e.g. direction 2 steps right in step but shakes left
     * by 2 or 4 px. A value outside 1 to 8 zeroes the shake and keeps the direction.
     */
    public void setDirection(int dir) {
        drawDx = 0;
        drawDy = 0;
        switch (dir) {
            case 1:
                this.direction = 1;
                if(this.team == 1)
                {
                    drawDy = 2;
                }
                else
                {
                    drawDy = 4;
                }
                break;
            case 2:
                this.direction = 2;
                if(this.team == 1)
                {
                    drawDx = -2;
                }
                else
                {
                    drawDx = -4;
                }
                break;
            case 3:
                this.direction = 3;
                if(this.team == 1)
                {
                    drawDy = -2;
                }
                else
                {
                    drawDy = -4;
                }
                break;
            case 4:
                this.direction = 4;
                if(this.team == 1)
                {
                    drawDx = 2;
                }
                else
                {
                    drawDx = 4;
                }
                break;
            case 5:
                this.direction = 5;
                drawDx = -2;
                drawDy = -2;
                break;
            case 6:
                this.direction = 6;
                drawDx = 2;
                drawDy = -2;
                break;
            case 7:
                this.direction = 7;
                drawDx = -2;
                drawDy = 2;
                break;
            case 8:
                this.direction = 8;
                drawDx = 2;
                drawDy = 2;
                break;
        }


    }

    /**
     * Facing values map to the opposite direction: 1→3, 2→4, 3→1, 4→2, 5→8, 6→7, 7→6, 8→5. Only
     * diagonals write moveParts, so cardinals keep the previous values.
     */
    public void face(int facing) {
        // A facing outside 1 to 8 changes nothing, so the direction, shake offsets and moveParts
        // all stay as they were.
        switch (facing) {
            case 1:
                setDirection(3);
                break;
            case 2:
                setDirection(4);
                break;
            case 3:
                setDirection(1);
                break;
            case 4:
                setDirection(2);
                break;
            case 5:
                setDirection(8);
                this.moveParts[0] = 1;
                this.moveParts[1] = 4;
                break;
            case 6:
                setDirection(7);
                this.moveParts[0] = 1;
                this.moveParts[1] = 2;
                break;
            case 7:
                setDirection(6);
                this.moveParts[0] = 3;
                this.moveParts[1] = 4;
                break;
            case 8:
                setDirection(5);
                this.moveParts[0] = 3;
                this.moveParts[1] = 2;
                break;
        }
    }
}
