package rs.lib.gl;

import rs.lib.display.Texture;

/**
 * Stand-in for the OpenGL renderer, which this host has no GL for: it makes textures that keep
 * their loaded pixels in memory, and draws nothing.
 */
public class Renderer {
	public Texture createTexture() {
		return new Texture();
	}
}
