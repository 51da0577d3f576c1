/*
 * Plays an animation sequence from a SpriteSet: setSequence selects a run of steps, advance spends
 * elapsed time step by step and moves posX and posY by the steps' offsets, and paintFrame or paint
 * draw the current frame or its hitboxes. Each stepFrames entry packs a frame id in its top 10
 * bits, signed 10-bit x and y offsets in bits 12-21 and 2-11, and an interpolation flag in the low
 * two bits; stepInfo packs a stepTimes index in its low 6 bits and a priority in bits 6-7.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePlayer extends RectPool
{
	private SpriteSet sprites;
	public short sequence = -1;
	private char count;
	private char start;
	/**
	 * Time already spent inside the current step.
	 */
	private char carry;
	public short index;
	private short shownIndex;
	private short xStep;
	private short yStep;
	private byte loops;
	/**
	 * Highest step priority reached since the last paintFrame.
	 */
	private byte level;
	public byte transform;
	public byte hitboxTag = -1;
	public short posX;
	public short posY;

	public SpritePlayer()
	{
	}

	public SpritePlayer(SpriteSet sprites)
	{
		this.sprites = sprites;
	}

	private int resolve(int transform, Hitbox[] out, int tag)
	{
		int hitboxes = 0;
		if (this.count > 0)
		{
			hitboxes = this.sprites.collectHitboxes(this.currentFrameId(), transform, out, tag);
		}

		return hitboxes;
	}

	public final void paint(Graphics g)
	{
		int hitboxes;
		int elements = hitboxes = this.getCount();
		// Capacity is five entries per hitbox, e.g. 3 hitboxes give 3*4+3 = 15; the array from
		// Hitbox.allocate replaces the inherited rects.
		elements <<= 2;
		elements += hitboxes;
		rects = Hitbox.allocate(rects, elements);
		hitboxes = this.resolve(this.transform, rects, this.hitboxTag);

		for (int i = 0; i < hitboxes; ++i)
		{
			rects[i].drawAt(g, this.posX, this.posY);
		}
	}

	public final int getCount()
	{
		int hitboxes = 0;
		if (this.count > 0)
		{
			hitboxes = this.sprites.hitboxCount(this.currentFrameId());
		}

		return hitboxes;
	}

	public final int resolveAll(Hitbox[] aTarget)
	{
		return this.resolve(this.transform, aTarget, -1);
	}

	public final int getDuration()
	{
		int duration = 0;
		if (this.sprites != null)
		{
			duration = this.sprites.duration(this.sequence);
		}

		return duration;
	}

	public final void setSequence(int sequence)
	{
		this.sequence = (short) sequence;
		int info = this.sprites.sequenceInfo[sequence];
		// low 10 bits: step count, bits 10-15: signed loop count, high 16 bits: first step
		this.count = (char) (info & 1023);
		this.start = (char) (info >>> 16);
		this.loops = (byte) (info << 16 >> 26);

		this.initFrame(0);
		// Zeroed after initFrame so the first advance moves by the full offset of the current
		// step.
		this.xStep = this.yStep = 0;
	}

	public final int getElapsed()
	{
		int step;
		// Sum of carry and the durations of all steps before index.
		int elapsed = step = this.carry;
		if (this.count > 0)
		{
			step = this.index;

			while (--step >= 0)
			{
				elapsed += this.sprites.stepTimes[this.sprites.stepInfo[this.start + step] & 63];
			}
		}

		return elapsed;
	}

	public final void initFrame(int step)
	{
		int value = this.sprites.stepFrames[this.start + step];
		int x = value << 10 >> 22;
		int y = value << 20 >> 22;
		this.carry = 0;
		this.xStep = (short) x;
		this.yStep = (short) y;
		this.index = (short) step;
		this.shownIndex = this.index;
		this.level = (byte) (this.sprites.stepInfo[this.start + this.shownIndex] >> 6 & 3);
	}

	public final boolean advance(int delta)
	{
		if (this.loops == 0)
		{
			return false;
		} else if (this.count == 0)
		{
			return false;
		} else
		{
			int elapsed = delta + this.carry;

			int shown = this.index;
			int stepTime;
			int value;

			// Spends whole step durations while enough time remains.
			while (elapsed >= (stepTime = this.sprites.stepTimes[this.sprites.stepInfo[this.start + this.index] & 63]))
			{
				elapsed -= stepTime;
				if (++this.index == this.count)
				{
					// A negative loop count is never decremented, so it repeats forever.
					if (this.loops > 0 && --this.loops == 0)
					{
						// Stays on the last step with its time fully spent; loops is now 0, so
						// later calls return false at once.
						--this.index;
						elapsed = stepTime;
						break;
					}

					this.index = 0;
					// Subtracting the last step's offset lets the next cycle's offsets continue
					// from the current position.
					value = this.sprites.stepFrames[this.start + (this.count - 1)];
					int lastX = value << 10 >> 22;
					int lastY = value << 20 >> 22;
					this.xStep -= (short) lastX;
					this.yStep -= (short) lastY;
				}

				int priority;
				// A step of lower priority than level passes its time without becoming the shown
				// step; priority 3 stops the loop so that step is shown even with time left.
				if (this.level > (priority = this.sprites.stepInfo[this.start + this.index] >> 6 & 3))
				{
					continue;
				}

				this.level = (byte) priority;
				shown = this.index;
				if (priority == 3)
				{
					break;
				}
			}

			value = this.sprites.stepFrames[this.start + this.index];
			int x = value << 10 >> 22;
			int y = value << 20 >> 22;
			// interpolate towards the next step's offset
			if ((value & 3) > 0 && this.loops != 0 && (this.index + 1 != this.count || this.loops != 1))
			{
				// From the last step the target is the first step's offset plus the last one's,
				// since the next cycle starts there.
				int baseX;
				int baseY;
				int next;
				if (this.index + 1 == this.count)
				{
					baseX = x;
					baseY = y;
					next = 0;
				} else
				{
					next = this.index + 1;
					baseY = baseX = 0;
				}

				int target = this.sprites.stepFrames[this.start + next];
				int targetX = baseX + (target << 10 >> 22);
				int targetY = baseY + (target << 20 >> 22);
				// Fixed point in 1/4096: x 0, target 10, elapsed 50 of 100 gives ratio 2048 and x
				// 5.
				int ratio = (elapsed << 12) / stepTime;
				x += (targetX - x) * ratio >> 12;
				y += (targetY - y) * ratio >> 12;
			}

			int dx = x - this.xStep;
			int dy = y - this.yStep;
			this.carry = (char) elapsed;
			this.xStep = (short) x;
			this.yStep = (short) y;

			this.shownIndex = (short) shown;
			// Bit 2 swaps the axes, bit 1 negates the x movement and bit 0 the y movement, each
			// taken before the swap.
			if (this.transform == 0)
			{
				this.posX += dx;
				this.posY += dy;
			} else if ((this.transform & 4) == 0)
			{
				this.posX += (this.transform & 2) == 0 ? dx : -dx;
				this.posY += (this.transform & 1) == 0 ? dy : -dy;
			} else
			{
				this.posX += (this.transform & 1) == 0 ? dy : -dy;
				this.posY += (this.transform & 2) == 0 ? dx : -dx;
			}

			return this.loops != 0;
		}
	}

	public final void paintFrame(Graphics g)
	{
		if (this.sprites != null && this.count != 0)
		{
			int frameId = this.sprites.stepFrames[this.start + this.shownIndex] >>> 22;
			this.sprites.drawFrame(g, frameId, this.posX, this.posY, this.transform);
			// Resets priority tracking so advance can pick any step again after a paint.
			this.level = 0;
		}
	}

	public final void paintAt(Graphics g, int x, int y, int transform)
	{
		// Offsets and transform are applied only for this draw and undone afterwards.
		this.posX += x;
		this.posY += y;
		this.transform ^= transform;
		this.paintFrame(g);
		this.posX -= x;
		this.posY -= y;
		this.transform ^= transform;
	}

	private int currentFrameId()
	{
		return this.sprites.stepFrames[this.start + this.shownIndex] >>> 22;
	}

	public final void setPosX(int x)
	{
		this.posX = (short) x;
	}

	public final void setPosY(int y)
	{
		this.posY = (short) y;
	}
}
