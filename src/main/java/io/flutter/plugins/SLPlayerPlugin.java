/*
 * Flutter plugin on channel "slplayer" that keeps SLPlayer instances keyed by Flutter texture id,
 * plus one surfaceless talk player. Dart calls are dispatched by reflection to public methods of
 * the same name taking (Object, Result). create registers a 640x480 texture and a player drawing
 * into it, and later calls find them by the "texture" argument, mostly replying -2 when the id is
 * unknown. The plugin is also every player's Notify: stop and display-time events go back over the
 * channel with the texture id, and captured bitmaps are saved to the gallery. openTalk, ctrlTalk
 * and closeTalk manage the talk player, which destroy also releases.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.evmevex.slsdk.SLPlayer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.view.TextureRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SLPlayerPlugin implements MethodCallHandler, SLPlayer.Notify {
    static private final String CHANNEL = "slplayer";

    /**
     * context and activity are set only here, after construction; create needs activity and
     * onCapture needs context, so an instance built through the constructor alone has both null.
     */
    public static void registerWithRegistrar(Context context, Activity activity, Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        SLPlayerPlugin slPlayerPlugin = new SLPlayerPlugin(channel, registrar.textures());
        slPlayerPlugin.context = context;
        slPlayerPlugin.activity = activity;
        channel.setMethodCallHandler(slPlayerPlugin);
    }

    private TextureRegistry texture;
    private MethodChannel channel;
    /**
     * Both maps use the same texture id as key; create adds to both and destroy removes from both.
     */
    private Map<Long, SLPlayer> players;
    private Map<Long, TextureRegistry.SurfaceTextureEntry> surfaceEntries;
    /**
     * Single talk player with id -1 and no Surface, created by openTalk and released by closeTalk
     * or by any destroy.
     */
    private SLPlayer talk;
    private Context context;
    private Activity activity;

    public SLPlayerPlugin(MethodChannel channel, TextureRegistry texture) {
        this.texture = texture;
        this.channel = channel;
        this.players = new HashMap<>();
        this.surfaceEntries = new HashMap<>();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        try {
            // Same reflective dispatch as QRScanPlugin: only public (Object, Result) methods are
            // reachable by name.
            Method method = this.getClass().getMethod(call.method, Object.class, Result.class);
            if (method == null) {
                result.notImplemented();
            } else {
                method.invoke(this, call.arguments, result);
            }
        } catch (NoSuchMethodException e) {
            result.notImplemented();
        } catch (IllegalAccessException e) {
            result.error("INVOKE", e.getMessage(), null);
        } catch (InvocationTargetException e) {
            result.error("INVOKE", e.getMessage(), null);
        }
    }

    //------------------------------------------------------------------------------
    // slplayer.Notify
    //------------------------------------------------------------------------------

    @Override
    public void onStopPlayer(long id) {
        System.out.println("===acme_function_slplayer_onStopPlayer===");
        Map<String, Long> arguments = new HashMap<>();
        // The id is the one the player was built with, so the talk player reports -1.
        arguments.put("texture", id);
        channel.invokeMethod("onStopPlayer", arguments);
    }

    @Override
    public void onCapture(Bitmap bitmap) {
        System.out.println("===acme_function_slplayer_onCapture===");
        // Written with the activity context given at registration.
        if (bitmap != null) {
            EvmevexSPUtils.saveImageToGallery(context, bitmap);
        }
    }

    @Override
    public void onDisplayTime(long id, long t) {
        Map<String, Long> arguments = new HashMap<>();
        arguments.put("texture", id);
        arguments.put("dt", t);
        channel.invokeMethod("onDisplayTime", arguments);
    }

    //------------------------------------------------------------------------------
    // create
    //------------------------------------------------------------------------------

    public void create(Object arguments, Result result) {
        System.out.println("===acme_function_slplayer_create===");
        TextureRegistry.SurfaceTextureEntry entry = this.texture.createSurfaceTexture();
        SurfaceTexture surface = entry.surfaceTexture();
        // Sets the size of buffers produced through this texture's Surface to 640x480.
        surface.setDefaultBufferSize(640, 480);
        SLPlayer player = new SLPlayer(entry.id(), new Surface(surface), this);
        this.players.put(entry.id(), player);
        this.surfaceEntries.put(entry.id(), entry);
        // The id is returned before the window work; the activity window is then switched to
        // fullscreen on every create.
        result.success(entry.id());
        //获取窗体对象
        Window window = this.activity.getWindow();
        //设置全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //------------------------------------------------------------------------------
    // play
    //------------------------------------------------------------------------------

    public void play(Object arguments, Result result) {
        System.out.println("===acme_function_slplayer_play===");
        Map<String, Object> p = (Map<String, Object>) arguments;
        // Dart integers that fit in 32 bits arrive as Integer, so the value is cast to int and
        // widened to long to match the Long map keys: id 3 comes in as Integer 3 and looks up 3L.
        long texture = (int) p.get("texture");
        SLPlayer player = this.players.get(texture);
        if (player == null) {
            result.success(-2);
            return;
        }
        // No reply is sent here; Dart's call completes when the native start reports its code,
        // which SLPlayer delivers on the main thread.
        player.start(
                (String) p.get("uri"),
                ((code, msg) -> {
                    result.success(code);
                })
        );
    }


    //------------------------------------------------------------------------------
    // ctrlvoice
    //------------------------------------------------------------------------------

    public void ctrl(Object arguments, Result result) {
        Map<String, Object> p = (Map<String, Object>) arguments;
        int voice = (int) p.get("voice");
        long texture = (int) p.get("texture");
        SLPlayer player = this.players.get(texture);
        if (player == null) {
            result.success(-2);
            return;
        }
        System.out.println("===acme_function_slplayer_ctrlvoice===:"+voice);
        player.ctrlVoice(voice);
        result.success(0);
    }

    //------------------------------------------------------------------------------
    // stop
    //------------------------------------------------------------------------------

    public void stop(Object arguments, Result result) {
        Map<String, Object> p = (Map<String, Object>) arguments;
        long texture = (int) p.get("texture");
        SLPlayer player = this.players.get(texture);
        if (player == null) {
            result.success(-2);
            return;
        }
        System.out.println("===acme_function_slplayer_stop====");
        // Only halts playback; the player and texture stay registered until destroy.
        player._stop();
        result.success(0);
    }

    //------------------------------------------------------------------------------
    // destroy
    //------------------------------------------------------------------------------

    public void destroy(Object arguments, Result result) {
        System.out.println("===acme_function_slplayer_destroy===");
        Map<String, Object> p = (Map<String, Object>) arguments;
        long texture = (int) p.get("texture");
        SLPlayer player = this.players.get(texture);
        if (player == null) {
            result.success(-2);
            return;
        }

        // Any open talk session is released too, whichever texture is destroyed.
        if (this.talk != null) {
            this.talk.release();
            this.talk = null;
        }
        player.ctrlVoice(0);
        player.release();
        this.players.remove(texture);
        // remove returns the entry stored in create; releasing it unregisters the Flutter texture
        // after the player and its Surface are freed.
        this.surfaceEntries.remove(texture).release();
        result.success(0);
    }


    //------------------------------------------------------------------------------
    // capture
    //------------------------------------------------------------------------------

    public void capture(Object arguments, Result result) {
        System.out.println("===acme_function_slplayer_capture01===");
        Map<String, Object> p = (Map<String, Object>) arguments;
        long texture = (int) p.get("texture");
        SLPlayer player = this.players.get(texture);
        // There is no null check here, so an unknown texture throws and onMethodCall reports an
        // INVOKE error; 0 only means the request was made, and the image arrives later through
        // onCapture.
        player.capture();
        result.success(0);
    }

    //------------------------------------------------------------------------------
    // speed
    //------------------------------------------------------------------------------

    public void speed(Object arguments, Result result) {
        Map<String, Object> p = (Map<String, Object>) arguments;
        long texture = (int) p.get("texture");
        SLPlayer player = this.players.get(texture);
        if (player == null) {
            // Unlike the other handlers, an unknown texture answers 0 rather than -2.
            result.success(0);
            return;
        }
        result.success(player.speed());
    }


    //------------------------------------------------------------------------------
    // openTalk
    //------------------------------------------------------------------------------
    public void openTalk(Object arguments, Result result) {
        Map<String, Object> p = (Map<String, Object>) arguments;


        // Created lazily once; a repeated openTalk reuses the same player and starts it again with
        // the new uri.
        if (this.talk == null) {
            this.talk = new SLPlayer(-1, null, this);
        }
        this.talk.start(
                (String) p.get("uri"),
                (code, msg) -> result.success(code)
        );
    }

    //------------------------------------------------------------------------------
    // ctrlTalk
    //------------------------------------------------------------------------------
    public void ctrlTalk(Object arguments, Result result) {
        System.out.println("===acme_function_slplayer_ctrlTalk===");
        Map<String, Object> p = (Map<String, Object>) arguments;
        if (this.talk != null) {
            // The "mode" value is passed unchanged as the voice control value; without an open
            // talk the reply is -2.
            this.talk.ctrlVoice((int) p.get("mode"));
            result.success(0);
            return;
        }
        result.success(-2);
    }

    //------------------------------------------------------------------------------
    // closeTalk
    //------------------------------------------------------------------------------
    public void closeTalk(Object arguments, Result result) {
        if (this.talk != null) {
            this.talk.release();
            this.talk = null;
        }
        // Replies 0 even when no talk player was open.
        result.success(0);
    }
}
