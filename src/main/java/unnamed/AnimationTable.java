/*
 * Maps a (rotation, subState) pair to a frame row and turns that row into sprite tiles for map
 * objects. The constructor fills the table from fixed rows picked by the layout string. addFrame
 * keys each row by rotation * 100 + subState, and draw and animate look the row up with the
 * object's animKey. animate moves the object's frameIndex, frameStep and frameTick, and draw adds
 * frameIndex to the row's tile offset. All playback state lives on the MapObject, so one table can
 * serve many objects.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 地图对象的动画表
 *
 */
public final class AnimationTable
{
	public String layout;

    /**
     * Rows keyed by IdKey, one per (rotation, subState). A layout matching none of the branches
     * leaves the table empty, so draw and animate do nothing.
     */
    private Hashtable frames = new Hashtable( );

	public AnimationTable( String anim )
    {
        layout = anim;
        if ( layout == "1*1*1" )
        {
            // One still frame per rotation. frameCount 1 means animate never advances it, and draw
            // takes the tile from the object's frameDelay instead of the row's offset.
            addFrame( new short[] {0, 0, 1, 0, 0, 0, 0} );
            addFrame( new short[] {1, 0, 1, 0, 0, 0, 0} );
            addFrame( new short[] {2, 0, 1, 0, 0, 0, 0} );
            addFrame( new short[] {3, 0, 1, 0, 0, 0, 0} );
        }
        else if ( layout == "1*2*2" )
        {
            addFrame( new short[] {0, 0, 2, 0, 0, 0, 0} );
            addFrame( new short[] {1, 0, 2, 0, 0, 0, 0} );
            addFrame( new short[] {2, 0, 2, 0, 0, 0, 0} );
            addFrame( new short[] {3, 0, 2, 0, 0, 0, 0} );
        }
        else if ( layout == "4*1*1" )
        {
            // Still frames whose offset equals rotation, so rotations 0 to 3 draw tiles 0 to 3.
            addFrame( new short[] {0, 0, 1, 0, 0, 0, 0} );
            addFrame( new short[] {1, 0, 1, 1, 0, 0, 0} );
            addFrame( new short[] {2, 0, 1, 2, 0, 0, 0} );
            addFrame( new short[] {3, 0, 1, 3, 0, 0, 0} );
        }
        else if ( layout == "4*2*2" )
        {
            // Two frames per rotation starting at tile 2 * rotation, with the same tiles for both
            // subStates.
            addFrame( new short[] {0, 0, 2, 0, 0, 0, 0} );
            addFrame( new short[] {1, 0, 2, 2, 0, 0, 0} );
            addFrame( new short[] {2, 0, 2, 4, 0, 0, 0} );
            addFrame( new short[] {3, 0, 2, 6, 0, 0, 0} );
            addFrame( new short[] {0, 1, 2, 0, 0, 0, 0} );
            addFrame( new short[] {1, 1, 2, 2, 0, 0, 0} );
            addFrame( new short[] {2, 1, 2, 4, 0, 0, 0} );
            addFrame( new short[] {3, 1, 2, 6, 0, 0, 0} );
        }
        else if ( layout == "4*2*3" )
        {
            // subState 0 shows one tile per rotation, at 3 * rotation + 1. subState 1 plays three
            // tiles in ping-pong, so rotation 2 gives 6, 7, 8, 7, 6.
            addFrame( new short[] {0, 0, 1, 1, 0, 0, 0} );
            addFrame( new short[] {1, 0, 1, 4, 0, 0, 0} );
            addFrame( new short[] {2, 0, 1, 7, 0, 0, 0} );
            addFrame( new short[] {3, 0, 1, 10, 0, 0, 0} );
            addFrame( new short[] {0, 1, 3, 0, 1, 0, 0} );
            addFrame( new short[] {1, 1, 3, 3, 1, 0, 0} );
            addFrame( new short[] {2, 1, 3, 6, 1, 0, 0} );
            addFrame( new short[] {3, 1, 3, 9, 1, 0, 0} );
        }
        else if ( layout == "4*2*4" )
        {
            addFrame( new short[] {0, 0, 1, 0, 0, 0, 0} );
            addFrame( new short[] {1, 0, 1, 4, 0, 0, 0} );
            addFrame( new short[] {2, 0, 1, 8, 0, 0, 0} );
            addFrame( new short[] {3, 0, 1, 12, 0, 0, 0} );
            addFrame( new short[] {0, 1, 4, 0, 0, 0, 0} );
            addFrame( new short[] {1, 1, 4, 4, 0, 0, 0} );
            addFrame( new short[] {2, 1, 4, 8, 0, 0, 0} );
            addFrame( new short[] {3, 1, 4, 12, 0, 0, 0} );
        }
	}

	/**
	 * 往表里面加新帧
	 * @param codeArray 帧数据,数字对应含义如下:
	 * 0-rotation,1-subState,2-frameCount,3-frameOffset,4-pingpong,5-xOffset,6-yOffset
	 */
	private void addFrame( short[] codeArray )
	{
		// Rotation 3 with subState 1 gives key 301. A second row with the same pair replaces the
		// first.
		IdKey key = new IdKey( codeArray[ 0 ] * 100 + codeArray[ 1 ] );
		frames.put( key, codeArray );
	}

	/**
	 * 画动画
	 * @param g Graphics对象
	 * @param px 屏幕坐标X（左上角为原点）
	 * @param py 屏幕坐标Y（左上角为原点）
	 * @param obj 地图对象
	 */
	public final void draw( Graphics g, int px, int py, MapObject obj )
	{
		short[] codeArray = ( short[] ) frames.get( obj.animKey );
		Sprite sprite = ResourceCache.getSprite( obj.spriteName );

		// Sprites taller than the 16 pixel tile are lifted by the difference, so their bottom edge
		// meets the bottom of the tile.
		byte yof = ( byte ) ( 16 - obj.spriteHeight );

		if ( codeArray != null && sprite != null )
		{
			// With offset 2 and frameIndex 1 the tile is 3. For "1*1*1" a frameDelay of 5 draws
			// tile 4.
			sprite.drawTile( g, layout == "1*1*1" ? obj.frameDelay - 1 : codeArray[ 3 ] + obj.frameIndex, px + codeArray[ 5 ], py + codeArray[ 6 ] + yof );
		}
	}

	public final void animate( MapObject obj )
	{
		short[] codeArray;

		if ( ( codeArray = ( short[] ) frames.get( obj.animKey ) ) != null )
		{
			if ( codeArray[ 2 ] > 1 )
			{
				// frameIndex changes only once every frameDelay calls.
				if ( ++obj.frameTick >= obj.frameDelay )
				{
					obj.frameTick = 0;
					obj.frameIndex += obj.frameStep;

					if ( codeArray[ 4 ] != 0 )
					{
						// Ping-pong clamps at either end and reverses, so with 3 frames the index
						// runs 0, 1, 2, 1, 0, 1.
						if ( obj.frameIndex >= codeArray[ 2 ] - 1 )
						{
							obj.frameIndex = (byte) (codeArray[ 2 ] - 1);
							obj.frameStep = -1;
						}

						if ( obj.frameIndex <= 0 )
						{
							obj.frameIndex = 0;
							obj.frameStep = 1;
						}
					}
					else
					{
						// Looping wraps to 0 after the last frame. frameStep is forced back to 1
						// in case a ping-pong row left it at -1.
						if ( obj.frameIndex >= codeArray[ 2 ] )
						{
							obj.frameIndex = 0;
						}
						obj.frameStep = 1;
					}
				}
			}
		}
	}
}
