/*
 * Loads resources from a single static store: sprite segment tables parsed from a packed header
 * and a column-ordered data block, images, raw bytes and streams, plus an in-place palette swap
 * for PNG bytes. Segment parsing reads a stream from openStream, fills the shared flags, types and
 * values arrays, builds the Sprite objects, lets Sprite load their images, then passes each one
 * its decoded field values. patchBytes relies on findChunkSize leaving the palette position in the
 * static offset, so the two run back to back on the same data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	private static final ResourcePageCache store = new ResourcePageCache();
	public static boolean[] flags;
	public static byte[] types;
	public static short[] values;
	private static char imageId;
	private static int offset;

	private ResourceLoader()
	{
	}

	public static Sprite[] loadSegments(int resId)
	{
		return ResourceLoader.loadSegmentsFrom(resId, null);
	}

	private static Sprite[] loadSegmentsFrom(int resId, byte[] bytes)
	{
		return parseSegments(resId, bytes, openStream(resId));
	}

	private static Sprite[] parseSegments(int resId, byte[] bytes, DataInputStream ins)
	{
		Sprite[] result;
		try
		{

			// Keeps the header id and ORs in the top six bits of resId; for resId 0x0C05 and
			// header 0x0012 the result is 0x0C12.
			imageId = (char) (ins.readChar() | resId & 0xfc00);
			ins.readByte();

			// Sized four less than the stored length, so a length below 4 throws and ends in the
			// null result.
			byte[] chunk = new byte[ins.readShort() - 4];

			char c1 = ins.readChar();
			char c2 = ins.readChar();
			ins.readFully(chunk);

			// Allocated once and reused by every later parse, so values is overwritten for each
			// sprite.
			if (flags == null)
			{
				flags = new boolean[20];
				types = new byte[10];
				values = new short[10];
			}

			for (int i = 32768, j = 0; j < 4; j++)
			{
				flags[16 + j] = (c2 & i) != 0;
				i >>= 1;
			}

			// The low 12 bits give the sprite count, up to 4095, while the top four bits went into
			// flags[16..19].
			int count = c2 & 4095;
			for (int i = 0; i < 16; i++)
			{
				// Inverted: a cleared bit in c1 sets the flag.
				flags[i] = (c1 >> i & 1) == 0;
			}

			// field widths: 0 = absent, 1 = byte, 2 = short
			for (int i = 5, k = 0, j = 0; j < 3; j++)
			{
				// Group 0 holds two fields and groups 1 and 2 four each, ten in all; fields of an
				// absent group get width 0, and only fields of present groups take the next width
				// flag from flags[5] onward.
				int n = j == 0 ? 2 : 4;

				for (int m = 0; m < n; m++)
				{
					types[k++] = flags[j] ? flags[i++] ? (byte) 2 : (byte) 1 : (byte) 0;
				}
			}

			result = new Sprite[count];

			for (int i = 0; i < count; i++)
			{
				result[i] = new Sprite();
			}

			Sprite.loadImages(result, imageId, bytes);

			for (int i = 0; i < count; i++)
			{
				int chunkOff = 0;

				for (int j = 0; j < values.length; j++)
				{
					int value = 0;
					int shift;

					if ((shift = types[j] - 1) >= 0)
					{
						// Data is stored column by column: for one field with width 2 and count 3,
						// sprite 1 reads at chunkOff+2 and chunkOff then moves by 2+(3-1)*2 = 6,
						// past the whole column.
						int n = chunkOff + (i << shift);

						if (shift == 0)
						{
							value = chunk[n];

							// Single-byte fields 0, 1, 6 and 7 stay sign-extended; the others are
							// read as 0 to 255.
							if (j > 1 && j != 6 && j != 7)
							{
								value &= 255;
							}
						} else
						{
							value = (chunk[n] & 255) << 8 | chunk[n + 1] & 255;
						}

						chunkOff = n + (count - i << shift);
					}

					values[j] = (short) value;
				}

				result[i].readFields(values);
			}

			return result;
		} catch (Exception e)
		{
            // Any read or format failure gives null instead of a partial array.
            result = null;
		}

		return result;
	}

	public static Image createImage(byte[] bytes, int off, int len)
	{
		return Image.createImage(bytes, off, len);
	}

	public static Image loadImage(int resId)
	{
		return loadImageFrom(resId, null);
	}

	public static Image loadImageFrom(int resId, byte[] bytes)
	{
		return store.loadImage(resId, bytes);
	}

	public static void patchBytes(byte[] png, int pngStart, byte[] palette)
	{
		if (palette != null)
		{
			DataInputStream in = wrapStream(png, pngStart, png.length - pngStart);

			try
			{
				// offset now points at the first PLTE data byte relative to pngStart; the swap
				// gives the caller back the replaced bytes, so a second call with the same array
				// restores the image.
				if (findChunkSize(in) != -1)
				{
					int i = 0;

					// swap the palette data with the given bytes
					for (int j = pngStart + offset; i < palette.length; j++)
					{
						byte tmp = png[j];
						png[j] = palette[i];
						palette[i] = tmp;
						i++;
					}

					return;
				}

			} catch (Exception exc)
			{
				return;
			}
		}
	}

	private static int findChunkSize(DataInputStream dis) throws IOException
	{
		// Skips the 8-byte PNG signature, and offset counts every byte consumed from pngStart.
		dis.skipBytes(8);
		offset = 8;
		int result = -1;

		while (true)
		{
			int chunkSize = dis.readInt();
			int chunkType = dis.readInt();

			offset += 8;

			// PNG "PLTE" chunk
			if (1347179589 == chunkType)
			{
				result = chunkSize;
				break;
			}

			// PNG "IEND" chunk
			if (1229278788 == chunkType)
			{
				break;
			}

			// Skips the chunk data plus its 4-byte CRC.
			dis.skipBytes(chunkSize + 4);
			offset += chunkSize + 4;
		}

		return result;
	}

	public static byte[] loadBytes(int resId)
	{
		return store.loadBytes(resId);
	}

	public static DataInputStream openStream(int resId)
	{
		DataInputStream stream = store.openStream(resId);
		if (stream.markSupported())
		{
			stream.mark(0);
		}

		return stream;
	}

	public static void clearCache()
	{
		store.reset();
	}

	public static SpriteSet loadSprite(int resId)
	{
		return SpriteSet.load(resId);
	}

	public static DataInputStream wrapStream(byte[] bytes, int off, int len)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes, off, len));
	}
}
