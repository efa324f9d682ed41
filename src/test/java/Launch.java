import android.graphics.Bitmap;
import android.view.View;

import com.drarovex.activity.VerdeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import standin.Engine;

/**
 * The host's part of starting the game: Android creates VerdeApplication (from the manifest) and
 * VerdeActivity as it would on a device. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity up: " + (VerdeActivity.getActivity() == activity)
                + ", container " + activity.primaryContainer().getWidth() + "x" + activity.primaryContainer().getHeight());
        // VerdeApplication.onCreate would have thrown UnsatisfiedLinkError without it.
        System.out.println("engine loaded: " + System.mapLibraryName("verde"));
        System.out.println("engine calls: " + Engine.calls);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to target/launch.png");
    }
}
