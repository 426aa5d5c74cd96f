/*
 * Runs one short-lived effect owned by a Unit: either a burst of small red squares (kind -1) or
 * sprite projectiles drawn from the image strip for the owner's skillIndex. The constructor loads
 * the frames and then calls init, which builds the particle array from the kind and the owner's
 * current direction. Each update moves every live particle. For a team-1 owner, update also tests
 * each projectile against the on-screen units to apply damage and kill targets. draw renders the
 * live particles. Once every particle's life has run out, update sets finished and drops particles
 * and images, and after that both update and draw return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Skill {
    public static final byte MODE_FIXED = 0;
    public static final byte MODE_TARGET = 1;
    /**
     * Holds each direction 1 to 8 exactly once; kind 7 fires one projectile along each of them.
     */
    byte[] slotOrder = new byte[]{5,3, 6,4, 8,1, 7,2};
    /**
     * Set only by update once all particles are dead; after that the effect neither moves nor
     * draws.
     */
    boolean finished;
    byte mode;
    Unit owner;
    MainGameCanvas canvas;
    int age;
    Particle[] particles;
    Image[] images;
    byte direction;
    /**
     * Copied from owner.skillIndex; -1 selects the red-square burst and needs no images.
     */
    int kind;
    public Skill(byte mode, Unit owner, MainGameCanvas canvas, int x, int y) {
        this.mode = mode;
        this.owner = owner;
        this.canvas = canvas;
        this.finished = false;
        this.kind = this.owner.skillIndex;
        if (this.kind >= 0 && this.images == null) {
            // The strip is read as square frames laid side by side, e.g. a 96x32 image gives 3
            // frames 32 wide; a strip narrower than it is tall gives 0, forced to 1 so the whole
            // image becomes one frame.
            Image img = canvas.secondaryPak.loadImage("/m" + kind + ".i");
            int frameCount = img.getWidth() / img.getHeight();
            if (frameCount == 0) frameCount = 1;
            this.images = canvas.splitImageFrames(img, img.getWidth() / frameCount, img.getHeight(), -1);
        }
        // Runs after the images are loaded, so particle setup can rely on kind and direction
        // already being set.
        init(x, y);
    }

    /**
     * Speed is twice the owner's speed. Diagonals lose 2 per axis, e.g. speed 4 gives 8 straight and
     * 6 diagonally. The offset along the travel axis is zeroed, so dx/dy only shift sideways.
     * Particles live 20 updates.
     */
    public Particle createParticle(int dir, int dx, int dy) {
        Particle p = new Particle();
        int vx = 0;
        int vy = 0;
        // A direction outside 1 to 8 leaves both velocities 0 and the offsets untouched, so that
        // particle stays where it spawned.
        switch (dir) {
            case 1:
                vx = 0;
                vy = owner.speed * 2;
                dy = 0;
                break;
            case 2:
                vx = -owner.speed * 2;
                vy = 0;
                dx = 0;
                break;
            case 3:
                vx = 0;
                vy = -owner.speed * 2;
                dy = 0;
                break;
            case 4:
                vx = owner.speed * 2;
                vy = 0;
                dx = 0;
                break;
            case 5:
                vx = -owner.speed * 2 + 2;
                vy = -owner.speed * 2 + 2;
                // Directions 5 and 8 negate the sideways offset, mirroring the pair of shots for
                // those diagonals.
                dx = -dx;
                break;
            case 6:
                vx = owner.speed * 2 - 2;
                vy = -owner.speed * 2 + 2;
                break;
            case 7:
                vx = -owner.speed * 2 + 2;
                vy = owner.speed * 2 - 2;
                break;
            case 8:
                vx = owner.speed * 2 - 2;
                vy = owner.speed * 2 - 2;
                dx = -dx;
                break;
        }
        // Spawn position is measured from the owner's posX/posY, not from the x, y given to the
        // constructor.
        p.x = owner.posX + dx;
        p.y = owner.posY + dy;
        p.vx = vx;
        p.vy = vy;
        p.accel = 0;
        p.life = 20;
        p.size = 0;
        return p;
    }

    private void init(int x, int y) {
        // The direction is captured once, so later turns of the owner do not steer or rotate shots
        // already fired.
        this.direction = this.owner.direction;
        // Ten slots suit the burst; kinds 3 to 7 replace this array with their own size, and any
        // other kind keeps the ten empty slots.
        this.particles = new Particle[10];
        if (this.kind == -1) {
            for (int i = 0; i < this.particles.length; i++) {
                this.particles[i] = new Particle();
                // nextInt() % 5 can be negative, so each square starts within -4..4 of x and y.
                this.particles[i].x = this.canvas.random.nextInt() % 5 + x;
                this.particles[i].y = this.canvas.random.nextInt() % 5 + y;
                // The range is -1799..1801 in steps of 200. update divides vx by 200 and vy by
                // 100, so x moves up to 9 px and y up to 18 px per update.
                this.particles[i].vx = (this.canvas.random.nextInt() % 10 * 200) + 1;
                this.particles[i].vy = ((this.canvas.random.nextInt() % 10) * 200) + 1;
                this.particles[i].accel = 100;
                this.particles[i].life = 10;
                this.particles[i].size = Math.abs(this.canvas.random.nextInt()) % 2 + 1;
            }
            return;
        }
        switch (this.kind) {
            case 3:
                this.particles = new Particle[2];
                // Two shots side by side. For direction 1, dy is zeroed, so they start at owner
                // x-5 and x+2.
                this.particles[0] = createParticle(this.direction, -5, 0);
                this.particles[1] = createParticle(this.direction, 2, 5);
                return;
            case 4:
            case 5:
                this.particles = new Particle[1];
                this.particles[0] = createParticle(this.direction, -5, 0);
                return;
            case 6:
                this.particles = new Particle[2];
                this.particles[0] = createParticle(this.direction, -6, 0);
                this.particles[1] = createParticle(this.direction, 4, 10);
                return;
            case 7:
                this.particles = new Particle[8];
                // The bound is slotOrder's length of 8, which matches the array size.
                for (int i = 0; i < slotOrder.length; i++) {
                    this.particles[i] = createParticle(slotOrder[i], 0, 0);
                }
                return;
            default:
                return;
        }
    }

    public void update() {
        if (this.finished) {
            return;
        }
        this.age++;
        int deadCount = 0;
        if (this.particles != null && this.particles.length > 0) {
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i] != null) {
                    if (this.particles[i].life > 0) {
                        if (this.kind == -1) {
                            if (this.particles[i] != null && this.particles[i].life > 0) {
                                // Scaled velocities, e.g. vx 1401 moves x by 7 and vy 1401 moves y
                                // by 14.
                                this.particles[i].x += this.particles[i].vx / 200;
                                this.particles[i].y += this.particles[i].vy / 100;
                                // rnd falls in 1..19 after 0 is forced to 1, so accel 100 adds
                                // between 5 (100/19) and 100 to vy each update. This pulls the
                                // squares downward faster over their 10 updates.
                                int rnd = (Math.abs(this.canvas.random.nextInt()) + 1) % 20;
                                if (rnd == 0) {
                                    rnd = 1;
                                }
                                this.particles[i].vy += this.particles[i].accel / rnd;
                                this.particles[i].life--;
                            }
                        } else {
                            // Projectiles move their full velocity each update, e.g. owner speed 4
                            // flying straight covers 8 px per update and 160 px over its 20-update
                            // life.
                            this.particles[i].x += this.particles[i].vx;
                            this.particles[i].y += this.particles[i].vy;
                            this.particles[i].life--;
                            // Only a team-1 owner's projectiles are tested against units; for
                            // other teams the shots only move and fade.
                            if (this.owner.team == 1) {
                                // a projectile hits at most one target per update
                                for (int j = 1; j < this.canvas.units.size(); j++) {
                                    Unit target = (Unit) this.canvas.units.elementAt(j);
                                    // The test point is the projectile sprite's centre: its
                                    // position plus half of images[0]'s size. Hits also require
                                    // the target to be on screen and the scene to be in
                                    // STATE_PLAY.
                                    if (this.canvas.isOnScreen(target) && MainGameCanvas.sceneState == MainGameCanvas.STATE_PLAY && target.containsPoint(this.particles[i].x + this.images[0].getWidth() / 2, this.particles[i].y + this.images[0].getHeight() / 2)) {
                                        // The roll is 1..100, so hitRate 70 hits 70% of contacts.
                                        // Damage adds maxMp / 10, e.g. 100 gives +10.
                                        if ((Math.abs(this.canvas.random.nextInt() % 100) + 1) <= this.canvas.playerStats.hitRate) {
                                            target.hp -= this.canvas.getSkillDamage(this.kind) + (this.canvas.playerStats.maxMp / 10);
                                        }
                                        // Kind 4 passes through targets, losing 5 life per hit
                                        // instead of vanishing, e.g. a hit on its first update
                                        // leaves 20-1-5 = 14.
                                        if (this.kind != 4) {
                                            this.particles[i].life = 0;
                                        } else {
                                            this.particles[i].life -= 5;
                                        }
                                        // Units with a positive attack restart their health-bar
                                        // timer when hit.
                                        if (target.attack > 0) {
                                            target.clearTimer();
                                        }
                                        if (target.hp <= 0) {
                                            this.canvas.killEnemy(target, target.index);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        deadCount++;
                    }
                }
            }
            // deadCount counts only non-null slots whose life is 0 or less. The effect ends when
            // that count equals the array length.
            if (deadCount >= this.particles.length) {
                this.finished = true;
                // Dropping both arrays makes draw return early and lets the frames be reclaimed.
                this.images = null;
                this.particles = null;
            }
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        // Also stops drawing after update has finished the effect.
        if (this.particles == null || this.finished) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null && this.particles[i].life > 0) {
                if (this.kind == -1) {
                    g.setColor(MainGameCanvas.COLOR_RED);
                    // Each square is 1 or 2 px, as set by size in init.
                    g.fillRect(this.particles[i].x + offsetX, this.particles[i].y + offsetY, this.particles[i].size, this.particles[i].size);
                } else {
                    int angle = 0;
                    int imgIdx = 0;
                    // Diagonal directions 5 to 8 use frame 1 and cardinals use frame 0; the clamp
                    // below falls back to frame 0 when the strip has only one frame.
                    if (this.direction > 4) {
                        imgIdx = 1;
                    }
                    // Cardinals rotate frame 0 and diagonals rotate frame 1, e.g. direction 6
                    // draws frame 1 turned ANGLE_180, and directions 1 and 7 are drawn unrotated.
                    switch (this.direction) {
                        case 1: angle = 0; break;
                        case 2: angle = MainGameCanvas.ANGLE_270; break;
                        case 3: angle = MainGameCanvas.ANGLE_180; break;
                        case 4: angle = MainGameCanvas.ANGLE_90; break;
                        case 5: angle = MainGameCanvas.ANGLE_270; break;
                        case 6: angle = MainGameCanvas.ANGLE_180; break;
                        case 7: angle = 0; break;
                        case 8: angle = MainGameCanvas.ANGLE_90; break;
                    }
                    if (imgIdx >= this.images.length) {
                        imgIdx = this.images.length - 1;
                    }
                    // A single-frame strip is drawn unrotated in every direction.
                    if (this.images.length == 1) {
                        angle = 0;
                    }

                    // Particle coordinates are map positions, so the caller's scroll offset is
                    // added here.
                    this.canvas.drawRotatedImage(g, this.images[imgIdx], this.particles[i].x + offsetX, this.particles[i].y + offsetY, angle);
                }
            }
        }
    }
}
