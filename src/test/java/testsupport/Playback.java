package testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

import stub.StubServer;

/**
 * The host's part for playback, which a device's media framework and compositor do there:
 * Robolectric's MediaPlayer plays only the data sources it is told about, and its SurfaceView and
 * TextureView never get a surface. serveMedia tells the MediaPlayer shadow each clip the
 * stand-in server serves under media/, with the duration its movie header gives and a prepare
 * delay; a URL the server does not serve stays unknown, so setting it as a data source fails as a
 * device's player fails on it; a file the app stored in its cache plays by its own header. The
 * shadows below give SurfaceViews (and so VideoViews) and
 * TextureViews their surface when they enter a window.
 */
public final class Playback {
    public static final int PREPARE_DELAY = 300;

    private Playback() {
    }

    /** Registers every clip under stubs/www/media at its URL on the server. */
    public static void serveMedia(StubServer server) {
        File dir = new File("stubs/www/media");
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            try {
                int duration = duration(Files.readAllBytes(new File(dir, name).toPath()));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + "media/" + name),
                        new ShadowMediaPlayer.MediaInfo(duration, PREPARE_DELAY));
            } catch (Exception e) {
                throw new IllegalStateException("clip " + name + ": " + e, e);
            }
        }
        // A file the app stored in its cache plays as a device plays it, by its movie header.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) {
                    try {
                        return new ShadowMediaPlayer.MediaInfo(duration(Files.readAllBytes(file.toPath())), PREPARE_DELAY);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            return null;
        });
    }

    /** The duration in ms from an MP4's movie header (mvhd, version 0). */
    static int duration(byte[] mp4) {
        ByteBuffer b = ByteBuffer.wrap(mp4);
        for (int i = 0; i + 28 <= mp4.length; i++) {
            if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                long timescale = b.getInt(i + 16) & 0xffffffffL;
                long units = b.getInt(i + 20) & 0xffffffffL;
                return (int) (units * 1000 / timescale);
            }
        }
        throw new IllegalArgumentException("no movie header");
    }

    /**
     * A SurfaceView whose surface is created when it is attached to a window (a device's
     * compositor does that) and destroyed when it is detached; its holder holds that surface.
     * Use with @Config(shadows = {Playback.SurfaceViewWithSurface.class,
     * Playback.VideoViewWithPlayer.class, Playback.TextureViewWithSurface.class}).
     */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private Holder holder;

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            if (holder == null) {
                holder = new Holder(getFakeSurfaceHolder(), new Surface(new SurfaceTexture(0)));
            }
            return holder;
        }

        @Override
        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(getHolder());
                callback.surfaceChanged(getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }

        @Implementation
        protected void onDetachedFromWindow() {
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(getHolder());
            }
        }
    }

    /**
     * A VideoView that really plays on MediaPlayer (Robolectric's own VideoView shadow only records
     * calls), in a SurfaceView with a surface. Use together with SurfaceViewWithSurface.
     */
    @Implements(VideoView.class)
    public static class VideoViewWithPlayer extends SurfaceViewWithSurface {
    }

    /**
     * A TextureView that gets a surface texture, and tells its listener, when it is first drawn
     * after entering a window, as a device does (Robolectric draws no hardware layer); one given a
     * texture with setSurfaceTexture keeps it.
     */
    @Implements(TextureView.class)
    public static class TextureViewWithSurface extends ShadowTextureView {
        @RealObject
        private TextureView view;

        @Implementation
        protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, view).onAttachedToWindow();
            view.post(() -> {
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (view.isAttachedToWindow() && view.getSurfaceTexture() == null && listener != null) {
                    SurfaceTexture texture = new SurfaceTexture(0);
                    view.setSurfaceTexture(texture);
                    listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                }
            });
        }

        @ForType(TextureView.class)
        interface TextureViewReflector {
            @Direct
            void onAttachedToWindow();
        }
    }

    /** Robolectric's surface holder with a surface in it. */
    private static final class Holder implements SurfaceHolder {
        private final ShadowSurfaceView.FakeSurfaceHolder fake;
        private final Surface surface;

        Holder(ShadowSurfaceView.FakeSurfaceHolder fake, Surface surface) {
            this.fake = fake;
            this.surface = surface;
        }

        @Override public void addCallback(Callback callback) { fake.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { fake.removeCallback(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { fake.setType(type); }
        @Override public void setFixedSize(int width, int height) { fake.setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { fake.setSizeFromLayout(); }
        @Override public void setFormat(int format) { fake.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { fake.setKeepScreenOn(screenOn); }
        @Override public Canvas lockCanvas() { return fake.lockCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return fake.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { fake.unlockCanvasAndPost(canvas); }
        @Override public Rect getSurfaceFrame() { return fake.getSurfaceFrame(); }
        @Override public Surface getSurface() { return surface; }
    }
}
