/*
 * Draws a four-vertex triangle fan from the inherited vertex buffer. It binds the inherited
 * texture and coordinates when a texture id is set, and draws untextured otherwise.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import javax.microedition.khronos.opengles.GL10;

/**
 * 任意四边形纹理绘制
 * 
 * 
 */
public class GLTextureQuad extends GLTextureBase
{
	public GLTextureQuad()
	{
	}

	/**
	 * 绘制四边形
	 * 
	 * @param gl
	 *            GL对象
	 */
	@Override
	public void draw(GL10 gl)
	{
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// A texture id of 0 disables texturing, so the quad is drawn in the current color.
		if (textureId != 0)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		} else
		{
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
	}
}
