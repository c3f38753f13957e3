package com.aldeto.androidtv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.model.BaseModel;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does, on a TV: App, the launcher activity, is created and resumed
 * with the stand-in server of stubs/ answering, and the main screen loads. Prints each row's
 * header and the cards it shows, and saves the screen to target/start-app.png. With
 * -Dquery=TEXT App gets the "query" extra as from a voice search, and the search results are
 * printed instead. Not a test: run it with mvn test -Dtest=StartApp [-Dquery=news].
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String query = System.getProperty("query");
        ActivityController<App> controller = launch(true, query);
        // The geo lookup and the IP TV and M3U lists come from the server a moment later.
        final long settled = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > settled, 5000);

        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        if (query != null) {
            waitFor(() -> search(controller) != null && search(controller).getResultsAdapter().size() > 0, 10000);
            rows = search(controller).getResultsAdapter();
        }
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            StringBuilder line = new StringBuilder(row.getHeaderItem().getName()).append(":");
            for (int j = 0; j < row.getAdapter().size(); j++) {
                line.append(j == 0 ? " " : " | ").append(((BaseModel) row.getAdapter().get(j)).getTitleTranslated());
            }
            System.out.println(line);
        }

        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-app.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
