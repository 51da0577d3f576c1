/*
 * Refers to one frame of a SpriteSet by index, keeps the width from bounds[2], and paints by
 * delegating to the set's drawFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteFrame extends RectPool
{
	private final SpriteSet sprite;
	private final short frameIndex;
	public final short width;

	public SpriteFrame(SpriteSet sprite, int frameIndex, int[] bounds)
	{
		this.sprite = sprite;
		this.frameIndex = (short) frameIndex;
		this.width = (short) bounds[2];
	}

	public final void paintAt(Graphics g, int x, int y, int transform)
	{
		this.sprite.drawFrame(g, this.frameIndex, x, y, transform);
	}
}
