// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget: only the members this project calls.
package com.mojang.blaze3d.pipeline;

/** The window's picture buffer: only its size here, since nothing is rendered. */
public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
