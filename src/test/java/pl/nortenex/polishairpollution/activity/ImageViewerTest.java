/*
 * Checks that the image viewer activity downloads the picture named by its "url" extra and closes
 * only when a tap lands outside the fitted picture. The test writes a blank 600x400 PNG into
 * memory and serves it from a local HTTP server on a free port. It then starts the activity
 * through Robolectric, polls until the image view holds a bitmap, and taps first in the middle and
 * then in a corner. The server is stopped in a finally block, so a failed assertion does not leave
 * it running.
 */
package pl.nortenex.polishairpollution.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import pl.nortenex.polishairpollution.AppTestBase;
import pl.nortenex.polishairpollution.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ImageViewerTest extends AppTestBase {

    /**
     * Sends a down event and an up event at the same point, 50 ms apart, straight to the view's
     * touch dispatch, so the view sees one short press.
     */
    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsTheForecastImageFromItsUrlAndClosesOnATapOutsideIt() throws Exception {
        // A forecast map 600x400, served on this machine.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, and the actual port is read back through
        // getAddress when the URL is built; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/grafiki/500/PL20240101P25_00U.png", exchange -> {
            // The declared length is the exact PNG size, so the client receives a fixed-length
            // body that is complete.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // The query string after the path does not stop the context above from matching,
            // because HttpServer routes on the path alone.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/grafiki/500/PL20240101P25_00U.png?t=20240101";
            Intent intent = new Intent(context, ImageViewer.class).putExtra("url", url);
            ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
            ImageView photo = viewer.findViewById(R.id.iv_photo);
            // Picasso loads on its own threads and hands the image over on the main looper.
            for (long end = System.currentTimeMillis() + 10000; !(photo.getDrawable() instanceof BitmapDrawable)
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                // Each pass runs pending main-looper work so that the delivered image can reach
                // the view. After 10 seconds the loop gives up even without a bitmap, and the cast
                // below then fails instead of hanging.
                idle();
            }
            // The width matches the served image, which shows that the view holds the downloaded
            // picture.
            assertEquals(600, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

            // The picture is fitted into the view with bands above and below it.
            tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
            // A tap at the centre lands on the picture, so the activity stays open.
            assertFalse(viewer.isFinishing());
            // The point (1, 1) lies in the top band that fitting leaves empty, so this tap counts
            // as outside the picture.
            tap(photo, 1, 1);
            assertTrue(viewer.isFinishing());
        } finally {
            server.stop(0);
        }
    }
}
