/*
 * Fetches radar images and directory listings over HTTP through one shared OkHttp client and
 * decodes them into bitmaps. loadImage first asks the FrameCache for a usable copy. Otherwise it
 * downloads the image, decodes it (GIFs through GifDecoder), shrinks it by a power of two and
 * stores it in the cache, then wraps it in a drawable that may pass through ClutterFilter.
 * fetchFrameList scrapes one site's image names from a listing page, and parseTimestamp reads the
 * time written into such a name. The last HTTP status and reason phrase are kept in static fields
 * so callers can report them after a failed request.
 */
package com.ralvalix.redsky;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageLoader {

    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Shared by loadImage and fetchFrameList, so each request overwrites the previous value.
     */
    private static int responseCode = 0;
    /**
     * Reason phrase of the latest loadImage or fetchFrameList response, or a fixed text when a
     * listing yields no names; RadarAnimation shows it in its error toasts.
     */
    public static String lastResponseMessage = "";
    /**
     * Read after the response arrives: when true the body is not read and loadImage returns null.
     * Each loadImage call resets it to false at its start.
     */
    static volatile boolean cancelled = false;
    /**
     * Time of the image from the last loadImage call: the requested time on a cache hit, or the
     * server's Last-Modified on a fresh download.
     */
    static Date lastModified = null;
    private static final Object lock = new Object();
    private static final OkHttpClient httpClient;

    static {
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        httpClient = new OkHttpClient();
    }

    /**
     * Static synchronized, so loads run one at a time and also exclude fetchRemoteTime, which
     * takes the same class lock. It returns null on any failure, and an IOException is dropped
     * without a log entry.
     */
    public static synchronized BitmapDrawable loadImage(Context context, FrameCache cache, URI uri, Date ifModifiedSince, boolean clutterFiltering, int scale, int level) {
        // check for valid value
        if (scale < 1) {
            // Clamped to 1..8. Each side is shifted right by scale minus one, so scale 1 keeps
            // full size.
            scale = 1;
        } else if (scale > 8) {
            scale = 8;
        }
        decodeOptions.inScaled = true;
        decodeOptions.inSampleSize = scale;
        BitmapDrawable image = null;
        cancelled = false;
        // A load that gets no image leaves no time behind either.
        lastModified = null;
        try {
            // Only the last path segment names the cache entry, so two URIs that end in the same
            // file name share one entry.
            File imageFile = new File(uri.getPath());
            String imageName = imageFile.getName();
            Bitmap bitmap = null;
            // A non-null stream means the cache holds a copy usable for ifModifiedSince. That copy
            // is decoded as stored, with no further shrinking.
            InputStream instream = cache.openIfFresh(imageName, ifModifiedSince);
            if (instream != null) {
                bitmap = BitmapFactory.decodeStream(instream, null, null);
                instream.close();
                lastModified = ifModifiedSince;
            } else {
                // The User-Agent comes from the platform's http.agent system property.
                Request request = new Request.Builder().url(uri.toURL()).header("User-Agent", System.getProperty("http.agent")).build();
                Response response = httpClient.newCall(request).execute();
                bitmap = null;
                Bitmap decodedBitmap = null;
                Date lastUpdate = MapDefaults.minDate;
                try {
                    responseCode = response.code();
                    lastResponseMessage = response.message();
                    if (responseCode == HttpURLConnection.HTTP_OK && !cancelled) {
                        Log.i("RedSky", "Reading new image");
                        // Last-Modified is read before the body. If the header is absent OkHttp
                        // returns null, and that null becomes the stored time.
                        lastUpdate = response.headers().getDate("Last-Modified");
                        InputStream in = response.body().byteStream();
                        // A URI ending in gif goes through GifDecoder. If the decoder does not
                        // report STATUS_OK, the raw bytes it collected go to BitmapFactory
                        // instead.
                        if (uri.toString().toLowerCase().endsWith("gif")) {
                            GifDecoder decoder = new GifDecoder();
                            if (decoder.read(in) == GifDecoder.STATUS_OK) {
                                decodedBitmap = decoder.getBitmap();
                            } else {
                                byte[] data = decoder.getData();
                                decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            }
                        } else {
                            decodedBitmap = BitmapFactory.decodeStream(in, null, null);
                        }
                        Log.i("RedSky", "Finished reading image");
                        in.close();
                        if (decodedBitmap != null) {
                            // Each side is shifted right by scale minus one: with scale 3, a 600
                            // by 400 image becomes 150 by 100.
                            bitmap = Bitmap.createScaledBitmap(
                                    decodedBitmap,
                                    decodedBitmap.getWidth() >> (scale - 1),
                                    decodedBitmap.getHeight() >> (scale - 1),
                                    false);
                            // createScaledBitmap can return the source itself when the size does
                            // not change, as with scale 1. The source is therefore recycled only
                            // when a new bitmap was made.
                            if (!bitmap.equals(decodedBitmap)) {
                                decodedBitmap.recycle();
                            }
                            Log.i("RedSky", "Writing scaled bitmap to cache");
                            lastModified = lastUpdate;
                            // The cache stores the shrunken bitmap, not the decoded one, together
                            // with the Last-Modified time.
                            cache.put(bitmap, imageName, lastUpdate);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Log.e("RedSky", "Out of memory reading image");
                    // After an OutOfMemoryError the code asks for a collection and retries the
                    // shrink once, if decoding had already produced a bitmap. A second
                    // OutOfMemoryError here propagates to the caller.
                    Runtime.getRuntime().gc();
                    if (decodedBitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(
                                decodedBitmap,
                                decodedBitmap.getWidth() >> (scale - 1),
                                decodedBitmap.getHeight() >> (scale - 1),
                                false);
                        decodedBitmap.recycle();
                        Log.i("RedSky", "Writing scaled bitmap to cache");
                        cache.put(bitmap, imageName, lastUpdate);
                    }
                }
            }
            // Clutter filtering applies only to the returned drawable; the cache keeps the
            // unfiltered bitmap.
            if (bitmap != null) {
                if (clutterFiltering) {
                    image = new BitmapDrawable(context.getResources(), ClutterFilter.filterClutter(bitmap, clutterFiltering, level));
                } else {
                    image = new BitmapDrawable(context.getResources(), bitmap);
                }
            } else if (cache.fileFor(imageName).exists()) {
                Log.w("RedSky", "Removing corrupt file from cache.");
                if (!cache.fileFor(imageName).delete()) {
                    Log.e("RedSky", "Failed to delete file " + imageFile.getName());
                }

            }

        } catch (IllegalStateException e) {
            Log.e("RedSky", e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
        Log.d("RedSky", "Returning drawable");
        return image;
    }

    /**
     * Downloads the listing page and returns the site's GIF names, newest first, or an empty list
     * when none match. Network errors propagate as IOException.
     */
    public static ArrayList<String> fetchFrameList(URI uri, String radarSite) throws IOException {
        Log.d("RedSky", "Request directory: " + uri.toString());
        Request request = new Request.Builder().url(uri.toURL()).header("User-Agent", System.getProperty("http.agent")).build();
        Response response = httpClient.newCall(request).execute();
        ArrayList<String> fileNames = new ArrayList<String>();
        responseCode = response.code();
        lastResponseMessage = response.message();
        // The body is read in full before the status is checked.
        String s = response.body().string();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Log.i("RedSky", "Reading response");
            Log.i("RedSky", "Processing response");
            // Matches a quoted name made of the site code, exactly 19 more characters and gif. The
            // quotes are stripped before the name is stored.
            String regex = String.format("\"%s.{19}gif\"", radarSite);
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                fileNames.add(0, matcher.group().replace("\"", ""));
            }
        }
        // an empty list means no files were found
        if (fileNames.size() > 0) {
            // Every match has the same site prefix and the same length, so reverse string order
            // puts the latest timestamps first.
            Collections.sort(fileNames, Collections.<String>reverseOrder());
        } else {
            // Also set when the server answered 200 but no name matched.
            lastResponseMessage = "No response: Site may be down";
        }
        return fileNames;
    }

    /**
     * Returns the UTC time written in an image name, or null when the name has 18 characters or
     * fewer or fails to parse.
     */
    public static Date parseTimestamp(String imageName) {
        Date imageTime = null;
        if (imageName != null && imageName.length() > 18) {
            try {

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Characters 4 to 11 are read as yyyyMMdd and characters 13 to 16 as HHmm.
                // Character 12 and everything past 16 are skipped.
                imageTime = format.parse(imageName.substring(4, 12) + imageName.substring(13, 17));
            } catch (ParseException pe) {
            }
        }
        return imageTime;
    }

    /**
     * Sends a HEAD request and returns the Last-Modified header on status 200, or null if that
     * header is absent. Any other status, or an I/O or memory error, gives MapDefaults.minDate.
     */
    public static synchronized Date fetchRemoteTime(URL url) {
        Log.i("RedSky", "Checking remote file time for " + url.toString());
        try {
            Request request = new Request.Builder().url(url).head().header("User-Agent", System.getProperty("http.agent")).build();
            Response response = httpClient.newCall(request).execute();
            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                return response.headers().getDate("Last-Modified");
            }
        } catch (IOException | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return MapDefaults.minDate;
    }
}
