/*
 * Drives SLPlayerPlugin through the slplayer channel as Dart would. register() builds an activity,
 * registers the plugin with it, and writes an 8x6 all-red PNG whose file URI serves as the stream
 * that play opens. Under the player shadow, a picture played on a texture becomes the shown frame,
 * and its byte count becomes the speed. Each player is addressed by the texture id that create
 * replies, and -2 is the reply expected for a texture the plugin doesn't hold. Reflection reads
 * the plugin's surfaceEntries and talk fields where replies alone can't show its state.
 */
package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.WindowManager;

import io.flutter.view.TextureRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SLPlayerPluginTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final DartSide dart = new DartSide();
    private Activity activity;
    private File picture;
    private String uri;

    @Before
    public void register() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SLPlayerPlugin.registerWithRegistrar(activity, activity, dart.registrar);
        // 8x6 keeps the pixel (4, 3) that the capture test reads inside the picture, and one solid
        // colour makes any pixel a fair sample.
        BufferedImage red = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) red.setRGB(x, y, Color.RED.getRGB());
        picture = folder.newFile("red.png");
        ImageIO.write(red, "png", picture);
        uri = picture.toURI().toString();
    }

    /** create, as Dart sends it, giving the texture id as Dart passes it back. */
    private int create() {
        // create replies the texture id as a Long; it is narrowed to int so that later sends carry
        // an Integer texture argument.
        return ((Long) dart.send("slplayer", "create")).intValue();
    }

    @Test
    public void createRepliesATextureIdAndMakesTheWindowFullScreen() {
        // Two creates must reply different ids.
        assertNotEquals(create(), create());
        // create must also set the FLAG_FULLSCREEN bit among the activity window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void playRepliesTheStartCodeAndDartGetsTheFrameDisplayTime() {
        int texture = create();
        assertEquals(0, dart.send("slplayer", "play", "texture", texture, "uri", uri));
        assertEquals("onDisplayTime", dart.calls.get(0).method);
        // onDisplayTime carries the texture id back as a long beside dt, although play was sent an
        // int; the display time is 0 for the picture stream.
        assertEquals(Map.of("texture", (long) texture, "dt", 0L), dart.calls.get(0).arguments);
    }

    @Test
    public void ctrlSetsTheVoice() {
        int texture = create();
        assertEquals(0, dart.send("slplayer", "ctrl", "texture", texture, "voice", 1));
    }

    @Test
    public void stopEndsTheStreamAndDartGetsOnStopPlayer() {
        int texture = create();
        dart.send("slplayer", "play", "texture", texture, "uri", uri);
        assertEquals(0, dart.send("slplayer", "stop", "texture", texture));
        // Index 1 because the first call to reach Dart was play's onDisplayTime, so onStopPlayer
        // comes second.
        assertEquals("onStopPlayer", dart.calls.get(1).method);
        assertEquals(Map.of("texture", (long) texture), dart.calls.get(1).arguments);
    }

    /** A SurfaceTexture that tells whether it was released, as a device's does. */
    @Implements(SurfaceTexture.class)
    public static class ShadowReleasingSurfaceTexture extends ShadowSurfaceTexture {
        /**
         * Records release so the destroy test can see that the plugin released the entry's
         * SurfaceTexture.
         */
        private boolean released;

        @Implementation
        protected void release() { released = true; }

        @Implementation
        protected boolean isReleased() { return released; }
    }

    @Test
    @Config(shadows = ShadowReleasingSurfaceTexture.class)
    public void destroyReleasesThePlayerAndItsTexture() {
        int texture = create();
        // surfaceEntries is keyed by texture id as a long, hence the cast of the int id when
        // looking it up.
        Map<Long, TextureRegistry.SurfaceTextureEntry> entries =
                ReflectionHelpers.getField(dart.registrar.messenger().handler("slplayer"), "surfaceEntries");
        SurfaceTexture surface = entries.get((long) texture).surfaceTexture();
        assertEquals(0, dart.send("slplayer", "destroy", "texture", texture));
        assertTrue(surface.isReleased());
        assertTrue(entries.isEmpty());
        // After destroy the id is unknown, so play replies -2 as for a texture never created.
        assertEquals(-2, dart.send("slplayer", "play", "texture", texture, "uri", uri));
    }

    @Test
    public void captureSavesTheShownPictureInTheGallery() throws Exception {
        int texture = create();
        dart.send("slplayer", "play", "texture", texture, "uri", uri);
        // The frame reaches the plugin as 16-bit RGB565 and is saved as JPEG. Both are lossy, so
        // the pixel is checked against loose bounds: red above 200, green and blue below 50. For
        // example, red 255 keeps only its top 5 bits, 31, in RGB565.
        assertEquals(0, dart.send("slplayer", "capture", "texture", texture));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file is expected in Pictures, the one this capture saved.
        assertEquals(1, saved.length);
        Color pixel = new Color(ImageIO.read(saved[0]).getRGB(4, 3));
        assertTrue(pixel.toString(), pixel.getRed() > 200 && pixel.getGreen() < 50 && pixel.getBlue() < 50);
        // The first broadcast the app sent must be the media-scanner scan, pointing at the saved
        // file's path.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void speedGivesTheBytesDelivered() {
        int texture = create();
        dart.send("slplayer", "play", "texture", texture, "uri", uri);
        // speed is expected to equal the played file's byte count, so it is compared with the
        // PNG's length.
        assertEquals(picture.length(), dart.send("slplayer", "speed", "texture", texture));
    }

    @Test
    public void talkOpensIsControlledAndCloses() {
        assertEquals(0, dart.send("slplayer", "openTalk", "uri", uri));
        assertEquals(0, dart.send("slplayer", "ctrlTalk", "mode", 1));
        assertEquals(0, dart.send("slplayer", "closeTalk"));
        // After closeTalk there is no talk player, so ctrlTalk replies -2.
        assertEquals(-2, dart.send("slplayer", "ctrlTalk", "mode", 1));
    }

    @Test
    public void anUnknownTextureIsRefused() {
        assertEquals(-2, dart.send("slplayer", "play", "texture", 9, "uri", uri));
        assertEquals(-2, dart.send("slplayer", "ctrl", "texture", 9, "voice", 1));
        assertEquals(-2, dart.send("slplayer", "stop", "texture", 9));
        assertEquals(-2, dart.send("slplayer", "destroy", "texture", 9));
        // Not every method refuses an unknown texture with -2: speed replies 0, and capture fails
        // as error INVOKE.
        assertEquals(0, dart.send("slplayer", "speed", "texture", 9));
        assertEquals("error INVOKE", dart.send("slplayer", "capture", "texture", 9));
    }

    @Test
    public void oneTalkPlayerIsReusedUntilClosedOrAPlayerIsDestroyed() {
        // talk is read by reflection to check identity, since a second openTalk must keep the same
        // object.
        Object plugin = dart.registrar.messenger().handler("slplayer");
        dart.send("slplayer", "openTalk", "uri", uri);
        Object talk = ReflectionHelpers.getField(plugin, "talk");
        assertEquals(0, dart.send("slplayer", "openTalk", "uri", uri));
        assertSame(talk, ReflectionHelpers.getField(plugin, "talk"));

        int texture = create();
        // Destroying any player, even one unrelated to talk, must end the talk player too.
        // ctrlTalk then replies -2, while closeTalk still replies 0, even twice.
        dart.send("slplayer", "destroy", "texture", texture);
        assertEquals(-2, dart.send("slplayer", "ctrlTalk", "mode", 1));
        assertEquals(0, dart.send("slplayer", "closeTalk"));
        assertEquals(0, dart.send("slplayer", "closeTalk"));
    }

    @Test
    public void aMethodThePluginLacksIsNotImplemented() {
        // pause stands for any method the channel does not handle.
        assertEquals("notImplemented", dart.send("slplayer", "pause"));
    }
}
