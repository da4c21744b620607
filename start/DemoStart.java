import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellefen.idrsdk.demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The demo's host here: Robolectric starts DemoApp and MainActivity as Android would, the user
 * allows every permission, then taps btnAskAI. Each screen is saved as target/NAME.png and its
 * texts go to target/demo-texts.txt. Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        try (PrintWriter texts = new PrintWriter("target/demo-texts.txt", "UTF-8")) {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(main, "demo-main", texts);
            main.findViewById(com.ellefen.idrsdk.demo.R.id.btnAskAI).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            Activity chat = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            show(chat, "demo-chat", texts);
        }
    }

    private static void show(Activity activity, String name, PrintWriter texts) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        texts.println("== " + activity.getClass().getSimpleName() + " (target/" + name + ".png)");
        print(root, texts);
    }

    private static void print(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            texts.println(view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
