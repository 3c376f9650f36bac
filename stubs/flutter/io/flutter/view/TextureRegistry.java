// Stand-in for Flutter's engine, which no registry here serves: hands out textures that plug-ins
// draw into, each a real SurfaceTexture under a fresh id.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {

    private long nextId = 0;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public static final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id) {
            this.id = id;
            this.surfaceTexture = new SurfaceTexture((int) id);
        }

        public long id() { return id; }

        public SurfaceTexture surfaceTexture() { return surfaceTexture; }

        public void release() { surfaceTexture.release(); }
    }
}
