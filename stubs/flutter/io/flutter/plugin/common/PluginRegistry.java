// Stand-in for Flutter's engine, which no registry here serves: the registrar that the program
// loading a plug-in hands in.
package io.flutter.plugin.common;

import io.flutter.view.TextureRegistry;

public interface PluginRegistry {

    class Registrar {
        private final BinaryMessenger messenger = new BinaryMessenger();
        private final TextureRegistry textures = new TextureRegistry();

        public BinaryMessenger messenger() { return messenger; }

        public TextureRegistry textures() { return textures; }
    }
}
