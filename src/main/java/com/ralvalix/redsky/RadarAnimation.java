/*
 * Holds and plays the radar loop for one site: a list of frame drawables and a parallel list of
 * their image names, drawn into the site's screen circle with a timestamp label. startLoad runs
 * FrameLoadTask in the background. The task fetches the image list through ImageLoader, loads up
 * to maxFrames images and adds them in name order. It reports through FrameHandler messages on the
 * main thread, which move the progress bar and set the marker's icon level. They also flip the
 * loading and animating flags that draw, startLoad and isRefreshDue read. The frames list serves
 * as the lock for both lists.
 */
package com.ralvalix.redsky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.maps.MapView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class RadarAnimation {

    /**
     * Static, so every instance draws the same index. When the index is out of range, draw keeps
     * showing the previous frame.
     */
    public static int frameIndex = 0;
    public static long frameStepTime = 0;
    private static Drawable greenDot = null;
    private final ArrayList<Drawable> frames = new ArrayList<>();
    private final ArrayList<String> frameNames = new ArrayList<>();
    /**
     * Set by startLoad and by progress messages and cleared by every final message; while it is
     * set, startLoad refuses a second load.
     */
    public boolean loading = false;
    private RedSky owner = null;
    private GeoBounds bounds = null;
    /**
     * draw paints nothing while this is false. Only a load that ends with at least one frame sets
     * it to true.
     */
    private boolean animating = false;
    private FrameLoadTask loadTask = null;
    private Drawable currentFrame = null;
    private String currentFrameName = null;
    /**
     * elapsedRealtime of the last load that produced frames; isRefreshDue measures the interval
     * from it.
     */
    private long lastLoadTime = 0;
    private Paint framePaint = new Paint();

    private Paint translucentPaint;
    private Paint freshLabelPaint;
    private Paint staleLabelPaint;
    /**
     * Created with the instance, so it binds to the Looper of the thread that constructs the
     * animation, and messages are handled on that thread.
     */
    private final FrameHandler handler = new FrameHandler(this);

    public RadarAnimation(RedSky owner) {
        this.owner = owner;
        greenDot = ContextCompat.getDrawable(owner.weatherMap, R.drawable.greendot);

        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Style.STROKE);
        framePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStrokeWidth(2.0f);
        framePaint.setTextAlign(Align.CENTER);
        translucentPaint = new Paint(framePaint);
        translucentPaint.setColor(ContextCompat.getColor(owner.weatherMap, R.color.translucent_green));
        translucentPaint.setStyle(Style.FILL);

        freshLabelPaint = new Paint();
        freshLabelPaint.setColor(Color.GREEN);
        freshLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        freshLabelPaint.setTextAlign(Align.CENTER);
        freshLabelPaint.setShadowLayer(2, 2, 4, Color.BLACK);
        freshLabelPaint.setStrokeWidth(1);
        freshLabelPaint.setFakeBoldText(true);
        freshLabelPaint.setTextSkewX(-0.25f);
        // The size is in pixels: with scaledDensity 2 the text is 40 pixels high.
        freshLabelPaint.setTextSize(20 * RedSky.displayMetrics.scaledDensity);
        freshLabelPaint.setStyle(Style.FILL);

        // Same style as the fresh label, but red, for frames three hours old or older.
        staleLabelPaint = new Paint(freshLabelPaint);
        staleLabelPaint.setColor(Color.RED);
    }

    public RadarAnimation(RedSky owner, GeoBounds source) {
        this(owner);
        this.bounds = source;
    }

    /**
     * Callers hold the frames lock, and out-of-range indexes are ignored. The removed bitmap is
     * recycled and must not be drawn again, which is why currentFrame is cleared when it matches.
     */
    private void removeFrame(int i) {
        if (i >= 0 && frames.size() > i && frameNames.size() > i) {
            BitmapDrawable d = (BitmapDrawable) frames.remove(i);
            if (currentFrame != null && d.equals(currentFrame)) {
                currentFrame = null;
            }
            if (d != null) {
                Bitmap b = d.getBitmap();
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            Log.i("RedSky", "Removed frame " + frameNames.remove(i));
        }
    }

    /**
     * Duplicate names are ignored. Frames are kept in name order, which is time order, oldest
     * first. Once the count exceeds maxFrames, the oldest entry is recycled and removed.
     */
    private void addFrame(String frameName, Drawable frame) {
        synchronized (frames) {
            if (!frameNames.contains(frameName)) {
                Log.i("RedSky", "Adding frame " + frameName);
                int at = 0;
                while (at < frameNames.size() && frameNames.get(at).compareTo(frameName) < 0) at++;
                frames.add(at, frame);
                frameNames.add(at, frameName);

                int frameCount = frames.size();
                // At most one frame is dropped per call, always the oldest, at index 0.
                if (frameCount > owner.settingsHelper.maxFrames) {
                    removeFrame(0);
                }
            }
        }
    }

    public int frameCount() {
        return frames.size();
    }

    public void draw(Canvas canvas, MapView mapView, long drawTime) {
        if(animating) {
            // The frame is copied under the lock because the load task adds and removes frames on
            // another thread.
            synchronized (frames) {
                if (frames.size() > frameIndex) {
                    currentFrame = frames.get(frameIndex);
                    currentFrameName = frameNames.get(frameIndex);
                }
            }

            Rect r = GeoBounds.toScreenRect(bounds, mapView.getProjection());
            // The outline is white over a faint map (mapAlpha below 128) and black otherwise.
            if (owner.settingsHelper.mapAlpha < 128) {
                framePaint.setColor(Color.WHITE);
            } else {
                framePaint.setColor(Color.BLACK);
            }
            if (currentFrame != null) {
                // A transparency of 0 draws the frame fully opaque and 255 fully clear.
                currentFrame.setAlpha(255 - owner.settingsHelper.transparency);
                currentFrame.setBounds(r);
                currentFrame.draw(canvas);
                Date frameDate = ImageLoader.parseTimestamp(currentFrameName);
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
                // frames younger than three hours get the fresh label colour
                if (System.currentTimeMillis() - frameDate.getTime() < 10800000L) {
                    // The label is centred horizontally at the top of the circle, one half-width
                    // above the centre.
                    canvas.drawText(format.format(frameDate), r.centerX(), r.centerY() - (r.width() / 2f), freshLabelPaint);
                } else {
                    canvas.drawText(format.format(frameDate), r.centerX(), r.centerY() - (r.width() / 2f), staleLabelPaint);
                }
            }
            // The outline circle is drawn even when no frame is available yet, marking the bounds
            // of the site.
            canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, framePaint);
        }
    }

    public void startLoad(SiteMarker iconSource) {
        // A new load is refused while the flag is set or while the previous task has not finished.
        if (loading || (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            Log.w("RedSky", "Loading task already running");
        } else {
            loadTask = new FrameLoadTask();
            loadTask.execute(iconSource);
            // Set after execute on the calling thread; the task's first progress message sets it
            // again.
            loading = true;
            Log.i("RedSky", "Loading task started");
        }
    }

    public void setAnimating(boolean newAnimating) {
        animating = newAnimating;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void clearFrames() {
        synchronized (frames) {
            Log.i("RedSky", "Clearing all frames");
            for (int i = frames.size() - 1; i >= 0; i--) {
                removeFrame(i);
            }
            currentFrame = null;
        }
    }


    /**
     * A refresh is due when reloading is on, the interval in milliseconds has passed since the
     * last load with frames, the loop is showing and nothing is loading. With interval 300000 and
     * lastLoadTime 1000000, it becomes due once elapsed time passes 1300000.
     */
    public boolean isRefreshDue() {
        return (owner.settingsHelper.reloadInterval > 0
                && (SystemClock.elapsedRealtime() > (lastLoadTime + owner.settingsHelper.reloadInterval))
                && animating && !loading);
    }

    /**
     * As an inner class, owner here is the enclosing animation's RedSky; the weak reference is
     * used only for the animation's own fields. The what codes are 0 finished, 1 progress, 2
     * failed and 3 out of memory; arg1 carries progress and obj the marker.
     */
    class FrameHandler extends Handler {
        private final WeakReference<RadarAnimation> ownerRef;

        FrameHandler(RadarAnimation owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message aMessage) {
            RadarAnimation ownerAnimation = ownerRef.get();
            SiteMarker iconSource = (SiteMarker)aMessage.obj;
            // This runs before the reference check, so the progress bar updates even when the
            // animation is gone. Only progress messages with a non-negative arg1 move it; every
            // other message resets it to zero.
            if (aMessage.what == 1 && aMessage.arg1 >= 0) {
                owner.progressBar.setProgress(aMessage.arg1);
            } else {
                owner.progressBar.setProgress(0);
            }

            if (ownerAnimation != null) {
                switch (aMessage.what) {
                    case 0:
                        synchronized (ownerAnimation.frames) {
                            // A finished load counts as a success only if frames exist, because
                            // the task reports 0 even when every frame failed.
                            if (ownerAnimation.frames.size() > 0) {
                                iconSource.setIconLevel(owner.mapView, 2);
                                ownerAnimation.lastLoadTime = SystemClock.elapsedRealtime();
                                iconSource.dirty = true;
                                ownerAnimation.loading = false;
                                ownerAnimation.animating = true;
                            } else {
                                iconSource.setIconLevel(owner.mapView, 3);
                                iconSource.dirty = false;
                                ownerAnimation.animating = false;
                                ownerAnimation.loading = false;
                                String errMessage = String.format("%s\n%s", "The remote server said:", ImageLoader.lastResponseMessage);
                                owner.busyScreen.showToast(owner.weatherMap, errMessage);
                            }
                        }
                        break;
                    case 1:
                        // While loading, the marker shows icon level 1 and drawing pauses until
                        // the load ends.
                        iconSource.setIconLevel(owner.mapView, 1);
                        ownerAnimation.loading = true;
                        ownerAnimation.animating = false;
                        break;
                    case 2:
                        iconSource.setIconLevel(owner.mapView, 3);
                        // A failed site is removed from the selection. The out-of-memory case
                        // below detaches it too, but resets its icon.
                        owner.animationOverlay.removeItem(iconSource);
                        iconSource.dirty = false;
                        ownerAnimation.animating = false;
                        ownerAnimation.loading = false;
                        String errMessage = String.format("%s\n%s", "The remote server said:", ImageLoader.lastResponseMessage);
                        owner.busyScreen.showToast(owner.weatherMap, errMessage);
                        break;
                    case 3:
                        // The task has already cleared all frames before it sends this code.
                        iconSource.setIconLevel(owner.mapView, 0);
                        iconSource.detachFrom(owner.animationOverlay);
                        iconSource.dirty = false;
                        ownerAnimation.animating = false;
                        ownerAnimation.loading = false;
                        owner.busyScreen.showToast(owner.weatherMap,"Not enough free memory to load image.");
                        break;
                    default:
                        // Any unknown code resets the marker's icon and both flags.
                        iconSource.setIconLevel(owner.mapView, 0);
                        iconSource.dirty = false;
                        ownerAnimation.loading = false;
                        ownerAnimation.animating = false;
                        break;
                }
            }
        }
    }

    private class FrameLoadTask extends AsyncTask<SiteMarker, Void, Void> {
        @Override
        protected Void doInBackground(SiteMarker... sm) {
            // Locking on RedSky.class makes loads for different sites run one after another, and
            // also against any other code that locks that class.
            synchronized (RedSky.class) {
                SiteMarker iconSource = sm[0];
                RadarAnimation ownerAnimation = RadarAnimation.this;
                int resultCode = 0;
                try {
                    String myProduct = owner.productNames.get(owner.settingsHelper.selectedProduct);
                    // Builds the listing URI for the selected product's directory for this site.
                    // The site name is used as given here but is upper-cased for matching image
                    // names.
                    URI myDirectoryURI = new URI(
                            "https",
                            "radar.weather.gov",
                            String.format("%s/%s/%s/", "/ridge/RadarImg", myProduct, iconSource.site.name),
                            "F=0;C=M;O=D", null);

                    Message message = Message.obtain();
                    message.arg1 = 0;
                    message.what = 1;
                    message.obj = iconSource;
                    // The first message sets progress to 0 and switches the marker to its loading
                    // icon.
                    ownerAnimation.handler.sendMessage(message);
                    ArrayList<String> frameFiles = ImageLoader.fetchFrameList(myDirectoryURI, iconSource.site.name.toUpperCase(Locale.US));
                    if(frameFiles != null && frameFiles.size() >0) {
                        ImageLoader.cancelled = false;
                        // Takes at most maxFrames names from the front of the list, which holds
                        // the newest.
                        int frameCount = (frameFiles.size() >= owner.settingsHelper.maxFrames) ? owner.settingsHelper.maxFrames : frameFiles.size();
                        float progressPercentage = 0f;
                        for (int i = 0; i < frameCount && !ImageLoader.cancelled; i++) {
                            String frameFileName = frameFiles.get(i);

                            message = Message.obtain();
                            // Progress is a share of maxFrames on a 0..10000 scale: with maxFrames
                            // 10, frame 3 sends 3000.
                            progressPercentage = (i / (float) owner.settingsHelper.maxFrames);
                            message.arg1 = (int) (10000.0f * progressPercentage);
                            message.what = 1;
                            message.obj = iconSource;
                            ownerAnimation.handler.sendMessage(message);
                            URI frameURI = new URI(
                                "https",
                                "radar.weather.gov",
                                String.format("%s/%s/%s/%s", "/ridge/RadarImg", myProduct, iconSource.site.name, frameFileName),
                                null, null);

                                Log.i("RedSky", String.format("Loading frame %s (%s)", i, frameURI.getPath()));
                                // Decluttering applies only when it is enabled and the product is
                                // in declutterProducts.
                                boolean filter = (owner.settingsHelper != null && owner.settingsHelper.declutterEnabled && owner.declutterProducts.contains(myProduct));
                                // Scale 1 keeps frames at full size. A null frame is skipped
                                // without ending the loop.
                                BitmapDrawable frame = ImageLoader.loadImage(
                                        owner.weatherMap,
                                        owner.frameCache,
                                        frameURI,
                                        null,
                                        filter,
                                        1,
                                        owner.settingsHelper.declutterLevel);
                                if (frame != null) {
                                    // Frames are inserted in name order, so the list stays
                                    // oldest first.
                                    ownerAnimation.addFrame(frameFileName, frame);
                                }
                        }
                        // Code 0 is sent even when every frame failed; the handler checks the
                        // frame count itself.
                        resultCode = 0;
                    } else {
                        // An empty listing is reported as failure code 2.
                        resultCode = 2;
                    }
                    message = Message.obtain();
                    message.arg1 = 0;
                    message.what = resultCode;
                    message.obj = iconSource;
                    ownerAnimation.handler.sendMessage(message);
                } catch (OutOfMemoryError oome) {
                        resultCode = 3;
                        oome.printStackTrace();
                        // All frames are released before the report, to free memory.
                        ownerAnimation.clearFrames();
                        Message message = Message.obtain();
                        message.arg1 = 0;
                        message.what = resultCode;
                        message.obj = iconSource;
                        ownerAnimation.handler.sendMessage(message);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // Bad URIs and network errors both report failure code 2.
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    message.what = 2;
                    message.obj = iconSource;
                    ownerAnimation.handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    message.what = 2;
                    message.obj = iconSource;
                    ownerAnimation.handler.sendMessage(message);

                }
                Log.d("RedSky", "Loading thread complete");
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void...progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            // Hides the busy screen before the base handling.
            owner.busyScreen.hide(owner.weatherMap);
            super.onCancelled();
        }
    }
}
