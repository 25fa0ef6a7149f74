// Stand-in for the device that starts the gallery: run by surefire (mvn test -Dtest=Launcher), it
// registers the media store stand-in, adds each picture of -Dimages=FOLDER as the media scanner
// would, starts the manifest's launcher activity (or ViewImage with a VIEW intent for -Duri=URI),
// lets the app settle and draws its window, 600x1024, into target/screen.png.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.bn.nook.gallery.GalleryApp;
import com.bn.nook.gallery.ViewImage;
import com.bn.nook.gallery.tasks.IBaseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class Launcher {

    /** Waits until GalleryApp's tasks and the main looper's due messages have all run. */
    public static void settle() throws InterruptedException {
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        // A device runs tasks and looper messages on its own; here each of four rounds queues a
        // marker task, waits up to 30 seconds for it, then runs the main looper's due messages.
        for (int i = 0; i < 4; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            app.addTask(new IBaseTask() {
                public void setApp(android.app.Application app) {
                }

                public void run() {
                    done.countDown();
                }
            });
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        MediaProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        String images = System.getProperty("images", "");
        File[] files = images.isEmpty() ? new File[0] : new File(images).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase());
            if (type != null && type.startsWith("image/")) {
                MediaProvider.scan(context.getContentResolver(), file);
            }
        }
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(context, ViewImage.class);
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        settle();

        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out here at exactly 600 by 1024, where on a device
        // the window system sizes it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 600, 1024);
        Bitmap shot = Bitmap.createBitmap(600, 1024, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew " + activity.getClass().getSimpleName() + " into target/screen.png");
    }
}
